/*
 * Loads the contacts for one notice id from the remote "rpc/get_confirm_details" path and splits
 * them into confirmed and unconfirmed lists. It shows each list as one page of a two-tab
 * ViewPager. The xUtils callback only records success, and its onFinished parses the reply and
 * then posts a message to a Handler. The Handler builds the pages and dismisses the progress HUD
 * whether the request succeeded or not. Both list fields are shared between parsing and page
 * building, so initView must run after handleInfos has replaced them.
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.MyFragmentAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.LinkmanItem;
import cn.net.calmerio.mcip.android.fragment.NoticeConfirmFragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_notice_confirm)
public class NoticeConfirmActivity extends BaseFragmentActivity {
	private static final String TAG = NoticeConfirmActivity.class.getSimpleName();
	
	private long noticeid;
	private RequestParams params;
	/**
	 * After handleInfos this holds only confirmed contacts; both lists are reassigned rather than
	 * refilled, so fragments get whichever lists exist when initView runs.
	 */
	private List<LinkmanItem> linkmanItems=new ArrayList<LinkmanItem>();
	private List<LinkmanItem> unConfirmlinkmanItems=new ArrayList<LinkmanItem>();
	private ZProgressHUD progressHUD;
	private Handler handler;
	private MyFragmentAdapter myFragmentAdapter;
	private List<Fragment> fragments;
	@ViewInject(R.id.textTitle)
	private TextView textTitle;
	@ViewInject(R.id.indicator_notice_confirm)
	private TabPageIndicator tabPageIndicator;
	@ViewInject(R.id.viewpager_notice_confirm_content)
	private ViewPager viewPager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry extras; getLong gives 0 when the "noticeid" key is
		// absent.
		noticeid=getIntent().getExtras().getLong("noticeid");
		beginTask();
	}
	
	@SuppressLint("HandlerLeak") 
	private void beginTask() {
		getNoticeConfirmInfo();
		progressHUD=ZProgressHUD.getInstance(this);
		progressHUD.show();
		// Message 257 is sent after a successful parse and 258 otherwise; both fall through to
		// initView, so on failure the tabs still appear, built from the initial empty lists as
		// "已确认(0)" and "未确认(0)".
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (isFinishing()) return;	//答复到达前已返回：不再建立界面
				switch(msg.what){
				case 258:
					//失败时同样显示界面
				case 257:
					initView();
					progressHUD.dismiss();
					break;
				default:
					break;
				}
			}
		};
	}

	private void initView() {
		List<String> titles=new ArrayList<>();
		// The tab titles carry the list sizes; for example, 3 confirmed and 2 unconfirmed contacts
		// give "已确认(3)" and "未确认(2)".
		titles.add("已确认("+linkmanItems.size()+")");
		titles.add("未确认("+unConfirmlinkmanItems.size()+")");
		textTitle.setText("确认详情");
		
		fragments=new ArrayList<>();
		// The fragments are added in the same order as the titles, so tab 0 is the confirmed list
		// (first argument 1) and tab 1 the unconfirmed list (first argument 0).
		fragments.add(new NoticeConfirmFragment(1, linkmanItems,noticeid));
		fragments.add(new NoticeConfirmFragment(0, unConfirmlinkmanItems,noticeid));
		
		myFragmentAdapter=new MyFragmentAdapter(getSupportFragmentManager(), fragments, titles);
		viewPager.setAdapter(myFragmentAdapter);
		tabPageIndicator.setVisibility(View.VISIBLE);
		tabPageIndicator.setThemAttr(R.attr.NoticeConfirmTabPageIndicatorStyle);
		tabPageIndicator.setViewPager(viewPager);
		
	}
	
	
	private void setPostRequestInfo() {
		// Each call rebuilds the shared params field; the userid and token headers come from
		// BaseData.
		params=new RequestParams("http://203.0.113.10/mcip/rest/post");
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", "rpc/get_confirm_details");
		// The JSON body is built by text replacement, so noticeid 42 gives {"_noticeid":42}.
		params.addBodyParameter("data", "{\"_noticeid\":_nid}".replace("_nid", noticeid+""));
	}
	private void getNoticeConfirmInfo() {
		setPostRequestInfo();
		x.http().post(params, new Callback.CommonCallback<String>() {

			// These are per-request state: onSuccess stores the body, and onFinished then decides
			// between parsing and the failure message.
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
				// Parsing runs before the message is sent, so the lists are filled by the time the
				// Handler calls initView.
				Message msg=handler.obtainMessage();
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
	
	private void parseJson(String json){
		// If the reply has no "data" value, the list stays empty instead of keeping earlier
		// contents.
		linkmanItems=new ArrayList<LinkmanItem>();
		String data=JSONObject.parseObject(json).getString("data");
		if(data!=null){
			linkmanItems=JSON.parseArray(data, LinkmanItem.class);
		}
	}
	private void handleInfos(String json) {
		parseJson(json);
		unConfirmlinkmanItems=new ArrayList<LinkmanItem>();
		// Removing through the iterator lets unconfirmed items leave linkmanItems during the loop.
		// For example, states [1, 0, 2] leave the items with state 1 and state 2 in linkmanItems
		// and move the state-0 item to unConfirmlinkmanItems.
		Iterator<LinkmanItem> iterator=linkmanItems.iterator(); 
		while(iterator.hasNext()){
			LinkmanItem linkmanItem=iterator.next();
			// Every item loses its upic and gets the default head drawable, whichever list it ends
			// in.
			linkmanItem.setUpic(null);
			linkmanItem.setlAvatarIcon(R.drawable.head);
			//未确认的联系人移到未确认列表
			if(linkmanItem.getNstate()==0){
				// Only unconfirmed rows show the select icon; rows in both lists hide the right
				// arrow and use black names.
				linkmanItem.setlShowSelectIcon(View.VISIBLE);
				linkmanItem.setlShowRightArrow(View.GONE);
				linkmanItem.setlNameColor(getResources().getColor(R.color.black));
				// getNrole must not be null here, since isEmpty on null throws
				// NullPointerException; the identity badge is shown only for a non-empty role.
				if(!linkmanItem.getNrole().isEmpty()){
					linkmanItem.setlShowIdentity(View.VISIBLE);
				}else{
					linkmanItem.setlShowIdentity(View.GONE);
				}
				unConfirmlinkmanItems.add(linkmanItem);
				iterator.remove();
			}else{
				linkmanItem.setlShowSelectIcon(View.GONE);
				linkmanItem.setlShowRightArrow(View.GONE);
				linkmanItem.setlNameColor(getResources().getColor(R.color.black));
				if(!linkmanItem.getNrole().isEmpty()){
					linkmanItem.setlShowIdentity(View.VISIBLE);
				}else{
					linkmanItem.setlShowIdentity(View.GONE);
				}
			}
		}
		
	}
	@Event(R.id.btnBack)
	private void onBackClick(View view){
		finish();
	}
}
