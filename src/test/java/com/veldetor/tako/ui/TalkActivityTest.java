/*
 * Tests TalkActivity. It checks a chat opened from the square's talk button, which answers from
 * the partner's pairs, gives built-in replies and an unknown reply, and records the questions on
 * the server. It then follows the top-bar button to ProfileActivity and back. A history opened
 * with "user" and "tofrom" extras pages older messages on pull-down. Empty questions are ignored,
 * and a failing partner is reported by toast. text is also used by RecordActivityTest.
 */
package com.veldetor.tako.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.Config;
import com.veldetor.tako.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TalkActivityTest extends AppTest {

	/**
	 * Reply given when nothing matches the question.
	 */
	private static final String UNKNOWN = "我还不知道怎么回答这个问题，你可以换个问法。";

	static String text(ListView list, int position, int id) {
		layOut(list);
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static void ask(TalkActivity talk, String question) {
		((EditText) talk.findViewById(R.id.et_talk_input)).setText(question);
		talk.findViewById(R.id.bt_talk_send).performClick();
	}

	/**
	 * One gesture from near the top that drags 100 px downward, which the list takes as a request
	 * for older messages.
	 */
	private static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 20, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 160, 120, 0));
	}

	/**
	 * Opens a history directly, with the partner as JSON in "user" and the list to read from in
	 * "tofrom".
	 */
	static TalkActivity openHistory(JSONObject partner, String tofrom) {
		Intent intent = new Intent(app(), TalkActivity.class).putExtra("user", partner.toString())
				.putExtra("tofrom", tofrom);
		return Robolectric.buildActivity(TalkActivity.class, intent).setup().get();
	}

	private static int indexOf(JSONArray users, String id) throws Exception {
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("id").equals(id)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void chatFromSquareAnswersFromPartnersPairs() throws Exception {
		String a = register("Tutor", false, "1992-02-02", "secret1").getString("id");
		call("POST", "/pair/add", a, "", "question", "你喜欢什么", "answer", "我喜欢画画");
		String b = loginAs(register("Pupil", true, "1993-03-03", "secret1")).getString("id");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView users = (ListView) main.findViewById(R.id.lv_main_list_latest);
		waitFor(() -> users.getAdapter() != null);
		// Pupil registered later and is data row 0, so Tutor is row 1 after the headers.
		int row = 1 + users.getHeaderViewsCount();
		assertEquals("Tutor", text(users, row, R.id.tv_user_list_nickname));
		users.getChildAt(row).findViewById(R.id.bt_user_list_talk).performClick();

		TalkActivity talk = next(main, TalkActivity.class);
		ListView list = (ListView) talk.findViewById(R.id.lv_talk_list);
		ask(talk, "你喜欢什么");
		// The question shows at once, before the server answers.
		assertEquals("你喜欢什么", text(list, 1, R.id.tv_talk_item_q_text));
		// Each exchange adds two rows after row 0, so n exchanges give 1 + 2n rows: 3, 5, then 7.
		waitFor(() -> list.getCount() == 3);
		assertEquals("我喜欢画画", text(list, 2, R.id.tv_talk_item_atext_text));
		ask(talk, "再见");
		waitFor(() -> list.getCount() == 5);
		assertEquals("再见，欢迎常来找我聊天！", text(list, 4, R.id.tv_talk_item_atext_text));
		ask(talk, "你会飞吗");
		waitFor(() -> list.getCount() == 7);
		assertEquals(UNKNOWN, text(list, 6, R.id.tv_talk_item_atext_text));

		// The partner's newest from record names the asker and the last question.
		JSONObject record = new JSONArray(call("GET", "/records/from", a, "")).getJSONObject(0);
		assertEquals(b, record.getString("id"));
		assertEquals("你会飞吗", record.getString("question"));
		JSONArray hottest = new JSONArray(call("GET", "/users/hottest", b, ""));
		// After being asked, Tutor ranks ahead of Pupil in the hottest list.
		assertTrue(indexOf(hottest, a) < indexOf(hottest, b));

		talk.findViewById(R.id.bt_topbar_right).performClick();
		ProfileActivity profile = next(talk, ProfileActivity.class);
		assertEquals("ID: " + a, ((TextView) profile.findViewById(R.id.tv_profile_id)).getText().toString());
		profile.findViewById(R.id.bt_profile_talk).performClick();
		TalkActivity again = next(profile, TalkActivity.class);
		assertEquals("Tutor", ((TextView) again.findViewById(R.id.tv_topbar_title)).getText().toString());
	}

	@Test
	public void historyLoadsAndPullDownPagesOlder() throws Exception {
		JSONObject a = register("Paged", false, "1992-02-02", "secret1");
		String b = loginAs(register("Chatty", true, "1993-03-03", "secret1")).getString("id");
		// Twelve questions are made. The first load shows the ten newest (3 to 12) as 20 rows plus
		// row 0, giving 21. The pull-down adds the remaining two exchanges, giving 25, and the
		// next pull finds nothing more.
		for (int i = 1; i <= 12; i++) {
			call("GET", "/talk/" + a.getString("id"), b, "", "question", "问题" + i);
		}
		TalkActivity talk = openHistory(a, Config.getToUserListUrl());
		ListView list = (ListView) talk.findViewById(R.id.lv_talk_list);
		waitFor(() -> list.getCount() == 21);
		assertEquals("问题3", text(list, 1, R.id.tv_talk_item_q_text));
		assertEquals(UNKNOWN, text(list, 2, R.id.tv_talk_item_atext_text));
		assertEquals("问题12", text(list, 19, R.id.tv_talk_item_q_text));

		pullDown(list);
		waitFor(() -> list.getCount() == 25);
		assertEquals("问题1", text(list, 1, R.id.tv_talk_item_q_text));
		assertEquals("问题3", text(list, 5, R.id.tv_talk_item_q_text));
		pullDown(list);
		waitFor(() -> "已经没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(25, list.getCount());
	}

	@Test
	public void emptyQuestionIsNotSentAndRefusalIsTold() throws Exception {
		loginAs(register("Lonely", true, "1993-03-03", "secret1"));
		// This id is never registered, so loading its history fails with the first toast.
		JSONObject ghost = new JSONObject().put("id", "999999999").put("nickname", "Ghost").put("gender", true);
		TalkActivity talk = openHistory(ghost, Config.getToUserListUrl());
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("网络状况不佳，获取消息失败", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) talk.findViewById(R.id.lv_talk_list);
		// A question of only spaces is not sent, so the count stays at 1.
		ask(talk, " ");
		assertEquals(1, list.getCount());
		// 你好 is shown at once as row 1, the refusal arrives as the second toast, and no reply row
		// is added.
		ask(talk, "你好");
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(2, list.getCount());
		assertEquals("你好", text(list, 1, R.id.tv_talk_item_q_text));
	}
}
