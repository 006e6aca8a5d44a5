/*
 * Holds the single circular avatar view of one receiver row, null until setCircleImgAvatar is
 * called.
 */
package cn.net.calmerio.mcip.android.entity.widget;

import cn.net.calmerio.mcip.android.view.CircleImageView;

public class RecieverAvatarItemHolder {

	private CircleImageView circleImgAvatar;

	public CircleImageView getCircleImgAvatar() {
		return circleImgAvatar;
	}

	public void setCircleImgAvatar(CircleImageView circleImgAvatar) {
		this.circleImgAvatar = circleImgAvatar;
	}
}
