/*
 * Keeps the one TextView of a label cell so an adapter can refill the cell without looking it up
 * again.
 */
package cn.net.calmerio.mcip.android.entity.widget;

import android.widget.TextView;

/**
 * 标签格的控件缓存
 */
public class LabelItemHolder {

	private TextView textLabel;
	
	public TextView getTextLabel() {
		return textLabel;
	}
	public void setTextLabel(TextView textLabel) {
		this.textLabel = textLabel;
	}
	
}
