/*
 * Shows the recipients of one notice and lets the user pick some of them and send those people a
 * reminder about it. The constructor supplies the display type, the recipient list and the notice
 * id, and initView builds the adapter from them. For type 0 it also shows the select-all row and
 * creates the selection set. The select-all toggle rebuilds that set from every list item, while
 * the adapter callback onChoiceViewClick adds or removes one member and updates the select-all
 * icon. onRemind joins the chosen ids, posts them, and creates the Handler that the request
 * callback later reports to.
 */
package cn.net.calmerio.mcip.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.LinkmanAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.GroupMember;
import cn.net.calmerio.mcip.android.entity.LinkmanItem;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.thuongnh.zprogresshud.ZProgressHUD;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 消息确认Fragment
 */
@ContentView(R.layout.fragment_notice_confirm)
public class NoticeConfirmFragment extends BaseFragment implements LinkmanAdapter.Callback{
	private static final String TAG = NoticeConfirmFragment.class.getSimpleName();
	@ViewInject(R.id.listview_notice_confirm_linkman)
	private ListView listViewLinkman;	//联系人列表
	@ViewInject(R.id.layout_notice_confirm_choice)
	private RelativeLayout layoutChoice;	//全选布局
	@ViewInject(R.id.text_notice_confirm_choice)
	private TextView textChoice;//全选
	private LinkmanAdapter linkmanAdapter;	//联系人适配器
	private Activity nCActivity;	//所属Activity
	private CheckBox checkBox;
	private Handler handler;	//处理执行结果	
	private RequestParams params;	//http请求参数
	private View view;
	private boolean isSelectAll = false;	//是否全选标识
	private final int ICON_SELECT = R.drawable.checked_blue;
	private final int ICON_UNSELECT = R.drawable.unselected;
	private int imgResource;
	/**
	 * A value of 1 hides the select-all row. A value of 0 shows it when there are recipients and
	 * creates choosedPeople. Any other value does neither.
	 */
	private int isConfirm;	//显示类型
	private List<LinkmanItem> linkmanItems;	//数据源
	/**
	 * Filled by the select-all toggle or by single taps, and read by onRemind to build the id
	 * list. It is created only in the isConfirm == 0 branch of initView.
	 */
	private Set<GroupMember> choosedPeople;	//选中集合
	private Long noticeid;
	private ZProgressHUD progressHUD;	//进度提示
	
	/**
	 * 构造函数
	 * @param isConfirm 消息传达类型
	 * @param linkmanItems  联系人所用数据源
	 * @param noticeid 消息id
	 */
	public NoticeConfirmFragment(int isConfirm, List<LinkmanItem> linkmanItems, Long noticeid){
		this.isConfirm = isConfirm;
		this.linkmanItems = linkmanItems;
		this.noticeid = noticeid;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The Activity is captured before initView runs so that later dialogs and the progress
		// indicator have a context.
		nCActivity = getActivity();
		super.onViewCreated(view, savedInstanceState);
		initView();
	}
	
