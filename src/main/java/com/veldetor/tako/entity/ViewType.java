/*
 * Maps an item's "action" text to one of four integer view types through the types map.
 * getViewTypeCount reports that map's size, 4.
 */
package com.veldetor.tako.entity;

import com.veldetor.tako.util.AppUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ViewType {

	public static final int RTEXT = 0;
	public static final int LTEXT = 1;
	public static final int RWEATHER = 2;
	public static final int LWEATHER = 3;
	
	private static Map<String, Integer> types;
	
	static {
		types = new HashMap<String, Integer>();
		types.put("r_txt", RTEXT);
		types.put("l_txt", LTEXT);
		types.put("r_weather", RWEATHER);
		types.put("l_weather", LWEATHER);
	}
	
	public static final int getViewTypeCount() {
		return types.size();
	}
	
	public static int getItemViewType(JSONObject json) {
		// A stored viewType takes precedence over action; a non-numeric one reads as 0, which is
		// RTEXT.
		if (json.has("viewType")) {
			return json.optInt("viewType");
		} else {
			String action = json.optString("action");
			Integer obj = types.get(action);
			// An unknown or missing action falls back to RTEXT and is not cached, so it is looked
			// up again on each call. For example, "l_weather" gives 3 and is cached.
			if (obj == null) {
				return RTEXT;
			}
			// 缓存计算出的类型，下次直接读取
			AppUtil.put(json, "viewType", obj);
			return obj;
		}
	}
}
