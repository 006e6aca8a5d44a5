/*
 * Plain holder for one row in the schedule and to-do list: an int color plus four strings for
 * title, datetime, content and url, none of them checked or parsed here.
 */
package cn.net.calmerio.mcip.android.entity;

/**
 * 日程/待办列表的一行
 */
public class ScheduleAndTaskItem {

	private int color;
	private String title;
	private String datetime;
	private String content;
	private String url;
	
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDatetime() {
		return datetime;
	}
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
}