	/**
	 *	根据消息传递类型来初始化视图内容
	 */
	private void initView(){
		//设置显示消息接收人适配器
		linkmanAdapter = new LinkmanAdapter(x.app(), linkmanItems, 4, this);
		if (isConfirm == 1){
			layoutChoice.setVisibility(View.GONE);
		}
		else if (isConfirm == 0){
			if (linkmanItems.size() > 0) {
				layoutChoice.setVisibility(View.VISIBLE);
			}
			// The set is created even when the list is empty, so onRemind then iterates nothing
			// and sends an empty id string.
			choosedPeople = new HashSet<GroupMember>();
		}
		//初始化联系人列表
		listViewLinkman.setAdapter(linkmanAdapter);
	}
	
	
	/**
	 * 事件响应：发送提醒
	 * @param view
	 */
	@SuppressLint("HandlerLeak") @Event(R.id.btn_remind)
	private void onRemind(View view){
		progressHUD = ZProgressHUD.getInstance(nCActivity);
		progressHUD.show();	
		// A new Handler is made on each tap, on the UI thread, so the dialog or toast it shows
		// runs there. It must exist before sendRemind's callback calls obtainMessage.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				progressHUD.dismiss();
				if (msg.what == 257) {
					new SweetAlertDialog(nCActivity, SweetAlertDialog.SUCCESS_TYPE)
					.setTitleText("提醒成功")
					.setConfirmText("OK")
					.show();
				} else if (msg.what == 258) {
					Toast.makeText(x.app(), "提醒失败，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Each id is followed by a semicolon, so members 7 and 9 give "7;9;" in HashSet iteration
		// order rather than list order. An empty set gives "".
		String nuserid = "";
		for (GroupMember gm : choosedPeople) {
			nuserid += gm.getUserid() + ";";
		}
		sendRemind(nuserid, noticeid);
	}
	
	/**
	 * 发送提醒
	 * @param nuserid 提醒人id
	 * @param noticeid 消息id
	 */
	private void sendRemind(String nuserid,final Long noticeid){
		params = new RequestParams("http://203.0.113.10/mcip/notice/noticeRemind");
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("nuserid", nuserid);
		params.addBodyParameter("noticeid", String.valueOf(noticeid));
		x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
			// These flags are per request: onSuccess sets them, and onFinished, which runs after
			// success, error or cancel, reads them.
			private boolean isSuccess = false;
			private String result = null;
			@Override
			public void onCancelled(org.xutils.common.Callback.CancelledException ce) {
				Log.e(TAG, "http通信取消：" + ce.getLocalizedMessage());
			}
			
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
			}
			
			@Override
			public void onFinished() {
				// Only success yields 257. Errors and cancels just log here and then reach the
				// user as 258, the failure toast.
				Message msg = handler.obtainMessage();
				Log.i(TAG, String.valueOf(result));
				if (isSuccess) {
					msg.what = 257;
				} else {
					msg.what = 258;
				}
				handler.sendMessage(msg);
			}
			
			@Override
			public void onSuccess(String result) {
				this.isSuccess = true;
				this.result = result;
			}
		});
	}
	
	@Event(R.id.layout_notice_confirm_choice)
	private void onSelectAll(View v){
		if (isSelectAll) {
			isSelectAll = false;
		} else {
			isSelectAll = true;
		}
		changeAllSelectState(isSelectAll);
	}
	
	/**
	 * 根据全选状态来设置联系人布局复选框状态
	 * @param flag 全选状态值 true:全选;false:全不选
	 */
	private void setSingleChoice(boolean flag){
		// getChildCount counts only the rows currently attached to the ListView, so only visible
		// rows have their checkbox changed here.
		for (int i = 0; i < listViewLinkman.getChildCount(); i ++) {
			view = listViewLinkman.getChildAt(i);
			checkBox = (CheckBox)view.findViewById(R.id.checkbox_linkman_choose);
			checkBox.setChecked(flag);
		}
	}
	
	//改变全选键的显示状态
	private void setAllChoice(int imgResource){
		Drawable drawable= getResources().getDrawable(imgResource);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());    //这一步必须要做,否则不会显示.
        textChoice.setCompoundDrawables(drawable, null, null, null);
	}
	
	/**
	 * 全选和全不选的切换
	 * @param isAll 全选状态值 true:全选;false:全不选
	 */
	private void changeAllSelectState(boolean isAll){
		//切换复选框显示状态
		if (isAll) {
			// The icon follows the new toggle value, and then the visible checkboxes and the
			// selection set are brought into line with it.
			this.imgResource = ICON_SELECT;
		} else {
			this.imgResource = ICON_UNSELECT;
		}
		setAllChoice(this.imgResource);
		//切换单个复选框状态
		setSingleChoice(isAll);
		//改变并集合中的数据
		setChoiceIndex(isAll);
	}
	
	/**
	 * 对选中联系人的记录集合进行操作
	 * @param isAll 全选状态值 true:全选;false:全不选
	 */
	private void setChoiceIndex(boolean isAll){
		// Select-all adds a fresh GroupMember built from each item's userid and upic. Whether a
		// member already chosen by a tap is then counted once depends on GroupMember's equals and
		// hashCode.
		if (isAll) {
			for (int i = 0; i < linkmanItems.size(); i++) {
				GroupMember groupMember = new GroupMember();
				groupMember.setUserid(linkmanItems.get(i).getUserid());
				groupMember.setUpic(linkmanItems.get(i).getUpic());
				choosedPeople.add(groupMember);
			}
		} else {
			choosedPeople.clear();
		}	
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 实现接口的回调，处理其点击事件
	 */
	@Override
	public void onChoiceViewClick(View view) {
		//得到其绑定的选择人信息
		GroupMember groupMember = (GroupMember)view.getTag();
		//若选中集合中已经包含了该成员，则将其删除，否则添加
		if (choosedPeople.contains(groupMember)) {
			choosedPeople.remove(groupMember);
		} else {
			choosedPeople.add(groupMember);
		}
		// The select-all icon shows as selected only when the set size equals the list size, for
		// example 3 chosen of 3. isSelectAll itself is left unchanged.
		if (choosedPeople.size() != linkmanItems.size()){
			setAllChoice(ICON_UNSELECT);
		} else {
			setAllChoice(ICON_SELECT);
		}
	}
}
