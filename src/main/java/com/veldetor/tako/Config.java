/*
 * Holds app-wide static settings that screens and requests read directly: view sizes derived from
 * the screen width, request header values, and the server endpoint URLs. setMetrics must run
 * before any code reads the size fields, since until then they are all zero. Every URL getter
 * calls server() anew, so a change to the tako.server system property applies to the next URL
 * built. The talk and history getters read TO_USER_ID at call time, so it must be set before they
 * are called.
 */
package com.veldetor.tako;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * 全局配置：屏幕尺寸、请求头信息和服务器接口地址。
 * 尺寸按屏幕宽度的比例计算，在每个界面的onCreate中由setMetrics设置。
 */
public class Config {

	public static final String OS = "android";
	/**
	 * Read once, when the class is first loaded.
	 */
	public static final String OS_VERSION = Build.VERSION.RELEASE;
	/**
	 * 与AndroidManifest.xml中的versionName一致
	 */
	public static final String VERSION = "1.0";

	/**
	 * "经度,纬度"，未定位时为空
	 */
	public static String LBS = "";
	/**
	 * 当前聊天对象的ID
	 */
	public static String TO_USER_ID = "0";

	/**
	 * 服务器地址，由系统属性tako.server设置，默认为本机
	 */
	private static String server() {
		// Read on every call rather than kept, so the tests can switch servers between requests by
		// changing the property.
		return System.getProperty("tako.server", "http://127.0.0.1:18080");
	}

	public static int widthPixels;
	public static int topbar_height;
	public static int bottom_height;
	public static int bottom_img_tip_width, bottom_img_tip_height;
	public static int bt_top_right_width, bt_top_right_height;
	public static int main_tab_width, main_tab_height;
	public static int main_item_height, main_item_img_size;
	public static int main_item_gender_width, main_item_gender_height;
	public static int gender_tip_width, gender_tip_height;
	public static int pair_tip_height, pair_question_height, pair_answer_height, pair_bt_height;
	public static int personal_img_size, personal_item_height, personal_split_height;
	public static int profile_img_size, profile_up_height;
	public static int font_size_big, font_size_small;

	/**
	 * All sizes are integer fractions of the width in pixels, truncated; e.g. w = 1080 gives
	 * topbar_height 144, main_item_height 216, font_size_big 54 and font_size_small 41 (1080 / 26
	 * = 41.5).
	 */
	public static void setMetrics(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		widthPixels = w;
		// Multiplying before dividing keeps precision: for w = 1000 this gives 133, while w / 15 *
		// 2 would give 132.
		topbar_height = w * 2 / 15;
		bottom_height = w * 2 / 15;
		bottom_img_tip_width = w / 6;
		bottom_img_tip_height = w / 10;
		bt_top_right_width = w / 6;
		bt_top_right_height = w / 12;
		main_tab_width = w / 3;
		main_tab_height = w / 10;
		main_item_height = w / 5;
		main_item_img_size = w / 6;
		main_item_gender_width = w / 10;
		main_item_gender_height = w / 25;
		gender_tip_width = w / 10;
		gender_tip_height = w / 25;
		pair_tip_height = w / 8;
		pair_question_height = w / 4;
		pair_answer_height = w / 2;
		pair_bt_height = w / 8;
		personal_img_size = w / 4;
		personal_item_height = w / 7;
		personal_split_height = w / 30;
		profile_img_size = w / 3;
		profile_up_height = w / 2;
		font_size_big = w / 20;
		font_size_small = w / 26;
	}

	public static String getLatestUsersUrl() {
		return server() + "/users/latest";
	}

	public static String getHottestUsersUrl() {
		return server() + "/users/hottest";
	}

	public static String getNearestUsersUrl() {
		return server() + "/users/nearest";
	}

	public static String getSearchListUrl() {
		return server() + "/users/search";
	}

	public static String getRegisterUrl() {
		return server() + "/user/register";
	}

	public static String getLoginUrl() {
		return server() + "/user/login";
	}

	public static String getEditUrl() {
		return server() + "/user/edit";
	}

	public static String getPairListUrl() {
		return server() + "/pairs";
	}

	public static String getPairAddUrl() {
		return server() + "/pair/add";
	}

	/**
	 * The id is appended in decimal form, e.g. 42 gives a path ending in /pair/edit/42.
	 */
	public static String getPairEditUrl(long id) {
		return server() + "/pair/edit/" + id;
	}

	public static String getPairDeleteUrl(long id) {
		return server() + "/pair/delete/" + id;
	}

	public static String getFromUserListUrl() {
		return server() + "/records/from";
	}

	public static String getToUserListUrl() {
		return server() + "/records/to";
	}

	/**
	 * Uses whatever TO_USER_ID holds at this moment; its initial value is "0".
	 */
	public static String getTalkUrl() {
		return server() + "/talk/" + TO_USER_ID;
	}

	public static String getHistoryToUser() {
		return server() + "/history/to/" + TO_USER_ID;
	}

	public static String getHistoryFromUser() {
		return server() + "/history/from/" + TO_USER_ID;
	}

	public static String getUpdateUrl() {
		return server() + "/update";
	}
}
