/*
 * Loads the signed-in user's notices from the server, splits them by nflag into two lists, and
 * shows them in a list that can be filtered from a popup or refreshed by pulling down. beginTask
 * shows progress, creates the Handler and calls getNotices. That request's onFinished parses the
 * reply on success and then sends 257 or 258 to the Handler, which sets up pull-to-refresh on 257
 * and always dismisses progress and ends any refresh. Static fields expose the Activity, this
 * Fragment, the adapter and the flag-1 list to other classes, and onDestroy clears them. A
 * successful return from the new-notice screen, or a delete result, reloads everything.
 */
package cn.net.calmerio.mcip.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.NewNoticeActivity;
import cn.net.calmerio.mcip.android.activity.NoticeBoxActivity;
import cn.net.calmerio.mcip.android.adapter.NoticeAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.NoticeItem;
import cn.net.calmerio.mcip.android.entity.result.NoticeResult;
import cn.net.calmerio.mcip.android.kit.NetworkKit;
import cn.net.calmerio.mcip.android.view.ListViewForScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.util.LinkedList;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 消息Fragment
 */
@ContentView(R.layout.fragment_notice)
public class NoticeFragment extends BaseFragment {
	private static final String TAG = NoticeFragment.class.getSimpleName();
	/**
	 * Set in onViewCreated and handed out by the static getters at the end of the class.
	 */
	private static Fragment nFragment;	//所属Fragment
	private PopupWindow popupWindow;
	private static FragmentActivity nActivity;	//所属Activity
	@ViewInject(R.id.scrollview_notice)
	private PullToRefreshScrollView mPullRefreshScrollView;	//下拉刷新scrollview
	private static NoticeAdapter noticeAdapter;	//消息适配器
	@ViewInject(R.id.text_notice_show)
	private TextView textShow;	//筛选结果显示
	@ViewInject(R.id.text_notice_screen)
	private TextView textScreen; //筛选
	private NoticeResult noticeResult;	//消息响应
	private List<NoticeItem> noticeItems;	//消息元素项集合
	/**
	 * Static so getOutNoticeItems can return it. Each load replaces it with a new list.
	 */
	private static List<NoticeItem> outNoticeItems;	//外出发起的消息
	private List<NoticeItem> inNoticeItems;	//内部发起的消息
	private List<NoticeItem> newNoticeItems;	//下拉刷新获取的最新消息
	@ViewInject(R.id.listview_notice)
	private ListViewForScrollView noticeListView;	//消息列表
	/**
	 * This one list object backs every adapter. Loads and filters clear and refill it instead of
	 * replacing it, so notifyDataSetChanged sees the new content.
	 */
	private List<NoticeItem> showItems = new LinkedList<NoticeItem>();	//显示项集合
	private Handler handler;
	private RequestParams params;	//http请求参数
	private ZProgressHUD progressHUD;	//进度提示
	private TextView textSelectAll,textSelectOut,textSelectIn;//全部、外部发布和内部发布
	/**
	 * Updated only when a load returns at least one item. After an empty reply it keeps its
	 * previous value.
	 */
	private long currentFirstNoticeId;//当前最新的通告信息id
	private final int CHOOSE_ALL = 0;
	private final int CHOOSE_OUT = 1;
	private final int CHOOSE_IN = 2;
	/**
	 * Indexed by the CHOOSE_* constants, so those must stay 0 to 2 in the same order as this
	 * array.
	 */
	private final String[] SHOWS = new String[]{"全部", "我发出的", "我收到的"};
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		nActivity = getActivity();
		nFragment = this;
		//有网络时加载消息列表
		if (NetworkKit.isNetworkConnected(nActivity)) {
			beginTask();
		} 
	}
	
	/**
	 * 总控制
	 */
	@SuppressLint("HandlerLeak")
	private void beginTask(){
		progressHUD = ZProgressHUD.getInstance(nActivity);
		progressHUD.show();	
		// This is a new Handler for each load. initView, which wires pull-to-refresh, runs only on
		// 257, while dismissing progress and ending the refresh happen for either outcome.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 257) {
					initView();
				}
				progressHUD.dismiss();
				//下拉刷新在请求完成后才结束
				mPullRefreshScrollView.onRefreshComplete();
			}
		};
		getNotices();
	}
	
	
	private void setPostRequestInfo(){
		params = new RequestParams("http://203.0.113.10/mcip/rest/post");
		//设置请求头和请求体
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", "rpc/get_notices");
		// The placeholder is replaced with the user id, so id 42 gives {"_userid":"42"}.
		params.addBodyParameter("data", "{\"_userid\":\"_uid\"}".replace("_uid", BaseData.getUserid()));
	}
	
	/**
	 * 请求通告接口
	 */
	private void getNotices(){
		setPostRequestInfo();
		// onFinished follows success, error or cancel, so parsing happens there and only after
		// onSuccess has stored the reply.
		x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
			private String result = null;
			private boolean isSuccess = false;
			@Override
			public void onCancelled(org.xutils.common.Callback.CancelledException ce) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
				Toast.makeText(x.app(), "error：" + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinished() {
				Message msg = handler.obtainMessage();
				if (isSuccess) {
					handleNotices(result);
					msg.what = 257;
				} else {
					msg.what = 258;
				}
				handler.sendMessage(msg);
			}
			
			@Override
			public void onSuccess(String result) {
				Log.i(TAG, "通信成功，结果为：" + result);
				this.result = result;
				isSuccess = true;
			}
		});
	}
	
	/**
	 *  解析json数据 
	 *  @param content 待解析的json字符串内容
	 */
	private void parseJson(String content ){
		Log.i(TAG, "转化json");
		// The reply must be an object with a "data" field. Its text is parsed again as
		// NoticeResult, whose mynotice list becomes the full notice list.
		JSONObject jsonObject = JSONObject.parseObject(content);
		String dataString = jsonObject.getString("data");
		//解析最外层的对象
		noticeResult = JSON.parseObject(dataString, NoticeResult.class);
		noticeItems = noticeResult.getMynotice();
	}
	
	/**
	 *  处理通告的响应 
	 *  @param content 服务器返回的json字符串
	 */
	private void handleNotices(String content){
		Log.i(TAG, "处理新闻");
		parseJson(content);
		// Fresh lists on each load keep the filters matched to the latest reply.
		outNoticeItems = new LinkedList<NoticeItem>();
		inNoticeItems = new LinkedList<NoticeItem>();
		//筛选内部发布和外部发布的新闻
		for (NoticeItem noticeItem : noticeItems) {
			//外部通知
			if (noticeItem.getNflag() == 1) {
				outNoticeItems.add(noticeItem);
			} 
			//内部通知
			else if (noticeItem.getNflag() == 0) {
				inNoticeItems.add(noticeItem);
			}
		}
		//设置返回到FIRST Item（NO.1）的效果
		setTop();
		//加载数据至显示项并获得最新通告的id
		showItems.clear();
		showItems.addAll(noticeItems);
		if (!showItems.isEmpty()) {
			currentFirstNoticeId = showItems.get(0).getNoticeid();
		}
		//适配器
		noticeAdapter = new NoticeAdapter(nActivity, showItems);
		noticeListView.setAdapter(noticeAdapter);
	}
	
	private void initView(){
		//下拉刷新消息列表
		//设置提示文本内容
		mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新");
		mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
		//只允许下拉刷新
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		//设置刷新监听事件
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull starts the task. The refresh indicator keeps showing until the Handler
				// calls onRefreshComplete after the reply.
				new GetDataTask().execute();
			}
		});
	}
	
	/**
	 * Builds the same request as setPostRequestInfo: the same path and the same user-id data.
	 */
	private void setNewNoticesRequestInfo(){
		params = new RequestParams("http://203.0.113.10/mcip/rest/post");
		//设置请求头和请求体
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", "rpc/get_notices");
		params.addBodyParameter("data", "{\"_userid\":\"_uid\"}".replace("_uid", BaseData.getUserid()));
	}
	
	/**
	 * 刷新新闻内容异步类
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<NoticeItem>>{

		@Override
		protected List<NoticeItem> doInBackground(Void... params) {
			Log.e(TAG, "调用了GetNewDataTask");
			// getNotices only queues the request and returns at once. Results arrive through the
			// callback and the Handler, so onPostExecute receives null and adds nothing.
			getNotices();
			return null;
		}
		
        @Override
        protected void onPostExecute(List<NoticeItem> result) {
                super.onPostExecute(result);
        }
	}
	
	/**
	 * 事件响应：新闻筛选
	 * @param view
	 */
	@Event(R.id.text_notice_screen)
	private void onScreenClick(View view){
		showPopupWindow();
	}

	@SuppressLint("InflateParams")
	private void showPopupWindow() {  
        // 一个自定义的布局，作为显示内容  
        View contentView = LayoutInflater.from(x.app()).inflate(
                R.layout.notice_screen_popupwindow, null);  
        // A focusable popup takes key and touch focus. Together with a background and outside
        // touch enabled, a touch outside it dismisses it.
        popupWindow = new PopupWindow(contentView,  
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);  
  
        popupWindow.setContentView(contentView);  
  
        // 设置背景  
        popupWindow.setBackgroundDrawable(new BitmapDrawable());  
        popupWindow.setTouchable(true);  
        // 可点击外部消失  
        popupWindow.setOutsideTouchable(true);  
        //弹出  
        popupWindow.showAsDropDown(textScreen); 
        //获取控件
        textSelectAll = (TextView)contentView.findViewById(R.id.text_notice_tab_all);
        textSelectOut = (TextView)contentView.findViewById(R.id.text_notice_tab_out);
        textSelectIn = (TextView)contentView.findViewById(R.id.text_notice_tab_in);
        //设置控件点击事件
        textSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each option applies its filter and then closes the popup.
				selectScreen(CHOOSE_ALL);
				hiddenPopupWindow();
			}
		});
        textSelectOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectScreen(CHOOSE_OUT);
				hiddenPopupWindow();
			}
		});
        textSelectIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectScreen(CHOOSE_IN);
				hiddenPopupWindow();
			}
		});
        
    } 
	
	private void hiddenPopupWindow(){
		// Guarded so that closing an already dismissed popup does nothing.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	/**
	 * 响应用户选择的筛选项
	 * @param choice 选择的筛选项
	 */
	private void selectScreen(int choice){
		//消息尚未加载（无网络或请求失败）时无可筛选
		if (noticeItems == null) {
			return;
		}
		switch (choice) {
		case CHOOSE_ALL:
			// The label shown is SHOWS[choice], so CHOOSE_OUT shows the second entry over the
			// flag-1 list.
			textShow.setText(SHOWS[choice]);
			updateListView(noticeItems);
			break;
		case CHOOSE_OUT:
			textShow.setText(SHOWS[choice]);
			updateListView(outNoticeItems);
			break;
		case CHOOSE_IN:
			textShow.setText(SHOWS[choice]);
			updateListView(inNoticeItems);
			break;
		default:
			break;
		}
		// Scrolls back to the top after each filter change, as handleNotices does after each load.
		setTop();
	}
	
	/**
	 * 更新列表项显示
	 */
	private void updateListView(List<NoticeItem>noticeItems){
		// The chosen list is copied into showItems, so later changes to showItems leave
		// noticeItems, outNoticeItems and inNoticeItems untouched.
		showItems.clear();
		showItems.addAll(noticeItems);
		noticeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 当notile进来的时候设置返回到最顶部
	 */
	private void setTop(){
    	// Giving focus to the label at the top makes the enclosing scroll view bring it into view,
    	// which scrolls the list back to its start.
    	textShow.setFocusable(true);
    	textShow.setFocusableInTouchMode(true);
    	textShow.requestFocus();
	}
	
	/**
	 * 事件响应：查看通告邮箱
	 * @param view
	 */
	@Event({R.id.layout_notice_system_box, R.id.layout_notice_stranger_box})
	private void onSelectBox(View view){
		switch (view.getId()) {
		case R.id.layout_notice_system_box:
			goNoticeBoxActivity("system");
			break;
		case R.id.layout_notice_stranger_box:
			goNoticeBoxActivity("stranger");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 事件响应：发布新通报
	 * @param view
	 */
	@Event(R.id.btn_notice_new)
	private void newNotice(View view){
		goNewNoticeActivity();
	}
	
	/**
	 * 启动发布通报Activity
	 */
	private void goNewNoticeActivity(){
		// Started with request code 273. onActivityResult reloads when that code returns with
		// result 274.
		Intent intent = new Intent(nActivity, NewNoticeActivity.class);
		//通过响应码来启动其结果
		startActivityForResult(intent, 273);
	}
	
	/**
	 * 启动通告邮箱Activity
	 * @param type 通告邮箱的类型
	 */
	private void goNoticeBoxActivity(String type){
		Intent intent = new Intent(nActivity, NoticeBoxActivity.class);
		intent.putExtra("type", type);
		startActivity(intent);
	}
	
	/**
	 * 处理Activity间传递的相关结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//进入到发布动态请求响应
		//动态发布成功标志
		if (requestCode == 273 && resultCode == 274) {
			//重新刷新获取服务器数据
			beginTask();
		} 
		// For 275 with result 276, the returned extras must hold a boolean "flag", and true
		// triggers a reload.
		if (requestCode == 275 && resultCode == 276) {
			boolean isDel = data.getExtras().getBoolean("flag");
			if (isDel) {
				//重新刷新获取服务器数据
				beginTask();
			}
			
		}
	}
		
	/**
	 * 获取noticeAdapter
	 * @return noticeAdapter 消息适配器
	 */
	public static NoticeAdapter getNoticeAdapter(){
		// Returns null before the first successful load and after onDestroy has cleared it.
		return noticeAdapter;
	}
	
	/**
	 * 获取外发消息项集合
	 * @return outNoticeItems 外发消息项集合
	 */
	public static List<NoticeItem> getOutNoticeItems(){
		return outNoticeItems;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//释放静态引用，免得留住已销毁的Activity和Fragment
		if (nFragment == this) {
			nFragment = null;
			nActivity = null;
			noticeAdapter = null;
		}
	}
	
	/**
	 * 获取所属Activity实例对象
	 * @return nActivity 所属Activity
	 */
	public static FragmentActivity getActivityInstance(){
		return nActivity;
	}
	
	/**
	 * 获取NoticeFragment实例对象
	 * @return nFragment 所属Fragment
	 */
	public static Fragment getFragmentInstance(){
		return nFragment;
	}
}
