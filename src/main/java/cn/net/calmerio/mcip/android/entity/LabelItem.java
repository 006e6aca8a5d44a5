/*
 * Display data for one label in a grid: the text, an already resolved color int for it, and a
 * drawable resource id for its background, all set through setters.
 */
package cn.net.calmerio.mcip.android.entity;

/**
 * 标签（新闻模块）：名称、文字颜色(color int)和背景(drawable id)
 */
public class LabelItem {

	private String labelname;
	private int textColor;
	private int background;
	
	public String getLabelname() {
		return labelname;
	}
	public void setLabelname(String labelname) {
		this.labelname = labelname;
	}
	public int getTextColor() {
		return textColor;
	}
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	public int getBackground() {
		return background;
	}
	public void setBackground(int background) {
		this.background = background;
	}
	
}
