/*
 * Checks how PairListAdapter.addPair merges an incoming pair into a list given by setPairs,
 * through one chain of calls on a single adapter. A pair whose question matches a system pair (id
 * 0) takes over that row. A pair whose id is already listed updates its row in place. Any other
 * pair goes on top.
 */
package com.veldetor.tako.adapter;

import static org.junit.Assert.assertEquals;

import com.veldetor.tako.entity.Pair;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairListAdapterTest {

	/**
	 * Builds a Pair by setting its public fields directly, so no JSON parsing is involved.
	 */
	private static Pair pair(long id, String question, String answer, long time) {
		Pair p = new Pair();
		p.id = id;
		p.question = question;
		p.answer = answer;
		p.create_time = time;
		return p;
	}

	@Test
	public void addPairTakesOverSystemPairsUpdatesOwnAndPutsNewOnTop() {
		PairListAdapter adapter = new PairListAdapter(RuntimeEnvironment.getApplication());
		ArrayList<Pair> pairs = new ArrayList<Pair>();
		pairs.add(pair(4, "吃了吗", "吃了", 10));
		pairs.add(pair(0, "你好", "你好！", 1));
		adapter.setPairs(pairs);

		// The question "你好" matches the system pair at index 1, so that row is taken over: the
		// count stays 2, and the row now holds id 9, the new answer and time 20.
		adapter.addPair(pair(9, "你好", "嗨", 20));
		assertEquals(2, adapter.getCount());
		Pair taken = (Pair) adapter.getItem(1);
		assertEquals(9, taken.id);
		assertEquals("嗨", taken.answer);
		assertEquals(20, taken.create_time);

		// Id 4 is already listed, so its row is updated. The question changes but create_time
		// stays at the first value, 10, not the incoming 30.
		adapter.addPair(pair(4, "吃饭了吗", "还没", 30));
		Pair edited = (Pair) adapter.getItem(0);
		assertEquals("吃饭了吗", edited.question);
		assertEquals(10, edited.create_time);

		adapter.addPair(pair(11, "在吗", "在", 40));
		assertEquals(3, adapter.getCount());
		assertEquals(11, ((Pair) adapter.getItem(0)).id);
		assertEquals(11, adapter.removePair(0).id);
		assertEquals(2, adapter.getCount());

		// Two id-0 pairs with unseen questions are both added at the top, so the count goes from 2
		// to 4 and the later one sits at index 0.
		adapter.addPair(pair(0, "新问题", "答", 50));
		adapter.addPair(pair(0, "另一个", "答二", 60));
		assertEquals(4, adapter.getCount());
		assertEquals("另一个", ((Pair) adapter.getItem(0)).question);
		assertEquals("新问题", ((Pair) adapter.getItem(1)).question);
	}
}
