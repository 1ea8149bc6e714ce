/*
 * Static helpers shared across the app: network checks, request parameters and headers, distance
 * between coordinates, date, age and elapsed-time text, JSON wrappers that log a JSONException
 * instead of throwing it, pixel conversion, and bitmap and image-loader setup. The request helpers
 * read the static fields of UserInfo and Config each time they run, so those fields must be filled
 * in before a request is built. getDist combines a user's x/y with the device position held in
 * Config.LBS and passes both to distance(), which applies the haversine formula with EARTH_RADIUS.
 */
package com.veldetor.tako.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.veldetor.tako.Config;
import com.veldetor.tako.R;
import com.veldetor.tako.entity.User;
import com.veldetor.tako.entity.UserInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {

    /**
     * Given in kilometres, so distance() returns kilometres.
     */
    private static double EARTH_RADIUS = 6378.137;//地球半径

    /**
     * Returns false when there is no active network or when querying the connectivity service
     * throws; otherwise reports whether the active network is available.
     */
    public static boolean checkNet(Context mContext) {
        boolean available = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                available = info.isAvailable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return available;
    }

    /**
     * Builds the login verification fields from the current static UserInfo values, read at the
     * moment of the call.
     */
    public static ArrayList<NameValuePair> httpVerifyParams() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", UserInfo.USER_NAME));
        params.add(new BasicNameValuePair("password", UserInfo.USER_PASSWORD));
        params.add(new BasicNameValuePair("snsid", UserInfo.USER_SNS_ID));
        params.add(new BasicNameValuePair("openid", UserInfo.USER_OPENID));
        return params;
    }

    /**
     * Arguments are latitude first. With a and b the latitude and longitude differences in
     * radians, s is the central angle 2·asin(√(sin²(a/2) + cos φ1·cos φ2·sin²(b/2))). Example: two
     * equator points one degree of longitude apart give b ≈ 0.0174533 and s ≈ 0.0174533 × 6378.137
     * ≈ 111.3195 km.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));

        s *= EARTH_RADIUS;

        // Rounds to four decimals, so 111.319490… becomes 111.3195.
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }

    /**
     * Converts degrees to radians; 180 becomes π.
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * 传入用户User和当前地址位置
     * 返回用户和用户距离当前地址位置的距离
     */
    public static String getDist(User user) {
        // If user.toString() is not valid JSON, jsonObject() returns null and the call below fails
        // with a NullPointerException.
        JSONObject js_user = AppUtil.jsonObject(user.toString());
        return getDist(js_user);
    }

    public static String getDist(JSONObject user) {
        double ux = user.optDouble("x");
        double uy = user.optDouble("y");
        Logger.i("对方的经度 " + ux);
        String result = "";
        // Shows "暂无" when the device position is empty or "0.0,0.0", or when the other user's x is
        // not above 0.000001.
        if ("".equals(Config.LBS) || "0.0,0.0".equals(Config.LBS) || ux - 0d <= 0.000001) {
            result = "暂无";
        } else {
            // Config.LBS must hold two comma-separated numbers in the same x,y order as the
            // user's (longitude,latitude); otherwise parsing or indexing throws. distance() takes
            // latitude first, so y goes before x.
            String[] sLBS = Config.LBS.split(",");
            double sx = Double.parseDouble(sLBS[0]);
            double sy = Double.parseDouble(sLBS[1]);

            Double dist = AppUtil.distance(uy, ux, sy, sx);
            // Keeps two decimals, so 111.3195 is shown as "111.32km".
            DecimalFormat df = new DecimalFormat("###0.00");
            result = df.format(dist) + "km";
        }
        return result;
    }

    /**
     * Sets the same headers on each request; userid, lbs and from are read from static state at
     * call time, so whatever Config.LBS holds at that moment is sent.
     */
    public static void setConnectionParams(HttpUriRequest connection) {

        connection.setHeader("Charset", "UTF-8");
        connection.setHeader("userid", UserInfo.USER_ID);
        connection.setHeader("phone_number", "1300000000");
        connection.setHeader("os", Config.OS);
        connection.setHeader("version", Config.VERSION);
        connection.setHeader("os_version", Config.OS_VERSION);
        Logger.i("这次请求是否带了正确的lbs信息" + Config.LBS);
        connection.setHeader("lbs", Config.LBS);
        connection.setHeader("from", UserInfo.USER_FROM);
    }

    /**
     * 该方法是将一个String装换成jsonObject
     */

    public static JSONObject jsonObject(String str) {
        // Returns null instead of throwing when str is not valid JSON, so callers must check the
        // result.
        JSONObject json = null;
        try {
            json = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * 获取手机号码
     */
    public static String getPhoneNumber(Context context) {
        // getLine1Number() can return null or an empty string when the number is not stored on the
        // SIM.
        TelephonyManager telManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telManager.getLine1Number();
    }

    private static Pattern email_pattern = Pattern
            .compile("^([a-zA-Z0-9_-])+@([a-zA-Z0-9_-])+((\\.[a-zA-Z0-9_-]{2,3}){1,2})$");

    public static boolean isValidEmail(String email) {
        // Because of the ^ and $ anchors, find() only succeeds on a match of the whole string; a
        // null email throws a NullPointerException.
        Matcher mat = email_pattern.matcher(email);
        return mat.find();
    }

    public static void gotoActivity(Activity from, Class<? extends Activity> to,
                                    String... params) {
        Intent intent = new Intent();
        if (params != null && params.length > 0) {
            // Each pair of strings is an extra's key and its value.
            for (int i = 0, len = params.length - 1; i < len; i += 2) {
                intent.putExtra(params[i], params[i + 1]);
            }
        }
        intent.setClass(from, to);
        from.startActivity(intent);
    }

    /**
     * monthOfYear is zero-based, as Calendar and DatePicker give it, so formatDate(y, 0, 5) ends
     * in "-01-05".
     */
    public static String formatDate(int year, int monthOfYear, int dayOfMonth) {
        StringBuilder sb = new StringBuilder();
        sb.append(year).append("-");
        monthOfYear = monthOfYear + 1;
        if (monthOfYear <= 9) {
            sb.append("0");
        }
        sb.append(monthOfYear).append("-");
        if (dayOfMonth <= 9) {
            sb.append("0");
        }
        sb.append(dayOfMonth);
        return sb.toString();
    }

    /**
     * Uses the device's default time zone, so the same millisecond value can fall on a different
     * day on another device.
     */
    public static String formatDate(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        StringBuilder sb = new StringBuilder();
        sb.append(calendar.get(Calendar.YEAR)).append("-");
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month <= 9) {
            sb.append("0");
        }
        sb.append(month).append("-");

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day <= 9) {
            sb.append("0");
        }
        sb.append(day);
        return sb.toString();
    }

    /**
     * Hashes the bytes of the platform's default charset and returns 32 lowercase hex digits, or
     * null if MD5 is unavailable.
     */
    public static String md5(String string) {
        try {
            MessageDigest alg = MessageDigest.getInstance("MD5");
            alg.reset();
            alg.update(string.getBytes());
            byte[] digest = alg.digest();
            StringBuilder hex = new StringBuilder(digest.length << 1);
            for (int i = 0, len = digest.length; i < len; i++) {
                // High nibble first: the byte 0x0a becomes "0" then "a".
                hex.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
                hex.append(Character.forDigit(digest[i] & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Logged in means a current user exists and its id is not the string "0".
     */
    public static boolean isLogin() {
        return User.CURRENT_USER != null
                && !"0".equals(User.CURRENT_USER.id);
    }

    /**
     * Logs a JSONException (for example for a NaN or infinite number) and leaves json unchanged.
     */
    public static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel: 11dp at density
     * 1.5 gives 16.5 + 0.5 = 17px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px: 17px at density 1.5 gives 11.33 + 0.5, truncated to 11dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * The view must already have layout params; if getLayoutParams() returns null, setting the
     * width throws.
     */
    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * 通过json构造对象中的age
     */
    public static String getAge(JSONObject json) {
        String age = null;
        // An "age" key wins over any birthday, including one stored by an earlier call.
        if (json.has("age")) {
            age = json.optString("age");
        } else {
            try {
                if (json.has("birthday")) {
                    if (!TextUtils.isEmpty(json.getString("birthday"))
                            && !json.isNull("birthday")) {
                        // Stores the computed age back into json, so later calls take the first
                        // branch; birthday is read as epoch milliseconds, with 0 if it is not a
                        // number.
                        json.put("age",
                                String.valueOf(calcAge(json.optLong("birthday",
                                        0))));
                        age = json.getString("age");
                    } else {
                        age = "";
                    }
                } else {
                    age = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSONException the result is null, unlike the empty string returned when
                // there is no birthday.
                age = null;
            }
        }
        return age;
    }

    /**
     * Counts calendar years only, plus one: a birthday in the current year gives 1 and one in the
     * previous year gives 2, whatever the month.
     */
    public static int calcAge(long birthday) {
        Date d = new Date(birthday);
        Calendar c = Calendar.getInstance(Locale.CHINA);
        int this_year = c.get(Calendar.YEAR);
        c.setTime(d);
        int that_year = c.get(Calendar.YEAR);

        return this_year - that_year + 1;
    }

    public static String getAge(User user) {
        // Once user.age is set, it is returned as is and never recalculated from birthday.
        if (user.age != null) {
            return user.age;
        }
        user.age = String.valueOf(calcAge(user.birthday));

        return user.age;
    }

    /**
     * Null, whitespace-only and the word "null" in any case count as empty; the "null" test uses
     * the untrimmed string, so " null " does not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0
                || "null".equalsIgnoreCase(str);
    }

    /**
     * 创建ImageFetcher
     */
    public static ImageFetcher createImageFetcher(FragmentActivity activity,
                                                  int image_icon_size) {
        // Thumbnails share a cache named "thumbs", which is attached through the activity's
        // support FragmentManager below.
        ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(activity,
                "thumbs");
        imageCacheParams.setMemCacheSizePercent(0.25f);
        ImageFetcher imageFetcher = new ImageFetcher(activity, image_icon_size);
        imageFetcher.setLoadingImage(R.drawable.loading_photo);
        imageFetcher.addImageCache(activity.getSupportFragmentManager(),
                imageCacheParams);

        return imageFetcher;
    }

    /**
     * 传入一个时间，返回距今已过去的时间描述
     */
    public static String getTimeStr(long time) {
        long result = 0l;
        String str = "";
        // Elapsed whole seconds. Under an hour gives minutes, under a day hours, under ten days
        // days, and anything older the fixed "10days". Examples: 90 s gives "1min" and 7,200 s
        // gives "2hours". A future time gives a negative count, so −90 s gives "-1min".
        long l = (System.currentTimeMillis() - time) / 1000;
        if (l < 3600) {
            result = l / 60;
            str = result + "min";
        } else if (l < 86400) {
            result = l / 3600;
            str = result + "hours";
        } else if (l < 86400 * 10) {
            result = l / 86400;
            str = result + "days";
        } else {
            str = "10days";
        }

        return str;
    }

    /**
     * 调整bitmap的宽度
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int length) {
        Matrix matrix = new Matrix();
        // One factor for both axes keeps the aspect ratio: a 400×300 bitmap with length 200 is
        // scaled by 0.5 to 200×150.
        float scale = (float) length / bitmap.getWidth();
        matrix.postScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Recycles the input, so the caller must not use the bitmap it passed in after this call.
        bitmap.recycle();
        return result;
    }
}
