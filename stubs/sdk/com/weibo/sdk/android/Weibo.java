/*
 * Stand-in for the Sina Weibo SDK's sign-in (a sign-in service that no registry serves). Its
 * account comes from JVM system properties: weibo.uid names it (no uid: the sign-in is
 * cancelled), weibo.expires_in gives the token's lifetime in seconds (default 86400), and
 * weibo.screen_name, weibo.gender ("m" or "f"), weibo.description and weibo.profile_image_url give
 * its profile, which net.AsyncWeiboRunner answers for users/show.
 */
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

public class Weibo {

	/**
	 * The token the last sign-in gave; users/show accepts only this one.
	 */
	public static String issuedToken;

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return new Weibo();
	}

	/**
	 * Answers on the main thread: onComplete with access_token, expires_in and uid, or onCancel
	 * when no account is set.
	 */
	public void authorize(Context context, final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String uid = System.getProperty("weibo.uid");
				if (TextUtils.isEmpty(uid)) {
					listener.onCancel();
					return;
				}
				issuedToken = UUID.randomUUID().toString();
				Bundle values = new Bundle();
				values.putString("access_token", issuedToken);
				values.putString("expires_in", System.getProperty("weibo.expires_in", "86400"));
				values.putString("uid", uid);
				listener.onComplete(values);
			}
		});
	}
}
