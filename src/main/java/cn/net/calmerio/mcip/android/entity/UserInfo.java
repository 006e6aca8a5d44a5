/*
 * Plain holder for the user data on the edit-profile page, with one int field, usex, and eight
 * string fields, among them upic. Setters store values as given and getters return them, with no
 * checks or defaults.
 */
package cn.net.calmerio.mcip.android.entity;

/**
 * 编辑资料页的用户信息
 */
public class UserInfo {

	private String unickname;
	private String upic;
	private int usex;
	private String ubirthday;
	private String uphone;
	private String umail;
	private String ucredit;
	/**
	 * uprovince and ucity use the same keys ChangeHometownActivity sends to the server.
	 */
	private String uprovince;
	private String ucity;
	
	public String getUnickname() {
		return unickname;
	}
	public void setUnickname(String unickname) {
		this.unickname = unickname;
	}
	public String getUpic() {
		return upic;
	}
	public void setUpic(String upic) {
		this.upic = upic;
	}
	public int getUsex() {
		return usex;
	}
	public void setUsex(int usex) {
		this.usex = usex;
	}
	public String getUbirthday() {
		return ubirthday;
	}
	public void setUbirthday(String ubirthday) {
		this.ubirthday = ubirthday;
	}
	public String getUphone() {
		return uphone;
	}
	public void setUphone(String uphone) {
		this.uphone = uphone;
	}
	public String getUmail() {
		return umail;
	}
	public void setUmail(String umail) {
		this.umail = umail;
	}
	public String getUcredit() {
		return ucredit;
	}
	public void setUcredit(String ucredit) {
		this.ucredit = ucredit;
	}
	public String getUprovince() {
		return uprovince;
	}
	public void setUprovince(String uprovince) {
		this.uprovince = uprovince;
	}
	public String getUcity() {
		return ucity;
	}
	public void setUcity(String ucity) {
		this.ucity = ucity;
	}
	
}
