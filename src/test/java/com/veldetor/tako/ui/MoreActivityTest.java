/*
 * Checks MoreActivity's update check, version screen and logout button. The update check asks the
 * current server. The default server reports no update, while a server started with version "2.0"
 * and a note leads to a dialog offering the apk download in a browser, after which the screen
 * finishes. Leaving before the answer arrives shows no dialog. Logout asks first, then clears the
 * saved user and returns to MainActivity. For a guest the same button reads "登录" and opens
 * LoginActivity.
 */
package com.veldetor.tako.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;
import android.widget.TextView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.server.TakoServer;
import com.veldetor.tako.util.AppUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MoreActivityTest extends AppTest {

	private static MoreActivity more() {
		return Robolectric.buildActivity(MoreActivity.class).setup().get();
	}

	/**
	 * Reads the text of a view inside a dialog, whether a label or a button.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Dialogs appear only after the server answers, so this waits until a dialog other than before
	 * is the latest and is showing. Passing null accepts the first dialog.
	 */
	private static Dialog nextDialog(final Dialog before) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void checkUpdateTellsNoneOrOffersTheNewerDownload() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.bt_more_chectup).performClick();
		Dialog none = nextDialog(null);
		assertEquals(more.getString(R.string.no_update), text(none, R.id.tv_dialog_register_tip));
		// Confirming only dismisses the dialog; the screen stays open.
		none.findViewById(R.id.bt_dialog_register_sure).performClick();
		assertFalse(none.isShowing());
		assertFalse(more.isFinishing());

		TakoServer newer = TakoServer.start(0, "2.0", "修复若干问题");
		try {
			// Points the app at the newer server. The finally block restores the default server
			// before stopping this one, so later tests are unaffected.
			use(newer);
			more.findViewById(R.id.bt_more_chectup).performClick();
			Dialog offer = nextDialog(none);
			// The tip joins R.string.update, a newline, the version, two spaces and the note.
			assertEquals(more.getString(R.string.update) + "\n2.0  修复若干问题",
					text(offer, R.id.tv_dialog_register_tip));
			assertEquals("立即更新", text(offer, R.id.bt_dialog_register_sure));
			// no stock browser here, only another one
			ComponentName browserApp = new ComponentName("org.example.browser", "org.example.browser.Browser");
			IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
			web.addCategory(Intent.CATEGORY_DEFAULT);
			web.addDataScheme("http");
			// Registers an activity for http VIEW intents. checkActivities(true) makes starting an
			// unresolvable activity fail, so the click proves that the intent resolves to that
			// browser.
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(browserApp);
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(browserApp, web);
			shadowOf((Application) app()).checkActivities(true);
			offer.findViewById(R.id.bt_dialog_register_sure).performClick();
			Intent browser = shadowOf(more).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			// The download URL is built from the server's port and the offered version.
			assertEquals("http://127.0.0.1:" + newer.port() + "/download/tako-2.0.apk", browser.getDataString());
			assertTrue(more.isFinishing());
		} finally {
			use(server);
			newer.stop();
		}
	}

	@Test
	public void checkUpdateLeftBeforeTheAnswerShowsNoDialog() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.bt_more_chectup).performClick();
		// Leaving through the bottom bar finishes the screen before the answer arrives. settle
		// lets the answer come in, and no dialog may appear on the finished screen.
		more.findViewById(R.id.lt_bottom_square).performClick();
		assertTrue(more.isFinishing());
		settle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void introShowsTheManifestVersion() throws Exception {
		MoreActivity more = more();
		more.findViewById(R.id.bt_more_intro).performClick();
		VersionActivity version = next(more, VersionActivity.class);
		String name = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
		// The version shown is the manifest's versionName, which Config.VERSION must match.
		assertEquals(name, Config.VERSION);
		assertTrue(((TextView) version.findViewById(R.id.tv_version)).getText().toString().contains(name));
	}

	@Test
	public void logoutAsksClearsUserAndReturnsToSquareThenTheButtonLogsIn() throws Exception {
		loginAs(register("Leaver", true, "1990-06-01", "secret1"));
		MoreActivity more = more();
		Button logout = (Button) more.findViewById(R.id.bt_more_logout);
		// The label depends on the login state: str_loginout when logged in, "登录" for a guest.
		assertEquals(more.getString(R.string.str_loginout), logout.getText().toString());
		logout.performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(more.getString(R.string.str_logout), text(ask, R.id.tv_dialog_register_tip));
		// Cancelling the confirmation leaves the user logged in.
		ask.findViewById(R.id.bt_dialog_register_cancel).performClick();
		assertTrue(AppUtil.isLogin());

		logout.performClick();
		// Confirming clears the login state and the saved id, starts MainActivity and finishes.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_register_sure).performClick();
		assertFalse(AppUtil.isLogin());
		assertFalse(prefs().contains("id"));
		assertEquals(MainActivity.class.getName(),
				shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		assertTrue(more.isFinishing());

		// A new MoreActivity reads the guest state, so the same button now leads to LoginActivity.
		MoreActivity guest = more();
		Button login = (Button) guest.findViewById(R.id.bt_more_logout);
		assertEquals("登录", login.getText().toString());
		login.performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
	}
}
