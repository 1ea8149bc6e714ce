/*
 * Lets the signed-in user edit their nickname, description, birthday and profile picture, then
 * posts the changes to the server. onCreate fills the form from the static UserInfo and
 * User.CURRENT_USER values. It shows either a picture already in the shared temp file or the
 * stored profile image. A new picture reaches the temp file through the album picker or the camera
 * plus a crop, and onActivityResult handles both. isModified compares the form with the stored
 * values and decides whether back, the left top-bar button and the confirm button show a save
 * prompt, finish directly, or submit through ConnectionNetWorkAsyncTask.
 */
package com.veldetor.tako.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.User;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.interfaces.AsyncTaskInterface;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ConnectionNetWorkAsyncTask;
import com.veldetor.tako.util.ImageCache;
import com.veldetor.tako.util.ImageFetcher;
import com.veldetor.tako.util.ImageResizer;
import com.veldetor.tako.util.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人信息
 */
public class EditPersonInfoActivity extends FragmentActivity implements
		View.OnClickListener {
	private TopBar topbar;
	private ImageView ibPhoto;
	private Button etBirthday;
	private EditText etNickname, etDesc;
	private TextView tvGender;
	/**
	 * Static, so every instance of this activity reuses the same temp picture path and
	 * clearTempFile can delete it from elsewhere. The file existing and decoding to a bitmap is
	 * what counts as a changed picture.
	 */
	private static File sdcardTempFile;
	/**
	 * Crop output width and height in pixels for both the album and camera paths. With aspect 1:1
	 * the result is a 200x200 square.
	 */
	private static final int crop = 200;

	private ProgressDialog mProgressDialog;
	/**
	 * Target edge in pixels for the preview thumbnail decoded by resizerBitmap.
	 */
	private int profileSize = 80;
	private SharedPreferences sp;
	private ImageFetcher mImageFetcher;
	/**
	 * Save prompt, set back to null once either of its buttons closes it.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editperson_activity);
		Config.setMetrics(this);
		sp = getSharedPreferences("save_user_info", MODE_PRIVATE);

		int image_icon_size = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageFetcher = AppUtil.createImageFetcher(this, image_icon_size);

		// Order matters: initView must bind the widgets before initData writes into them, and
		// initSdcardTempFile must set the static file before setUserImage reads it.
		initView();
		initData();
		initSdcardTempFile();
		setUserImage();
	}

	/**
	 * Tries a picture already decodable from the temp file first. If there is none, shows the
	 * user's default image when no profile image is recorded, and otherwise loads
	 * UserInfo.USER_PROFILE_IMG through the fetcher.
	 */
	private void setUserImage() {
		boolean flag = false;
		if (sdcardTempFile.exists()) {
			Bitmap bitmap = resizerBitmap(sdcardTempFile.getAbsolutePath(),
					profileSize);
			if (bitmap != null) {
				ibPhoto.setImageBitmap(bitmap);
				flag = true;
			}
		}

		if (!flag) {
			if (AppUtil.isEmpty(User.CURRENT_USER.user_profile_img)) {
				ibPhoto.setImageResource(User.CURRENT_USER.getDefaultUserImage());
			} else {
				mImageFetcher.loadImage(UserInfo.USER_PROFILE_IMG, ibPhoto);
			}
		}
	}

	private void initData() {
		// USER_BIRTHDAY holds a time as a decimal string. Long.valueOf throws
		// NumberFormatException if the string is not numeric.
		long time = Long.valueOf(UserInfo.USER_BIRTHDAY);
		etBirthday.setText(AppUtil.formatDate(time));
		etNickname.setText(UserInfo.USER_NICKNAME);
		if (!AppUtil.isEmpty(User.CURRENT_USER.desc)) {
			etDesc.setText(User.CURRENT_USER.desc);
		}

		// "0" shows female; any other value, null included, shows male. Gender is display-only and
		// is not sent by submitUserInfo.
		tvGender.setText("0".equals(UserInfo.USER_GENDER) ? "女" : "男");
	}

	private void initView() {
		ibPhoto = (ImageView) findViewById(R.id.ib_editperson_photo);
		ibPhoto.setOnClickListener(this);
		etBirthday = (Button) findViewById(R.id.et_editperson_birthday);
		etBirthday.setOnClickListener(this);
		etNickname = (EditText) findViewById(R.id.et_editperson_nickname);
		etDesc = (EditText) findViewById(R.id.et_editperson_desc);
		tvGender = (TextView) findViewById(R.id.tv_editperson_gender_1);
		initTopbar();
	}

	private void initTopbar() {
		topbar = new TopBar(this, R.id.topbar_edit);
		topbar.setLeftButton(R.drawable.bt_back_bg);
		topbar.setSplit();
		topbar.setTitle(R.string.str_edit_personal_title);
		topbar.setRightButton(R.string.str_confirm,
				R.drawable.bt_search_selector);
	}

	/**
	 * Builds the path only while the static field is null, so later instances keep the same file.
	 * The file name uses the thread's CPU time in milliseconds, not wall-clock time.
	 */
	private void initSdcardTempFile() {
		Logger.i("EditPersonInfoActivity created!!!!! " + sdcardTempFile);
		if (sdcardTempFile == null) {
			File dir = new File("/mnt/sdcard/tako");
			if (!dir.exists()) {
				// mkdir creates only the last directory level, and its result is ignored.
				// takePhoto later checks that this directory exists.
				dir.mkdir();
			}
			sdcardTempFile = new File("/mnt/sdcard/tako/", "tmp-"
					+ SystemClock.currentThreadTimeMillis() + ".jpg");
		}
	}

	/**
	 * Deletes the file but keeps the reference, so a later instance reuses the same path and sees
	 * no changed picture until a new one is written there.
	 */
	public static void clearTempFile() {
		if (sdcardTempFile != null && sdcardTempFile.exists()) {
			sdcardTempFile.delete();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_editperson_photo:
			// Item index 0 opens the album and 1 opens the camera. Index 2, cancel, falls to
			// default and only closes the list.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.str_choice).setItems(
							new String[] { "从相册选择", "拍照", "取消" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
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
							});
			builder.create().show();
			break;
		case R.id.et_editperson_birthday:
			// Made unclickable while the picker is built; pickDate makes it clickable again right
			// after showing the dialog.
			etBirthday.setClickable(false);
			pickDate();
			break;
		case R.id.bt_topbar_left:
			// Going back prompts to save only when isModified reports a change; otherwise the
			// activity closes with no result set.
			if (isModified()) {
				showSaveModifyTip();
			} else {
				finish();
			}
			break;
		case R.id.bt_topbar_right:
			submitUserInfo();
			break;
		}
	}

	private void submitUserInfo() {
		// Request parameters start from AppUtil.httpVerifyParams, and the form fields are appended
		// to that list.
		List<NameValuePair> list = AppUtil.httpVerifyParams();

		String nickname = etNickname.getText().toString();
		if (TextUtils.isEmpty(nickname)) {
			Toast.makeText(this, "姓名不能为空,请重新填写", Toast.LENGTH_LONG).show();
			return;
		}

		// Newlines are stripped before sending. isModified compares the unstripped text.
		String desc = etDesc.getText().toString().replaceAll("\\n", "");

		String birthday = etBirthday.getText().toString();
		if (TextUtils.isEmpty(birthday)) {
			Toast.makeText(this, "生日没有填写，请完成填写", Toast.LENGTH_LONG).show();
			return;
		}

		list.add(new BasicNameValuePair("nickname", nickname));
		list.add(new BasicNameValuePair("desc", desc));
		list.add(new BasicNameValuePair("birthday", birthday));

		boolean flag = false;
		String imgPath = null;
		// img_changed and the upload path are added only when the temp file decodes. imgPath then
		// becomes the third execute argument.
		if (sdcardTempFile.exists()) { // 如果有修改头像
			Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile
					.getAbsolutePath());
			if (bmp != null) {
				flag = true;
				imgPath = sdcardTempFile.getAbsolutePath();
				list.add(new BasicNameValuePair("img_changed", "true"));
			}
		}

		// Runs after validation, so an empty nickname is rejected even when nothing else changed.
		// An unchanged form finishes with RESULT_CANCELED and makes no request.
		if (!isModified()) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			ConnectionNetWorkAsyncTask task = new ConnectionNetWorkAsyncTask(
					list, new AsyncTaskInterface() {

						@Override
						public void beforeExecute() {
							// Shows a dialog only when none is pending. publishResult dismisses it
							// and sets it back to null, so each submit shows one.
							if (mProgressDialog == null) {
								mProgressDialog = new ProgressDialog(
										EditPersonInfoActivity.this);
								mProgressDialog.setCancelable(true);
								mProgressDialog.setTitle("请等待");
								mProgressDialog
										.setIcon(android.R.drawable.ic_dialog_info);
								mProgressDialog.setMessage("正在提交信息...");
								mProgressDialog.show();
							}
						}

						@Override
						public void publishResult(Object obj) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}

							// An empty response, or one that is not JSON, leaves the activity
							// open; a saved profile finishes it with RESULT_OK and the temp file
							// path.
							if (!TextUtils.isEmpty((String) obj)) {
								try {
									UserInfo.saveUserInfo(sp, new JSONObject(
											(String) obj));
								} catch (JSONException e) {
									e.printStackTrace();
									return;
								}

								Intent dataIntent = new Intent();
								// The caller receives the temp file path even when the picture was
								// not changed.
								dataIntent.putExtra("filename",
										sdcardTempFile.getAbsolutePath());
								setResult(RESULT_OK, dataIntent);

								Logger.i((String) obj);
								finish();
							} else {
								Logger.i("服务返回空数据");
							}
						}
					});
			if (flag) {
				// The third argument is the picture path to upload with the form.
				task.execute(Config.getEditUrl(), "post", imgPath);
			} else {
				task.execute(Config.getEditUrl(), "post");
			}
		}
	}

	/**
	 * 显示保存对话框
	 */
	private void showSaveModifyTip() {
		// Reuses the register_tip layout, with its buttons relabeled as save and discard.
		dialog = new Dialog(this, R.style.MyDialog);
		View view = View.inflate(this, R.layout.register_tip, null);
		Button bt = (Button) view.findViewById(R.id.bt_dialog_register_sure);
		Button btCancel = (Button) view
				.findViewById(R.id.bt_dialog_register_cancel);
		TextView text = (TextView) view
				.findViewById(R.id.tv_dialog_register_tip);
		bt.setText("保存");
		btCancel.setText("放弃");
		text.setText("您的个人资料已修改，是否保存？");
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
					dialog = null;
				}
				// Save runs the same path as confirm, which may finish at once if nothing changed
				// or stay open when validation fails.
				submitUserInfo();
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
					dialog = null;
				}
				finish();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Returns true at the first differing text field, checking nickname, then description, then
	 * birthday as formatted date strings. Only when all three match does the result depend on the
	 * temp picture. Example: nickname unchanged and description "hi" against a stored "" returns
	 * true without looking at the birthday.
	 */
	private boolean isModified() {
		boolean flag = true;

		String nickname = etNickname.getText().toString();
		if (!UserInfo.USER_NICKNAME.equals(nickname)) {
			return flag;
		}

		String desc = etDesc.getText().toString();
		if (!UserInfo.USER_DESC.equals(desc)) {
			return flag;
		}

		String birthday = etBirthday.getText().toString();
		// Formats the stored time the same way initData did, so an untouched birthday button
		// compares equal.
		String birthday_before = AppUtil.formatDate(Long
				.valueOf(UserInfo.USER_BIRTHDAY));
		if (!birthday_before.equals(birthday)) {
			return flag;
		}

		flag = false;
		if (sdcardTempFile.exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile
					.getAbsolutePath());
			if (bmp != null) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 选择生日
	 */
	private void pickDate() {

		// Today is both the upper bound and the fallback starting date.
		final Calendar today = Calendar.getInstance();
		final int today_year = today.get(Calendar.YEAR);
		final int today_month = today.get(Calendar.MONTH);
		final int today_day = today.get(Calendar.DAY_OF_MONTH);

		final Calendar min_date = Calendar.getInstance();
		// Months are zero-based, so this is 1 January 1900, the lower bound.
		min_date.set(1900, 0, 1);

		int birthday_year = today_year;
		int birthday_month = today_month;
		int birthday_day = today_day;

		String birthday = etBirthday.getText().toString();
		// Opens the picker on the date currently shown. If that text does not parse as yyyy-MM-dd,
		// the picker starts on today.
		if (!AppUtil.isEmpty(birthday)) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date date = format.parse(birthday);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				birthday_year = calendar.get(Calendar.YEAR);
				birthday_month = calendar.get(Calendar.MONTH);
				birthday_day = calendar.get(Calendar.DAY_OF_MONTH);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		DatePickerDialog datePickerDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based as DatePicker reports it and is passed
						// unchanged to formatDate.
						etBirthday.setText(AppUtil.formatDate(year, monthOfYear,
								dayOfMonth));
					}
				}, birthday_year, birthday_month, birthday_day) {
			// Below Honeycomb the code sets no picker bounds, so each change is clamped by
			// snapping back. For example, scrolling to 1899 resets to 1900-01-01, and a future
			// date resets to today.
			@Override
			public void onDateChanged(DatePicker view, int year, int month,
					int day) { // for 3.0 以下版本
				super.onDateChanged(view, year, month, day);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					Calendar selected_day = Calendar.getInstance();
					selected_day.set(year, month, day);
					if (selected_day.before(min_date)) {
						view.updateDate(1900, 0, 1);
					} else if (selected_day.after(today)) {
						view.updateDate(today_year, today_month, today_day);
					}
				}
			}
		};
		// From Honeycomb on, the picker enforces the same bounds itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePickerDialog.getDatePicker().setMinDate(
					min_date.getTimeInMillis());
			datePickerDialog.getDatePicker().setMaxDate(today.getTimeInMillis());
		}
		datePickerDialog.show();
		etBirthday.setClickable(true);
	}

	/**
	 * Requires the directory created in initSdcardTempFile. The camera writes its full photo into
	 * the temp file, and request 101 is answered in onActivityResult by starting a crop.
	 */
	private void takePhoto() {
		// 判断sdcard上的存储目录是否存在
		File dir = new File("/mnt/sdcard/tako");
		if (!dir.exists()) {
			Toast.makeText(getApplicationContext(), "磁盘空间不足", Toast.LENGTH_SHORT)
					.show();
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(sdcardTempFile));
			startActivityForResult(intent, 101);
		}
	}

	private void selectPhotoFromAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		// The picker is asked to crop to a square and write it into the temp file. Request 100
		// lands in the default branch of onActivityResult.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", crop);
		intent.putExtra("outputY", crop);
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.i("requestCode {}, resultCode {}", requestCode, resultCode);
		// Any result other than RESULT_OK, such as a cancel, leaves the temp file and preview as
		// they were.
		if (resultCode == RESULT_OK) {
			if (sdcardTempFile == null) {
				Logger.i("存储文件为null了");
			} else {
				boolean exist = sdcardTempFile.exists();
				Logger.i("temp File is exist" + exist);
				Bitmap bmp = null;

				switch (requestCode) {
				case 101:
					Logger.i("get result form take and goto crop");

					// The crop reads and writes the same temp file, so after request 103 returns
					// the file holds the square crop.
					Intent intentCrop = new Intent("com.android.camera.action.CROP");
					intentCrop.setDataAndType(Uri.fromFile(sdcardTempFile), "image/*");
					intentCrop.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
					intentCrop.putExtra("crop", "true");
					intentCrop.putExtra("aspectX", 1);
					intentCrop.putExtra("aspectY", 1);
					intentCrop.putExtra("outputX", crop);
					intentCrop.putExtra("outputY", crop);
					startActivityForResult(intentCrop, 103);
					break;
				// Requests 100 and 103 both end here and decode the temp file into the preview.
				default: // select from album or crop result
					bmp = resizerBitmap(sdcardTempFile.getAbsolutePath(),
							profileSize);

					if (bmp == null) {
						Logger.i("!!生成Bitmap为null");
					} else {
						ibPhoto.setImageBitmap(bmp);
					}
					break;
				}
			}
		} else {
			Logger.i("result is not ok. " + resultCode);
		}
	}

	/**
	 * Decodes the file scaled toward a size-by-size box through ImageResizer. It passes a "thumbs"
	 * ImageCache obtained with this activity's fragment manager.
	 */
	private Bitmap resizerBitmap(String filePath, int size) {
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app
													// memory
		ImageCache cache = ImageCache.getInstance(getSupportFragmentManager(),
				cacheParams);
		return ImageResizer.decodeSampledBitmapFromFile(filePath, size, size,
				cache);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unpauses the fetcher, tells pending loads to exit early, and flushes its cache.
		// onDestroy later closes that cache.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With unsaved changes, back shows the save prompt and consumes the key. Otherwise default
		// handling closes the activity.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isModified()) {
				showSaveModifyTip();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}
}
