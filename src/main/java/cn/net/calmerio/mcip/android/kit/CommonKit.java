/*
 * Static helpers with no shared state: whole-string format checks for ID, phone and e-mail text,
 * calendar values for the current moment, age from a birthday, and decoding and shrinking of
 * bitmaps. The week number depends on the term_start string resource and on the xUtils
 * application, so it only works after xUtils has been given its Application.
 */
package cn.net.calmerio.mcip.android.kit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.net.calmerio.mcip.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xutils.x;

public class CommonKit {

	/** 身份证号：15位数字，或17位数字加一位数字或X **/
	public static boolean isCreditNO(String text) {
		// matches() must cover the whole string, so digits followed by extra text fail; a null
		// text throws NullPointerException.
		return text.matches("\\d{15}|\\d{17}[\\dXx]");
	}

	/** 手机号：1[3-9]开头的11位数字 **/
	public static boolean isMobileNO(String text) {
		return text.matches("1[3-9]\\d{9}");
	}

	public static boolean isEmailNO(String text) {
		return text.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * @return 当前是本学期第几周，从开学日（字符串资源 term_start，yyyy-MM-dd）那周算第1周
	 */
	public static int getCurrentWeek() {
		Date start = MyDateKit.parseToDate(x.app().getString(R.string.term_start), "yyyy-MM-dd");
		// Elapsed milliseconds divided by one week's milliseconds, truncated, plus one: ten days
		// after the start gives 10/7 = 1, so week 2. Before the start Java truncates toward zero,
		// so three days early gives 0 + 1 = week 1.
		return (int) ((System.currentTimeMillis() - start.getTime()) / (7 * 24 * 3600 * 1000L)) + 1;
	}

	/** @return 当前月份（1-12） **/
	public static int getMonth() {
		// Calendar.MONTH counts from 0, hence the + 1.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	/** @return 今天是几号 **/
	public static int getDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	/** @return 今天星期几的英文名，如 "Friday" **/
	public static String getWeekDay() {
		// Locale.ENGLISH keeps the day name in English whatever the device language is.
		return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
	}

	/**
	 * @param birthday yyyy-MM-dd
	 * @return 周岁；birthday 为空或格式不对时为 ""
	 */
	public static String getAgeByBirthday(String birthday) {
		Date date = birthday == null ? null : MyDateKit.parseToDate(birthday, "yyyy-MM-dd");
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(date);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// 今年的生日还没到
		if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
				< birth.get(Calendar.MONTH) * 100 + birth.get(Calendar.DAY_OF_MONTH)) {
			age--;
		}
		return String.valueOf(age);
	}

	/**
	 * @return Base64 编码的图片；code 为空或不是图片时为 null
	 */
	public static Bitmap convertBase64CodeToBitmap(String code) {
		try {
			// Any failure in decoding falls to the catch and gives null; BitmapFactory also gives
			// null when the bytes decode but are not a picture.
			byte[] bytes = Base64.decode(code, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 上传前缩小图片，使其不超过 480x800
	 */
	public static Bitmap comp(Bitmap image) {
		// The smaller of the two ratios keeps the aspect ratio, and the cap at 1 means small
		// images are never enlarged: 960x1600 gives 0.5, so 480x800; 1000x500 gives min(0.48, 1.6)
		// = 0.48, so 480x240.
		float scale = Math.min(1f, Math.min(480f / image.getWidth(), 800f / image.getHeight()));
		return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale),
				Math.round(image.getHeight() * scale), true);
	}

}
