/*
 * Stand-in for the Sina Weibo SDK's access token: the token and the time it expires.
 */
package com.weibo.sdk.android;

import android.text.TextUtils;

public class Oauth2AccessToken {

	private final String token;
	private final long expiresTime;

	/**
	 * expiresIn is the token's lifetime in seconds, from now.
	 */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		long seconds = TextUtils.isEmpty(expiresIn) ? 0 : Long.parseLong(expiresIn);
		this.expiresTime = System.currentTimeMillis() + seconds * 1000;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
	}
}
