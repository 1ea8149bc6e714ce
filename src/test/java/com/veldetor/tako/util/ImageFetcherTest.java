package com.veldetor.tako.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.R;
import com.veldetor.tako.server.TakoServer;
import com.veldetor.tako.ui.MainActivity;
import com.veldetor.tako.ui.SearchActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest extends AppTest {

	private static JSONObject post(TakoServer to, String path, String userId, String type, byte[] body)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + to.port() + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("userid", userId);
		conn.setRequestProperty("Content-Type", type);
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body);
		}
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	private static String weiboUser(String nickname, String img) throws Exception {
		return call("POST", "/user/register", "0", "", "from", "sina", "snsid", uniqueName(),
				"nickname", nickname, "gender", "1", "user_profile_img", img);
	}

	private static ImageView avatar(ListView list, int position) {
		layOut(list);
		return (ImageView) list.getChildAt(position + list.getHeaderViewsCount()).findViewById(R.id.iv_user_list_img);
	}

	private static boolean loading(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.loading_photo;
	}

	private static Bitmap shown(ImageView view) throws Exception {
		waitFor(() -> view.getTag() == null);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Not made visible, so rows are bound only by avatar() and the loading image can be seen. */
	private static MainActivity square() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		waitFor(() -> ((ListView) main.findViewById(R.id.lv_main_list_latest)).getAdapter() != null);
		return main;
	}

	@Test
	public void avatarIsDownloadedSampledAndCachedInMemoryAndOnDisk() throws Exception {
		Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		TakoServer pics = TakoServer.start(0, "1.0", "");
		String id = post(pics, "/user/register", "0", "application/x-www-form-urlencoded",
				"name=pic&password=secret&nickname=Pic".getBytes("UTF-8")).getString("id");
		String url = post(pics, "/user/edit?img_changed=true", id, "image/png", png.toByteArray())
				.getString("user_profile_img");
		String nickname = "Pic" + System.nanoTime();
		weiboUser(nickname, url);

		MainActivity main = square();
		ListView list = (ListView) main.findViewById(R.id.lv_main_list_latest);
		ImageView view = avatar(list, 0);
		assertTrue(loading(view));
		Bitmap bitmap = shown(view);
		assertEquals(100, bitmap.getWidth());
		assertEquals(Color.RED, bitmap.getPixel(50, 50));

		pics.stop();
		list.invalidateViews();
		assertSame(bitmap, ((BitmapDrawable) avatar(list, 0).getDrawable()).getBitmap());

		main.findViewById(R.id.bt_topbar_left).performClick();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				shadowOf(main).getNextStartedActivity()).create().start().resume().get();
		((EditText) search.findViewById(R.id.et_search_txt)).setText(nickname);
		search.findViewById(R.id.bt_search_search).performClick();
		ListView found = (ListView) search.findViewById(R.id.lv_search_result);
		waitFor(() -> found.getAdapter() != null);
		view = avatar(found, 0);
		assertTrue(loading(view));
		assertEquals(Color.RED, shown(view).getPixel(50, 50));
	}

	@Test
	public void failedDownloadLeavesLoadingImage() throws Exception {
		weiboUser("Broken", "http://127.0.0.1:" + server.port() + "/img/none");
		MainActivity main = square();
		ImageView view = avatar((ListView) main.findViewById(R.id.lv_main_list_latest), 0);
		shown(view);
		assertTrue(loading(view));
	}
}
