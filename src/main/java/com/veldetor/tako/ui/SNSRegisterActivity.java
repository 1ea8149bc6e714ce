/*
 * Lets a user who signed in through a social account finish a profile (nickname, description,
 * gender, birthday and avatar) and registers it with the server. onCreate fills the form from the
 * static UserInfo fields and shows the avatar from the shared temp image if it decodes, else the
 * remote profile image, else a gender default. The album picker and the camera-plus-crop path both
 * write into that same temp file. Saving posts the profile first; only when that reply parses and
 * the temp file decodes does a second post upload the image, and both paths reach MainActivity
 * through the handler.
 */
package com.veldetor.tako.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;
import com.veldetor.tako.util.ImageFetcher;
import com.veldetor.tako.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要用于填写用户性别，生日，以及修改头像等。在点击完成按钮的时候，首先提交用户信息，完成后，如果头像进行了
 * 修改，则进行图片提交
 * 
 */
public class SNSRegisterActivity extends FragmentActivity implements
		View.OnClickListener {
	private SharedPreferences sp;
	private TopBar topbar;
	private Button btSave;
	private Button etBirthday;
	private RadioGroup rgGender;
	private ImageButton ibPhoto;
	private EditText etNickname;
	private EditText etDesc;
	/**
	 * Static, so the path outlives this activity instance; a photo picked before the activity was
	 * rebuilt is still found and shown by onCreate.
	 */
	private static File sdcardTempFile;
	/**
	 * Message code that the handler turns into the switch to MainActivity.
	 */
	private final int REGISTER_OK = 1;
	private Handler handler;
	private ImageFetcher mImageFetcher;
	private ProgressDialog mProgressDialog;
	/**
	 * Width and height in pixels asked of the crop step; with aspect 1:1 the avatar comes back as
	 * a 200x200 square.
	 */
	private static final int crop = 200;

	/**
	 * Deletes the file but keeps the field set, so initSdcardTempFile reuses the same path rather
	 * than naming a new one.
	 */
	public static void clearTempFile() {
		if (sdcardTempFile != null && sdcardTempFile.exists())
			sdcardTempFile.delete();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_register_activity);
		// Handed to UserInfo.saveUserInfo after each successful server reply.
		sp = getSharedPreferences("save_user_info", Activity.MODE_PRIVATE);
		initHandler();
		// 初始化ImageFetcher
		final int image_icon_size = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageFetcher = AppUtil.createImageFetcher(this, image_icon_size);
		// initView must run before initData, which writes into the views found there.
		initView();
		initData();

		// Must run before the exists() call below, which would throw while the field is still
		// null.
		initSdcardTempFile();
		// 如果生成了临时文件，则显示，若未生成，则按照性别或网络头像显示
		boolean loadTemp = sdcardTempFile.exists();
		Bitmap bitmap = null;
		if (loadTemp) {
			bitmap = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
			// A file that exists but does not decode is treated as absent, so the fallbacks below
			// are used.
			loadTemp = bitmap != null;
		}

		if (loadTemp)
			ibPhoto.setImageBitmap(bitmap);
		else if (TextUtils.isEmpty(UserInfo.USER_PROFILE_IMG)) {
			// A gender of "1" or the male literal picks the male picture; any other value, null
			// included, gives the female one.
			ibPhoto.setImageResource(("男".equals(UserInfo.USER_GENDER) || "1"
					.equals(UserInfo.USER_GENDER)) ? R.drawable.user_img_male
					: R.drawable.user_img_female);
		} else
			mImageFetcher.loadImage(UserInfo.USER_PROFILE_IMG, ibPhoto);
	}

	/**
	 * Created on the main thread during onCreate, so REGISTER_OK is handled there; finishing
	 * afterwards keeps Back from returning to this form.
	 */
	private void initHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case REGISTER_OK:
					Intent intent = new Intent();
					intent.setClass(SNSRegisterActivity.this,
							MainActivity.class);
					SNSRegisterActivity.this.startActivity(intent);
					SNSRegisterActivity.this.finish();
					break;
				default:
					break;
				}
			};
		};
	}

	private void initData() {
		etNickname.setText(UserInfo.USER_NICKNAME);
		etDesc.setText(UserInfo.USER_DESC);
		// Only "0" checks the female button; any other value, null included, checks the male one.
		rgGender.check("0".equals(UserInfo.USER_GENDER) ? R.id.rb_sns_reg_female
				: R.id.rb_sns_reg_male);
		etBirthday.setText(UserInfo.USER_BIRTHDAY);
	}

	private void initView() {
		// 初始化titlebar
		topbar = new TopBar(this, R.id.topbar_sns);
		btSave = (Button) findViewById(R.id.bt_sns_reg_save);
		btSave.setOnClickListener(this);
		ibPhoto = (ImageButton) findViewById(R.id.ib_sns_reg_photo);
		ibPhoto.setOnClickListener(this);
		// Birthday is a Button, so its text changes only through pickDate.
		etBirthday = (Button) findViewById(R.id.et_sns_reg_birthday);
		// 设置TitleBar相关参数
		topbar.setLeftButton(R.drawable.bt_back_bg);
		topbar.setSplit();
		topbar.setTitle(R.string.str_complete_person_info);

		etBirthday.setOnClickListener(this);
		etNickname = (EditText) findViewById(R.id.et_sns_reg_nickname);
		etDesc = (EditText) findViewById(R.id.et_sns_reg_desc);
		rgGender = (RadioGroup) findViewById(R.id.rg_sns_reg_gender);
	}

	/**
	 * Builds the File object only while the static field is null, so one path is reused for the
	 * process; nothing is written here, and exists() stays false until a camera or crop step
	 * writes the file. The name uses currentThreadTimeMillis, the calling thread's running time,
	 * not wall-clock time.
	 */
	private void initSdcardTempFile() {
		Logger.i("EditPersonInfoActivity created!!!!! " + sdcardTempFile);
		if (sdcardTempFile == null) {
			// 若temp为null，则判断/mnt/sdcard/tako文件夹是否存在，若不存在则创建
			File filePath = new File("/mnt/sdcard/tako");
			if (!filePath.exists()) {
				// takePhoto checks for this folder before it opens the camera.
				filePath.mkdir();
			}
			sdcardTempFile = new File("/mnt/sdcard/tako/", "tmp-"
					+ SystemClock.currentThreadTimeMillis() + ".jpg");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_sns_reg_photo:
			// 保存View里面的内容到UserInfo中
			UserInfo.USER_NICKNAME = etNickname.getText().toString();
			UserInfo.USER_DESC = etDesc.getText().toString();
			UserInfo.USER_GENDER = rgGender.getCheckedRadioButtonId() == R.id.rb_sns_reg_female ? "0"
					: "1";
			UserInfo.USER_BIRTHDAY = etBirthday.getText().toString();

			AlertDialog dialog = new AlertDialog.Builder(SNSRegisterActivity.this)
					.setTitle(R.string.str_choice)
					.setItems(new String[] { "从相册选择", "拍照", "取消" },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Index 0 opens the album, 1 the camera; 2 (cancel) falls to
									// default and only closes the dialog.
									switch (which) {
									case 0:
										selectPhotoFromAlbum();
										break;
									case 1:
										takePhoto();
										break;
									default:
										break;
									}
								}
							}).create();
			dialog.show();

			break;

		case R.id.et_sns_reg_birthday:
			pickDate();
			break;
		case R.id.bt_sns_reg_save:
			// Parameters for the first, profile-only post; the image is never part of this
			// request.
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			// 添加用户基础信息
			Logger.i("SNSRegisterActivity user info from " + UserInfo.USER_FROM);
			list.add(new BasicNameValuePair("from", UserInfo.USER_FROM));
			list.add(new BasicNameValuePair("snsid", UserInfo.USER_SNS_ID));
			list.add(new BasicNameValuePair("openid", UserInfo.USER_OPENID));
			Logger.i("SNSregisterActivity user info open = " + UserInfo.USER_OPENID + " snsid is " + UserInfo.USER_SNS_ID);
			list.add(new BasicNameValuePair("user_profile_img",
					UserInfo.USER_PROFILE_IMG));

			// 获取昵称并判断其是否合法
			String nickname = etNickname.getText().toString();
			// Returns before any request is made or any UserInfo field is changed.
			if (AppUtil.isEmpty(nickname)) {
				Toast.makeText(this, "昵称不能为空或者null，请进行设置。",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 获取Desc并替换掉ENTER，将其修改为有效信息。
			String desc = etDesc.getText().toString().replaceAll("\\n", "");

			UserInfo.USER_NICKNAME = nickname;
			UserInfo.USER_DESC = desc;
			list.add(new BasicNameValuePair("nickname", nickname));
			list.add(new BasicNameValuePair("desc", desc));

			UserInfo.USER_GENDER = rgGender.getCheckedRadioButtonId() == R.id.rb_sns_reg_female ? "0"
					: "1";
			String birthday = etBirthday.getText().toString();
			// Returns before any request, though nickname, description and gender are already
			// stored in UserInfo by now.
			if (TextUtils.isEmpty(birthday)) {
				Toast.makeText(this, "出生日期未设置，请进行设置", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			list.add(new BasicNameValuePair("birthday", birthday));
			list.add(new BasicNameValuePair("gender",
					UserInfo.USER_GENDER));

			// 判断图片，若临时文件存在且能生成Bitmap，则提交该图片。否则不更新。
			String img_url = null;
			// Same decode test as onCreate: img_url stays null and only the first post runs unless
			// the temp file holds a readable image.
			boolean loadImage = sdcardTempFile.exists();
			if (loadImage) {
				Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile
						.getAbsolutePath());
				loadImage = bmp != null;
				if (loadImage) {
					Logger.i("图片文件更改，添加参数，并将图片文件提交");
					img_url = sdcardTempFile.getAbsolutePath();
				}
			}

			// Final copies so the anonymous callback can read them.
			final boolean finalLoadImage = loadImage;
			final String loadImagePath = img_url;
			ConnectionNetWorkAsyncTask task = new ConnectionNetWorkAsyncTask(
					list, new AsyncTaskInterface() {
						@Override
						public void publishResult(Object object) {
							// A null or empty reply counts as failure, since TextUtils.isEmpty is
							// true for both.
							if (!TextUtils.isEmpty((String) object)) {
								try {
									// The first reply is saved before deciding on the upload; a
									// JSONException here goes to registerFailed and no upload is
									// made.
									UserInfo.saveUserInfo(sp, new JSONObject(
											(String) object));
									if (finalLoadImage) {
										// 上传用户修改过的头像
										List<NameValuePair> list = new ArrayList<NameValuePair>();
										list.add(new BasicNameValuePair("from",
												UserInfo.USER_FROM));
										list.add(new BasicNameValuePair(
												"snsid", UserInfo.USER_SNS_ID));
										list.add(new BasicNameValuePair("desc",
												UserInfo.USER_DESC));
										list.add(new BasicNameValuePair(
												"nickname",
												UserInfo.USER_NICKNAME));
										list.add(new BasicNameValuePair(
												"gender",
												UserInfo.USER_GENDER));
										list.add(new BasicNameValuePair(
												"birthday",
												etBirthday.getText().toString()));
										list.add(new BasicNameValuePair(
												"img_changed", "true"));
										list.add(new BasicNameValuePair(
												"openid", UserInfo.USER_OPENID));
										ConnectionNetWorkAsyncTask task = new ConnectionNetWorkAsyncTask(
												list,
												new AsyncTaskInterface() {

													@Override
													public void publishResult(
															Object object) {
														// The dialog shown in the first task's beforeExecute
														// stays up across both requests and is closed here
														// whatever the reply.
														if (mProgressDialog != null) {
															mProgressDialog
																	.dismiss();
															mProgressDialog = null;
														}
														String string = (String) object;
														if (!TextUtils
																.isEmpty(string)) {
															UserInfo.saveUserInfo(
																	sp,
																	AppUtil.jsonObject(string));
															sendRegisterOKMessage();
														} else {
															Toast.makeText(
																	SNSRegisterActivity.this,
																	"注册失败，请重试！",
																	Toast.LENGTH_LONG)
																	.show();
														}
													}

													@Override
													public void beforeExecute() {

													}
												});

										String url = Config
												.getEditUrl();
										// Only this call passes a third argument, the absolute
										// path of the temp image.
										task.execute(url, "post",
												loadImagePath);
									} else {
										// 若图片没有修改则直接跳转到主页面
										if (mProgressDialog != null) {
											mProgressDialog.dismiss();
											mProgressDialog = null;
										}
										sendRegisterOKMessage();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									registerFailed();
								}
							} else {
								// 注册失败，服务器连接错误等原因。
								registerFailed();
								Logger.i("服务返回空数据");
							}
						}

						@Override
						public void beforeExecute() {
							// The null check keeps a second dialog from opening while one is still
							// held; every result path dismisses it and sets the field back to
							// null.
							if (mProgressDialog == null) {
								mProgressDialog = new ProgressDialog(
										SNSRegisterActivity.this);
								mProgressDialog.setCancelable(true);
								mProgressDialog.setTitle("请等待");
								mProgressDialog
										.setIcon(android.R.drawable.ic_dialog_info);
								mProgressDialog.setMessage("正在注册...");
								mProgressDialog.show();
							}

						}
					});
			// Starts the chain: this post's callback decides whether the image upload follows.
			task.execute(Config.getRegisterUrl(), "post");
			break;
		case R.id.bt_topbar_left:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Closes the progress dialog and tells that the registration failed.
	 */
	private void registerFailed() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		Toast.makeText(this, "注册失败，请重试", Toast.LENGTH_LONG).show();
	}

	/**
	 * Navigation goes through the handler so the activity switch runs on the thread that owns it,
	 * whichever thread calls this.
	 */
	private void sendRegisterOKMessage() {
		Message msg = new Message();
		msg.what = REGISTER_OK;
		handler.sendMessage(msg);
	}

	/**
	 * Limits the birthday to 1 January 1900 through today (Calendar months are zero-based, so 0 is
	 * January); the picker opens at today, not at the current birthday.
	 */
	private void pickDate() {

		final Calendar today = Calendar.getInstance();
		DatePickerDialog datePicker = null;
		final int today_year = today.get(Calendar.YEAR);
		final int today_month = today.get(Calendar.MONTH);
		final int today_day = today.get(Calendar.DAY_OF_MONTH);
		final Calendar min_date = Calendar.getInstance();
		min_date.set(1900, 0, 1);
		datePicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based and is passed to formatDate unchanged.
						etBirthday.setText(AppUtil.formatDate(year, monthOfYear,
								dayOfMonth));
					}
				}, today_year, today_month, today_day) {

			@Override
			public void onDateChanged(DatePicker view, int year, int month,
					int day) {
				super.onDateChanged(view, year, month, day);
				// Before Honeycomb the picker has no min/max date, so out-of-range choices are
				// snapped back by hand.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					Calendar selected_day = Calendar.getInstance();
					selected_day.set(year, month, day);
					// For example, scrolling to 31 Dec 1899 resets the picker to 1 Jan 1900, and
					// any date after today resets to today.
					if (selected_day.before(min_date))
						view.updateDate(1900, 0, 1);
					else if (selected_day.after(today))
						view.updateDate(today_year, today_month, today_day);
				}
			}

		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePicker.getDatePicker().setMinDate(min_date.getTimeInMillis());
			datePicker.getDatePicker().setMaxDate(today.getTimeInMillis());
		}
		datePicker.show();
	}

	/**
	 * 从摄像头中拍摄照片
	 */
	private void takePhoto() {
		// 若无SD卡，则无法执行
		File f = new File("/mnt/sdcard/tako");
		if (!f.exists()) {
			Toast.makeText(getApplicationContext(), "磁盘空间不足", Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(sdcardTempFile));

			// Request 101 makes onActivityResult send the captured photo on to the crop step.
			startActivityForResult(intent, 101);
		}
	}

	/**
	 * 从相册选取图片
	 */
	private void selectPhotoFromAlbum() {
		// Album pick with crop extras: the picker writes a square crop into the temp file, so
		// result 100 only needs decoding.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", crop);
		intent.putExtra("outputY", crop);
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result, such as a cancelled pick, only logs and leaves the current avatar
		// shown.
		if (resultCode == RESULT_OK) {
			if (sdcardTempFile == null) {
				Logger.i("存储文件为null了");
				return;
			}
			if (requestCode == 101) {
				Logger.i("get result form take and goto crop");
				// Crop result comes back as 103 and lands in the final else branch, which handles
				// any request code other than 100 and 101.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(sdcardTempFile), "image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(sdcardTempFile));
				// 设置crop=true
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", crop);
				intent.putExtra("outputY", crop);
				startActivityForResult(intent, 103);

			} else if (requestCode == 100) {
				Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile
						.getAbsolutePath());
				if (bmp == null)
					Logger.i("!!生成Bitmap为null");
				else
					ibPhoto.setImageBitmap(bmp);

			}
			// 裁剪过来的图片
			else {
				Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile
						.getAbsolutePath());
				if (bmp == null)
					Logger.i("!!生成Bitmap为null");
				else
					ibPhoto.setImageBitmap(bmp);

			}
		} else
			Logger.i("result is not ok. " + resultCode);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Lets pending image loads end early and writes the cache out; the cache is closed only in
		// onDestroy.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

}
