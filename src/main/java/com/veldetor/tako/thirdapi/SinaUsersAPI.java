/*
 * Wraps the Sina Weibo users/show call: the constructor keeps an access token, and show sends one
 * asynchronous GET carrying the uid and that token, with the response delivered through the given
 * RequestListener.
 */
package com.veldetor.tako.thirdapi;

import android.os.Bundle;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.AsyncWeiboRunner;
import com.weibo.sdk.android.net.RequestListener;

/**
 * 新浪微博用户接口
 */
public class SinaUsersAPI {

	private static final String SERVER_URL = "https://api.weibo.com/2/users/show.json";

	private Oauth2AccessToken accessToken;

	public SinaUsersAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * 根据用户ID获取用户信息，结果交给listener
	 */
	public void show(long uid, RequestListener listener) {
		Bundle params = new Bundle();
		params.putString("uid", String.valueOf(uid));
		// The token is read at each call, so accessToken must be non-null by then.
		params.putString("access_token", accessToken.getToken());
		AsyncWeiboRunner.request(SERVER_URL, params, "GET", listener);
	}
}
