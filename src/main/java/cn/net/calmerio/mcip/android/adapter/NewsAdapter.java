/*
 * Shows NewsItem entries as item_news rows with a picture, title, time and a source line. Rows are
 * recycled through a NewsItemHolder kept in the view tag, and the picture is handed to the xUtils
 * image manager bound to the row's ImageView rather than loaded here. The newsItem and
 * newsItemHolder fields are overwritten by every getView call and refer only to the row being
 * bound.
 */
package cn.net.calmerio.mcip.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.NewsItem;
import cn.net.calmerio.mcip.android.entity.widget.NewsItemHolder;

import java.util.List;

import org.xutils.x;

/**
 * 自定义新闻适配器
 * 
 * 
 */
public class NewsAdapter extends BaseAdapter {

	private NewsItem newsItem;
	private Context context;
	private NewsItemHolder newsItemHolder;
	private List<NewsItem> newsItems;

	public NewsAdapter(Context context, List<NewsItem> newsItems) {
		this.context = context;
		this.newsItems = newsItems;
	}

	@Override
	public int getCount() {
		return newsItems.size();
	}

	@Override
	public Object getItem(int position) {
		return newsItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Unlike the position ids of the other adapters, the id is the item's newsid, so it stays
		// with the item when the list is reordered.
		return newsItems.get(position).getNewsid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		newsItem = (NewsItem) getItem(position);

		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);

			newsItemHolder = new NewsItemHolder();
			newsItemHolder.setImgPic((ImageView) convertView.findViewById(R.id.img_item_news_pic));

			newsItemHolder.setTextTitle((TextView) convertView.findViewById(R.id.text_item_news_title));
			newsItemHolder.setTextSource((TextView) convertView.findViewById(R.id.text_item_news_source));
			newsItemHolder.setTextTime((TextView) convertView.findViewById(R.id.text_item_news_time));

			convertView.setTag(newsItemHolder);
		} else
			newsItemHolder = (NewsItemHolder) convertView.getTag();

		newsItemHolder.getTextTitle().setText(newsItem.getNtitle());
		newsItemHolder.getTextTime().setText(newsItem.getNtime());
		// Example: a modulename of 校园 is shown as 来自：校园.
		newsItemHolder.getTextSource().setText("来自：" + newsItem.getModulename());

		// 加载图片
		x.image().bind(newsItemHolder.getImgPic(), newsItem.getNpicture());

		// xUtils binds the picture asynchronously, so the row is returned before its picture has
		// necessarily arrived.
		return convertView;
	}
}
