/*
 * Shows the notices in one of two inboxes, chosen by the "type" extra ("stranger" or "system").
 * The type picks both the title and the RPC path that is posted. The HTTP callback keeps the raw
 * response. When the request finishes, it parses the response into noticeItems and posts a message
 * to the Handler. The Handler then shows either the list or the empty-state text and hides the
 * progress HUD.
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.NoticeAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.NoticeItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_notice_box)
public class NoticeBoxActivity extends BaseActivity {

	private static final String TAG = NoticeBoxActivity.class.getSimpleName();
	
	@ViewInject(R.id.listview_box_info)
	private ListView listView;
	
	@ViewInject(R.id.textTitle)
	private TextView textTitle;
	@ViewInject(R.id.text_notice_box_default)
	private TextView textDefault;
	
	private ZProgressHUD progressHUD;
	
	private Handler handler;
	private List<NoticeItem> noticeItems;
	private String bType;
	
	private Intent intent;
	private RequestParams params;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		// Requires the "type" extra; the other lookups compare bType to "stranger" or "system".
		bType = intent.getCharSequenceExtra("type").toString();
		initView();
		beginTask();
	}

	@SuppressLint("HandlerLeak")
	private void beginTask(){
		// handler is assigned just below and is read only in onFinished, when the request
		// completes.
		getBoxInfo();
		progressHUD = ZProgressHUD.getInstance(this);
		progressHUD.show();
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Ignores msg.what and decides only from noticeItems, which stays null after an
				// error, so a failed load shows the empty state.
				if(noticeItems == null || noticeItems.isEmpty()){
					//公告为空
					textDefault.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}else{
					textDefault.setVisibility(View.GONE);
					boolean flag;
					// The adapter gets true only for the stranger inbox.
					if(bType.equals("stranger")){
						flag = true;
					}else{
						flag = false;
					}
					listView.setAdapter(new NoticeAdapter(x.app(), noticeItems, flag));
				}
				progressHUD.dismiss();
			}
		};
	}
	
	private void initView(){
		if(bType.equals("stranger")){
			textTitle.setText("陌生人盒子");
		}else if(bType.equals("system")){
			textTitle.setText("系统盒子");
		}
	}
	
	private void setPostRequestInfo(){
		String path = null;
		if(bType.equals("stranger")){
			path = "rpc/get_strangers_notices";
		}else if(bType.equals("system")){
			path = "rpc/get_system_notices";
		}
		params = new RequestParams("http://203.0.113.10/mcip/rest/post");
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", path);
		// Replaces the "_uid" token in the template, giving {"_userid":"<current id>"} as the data
		// body.
		params.addBodyParameter("data",
				"{\"_userid\":\"_uid\"}".replace("_uid", BaseData.getUserid()));
	}
	
	private void getBoxInfo(){
		setPostRequestInfo();
		x.http().post(params, new CommonCallback<String>() {
			
			private boolean isSuccess = false;
			private String result = null;
			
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
				Message msg = handler.obtainMessage();
				// The response is parsed here rather than in onSuccess, so the list is ready
				// before the message is sent.
				if(isSuccess){
					handleInfos(result);
					msg.what = 257;
				}else{
					msg.what = 258;
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(String response) {
				isSuccess = true;
				result = response;
			}
		});
	}
	
	private void parseJson(String jsonString){
		// Starts with an empty list so a response without "data" leaves noticeItems empty rather
		// than null.
		noticeItems = new ArrayList<NoticeItem>();
		String json = JSONObject.parseObject(jsonString).getString("data");
		if(json != null){
			noticeItems = JSON.parseArray(json, NoticeItem.class);
		}
	}
	
	private void handleInfos(String response){
		parseJson(response);
		// System notices get the system icon and have their notice type marked visible; stranger
		// notices get only the stranger icon.
		if(bType.equals("system")){
			for(NoticeItem item : noticeItems){
				item.setAvatar(R.drawable.notice_systembox);
				item.setnShowNoticeType(View.VISIBLE);
			}
		}else if(bType.equals("stranger")){
			for(NoticeItem item : noticeItems){
				item.setAvatar(R.drawable.notice_strangerbox);
			}
		}
	}
	
	/**
	 * 返回
	 * @param view
	 */
	@Event(R.id.btn_notice_detail_back)
	private void onBackClick(View view){
		finish();
	}
}
