/*
 * Stand-in for the Baidu location SDK's LocationClient (a device positioning service that no
 * registry serves): only the members Tako calls. It reports the device's last known position
 * from Android's LocationManager to the registered listeners, on the main thread after a short
 * delay, never inside requestLocation.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final long DELAY = 100;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;
	private boolean pending;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			synchronized (LocationClient.this) {
				pending = false;
			}
			BDLocation location = locate();
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public synchronized void start() {
		started = true;
		requestLocation();
	}

	public synchronized void stop() {
		started = false;
		pending = false;
		handler.removeCallbacks(report);
	}

	public synchronized boolean isStarted() {
		return started;
	}

	/**
	 * 请求一次定位，结果稍后在主线程送达；已有未送达的请求时不再重复。
	 */
	public synchronized int requestLocation() {
		if (started && !pending) {
			pending = true;
			handler.postDelayed(report, DELAY);
		}
		return 0;
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			best = null;
		}
		if (best == null) {
			return new BDLocation(BDLocation.TypeNone, 0, 0, null);
		}
		return new BDLocation(BDLocation.TypeGpsLocation, best.getLatitude(), best.getLongitude(), "");
	}
}
