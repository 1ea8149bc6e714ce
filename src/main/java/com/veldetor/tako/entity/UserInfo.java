/*
 * Keeps the signed-in user's fields in two places, static strings and SharedPreferences, and
 * rebuilds User.CURRENT_USER from the preferences. saveUserInfo takes a server JSON object, writes
 * it to both places and commits. loadUserInfo fills the statics from preferences only while
 * USER_ID is still "0", and clear empties both the preferences and the statics. The statics and
 * CURRENT_USER are process-wide, so callers see whichever of these methods ran last.
 */
package com.veldetor.tako.entity;

import android.content.SharedPreferences;

import java.io.Serializable;

import org.json.JSONObject;

public class UserInfo implements Serializable {

	/**
	 * "0" marks that no user is loaded; loadUserInfo uses it to decide whether to read the
	 * preferences.
	 */
	public static String USER_ID = "0";
	public static String USER_NAME = "";
	public static String USER_NICKNAME = "";
	public static String USER_PASSWORD = "";
	public static String USER_GENDER = "";
	public static String USER_DESC = "";
	public static String USER_FROM = "";
	public static String USER_SNS_ID = ""; 
	public static String USER_PROFILE_IMG = "";
	public static String USER_BIRTHDAY = "";
	public static String USER_OPENID = "";
	
	public static void loadUserInfo(SharedPreferences settings) {
		// Loads only once: after a non-"0" id is in memory, later calls do nothing until clear
		// resets it. A stored id of "0", as after clear, makes each call reload.
		if ("0".equals(USER_ID)) {
			UserInfo.USER_ID = settings.getString("id", "0");
			UserInfo.USER_SNS_ID = settings.getString("snsid", "");
			UserInfo.USER_PROFILE_IMG = settings.getString("user_profile_img", "");
			UserInfo.USER_NAME = settings.getString("name", "");
			UserInfo.USER_NICKNAME = settings.getString("nickname", "");
			UserInfo.USER_PASSWORD = settings.getString("password", "");
			UserInfo.USER_DESC = settings.getString("desc", "");
			// Gender is kept here as "1" or "0", the form saveUserInfo writes.
			UserInfo.USER_GENDER = settings.getString("gender", "0");
			UserInfo.USER_FROM = settings.getString("from", "tako");
			UserInfo.USER_BIRTHDAY = settings.getString("birthday", "");
			UserInfo.USER_OPENID = settings.getString("openid", "");
			
			User.CURRENT_USER = new User();
			User.CURRENT_USER.id = settings.getString("id", "0");
			User.CURRENT_USER.snsid = settings.getString("snsid", "");
			User.CURRENT_USER.user_profile_img = settings.getString("user_profile_img", "");
			User.CURRENT_USER.name = settings.getString("name", "");
			User.CURRENT_USER.nickname = settings.getString("nickname", "");
			User.CURRENT_USER.password = settings.getString("password", "");
			User.CURRENT_USER.desc = settings.getString("desc", "");
			User.CURRENT_USER.gender = settings.getString("gender", "0");
			User.CURRENT_USER.from = settings.getString("from", "tako");
			// The stored birthday must parse as a long, or Long.valueOf throws
			// NumberFormatException. A missing key gives "0", and so 0.
			User.CURRENT_USER.birthday = Long.valueOf(settings.getString("birthday", "0"));
			User.CURRENT_USER.openid = settings.getString("openid", "");
		}
	}
	
	public static void saveUserInfo(SharedPreferences settings, JSONObject json) {
		SharedPreferences.Editor editor = settings.edit();
		
		UserInfo.USER_ID = json.optString("id");
		editor.putString("id", UserInfo.USER_ID);
		UserInfo.USER_NAME = json.optString("name");
		editor.putString("name", UserInfo.USER_NAME);
		UserInfo.USER_NICKNAME = json.optString("nickname");
		editor.putString("nickname", UserInfo.USER_NICKNAME);
		UserInfo.USER_SNS_ID = json.optString("snsid");
		editor.putString("snsid", UserInfo.USER_SNS_ID);
		UserInfo.USER_FROM = json.optString("from");
		editor.putString("from", UserInfo.USER_FROM);
		// A JSON true becomes "1"; false or a missing key becomes "0".
		UserInfo.USER_GENDER = json.optBoolean("gender") ? "1" : "0";
		editor.putString("gender", UserInfo.USER_GENDER);
		UserInfo.USER_DESC = json.optString("desc");
		editor.putString("desc", UserInfo.USER_DESC);
		UserInfo.USER_PROFILE_IMG = json.optString("user_profile_img");
		editor.putString("user_profile_img", UserInfo.USER_PROFILE_IMG);
		// isNull is true both for a missing key and for a JSON null, so both store "0". Otherwise
		// the value is kept as text, for example 631152000000 becomes "631152000000", which
		// Long.valueOf below then parses.
		if (json.isNull("birthday")) {
			UserInfo.USER_BIRTHDAY = "0";
		} else {
			UserInfo.USER_BIRTHDAY = json.optString("birthday", "0");
		}
		editor.putString("birthday", UserInfo.USER_BIRTHDAY);
		UserInfo.USER_OPENID = json.optString("openid");
		editor.putString("openid", UserInfo.USER_OPENID);
		// The commit must come before the reads below, because CURRENT_USER is rebuilt from
		// settings rather than from json and sees the new values only once they are committed. The
		// JSON's password is never written, so CURRENT_USER.password is whatever the preferences
		// already held, or empty.
		editor.commit();
		
		User.CURRENT_USER = new User();
		User.CURRENT_USER.id = settings.getString("id", "0");
		User.CURRENT_USER.snsid = settings.getString("snsid", "");
		User.CURRENT_USER.user_profile_img = settings.getString("user_profile_img", "");
		User.CURRENT_USER.name = settings.getString("name", "");
		User.CURRENT_USER.nickname = settings.getString("nickname", "");
		User.CURRENT_USER.password = settings.getString("password", "");
		User.CURRENT_USER.desc= settings.getString("desc", "");
		User.CURRENT_USER.gender = settings.getString("gender", "0");
		User.CURRENT_USER.from = settings.getString("from", "tako");
		User.CURRENT_USER.birthday = Long.valueOf(settings.getString("birthday", "0"));
		User.CURRENT_USER.openid = settings.getString("openid", "");
	}
	
	public static void clear(SharedPreferences settings) {
		SharedPreferences.Editor editor = settings.edit();
		// editor.clear removes every key in this preferences file, not just the user keys written
		// here.
		editor.clear();
		editor.commit();
		
		// USER_ID goes back to "0", so the next loadUserInfo reads the preferences again; with
		// them empty, it builds a default user whose id is "0".
		UserInfo.USER_ID = "0";
		UserInfo.USER_SNS_ID = "";
		UserInfo.USER_PROFILE_IMG = "";
		UserInfo.USER_NAME = "";
		UserInfo.USER_NICKNAME = "";
		UserInfo.USER_PASSWORD = "";
		UserInfo.USER_DESC = "";
		UserInfo.USER_GENDER = "";
		UserInfo.USER_FROM = "";
		UserInfo.USER_BIRTHDAY = "";
		UserInfo.USER_OPENID = "";
		
		User.CURRENT_USER = null;
	}
	
}
