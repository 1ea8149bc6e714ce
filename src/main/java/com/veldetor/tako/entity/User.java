/*
 * Holds one user's profile and converts it from and to JSON. createUser stores gender as "男" or
 * "女", while UserInfo fills CURRENT_USER with "1" or "0" from preferences. getDefaultUserImage,
 * getGenderImage and toString accept both forms: "男" or "1" picks male, and anything else, null
 * included, picks female. toString writes gender back as a boolean, so both forms become true or
 * false.
 */
package com.veldetor.tako.entity;

import com.veldetor.tako.R;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public String id;
	public String name;
	public String password;
	public String nickname;
	public String gender;    // 1标识男性，0标识女性
	public String desc;
	public long birthday;
	public long last_active_time;
	public String age;
	public String from;
	public String snsid;
	public String user_profile_img;
	public double x;
	public double y;
	public String openid;
	/**
	 * Shared current user: UserInfo.loadUserInfo and saveUserInfo replace it, and UserInfo.clear
	 * sets it to null.
	 */
	public static User CURRENT_USER;   //当前用户
	
	public int getDefaultUserImage() {
		return "男".equals(gender) || "1".equals(gender) ? R.drawable.user_img_male : R.drawable.user_img_female;
	}
	
	public int getGenderImage() {
		return "男".equals(gender) || "1".equals(gender) ? R.drawable.gender_male : R.drawable.gender_female;
	}
	
	/**
	 * 将json字符串转化为user实例对象
	 */
	public static User createUser(String json){
		JSONObject object;
		try {
			object = new JSONObject(json);
			User user = new User();
			user.id = object.optString("id");
			user.name = object.optString("name");
			user.password = object.optString("password");
			user.nickname = object.optString("nickname");
			// gender must be a JSON boolean; if it is missing or of another type, getBoolean
			// throws and createUser returns null.
			user.gender = object.getBoolean("gender") ? "男" : "女";
			user.birthday = object.optLong("birthday", 0);
			user.desc = object.optString("desc");
			// A JSON null comes out of optString as the text "null", so it is mapped to an empty
			// description.
			if (user.desc != null && "null".equals(user.desc))
				user.desc = "";
			user.from = object.optString("from");
			// snsid is read only when from is not "tako". A missing from reads as empty, so snsid
			// is read in that case too.
			if (!"tako".equals(user.from)) {
				user.snsid = object.optString("snsid");
			}
			user.user_profile_img = object.optString("user_profile_img");
			user.last_active_time = object.optLong("last_active_time");
			// A user without a position gets 0,0, which getDist shows as none.
			user.x = object.optDouble("x", 0);
			user.y = object.optDouble("y", 0);
			user.openid = object.optString("openid");
			return user;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the same fixed text for any user; the argument is not read.
	 */
	public static String getStatus(User user) {
		return "0.5km / 3min";
	}
	
	@Override
	public String toString() {
		String json;
		try {
			JSONObject obj = new JSONObject();
			// age is not written, so it does not survive a round trip through createUser.
			obj.put("id", id);
			obj.put("name", name);
			obj.put("password", password);
			obj.put("nickname", nickname);
			obj.put("gender", "男".equals(gender) || "1".equals(gender));
			obj.put("desc", desc);
			obj.put("from", from);
			obj.put("snsid", snsid);
			obj.put("birthday", birthday);
			obj.put("user_profile_img", user_profile_img);
			obj.put("last_active_time", last_active_time);
			obj.put("x", x);
			obj.put("y", y);
			obj.put("openid", openid);
			json = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}
}
