/*
 * Opens SearchActivity from MainActivity's top-bar left button and checks the search results. A
 * query lists the users whose nickname contains it, an empty query is refused with a toast, no
 * match shows the no-data view, and an unreachable server shows a failure toast. The progress bar
 * is checked to be hidden once a search ends.
 */
package com.veldetor.tako.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTest {

	private SearchActivity open() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		main.findViewById(R.id.bt_topbar_left).performClick();
		return next(main, SearchActivity.class);
	}

	private static void search(SearchActivity search, String query) {
		((EditText) search.findViewById(R.id.et_search_txt)).setText(query);
		search.findViewById(R.id.bt_search_search).performClick();
	}

	private static String nickname(ListView list, int position) {
		layOut(list);
		return ((TextView) list.getChildAt(position).findViewById(R.id.tv_user_list_nickname)).getText().toString();
	}

	@Test
	public void queryListsMatchingUsers() throws Exception {
		// The nanoTime tag matches only the two users that contain it, one as a prefix and one as
		// a suffix; Other never matches.
		String tag = "Q" + System.nanoTime();
		register(tag + "Ann", false, "1990-01-01", "secret1");
		register("Bob" + tag, true, "1990-01-01", "secret1");
		register("Other", true, "1990-01-01", "secret1");

		SearchActivity search = open();
		ListView list = (ListView) search.findViewById(R.id.lv_search_result);
		search(search, tag);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// Bob registered later and is listed first.
		assertEquals("Bob" + tag, nickname(list, 0));
		assertEquals(tag + "Ann", nickname(list, 1));
	}

	@Test
	public void emptyQueryIsToldAndNoMatchShowsNoData() throws Exception {
		SearchActivity search = open();
		ListView list = (ListView) search.findViewById(R.id.lv_search_result);
		View noData = search.findViewById(R.id.tv_search_empty);
		search(search, "");
		assertEquals("请输入搜索内容!", ShadowToast.getTextOfLatestToast());
		// An empty query sends nothing, so the no-data view stays hidden.
		assertFalse(noData.isShown());

		search(search, "nobody" + System.nanoTime());
		waitFor(noData::isShown);
		// No match leaves the adapter unset instead of empty.
		assertNull(list.getAdapter());
		assertFalse(search.findViewById(R.id.pb_search_list).isShown());

		// After useGoneServer the request fails, which shows the retry toast.
		useGoneServer();
		search(search, "anyone");
		waitFor(() -> "搜索失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(search.findViewById(R.id.pb_search_list).isShown());
	}
}
