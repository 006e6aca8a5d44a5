/*
 * Fills contact-picker rows from a list whose element type depends on flag: with flag 3 each
 * element is cast to GroupItem, with flag 4 to LinkmanItem, and other flag values bind no item
 * data. getView inflates or recycles an item_linkman row, stores its LinkmanItemHolder in the
 * linkmanItemHolder field, then calls fillGroupInfo or fillLinkManInfo, which write through that
 * field and so must run only after getView has set it. Each fill method tags the row's checkbox
 * with a data object, and a checkbox click hands that view to the caller's Callback, which can
 * read the tag.
 */
package cn.net.calmerio.mcip.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.GroupItem;
import cn.net.calmerio.mcip.android.entity.GroupMember;
import cn.net.calmerio.mcip.android.entity.LinkmanItem;
import cn.net.calmerio.mcip.android.entity.widget.LinkmanItemHolder;
import cn.net.calmerio.mcip.android.kit.CommonKit;
import cn.net.calmerio.mcip.android.view.CircleImageView;

import java.util.List;

/**
 * 联系人适配器，通过flag来判断填充哪种数据
 * 
 * 
 */
public class LinkmanAdapter extends BaseAdapter {

	/**
	 * checkbox点击回调接口
	 */
	public interface Callback {

		/**
		 * Receives the clicked checkbox; its tag is a GroupItem in flag 3 mode or a GroupMember in
		 * flag 4 mode.
		 */
		void onChoiceViewClick(View v);
	}

	private Callback lCallback;
	private LinkmanItemHolder linkmanItemHolder;
	private Context context;
	private int flag;
	/**
	 * Untyped because the element class varies with flag; an element that does not match the flag
	 * throws ClassCastException at the casts in getView.
	 */
	private List<?> items;

	public LinkmanAdapter(Context context, List<?> items, int flag, Callback callback) {
		this.context = context;
		this.items = items;
		this.flag = flag;
		lCallback = callback;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(R.layout.item_linkman, parent, false);

			linkmanItemHolder = new LinkmanItemHolder();

			linkmanItemHolder.setlCheckBox((CheckBox) convertView.findViewById(R.id.checkbox_linkman_choose));
			linkmanItemHolder
					.setlCircleImgAvatarIcon((CircleImageView) convertView.findViewById(R.id.img_linkman_avatar));
			linkmanItemHolder.setlTextName((TextView) convertView.findViewById(R.id.text_linkman_name));
			linkmanItemHolder.setlTextIdentity((TextView) convertView.findViewById(R.id.text_linkman_identity));
			linkmanItemHolder.setlImgRightArrow((ImageView) convertView.findViewById(R.id.img_linkman_right));

			convertView.setTag(linkmanItemHolder);
		} else
			linkmanItemHolder = (LinkmanItemHolder) convertView.getTag();

		if (flag == 3) {// 选择群组联系人
			fillGroupInfo((GroupItem) items.get(position));
		} else if (flag == 4) { // 选择指定联系人
			fillLinkManInfo((LinkmanItem) items.get(position));
		}
		
		// A new listener replaces the one from the row's previous position on every bind, and the
		// checkbox tag it exposes is the one just set by the fill method.
		linkmanItemHolder.getlCheckBox().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lCallback.onChoiceViewClick(v);
			}
		});

		return convertView;
	}

	private void fillGroupInfo(GroupItem groupItem) {

		// A null picture string falls back to the group's default drawable resource; otherwise
		// CommonKit turns the string into the bitmap shown.
		if (groupItem.getGpic() != null) {

			linkmanItemHolder.getlCircleImgAvatarIcon().setImageBitmap(
					CommonKit.convertBase64CodeToBitmap(groupItem.getGpic()));
		} else
			linkmanItemHolder.getlCircleImgAvatarIcon().setImageResource(groupItem.getgDefaultPic());

		linkmanItemHolder.getlTextName().setText(groupItem.getGname());

		linkmanItemHolder.getlCheckBox().setTag(groupItem);
	}

	private void fillLinkManInfo(LinkmanItem linkmanItem) {

		// getlShowSelectIcon, getlShowIdentity and getlShowRightArrow go straight into
		// setVisibility, so they must hold View.VISIBLE, View.INVISIBLE or View.GONE.
		linkmanItemHolder.getlCheckBox().setVisibility(linkmanItem.getlShowSelectIcon());

		if (linkmanItem.getUpic() != null) {

			linkmanItemHolder.getlCircleImgAvatarIcon().setImageBitmap(
					CommonKit.convertBase64CodeToBitmap(linkmanItem.getUpic()));
		} else
			linkmanItemHolder.getlCircleImgAvatarIcon().setImageResource(linkmanItem.getlAvatarIcon());

		// A fresh GroupMember copying id, name and picture becomes the checkbox tag, so the
		// callback receives that object rather than the LinkmanItem.
		GroupMember groupMember = new GroupMember();
		groupMember.setUserid(linkmanItem.getUserid());
		groupMember.setUname(linkmanItem.getUname());
		groupMember.setUpic(linkmanItem.getUpic());
		
		linkmanItemHolder.getlCheckBox().setTag(groupMember);
		linkmanItemHolder.getlTextName().setText(linkmanItem.getUname());
		linkmanItemHolder.getlTextName().setTextColor(linkmanItem.getlNameColor());

		linkmanItemHolder.getlTextIdentity().setVisibility(linkmanItem.getlShowIdentity());
		linkmanItemHolder.getlTextIdentity().setText(linkmanItem.getNrole());

		linkmanItemHolder.getlImgRightArrow().setVisibility(linkmanItem.getlShowRightArrow());
	}
}
