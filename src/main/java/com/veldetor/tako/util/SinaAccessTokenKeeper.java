/*
 * Saves a Sina Weibo token's string and expiry time into the private sina_access_token preferences
 * under the keys token and expiresTime; any reader must use the same keys.
 */
package com.veldetor.tako.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 保存新浪微博的accessToken
 */
public class SinaAccessTokenKeeper {

	private static final String PREFERENCES_NAME = "sina_access_token";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).edit();
		editor.putString("token", token.getToken());
		editor.putLong("expiresTime", token.getExpiresTime());
		// commit writes synchronously, so the values are stored before this returns.
		editor.commit();
	}
}
