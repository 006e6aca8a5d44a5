/*
 * Describes one contact entry: the contact's picture string, user id, name, role string and online
 * state, plus int settings for avatar icon, select icon, identity, name colour and right arrow.
 * All fields are plain values set through setters with no checks.
 */
package cn.net.calmerio.mcip.android.entity;

public class LinkmanItem {
	private String upic;
	private int lAvatarIcon;
	private String userid;
	private String uname;
	private String nrole;
	
	private int nstate;	//在线状态（0不在线，1PC在线，2Android在线，3iPhone 在线，4iPad在线）
	
	/**
	 * The lShow fields and lNameColor are raw ints with no stated range; their meaning is fixed
	 * only by the code that reads them.
	 */
	private int lShowSelectIcon;
	private int lShowIdentity;
	private int lNameColor;
	private int lShowRightArrow;
	
	public int getNstate() {
		return nstate;
	}
	/**
	 * Stores any int, so a state code outside the five listed in the field's comment is kept as
	 * given.
	 */
	public void setNstate(int nstate) {
		this.nstate = nstate;
	}
	public String getUpic() {
		return upic;
	}
	public void setUpic(String upic) {
		this.upic = upic;
	}
	public int getlAvatarIcon() {
		return lAvatarIcon;
	}
	public void setlAvatarIcon(int lAvatarIcon) {
		this.lAvatarIcon = lAvatarIcon;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getUname() {
		return uname;
	}
	public void setUname(String uname) {
		this.uname = uname;
	}
	public String getNrole() {
		return nrole;
	}
	public void setNrole(String nrole) {
		this.nrole = nrole;
	}
	public int getlShowSelectIcon() {
		return lShowSelectIcon;
	}
	public void setlShowSelectIcon(int lShowSelectIcon) {
		this.lShowSelectIcon = lShowSelectIcon;
	}
	public int getlShowIdentity() {
		return lShowIdentity;
	}
	public void setlShowIdentity(int lShowIdentity) {
		this.lShowIdentity = lShowIdentity;
	}
	public int getlNameColor() {
		return lNameColor;
	}
	public void setlNameColor(int lNameColor) {
		this.lNameColor = lNameColor;
	}
	public int getlShowRightArrow() {
		return lShowRightArrow;
	}
	public void setlShowRightArrow(int lShowRightArrow) {
		this.lShowRightArrow = lShowRightArrow;
	}
	
}
