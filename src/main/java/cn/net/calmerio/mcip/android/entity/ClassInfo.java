/*
 * Plain holder for one timetable class with five string fields; setters store values as given and
 * getters return them unchanged, with no checks, so unset fields stay null.
 */
package cn.net.calmerio.mcip.android.entity;

/**
 * 课表中一节课的课程信息
 */
public class ClassInfo {

	private String crname;
	private String crcredit;
	private String crhours;
	private String place;
	private String uname;
	
	public String getCrname() {
		return crname;
	}
	public void setCrname(String crname) {
		this.crname = crname;
	}
	public String getCrcredit() {
		return crcredit;
	}
	public void setCrcredit(String crcredit) {
		this.crcredit = crcredit;
	}
	public String getCrhours() {
		return crhours;
	}
	public void setCrhours(String crhours) {
		this.crhours = crhours;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	public String getUname() {
		return uname;
	}
	public void setUname(String uname) {
		this.uname = uname;
	}
	
}
