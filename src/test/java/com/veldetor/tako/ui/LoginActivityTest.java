/*
 * Checks LoginActivity against the test server. An account registered from the login screen's
 * top-bar button can log in again after its saved data is cleared, and the same id, nickname and
 * md5 of the password are saved again. An empty name, an empty password or a wrong password is
 * reported by toast, and nothing is saved until the right password is given. Form filling and the
 * step after login reuse helpers from RegisterActivityTest.
 */
package com.veldetor.tako.ui;

import static com.veldetor.tako.ui.RegisterActivityTest.toastAfterClick;
import static com.veldetor.tako.ui.RegisterActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.util.AppUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

	private static LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@Test
	public void registeredAccountLogsInAgainAfterLogout() throws Exception {
		// nanoTime makes the name unique, so registration does not collide with accounts left on
		// the server by earlier runs.
		String name = "login" + System.nanoTime() + "@tako.com";
		LoginActivity login = open();
		login.findViewById(R.id.bt_topbar_right).performClick();
		RegisterActivity reg = next(login, RegisterActivity.class);
		RegisterActivityTest.fill(reg, name, "Logan", "secret1");
		RegisterActivityTest.square(reg);
		String id = prefs().getString("id", "0");
		// Clearing the saved user logs the account out before logging in again.
		UserInfo.clear(prefs());

		login = open();
		type(login, R.id.et_login_name, name);
		type(login, R.id.et_login_password, "secret1");
		login.findViewById(R.id.bt_login_login).performClick();
		RegisterActivityTest.square(login);
		assertEquals(id, prefs().getString("id", "0"));
		assertEquals("Logan", prefs().getString("nickname", ""));
		// Only the md5 of the password is kept in the preferences.
		assertEquals(AppUtil.md5("secret1"), prefs().getString("password", ""));
	}

	@Test
	public void emptyFieldOrWrongPasswordIsToldAndNothingKeptUntilRightOne() throws Exception {
		String name = register("Wrong", true, "1990-01-01", "secret1").getString("name");
		LoginActivity login = open();
		// The name is checked before the password, so each toast names the first empty field.
		assertEquals("请输入用户名", toastAfterClick(login, R.id.bt_login_login));
		type(login, R.id.et_login_name, name);
		assertEquals("密码不能为空!", toastAfterClick(login, R.id.bt_login_login));
		type(login, R.id.et_login_password, "secret2");
		login.findViewById(R.id.bt_login_login).performClick();
		// The failure toast only comes after the server answers. No activity is started, and both
		// the saved id and UserInfo.USER_ID stay "0".
		waitFor(() -> "登录失败，用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("0", prefs().getString("id", "0"));
		assertEquals("0", UserInfo.USER_ID);

		// The same screen then logs in with the right password.
		type(login, R.id.et_login_password, "secret1");
		login.findViewById(R.id.bt_login_login).performClick();
		RegisterActivityTest.square(login);
	}
}
