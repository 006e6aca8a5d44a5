/*
 * Carries one notice entry: id, sender name and picture, type string, state, send time, category
 * flag, content, reply and unconfirmed counts, publisher and a reschedule code. It also holds two
 * View visibility constants for the row that shows it. The class is Serializable with a fixed
 * serialVersionUID, so instances can be written and read with Java serialization.
 */
package cn.net.calmerio.mcip.android.entity;

import android.view.View;

import java.io.Serializable;

public class NoticeItem implements Serializable{
	/**
	 * Fixed version id; changing it makes NoticeItem objects serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 3518662939349155951L;

	/**
	 * Starts at 0 until setAvatar supplies a value.
	 */
	private int avatar = 0;
	
	private long noticeid;
	private String uname;
	private String upic;
	
	private String ntype;
	
	private int nstate;
	
	
	/**
	 * Send time is kept as a string, so no parsing or time zone handling happens in this class.
	 */
	private String nsendtime;
	
	
	
	private int nflag;//0课程消息，1：系统消息，3陌生人消息
	
	private String ncontent;
	
	
	/**已经被多少人回复**/
	private int replycount;
	
	/**
	 * Count kept separately from replycount; the setters never relate the two or reject negative
	 * values.
	 */
	private int unconfirmcount;
	
	private String npublisher;
	
	/**
	 * Both visibility fields start as View.GONE, so the views they control stay hidden unless a
	 * setter changes them to View.VISIBLE or View.INVISIBLE.
	 */
	private int nShowNoticeType = View.GONE;
	private int nShowMakeSure = View.GONE;
	
	
	/**
	 * 调课申请(仅针对某一节课调整)
	 * 0
	 * 调课通知(仅针对某一节课调整)
	 * 1
	 * 改变上课时间
	 * 2
	 * 改变上课地点
	 * 3
	 * 调课中(仅针对某一节课调整)
	 * 99
	 * */
	private int ncreschedule;
	
	public int getAvatar() {
		return avatar;
	}

	public void setAvatar(int avatar) {
		this.avatar = avatar;
	}

	public String getUpic() {
		return upic;
	}

	public void setUpic(String upic) {
		this.upic = upic;
	}

	public String getNsendtime() {
		return nsendtime;
	}

	public void setNsendtime(String nsendtime) {
		this.nsendtime = nsendtime;
	}

	public long getNoticeid() {
		return noticeid;
	}

	public void setNoticeid(long noticeid) {
		this.noticeid = noticeid;
	}

	public int getNflag() {
		return nflag;
	}

	public void setNflag(int nflag) {
		this.nflag = nflag;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public int getReplycount() {
		return replycount;
	}

	public void setReplycount(int replycount) {
		this.replycount = replycount;
	}
	
	public String getNcontent() {
		return ncontent;
	}

	public void setNcontent(String ncontent) {
		this.ncontent = ncontent;
	}

	public int getUnconfirmcount() {
		return unconfirmcount;
	}

	public void setUnconfirmcount(int unconfirmcount) {
		this.unconfirmcount = unconfirmcount;
	}

	public String getNpublisher() {
		return npublisher;
	}

	public void setNpublisher(String npublisher) {
		this.npublisher = npublisher;
	}

	public int getnShowNoticeType() {
		return nShowNoticeType;
	}

	public void setnShowNoticeType(int nShowNoticeType) {
		this.nShowNoticeType = nShowNoticeType;
	}

	public int getnShowMakeSure() {
		return nShowMakeSure;
	}

	public void setnShowMakeSure(int nShowMakeSure) {
		this.nShowMakeSure = nShowMakeSure;
	}

	public String getnType() {
		return ntype;
	}

	public void setnType(String ntype) {
		this.ntype = ntype;
	}

	public int getNcreschedule() {
		return ncreschedule;
	}

	public void setNcreschedule(int ncreschedule) {
		this.ncreschedule = ncreschedule;
	}

	public int getNstate() {
		return nstate;
	}

	public void setNstate(int nstate) {
		this.nstate = nstate;
	}
}
