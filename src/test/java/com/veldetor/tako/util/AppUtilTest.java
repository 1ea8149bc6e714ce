package com.veldetor.tako.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.veldetor.tako.Config;
import com.veldetor.tako.entity.User;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

	@After
	public void clearPosition() {
		Config.LBS = "";
	}

	@Test
	public void datesArePaddedAndMonthsZeroBased() {
		assertEquals("1990-01-05", AppUtil.formatDate(1990, 0, 5));
		assertEquals("2000-12-25", AppUtil.formatDate(2000, 11, 25));
		Calendar c = Calendar.getInstance();
		c.set(1987, 8, 3);
		assertEquals("1987-09-03", AppUtil.formatDate(c.getTimeInMillis()));
	}

	@Test
	public void ageCountsCalendarYearsAndIsCached() throws Exception {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		c.set(year - 20, 11, 31);
		JSONObject json = new JSONObject().put("birthday", c.getTimeInMillis());
		assertEquals("21", AppUtil.getAge(json));
		assertEquals("21", json.getString("age"));
		assertEquals("", AppUtil.getAge(new JSONObject().put("birthday", JSONObject.NULL)));
		assertEquals("", AppUtil.getAge(new JSONObject()));

		User user = new User();
		user.birthday = System.currentTimeMillis();
		assertEquals("1", AppUtil.getAge(user));
		user.birthday = c.getTimeInMillis();
		assertEquals("1", AppUtil.getAge(user));
	}

	@Test
	public void md5IsLowercaseHexWithLeadingZeros() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtil.md5("abc"));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", AppUtil.md5("a"));
	}

	@Test
	public void emailNeedsNameDomainAndShortSuffix() {
		assertTrue(AppUtil.isValidEmail("li_lei-1@mail.com"));
		assertTrue(AppUtil.isValidEmail("a@b.com.cn"));
		assertFalse(AppUtil.isValidEmail("a@b"));
		assertFalse(AppUtil.isValidEmail("ab.com"));
		assertFalse(AppUtil.isValidEmail("a@b.info"));
	}

	@Test
	public void distanceTakesLongitudeLatitudeAndNeedsBothPositions() throws Exception {
		assertEquals(1.0019, AppUtil.distance(39.9, 116.3, 39.909, 116.3), 0.00001);
		JSONObject other = new JSONObject().put("x", 116.3).put("y", 39.909);
		assertEquals("暂无", AppUtil.getDist(other));
		Config.LBS = "0.0,0.0";
		assertEquals("暂无", AppUtil.getDist(other));
		Config.LBS = "116.3,39.9";
		assertEquals("1.00km", AppUtil.getDist(other));
		assertEquals("暂无", AppUtil.getDist(new JSONObject().put("x", 0).put("y", 39.9)));
	}

	@Test
	public void resizeKeepsTheShapeAtTheGivenWidth() {
		Bitmap resized = AppUtil.resizeBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 40);
		assertEquals(40, resized.getWidth());
		assertEquals(20, resized.getHeight());
	}

	@Test
	public void timeSinceIsCappedAtTenDays() {
		long now = System.currentTimeMillis();
		assertEquals("30min", AppUtil.getTimeStr(now - 30 * 60000L));
		assertEquals("5hours", AppUtil.getTimeStr(now - 5 * 3600000L));
		assertEquals("3days", AppUtil.getTimeStr(now - 3 * 86400000L));
		assertEquals("10days", AppUtil.getTimeStr(now - 20 * 86400000L));
	}

	@Test
	public void nullTextCountsAsEmpty() {
		assertTrue(AppUtil.isEmpty(null));
		assertTrue(AppUtil.isEmpty("  "));
		assertTrue(AppUtil.isEmpty("NULL"));
		assertFalse(AppUtil.isEmpty("nul"));
	}
}
