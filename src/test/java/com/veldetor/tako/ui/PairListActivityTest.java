/*
 * Drives PairListActivity under Robolectric and checks the list of question and answer pairs
 * against what the server returns through the AppTest call helper, covering listing, adding and
 * editing through PairActivity, and deletion by long press. open must run first, because it sets
 * the userId and screen fields that runPairActivity and serverPairs read. Each click that starts
 * PairActivity must be followed by runPairActivity, which fills and saves that activity and hands
 * its result back to the list by hand. row lays the list out before reading a child, so the rows
 * exist when it looks them up.
 */
package com.veldetor.tako.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.Pair;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class PairListActivityTest extends AppTest {

	/**
	 * Id of the logged-in user, set by open and used as the caller id when serverPairs reads the
	 * server's copy of the pairs.
	 */
	private String userId;
	private PairListActivity screen;

	private ListView open() throws Exception {
		userId = loginAs(register("Teacher", true, "1990-01-01", "secret1")).getString("id");
		call("POST", "/pair/add", userId, "", "question", "爱好", "answer", "游泳");
		call("POST", "/pair/add", userId, "", "question", "家乡", "answer", "北京");
		// Built only after both pairs are posted, so its first load already includes them.
		screen = Robolectric.buildActivity(PairListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_pair_list);
		// The adapter is set once the load completes, so it stays null until then.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Returns a row as "question=answer". getChildAt counts laid-out children, so the position
	 * matches the adapter position only while the list is scrolled to its top.
	 */
	private static String row(ListView list, int position) {
		layOut(list);
		View row = list.getChildAt(position);
		return ((TextView) row.findViewById(R.id.tv_pair_item_question)).getText() + "="
				+ ((TextView) row.findViewById(R.id.tv_pari_item_answer)).getText();
	}

	/** Presses and holds the row as a finger does, past the long-press timeout, then lifts it. */
	private static void press(ListView list, int position) {
		View row = list.getChildAt(position);
		// Vertical centre of the row; x = 10 lies inside the list, so the touch lands on that row.
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Holds the finger down for the tap timeout plus the long-press timeout plus a 100 ms
		// margin, so the pending long-press check fires before the UP event; a shorter wait would
		// end as a plain click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
				ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
		// Runs what the long press posted, so the dialog is showing before the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runPairActivity(String question, String answer) throws Exception {
		// Consumes the intent the list started for a result, so the next call sees the intent
		// started after it.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		PairActivity pair = Robolectric.buildActivity(PairActivity.class, request).setup().get();
		// Null keeps the question PairActivity was opened with, which is how an existing pair is
		// edited.
		if (question != null) {
			((EditText) pair.findViewById(R.id.et_pair_question)).setText(question);
		}
		((EditText) pair.findViewById(R.id.et_pair_answer)).setText(answer);
		pair.findViewById(R.id.bt_pair_save).performClick();
		// Saving finishes the activity only after the server replies, so the result is read after
		// that.
		waitFor(pair::isFinishing);
		// Delivers the saved result to the list as onActivityResult would; without this the list
		// never learns of the new or changed pair.
		shadowOf(screen).receiveResult(request, shadowOf(pair).getResultCode(), shadowOf(pair).getResultIntent());
	}

	private String serverPairs() throws Exception {
		return call("GET", "/pairs", userId, "");
	}

	@Test
	public void listsAddsAndEditsPairsThroughPairActivity() throws Exception {
		ListView list = open();
		// The count of 7 is the two pairs posted in open plus five already listed; the pair posted
		// last, 家乡, is shown first, and the system pair 你好 is at position 2.
		assertEquals(7, list.getCount());
		assertEquals("家乡=北京", row(list, 0));
		assertEquals("爱好=游泳", row(list, 1));
		assertEquals("你好=你好！我是TA的替身。", row(list, 2));

		// The new pair is put at the top, so the count rises to 8 and 生日 becomes row 0.
		screen.findViewById(R.id.bt_topbar_right).performClick();
		runPairActivity("生日", "五月");
		assertEquals(8, list.getCount());
		assertEquals("生日=五月", row(list, 0));

		// After the add, 家乡 has moved from row 0 to row 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		runPairActivity(null, "江南");
		assertEquals("家乡=江南", row(list, 1));

		// Row 3 is now the system pair; editing its answer keeps the count at 8, and afterwards
		// the pair carries a positive id and the server lists it with the new answer.
		list.performItemClick(list.getChildAt(3), 3, 3);
		runPairActivity(null, "嗨，我替TA回答");
		assertEquals(8, list.getCount());
		assertEquals("你好=嗨，我替TA回答", row(list, 3));
		assertTrue(((Pair) list.getItemAtPosition(3)).id > 0);
		assertTrue(serverPairs().contains("\"question\":\"家乡\",\"answer\":\"江南\""));
		assertTrue(serverPairs().contains("\"question\":\"你好\",\"answer\":\"嗨，我替TA回答\""));
	}

	@Test
	public void longPressDeletesOwnPairButNotSystemPair() throws Exception {
		ListView list = open();
		// Row 2 is the system pair, so the press starts no activity and shows a refusal; after OK
		// the list and the server still hold it.
		press(list, 2);
		assertNull(shadowOf(screen).getNextStartedActivity());
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("此知识为系统提供无法删除，不过您可以修改为您认为合适的答案", shadowOf(refusal).getMessage());
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(7, list.getCount());
		assertTrue(serverPairs().contains("你好！我是TA的替身。"));

		// Row 0 is the user's own 家乡 pair; confirming removes it, so 7 drops to 6 and 爱好 moves up
		// to row 0.
		press(list, 0);
		assertNull(shadowOf(screen).getNextStartedActivity());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.delete_pair_tip), shadowOf(ask).getMessage());
		assertEquals("继续", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(6, list.getCount());
		assertEquals("爱好=游泳", row(list, 0));
		// The server may drop the pair after the list does, so this waits instead of asserting at
		// once.
		waitFor(() -> !serverPairs().contains("家乡"));
		assertTrue(serverPairs().contains("爱好"));
	}
}
