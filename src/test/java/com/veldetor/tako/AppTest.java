/*
 * Gives the tests a TakoServer kept in a static field and started on first use. Before each test
 * it points Config at that server, wipes the saved user and clears the location. Requests the app
 * makes run on real threads while Robolectric queues their callbacks on the main looper, so
 * waitFor and settle alternate sleeping with idling that looper. call and register talk to the
 * server directly, as the app's form posts do, to set up data, and loginAs stores a user the way a
 * successful login does.
 */
package com.veldetor.tako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.server.TakoServer;
import com.veldetor.tako.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: one server replacement for the whole run, a guest at the start of each test,
 * and helpers that play the host's part (waiting for the main looper, starting the activity an
 * intent names).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static TakoServer server;
	private static int serial;

	@Before
	public void startAsGuest() throws IOException {
		if (server == null) {
			// The port is read back through port(), so use() needs no fixed number.
			server = TakoServer.start(0, "1.0", "");
		}
		use(server);
		// Clearing and then loading resets UserInfo from empty preferences, so no user carries
		// over between tests.
		UserInfo.clear(prefs());
		UserInfo.loadUserInfo(prefs());
		Config.LBS = "";
	}

	protected static void use(TakoServer s) {
		// Config.server() reads this property for every URL, so the switch applies to the next
		// request.
		System.setProperty("tako.server", "http://127.0.0.1:" + s.port());
	}

	/** Points the app at a server that has stopped, so its requests fail. */
	protected static void useGoneServer() throws IOException {
		TakoServer gone = TakoServer.start(0, "1.0", "");
		// Stopped right after it starts, so its address no longer has that server behind it.
		gone.stop();
		use(gone);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs() {
		return app().getSharedPreferences("save_user_info", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds (background requests run on real threads). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds of 10 ms give about five seconds before the AssertionError; the condition is
		// checked after each idle, so callbacks posted by finished requests have already run.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Lets the requests in flight finish. */
	protected static void settle() throws Exception {
		// A fixed pause with no condition, followed by one idle to run what the requests posted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that from asked for, as the host would. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test if from started some other activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the new activity through create, start and resume with the intent from
		// sent.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lays the list out on a tall screen, so that its rows are its children. */
	protected static ListView layOut(ListView list) {
		// Zero specs are UNSPECIFIED; the 320 x 2000 frame then leaves room for many rows at once.
		list.measure(0, 0);
		list.layout(0, 0, 320, 2000);
		return list;
	}

	protected static String uniqueName() {
		// The counter keeps names apart within a run, and nanoTime keeps them apart across runs
		// against the same server.
		return "user" + (++serial) + "." + System.nanoTime() + "@tako.com";
	}

	/** Sends a request to the server in use as the app would (form body, userid and lbs headers). */
	protected static String call(String method, String path, String userId, String lbs, String... params)
			throws IOException {
		StringBuilder form = new StringBuilder();
		// params alternate name and value; only values are URL-encoded, e.g. ("nickname", "a b")
		// becomes nickname=a+b.
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		URL url = new URL(System.getProperty("tako.server") + path
				+ ("GET".equals(method) && form.length() > 0 ? "?" + form : ""));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("userid", userId);
		conn.setRequestProperty("lbs", lbs);
		if ("POST".equals(method)) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
		}
		// Any status other than 200 returns null, so a failing request shows up as null to the
		// test.
		if (conn.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		}
	}

	/** Registers an own account on the server. */
	protected static JSONObject register(String nickname, boolean male, String birthday, String password)
			throws Exception {
		// The password is hashed with AppUtil.md5 as LoginActivity does, so a later name login
		// with the plain password matches.
		String json = call("POST", "/user/register", "0", "", "name", uniqueName(),
				"password", AppUtil.md5(password), "from", "tako", "gender", male ? "1" : "0",
				"nickname", nickname, "birthday", birthday);
		assertTrue(json != null);
		return new JSONObject(json);
	}

	/** Keeps the user as the app does after a login. */
	protected static JSONObject loginAs(JSONObject user) {
		// Only the user JSON is saved; unlike a name login, no password is stored.
		UserInfo.saveUserInfo(prefs(), user);
		return user;
	}
}
