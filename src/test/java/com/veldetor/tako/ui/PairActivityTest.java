/*
 * Checks PairActivity, which adds a question and answer pair when opened without a "pair" extra
 * and edits one when given its JSON. On save it checks for empty fields, closes with
 * RESULT_CANCELED when nothing changed, and otherwise sends the pair to the server. An accepted
 * save returns the saved pair's JSON in the "pair" extra with RESULT_OK. A save the server
 * refuses, such as an edit of a deleted pair, also ends in RESULT_CANCELED with no result intent.
 */
package com.veldetor.tako.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PairActivityTest extends AppTest {

	/**
	 * Without an extra the screen adds a new pair; with one it edits the pair that JSON describes.
	 */
	private static PairActivity open(String pair) {
		Intent intent = new Intent(app(), PairActivity.class);
		if (pair != null) {
			intent.putExtra("pair", pair);
		}
		return Robolectric.buildActivity(PairActivity.class, intent).setup().get();
	}

	private static void save(PairActivity screen, String question, String answer) {
		((EditText) screen.findViewById(R.id.et_pair_question)).setText(question);
		((EditText) screen.findViewById(R.id.et_pair_answer)).setText(answer);
		screen.findViewById(R.id.bt_pair_save).performClick();
	}

	@Test
	public void addsNewPairAndEditsExistingOneOnServer() throws Exception {
		String id = loginAs(register("Pairs", false, "1995-03-03", "secret1")).getString("id");
		PairActivity add = open(null);
		save(add, "最爱的书", "红楼梦");
		// Saving goes through the server, so the test waits for the screen to finish.
		waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		JSONObject added = new JSONObject(shadowOf(add).getResultIntent().getStringExtra("pair"));
		assertEquals("红楼梦", added.getString("answer"));
		// The new pair is first in the user's list, and its server JSON matches the returned JSON
		// exactly, including id and create_time.
		assertTrue(call("GET", "/pairs", id, "").startsWith("[" + added));

		PairActivity edit = open(added.toString());
		assertEquals("最爱的书", ((EditText) edit.findViewById(R.id.et_pair_question)).getText().toString());
		save(edit, "最爱的书", "西游记");
		waitFor(edit::isFinishing);
		JSONObject edited = new JSONObject(shadowOf(edit).getResultIntent().getStringExtra("pair"));
		// Editing keeps the id. The server list holds the new answer, and the old one is gone.
		assertEquals(added.getLong("id"), edited.getLong("id"));
		String pairs = call("GET", "/pairs", id, "");
		assertTrue(pairs.contains("\"question\":\"最爱的书\",\"answer\":\"西游记\""));
		assertFalse(pairs.contains("红楼梦"));
	}

	@Test
	public void emptyUnchangedAndRefusedPairsAreNotKept() throws Exception {
		String id = loginAs(register("Checks", true, "1995-03-03", "secret1")).getString("id");
		// Creates a pair directly on the server. The reply is that pair's JSON, later passed as
		// the edit extra.
		String kept = call("POST", "/pair/add", id, "", "question", "颜色", "answer", "蓝色");
		PairActivity screen = open(null);
		// An empty question and then an empty answer are each reported by toast. settle then shows
		// that no request ends up finishing the screen.
		save(screen, "", "答案");
		assertEquals("问题不能为空", ShadowToast.getTextOfLatestToast());
		save(screen, "问题", "");
		assertEquals("答案不能为空", ShadowToast.getTextOfLatestToast());
		settle();
		assertFalse(screen.isFinishing());

		PairActivity unchanged = open(kept);
		// Saving an unchanged pair finishes at once with RESULT_CANCELED, without waiting on the
		// server.
		unchanged.findViewById(R.id.bt_pair_save).performClick();
		assertTrue(unchanged.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

		// Deletes the pair on the server first. Editing it is then refused: RESULT_CANCELED, no
		// result intent, and nothing re-created on the server.
		call("POST", "/pair/delete/" + new JSONObject(kept).getLong("id"), id, "");
		PairActivity gone = open(kept);
		save(gone, "颜色", "红色");
		waitFor(gone::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gone).getResultCode());
		assertNull(shadowOf(gone).getResultIntent());
		assertFalse(call("GET", "/pairs", id, "").contains("颜色"));

		// The same text saved as a new pair is accepted, so the refusal above comes from the
		// deleted pair, not the text.
		PairActivity again = open(null);
		save(again, "颜色", "红色");
		waitFor(again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
	}
}
