/*
 * Keeps the picture and three text views of one news row, so a list adapter can refill a recycled
 * row by handing the holder back rather than searching the row's views on each bind. The fields
 * start null and are only set through the setters, so a holder is usable only after all four are
 * filled.
 */
package cn.net.calmerio.mcip.android.entity.widget;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 新闻行的控件缓存
 */
public class NewsItemHolder {

	private ImageView imgPic;
	private TextView textTitle;
	private TextView textSource;
	private TextView textTime;
	
	public ImageView getImgPic() {
		return imgPic;
	}
	public void setImgPic(ImageView imgPic) {
		this.imgPic = imgPic;
	}
	public TextView getTextTitle() {
		return textTitle;
	}
	public void setTextTitle(TextView textTitle) {
		this.textTitle = textTitle;
	}
	public TextView getTextSource() {
		return textSource;
	}
	public void setTextSource(TextView textSource) {
		this.textSource = textSource;
	}
	public TextView getTextTime() {
		return textTime;
	}
	public void setTextTime(TextView textTime) {
		this.textTime = textTime;
	}
	
}
