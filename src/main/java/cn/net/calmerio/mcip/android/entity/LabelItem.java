package cn.net.calmerio.mcip.android.entity;

/**
 * 标签（新闻模块）：名称、文字颜色(color int)、背景(drawable id)和所代表的模块id
 */
public class LabelItem {

	private int moduleid;
	private String labelname;
	private int textColor;
	private int background;
	
	public int getModuleid() {
		return moduleid;
	}
	public void setModuleid(int moduleid) {
		this.moduleid = moduleid;
	}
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
