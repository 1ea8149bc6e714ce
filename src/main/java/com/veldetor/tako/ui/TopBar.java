/*
 * Wraps the top bar views of an activity's layout: the constructor sizes the bar container to the
 * configured screen width and bar height and looks up the left button, divider, title and right
 * button. Those ids are searched in the whole activity, not only inside the given container.
 * Buttons become visible only when set, and their clicks go to the activity itself.
 */
package com.veldetor.tako.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.util.AppUtil;

public class TopBar {
	private ImageView bt_topbar_left, iv_topbar_split;
	private TextView tv_topbar_title;
	private Activity activity;
	private Button bt_topbar_right;

	public TopBar(Activity activity, int layout_topbar) {
		this.activity = activity;

		View lt_topbar = activity.findViewById(layout_topbar);
		AppUtil.setViewSize(lt_topbar, Config.widthPixels,
				Config.topbar_height);

		bt_topbar_left = (ImageView) activity.findViewById(R.id.bt_topbar_left);
		iv_topbar_split = (ImageView) activity.findViewById(R.id.iv_topbar_split);
		tv_topbar_title = (TextView) activity.findViewById(R.id.tv_topbar_title);
		bt_topbar_right = (Button) activity.findViewById(R.id.bt_topbar_right);
	}

	public void setLeftButton(int id) {
		bt_topbar_left.setBackgroundResource(id);
		// The activity must implement View.OnClickListener, or this cast throws
		// ClassCastException; TalkActivity handles both button ids in onClick.
		bt_topbar_left.setOnClickListener((View.OnClickListener) activity);
		bt_topbar_left.setVisibility(View.VISIBLE);

	}

	public void setRightButton(int textId, int backgroundId ) {
		bt_topbar_right.setBackgroundResource(backgroundId);
		bt_topbar_right.setText(textId);
		// The right button is resized to the configured width and height, replacing its layout
		// size.
		AppUtil.setViewSize(bt_topbar_right, Config.bt_top_right_width,
				Config.bt_top_right_height);
		bt_topbar_right.setOnClickListener((View.OnClickListener) activity);
		bt_topbar_right.setVisibility(View.VISIBLE);

	}

	public void setTitle(int id) {
		tv_topbar_title.setText(id);

	}

	public void setTitle(String title) {
		tv_topbar_title.setText(title);

	}

	public void setSplit() {
		iv_topbar_split.setVisibility(View.VISIBLE);

	}
}
