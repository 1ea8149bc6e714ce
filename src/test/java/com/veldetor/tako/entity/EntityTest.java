/*
 * Exercises the JSON conversion of Pair and User, ViewType's mapping from an answer's "action" to
 * a row type, and UserInfo's storage of the current user in SharedPreferences. Each entity is
 * round-tripped through toString and its factory, so the text it writes must stay readable by its
 * own parser. UserInfo keeps its values in static fields and User.CURRENT_USER, so the test clears
 * the preferences before it relies on them.
 */
package com.veldetor.tako.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldetor.tako.R;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntityTest {

	@Test
	public void pairsNeedCreateTimeAndSinglePairsAnId() {
		// The second element has no id and still parses, with id 0. The third input lacks
		// create_time, which turns the whole list into null, just as text that is not JSON does.
		ArrayList<Pair> list = Pair.convertList(
				"[{\"id\":3,\"question\":\"q\",\"answer\":\"a\",\"create_time\":5},"
						+ "{\"question\":\"s\",\"answer\":\"t\",\"create_time\":6}]");
		assertEquals(2, list.size());
		assertEquals(3, list.get(0).id);
		assertEquals(0, list.get(1).id);
		assertNull(Pair.convertList("[{\"id\":1,\"question\":\"q\"}]"));
		assertNull(Pair.convertList("not json"));
		// createPair returns null when the id is missing, even though create_time is present.
		assertNull(Pair.createPair("{\"question\":\"q\",\"create_time\":1}"));

		Pair copy = Pair.createPair(list.get(0).toString());
		assertEquals("q", copy.question);
		assertEquals("a", copy.answer);
		assertEquals(5, copy.create_time);
	}

	@Test
	public void userGenderIsABooleanAndSnsidOnlyForOtherAccounts() throws Exception {
		// A true gender becomes "男" and a JSON null desc becomes "". The snsid is dropped because
		// "from" is "tako". After the round trip through toString, gender, birthday and the y
		// coordinate are unchanged.
		User male = User.createUser("{\"id\":\"7\",\"gender\":true,\"desc\":null,\"from\":\"tako\","
				+ "\"snsid\":\"x\",\"birthday\":100,\"x\":116.3,\"y\":39.9}");
		assertEquals("男", male.gender);
		assertEquals("", male.desc);
		assertNull(male.snsid);
		assertEquals(R.drawable.user_img_male, male.getDefaultUserImage());
		assertEquals(R.drawable.gender_male, male.getGenderImage());
		User copy = User.createUser(male.toString());
		assertEquals("男", copy.gender);
		assertEquals(100, copy.birthday);
		assertEquals(39.9, copy.y, 0);

		// With "from" set to "sina", snsid is kept, and a false gender picks the female default
		// image.
		User sina = User.createUser("{\"id\":\"8\",\"gender\":false,\"from\":\"sina\",\"snsid\":\"42\"}");
		assertEquals("42", sina.snsid);
		assertEquals(R.drawable.user_img_female, sina.getDefaultUserImage());
		// A gender given as the string "1" instead of a boolean makes createUser return null.
		assertNull(User.createUser("{\"id\":\"9\",\"gender\":\"1\"}"));
		// A user with no x or y still survives the round trip.
		User placeless = User.createUser("{\"id\":\"10\",\"gender\":true}");
		assertEquals("10", User.createUser(placeless.toString()).id);
	}

	@Test
	public void viewTypeFollowsActionAndCachesKnownOnes() throws Exception {
		// "l_txt" maps to LTEXT, and the result is cached in the object under "viewType". The
		// unknown "l_image" falls back to RTEXT and is not cached. A cached viewType of 3 wins
		// over the action, so "r_txt" comes back as LWEATHER.
		JSONObject answer = new JSONObject().put("action", "l_txt");
		assertEquals(ViewType.LTEXT, ViewType.getItemViewType(answer));
		assertEquals(ViewType.LTEXT, answer.getInt("viewType"));
		JSONObject unknown = new JSONObject().put("action", "l_image");
		assertEquals(ViewType.RTEXT, ViewType.getItemViewType(unknown));
		assertFalse(unknown.has("viewType"));
		assertEquals(ViewType.LWEATHER,
				ViewType.getItemViewType(new JSONObject().put("action", "r_txt").put("viewType", 3)));
		assertEquals(4, ViewType.getViewTypeCount());
	}

	@Test
	public void savedUserIsKeptAndLoadedOnlyIntoAGuest() throws Exception {
		SharedPreferences sp = RuntimeEnvironment.getApplication()
				.getSharedPreferences("save_user_info", Context.MODE_PRIVATE);
		// Clears first so the static state and keys left by another test do not leak in.
		UserInfo.clear(sp);
		// A boolean gender is stored as the text "1", a JSON null birthday becomes "0", and saving
		// also sets User.CURRENT_USER.
		UserInfo.saveUserInfo(sp, new JSONObject().put("id", "5").put("nickname", "Li")
				.put("gender", true).put("birthday", JSONObject.NULL));
		assertEquals("1", sp.getString("gender", ""));
		assertEquals("0", UserInfo.USER_BIRTHDAY);
		assertEquals("5", User.CURRENT_USER.id);

		// While a user is loaded, loadUserInfo does not overwrite the static fields, so the
		// changed nickname survives.
		UserInfo.USER_NICKNAME = "changed";
		UserInfo.loadUserInfo(sp);
		assertEquals("changed", UserInfo.USER_NICKNAME);

		// clear resets CURRENT_USER and removes the saved keys. Loading from the emptied
		// preferences then yields a guest whose id is "0".
		UserInfo.clear(sp);
		assertNull(User.CURRENT_USER);
		assertFalse(sp.contains("id"));
		UserInfo.loadUserInfo(sp);
		assertEquals("0", User.CURRENT_USER.id);
	}
}
