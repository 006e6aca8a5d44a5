/*
 * Bean for one module of the news answer: the module's numeric id, its name and the news items
 * under it. Each value is only reached through its getter and setter. The list reference passed to
 * setNews is stored as it is.
 */
package cn.net.calmerio.mcip.android.entity.result;

import cn.net.calmerio.mcip.android.entity.NewsItem;

import java.util.List;

/**
 * rpc/get_my_news 的一个模块及其新闻
 */
public class NewsResult {

	private int moduleid;
	private String modulename;
	private List<NewsItem> news;
	
	public int getModuleid() {
		return moduleid;
	}
	public void setModuleid(int moduleid) {
		this.moduleid = moduleid;
	}
	public String getModulename() {
		return modulename;
	}
	public void setModulename(String modulename) {
		this.modulename = modulename;
	}
	public List<NewsItem> getNews() {
		return news;
	}
	public void setNews(List<NewsItem> news) {
		this.news = news;
	}
	
}
