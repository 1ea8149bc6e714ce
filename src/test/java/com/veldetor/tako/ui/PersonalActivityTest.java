/*
 * Checks PersonalActivity for the logged-in user. The user is edited on the server first and then
 * logged in from the JSON that /user/edit returns, so the screen shows the edited description. The
 * test then checks the nickname, id, age badge, gender images and each row's target, in one pass
 * over a single activity.
 */
package com.veldetor.tako.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.Config;
import com.veldetor.tako.R;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PersonalActivityTest extends AppTest {

	/**
	 * Clicks a row and returns the class name of the activity it started, consuming that intent so
	 * later calls see only newer ones.
	 */
	private static String opened(PersonalActivity personal, int row) {
		personal.findViewById(row).performClick();
		return shadowOf(personal).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsOwnProfileAndOpensItsRows() throws Exception {
		String id = register("Pers", true, "1990-06-01", "secret1").getString("id");
		loginAs(new JSONObject(call("POST", "/user/edit", id, "", "desc", "爱读书\n爱旅行")));
		PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();

		assertEquals("Pers", ((TextView) personal.findViewById(R.id.tv_personal_nickname)).getText());
		assertEquals("ID: " + id, ((TextView) personal.findViewById(R.id.tv_personal_id)).getText());
		TextView badge = (TextView) personal.findViewById(R.id.tv_personal_gender);
		// Expected age is the current year minus the birth year plus one, so a user born in 1990
		// shows as Y − 1989 in year Y.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 1990 + 1;
		assertEquals(String.valueOf(age), badge.getText().toString());
		assertEquals(R.drawable.gender_male, shadowOf(badge.getBackground()).getCreatedFromResId());
		// The newline in the stored description is shown as a space below the 个人说明 heading.
		assertEquals("个人说明\n爱读书 爱旅行",
				((TextView) personal.findViewById(R.id.tv_personal_desc)).getText().toString());
		ImageView photo = (ImageView) personal.findViewById(R.id.iv_personal_photo);
		assertEquals(R.drawable.user_img_male, shadowOf(photo.getDrawable()).getCreatedFromResId());

		assertEquals(RecordActivity.class.getName(), opened(personal, R.id.lt_personal_chat_record));
		assertEquals(PairListActivity.class.getName(), opened(personal, R.id.lt_personal_my_knowledge));
		personal.findViewById(R.id.rl_personal_my_substitute).performClick();
		// Reset after the click and before next builds TalkActivity, so the check below proves the
		// value is set while that activity starts and is not left over from earlier.
		Config.TO_USER_ID = "0";
		next(personal, TalkActivity.class);
		assertEquals(id, Config.TO_USER_ID);

		// The edit screen is started for a result, so it is read with
		// getNextStartedActivityForResult.
		personal.findViewById(R.id.bt_topbar_right).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(personal).getNextStartedActivityForResult();
		assertEquals(EditPersonInfoActivity.class.getName(), edit.intent.getComponent().getClassName());
	}
}
