/*
 * Receives the result of the Weibo authorization dialog and turns it into a signed-in user
 * profile. If the bundle carries an authorization code, the code is exchanged for a token by a
 * POST run on ConnectionNetWorkAsyncTask. Otherwise the token is read straight from the bundle.
 * Both paths store the token in the static accessToken and through SinaAccessTokenKeeper, then
 * request the profile with SinaUsersAPI.show(uid). They report to AuthorizeInterface with
 * isSucceed(false) on failure, or with isSucceed(true) followed by publishResult on success.
 */
package com.veldetor.tako.listener;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.interfaces.AuthorizeInterface;
import com.veldetor.tako.thirdapi.SinaUsersAPI;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;
import com.veldetor.tako.util.Logger;
import com.veldetor.tako.util.SinaAccessTokenKeeper;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboListenerImpl implements WeiboAuthListener {

	private Context context;
	private AuthorizeInterface authorizeInterface;
	/**
	 * Shared by all instances; it stays null until the first successful authorization, and each
	 * later one overwrites it.
	 */
	public static Oauth2AccessToken accessToken = null;

	public SinaWeiboListenerImpl(Context context, AuthorizeInterface authorizeInterface) {
		this.context = context;
		this.authorizeInterface = authorizeInterface;
	}

	@Override
	public void onCancel() {
		// Cancelling only logs; authorizeInterface gets no callback.
		Logger.i("取消认证");
	}

	@Override
	public void onComplete(Bundle values) {

		String code = values.getString("code");
		
		// The presence of a code selects the exchange path; the else branch expects the token
		// already in the bundle.
		if (!AppUtil.isEmpty(code)) {
			// 用授权码换取accessToken
			Toast.makeText(context, "认证成功，正在审核用户...", Toast.LENGTH_SHORT).show();
			String url = "https://api.weibo.com/oauth2/access_token?";
			// The OAuth fields are appended to whatever list AppUtil.httpVerifyParams returns.
			List<NameValuePair> list = AppUtil.httpVerifyParams();
			list.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
			list.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET"));
			list.add(new BasicNameValuePair("grant_type", "authorization_code"));
			list.add(new BasicNameValuePair("redirect_uri", "http://www.sina.com"));
			list.add(new BasicNameValuePair("code", code));
			
			new ConnectionNetWorkAsyncTask(list, new AsyncTaskInterface() {
				@Override
				public void publishResult(Object obj) {
					// A refused exchange gives no answer, or one without uid: the sign-in failed.
					JSONObject jsonObject = AppUtil.isEmpty((String)obj) ? null : AppUtil.jsonObject((String)obj);
					if (jsonObject == null || !jsonObject.has("uid")) {
						authorizeInterface.isSucceed(false);
						return;
					}
					String token = jsonObject.optString("access_token");
					String expires_in = jsonObject.optString("expires_in");
					// uid must be a decimal number, or Long.valueOf throws NumberFormatException.
					long uid = Long.valueOf(jsonObject.optString("uid"));
					
					accessToken = new Oauth2AccessToken(token, expires_in);
					// 保存accessToken
					if (accessToken.isSessionValid()) {
						
					}
					// The token is stored before the profile request, so it is kept even if that
					// request then fails.
					SinaAccessTokenKeeper.keepAccessToken(context, accessToken);

					SinaUsersAPI userApi = new SinaUsersAPI(accessToken);
					// Success is reported only after the profile body parses as JSON. I/O and API
					// errors, and a body that is no JSON, report failure.
					userApi.show(uid, new RequestListener() {
						@Override
						public void onIOException(IOException e) {
							Logger.i("#LoginActivity# sina user IO is " + e);
							authorizeInterface.isSucceed(false);
						}

						@Override
						public void onError(WeiboException e) {
							Logger.i("#LoginActivity# sina user WB is " + e);
							authorizeInterface.isSucceed(false);
						}

						@Override
						public void onComplete4binary(ByteArrayOutputStream response) {

						}

						@Override
						public void onComplete(String response) {
							Logger.i("#LoginActivity# sina user info is " + response);
							try {
								JSONObject user = new JSONObject(response);
								// isSucceed(true) is called before publishResult, so the receiver
								// learns of success before the user JSON arrives.
								authorizeInterface.isSucceed(true);
								authorizeInterface.publishResult(user);
							} catch (JSONException e) {
								e.printStackTrace();
								authorizeInterface.isSucceed(false);
							}
						}
					});
				}

				@Override
				public void beforeExecute() {
					
				}
			}).execute(new String[]{url, "post"});
		} else {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			
			if (!AppUtil.isEmpty(token)) {
				// The toast depends on a non-empty token, but the flow continues either way.
				Toast.makeText(context, "认证成功，正在审核用户...", Toast.LENGTH_SHORT).show();
			}
			
			// values must hold a numeric "uid"; a missing one gives null, and Long.valueOf then
			// throws NumberFormatException.
			long uid = Long.valueOf(values.getString("uid"));

			accessToken = new Oauth2AccessToken(token, expires_in);
			// 保存accessToken
			if (accessToken.isSessionValid()) {
				
			}
			SinaAccessTokenKeeper.keepAccessToken(context, accessToken);

			SinaUsersAPI userApi = new SinaUsersAPI(accessToken);
			// Uses the same handling as the code path: failure on I/O or API errors, or on a body
			// that does not parse, and success only after the JSON parses.
			userApi.show(uid, new RequestListener() {
				@Override
				public void onIOException(IOException e) {
					Logger.i("#LoginActivity# sina user IO is " + e);
					authorizeInterface.isSucceed(false);
				}

				@Override
				public void onError(WeiboException e) {
					Logger.i("#LoginActivity# sina user WB is " + e);
					authorizeInterface.isSucceed(false);
				}

				@Override
				public void onComplete4binary(ByteArrayOutputStream response) {

				}

				@Override
				public void onComplete(String response) {
					Logger.i("#LoginActivity# sina user info is " + response);
					try {
						JSONObject user = new JSONObject(response);
						authorizeInterface.isSucceed(true);
						authorizeInterface.publishResult(user);
					} catch (JSONException e) {
						e.printStackTrace();
						authorizeInterface.isSucceed(false);
					}
				}
			});
		}
	}

	@Override
	public void onError(WeiboDialogError error) {
		Logger.e(error.getMessage());
		// Dialog errors report failure.
		authorizeInterface.isSucceed(false);
	}

	@Override
	public void onWeiboException(WeiboException exception) {
		Logger.e(exception.getMessage());
		// SDK exceptions report failure.
		authorizeInterface.isSucceed(false);
	}
}
