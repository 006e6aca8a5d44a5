/*
 * Holds one schedule entry: an id, a name, a description and a deadline string. The deadline is
 * kept as text, so no date parsing or validation happens here.
 */
package cn.net.calmerio.mcip.android.entity;

public class ScheduleItem {
	
	private int adid;
	private String saname;
	private String sadescription;
	private String sadeadline;
	
	public String getSaname() {
		return saname;
	}
	public void setSaname(String saname) {
		this.saname = saname;
	}
	
	public int getAdid() {
		return adid;
	}
	public void setAdid(int adid) {
		this.adid = adid;
	}
	public String getSadescription() {
		return sadescription;
	}
	public void setSadescription(String sadescription) {
		this.sadescription = sadescription;
	}
	public String getSadeadline() {
		return sadeadline;
	}
	public void setSadeadline(String sadeadline) {
		this.sadeadline = sadeadline;
	}
	
}
