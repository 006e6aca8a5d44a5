/*
 * Bean for the home-page answer: one integer count plus a news list and a timetable list of course
 * items. Each field is only read and written through its getter and setter. A setter keeps the
 * list it is given, so the caller and any later getter share that same list.
 */
package cn.net.calmerio.mcip.android.entity.result;

import cn.net.calmerio.mcip.android.entity.CourseItem;
import cn.net.calmerio.mcip.android.entity.NewsItem;

import java.util.List;

/**
 * rpc/main_page 的首页信息：待办数量、新闻、今日课表
 */
public class HomePageResult {

	private int schedule;
	private List<NewsItem> news;
	private List<CourseItem> timetable;
	
	public int getSchedule() {
		return schedule;
	}
	public void setSchedule(int schedule) {
		this.schedule = schedule;
	}
	public List<NewsItem> getNews() {
		return news;
	}
	public void setNews(List<NewsItem> news) {
		this.news = news;
	}
	public List<CourseItem> getTimetable() {
		return timetable;
	}
	public void setTimetable(List<CourseItem> timetable) {
		this.timetable = timetable;
	}
	
}
