/*
 * Shows one notice, passed as the serializable "noticeItem" extra, together with its reply list,
 * and lets the user post a reply. onCreate installs a keyboard layout listener, fills the header
 * views and wires a text watcher. It then POSTs to "rpc/get_reply_details"; the parsed replies are
 * appended to replyInfoItems, which the adapter shares, and the Handler only dismisses the HUD.
 * Sending POSTs to "rpc/fun_insert_noticereply", appends whatever rows the reply returns, raises
 * the local reply count and sets flag. The back button hands flag to the caller with result code
 * 276. Every request rebuilds the shared params field.
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.ReplyInfoAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.NoticeItem;
import cn.net.calmerio.mcip.android.entity.ReplyInfoItem;
import cn.net.calmerio.mcip.android.kit.MyDateKit;
import cn.net.calmerio.mcip.android.view.CircleImageView;
import cn.net.calmerio.mcip.android.view.ListViewForScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_notice_reply)
public class NoticeReplyActivity extends BaseActivity{
	
	private static final String TAG = NoticeReplyActivity.class.getSimpleName();
	
	/**
	 * Starts from the notice's own count and goes up by one locally for each successful send; it
	 * is never re-read from the server.
	 */
	private int replycount=0;
	/**
	 * Becomes true after the first successful send; the back button returns it in the "flag"
	 * extra.
	 */
	private boolean flag=false;
	//是否添加到日程当中
	private boolean isAddSchedule;
	/**
	 * The adapter is given this list object, and handleInfos appends to it in place, so it must
	 * not be reassigned after initView.
	 */
	private List<ReplyInfoItem> replyInfoItems=new ArrayList<ReplyInfoItem>();
	private RequestParams params;
	private ReplyInfoAdapter replyInfoAdapter;
	//标题上显示的当前公告的相关信息
	private NoticeItem noticeItem;
	private ZProgressHUD progressHUD;
	private Handler handler;
	//键盘的最小高度
	private int minKeyboardHeight;
	//键盘的高度
	private int keyboardHeight;
	private String content;
	private Drawable drawable;
	@ViewInject(R.id.textTitle)
	private TextView textTitle;
	@ViewInject(R.id.text_notice_reply_num)
	private TextView textReplyNumber;
	@ViewInject(R.id.img_notice_reply_avatar)
	private CircleImageView circleImgAvatar;
	@ViewInject(R.id.text_notice_basicinfo)
	private TextView textNoticeBasicInfo;
	@ViewInject(R.id.text_notice_content)
	private TextView textNoticeContent;
	@ViewInject(R.id.listview_notice_reply_infos)
	private ListViewForScrollView listViewReplyInfos;
	@ViewInject(R.id.text_reply_content)
	private TextView textReplyContent;
	@ViewInject(R.id.text_notice_reply_add_schedule)
	private TextView textAddSchedule;
	@ViewInject(R.id.btn_notice_reply_send)
	private Button btnSend;
	@ViewInject(R.id.layout_notice_reply_global)
	private LinearLayout linearLayout;
	@ViewInject(R.id.scrollview_notice_reply)
	private ScrollView scrollView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noticeItem=(NoticeItem)getIntent().getExtras().getSerializable("noticeItem");
		//动态获取键盘高度，调整屏幕，让标题留在屏幕上
		adjustKeyboradHeight();
		//初始时隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// initView must run before beginTask, because the adapter it creates is notified by
		// handleInfos when the request returns.
		initView();
		initEvent();
		beginTask();
		
	}
	
	@SuppressLint("HandlerLeak") 
	private void beginTask() {
		progressHUD=ZProgressHUD.getInstance(this);
		progressHUD.show();
		// Every message code, success or failure, reaches the dismiss call; the list itself was
		// already updated inside onFinished.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 258:
				case 257:
					break;
				default:
					break;
				}
				progressHUD.dismiss();
			}
		};
		// The request starts only after the Handler exists, since onFinished posts to it.
		getNoticeReplyInfo();
	}

	private void initView() {
		replycount=noticeItem.getReplycount();
		textTitle.setText("回复详情");
		//设置用户姓名和发送时间
		textNoticeBasicInfo.setText(noticeItem.getUname()+" "+MyDateKit.parseToStr(noticeItem.getNsendtime(), "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
		//设置公告内容
		textNoticeContent.setText(noticeItem.getNcontent());
		//设置回复条数
		textReplyNumber.setText("共"+(replycount)+"条回复");
		//自动滚动到顶部
		scrollView.smoothScrollTo(0, 0);
		//对公告回复信息列表的适配器进行初始化
		replyInfoAdapter=new ReplyInfoAdapter(this, replyInfoItems);
		listViewReplyInfos.setAdapter(replyInfoAdapter);
		
		// Setting true and then toggling leaves isAddSchedule false with the filled heart shown
		// when the screen opens.
		isAddSchedule=true;
		//更改日程显示状态
		changeScheduleState();
	}

	private void initEvent() {
		textReplyContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The colour only signals whether there is text; onSend checks for empty content
				// on its own.
				if(!TextUtils.isEmpty(s)){
					btnSend.setTextColor(getResources().getColor(R.color.sky_blue));
				}else{
					btnSend.setTextColor(getResources().getColor(R.color.little_light_gray));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void setPostRequestInfo(String path,String data) {
		params=new RequestParams("http://203.0.113.10/mcip/rest/post");
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", path);
		params.addBodyParameter("data", data);
	}
	private void getNoticeReplyInfo() {
		// For notice id 42 the body becomes {"_noticeid":42}.
		setPostRequestInfo("rpc/get_reply_details","{\"_noticeid\":_nid}".replace("_nid", noticeItem.getNoticeid()+""));
		x.http().post(params, new Callback.CommonCallback<String>() {

			private boolean isSuccess=false;
			private String result=null;
			@Override
			public void onCancelled(CancelledException cex) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错："+ex.getLocalizedMessage());
			}

			@Override
			public void onFinished() {
				Log.i(TAG, "lalala");
				Message msg=handler.obtainMessage();
				// Replies are parsed and the adapter notified before the message is sent, so the
				// list is updated before the HUD goes away.
				if(isSuccess){
					handleInfos(result);
					msg.what=257;
				}else{
					msg.what=258;
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(String json) {
				isSuccess=true;
				result=json;
			}
			
		});
	}
	
	/**
	 * A single object is wrapped in brackets so that parseArray accepts both forms; for example,
	 * {"a":1} becomes [{"a":1}]. The method returns null when "data" is missing, and handleInfos
	 * treats that as nothing to add. The local list shadows the field.
	 */
	private List<ReplyInfoItem> parseJson(String json){
		List<ReplyInfoItem> replyInfoItems=null;
		String data=JSONObject.parseObject(json).getString("data");
		if(data!=null){
			if(!data.startsWith("[")){
				data="["+data+"]";
			}
			replyInfoItems=JSON.parseArray(data, ReplyInfoItem.class);
		}
		return replyInfoItems;
	}
	private void handleInfos(String json) {
		List<ReplyInfoItem> tempList=parseJson(json);
		if(tempList!=null){
			// Rows are appended after the existing ones, never replacing them, for both the
			// initial load and each send response.
			replyInfoItems.addAll(tempList);
			replyInfoAdapter.notifyDataSetChanged();
		}
	}
	
	@Event({R.id.btnBack,R.id.text_notice_reply_add_schedule,R.id.layout_notice_reply_global})
	private void onViewClick(View view){
		switch(view.getId()){
		case R.id.btnBack:
			// The launching intent is reused to return flag with result code 276.
			Intent intent=getIntent();
			intent.putExtra("flag", flag);
			setResult(276, intent);
			finish();
			break;
		case R.id.text_notice_reply_add_schedule:
			changeScheduleState();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 隐藏软键盘
	 */
	private void hideKeyboard(View v){
		InputMethodManager imm=(InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden for the window of the clicked view, with no extra flags (0).
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * 当点击linearLayout时隐藏键盘
	 */
	@Event({R.id.layout_notice_reply_scrollview,R.id.layout_notice_reply_bottom})
	private void OnLayoutClick(View view){
		hideKeyboard(view);
	}
	
	/**
	 * 当点击发送按钮时
	 */
	@Event(R.id.btn_notice_reply_send)
	private void onSend(View view){
		content=textReplyContent.getText().toString();
		// Empty input sends nothing and leaves the field as it is.
		if (!TextUtils.isEmpty(content)) {
			Map<String, Object> map=new HashMap<>();
			map.put("_nrnoticeid", noticeItem.getNoticeid());
			map.put("_nruserid", BaseData.getUserid());
			map.put("_nrruserids", null);
			map.put("_nreplycontent", content);
			// WriteMapNullValue keeps "_nrruserids":null in the JSON; without it fastjson would
			// drop that key. HashMap gives no fixed key order.
			sendMsg(JSON.toJSONString(map, SerializerFeature.WriteMapNullValue));
			hideKeyboard(view);
			//清空内容
			textReplyContent.setText(null);
		}
	}
	
	private void sendMsg(String data){
		setPostRequestInfo("rpc/fun_insert_noticereply",data);
		
		x.http().post(params, new Callback.CommonCallback<String>() {
			private boolean isSuccess=false;
			private String result=null;
			@Override
			public void onCancelled(CancelledException cex) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错："+ex.getLocalizedMessage());
				Toast.makeText(x.app(), "error："+ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinished() {
				// A failed or cancelled send leaves the count and flag unchanged. A success raises
				// the count by exactly one, however many rows the reply's data held.
				if(isSuccess){
					flag=true;
					handleInfos(result);
					//更新回复条数
					replycount++;
					textReplyNumber.setText("共"+replycount+"条回复");
				}
			}

			@Override
			public void onSuccess(String json) {
				isSuccess=true;
				result=json;
			}
			
		});
	}
	
	/**
	 * 更改日程显示状态
	 */
	private void changeScheduleState() {
		// Each call flips the state: true shows the filled heart and becomes false, and false
		// shows the empty heart and becomes true.
		int resoureId;
		if(isAddSchedule){
			resoureId=R.drawable.notice_heart;
			isAddSchedule=false;
		}else{
			resoureId=R.drawable.notice_heart_empty;
			isAddSchedule=true;
		}
		drawable=getResources().getDrawable(resoureId);
		// setCompoundDrawables draws a drawable only if its bounds are already set, so the bounds
		// here use its minimum size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		textAddSchedule.setCompoundDrawables(null, drawable, null, null);
	}

	/**
	 * 动态获取键盘高度，调整屏幕，让标题留在屏幕上
	 */
	private void adjustKeyboradHeight() {
		//监听全局布局变化
		linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				//1.获取显示尺寸
				Rect rect=new Rect();
				// rect receives the visible part of the window; its top is stored in
				// minKeyboardHeight as it stands.
				linearLayout.getWindowVisibleDisplayFrame(rect);
				minKeyboardHeight=rect.top;
				//2.获取整个屏幕的高度
				int screenHeight=linearLayout.getRootView().getHeight();
				//3.获取键盘高度
				keyboardHeight=screenHeight-(rect.bottom-rect.top)-minKeyboardHeight;
				//4.根据键盘高度调整linearLayout
				linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, screenHeight-keyboardHeight));
			}
		});
	}
}
