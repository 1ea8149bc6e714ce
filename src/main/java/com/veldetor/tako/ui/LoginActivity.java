/*
 * Signs the user in either with a name and password or through Sina Weibo, and on success stores
 * the returned user and opens MainActivity as the only screen. Both ways end in login, which posts
 * a form to the login URL. The password path sends the hashed password; the Sina path first
 * receives the Sina profile through publishResult and sends the from and snsid pair instead. The
 * password argument of login tells the two apart, with null meaning Sina, and decides both what an
 * empty reply means and whether a password is saved.
 */
package com.veldetor.tako.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.interfaces.AuthorizeInterface;
import com.veldetor.tako.listener.SinaWeiboListenerImpl;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;
import com.weibo.sdk.android.Weibo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：帐号密码登录或新浪微博登录
 */
public class LoginActivity extends Activity implements View.OnClickListener,
		AuthorizeInterface {

	private static final String SINA_APP_KEY = "YOUR_CLIENT_ID";
	private static final String SINA_REDIRECT_URL = "http://www.sina.com";

	private EditText etName;
	private EditText etPassword;
	private TopBar topbar;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// Runs before initView, so the Config sizes are filled in before the TopBar is built.
		Config.setMetrics(this);
		// The same preferences file that UserInfo.saveUserInfo writes to after a successful login.
		sp = this.getSharedPreferences("save_user_info", Context.MODE_PRIVATE);
		initView();
	}

	private void initView() {
		etName = (EditText) findViewById(R.id.et_login_name);
		etPassword = (EditText) findViewById(R.id.et_login_password);
		((Button) findViewById(R.id.bt_login_login)).setOnClickListener(this);
		((Button) findViewById(R.id.bt_login_sina)).setOnClickListener(this);
		topbar = new TopBar(this, R.id.topbar_login);
		topbar.setLeftButton(R.drawable.bt_back_bg);
		topbar.setSplit();
		topbar.setTitle(R.string.str_login);
		topbar.setRightButton(R.string.str_register_sure, R.drawable.login_topbar_right_selector);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_login_login:
			loginUser();
			break;
		case R.id.bt_login_sina:
			// This activity is passed as the AuthorizeInterface, whose isSucceed and publishResult
			// are implemented below.
			Weibo.getInstance(SINA_APP_KEY, SINA_REDIRECT_URL).authorize(this,
					new SinaWeiboListenerImpl(this, this));
			break;
		case R.id.bt_topbar_left:
			finish();
			break;
		case R.id.bt_topbar_right:
			AppUtil.gotoActivity(this, RegisterActivity.class);
			// Finishing here means Back from registration does not return to this screen.
			finish();
			break;
		default:
			break;
		}
	}

	private void loginUser() {
		String name = etName.getText().toString();
		String pwd = etPassword.getText().toString();
		// The name is checked before the password, so with both empty only the name message shows,
		// and no request is sent.
		if (AppUtil.isEmpty(name)) {
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
			return;
		}
		if (AppUtil.isEmpty(pwd)) {
			Toast.makeText(this, "密码不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the hash is sent and, on success, saved in the preferences under "password".
		final String password = AppUtil.md5(pwd);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("name", name));
		list.add(new BasicNameValuePair("password", password));
		login(list, password);
	}

	/**
	 * 登录成功则保存用户并进入广场；password为null时不保存密码（新浪帐号）
	 */
	private void login(List<NameValuePair> list, final String password) {
		new ConnectionNetWorkAsyncTask(list, new AsyncTaskInterface() {

			public void beforeExecute() {
			}

			public void publishResult(Object result) {
				String str = (String) result;
				// An empty reply means no matching account: for a name login it means wrong
				// credentials.
				if (AppUtil.isEmpty(str)) {
					if (password == null) {
						// 新浪帐号首次登录，完善资料后注册
						AppUtil.gotoActivity(LoginActivity.this, SNSRegisterActivity.class);
						finish();
					} else {
						Toast.makeText(LoginActivity.this, "登录失败，用户名或密码错误",
								Toast.LENGTH_LONG).show();
					}
					return;
				}
				try {
					// A reply that is not a JSON object throws before saveUserInfo runs, so
					// nothing is saved and the screen stays with a retry message.
					UserInfo.saveUserInfo(sp, new JSONObject(str));
					if (password != null) {
						UserInfo.USER_PASSWORD = password;
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("password", UserInfo.USER_PASSWORD);
						editor.commit();
					}
					Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
					Intent mainIntent = new Intent();
					// NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity
					// leaves the app rather than returning here.
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					mainIntent.setClass(LoginActivity.this, MainActivity.class);
					startActivity(mainIntent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "登录失败，请重试", Toast.LENGTH_LONG).show();
				}
			}
		}).execute(Config.getLoginUrl(), "post");
	}

	@Override
	public boolean isSucceed(boolean isSucceed) {
		// Returns its argument unchanged; only a failure gets a message here.
		if (!isSucceed) {
			Toast.makeText(this, "新浪微博认证失败，请重试", Toast.LENGTH_LONG).show();
		}
		return isSucceed;
	}

	/**
	 * 新浪微博用户信息：填入UserInfo，再用from和snsid登录
	 */
	@Override
	public void publishResult(JSONObject json) {
		UserInfo.USER_FROM = "sina";
		UserInfo.USER_SNS_ID = json.optString("id");
		UserInfo.USER_NICKNAME = json.optString("screen_name");
		UserInfo.USER_PROFILE_IMG = json.optString("profile_image_url");
		// Only "m" maps to "1"; "f", any other value, or a missing gender (optString gives "")
		// maps to "0".
		UserInfo.USER_GENDER = "m".equals(json.optString("gender")) ? "1" : "0";
		UserInfo.USER_DESC = json.optString("description");
		// The Sina profile is already in UserInfo when login runs, whether or not the server knows
		// the account.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("from", UserInfo.USER_FROM));
		list.add(new BasicNameValuePair("snsid", UserInfo.USER_SNS_ID));
		// null marks the Sina path, so no password is stored and an empty reply leads to the extra
		// sign-up step.
		login(list, null);
	}
}
