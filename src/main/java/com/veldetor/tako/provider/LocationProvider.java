/*
 * Wraps the Baidu location client: startLocation builds a client with GPS on and bd09ll
 * coordinates, registers the shared listener and starts it, and the listener writes each result
 * into one LocationInfo and into Config.LBS as "longitude,latitude". The client, the LocationInfo
 * and the listener are static, so every instance shares them, and getLocation returns the same
 * object that later results overwrite in place. stopListener and updateListener act only while a
 * client exists and is started.
 */
package com.veldetor.tako.provider;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.veldetor.tako.Config;
import com.veldetor.tako.util.Logger;

public class LocationProvider {
	
	public static class LocationInfo {
		public double latitude;
		public double longitude;
	}

	Context context;
	/**
	 * Shared by all instances and by the listener, which calls requestLocation on it; null before
	 * startLocation and after stopListener.
	 */
	private  static LocationClient mLocationClient = null;
	
	private static LocationInfo station = new LocationInfo();
	private static MyBDListener listener = new MyBDListener();
	
	public LocationProvider(Context context) {
		super();
		this.context = context;
		Logger.v("Location provider start to get lbs");
	}
	/**
	 * 开始获取LBS服务
	 */
	public void startLocation() {
		mLocationClient = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setPriority(2);
		option.setProdName("com.palmdeal");
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(listener);
		mLocationClient.start();
	}

	/**
	 * 停止监听LBS的更新
	 */
	public void stopListener() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient=null;
		}
	}

	/**
	 * 更新LBS
	 */
	public void updateListener() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		}
	}
	
	/**
	 * 返回的位置信息暂时使用
	 * 
	 * @return
	 */
	public LocationInfo getLocation() {
		return station;
	}
	
	private static class MyBDListener implements BDLocationListener {

		@Override
		public void onReceivePoi(BDLocation location) {
		}

		@Override
		public void onReceiveLocation(BDLocation location) {

			// A result without a city asks for another one, but this result is still handled
			// below.
			if( location.getCity() == null){
				mLocationClient.requestLocation();
			}
			// 62, 63 and 162-167 are failed location results
			if (location.getLocType() == 62
					|| location.getLocType() == 63
					|| (location.getLocType() >= 162
					&& location.getLocType() <= 167)) {
				// A failed result resets the shared position to 0.0, 0.0, so Config.LBS becomes
				// "0.0,0.0", which TLService's loop treats as having no position yet.
				station.latitude = 0.0;
				station.longitude = 0.0;
				Config.LBS = station.longitude + "," + station.latitude;
				return;
			}
			station.latitude = location.getLatitude();
			station.longitude = location.getLongitude();
			String LBS = station.longitude + "," + station.latitude;
			Logger.i(LBS
					+ "LoactionProdiver 获取到正确位置");
			Config.LBS = LBS;
		}
	}
	
}
