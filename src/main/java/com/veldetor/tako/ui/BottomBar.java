/*
 * Drives a three-tab bottom bar inside an activity: the constructor sizes the bar and the three
 * tab icons from Config values and looks up each tab's icon and button by fixed ids. setSelected
 * shows the pressed icon and background for one tab and the normal ones for the others.
 * setOnClickListener sends a tab's clicks to the activity.
 */
package com.veldetor.tako.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.util.AppUtil;

/**
 * 
 * 工具类，更改底部功能表的显示
 */
public class BottomBar {

	/**
	 * Indices into the parallel arrays below; the order must match tip_res and tip_pressed_res.
	 */
	public final static int square = 0;
	public final static int personal = 1;
	public final static int more = 2;
	
	private static int[] tip_res = {R.drawable.bottombar_square_bg,R.drawable.bottombar_personal_bg,R.drawable.bottombar_more_bg};
	private static int[] tip_pressed_res = {R.drawable.bottombar_square_pressed_bg,R.drawable.bottombar_personal_pressed_bg,R.drawable.bottombar_more_pressed_bg};
	
	private ImageView[] iv_tips = new ImageView[3];
	private View[] bt_views = new View[3];
	private Activity activity;
	public BottomBar(Activity activity,int resid) {
		this.activity = activity;
		View lt_bottom = activity.findViewById(resid);
		AppUtil.setViewSize(lt_bottom, Config.widthPixels, Config.bottom_height);
		
		iv_tips[square] = (ImageView) activity.findViewById(R.id.iv_square_img);
		bt_views[square] = activity.findViewById( R.id.lt_bottom_square);
		iv_tips[personal] = (ImageView) activity.findViewById(R.id.iv_personal_img);
		bt_views[personal] = activity.findViewById( R.id.lt_bottom_personal);
		iv_tips[more] = (ImageView) activity.findViewById(R.id.iv_more_img);
		bt_views[more] = activity.findViewById( R.id.lt_bottom_more);
		setImageTipSize();
	}
	/**
	 * 将按钮的点击事件交给activity处理
	 * @param idx
	 */
	public void setOnClickListener(int idx){
		// The activity must implement View.OnClickListener or this cast throws; idx must be 0 to 2
		// or the array access throws.
		bt_views[idx].setOnClickListener((View.OnClickListener) activity);
	}
	private void setImageTipSize(){
		for(int i=0;i<3;i++){
			AppUtil.setViewSize(iv_tips[i], Config.bottom_img_tip_width, Config.bottom_img_tip_height);
		}
	}
	@SuppressWarnings("deprecation")
	public void setSelected(int idx){
		// An index outside 0 to 2 matches no tab, so all three show their normal state.
		for(int i=0;i<3;i++){
			iv_tips[i].setImageResource(i==idx?tip_pressed_res[i]:tip_res[i]);
			bt_views[i].setBackgroundResource(i==idx? R.drawable.bottombar_pressed_bg : R.drawable.bottombar_bg);
		}
	}
}
