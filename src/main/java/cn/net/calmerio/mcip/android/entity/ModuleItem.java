/*
 * Holds one module's id, name, introduction text and fixed flag as plain fields. The mfixed setter
 * accepts any int and does not limit it to the two values its comment documents.
 */
package cn.net.calmerio.mcip.android.entity;

public class ModuleItem {
	private int moduleid;
	private String mname;
	private String mintroduce;
	private int mfixed;			//0不固定，1固定
	
	public int getModuleid() {
		return moduleid;
	}
	public void setModuleid(int moduleid) {
		this.moduleid = moduleid;
	}
	public String getMname() {
		return mname;
	}
	public void setMname(String mname) {
		this.mname = mname;
	}
	public String getMintroduce() {
		return mintroduce;
	}
	public void setMintroduce(String mintroduce) {
		this.mintroduce = mintroduce;
	}
	public int getMfixed() {
		return mfixed;
	}
	public void setMfixed(int mfixed) {
		this.mfixed = mfixed;
	}
	
}
