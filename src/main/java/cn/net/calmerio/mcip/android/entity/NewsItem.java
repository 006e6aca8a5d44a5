/*
 * Plain holder for one news entry, with a long newsid, an int moduleid and four string fields.
 * ntime and npicture are kept as plain text, with no parsing here; setters store values as given
 * and getters return them unchanged.
 */
package cn.net.calmerio.mcip.android.entity;

/**
 * 一条新闻
 */
public class NewsItem {

	private long newsid;
	private String ntitle;
	private String ntime;
	private String npicture;
	private int moduleid;
	private String modulename;
	
	public long getNewsid() {
		return newsid;
	}
	public void setNewsid(long newsid) {
		this.newsid = newsid;
	}
	public String getNtitle() {
		return ntitle;
	}
	public void setNtitle(String ntitle) {
		this.ntitle = ntitle;
	}
	public String getNtime() {
		return ntime;
	}
	public void setNtime(String ntime) {
		this.ntime = ntime;
	}
	public String getNpicture() {
		return npicture;
	}
	public void setNpicture(String npicture) {
		this.npicture = npicture;
	}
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
	
}
