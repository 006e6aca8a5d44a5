/*
 * Plain holder for one schedule entry keyed by a long scheduleid, with three string fields;
 * sendtime is kept as text rather than a parsed time, and setters store values unchanged.
 */
package cn.net.calmerio.mcip.android.entity;

/**
 * 一条日程
 */
public class TaskItem {

	private long scheduleid;
	private String stitle;
	private String scontent;
	private String sendtime;
	
	public long getScheduleid() {
		return scheduleid;
	}
	public void setScheduleid(long scheduleid) {
		this.scheduleid = scheduleid;
	}
	public String getStitle() {
		return stitle;
	}
	public void setStitle(String stitle) {
		this.stitle = stitle;
	}
	public String getScontent() {
		return scontent;
	}
	public void setScontent(String scontent) {
		this.scontent = scontent;
	}
	public String getSendtime() {
		return sendtime;
	}
	public void setSendtime(String sendtime) {
		this.sendtime = sendtime;
	}
	
}
