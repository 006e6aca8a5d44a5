/*
 * Serializable member record whose equality and hash depend on userid alone, so two instances with
 * the same userid count as one in a HashSet.
 */
package cn.net.calmerio.mcip.android.entity;

import java.io.Serializable;

/**
 * 群组成员，按userid判断相等（放进HashSet做选择）
 */
public class GroupMember implements Serializable {

	private String userid;
	private String uname;
	private String upic;
	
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
	public String getUpic() {
		return upic;
	}
	public void setUpic(String upic) {
		this.upic = upic;
	}
	
	@Override
	public boolean equals(Object o) {
		// uname and upic are ignored: members with equal userid but different names or pictures
		// are equal.
		return o instanceof GroupMember && userid != null && userid.equals(((GroupMember) o).userid);
	}
	@Override
	public int hashCode() {
		return userid == null ? 0 : userid.hashCode();
	}
	
}
