/*
 * Plain holder for the profile shown in the personal center: seven string fields and two int
 * fields, usex and ustate, whose codes are not interpreted here. Setters store values as given and
 * getters return them; unset strings stay null and unset ints stay 0.
 */
package cn.net.calmerio.mcip.android.entity;

/**
 * 个人中心的用户信息
 */
public class PersonCenterData {

	private String unickname;
	private int usex;
	/**
	 * Kept as text; no date parsing happens in this class.
	 */
	private String ubirthday;
	/**
	 * Province and city are separate fields, under the same keys ChangeHometownActivity sends to
	 * the server.
	 */
	private String uprovince;
	private String ucity;
	private String ucollege;
	private String uclass;
	private int ustate;
	private String udescription;
	
	public String getUnickname() {
		return unickname;
	}
	public void setUnickname(String unickname) {
		this.unickname = unickname;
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
	public String getUcollege() {
		return ucollege;
	}
	public void setUcollege(String ucollege) {
		this.ucollege = ucollege;
	}
	public String getUclass() {
		return uclass;
	}
	public void setUclass(String uclass) {
		this.uclass = uclass;
	}
	public int getUstate() {
		return ustate;
	}
	public void setUstate(int ustate) {
		this.ustate = ustate;
	}
	public String getUdescription() {
		return udescription;
	}
	public void setUdescription(String udescription) {
		this.udescription = udescription;
	}
	
}
