/*
 * Plain holder for one notification reply, three string fields set through setters and returned
 * unchanged; nrtime is kept as text with no parsing.
 */
package cn.net.calmerio.mcip.android.entity;

/**
 * 一条通知回复
 */
public class ReplyInfoItem {

	private String uname;
	private String nrtime;
	private String nreplycontent;
	
	public String getUname() {
		return uname;
	}
	public void setUname(String uname) {
		this.uname = uname;
	}
	public String getNrtime() {
		return nrtime;
	}
	public void setNrtime(String nrtime) {
		this.nrtime = nrtime;
	}
	public String getNreplycontent() {
		return nreplycontent;
	}
	public void setNreplycontent(String nreplycontent) {
		this.nreplycontent = nreplycontent;
	}
	
}
