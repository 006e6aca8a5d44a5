/*
 * Lists schedule and task entries for a side menu, each row showing a colored left line, a title,
 * a content line and a time. One color per item tints the line, the title and the time together.
 * Rows are inflated once and their child views cached in a ScheduleAndTaskItemHolder stored as the
 * view tag.
 */
package cn.net.calmerio.mcip.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.ScheduleAndTaskItem;
import cn.net.calmerio.mcip.android.entity.widget.ScheduleAndTaskItemHolder;

import java.util.List;

/**
 * 在右边菜单栏上的日程跟任务界面内容的适配
 */
public class ScheduleAndTaskAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Scratch value holding the current item's color, overwritten on every getView call.
	 */
	private int color;
	private List<ScheduleAndTaskItem> scheduleAndTaskItems;
	/**
	 * Item and holder of the row most recently bound, overwritten on each getView call.
	 */
	private ScheduleAndTaskItem scheduleAndTaskItem;
	private ScheduleAndTaskItemHolder scheduleAndTaskItemHolder;
	
	public ScheduleAndTaskAdapter(Context context, List<ScheduleAndTaskItem> scheduleAndTaskItems) {
		this.context = context;
		this.scheduleAndTaskItems = scheduleAndTaskItems;
	}
	
	@Override
	public int getCount() {
		return scheduleAndTaskItems.size();
	}

	@Override
	public Object getItem(int position) {
		return scheduleAndTaskItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change if the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		scheduleAndTaskItem = (ScheduleAndTaskItem) getItem(position);
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_schedule_and_task, parent, false);
			scheduleAndTaskItemHolder = new ScheduleAndTaskItemHolder();
			// The left line is a plain View, used only as a colored bar, so no cast is needed.
			scheduleAndTaskItemHolder.setViewLeftLine(convertView.findViewById(R.id.viewLeftLine));
			scheduleAndTaskItemHolder.setTextTitle((TextView) convertView.findViewById(R.id.textInfoTitle));
			scheduleAndTaskItemHolder.setTextContent((TextView) convertView.findViewById(R.id.textInfoDetail));
			scheduleAndTaskItemHolder.setTextDateTime((TextView) convertView.findViewById(R.id.textTime));
			
			convertView.setTag(scheduleAndTaskItemHolder);
		}
		else {
			scheduleAndTaskItemHolder = (ScheduleAndTaskItemHolder) convertView.getTag();
		}
		
		// The value goes straight to setBackgroundColor and setTextColor, so it must be a packed
		// ARGB color, not a resource id.
		color = scheduleAndTaskItem.getColor();
		
		scheduleAndTaskItemHolder.getViewLeftLine().setBackgroundColor(color);
		scheduleAndTaskItemHolder.getTextTitle().setText(scheduleAndTaskItem.getTitle());
		scheduleAndTaskItemHolder.getTextTitle().setTextColor(color);
		scheduleAndTaskItemHolder.getTextContent().setText(scheduleAndTaskItem.getContent());
		// The datetime string is shown exactly as stored, with no reformatting, unlike the notice
		// and reply adapters.
		scheduleAndTaskItemHolder.getTextDateTime().setText(scheduleAndTaskItem.getDatetime());
		scheduleAndTaskItemHolder.getTextDateTime().setTextColor(color);
		
		return convertView;
	}
}
