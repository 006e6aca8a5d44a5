/*
 * Carries a page title and URL to the web screen; being Serializable lets it travel as an Intent
 * extra, which is read back with getSerializableExtra.
 */
package cn.net.calmerio.mcip.android.entity;

import java.io.Serializable;

/**
 * 页面标题与地址，放进Bundle传给WebViewActivity
 */
public class WebInfo implements Serializable {

	private String title;
	private String url;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
}
