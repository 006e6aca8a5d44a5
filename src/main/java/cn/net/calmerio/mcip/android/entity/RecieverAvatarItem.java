/*
 * Cell data for a recipient avatar grid, built either empty or with flag and avatar at once.
 */
package cn.net.calmerio.mcip.android.entity;

/**
 * 接收人头像格：flag 0群组 1个人 2添加按钮，avatar为Base64头像（可空）
 */
public class RecieverAvatarItem {

	private int flag;
	private String avatar;
	
	/**
	 * The empty constructor leaves flag 0 and avatar null.
	 */
	public RecieverAvatarItem() {
	}
	public RecieverAvatarItem(int flag, String avatar) {
		this.flag = flag;
		this.avatar = avatar;
	}
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	
}
