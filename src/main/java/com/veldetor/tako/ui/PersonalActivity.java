/*
 * Shows the current user's profile: nickname, a gender badge carrying the age, the ID, a
 * description and a photo. These values are read from the static User.CURRENT_USER and UserInfo
 * fields. Three menu rows open the chat record, pair list and talk screens. The bottom bar opens
 * the main or more screen and finishes this one, and the top-right button opens
 * EditPersonInfoActivity for a result. A tapped row is recoloured by setColor and reset by
 * unsetColor in onResume. mImageFetcher is created in onCreate, flushed in onPause and closed in
 * onDestroy.
 */
package com.veldetor.tako.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.User;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ImageCache;
import com.veldetor.tako.util.ImageFetcher;
import com.veldetor.tako.util.ImageResizer;
import com.veldetor.tako.util.Logger;

import java.io.File;

public class PersonalActivity extends FragmentActivity implements View.OnClickListener {
	
	private BottomBar bottomBar;	
	private TopBar topbar;
	
	/**
	 * Built in onCreate for the profile photo size and used only for the remote profile image in
	 * initData.
	 */
	private ImageFetcher mImageFetcher;
	private ImageView ivPhoto, iv_split, iv_chatrecord, iv_knowledge, iv_substitute;
	private TextView tvNickName, tvGender, tvId, tvDesc;
	private View lt_chatrecord, lt_knowledge;
	private RelativeLayout rl_substitute;
	private TextView tv_chatrecord, tv_knowledge, tv_substitute;
	
	private void initBottomBar(){
		bottomBar = new BottomBar(this, R.id.lt_personal_bottom);
		// square and more navigate away; personal is this screen, so it gets no listener.
		bottomBar.setSelected(BottomBar.personal);
		bottomBar.setOnClickListener(BottomBar.square);
		bottomBar.setOnClickListener(BottomBar.more);
	}
	
