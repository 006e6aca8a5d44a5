/*
 * Carries the data for one course list entry: an icon int, a task count, the ClassInfo it belongs
 * to, and a roll-call value whose range picks which roll-call marker is shown.
 */
package cn.net.calmerio.mcip.android.entity;

public class CourseItem {
	
	private int cIcon;
	/**
	 * Task count has no lower bound; the setter accepts any int.
	 */
	private int tasknum;
	private ClassInfo classinfo;
	private int cRollCall;//<0则不显示点名标志，0显示未点名标志，1显示已点名标志
	
	
	public int getcIcon() {
		return cIcon;
	}
	public void setcIcon(int cIcon) {
		this.cIcon = cIcon;
	}
	public int getTasknum() {
		return tasknum;
	}
	public void setTasknum(int tasknum) {
		this.tasknum = tasknum;
	}
	public ClassInfo getClassinfo() {
		return classinfo;
	}
	public void setClassinfo(ClassInfo classinfo) {
		this.classinfo = classinfo;
	}
	public int getcRollCall() {
		return cRollCall;
	}
	public void setcRollCall(int cRollCall) {
		this.cRollCall = cRollCall;
	}
	
}
