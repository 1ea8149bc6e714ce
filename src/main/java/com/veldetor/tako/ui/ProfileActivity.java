/*
 * Shows one user's profile, parsed from the JSON string in the launching intent's "user" extra.
 * onCreate binds and sizes the views first, then sets the top bar title and fills the fields, so
 * initView must run before initTopbar and initData. When the shown user has the same id as
 * User.CURRENT_USER, fixed "now" and zero-distance text are shown in place of computed values. The
 * talk button opens a chat with this user, or the login screen when there is no usable current
 * user.
 */
package com.veldetor.tako.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.User;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ImageFetcher;

public class ProfileActivity extends FragmentActivity implements View.OnClickListener {
	private View lt_up;
	private TextView tvNickname;
	private TextView tvId;
	private TopBar topbar;
	private Button btTalk;
	private TextView tvDist;
	private TextView tvTime;
	private TextView tvGender;
	private User user;
	private TextView tvDesc;
	private ImageView ivUser_profile_img;
	private ImageFetcher mImageFetcher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);
		Config.setMetrics(this);
		
		String jsonUser = getIntent().getStringExtra("user");
		// Every later step reads this user, so the extra must hold a JSON user string.
		user = User.createUser(jsonUser);
		
		// The fetcher is sized with Config.profile_img_size, the same size initView gives the
		// image view.
		mImageFetcher = AppUtil.createImageFetcher(this, Config.profile_img_size);
		
		initView();
		initTopbar();
		initData();
	}
	
	private void initTopbar() {
		topbar = new TopBar(this, R.id.lt_profile_topbar);
		topbar.setTitle(user.nickname);
	}
	
	private void initData() {
		String imgUrl = user.user_profile_img;
		// Users without an image URL get the default image that matches their User object.
		if(AppUtil.isEmpty(imgUrl)){
			ivUser_profile_img.setImageResource(user.getDefaultUserImage());
		}else{
			mImageFetcher.loadImage(imgUrl, ivUser_profile_img);
		}
		tvNickname.setText(user.nickname);
		tvId.setText("ID: " + user.id);
		// Ids are compared with equals, so this branch runs only for a profile with the logged-in
		// user's own id.
		if(User.CURRENT_USER.id.equals(user.id)){
			tvTime.setText("现在");
			tvDist.setText("0.00km");
			tvGender.setText(AppUtil.getAge(User.CURRENT_USER));
			tvGender.setBackgroundResource(User.CURRENT_USER.getGenderImage());
		}else{
			tvTime.setText(AppUtil.getTimeStr(user.last_active_time));
			tvDist.setText(AppUtil.getDist(user));
					
			tvGender.setText(AppUtil.getAge(user));
			tvGender.setBackgroundResource(user.getGenderImage());
		}
		setDesc();
	}
	
	private void setDesc() {
		// The header "个人说明" is four characters, so index 4 is the newline and the description
		// starts after it. Newlines in the description are removed so it stays on the second line.
		String s = "个人说明\n";
		if(AppUtil.isEmpty(user.desc)){
			s += "";
		}else{
			s += user.desc.replaceAll("\\n", "");
		}
		SpannableString spanText = new SpannableString(s);
		// Characters 0 to 4 are the header and get the big black style. For description "hi\nyo"
		// the text is "个人说明\nhiyo", length 9.
		spanText.setSpan(new AbsoluteSizeSpan(Config.font_size_big), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spanText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    
		// From index 4 to the end (4 to 9 in that example) gets the small grey style. With an
		// empty description this covers only the newline.
		spanText.setSpan(new AbsoluteSizeSpan(Config.font_size_small),4, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spanText.setSpan(new ForegroundColorSpan(Color.rgb(0x76, 0x76, 0x76)), 4, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tvDesc.setText(spanText);
	}

	private void initView() {
		ivUser_profile_img = (ImageView) findViewById(R.id.iv_profile_img);
		tvNickname = (TextView) findViewById(R.id.tv_profile_nickname);
		tvGender = (TextView) findViewById(R.id.tv_profile_gender);
		AppUtil.setViewSize(tvGender, Config.main_item_gender_width,Config.main_item_gender_height);
		tvId = (TextView) findViewById(R.id.tv_profile_id);
		tvDist = (TextView) findViewById(R.id.tv_profile_dist);
		tvTime = (TextView) findViewById(R.id.tv_profile_time);
		tvDesc = (TextView) findViewById(R.id.tv_profile_desc);
		
		btTalk = (Button) findViewById(R.id.bt_profile_talk);
		btTalk.setOnClickListener(this);
		
		lt_up = findViewById(R.id.lt_profile_up);
		
		AppUtil.setViewSize(ivUser_profile_img, Config.profile_img_size, Config.profile_img_size);
		AppUtil.setViewSize(lt_up, Config.widthPixels, Config.profile_up_height);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		case R.id.bt_profile_talk:
			// A current user whose id is the string "0" is sent to login, the same as when there
			// is none.
			if (User.CURRENT_USER != null && !"0".equals(User.CURRENT_USER.id)) {
				AppUtil.gotoActivity(this, TalkActivity.class, "user",user.toString());
			} else {
				AppUtil.gotoActivity(this, LoginActivity.class);
			}
			break;
		default:
			break;
		}
	}

}
