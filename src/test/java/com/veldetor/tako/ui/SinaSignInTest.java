/*
 * Drives sign-in through the Weibo button on LoginActivity. The account the sign-in sees comes
 * from the weibo.* system properties, and without weibo.uid nothing is started. A new uid leads to
 * SNSRegisterActivity, prefilled from those properties, and completing it opens MainActivity. A
 * second sign-in with the same uid goes straight to MainActivity. clearAccount runs after each
 * test, removing the properties and the temp file so they cannot carry into the next test.
 */
package com.veldetor.tako.ui;

import static com.veldetor.tako.ui.RegisterActivityTest.toastAfterClick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.util.AppUtil;
import com.weibo.sdk.android.Weibo;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SinaSignInTest extends AppTest {

	/**
	 * Different for every test instance, so the uid is always new to the server.
	 */
	private final String uid = String.valueOf(System.nanoTime());

	@After
	public void clearAccount() {
		SNSRegisterActivity.clearTempFile();
		for (String key : new String[] {"uid", "screen_name", "gender", "description"}) {
			System.clearProperty("weibo." + key);
		}
	}

	private static LoginActivity signIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.bt_login_sina).performClick();
		return login;
	}

	private static String text(SNSRegisterActivity sns, int id) {
		return ((EditText) sns.findViewById(id)).getText().toString();
	}

	@Test
	public void newWeiboUserCompletesProfileThenSignsInStraight() throws Exception {
		System.setProperty("weibo.uid", uid);
		System.setProperty("weibo.screen_name", "微博用户");
		// "f" makes the female radio button checked.
		System.setProperty("weibo.gender", "f");
		System.setProperty("weibo.description", "来自微博");
		LoginActivity login = signIn();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		// The token stored in sina_access_token prefs must equal Weibo.issuedToken and expire more
		// than an hour (3600_000 ms) from now.
		SharedPreferences token = app().getSharedPreferences("sina_access_token", Context.MODE_PRIVATE);
		assertEquals(Weibo.issuedToken, token.getString("token", null));
		assertTrue(token.getLong("expiresTime", 0) > System.currentTimeMillis() + 3600_000);

		SNSRegisterActivity sns = next(login, SNSRegisterActivity.class);
		assertEquals("微博用户", text(sns, R.id.et_sns_reg_nickname));
		assertEquals("来自微博", text(sns, R.id.et_sns_reg_desc));
		assertEquals(R.id.rb_sns_reg_female,
				((RadioGroup) sns.findViewById(R.id.rg_sns_reg_gender)).getCheckedRadioButtonId());
		// The prefilled form still lacks a birthday, so saving is refused first.
		assertEquals("出生日期未设置，请进行设置", toastAfterClick(sns, R.id.bt_sns_reg_save));
		RegisterActivityTest.pickDate(sns, R.id.et_sns_reg_birthday, 1992, 2, 3);
		new File("/mnt/sdcard/tako").mkdirs();
		sns.findViewById(R.id.ib_sns_reg_photo).performClick();
		// Chooses the first item of the photo dialog, then answers the pick with a 20 by 20 PNG.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		byte[] photo = EditPersonInfoActivityTest.png(20, 20);
		EditPersonInfoActivityTest.answer(sns, Intent.ACTION_PICK, 100, photo);
		sns.findViewById(R.id.bt_sns_reg_save).performClick();
		RegisterActivityTest.square(sns);

		JSONObject kept = new JSONObject(call("POST", "/user/login", "0", "", "from", "sina", "snsid", uid));
		assertEquals(kept.getString("id"), prefs().getString("id", "0"));
		assertEquals("微博用户", kept.getString("nickname"));
		assertEquals("来自微博", kept.getString("desc"));
		assertEquals(false, kept.getBoolean("gender"));
		assertEquals("1992-03-03", AppUtil.formatDate(kept.getLong("birthday")));
		// The server returns the uploaded photo byte for byte.
		assertArrayEquals(photo, EditPersonInfoActivityTest.fetch(kept.getString("user_profile_img")));

		// Clears the local login, so the second sign-in must find the existing user by its uid and
		// reuse the same id.
		UserInfo.clear(prefs());
		RegisterActivityTest.square(signIn());
		assertEquals(kept.getString("id"), prefs().getString("id", "0"));
	}

	@Test
	public void cancelledOrFailedSignInDoesNothing() throws Exception {
		// No properties are set, so the sign-in yields no token and starts nothing.
		LoginActivity login = signIn();
		settle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(app().getSharedPreferences("sina_access_token", Context.MODE_PRIVATE)
				.getString("token", null));

		System.setProperty("weibo.uid", uid);
		login.findViewById(R.id.bt_login_sina).performClick();
		// The uid is visible for only one queued main-looper task, so the sign-in gets part way
		// and its later step finds no uid and fails with a toast.
		shadowOf(Looper.getMainLooper()).runOneTask();
		System.clearProperty("weibo.uid");
		settle();
		assertEquals("新浪微博认证失败，请重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("0", prefs().getString("id", "0"));
	}
}
