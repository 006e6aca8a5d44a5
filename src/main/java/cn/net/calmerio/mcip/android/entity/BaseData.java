/*
 * Holds session-wide values (channel id, user id, token and a user picture bitmap) in static
 * fields, so every caller reads and overwrites one shared copy. Each value starts as null until
 * its setter runs.
 */
package cn.net.calmerio.mcip.android.entity;

import android.graphics.Bitmap;

public class BaseData {
	
	private static String channelId = null;
	
	private static String userid = null;
	private static String token = null;
	
	/**
	 * The bitmap stays referenced here until it is replaced or set to null.
	 */
	private static Bitmap upic = null;

	/**
	 * 返回当前的channelId，未设置时返回null
	 */
	public static String getChannelId() {
		return channelId;
	}
	
	/**
	 * 设置channelId
	 */
	public static void setChannelId(String channelId) {
		BaseData.channelId = channelId;
	}

	public static String getUserid() {
		return userid;
	}

	public static void setUserid(String userid) {
		BaseData.userid = userid;
	}

	public static String getToken() {
		return token;
	}

	public static void setToken(String token) {
		BaseData.token = token;
	}

	public static Bitmap getUpic() {
		return upic;
	}

	public static void setUpic(Bitmap upic) {
		BaseData.upic = upic;
	}
	
	
}
