/*
 * Keeps references to the views of one contact row: a circular avatar, name and identity texts, a
 * check box and a right arrow image. All start null until the matching setter is called, so a
 * getter used before then returns null.
 */
package cn.net.calmerio.mcip.android.entity.widget;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.calmerio.mcip.android.view.CircleImageView;

public class LinkmanItemHolder {
	private CircleImageView lCircleImgAvatarIcon;
	private TextView lTextName;
	private TextView lTextIdentity;
	/**
	 * A CheckBox keeps its own checked state, so if a row view is reused for another contact, the
	 * previous check state stays unless the code filling the row sets it again.
	 */
	private CheckBox lCheckBox;
	private ImageView lImgRightArrow;
	
	public CheckBox getlCheckBox() {
		return lCheckBox;
	}
	public void setlCheckBox(CheckBox lCheckBox) {
		this.lCheckBox = lCheckBox;
	}
	public CircleImageView getlCircleImgAvatarIcon() {
		return lCircleImgAvatarIcon;
	}
	public void setlCircleImgAvatarIcon(CircleImageView lCircleImgAvatarIcon) {
		this.lCircleImgAvatarIcon = lCircleImgAvatarIcon;
	}
	public TextView getlTextName() {
		return lTextName;
	}
	public void setlTextName(TextView lTextName) {
		this.lTextName = lTextName;
	}
	public TextView getlTextIdentity() {
		return lTextIdentity;
	}
	public void setlTextIdentity(TextView lTextIdentity) {
		this.lTextIdentity = lTextIdentity;
	}
	public ImageView getlImgRightArrow() {
		return lImgRightArrow;
	}
	public void setlImgRightArrow(ImageView lImgRightArrow) {
		this.lImgRightArrow = lImgRightArrow;
	}
}
