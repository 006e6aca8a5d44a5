/*
 * Keeps the four views of one schedule or to-do row so an adapter can refill a reused row without
 * searching its views again. The holder does no work of its own; whoever builds the row must call
 * all four setters before any getter is used.
 */
package cn.net.calmerio.mcip.android.entity.widget;

import android.view.View;
import android.widget.TextView;

/**
 * 日程/待办行的控件缓存
 */
public class ScheduleAndTaskItemHolder {

	/**
	 * A plain View rather than a TextView, so only its look (for example its background) can be
	 * set through it; it carries no text.
	 */
	private View viewLeftLine;
	private TextView textTitle;
	private TextView textContent;
	private TextView textDateTime;
	
	public View getViewLeftLine() {
		return viewLeftLine;
	}
	public void setViewLeftLine(View viewLeftLine) {
		this.viewLeftLine = viewLeftLine;
	}
	public TextView getTextTitle() {
		return textTitle;
	}
	public void setTextTitle(TextView textTitle) {
		this.textTitle = textTitle;
	}
	public TextView getTextContent() {
		return textContent;
	}
	public void setTextContent(TextView textContent) {
		this.textContent = textContent;
	}
	public TextView getTextDateTime() {
		return textDateTime;
	}
	public void setTextDateTime(TextView textDateTime) {
		this.textDateTime = textDateTime;
	}
	
}