	private void initTopbar(){
		// top bar.
		topbar = new TopBar(this, R.id.lt_personal_topbar);
		topbar.setLeftButton(R.drawable.bt_back_bg);
		topbar.setSplit();
		topbar.setTitle(User.CURRENT_USER.nickname);
		topbar.setRightButton(R.string.str_editor, R.drawable.bt_personal_edit_selector);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_activity);
		Config.setMetrics(this);
		Logger.i("PersonalActivity is onCreate......");
		// Created before initData, which may load the photo through it. initView runs before
		// initData because initData writes into the views it looks up.
		mImageFetcher = AppUtil.createImageFetcher(this, Config.personal_img_size);
		initView();
		initTopbar();
		initBottomBar();
		initData();
	}
	
	private void initView() {
		tvNickName = (TextView) findViewById(R.id.tv_personal_nickname);
		tvGender = (TextView) findViewById(R.id.tv_personal_gender);
		AppUtil.setViewSize(tvGender, Config.gender_tip_width, Config.gender_tip_height);
		tvId = (TextView) findViewById(R.id.tv_personal_id);
		tvDesc = (TextView) findViewById(R.id.tv_personal_desc);
		
		ivPhoto = (ImageView) findViewById(R.id.iv_personal_photo);
		AppUtil.setViewSize(ivPhoto, Config.personal_img_size, Config.personal_img_size);
		
		lt_chatrecord = findViewById(R.id.lt_personal_chat_record);
		AppUtil.setViewSize(lt_chatrecord, Config.widthPixels, Config.personal_item_height);
		lt_chatrecord.setOnClickListener(this);
		
		tv_chatrecord = (TextView) findViewById(R.id.tv_personal_chat_record);
		iv_chatrecord = (ImageView) findViewById(R.id.iv_personal_chat_record_img);
		
		lt_knowledge = findViewById(R.id.lt_personal_my_knowledge);
		AppUtil.setViewSize(lt_knowledge, Config.widthPixels, Config.personal_item_height);
		lt_knowledge.setOnClickListener(this);
		
		tv_knowledge = (TextView) findViewById(R.id.tv_personal_my_knowledge);
		iv_knowledge = (ImageView) findViewById(R.id.iv_personal_my_knowledge_img);
		
		iv_split = (ImageView) findViewById(R.id.iv_personal_split);
		AppUtil.setViewSize(iv_split, Config.widthPixels, Config.personal_split_height);
		
		rl_substitute = (RelativeLayout) findViewById(R.id.rl_personal_my_substitute);
		AppUtil.setViewSize(rl_substitute, Config.widthPixels, Config.personal_item_height);
		rl_substitute.setOnClickListener(this);
		
		tv_substitute = (TextView) findViewById(R.id.tv_personal_my_substitute);
		iv_substitute = (ImageView) findViewById(R.id.iv_personal_my_substitute);
	}
	
	private void initData() {
		tvNickName.setText(UserInfo.USER_NICKNAME);
		Logger.i("birthday " + User.CURRENT_USER.birthday + " gender " + User.CURRENT_USER.gender);
		// The badge takes its background from the user's gender and its text from AppUtil.getAge,
		// so one view shows both.
		tvGender.setBackgroundResource(User.CURRENT_USER.getGenderImage());
		tvGender.setText(AppUtil.getAge(User.CURRENT_USER));
		tvId.setText("ID: " + User.CURRENT_USER.id);
		
		setDesc();
		
		// With no profile image, a default drawable from the user record is shown and no image
		// load starts.
		if(AppUtil.isEmpty(User.CURRENT_USER.user_profile_img)) {
			ivPhoto.setImageResource(User.CURRENT_USER.getDefaultUserImage());
		}else {
			mImageFetcher.loadImage(UserInfo.USER_PROFILE_IMG, ivPhoto);
		}
	}

	private void setDesc() {
		// The heading is four characters followed by a newline, and the span indices below depend
		// on that length.
		String desc = "个人说明\n";
		if(!AppUtil.isEmpty(User.CURRENT_USER.desc)) {
			// The regex \n matches each newline, so a multi-line description is joined with spaces
			// onto one line below the heading.
			desc += User.CURRENT_USER.desc.replaceAll("\\n", " ");
		}
		
		SpannableString spanText = new SpannableString(desc);
		// Indices 0 to 4 cover the heading, and 4 to the end covers the newline and the
		// description. Example: a description "hi" gives a 7-character string, styled big and
		// black for 0 to 4 and small and grey for 4 to 7.
		spanText.setSpan(new AbsoluteSizeSpan(Config.font_size_big), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spanText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spanText.setSpan(new AbsoluteSizeSpan(Config.font_size_small), 4, desc.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spanText.setSpan(new ForegroundColorSpan(Color.rgb(118, 118, 118)), 4, desc.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		tvDesc.setText(spanText);
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.lt_bottom_square:
			// The next screen is started and this one finished, so switching tabs replaces the
			// profile screen instead of stacking on it.
			bottomBar.setSelected(BottomBar.square);
			AppUtil.gotoActivity(PersonalActivity.this, MainActivity.class);
			finish();
			break;
		case R.id.lt_bottom_more:
			bottomBar.setSelected(BottomBar.more);
			AppUtil.gotoActivity(PersonalActivity.this, MoreActivity.class);
			finish();
			break;
		case R.id.lt_personal_chat_record:
			// The row keeps its pressed colour while the target screen is open and is reset in
			// onResume when this screen comes back.
			setColor(tv_chatrecord, iv_chatrecord);
			AppUtil.gotoActivity(PersonalActivity.this, RecordActivity.class);
			break;	
		case R.id.lt_personal_my_knowledge:
			setColor(tv_knowledge, iv_knowledge);
			AppUtil.gotoActivity(PersonalActivity.this, PairListActivity.class);
			break;
		case R.id.rl_personal_my_substitute:
			setColor(tv_substitute, iv_substitute);
			AppUtil.gotoActivity(PersonalActivity.this, TalkActivity.class);
			break;			
		case R.id.bt_topbar_left:
			finish();
			break;
		case R.id.bt_topbar_right:
			Intent intent = new Intent();
			intent.setClass(this, EditPersonInfoActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
	}
	
	/**
	 * Rebuilds the text as a span so the colour covers its full length, and swaps the row image to
	 * the pressed drawable. unsetColor undoes both with black text and the normal drawable.
	 */
	private void setColor(TextView tv, ImageView im) {
		String text = tv.getText().toString();
		SpannableString spanText = new SpannableString(text);
		spanText.setSpan(new ForegroundColorSpan(Color.rgb(170, 40, 40)), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tv.setText(spanText);
		
		im.setImageResource(R.drawable.selector_pressed_bg);
	}
	
	private void unsetColor(TextView tv, ImageView im) {
		String text = tv.getText().toString();
		SpannableString spanText = new SpannableString(text);
		spanText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tv.setText(spanText);
		
		im.setImageResource(R.drawable.selector_bg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		unsetColor(tv_chatrecord, iv_chatrecord);
		unsetColor(tv_knowledge, iv_knowledge);
		unsetColor(tv_substitute, iv_substitute);
		
		// Re-marks the personal tab, since onClick sets another tab just before leaving.
		bottomBar.setSelected(BottomBar.personal);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with closeCache in onDestroy: the fetcher is flushed on every pause but closed
		// only once.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK refreshes the page. The edit screen's "filename" extra names the new
		// photo file, which replaces the photo only when the file exists and decodes.
		if(resultCode == Activity.RESULT_OK){
			Logger.i("编辑返回之后，进行更新页面");
			Logger.i(UserInfo.USER_PROFILE_IMG + "图片路径更新后");
			String filePath = data.getStringExtra("filename");
			Logger.i("PersonalActivity file path is " + filePath);
			if(new File(filePath).exists()){
				ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
				cacheParams.setMemCacheSizePercent(0.25f);
				ImageCache cache = ImageCache.getInstance(getSupportFragmentManager(), cacheParams);
				// Decoded and sampled to 80 by 80 through a "thumbs" cache whose memory share is
				// set to 0.25. A null bitmap leaves the previous photo in place.
				Bitmap photo = ImageResizer.decodeSampledBitmapFromFile(filePath, 80, 80, cache);
				if(photo != null){
					ivPhoto.setImageBitmap(photo);
				}
			}
			// The text fields are refreshed even when no new photo was found, re-reading the
			// shared user fields that the edit screen may have changed.
			tvNickName.setText(UserInfo.USER_NICKNAME);
			setDesc();
			tvGender.setText(AppUtil.getAge(User.CURRENT_USER));
		}
	}

}
