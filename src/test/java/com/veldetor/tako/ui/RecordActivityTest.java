/*
 * Tests RecordActivity's two lists: the from list of users who asked the logged-in user, and the
 * to list of users that user asked. It covers tab switching, refresh from the top-bar button, the
 * empty text, and opening a conversation in TalkActivity. Records are made by calling
 * /talk/<partner> with the asker's id as caller. One test pauses the AsyncTask executor to choose
 * when each response arrives, and one tests RecordAdapter.addItem directly.
 */
package com.veldetor.tako.ui;

import static com.veldetor.tako.ui.TalkActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.R;
import com.veldetor.tako.adapter.RecordAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class RecordActivityTest extends AppTest {

	/**
	 * Returns a row as "nickname|talk", laying the list out first so the child exists.
	 */
	private static String row(ListView list, int position) {
		layOut(list);
		View row = list.getChildAt(position);
		return ((TextView) row.findViewById(R.id.tv_record_item_nickname)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.tv_record_item_talk)).getText();
	}

	private static TalkActivity check(RecordActivity records, ListView list, int position) {
		// Called only to lay the list out, so the row's check button can be found.
		row(list, position);
		list.getChildAt(position).findViewById(R.id.bt_record_item_check).performClick();
		return next(records, TalkActivity.class);
	}

	private static ListView talkList(TalkActivity talk) {
		return (ListView) talk.findViewById(R.id.lv_talk_list);
	}

	@Test
	public void recordsListBothSidesRefreshAndOpenHistory() throws Exception {
		JSONObject keeper = register("Keeper", true, "1990-01-01", "secret1");
		String me = keeper.getString("id");
		String fan = register("Fan", false, "1991-01-01", "secret1").getString("id");
		String idol = register("Idol", true, "1992-01-01", "secret1").getString("id");
		// Fan asks twice, and the from row for Fan shows the later question, 你是谁.
		call("GET", "/talk/" + me, fan, "", "question", "你好");
		call("GET", "/talk/" + me, fan, "", "question", "你是谁");
		call("GET", "/talk/" + idol, me, "", "question", "在吗");
		loginAs(keeper);
		RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
		ListView from = (ListView) records.findViewById(R.id.lv_record_list_from);
		ListView to = (ListView) records.findViewById(R.id.lv_record_list_to);
		waitFor(() -> from.getAdapter() != null);
		assertEquals("Fan|你是谁", row(from, 0));

		// The to list loads only when its tab is chosen, and the from list is hidden meanwhile.
		records.findViewById(R.id.bt_record_touser).performClick();
		waitFor(() -> to.getAdapter() != null);
		assertFalse(from.isShown());
		assertEquals("Idol|在吗", row(to, 0));
		// This record is made after the to list loaded, so it appears only after the refresh,
		// which brings the count to 2 with Star first.
		String star = register("Star", false, "1993-01-01", "secret1").getString("id");
		call("GET", "/talk/" + star, me, "", "question", "你叫什么名字");
		records.findViewById(R.id.bt_topbar_right).performClick();
		waitFor(() -> to.getAdapter() != null && to.getCount() == 2);
		assertEquals("Star|你叫什么名字", row(to, 0));

		// To-row 1 is Idol; the history has 3 rows, with the question at row 1 and the reply at
		// row 2 after row 0.
		ListView asked = talkList(check(records, to, 1));
		waitFor(() -> asked.getCount() == 3);
		assertEquals("在吗", text(asked, 1, R.id.tv_talk_item_q_text));
		assertEquals("在的，有什么想问TA的，尽管问我吧。", text(asked, 2, R.id.tv_talk_item_atext_text));

		records.findViewById(R.id.bt_record_fromuser).performClick();
		waitFor(() -> from.getAdapter() != null);
		assertTrue(from.isShown());
		ListView answered = talkList(check(records, from, 0));
		waitFor(() -> answered.getCount() == 5);
		assertEquals("你好", text(answered, 1, R.id.tv_talk_item_atext_text));
		assertEquals("你好！我是TA的替身。", text(answered, 2, R.id.tv_talk_item_q_text));
		assertEquals("你是谁", text(answered, 3, R.id.tv_talk_item_atext_text));
	}

	@Test
	public void tabLeftWhileLoadingGetsNoneOfItsRecords() throws Exception {
		JSONObject keeper = register("Keeper", true, "1990-01-01", "secret1");
		String fan = register("Fan", false, "1991-01-01", "secret1").getString("id");
		String idol = register("Idol", true, "1992-01-01", "secret1").getString("id");
		call("GET", "/talk/" + keeper.getString("id"), fan, "", "question", "你好");
		call("GET", "/talk/" + idol, keeper.getString("id"), "", "question", "在吗");
		loginAs(keeper);
		// AsyncTask background work waits in this executor until runNext or runAll, so the test
		// decides when each request completes.
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
		RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
		ListView to = (ListView) records.findViewById(R.id.lv_record_list_to);
		// The tab is switched before any request has run, so the from list's request is still
		// pending.
		records.findViewById(R.id.bt_record_touser).performClick();
		requests.runNext(); // the records of who talked to me come while the other tab is shown
		shadowOf(Looper.getMainLooper()).idle();
		// The from result arrived while the to tab was shown and must not fill the to list.
		assertNull(to.getAdapter());
		// Runs the to list's own request, whose result does fill it.
		requests.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Idol|在吗", row(to, 0));
	}

	@Test
	public void addItemPutsTheEntriesAtTheIndex() throws Exception {
		RecordAdapter adapter = new RecordAdapter(app(), new JSONArray("[{\"nickname\":\"A\"},{\"nickname\":\"C\"}]"), null);
		// Inserting at index 1 puts B between A and C, shifting C to index 2.
		adapter.addItem(1, new JSONArray("[{\"nickname\":\"B\"}]"));
		assertEquals(3, adapter.getCount());
		assertEquals("B", ((JSONObject) adapter.getItem(1)).getString("nickname"));
		assertEquals("C", ((JSONObject) adapter.getItem(2)).getString("nickname"));
	}

	@Test
	public void emptyRecordsShowEmptyTextUntilRefreshFindsRecords() throws Exception {
		String me = loginAs(register("Nobody", false, "1990-01-01", "secret1")).getString("id");
		RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
		View empty = records.findViewById(R.id.tv_record_empty);
		// With no records, the empty text shows once loading finishes.
		waitFor(empty::isShown);
		String fan = register("Fan", true, "1991-01-01", "secret1").getString("id");
		call("GET", "/talk/" + me, fan, "", "question", "你好");
		// A record now exists, so the refresh fills the from list and hides the empty text.
		records.findViewById(R.id.bt_topbar_right).performClick();
		ListView from = (ListView) records.findViewById(R.id.lv_record_list_from);
		waitFor(() -> from.getAdapter() != null);
		assertEquals("Fan|你好", row(from, 0));
		assertFalse(empty.isShown());

		records.findViewById(R.id.bt_record_touser).performClick();
		// Switching to the empty to tab hides the text while it loads, then shows it again.
		assertFalse(empty.isShown());
		waitFor(empty::isShown);
	}
}
