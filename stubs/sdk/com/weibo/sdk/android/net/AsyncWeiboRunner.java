/*
 * Stand-in for the Sina Weibo SDK's request runner. It answers users/show for the account that
 * com.weibo.sdk.android.Weibo's settings name, when asked with that uid and the token its last
 * sign-in gave, and an error for anything else. Answers come on the main thread.
 */
package com.weibo.sdk.android.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncWeiboRunner {

	public static void request(final String url, final Bundle params, String httpMethod,
			final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String uid = System.getProperty("weibo.uid");
				if (!url.endsWith("users/show.json") || uid == null
						|| !uid.equals(params.getString("uid"))
						|| Weibo.issuedToken == null
						|| !Weibo.issuedToken.equals(params.getString("access_token"))) {
					listener.onError(new WeiboException("invalid request"));
					return;
				}
				try {
					JSONObject user = new JSONObject();
					user.put("id", Long.parseLong(uid));
					user.put("screen_name", System.getProperty("weibo.screen_name", ""));
					user.put("gender", System.getProperty("weibo.gender", "m"));
					user.put("description", System.getProperty("weibo.description", ""));
					user.put("profile_image_url", System.getProperty("weibo.profile_image_url", ""));
					listener.onComplete(user.toString());
				} catch (JSONException e) {
					listener.onError(new WeiboException(e.getMessage()));
				}
			}
		});
	}
}
