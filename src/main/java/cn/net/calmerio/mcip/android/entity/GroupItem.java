/*
 * Serializable holder for a group and its member set. Members are GroupMember objects, which
 * compare by userid, so a hash-based set holds each userid once. gDefaultPic starts as a fixed
 * drawable resource and has no setter.
 */
package cn.net.calmerio.mcip.android.entity;

import cn.net.calmerio.mcip.R;

import java.io.Serializable;
import java.util.Set;

/**
 * 一个群组及其成员
 */
public class GroupItem implements Serializable {

	private long groupid;
	private String gname;
	private String gpic;
	/** 没有gpic时显示的默认图标 **/
	private int gDefaultPic = R.drawable.group_logo;
	/**
	 * Null until setMembers is called.
	 */
	private Set<GroupMember> members;
	
	public long getGroupid() {
		return groupid;
	}
	public void setGroupid(long groupid) {
		this.groupid = groupid;
	}
	public String getGname() {
		return gname;
	}
	public void setGname(String gname) {
		this.gname = gname;
	}
	public String getGpic() {
		return gpic;
	}
	public void setGpic(String gpic) {
		this.gpic = gpic;
	}
	public int getgDefaultPic() {
		return gDefaultPic;
	}
	public Set<GroupMember> getMembers() {
		return members;
	}
	public void setMembers(Set<GroupMember> members) {
		this.members = members;
	}
	
}
