/*
 * Shows receiver avatars in an adapter-backed list, one CircleImageView per item, reusing each
 * row's holder from the view tag. When an item has a Base64 avatar string it is decoded into a
 * bitmap; otherwise the item's flag picks one of three bundled drawables from AVATAR.
 */
package cn.net.calmerio.mcip.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.RecieverAvatarItem;
import cn.net.calmerio.mcip.android.entity.widget.RecieverAvatarItemHolder;
import cn.net.calmerio.mcip.android.kit.CommonKit;
import cn.net.calmerio.mcip.android.view.CircleImageView;

import java.util.List;

/**
 * 这个是接收者头像的adapter
 * 
 */
public class RecieverAvatarAdapter extends BaseAdapter{
	
	/**
	 * Indexed by the item's flag: 0 gives group_logo, 1 gives head and 2 gives
	 * creatnotice_addreceiver; any other flag makes the lookup throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] AVATAR = {R.drawable.group_logo,R.drawable.head,R.drawable.creatnotice_addreceiver};
	private Context context;
	/**
	 * Item and holder of the row most recently bound, overwritten on each getView call.
	 */
	private RecieverAvatarItem recieverAvatarItem;
	private RecieverAvatarItemHolder recieverAvatarItemHolder;
	private List<RecieverAvatarItem> recieverAvatarItems;
	
	public RecieverAvatarAdapter(Context context,List<RecieverAvatarItem> recieverAvatarItems) {
		this.context = context;
		this.recieverAvatarItems = recieverAvatarItems;
	}
	
	@Override
	public int getCount() {
		return recieverAvatarItems.size();
	}

	@Override
	public Object getItem(int position) {
		return recieverAvatarItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		recieverAvatarItem = (RecieverAvatarItem) getItem(position);
		
		// A new row is inflated and its single image view looked up once; recycled rows reuse the
		// holder from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_avatar, parent,false);
			recieverAvatarItemHolder = new RecieverAvatarItemHolder();
			
			recieverAvatarItemHolder.setCircleImgAvatar((CircleImageView) convertView.findViewById(R.id.img_avatar));
			
			convertView.setTag(recieverAvatarItemHolder);
		}
		else {
			recieverAvatarItemHolder = (RecieverAvatarItemHolder) convertView.getTag();
		}
		// A non-null avatar string takes priority over the flag.
		if(recieverAvatarItem.getAvatar() !=null ){
			recieverAvatarItemHolder.getCircleImgAvatar().setImageBitmap(CommonKit.convertBase64CodeToBitmap(recieverAvatarItem.getAvatar()));
			}
			else {
				// For example, a null avatar with flag 1 shows R.drawable.head.
				recieverAvatarItemHolder.getCircleImgAvatar().setImageResource(AVATAR[recieverAvatarItem.getFlag()]);
			}
		
		return convertView;
	}

}
