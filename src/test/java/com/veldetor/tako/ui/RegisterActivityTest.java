/*
 * Tests RegisterActivity: a valid form stores the new user's id and hashed password in prefs and
 * opens MainActivity, each failing check shows its own toast, cancelling the confirm dialog posts
 * nothing, and a taken name is refused. The static helpers type, pickDate, toastAfterClick, square
 * and fill are also used by SinaSignInTest.
 */
package com.veldetor.tako.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.R;
import com.veldetor.tako.util.AppUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTest {

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The month is zero-based as in DatePicker, so (1995, 4, 6) shows as 1995-05-06. The looper is
	 * idled so the date callback updates the field before the caller reads it.
	 */
	static void pickDate(Activity a, int id, int year, int month, int day) {
		a.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * ShadowToast keeps the latest toast of the whole test, so a click that shows no toast returns
	 * the earlier text.
	 */
	static String toastAfterClick(Activity a, int id) {
		a.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the square that from opened, lets it load and checks it treats the user as logged in. */
	static MainActivity square(Activity from) throws Exception {
		// The start may follow a server reply, so this waits; peek leaves the intent for next to
		// consume.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		MainActivity main = next(from, MainActivity.class);
		waitFor(() -> ((ListView) main.findViewById(R.id.lv_main_list_latest)).getAdapter() != null);
		// Only a logged-in user is shown as reaching PersonalActivity from the personal tab, so
		// this checks the stored login.
		main.findViewById(R.id.lt_bottom_personal).performClick();
		assertEquals(PersonalActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		return main;
	}

	/**
	 * Types the password into both fields, picks female and a birthday, then confirms in the
	 * dialog that the sure button opens.
	 */
	static void fill(RegisterActivity reg, String name, String nickname, String password) {
		type(reg, R.id.et_register_username, name);
		type(reg, R.id.et_register_nickname, nickname);
		type(reg, R.id.et_register_password, password);
		type(reg, R.id.et_register_password_1, password);
		reg.findViewById(R.id.rb_register_female).performClick();
		pickDate(reg, R.id.et_register_birthday, 1995, 4, 6);
		reg.findViewById(R.id.bt_register_sure).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_register_sure).performClick();
	}

	private static RegisterActivity open() {
		return Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	@Test
	public void registerKeepsUserAndOpensSquare() throws Exception {
		// nanoTime makes the name unique, so reruns against the same server never collide.
		String name = "reg" + System.nanoTime() + "@tako.com";
		RegisterActivity reg = open();
		fill(reg, name, "Regina", "secret1");
		assertEquals("1995-05-06",
				((Button) reg.findViewById(R.id.et_register_birthday)).getText().toString());
		square(reg);

		// Logging in afresh with the md5 of the password reads back the stored user; prefs must
		// hold the same id and the hashed, not plain, password.
		JSONObject kept = new JSONObject(call("POST", "/user/login", "0", "", "name", name,
				"password", AppUtil.md5("secret1")));
		assertEquals(kept.getString("id"), prefs().getString("id", "0"));
		assertEquals(AppUtil.md5("secret1"), prefs().getString("password", ""));
		assertEquals("Regina", kept.getString("nickname"));
		// Picking female is stored as gender false.
		assertEquals(false, kept.getBoolean("gender"));
		assertEquals("1995-05-06", AppUtil.formatDate(kept.getLong("birthday")));
	}

	@Test
	public void eachFailingCheckIsToldAndNothingIsPosted() throws Exception {
		RegisterActivity reg = open();
		// Each step fixes the previous failure, so the toasts show the order of the checks: email
		// format, nickname, empty password, mismatch, under 6 characters, over 20, gender, then
		// birthday. 21 characters are refused and 20 pass.
		int sure = R.id.bt_register_sure;
		type(reg, R.id.et_register_username, "a.b@tako.com");
		assertEquals("邮箱格式不对", toastAfterClick(reg, sure));
		type(reg, R.id.et_register_username, "check" + System.nanoTime() + "@tako.com");
		assertEquals("请输入昵称后继续", toastAfterClick(reg, sure));
		type(reg, R.id.et_register_nickname, "Checked");
		assertEquals("密码不能为空!", toastAfterClick(reg, sure));
		type(reg, R.id.et_register_password, "12345");
		type(reg, R.id.et_register_password_1, "12346");
		assertEquals("两次数据密码不统一，请重新输入!", toastAfterClick(reg, sure));
		type(reg, R.id.et_register_password_1, "12345");
		assertEquals("密码不能少于6位", toastAfterClick(reg, sure));
		type(reg, R.id.et_register_password, "123456789012345678901");
		type(reg, R.id.et_register_password_1, "123456789012345678901");
		assertEquals("密码不能超过20位", toastAfterClick(reg, sure));
		type(reg, R.id.et_register_password, "12345678901234567890");
		type(reg, R.id.et_register_password_1, "12345678901234567890");
		assertTrue(toastAfterClick(reg, sure).startsWith("没有填写性别"));
		reg.findViewById(R.id.rb_register_male).performClick();
		assertEquals("出生日期未设置，请进行设置", toastAfterClick(reg, sure));
		// No confirm dialog appears while any check fails.
		assertNull(ShadowDialog.getLatestDialog());

		type(reg, R.id.et_register_password, "123456");
		type(reg, R.id.et_register_password_1, "123456");
		// Month 0 is January.
		pickDate(reg, R.id.et_register_birthday, 2000, 0, 1);
		reg.findViewById(sure).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		// Cancelling the confirm dialog starts nothing, and prefs keep id "0".
		confirm.findViewById(R.id.bt_dialog_register_cancel).performClick();
		settle();
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertEquals("0", prefs().getString("id", "0"));
	}

	@Test
	public void takenNameIsTold() throws Exception {
		String name = "taken" + System.nanoTime() + "@tako.com";
		// The name is registered directly on the server first, so the form's attempt collides with
		// it.
		assertTrue(call("POST", "/user/register", "0", "", "name", name, "password",
				AppUtil.md5("secret1"), "nickname", "First") != null);
		RegisterActivity reg = open();
		fill(reg, name, "Second", "secret2");
		// Prefixing "" turns a null toast text into a string before startsWith is called.
		waitFor(() -> ("" + ShadowToast.getTextOfLatestToast()).startsWith("注册失败"));
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertEquals("0", prefs().getString("id", "0"));
		// The first registration is untouched: its nickname is still First.
		assertEquals("First", new JSONObject(call("POST", "/user/login", "0", "", "name", name,
				"password", AppUtil.md5("secret1"))).getString("nickname"));
	}
}
