/*
 * Binds a list of NoticeItem objects to list rows, inflating each row once and reusing it through
 * a NoticeItemHolder kept as the view's tag. getView chooses between two row layouts by the item's
 * nShowNoticeType: with GONE the row shows sender, send time and read state, and with VISIBLE it
 * shows send time and a type label. When clicks are enabled, initItemEvent wires the row so it can
 * open the reply or confirmation activity through NoticeFragment's static instances, or mark the
 * notice read. Marking read runs makeSure, then sendPatch, then the xUtils callback, then a
 * Handler message, then repaintItem, which updates both the row and the item so later redraws
 * still show it as read.
 */
package cn.net.calmerio.mcip.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.NoticeConfirmActivity;
import cn.net.calmerio.mcip.android.activity.NoticeReplyActivity;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.NoticeItem;
import cn.net.calmerio.mcip.android.entity.widget.NoticeItemHolder;
import cn.net.calmerio.mcip.android.fragment.NoticeFragment;
import cn.net.calmerio.mcip.android.kit.CommonKit;
import cn.net.calmerio.mcip.android.kit.MyDateKit;
import cn.net.calmerio.mcip.android.view.CircleImageView;

import com.thuongnh.zprogresshud.ZProgressHUD;

import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 通知一级界面的适配器
 */
public class NoticeAdapter extends BaseAdapter {
	private static final String TAG = NoticeAdapter.class.getSimpleName();
	
	private Context context;
	private List<NoticeItem> noticeItems;
	/**
	 * Item bound by the latest getView call; it is overwritten on every call, so click listeners
	 * read their item from view tags instead of from this field.
	 */
	private NoticeItem noticeItem;
	/**
	 * Holder of the row most recently bound; each listener captures its own final holder parameter
	 * rather than reading this field.
	 */
	private NoticeItemHolder noticeItemHolder;
	
	/* 用于区分是否为item添加点击事件 */
	private boolean flag = true;
	
	/**
	 * Replaced on every makeSure call; the request callback posts to whichever handler this field
	 * holds when the request finishes.
	 */
	private Handler handler;
	/**
	 * Filled by setPostRequestInfo and read by sendPatch immediately after, so those two steps
	 * must run in that order.
	 */
	private RequestParams params;
	/**
	 * Shown in makeSure and dismissed in handleMessage whatever the request outcome.
	 */
	private ZProgressHUD progressHUD;
	
	/**
	 * Rebuilt for each navigation, so no extras carry over from an earlier click.
	 */
	private Bundle bundle;
	
	/**
	 * 获取通知信息的构造函数
	 * 
	 * @param context 上下文
	 * @param noticeItems 通知信息
	 */
	public NoticeAdapter(Context context, List<NoticeItem> noticeItems) {
		// flag keeps its default of true here, so rows built by this constructor get click events.
		this.context = context;
		this.noticeItems = noticeItems;
	}
	
	/**
	 * 可指定是否添加点击事件的构造函数
	 */
	public NoticeAdapter(Context context, List<NoticeItem> noticeItems, boolean flag) {
		this.context = context;
		this.noticeItems = noticeItems;
		this.flag = flag;
	}
	
	@Override
	public int getCount() {
		// The list is stored by reference, so the row count follows whatever the caller's list
		// holds when this is called.
		return noticeItems.size();
	}

	@Override
	public Object getItem(int position) {
		return noticeItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions, so they shift if items are inserted or removed.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		noticeItem = (NoticeItem) getItem(position);
		
		// A null convertView means a new row: inflate it and look up its child views once;
		// otherwise reuse the holder saved in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_notice, parent, false);
			noticeItemHolder = new NoticeItemHolder();
			
			/* 初始化Holder */
			noticeItemHolder.setnItemLayout((RelativeLayout) convertView.findViewById(R.id.layout_notice_item));
			noticeItemHolder.setnCircleImgAvatar((CircleImageView) convertView.findViewById(R.id.img_notice_avatar));
			noticeItemHolder.setnBasicInfoLayout((LinearLayout) convertView.findViewById(R.id.layout_notice_info));
			noticeItemHolder.setnTextBasicInfo((TextView) convertView.findViewById(R.id.text_notice_info));
			noticeItemHolder.setnTextContent((TextView) convertView.findViewById(R.id.text_notice_content));
			noticeItemHolder.setnReplyAndSureLayout((LinearLayout) convertView.findViewById(R.id.layout_notice_reply));
			noticeItemHolder.setnTextMakeSure((TextView) convertView.findViewById(R.id.text_notice_make_sure));
			noticeItemHolder.setnTextReplyNum((TextView) convertView.findViewById(R.id.text_notice_reply_num));
			noticeItemHolder.setnTextSure((TextView) convertView.findViewById(R.id.text_notice_sure));
			noticeItemHolder.setnTextNoticeType((TextView) convertView.findViewById(R.id.text_notice_type));
			
			convertView.setTag(noticeItemHolder);
		}
		else {
			noticeItemHolder = (NoticeItemHolder) convertView.getTag();
		}
		
