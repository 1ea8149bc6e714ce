/*
 * Opens ProfileActivity by tapping an avatar in MainActivity's latest-user list, then checks the
 * fields it shows and where its talk button leads, both for a guest and for a logged-in user.
 * openFromSquare builds a new MainActivity on every call, so a position refers to the list as the
 * server returns it at that moment. The tests rely on the most recently registered user being
 * first.
 */
package com.veldetor.tako.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.Config;
import com.veldetor.tako.R;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileActivityTest extends AppTest {

	private static ProfileActivity openFromSquare(int position) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.lv_main_list_latest);
		waitFor(() -> list.getAdapter() != null);
		layOut(list);
		// Header views come before the data rows, so the header count is added to turn a data
		// position into a child index.
		list.getChildAt(position + list.getHeaderViewsCount()).findViewById(R.id.iv_user_list_img).performClick();
		return next(main, ProfileActivity.class);
	}

	private static String text(ProfileActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	@Test
	public void avatarOpensProfileAndGuestTalkGoesToLogin() throws Exception {
		String id = register("Mei", false, "1990-06-01", "secret1").getString("id");
		// The third argument of call gives the user's location. The user's point and the viewer's
		// point in Config.LBS differ only in latitude, by 0.009 degrees, which is about 1 km, so
		// the screen shows 1.00km.
		call("POST", "/user/edit", id, "113.260,23.139", "desc", "喜欢爬山");
		Config.LBS = "113.26,23.13";

		ProfileActivity profile = openFromSquare(0);
		assertEquals("Mei", text(profile, R.id.tv_profile_nickname));
		assertEquals("ID: " + id, text(profile, R.id.tv_profile_id));
		TextView badge = (TextView) profile.findViewById(R.id.tv_profile_gender);
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1990 + 1), badge.getText().toString());
		assertEquals(R.drawable.gender_female, shadowOf(badge.getBackground()).getCreatedFromResId());
		assertEquals("1.00km", text(profile, R.id.tv_profile_dist));
		// The profile was edited moments ago, so the elapsed time shows as 0min.
		assertEquals("0min", text(profile, R.id.tv_profile_time));
		assertEquals("个人说明\n喜欢爬山", text(profile, R.id.tv_profile_desc));

		// No one is logged in, so talking leads to LoginActivity.
		profile.findViewById(R.id.bt_profile_talk).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedInTalkOpensChatAndOwnProfileIsHere() throws Exception {
		// Self registers before Pal, so Pal is data position 0 and Self is position 1.
		loginAs(register("Self", true, "1995-01-01", "secret1"));
		String pal = register("Pal", true, "1990-01-01", "secret1").getString("id");

		ProfileActivity profile = openFromSquare(0);
		profile.findViewById(R.id.bt_profile_talk).performClick();
		Intent talk = shadowOf(profile).getNextStartedActivity();
		assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
		// The partner is passed to TalkActivity as a JSON string in the "user" extra.
		assertEquals(pal, new JSONObject(talk.getStringExtra("user")).getString("id"));

		ProfileActivity own = openFromSquare(1);
		// For the logged-in user's own profile, the time shows 现在 in place of minutes and the
		// distance is 0.00km.
		assertEquals("现在", text(own, R.id.tv_profile_time));
		assertEquals("0.00km", text(own, R.id.tv_profile_dist));
	}
}
