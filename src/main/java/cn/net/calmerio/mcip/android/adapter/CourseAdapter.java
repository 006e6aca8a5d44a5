/*
 * Builds course list rows: each CourseItem in the supplied list becomes one inflated item_course
 * view with an icon, a name line carrying credits and hours, a place line, an optional task-count
 * badge and a colored roll-call strip. getView reuses recycled rows through a CourseItemHolder
 * stored as the view's tag, so the findViewById lookups run only when a row is first inflated. The
 * courseItem, classInfo and courseItemHolder fields are overwritten on every getView call and hold
 * only the row currently being bound.
 */
package cn.net.calmerio.mcip.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.ClassInfo;
import cn.net.calmerio.mcip.android.entity.CourseItem;
import cn.net.calmerio.mcip.android.entity.widget.CourseItemHolder;
import cn.net.calmerio.mcip.android.view.CircleImageView;

import java.util.List;

/**
 * 自定义课程适配器
 * 
 */
public class CourseAdapter extends BaseAdapter {

	private CourseItem courseItem;
	private ClassInfo classInfo;
	private Context context;
	private CourseItemHolder courseItemHolder;
	private List<CourseItem> courseItems;

	public CourseAdapter(Context context, List<CourseItem> courseItems) {
		this.context = context;
		this.courseItems = courseItems;
	}

	@Override
	public int getCount() {
		return courseItems.size();
	}

	@Override
	public Object getItem(int position) {
		return courseItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		courseItem = (CourseItem) getItem(position);

		if (convertView == null) {

			// Passing parent with attachToRoot false lets the row's layout params resolve against
			// the list without adding the row to it; the ListView attaches it itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_course, parent, false);

			courseItemHolder = new CourseItemHolder();
			courseItemHolder.setCircleImgIcon((CircleImageView) convertView.findViewById(R.id.img_course_logo));
			courseItemHolder.setTextCourseName((TextView) convertView.findViewById(R.id.textCourseName));
			courseItemHolder.setTextCourseAddr((TextView) convertView.findViewById(R.id.textCourseAddr));
			courseItemHolder.setTextTipNum((TextView) convertView.findViewById(R.id.textTipNum));
			courseItemHolder.setViewRollCall(convertView.findViewById(R.id.viewRollCall));
			
			convertView.setTag(courseItemHolder);
		} else
			courseItemHolder = (CourseItemHolder) convertView.getTag();

		// setImageResource expects a drawable resource id, so getcIcon must return one.
		courseItemHolder.getCircleImgIcon().setImageResource(courseItem.getcIcon());

		classInfo = courseItem.getClassinfo();

		// Example: crname 数学, credit 3 and hours 48 give the text 数学（3学分，48学时）.
		courseItemHolder.getTextCourseName().setText(
				classInfo.getCrname() + "（" + classInfo.getCrcredit() + "学分，" + classInfo.getCrhours() + "学时）");
		courseItemHolder.getTextCourseAddr().setText(classInfo.getPlace() + " · " + classInfo.getUname());

		// The badge shows only when the task count is above zero (a recycled row may carry one).
		if (courseItem.getTasknum() > 0) {
			courseItemHolder.getTextTipNum().setVisibility(View.VISIBLE);
			// Appending an empty string turns the count into a CharSequence; setText with a bare
			// int would look it up as a string resource id.
			courseItemHolder.getTextTipNum().setText(courseItem.getTasknum() + "");
		} else courseItemHolder.getTextTipNum().setVisibility(View.GONE);

		// setBackgroundColor takes a color int, not a resource id, so getcRollCall must supply the
		// color value itself.
		courseItemHolder.getViewRollCall().setBackgroundColor(courseItem.getcRollCall());
		
		return convertView;
	}
}
