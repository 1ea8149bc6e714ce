/*
 * Registers a new account in two steps. registerUser checks the form one field at a time and
 * copies each accepted value into UserInfo's static fields. It then shows a confirm dialog.
 * Confirming posts those static values to the register URL. On success the returned user JSON and
 * the hashed password are saved in the "save_user_info" preferences, and MainActivity starts in a
 * fresh task. Leaving by back key or top-bar back always returns to LoginActivity.
 */
package com.veldetor.tako.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {

	private Button btRegister;
	
	private Button etBirthday;
	private EditText etPassword;
	private EditText etPassword1;
	private EditText etName;
	private EditText etNickname;
	private RadioGroup rgGender;
	private TopBar topbar;
	
	private ProgressBar progressBar;
	/**
	 * Holds the "save_user_info" preferences that a successful registration writes to.
	 */
	private SharedPreferences sp;
	/**
	 * Holds the confirm dialog while it is open. Both dialog buttons cancel it and set this to
	 * null, so each registerUser call builds a new one.
	 */
	private Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		Config.setMetrics(this);
		sp = this.getSharedPreferences("save_user_info", Context.MODE_PRIVATE);
		initView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every onStart, so an email and nickname accepted in an earlier attempt are
		// put back from UserInfo when the screen returns.
		initData();
	}
	
	private void initData() {
		if (!TextUtils.isEmpty(UserInfo.USER_NAME)) {
			etName.setText(UserInfo.USER_NAME);
		}
		if (!TextUtils.isEmpty(UserInfo.USER_NICKNAME)) {
			etNickname.setText(UserInfo.USER_NICKNAME);
		}
	}
	
	private void initView() {
		btRegister = (Button) findViewById(R.id.bt_register_sure);
		etName = (EditText) findViewById(R.id.et_register_username);
		etPassword = (EditText) findViewById(R.id.et_register_password);
		etPassword1 = (EditText) findViewById(R.id.et_register_password_1);
		etNickname = (EditText) findViewById(R.id.et_register_nickname);
		rgGender = (RadioGroup) findViewById(R.id.rg_register_gender);
		etBirthday = (Button) findViewById(R.id.et_register_birthday);
		progressBar = (ProgressBar) findViewById(R.id.pb_register_load);
		
		etBirthday.setOnClickListener(this);
		btRegister.setOnClickListener(this);
		initTopbar();
	}
	
	private void initTopbar() {
		topbar = new TopBar(this, R.id.top_bar_register);
		topbar.setLeftButton(R.drawable.bt_back_bg);
		topbar.setSplit();
		topbar.setTitle(R.string.str_register_sure);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 生日输入框
		case R.id.et_register_birthday:
			pickDate();
			break;

		case R.id.bt_register_sure:// 确定，注册
			registerUser();
			break;

		case R.id.bt_topbar_left:
			AppUtil.gotoActivity(this, LoginActivity.class);
			this.finish();
			break;
		default:
			break;
		}
	}

	private void pickDate() {
		
		// The allowed birthdays run from 1 January 1900 to now. Calendar months are zero-based, so
		// month 0 is January.
		final Calendar today = Calendar.getInstance();
		final int today_year = today.get(Calendar.YEAR);
		final int today_month = today.get(Calendar.MONTH);
		final int today_day = today.get(Calendar.DAY_OF_MONTH);
		final Calendar min_date = Calendar.getInstance();
		min_date.set(1900, 0, 1);// min date
		
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						etBirthday.setText(AppUtil.formatDate(
								year, monthOfYear, dayOfMonth));
					}
				}, today_year, today_month, today_day) {
			@Override
			public void onDateChanged(DatePicker view, int year,
					int month, int day) {
				super.onDateChanged(view, year, month, day);
				// api 11可以直接setMaxDate
				// api 11以前这样可以达到和setMaxDate同样的效果
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					Calendar selected_day = Calendar.getInstance();
					selected_day.set(year, month, day);
					if (selected_day.before(min_date)) {
						view.updateDate(1900, 0, 1);
					} else if (selected_day.after(today)) {
						view.updateDate(today_year, today_month,
								today_day);
					}
				}
			}
		};
		// From API 11 on, the same range is set on the picker itself, so the onDateChanged check
		// is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePickerDialog.getDatePicker().setMinDate(
					min_date.getTimeInMillis());
			datePickerDialog.getDatePicker().setMaxDate(
					today.getTimeInMillis());
		}
		datePickerDialog.show();
	}
	
	
	private void registerUser() {
		// 输入框控件获取
		String nickName = etNickname.getText().toString();
		String name = etName.getText().toString();
		// Checks run in order: email, nickname, passwords, gender, birthday. Each accepted value
		// is stored before the next check, so a later failure leaves the earlier values in
		// UserInfo.
		if(!AppUtil.isValidEmail(name)){
			Toast.makeText(this, "邮箱格式不对", Toast.LENGTH_SHORT).show();
			return;
		}
		UserInfo.USER_NAME=name;
		if (AppUtil.isEmpty(nickName)) {
			toast("请输入昵称后继续");
			return;
		}
		UserInfo.USER_NICKNAME = nickName;
		String pwd = etPassword.getText().toString();
		String pwdConfirm = etPassword1.getText().toString();
		if (!checkPassword(pwd, pwdConfirm)) {
			return;
		}
		// Only the md5 hash of the password is kept. That hash is what gets posted and later saved
		// in the preferences.
		UserInfo.USER_PASSWORD = AppUtil.md5(pwd);
		String gender = null;
		// The female button maps to "0" and the male button to "1". With neither checked, gender
		// stays null and the user is asked to choose.
		if (rgGender.getCheckedRadioButtonId() == R.id.rb_register_female) {
			gender = "0";
		}
		if (rgGender.getCheckedRadioButtonId() == R.id.rb_register_male) {
			gender = "1";
		}
		if (TextUtils.isEmpty(gender)) {
			Toast.makeText(this, "没有填写性别，请填写！在填写完成后不可更改,请认真填写",Toast.LENGTH_LONG).show();
			return;
		} else {
			UserInfo.USER_GENDER = gender;
		}

		String birthday = etBirthday.getText().toString(); // 获取输入框中的出生日期
	
		// The birthday button's text is the picked date. An empty text counts as not set.
		if (TextUtils.isEmpty(birthday)) {
			Toast.makeText(this, "出生日期未设置，请进行设置", Toast.LENGTH_SHORT).show();
			return;
		}
		UserInfo.USER_BIRTHDAY = birthday;

		View view = View.inflate(this, R.layout.register_tip, null);
		Button bt = (Button) view.findViewById(R.id.bt_dialog_register_sure);
		Button btCancel = (Button) view.findViewById(R.id.bt_dialog_register_cancel);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is closed before the request starts. The request reads UserInfo's
				// static fields at click time.
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
					dialog = null;
				}
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("name", UserInfo.USER_NAME));
				list.add(new BasicNameValuePair("password", UserInfo.USER_PASSWORD));
				list.add(new BasicNameValuePair("from", "tako"));
				list.add(new BasicNameValuePair("gender", UserInfo.USER_GENDER));
				list.add(new BasicNameValuePair("nickname", UserInfo.USER_NICKNAME));
				list.add(new BasicNameValuePair("birthday", UserInfo.USER_BIRTHDAY));
				RegisterActivity.this.register(list);
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
					dialog = null;
				}
			}
		});
		dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(view);
		dialog.show();
	}

	private boolean checkPassword(String pwd, String pwdConfirm) {
		// Both fields must be non-empty and equal. The length must be 6 to 20 inclusive, so 5
		// characters fail and 20 pass.
		if (AppUtil.isEmpty(pwd) || AppUtil.isEmpty(pwdConfirm)) {
			Toast.makeText(this, "密码不能为空!", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!pwd.equals(pwdConfirm)) { // 两次密码不一致
			Toast.makeText(this, "两次数据密码不统一，请重新输入!",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (pwd.length() < 6) {
			Toast.makeText(this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (pwd.length() > 20) {
			Toast.makeText(this, "密码不能超过20位", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void register(List<NameValuePair> list) {
		new ConnectionNetWorkAsyncTask(list, new AsyncTaskInterface() {

			public void beforeExecute() {
				// The progress bar is shown before the request and hidden first thing when the
				// answer arrives.
				if (!progressBar.isShown()) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			public void publishResult(Object result) {
				try {
					if (progressBar.isShown()) {
						progressBar.setVisibility(View.GONE);
					}
					String str = (String) result;
					// An empty answer and a JSON parse failure give the same failure message.
					if (AppUtil.isEmpty(str)) {
						Toast.makeText(RegisterActivity.this, "注册失败，请查看你帐号是否已经注册，或者网络是否连接成功", Toast.LENGTH_LONG).show();
					} else {
						JSONObject json = new JSONObject(str);
						
						UserInfo.saveUserInfo(sp, json);
						
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("password",
								UserInfo.USER_PASSWORD);
						editor.commit();

						Toast.makeText(RegisterActivity.this, "注册成功",
								Toast.LENGTH_SHORT).show();
						Intent mainIntent = new Intent();
						// NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task,
						// so back from the main screen does not return to registration or login.
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						mainIntent.setClass(RegisterActivity.this,
								MainActivity.class);
						startActivity(mainIntent);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(RegisterActivity.this, "注册失败，请查看你帐号是否已经注册，或者网络是否连接成功", Toast.LENGTH_LONG).show();
				}

			}
		}).execute(Config.getRegisterUrl(), "post");
	}

	private void toast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to LoginActivity, the same as the top-bar back button. It is consumed so
		// the default back handling does not run.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			AppUtil.gotoActivity(this, LoginActivity.class);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
