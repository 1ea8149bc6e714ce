/*
 * Background service that starts location on creation and polls it on a thread named "LBS". While
 * the shared position is still 0.0, 0.0 it requests a fix every 200 ms. Once a fix exists it
 * copies it into Config.LBS and asks again every three minutes. onDestroy clears the volatile
 * flag, and the thread leaves its loop when its current sleep ends.
 */
package com.veldetor.tako.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.veldetor.tako.Config;
import com.veldetor.tako.provider.LocationProvider;
import com.veldetor.tako.util.Logger;

public class TLService extends Service {

	private static final long GETLBS_TIME = 200;
	/**
	 * 3 * 60 * 1000 = 180000 ms between refreshes once a position is known.
	 */
	private static final long UPDATE_TIME = 3 * 60 * 1000;
	private volatile boolean flag;
	private LocationProvider mLocation;
	private LocationProvider.LocationInfo station;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		flag = true;
		mLocation = new LocationProvider(getApplicationContext());
		mLocation.startLocation();
		// This is the object the listener overwrites, so the loop sees new fixes without calling
		// getLocation again.
		station = mLocation.getLocation();
		Thread mThread = new Thread("LBS") {

			@Override
			public void run() {
				super.run();
				while (flag) {
					try {
						if (station.latitude == 0.0 && station.longitude == 0.0) {
							mLocation.updateListener();
							Thread.sleep(GETLBS_TIME);
						} else {
							String LBS = station.longitude + "," + station.latitude;
							Config.LBS = LBS;
							Logger.v( "网络位置获取成功" + Config.LBS +"===" + LBS);
							mLocation.updateListener();
							Thread.sleep(UPDATE_TIME);
							//定时更新
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

		};
		mThread.setPriority(Thread.MAX_PRIORITY);
		mThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		flag = false;
	}
}