		/* 设置头像 */
		if (noticeItem.getUpic() == null) {
			// A null upic falls back to the bundled head drawable; otherwise the string is decoded
			// from Base64 into a bitmap.
			noticeItemHolder.getnCircleImgAvatar().setImageResource(R.drawable.head);
		}
		else {
			noticeItemHolder.getnCircleImgAvatar().setImageBitmap(CommonKit.convertBase64CodeToBitmap(noticeItem.getUpic()));
		}
		
		/* 设置通知基本信息 */
		String basicInfo = "";
		// GONE selects the layout with sender name and read state; VISIBLE selects the type-label
		// layout; any other value leaves basicInfo empty.
		if (noticeItem.getnShowNoticeType() == View.GONE) {
			// Sender name, a space, then the send time converted from a 'T'-separated timestamp to
			// one with a space between date and time.
			basicInfo = noticeItem.getUname() + " " + MyDateKit.parseToStr(noticeItem.getNsendtime(), "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
			
			// An nstate of 0 draws the row as unread; every other value is drawn as read.
			if (noticeItem.getNstate() == 0) {
				noticeItemHolder.getnItemLayout().setBackgroundColor(context.getResources().getColor(R.color.notice_item_bg));
				
				/* 对于未读的，隐藏确认回复栏，显示标记已读 */
				noticeItemHolder.getnReplyAndSureLayout().setVisibility(View.GONE);
				noticeItemHolder.getnTextMakeSure().setVisibility(View.VISIBLE);
				
				// The holder and item are stored in tags so that listeners find this row's current
				// item when clicked, not the item that was bound when the listener was created.
				noticeItemHolder.getnTextMakeSure().setTag(noticeItemHolder);
				noticeItemHolder.getnBasicInfoLayout().setTag(noticeItem);
				noticeItemHolder.getnTextReplyNum().setTag(noticeItem);
			}
			else {
				noticeItemHolder.getnItemLayout().setBackgroundColor(context.getResources().getColor(R.color.white));
				
				/* 对于已读的，隐藏标记已读，显示确认回复栏 */
				noticeItemHolder.getnReplyAndSureLayout().setVisibility(View.VISIBLE);
				noticeItemHolder.getnTextMakeSure().setVisibility(View.GONE);
				
				// Shows the reply count as "共N条回复", for example 4 replies gives "共4条回复".
				noticeItemHolder.getnTextReplyNum().setText("共" + noticeItem.getReplycount() + "条回复");
				noticeItemHolder.getnTextReplyNum().setTag(noticeItem);
				
				String confirmInfo;
						
				Drawable drawable;
				// Any positive unconfirmcount shows the not-all-confirmed icon and text; zero or a
				// negative count shows all confirmed.
				if (noticeItem.getUnconfirmcount() > 0) {//未全部确认
					drawable = context.getResources().getDrawable(R.drawable.notice_notallget);
					confirmInfo = "未全部确认";
				}
				else {
					drawable = context.getResources().getDrawable(R.drawable.notice_allget);
					confirmInfo = "全部确认";
				}
				
				// setCompoundDrawables draws using the drawable's own bounds, so they are set to
				// its minimum size first or the icon would not appear.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				noticeItemHolder.getnTextSure().setCompoundDrawables(drawable, null, null, null);
				noticeItemHolder.getnTextSure().setText(confirmInfo);
				// The notice id is read back as a Long by the confirmation click listener.
				noticeItemHolder.getnTextSure().setTag(noticeItem.getNoticeid());
			}
		}
		else if (noticeItem.getnShowNoticeType() == View.VISIBLE) {
			// This layout shows only the reformatted send time, with no sender name.
			basicInfo = MyDateKit.parseToStr(noticeItem.getNsendtime(), "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
			
			/* 对于发送的通知，隐藏确认回复栏，显示通知类型标签 */
			noticeItemHolder.getnReplyAndSureLayout().setVisibility(View.GONE);
			noticeItemHolder.getnTextNoticeType().setVisibility(View.VISIBLE);
			// The type label shows the item's nType text as stored.
			noticeItemHolder.getnTextNoticeType().setText(noticeItem.getnType());
			
		}
		
		/* 设置通知基本信息与内容 */
		noticeItemHolder.getnTextBasicInfo().setText(basicInfo);
		
		// The content is set in both layouts.
		noticeItemHolder.getnTextContent().setText(noticeItem.getNcontent());
		
		/* 需要时为item添加点击事件 */
		if (flag) {
			// Listeners are set again on every bind, replacing the ones from the row's previous
			// item.
			initItemEvent(noticeItemHolder);
		}
		
		return convertView;
	}
	
	/**
	 * 设置item内的操作事件
	 */
	private void initItemEvent(final NoticeItemHolder noticeItemHolder) {
		/* 设置查看回复界面 */
		noticeItemHolder.getnTextReplyNum().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item comes from the tag at click time, so a recycled row opens the item it
				// currently shows.
				goNoticeReplyActivity((NoticeItem)noticeItemHolder.getnTextReplyNum().getTag());
			}
		});
		
		/* 设置查看确认回复界面 */
		noticeItemHolder.getnTextSure().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is set only in the read layout, which is also the only layout where this
				// bar is visible.
				goNoticeConfirmActivity((Long)noticeItemHolder.getnTextSure().getTag());
			}
		});
		
		noticeItemHolder.getnBasicInfoLayout().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the name and time area opens the same reply screen, using the
				// reply-count view's tag.
				goNoticeReplyActivity((NoticeItem)noticeItemHolder.getnTextReplyNum().getTag());
			}
		});
		
		/* 标记通知收件人为已读 */
		noticeItemHolder.getnTextMakeSure().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both arguments come from tags set in the unread layout, where the mark-read
				// button is the one visible.
				makeSure((NoticeItemHolder)noticeItemHolder.getnTextMakeSure().getTag(), (NoticeItem)noticeItemHolder.getnBasicInfoLayout().getTag());
			}
		});
	}
	
	/**
	 * 跳转到查看回复信息界面
	 */
	private void goNoticeReplyActivity(NoticeItem noticeItem) {
		// The activity is started from the fragment with request code 275, so its result goes to
		// the fragment rather than to this adapter.
		Intent intent = new Intent(NoticeFragment.getActivityInstance(), NoticeReplyActivity.class);
		
		bundle = new Bundle();
		// The whole item is passed as a Serializable extra under the key "noticeItem".
		bundle.putSerializable("noticeItem", noticeItem);
		
		intent.putExtras(bundle);
		NoticeFragment.getFragmentInstance().startActivityForResult(intent, 275);
	}
	
	/**
	 * 跳转到确认信息界面
	 */
	private void goNoticeConfirmActivity(Long noticeid) {
		Intent intent = new Intent(NoticeFragment.getActivityInstance(), NoticeConfirmActivity.class);
		
		bundle = new Bundle();
		// Only the id is passed, under "noticeid", and the activity is started without expecting a
		// result.
		bundle.putLong("noticeid", noticeid);
		
		intent.putExtras(bundle);
		NoticeFragment.getFragmentInstance().startActivity(intent);
	}
	
	/**
	 * 将通知设置为已读
	 * 
	 * @param noticeItem 被点击通知信息内容
	 */
	@SuppressLint("HandlerLeak")
	private void makeSure(final NoticeItemHolder noticeItemHolder, final NoticeItem noticeItem) {
		// The progress indicator is shown before the request and stays up until the handler
		// receives a message.
		progressHUD = ZProgressHUD.getInstance(NoticeFragment.getActivityInstance());
		progressHUD.show();
		
		// The Handler is created on the thread calling makeSure, so handleMessage runs there; only
		// message 257 repaints, and any message dismisses the indicator.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				/* 请求成功才重绘为已读 */
				if (msg.what == 257) {
					repaintItem(noticeItemHolder, noticeItem);
				}
				progressHUD.dismiss();
			}
		};
		
		// The notice id sent comes from the item, so the update applies to this notice for the
		// current user.
		sendPatch(noticeItem.getNoticeid());
	}
	
	/**
	 * 设置补丁请求
	 */
	private void setPostRequestInfo(Long noticeid) {
		params = new RequestParams("http://203.0.113.10/mcip/rest/patch");
		// The userid and token headers come from BaseData and identify the current user to the
		// server.
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		// The path filters receiver rows by notice and user; for example, notice id 42 and user
		// "u7" give "noticereceivers?nnoticeid=eq.42&nuserid=eq.u7".
		params.addBodyParameter("path", "noticereceivers?nnoticeid=eq._nid&nuserid=eq._uid".replace("_nid", String.valueOf(noticeid)).replace("_uid", BaseData.getUserid()));
		// The body JSON sets nstate to "1" and nstatetime to the current time in "yyyy-MM-dd
		// HH:mm:ss" form.
		params.addBodyParameter("data", "{\"nstate\":\"_state\", \"nstatetime\":\"_time\"}".replace("_state", String.valueOf(1)).replace("_time", MyDateKit.getNowTime("yyyy-MM-dd HH:mm:ss")));
	}
	
	/**
	 * 发送补丁请求
	 */
	private void sendPatch(final Long noticeid) {
		/* 设置Http请求 */
		setPostRequestInfo(noticeid);
		
		/* 请求反馈结果处理 */
		x.http().post(params, new CommonCallback<String>() {
			// The response body is kept only so that onFinished can log it.
			private String result = null;
			/* 用于标记访问状态是否正常 */
			private boolean isSuccess = false;
			
			@Override
			public void onCancelled(CancelledException ce) {
				// Cancellation is only logged; onFinished still runs and reports failure, because
				// isSuccess stays false.
				Log.e(TAG, "http通信出错：" + ce.getLocalizedMessage());
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Errors are only logged; onFinished still posts 258, so the progress indicator is
				// dismissed.
				Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
			}
			
			@Override
			public void onFinished() {
				// onFinished runs after success, error or cancellation alike, which makes it the
				// one place that notifies the handler.
				Log.i(TAG, String.valueOf(result));
				
				/* 提交访问完成则关闭进度栏 */
				Message msg = handler.obtainMessage();
				
				/* 访问地址状态正常 */
				if (isSuccess) {
					// 257 marks success and 258 marks failure; handleMessage only checks for 257.
					msg.what = 257;
				}
				else {
					msg.what = 258;
				}
				
				handler.sendMessage(msg);
			}
			
			@Override
			public void onSuccess(String result) {
				// xUtils calls onSuccess before onFinished, so the flag is set by the time
				// onFinished reads it.
				isSuccess = true;
				this.result = result;
			}
		});
	}
	
	/**
	 * 重新绘制已读的item界面视图
	 * 
	 * @param noticeItemHolder 被修改视图的obj
	 */
	private void repaintItem(NoticeItemHolder noticeItemHolder, NoticeItem noticeItem) {		
		// Repeats the read-layout steps from getView so the row changes right away without a full
		// redraw.
		noticeItemHolder.getnItemLayout().setBackgroundColor(context.getResources().getColor(R.color.white));
		noticeItemHolder.getnReplyAndSureLayout().setVisibility(View.VISIBLE);
		noticeItemHolder.getnTextMakeSure().setVisibility(View.GONE);
		
		noticeItemHolder.getnTextReplyNum().setText("共" + noticeItem.getReplycount() + "条回复");
		noticeItemHolder.getnTextReplyNum().setTag(noticeItem);
		
		/* 这里再次发送为已读则有变，故减一；记入item，重绘该行时仍为已读 */
		noticeItem.setNstate(1);
		// The new state and the lower count are written into the item itself, so a later getView
		// draws the row as read; for example, 3 unconfirmed becomes 2 and still shows the
		// not-all-confirmed text, while 1 becomes 0 and shows all confirmed.
		noticeItem.setUnconfirmcount(noticeItem.getUnconfirmcount() - 1);
		int unsureNum = noticeItem.getUnconfirmcount();
		String sureInfo;
		Drawable drawable;
		
		if (unsureNum > 0) {
			drawable = context.getResources().getDrawable(R.drawable.notice_notallget);
			sureInfo = "未全部确认";
		}
		else {
			drawable = context.getResources().getDrawable(R.drawable.notice_allget);
			sureInfo = "全部确认";
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		noticeItemHolder.getnTextSure().setCompoundDrawables(drawable, null, null, null);
		noticeItemHolder.getnTextSure().setText(sureInfo);
		// The id tag is set here because the confirmation bar has just become visible and its
		// listener reads the id from this tag.
		noticeItemHolder.getnTextSure().setTag(noticeItem.getNoticeid());
	}
}
