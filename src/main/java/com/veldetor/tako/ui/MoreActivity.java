/*
 * Builds the settings screen with three buttons: checking for updates, opening the version intro,
 * and logging in or out. Update checks and the logout confirmation both go through
 * showLogoutDialog, whose type argument decides what its confirm button does. On logout the
 * confirm button clears stored user data and restarts MainActivity in a fresh task; on an update
 * with a url it opens the browser. The bottom bar opens the square or personal screen and finishes
 * this one.
 */
package com.veldetor.tako.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;
import com.veldetor.tako.util.Logger;

import org.json.JSONObject;

public class MoreActivity extends FragmentActivity implements View.OnClickListener {

	private Button btCheckUp;
	private Button btVersion;
	private Button btLogout;
	private ProgressBar progressBar;
	private TopBar topBar;
	private BottomBar bottomBar;
	/**
	 * The dialog on screen, if any; both dialog buttons cancel it and reset it to null, and each
	 * showLogoutDialog call replaces it.
	 */
	private Dialog dialog;
	/**
	 * The same preference file MainActivity loads user info from; it is handed to UserInfo.clear
	 * on logout.
	 */
	private SharedPreferences sp;

	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		sp = getSharedPreferences("save_user_info", MODE_PRIVATE);
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initData() {
		// When logged in, the button keeps its layout text; onClick checks the login state again
		// instead of relying on the label.
		if (!AppUtil.isLogin()) { // 如果没有登陆,显示登陆
			btLogout.setText(R.string.str_login);
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		btCheckUp = (Button) findViewById(R.id.bt_more_chectup);
		btVersion = (Button) findViewById(R.id.bt_more_intro);
		btLogout = (Button) findViewById(R.id.bt_more_logout);
		progressBar = (ProgressBar) findViewById(R.id.pb_more);
		btCheckUp.setOnClickListener(this);
		btVersion.setOnClickListener(this);
		btLogout.setOnClickListener(this);
		topBar = new TopBar(this, R.id.topbar_more);
		topBar.setTitle(R.string.str_more); // 更多
		// Only square and personal get listeners; more is this screen and is shown as selected.
		bottomBar = new BottomBar(this, R.id.more_bottom);
		bottomBar.setOnClickListener(BottomBar.personal);
		bottomBar.setOnClickListener(BottomBar.square);
		bottomBar.setSelected(BottomBar.more);
	}

	/**
	 * 监听器
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lt_bottom_square:
			AppUtil.gotoActivity(this, MainActivity.class);
			finish();
			return;
		case R.id.lt_bottom_personal:
			if (!AppUtil.isLogin()) {
				AppUtil.gotoActivity(this, LoginActivity.class);
				finish();
				return;
			}
			AppUtil.gotoActivity(this, PersonalActivity.class);
			finish();
			return;
		case R.id.bt_more_chectup:
			checkUpdate(); // 检查更新
			break;
		case R.id.bt_more_intro:
			AppUtil.gotoActivity(this, VersionActivity.class); // 版本介绍
			break;
		// When logged out, the button acts as login and just opens LoginActivity; when logged in,
		// it asks for confirmation with a type 0 dialog and no url.
		case R.id.bt_more_logout:
			if (!AppUtil.isLogin()) {
				AppUtil.gotoActivity(this, LoginActivity.class);
				finish();
				return;
			}
			String str = getResources().getString(R.string.str_logout);
			SpannableString spanText = new SpannableString(str);
			// Both spans cover the whole string, from 0 to its length, giving it the large font
			// size and a white colour.
			spanText.setSpan(
					new AbsoluteSizeSpan(Config.font_size_big), // 设置字体大小
					0, spanText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanText
					.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			showLogoutDialog(spanText, 0, null);
			break;
		}
	}

	/**
	 * Fetches update info from Config.getUpdateUrl(); the progress bar shows while the request
	 * runs and is hidden when the answer arrives.
	 */
	private void checkUpdate() {
		new ConnectionNetWorkAsyncTask(null, new AsyncTaskInterface() {

			public void beforeExecute() {
				if (progressBar != null)
					progressBar.setVisibility(View.VISIBLE);
			}

			public void publishResult(Object result) {
				// A screen left before the answer came shows no dialog.
				if (isFinishing()) {
					return;
				}
				if (progressBar != null && progressBar.isShown()) {
					progressBar.setVisibility(View.GONE);
				}
				String s = (String) result;
				// An empty answer means no update: a type 1 dialog with no url, so confirm only
				// closes it.
				if (AppUtil.isEmpty(s)) {
					String st = getResources().getString(R.string.no_update);
					SpannableString spanText = new SpannableString(st);
					spanText
							.setSpan(
									new AbsoluteSizeSpan(Config.font_size_big), // 设置字体大小
									0, spanText.length(),
									Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
							spanText.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					showLogoutDialog(spanText, 1, null);
				} else {
					Logger.i(s);
					// The answer is read as a JSON object with url, desc and version keys;
					// optString gives an empty string for any key that is missing.
					JSONObject jo = AppUtil.jsonObject(s);
					String url = jo.optString("url");
					String update = getResources().getString(R.string.update);
					String desc = jo.optString("desc");
					String version = jo.optString("version");
					// The message is the update string, a newline, then the version and the
					// description separated by two spaces.
					SpannableString spanText = new SpannableString(update
							+ "\n" + version + "  " + desc);
					spanText
							.setSpan(
									new AbsoluteSizeSpan(Config.font_size_big), // 设置字体大小
									0, spanText.length(),
									Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
							spanText.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					showLogoutDialog(spanText, 2, url); // 给dialog赋值
				}
			}
		}).execute(Config.getUpdateUrl(), "get");
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param str
	 *            对话框显示的信息
	 * @param type
	 *            类型 0表示登陆退出 1表示没有更新 2表示有更新
	 * @param url
	 *            下载url
	 */
	private void showLogoutDialog(SpannableString str, final int type,
			final String url) {
		dialog = new Dialog(this, R.style.MyDialog);
		View view = View.inflate(this, R.layout.register_tip, null);
		Button bt = (Button) view.findViewById(R.id.bt_dialog_register_sure);
		Button btCancel = (Button) view
				.findViewById(R.id.bt_dialog_register_cancel);
		TextView text = (TextView) view.findViewById(R.id.tv_dialog_register_tip);
		// Type 0 keeps the button texts from the register_tip layout; types 1 and 2 replace them.
		if (2 == type) {
			bt.setText("立即更新");
			btCancel.setText("下次再说");
		}
		if (1 == type) {
			bt.setText("确定");
			btCancel.setText("取消");
		}
		text.setText(str);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
					dialog = null;
				}
				// Type 0 is the logout confirmation. It clears saved user info and temp files,
				// then reopens MainActivity in a new, cleared task.
				if (0 == type) {
					UserInfo.clear(sp);
					EditPersonInfoActivity.clearTempFile();
					SNSRegisterActivity.clearTempFile();
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, MainActivity.class);
					// NEW_TASK with CLEAR_TASK removes every activity of the task before
					// MainActivity starts, so no screen from the logged-in session remains.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else {
					// For types 1 and 2, confirm opens the browser only when a url was passed, so
					// the type 1 dialog just closes.
					if (url != null) {
						openBrowser(url);
						finish();
					}
				}
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
					dialog = null;
				}
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * 跳转浏览器下载安装包
	 * 
	 * @param url
	 *            下载url
	 */
	private void openBrowser(final String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Targets the stock browser by class name; where it is absent, any browser opens the url.
		intent.setClassName("com.android.browser",
				"com.android.browser.BrowserActivity");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			intent.setComponent(null);
			startActivity(intent);
		}
	}
}
