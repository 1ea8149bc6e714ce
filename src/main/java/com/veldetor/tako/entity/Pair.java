/*
 * Holds one question/answer pair with its id and its creation time in milliseconds, and converts
 * it to and from JSON. convertList and createPair parse JSON, and toString writes the same four
 * keys back out. getFormatTime turns create_time into a date string and caches it in time.
 */
package com.veldetor.tako.entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pair {

	public long id;
	public String question;
	public String answer;
	public long create_time;
	public String time;
	
	/**
	 * 将json数组字符串转换为pair实例对象数组
	 */
	public static ArrayList<Pair> convertList(String json) {
		JSONArray array;
		ArrayList<Pair> list;
		
		try {
			list = new ArrayList<Pair>();
			array = new JSONArray(json);
			int length = array.length();
			for (int i = 0; i < length; i ++) {
				Pair p = new Pair();
				JSONObject obj = (JSONObject) array.get(i);
				// A missing id or missing text becomes 0 or empty through optLong and optString.
				// create_time uses getLong, so one item without it throws, and the whole list
				// comes back null rather than partial.
				p.id = obj.optLong("id");	
				p.question = obj.optString("question");
				p.answer = obj.optString("answer");
				p.create_time = obj.getLong("create_time");
				list.add(p);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return list;
	}
	
	/**
	 * 将json字符串转换为pair实例对象
	 */
	public static Pair createPair(String json) {
		Pair p = null;
		try {
			p = new Pair();
			JSONObject obj = new JSONObject(json);
			// Unlike in convertList, id is required here through getLong, so a missing id or
			// create_time makes this return null.
			p.id = obj.getLong("id");
			p.question = obj.optString("question");
			p.answer = obj.optString("answer");
			p.create_time = obj.getLong("create_time");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return p;
	}
	
	@Override
	public String toString() {
		String json;
		try {
			JSONObject obj = new JSONObject();
			// time is not written, so a Pair rebuilt from this string formats its date again on
			// its first getFormatTime call.
			obj.put("id", id);
			obj.put("question", question);
			obj.put("answer", answer);
			obj.put("create_time", create_time);
			json = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return json;
	}
	
	public String getFormatTime() {
		// Once time is set it is returned as is, so a later change to create_time does not change
		// the result.
		if (time != null) return time;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		// create_time is read as milliseconds since the epoch and formatted in the device's
		// default zone; for example, 0 gives 1970/01/01 when that zone is UTC.
		Date date = new Date(create_time);
		time = sdf.format(date);
		return time;
	}
}
