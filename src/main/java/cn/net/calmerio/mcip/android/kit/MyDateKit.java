/*
 * Static helpers convert between Date and String using SimpleDateFormat patterns, with each call
 * building its own formatter in the device's default locale and time zone. The String-to-String
 * conversion chains both directions and relies on the lenient String parse returning null instead
 * of throwing. main prints sample conversions and a fastjson serialisation.
 */
package cn.net.calmerio.mcip.android.kit;

import android.annotation.SuppressLint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class MyDateKit {

	/**
	 *
	 * @param date
	 *            值
	 * @param dateFormat
	 *            格式
	 * @return 解析失败时为 null
	 */
	public static Date parseToDate(String date, String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		Date date1 = null;
		try {
			// ParseException is swallowed, so date1 stays null; text after a matching prefix is
			// ignored rather than rejected.
			date1 = sdf.parse(date);
		} catch (ParseException e) {
		}
		return date1;
	}

	/**
	 *
	 * @param date
	 *            值
	 * @param dateFormat
	 *            格式
	 * @return
	 */
	public static Date parseToDate(Date date, String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		ParsePosition pos = new ParsePosition(0);
		// Formatting then reparsing drops every field the pattern lacks, so "yyyy-MM-dd" yields
		// midnight of that day; a failed parse returns null instead of throwing.
		return sdf.parse(sdf.format(date), pos);
	}

	/**
	 *
	 * @param date 值
	 * @param dateFormat 格式
	 * @return
	 */
	public static String parseToStr(Date date, String dateFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		return sdf.format(date);
	}

	/**
	 *
	 * @param dateString 值
	 * @param dateDateFormat 格式
	 * @param dateStrFormat 目标格式
	 * @return
	 */
	public static String parseToStr(String dateString, String dateDateFormat, String dateStrFormat) {
		SimpleDateFormat sdf = new SimpleDateFormat(dateStrFormat);
		// Null when the input does not match dateDateFormat; the input is then returned as given.
		Date date = parseToDate(dateString, dateDateFormat);
		// Example: "2015-01-1T13:53:18+08:00" read as "yyyy-MM-dd'T'HH:mm:ss" ignores "+08:00"
		// and, with "M月d日 HH:mm", gives "1月1日 13:53".
		return date == null ? dateString : sdf.format(date);
	}

	public static String getNowTime(String dateStrFormat) {
		Date date = new Date(System.currentTimeMillis());
		return parseToStr(date, dateStrFormat);
	}

	public static void main(String[] args) throws ParseException {
		String string = parseToStr("2015-01-1T13:53:18+08:00", "yyyy-MM-dd'T'HH:mm:ss", "M月d日 HH:mm");
		String string2 = parseToStr(new Date(System.currentTimeMillis()), "yyyy-MM-dd'T'HH:mm:ss");
		System.out.println(string2);
		Map<String, Object> headerMap = new HashMap<String, Object>();
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("_nrnoticeid", 92);
		map2.put("_nruserid", "1000000001");
		map2.put("_nrruserids", null);
		map2.put("_nreplycontent", "哈哈哈嘻嘻嘻");
		headerMap.put("data", map2);

		// WriteMapNullValue keeps the "_nrruserids" key with a null value instead of omitting it.
		String jsonString = JSON.toJSONString(map2, SerializerFeature.WriteMapNullValue);
		System.out.println(jsonString);

		System.out.println(MyDateKit.getNowTime("yyyy-"));
	}

}
