/*
 * Caches the child views of one course row (icon, name, address, task-count tip and roll-call
 * marker), so code that fills a course row can reach each view without looking it up again. Every
 * field stays null until its setter runs.
 */
package cn.net.calmerio.mcip.android.entity.widget;

import android.view.View;
import android.widget.TextView;

import cn.net.calmerio.mcip.android.view.CircleImageView;

public class CourseItemHolder {

	/**课程图标**/
	private CircleImageView circleImgIcon;
	/**课程名称**/
	private TextView textCourseName;
	/**课程地址**/
	private TextView textCourseAddr;
	/**任务数量提示**/
	private TextView textTipNum;
	/**考勤情况标识**/
	private View viewRollCall;
	
	public CircleImageView getCircleImgIcon() {
		return circleImgIcon;
	}
	public void setCircleImgIcon(CircleImageView circleImgIcon) {
		this.circleImgIcon = circleImgIcon;
	}
	public TextView getTextCourseName() {
		return textCourseName;
	}
	public void setTextCourseName(TextView textCourseName) {
		this.textCourseName = textCourseName;
	}
	public TextView getTextCourseAddr() {
		return textCourseAddr;
	}
	public void setTextCourseAddr(TextView textCourseAddr) {
		this.textCourseAddr = textCourseAddr;
	}
	public TextView getTextTipNum() {
		return textTipNum;
	}
	public void setTextTipNum(TextView textTipNum) {
		this.textTipNum = textTipNum;
	}
	public View getViewRollCall() {
		return viewRollCall;
	}
	public void setViewRollCall(View viewRollCall) {
		this.viewRollCall = viewRollCall;
	}
	
}
