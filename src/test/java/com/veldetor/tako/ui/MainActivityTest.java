/*
 * Drives MainActivity's latest and hottest tabs against a server holding only the users registered
 * here. The latest list loads on launch. The hottest list loads on its first click and hides the
 * latest one. Going back to latest does not reload, so a user registered in between only appears
 * after a pull-down. Separate tests check the empty view for a server with no users and the
 * targets of the top and bottom bar buttons.
 */
package com.veldetor.tako.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.R;
import com.veldetor.tako.server.TakoServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	/**
	 * Waits for either an adapter or the empty view, since a server with no users shows the empty
	 * view instead of setting an adapter.
	 */
	private MainActivity launch() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ((ListView) main.findViewById(R.id.lv_main_list_latest)).getAdapter() != null
				|| main.findViewById(R.id.tv_main_empty).isShown());
		return main;
	}

	/**
	 * Lays the list out, skips header views and reads the row as "nickname|gender|status".
	 */
	private static String row(ListView list, int position) {
		layOut(list);
		View row = list.getChildAt(position + list.getHeaderViewsCount());
		return ((TextView) row.findViewById(R.id.tv_user_list_nickname)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.tv_user_list_gender)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.tv_user_list_status)).getText();
	}

	/**
	 * A down at y 20 and an up at y 120 with the same timestamp make a 100-pixel drag downward on
	 * the list, which triggers its reload.
	 */
	private static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160, 120, 0));
	}

	@Test
	public void squareLoadsEachTabOnceAndReloadsOnPull() throws Exception {
		// Starts a server of its own so only users registered here appear. use points the app at
		// it, and the server is stopped in a finally block.
		TakoServer own = TakoServer.start(0, "1.0", "");
		try {
			use(own);
			loadsEachTabOnceAndReloadsOnPull();
		} finally {
			own.stop();
		}
	}

	private void loadsEachTabOnceAndReloadsOnPull() throws Exception {
		register("Older", true, "2000-01-01", "secret1");
		String asked = register("Asked", false, "1990-06-01", "secret1").getString("id");
		String asker = register("Asker", true, "1990-06-01", "secret1").getString("id");
		// Asker asking Asked a question puts Asker at the top of latest and Asked at the top of
		// hottest.
		call("GET", "/talk/" + asked, asker, "", "question", "你好");

		MainActivity main = launch();
		ListView latest = (ListView) main.findViewById(R.id.lv_main_list_latest);
		// Older, who has not been asked anything, sits in row 2 with status "暂无".
		assertTrue(row(latest, 0).startsWith("Asker|"));
		assertTrue(row(latest, 2).startsWith("Older|"));
		assertTrue(row(latest, 2).endsWith("|暂无"));

		main.findViewById(R.id.tv_main_hot).performClick();
		final ListView hottest = (ListView) main.findViewById(R.id.lv_main_list_hottest);
		waitFor(() -> hottest.getAdapter() != null);
		assertEquals(View.GONE, latest.getVisibility());
		assertTrue(row(hottest, 0).startsWith("Asked|"));

		// Newest is registered after both lists loaded. Returning to latest must not fetch it;
		// only the pull-down does.
		register("Newest", false, "2001-01-01", "secret1");
		main.findViewById(R.id.tv_main_latest).performClick();
		// settle gives any stray load time to finish, so Asker still being first proves that no
		// reload happened.
		settle();
		assertEquals(View.VISIBLE, latest.getVisibility());
		assertTrue(row(latest, 0).startsWith("Asker|"));

		pullDown(latest);
		waitFor(() -> row(latest, 0).startsWith("Newest|"));
	}

	@Test
	public void emptyAnswerShowsEmptyView() throws Exception {
		// A new server with no users makes the main screen show its empty view.
		TakoServer empty = TakoServer.start(0, "1.0", "");
		try {
			use(empty);
			MainActivity main = launch();
			assertTrue(main.findViewById(R.id.tv_main_empty).isShown());
		} finally {
			empty.stop();
		}
	}

	@Test
	public void barsOpenSearchLoginAndMore() throws Exception {
		// Runs against the default server. Each button only starts the named activity, which is
		// read back from the shadow.
		MainActivity main = launch();
		main.findViewById(R.id.bt_topbar_left).performClick();
		assertEquals(SearchActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.lt_bottom_personal).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.lt_bottom_more).performClick();
		assertEquals(MoreActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
