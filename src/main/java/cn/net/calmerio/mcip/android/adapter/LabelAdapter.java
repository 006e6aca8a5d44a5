/*
 * Binds LabelItem entries to rows inflated from a layout id chosen by the caller, so one adapter
 * can serve several label layouts. Every such layout must contain a TextView with id text_label,
 * because the holder looks it up once on first inflation and recycled rows read it back from the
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
import cn.net.calmerio.mcip.android.entity.LabelItem;
import cn.net.calmerio.mcip.android.entity.widget.LabelItemHolder;

import java.util.List;

/**
 * 标签适配器
 * 
 * 
 */
public class LabelAdapter extends BaseAdapter {

	private LabelItem labelItem;
	private Context context;
	private LabelItemHolder labelItemHolder;
	private List<LabelItem> labelItems;
	private int layout;

	public LabelAdapter(Context context, List<LabelItem> labelItems, int layout) {
		this.context = context;
		this.labelItems = labelItems;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return labelItems.size();
	}

	@Override
	public Object getItem(int position) {
		return labelItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		labelItem = (LabelItem) getItem(position);

		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(layout, parent, false);

			labelItemHolder = new LabelItemHolder();
			labelItemHolder.setTextLabel((TextView) convertView.findViewById(R.id.text_label));

			convertView.setTag(labelItemHolder);
		} else
			labelItemHolder = (LabelItemHolder) convertView.getTag();

		labelItemHolder.getTextLabel().setText(labelItem.getLabelname());
		// setTextColor takes a color int while setBackgroundResource takes a drawable resource id,
		// so getTextColor and getBackground must return those kinds; text, color and background
		// are all reset on every bind so a recycled row keeps nothing of the previous label's
		// look.
		labelItemHolder.getTextLabel().setTextColor(labelItem.getTextColor());
		labelItemHolder.getTextLabel().setBackgroundResource(labelItem.getBackground());
		
		return convertView;
	}

}
