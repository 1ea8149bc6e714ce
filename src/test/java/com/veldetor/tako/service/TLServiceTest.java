/*
 * Checks that the device position from LocationManager reaches Config.LBS, the user's record on
 * the server and the distances in MainActivity's near list. Other users are placed by calling
 * /pairs with their id and a position string. The flow is: register and log in, seed other users,
 * launch MainActivity, build TLService from the intent the activity started, wait until Config.LBS
 * changes, then open the near tab. The service is destroyed in a finally block so it does not
 * outlive its test.
 */
package com.veldetor.tako.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldetor.tako.AppTest;
import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.ui.MainActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class TLServiceTest extends AppTest {

	/**
	 * Lays the list out first so its child views exist. The position is shifted past header views,
	 * and the result reads "nickname|status".
	 */
	private static String row(ListView list, int position) {
		layOut(list);
		View row = list.getChildAt(position + list.getHeaderViewsCount());
		return ((TextView) row.findViewById(R.id.tv_user_list_nickname)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.tv_user_list_status)).getText();
	}

	/**
	 * The latest list gets its adapter only after an asynchronous load, so launch waits for it.
	 */
	private static MainActivity launch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ((ListView) main.findViewById(R.id.lv_main_list_latest)).getAdapter() != null);
		return main;
	}

	/**
	 * Builds the service from the intent MainActivity started, not a new one. It then polls up to
	 * 50 times, each time idling the main looper for 100 ms of virtual time and sleeping 10 ms of
	 * real time so background work can post back, until Config.LBS holds the expected
	 * "longitude,latitude" text. The assert fails if that never happens.
	 */
	private static ServiceController<TLService> startService(MainActivity main, String lbs) throws Exception {
		ServiceController<TLService> service = Robolectric.buildService(TLService.class,
				shadowOf(main).getNextStartedService()).create();
		for (int i = 0; i < 50 && !lbs.equals(Config.LBS); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertEquals(lbs, Config.LBS);
		return service;
	}

	/**
	 * Clicking the near tab starts its load, and the list has no adapter until the load answers.
	 */
	private static ListView nearest(MainActivity main) throws Exception {
		main.findViewById(R.id.tv_main_near).performClick();
		ListView near = (ListView) main.findViewById(R.id.lv_main_list_near);
		waitFor(() -> near.getAdapter() != null);
		return near;
	}

	/**
	 * Searches as user "0" for the id and returns the first hit with the stored x and y.
	 */
	private static JSONObject onServer(String id) throws Exception {
		return new JSONArray(call("GET", "/users/search", "0", "", "query", id)).getJSONObject(0);
	}

	@Test
	public void devicePositionPlacesUserAndGivesDistances() throws Exception {
		String me = loginAs(register("Here", true, "1990-01-01", "secret1")).getString("id");
		// The fourth argument is the position sent with the request. Near sits at latitude 39.909,
		// 0.009 degrees or about 1 km north of the device position set below; Far sits at 39.950.
		call("GET", "/pairs", register("Near", false, "1990-01-01", "secret1").getString("id"), "116.300,39.909");
		call("GET", "/pairs", register("Far", false, "1990-01-01", "secret1").getString("id"), "116.300,39.950");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.900);
		here.setLongitude(116.300);
		here.setTime(System.currentTimeMillis());
		// The provider and last known location are set before launch so the service can read them
		// when it starts.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		MainActivity main = launch();
		// Before the service has run, users show the status "暂无" instead of a distance.
		assertEquals("Near|暂无", row((ListView) main.findViewById(R.id.lv_main_list_latest), 1));
		// The device position is expected as "116.3,39.9", with the trailing zeros of 116.300 and
		// 39.900 gone.
		ServiceController<TLService> service = startService(main, "116.3,39.9");
		try {
			ListView near = nearest(main);
			// The user's own row comes first, and Near, 0.009 degrees of latitude away, shows
			// "1.00km". The server then holds the device position as the user's x and y.
			assertTrue(row(near, 0).startsWith("Here|"));
			assertEquals("Near|1.00km", row(near, 1));
			assertTrue(row(near, 2).startsWith("Far|"));
			assertEquals(116.3, onServer(me).getDouble("x"), 1e-9);
			assertEquals(39.9, onServer(me).getDouble("y"), 1e-9);
		} finally {
			service.destroy();
		}
	}

	@Test
	public void noDevicePositionLeavesUserUnplaced() throws Exception {
		String me = loginAs(register("Lost", true, "1990-01-01", "secret1")).getString("id");
		call("GET", "/pairs", register("Placed", false, "1990-01-01", "secret1").getString("id"), "121.470,31.230");
		MainActivity main = launch();
		// With no permission or provider set up, LBS becomes "0.0,0.0". The user stays at x 0 on
		// the server, and the placed user shows "暂无" instead of a distance.
		ServiceController<TLService> service = startService(main, "0.0,0.0");
		try {
			assertEquals("Placed|暂无", row(nearest(main), 0));
			assertEquals(0, onServer(me).getDouble("x"), 0);
		} finally {
			service.destroy();
		}
	}
}
