/*
 * Keeps the four views of one reply row (avatar, name, date-time text and content), so the code
 * filling a reply can set each one directly. Every field stays null until its setter runs, and
 * each getter returns the view object that was stored.
 */
package cn.net.calmerio.mcip.android.entity.widget;

import android.widget.TextView;

import cn.net.calmerio.mcip.android.view.CircleImageView;

public class ReplyInfoItemHolder {

	private CircleImageView circleImgAvatar;
	private TextView textName;
	private TextView textDateTime;
	private TextView textContent;
	
	public CircleImageView getCircleImgAvatar() {
		return circleImgAvatar;
	}
	public void setCircleImgAvatar(CircleImageView circleImgAvatar) {
		this.circleImgAvatar = circleImgAvatar;
	}
	public TextView getTextName() {
		return textName;
	}
	public void setTextName(TextView textName) {
		this.textName = textName;
	}
	public TextView getTextDateTime() {
		return textDateTime;
	}
	public void setTextDateTime(TextView textDateTime) {
		this.textDateTime = textDateTime;
	}
	public TextView getTextContent() {
		return textContent;
	}
	public void setTextContent(TextView textContent) {
		this.textContent = textContent;
	}
	
}
