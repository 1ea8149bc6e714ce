/*
 * Builds rows of a chat list from JSON messages: getView asks ViewType which kind a message is,
 * inflates or reuses a question or answer layout, fills in the avatar and the "message" text, and
 * returns the row. Question rows show User.CURRENT_USER and answer rows show the user given to the
 * constructor. Avatars load through the shared ImageFetcher, or fall back to the user's default
 * image resource when the image field is empty. Tapping an answer avatar starts ProfileActivity
 * for that user.
 */
package com.veldetor.tako.provider;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetor.tako.R;
import com.veldetor.tako.entity.User;
import com.veldetor.tako.entity.UserInfo;
import com.veldetor.tako.entity.ViewType;
import com.veldetor.tako.ui.ProfileActivity;
import com.veldetor.tako.util.AppUtil;
import com.veldetor.tako.util.ImageFetcher;

import org.json.JSONObject;

/**
 * talklist中的item 提供器
 *
 * 根据参数信息，返回对应的view
 */
public class TalkListItemViewProvider {
	
	private Context context;
	
	private ImageFetcher mImageFetcher;
	
	private User user;
	
	public TalkListItemViewProvider(Context context,ImageFetcher mImageFetcher,User user){
		this.context = context;
		this.mImageFetcher = mImageFetcher;
		this.user = user;
	}
	
	/**
	 * RTEXT and RWEATHER build a question row with the current user's avatar. LTEXT and LWEATHER
	 * build an answer row with the constructor's user, whose avatar opens the profile. Any other
	 * type returns convertView unchanged, so it is null when nothing was recycled.
	 */
	public View getView(int position,View convertView,ViewGroup parent,JSONObject json) {
    	
        // The row kind comes from the JSON alone; position and parent are not used.
        int type = ViewType.getItemViewType(json);
		switch (type) {
		case ViewType.RTEXT:
			// Declared in the first case, but its scope covers the whole switch, so the later
			// cases reuse this variable.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.talklist_item_question, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.iv_talk_item_q_photo);
				holder.textView = (TextView) convertView.findViewById(R.id.tv_talk_item_q_text);
				convertView.setTag(holder);
			} else {
				// The tag is cast without a check, so a recycled view must be one this method
				// built and tagged.
				holder = (ViewHolder) convertView.getTag();
			}
			if( AppUtil.isEmpty(User.CURRENT_USER.user_profile_img)){
				holder.imageView.setImageResource(User.CURRENT_USER.getDefaultUserImage());
			} else {
				mImageFetcher.loadImage( UserInfo.USER_PROFILE_IMG, holder.imageView);  
			}
			// optString gives an empty string when "message" is missing, so the row shows no text
			// instead of throwing.
			holder.textView.setText(json.optString("message"));
			break;
		case ViewType.LTEXT:
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.talklist_item_atext, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.iv_talk_item_photo);
				holder.textView = (TextView) convertView.findViewById(R.id.tv_talk_item_atext_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if( AppUtil.isEmpty(user.user_profile_img)){
				holder.imageView.setImageResource(user.getDefaultUserImage());
			} else {
				mImageFetcher.loadImage( user.user_profile_img, holder.imageView);  
			}
			holder.textView.setText(json.optString("message"));
			// A new listener is set on every bind, which replaces whatever a recycled row held
			// before.
			holder.imageView.setOnClickListener(new ProfileClickListener(user));
			break;
		// Built the same way as RTEXT, with the same layout, fields and avatar source.
		case ViewType.RWEATHER:
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.talklist_item_question, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.iv_talk_item_q_photo);
				holder.textView = (TextView) convertView.findViewById(R.id.tv_talk_item_q_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if( AppUtil.isEmpty(User.CURRENT_USER.user_profile_img)){
				holder.imageView.setImageResource(User.CURRENT_USER.getDefaultUserImage());
			} else {
				mImageFetcher.loadImage( UserInfo.USER_PROFILE_IMG, holder.imageView);  
			}
			holder.textView.setText(json.optString("message"));
			break;
		// Built the same way as LTEXT, including the profile click on the avatar.
		case ViewType.LWEATHER:
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.talklist_item_atext, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.iv_talk_item_photo);
				holder.textView = (TextView) convertView.findViewById(R.id.tv_talk_item_atext_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if( AppUtil.isEmpty(user.user_profile_img)){
				holder.imageView.setImageResource(user.getDefaultUserImage());
			} else {
				mImageFetcher.loadImage( user.user_profile_img, holder.imageView);  
			}
			holder.textView.setText(json.optString("message"));
			holder.imageView.setOnClickListener(new ProfileClickListener(user));
			break;
		}
		return convertView;
	}
	
	/**
	 * Keeps the two child views in the row's tag, so rebinding a recycled row skips findViewById.
	 */
	static class ViewHolder {
		public ImageView imageView;
		public TextView textView;
	}
	
	/**
	 * Inner rather than static so it can use the outer context to start the activity; it keeps the
	 * user it was created with.
	 */
	private class ProfileClickListener implements View.OnClickListener{
		private User uinfo;
		public ProfileClickListener(User uinfo){this.uinfo = uinfo;}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();  
	        intent.setClass(context, ProfileActivity.class);
	        // ProfileActivity receives the user only as its toString text under the key "user".
	        intent.putExtra("user", uinfo.toString() );
	        context.startActivity(intent);  
		}
		
	}
}
