/*
 * Renders reply entries, each row showing an avatar, the replier's name, the reply time and the
 * reply text. Rows are inflated once and their child views are cached in a ReplyInfoItemHolder
 * stored as the view tag, so recycled rows skip the lookups. The reply time is converted from a
 * 'T'-separated timestamp into a short month-day form.
 */
package cn.net.calmerio.mcip.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.ReplyInfoItem;
import cn.net.calmerio.mcip.android.entity.widget.ReplyInfoItemHolder;
import cn.net.calmerio.mcip.android.kit.MyDateKit;
import cn.net.calmerio.mcip.android.view.CircleImageView;

import java.util.List;

/**
 * 通知回复界面的适配器
 */
public class ReplyInfoAdapter extends BaseAdapter {
	private Context context;
	
	private List<ReplyInfoItem> replyInfoItems;
	/**
	 * Item and holder of the row most recently bound, overwritten on each getView call.
	 */
	private ReplyInfoItem replyInfoItem;
	private ReplyInfoItemHolder replyInfoItemHolder;

	/**
	 * 构造函数
	 * 
	 * @param context 上下文
	 * @param replyInfoItems 回复内容信息
	 */
	public ReplyInfoAdapter(Context context, List<ReplyInfoItem> replyInfoItems) {
		this.context = context;
		this.replyInfoItems = replyInfoItems;
	}

	@Override
	public int getCount() {
		// The list is kept by reference, so the count follows the caller's current list contents.
		return replyInfoItems.size();
	}

	@Override
	public Object getItem(int position) {
		return replyInfoItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		replyInfoItem = (ReplyInfoItem) getItem(position);

		// Only a new row needs inflating and its four child views looked up; a recycled row gets
		// them from its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_reply_info, parent, false);
			replyInfoItemHolder = new ReplyInfoItemHolder();

			/* 对各个部分进行初始化 */
			replyInfoItemHolder.setCircleImgAvatar((CircleImageView) convertView.findViewById(R.id.img_item_reply_avatar));
			replyInfoItemHolder.setTextName((TextView) convertView.findViewById(R.id.text_item_reply_name));
			replyInfoItemHolder.setTextDateTime((TextView) convertView.findViewById(R.id.text_item_reply_time));
			replyInfoItemHolder.setTextContent((TextView) convertView.findViewById(R.id.text_item_reply_content));

			convertView.setTag(replyInfoItemHolder);
		}
		else {
			replyInfoItemHolder = (ReplyInfoItemHolder) convertView.getTag();
		}
		
		/* 设置头像，名字，时间，内容 */
		replyInfoItemHolder.getCircleImgAvatar().setImageResource(R.drawable.head);
		replyInfoItemHolder.getTextName().setText(replyInfoItem.getUname());
		
		// "M月d日 HH:mm" gives month and day without leading zeros plus 24-hour time, and drops the
		// year and the seconds.
		String dateTime = MyDateKit.parseToStr(replyInfoItem.getNrtime(), "yyyy-MM-dd'T'HH:mm:ss", "M月d日 HH:mm");
		replyInfoItemHolder.getTextDateTime().setText(dateTime);
		
		// The reply text is shown as stored, with no formatting.
		replyInfoItemHolder.getTextContent().setText(replyInfoItem.getNreplycontent());

		return convertView;
	}
}
