/*
 * Holds one notice listing reply: the user's own notices in a LinkedList, plus separate counts for
 * stranger and system notices.
 */
package cn.net.calmerio.mcip.android.entity.result;

import cn.net.calmerio.mcip.android.entity.NoticeItem;

import java.util.LinkedList;

public class NoticeResult {
	private int strangercount;

	/**
	 * Null until set; the getter returns the same list object, so changes callers make show up in
	 * this result.
	 */
	private LinkedList<NoticeItem> mynotice;

	private int systemcount;

	

	public int getSystemcount() {
		return systemcount;
	}

	public void setSystemcount(int systemcount) {
		this.systemcount = systemcount;
	}

	public LinkedList<NoticeItem> getMynotice() {
		return mynotice;
	}

	public void setMynotice(LinkedList<NoticeItem> mynotice) {
		this.mynotice = mynotice;
	}

	public int getStrangercount() {
		return strangercount;
	}

	public void setStrangercount(int strangercount) {
		this.strangercount = strangercount;
	}

	
	
}
