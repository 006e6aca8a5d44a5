/*
 * Builds and posts a new notice from this screen. Three flags gate sending: flag[0] is set while
 * at least one receiver is chosen, flag[1] by the deadline picker callback, and flag[2] while the
 * content box is non-empty. Each change to a flag calls changeButtonState to restyle the send
 * button. Receivers and send time come back from child activities through onActivityResult. The
 * send-time and deadline choices are read back from their TextViews' text at send time. beginTask
 * creates the Handler before sendMsg starts the HTTP post, and the post's callback reports to that
 * Handler with what 257 (success) or 258 (error).
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.RecieverAvatarAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.GroupItem;
import cn.net.calmerio.mcip.android.entity.GroupMember;
import cn.net.calmerio.mcip.android.entity.RecieverAvatarItem;
import cn.net.calmerio.mcip.android.entity.result.BaseResult;
import cn.net.calmerio.mcip.android.kit.DateTimePickerDialogKit;
import cn.net.calmerio.mcip.android.kit.MyDateKit;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_new_notice)
public class NewNoticeActivity extends BaseActivity implements DateTimePickerDialogKit.ChooseDeadlineCallback {

	private static final String TAG = NewNoticeActivity.class.getSimpleName();
	
	/**
	 * Values that DateTimePickerDialogKit passes to choosed for confirm (-1) and cancel (-2).
	 */
	private static final int DATETIME_CHOISE = -1;
	private static final int DATETIME_UNCHOISE = -2;
	
	/**
	 * Labels shown in textRemindType; showPopupWindow compares against them to map the label to
	 * nRemindType "0" or "1".
	 */
	private static final String REMIND_IN_APP = "应用内";
	private static final String REMIND_IN_TEST = "测试";
	/**
	 * Placeholder texts; code compares the TextViews against them to tell "not chosen yet" from a
	 * real value.
	 */
	private static final String DEFAULT_DEADLINE = "请选择截止时间";
	private static final String DEFAULT_SEND_TIME = "立即发送";
	
	/**
	 * Sent as ntype for every notice posted from this screen.
	 */
	private static final String COMMON_NOTICE = "1";
	
	@ViewInject(R.id.btn_new_notice_send)
	private Button btnSend;
	
	@ViewInject(R.id.layout_new_notice)
	private LinearLayout layout;
	
	@ViewInject(R.id.text_new_notice_deadline)
	private TextView textDeadline;
	@ViewInject(R.id.text_new_notice_send_time)
	private TextView textSendTime;
	@ViewInject(R.id.text_new_notice_reciever_num)
	private TextView receieverNum;
	@ViewInject(R.id.text_new_notice_content)
	private EditText textContent;
	@ViewInject(R.id.text_new_notice_tip_type)
	private TextView textRemindType;
	@ViewInject(R.id.gridview_new_notice_reciever_avatar)
	private GridView gridView;
	
	private BaseResult result;
	private Handler handler;
	private ZProgressHUD progressHUD;
	private RecieverAvatarAdapter recieverAvatarAdapter;
	private List<RecieverAvatarItem> recieverAvatarItems;
	/**
	 * Every receiver currently chosen; being a HashSet, a member returned twice is kept once, as
	 * far as GroupMember equality allows.
	 */
	Set<GroupMember> totalGroupMembers = new HashSet<GroupMember>();
	
	private int keyboardHeight;
	private int minKeyboardHeight;
	private PopupWindow popupWindow;
	
	/**
	 * Send is allowed only when all three are true; index 0 means receivers chosen, index 1 means
	 * deadline chosen, index 2 means content is non-empty.
	 */
	boolean[] flag = new boolean[3];
	
	private String nRemindType = "0";//默认应用内提醒
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Dereferences layout, so the view must already be injected when this runs.
		adjustKeyboradHeight();
		//软键盘默认隐藏起来
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initView();
		initEvent();
	}
	
	private void initView() {
		recieverAvatarItems = new ArrayList<RecieverAvatarItem>();
		// Item with flag 2 and no avatar stays last in the grid; onActivityResult inserts receiver
		// avatars in front of it.
		recieverAvatarItems.add(new RecieverAvatarItem(2, null));
		
		recieverAvatarAdapter = new RecieverAvatarAdapter(
				x.app(),recieverAvatarItems);
		gridView.setAdapter(recieverAvatarAdapter);
		
		// totalGroupMembers is still empty here, so this starts with no count shown and flag[0]
		// false.
		if(totalGroupMembers.size() == 0){
			receieverNum.setText(null);
			flag[0] = false;
		}else{
			receieverNum.setText(new StringBuilder()
			.append(totalGroupMembers.size()).append("人").toString());
			flag[0] = true;
			}
		
		changeButtonState();
		
	}
	
	/**
	 * 返回
	 * @param view
	 */
	@Event(R.id.layout_new_notice_cancel)
	private void onCancelClick(View view){
		finish();
	}
	
	/**
	 * 发送公告
	 * @param view
	 */
	@Event(R.id.btn_new_notice_send)
	private void sendNotice(View view){
		if(flag[0] && flag[1] && flag[2]){
			String nUserid = "";
			for(GroupMember item : totalGroupMembers){
				// Joins ids with a trailing separator, e.g. members a and b give "a;b;", which the
				// next step trims to "a;b"; flag[0] guarantees the string is not empty.
				nUserid += item.getUserid()+";";
			}
			//处理list中userids，去除最后一个“;”
			nUserid = nUserid.substring(0,nUserid.length()-1);
			
			String nSendTime = textSendTime.getText().toString();
			// The placeholder still showing means no time was picked, so the current minute is
			// used instead.
			if(nSendTime.equals(DEFAULT_SEND_TIME)){
				//如果没有设置发送时间，系统时间为发送时间
				nSendTime = MyDateKit.getNowTime("yyyy-MM-dd HH:mm");
			}
			beginTask(nUserid,nSendTime);
		}else{
			Toast.makeText(x.app(), "请将信息补全完整", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 添加接收人
	 */
	@Event(R.id.btn_chat_group_activity_add)  
	private void chooseReciever(View view) {  
		// With receivers already chosen, the member editor opens with the current set; otherwise
		// group selection starts from scratch. Both use request code 259.
		if(totalGroupMembers.size() > 0){
			goAddGroupActivity();
		}else{
			goChooseGroupActivity();
		}
	}  
	
	/**
	 * 选择发送时间
	 * @param view
	 */
	@Event(R.id.relative_new_notice_send_time)
	private void chooseSendTime(View view){
		// Passes 0 when no time was set yet and 1 when one was, along with the current text.
		if(textSendTime.getText().toString().equals(DEFAULT_SEND_TIME)){
			//未设置过团队发送时间
			goChooseSendTimeActivity(0);
		}else{
			//之前设置过团队发送时间
			goChooseSendTimeActivity(1);
		}
	}
	
	/**
	 * 选择截止时间
	 * @param view
	 */
	@Event(R.id.relative_new_notice_choose_deadline)
	private void chooseDeadline(View view){
		String initDateTime = null;
		// Seeds the picker with the existing deadline if there is one, else the chosen send time,
		// else null.
		if(!textDeadline.getText().toString().equals(DEFAULT_DEADLINE)){
			//之前设置过截止时间
			initDateTime = textDeadline.getText().toString();
		}else{
			if(!textSendTime.getText().toString().equals(DEFAULT_SEND_TIME)){
				//如果设置了团队发送时间
				initDateTime = textSendTime.getText().toString();
			}
		}
		
		// The dialog writes into textDeadline and reports confirm or cancel back through choosed.
		DateTimePickerDialogKit dateTimePickerDialogKit = new DateTimePickerDialogKit(
				NewNoticeActivity.this, textDeadline, initDateTime,this);
		dateTimePickerDialogKit.dateTimePicKDialog();
	}
	
	/**
	 * 选择提醒类型
	 * @param view
	 */
	@Event(R.id.relative_new_notice_remind_type)
	private void chooseRemindType(View view){
		showPopupWindow();
	}
	
	/**
	 * 添加编辑框的事件监听
	 */
	private void initEvent(){
		textContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// All three callbacks recompute flag[2]; in beforeTextChanged s is the old text,
				// so the value from afterTextChanged is the one that stays.
				if(!TextUtils.isEmpty(s)){
					flag[2] = true;
				}else{
					flag[2] = false;
				}
				changeButtonState();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if(!TextUtils.isEmpty(s)){
					flag[2] = true;
				}else{
					flag[2] = false;
				}
				changeButtonState();
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!TextUtils.isEmpty(s)){
					flag[2] = true;
				}else{
					flag[2] = false;
				}
				changeButtonState();
			}
		});
	}
	
	/**
	 * 调整键盘弹出时的窗口大小
	 */
	private void adjustKeyboradHeight(){
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // r is the visible part of the window, and r.top is the status bar height.
                layout.getWindowVisibleDisplayFrame(r);
                //状态栏高度
                minKeyboardHeight  = r.top;
                //屏幕高度
                int screenHeight = layout.getRootView().getHeight();
                //根视图不可见部分的高度（虚拟键盘占用的高度）
                keyboardHeight = screenHeight - (r.bottom - r.top)-minKeyboardHeight;
                layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, screenHeight-keyboardHeight));
            }
        });
	}
	
	/**
	 * 屏幕弹出框
	 */
	@SuppressLint("InflateParams")
	private void showPopupWindow(){
		View contentView = LayoutInflater.from(x.app())
				.inflate(R.layout.notice_remind_type_popupwindow, null);
		RadioGroup radioGroup = (RadioGroup) contentView
				.findViewById(R.id.radiogroup_notice_remind_type_choice);
				LinearLayout linearLayout = (LinearLayout) contentView
						.findViewById(R.id.layout_remind_type_popupwindow);
		// Focusable, full-screen window; the inflated root layout acts as a backdrop whose click
		// closes it.
		popupWindow = new PopupWindow(contentView, 
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		popupWindow.setContentView(contentView);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		
		// Syncs the radio button and nRemindType with the current label. check() runs before the
		// listener is attached, so this preselection does not fire onCheckedChanged and close the
		// popup.
		if(textRemindType.getText().equals(REMIND_IN_APP)){
			//默认提醒是应用内提醒
			radioGroup.check(R.id.radiobtn_notice_remind_inapp);
			nRemindType = "0";
		}else if(textRemindType.getText().equals(REMIND_IN_TEST)){
			radioGroup.check(R.id.radiobtn_notice_remind_test);
			nRemindType = "1";
		}
		
		popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
		
		linearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hiddenPopupWindow();
			}
		});
		
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the in-app button is treated as the test option.
				if(checkedId == R.id.radiobtn_notice_remind_inapp){
					textRemindType.setText(REMIND_IN_APP);
					nRemindType = "0";
				}else{
					textRemindType.setText(REMIND_IN_TEST);
					nRemindType = "1";
				}
				hiddenPopupWindow();
				
			}
		});
	}
	
	private void hiddenPopupWindow(){
		// Only reached from the popup's own listeners, so popupWindow has been created by then.
		if(popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
	
	private void changeButtonState(){
		Log.i(TAG,flag[0]+"\t"+flag[1]+"\t"+flag[2]);
		if(flag[0] && flag[1] && flag[2]){
			btnSend.setBackgroundResource(R.drawable.sky_blue_circle_shape);
		}else{
			btnSend.setBackgroundResource(R.drawable.new_notice_send_button_bg);
		}
	}
	
	/**
	 * 转到ChooseGroupActivity
	 */
	private void goChooseGroupActivity(){
		// activityFlag 6 and request code 259 are read back in onActivityResult; results 261 and
		// 260 add to the receivers.
		Intent intent = new Intent(NewNoticeActivity.this,ChooseGroupActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("activityFlag", 6);
		intent.putExtras(bundle);
		startActivityForResult(intent,  259);
	}
	
	/**
	 *转到添加或删除人员界面 
	 */
	private void goAddGroupActivity(){
		Intent intent = new Intent(NewNoticeActivity.this,
				AddLinkmanActivity.class);
		Bundle bundle = new Bundle();
		// Passes the live set of receivers; the reply with result 262 and choosedMembers replaces
		// the whole set.
		bundle.putSerializable("choosedPeople", (Serializable)totalGroupMembers);
		intent.putExtras(bundle);
		startActivityForResult(intent, 259);
	}
	
	private void goChooseSendTimeActivity(int type){
		Intent intent = new Intent(NewNoticeActivity.this,
				ChooseSendTimeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putString("time", textSendTime.getText().toString());
		intent.putExtras(bundle);
		startActivityForResult(intent, 263);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result 264 carries the picked send time under "dateTime".
		if(requestCode == 263 && resultCode == 264){
			textSendTime.setText(intent.getExtras().getString("dateTime"));
		}else if(requestCode == 259){
			Set<GroupMember> groupMembers = new HashSet<GroupMember>();
			// Result 261 without members carries whole groups; each group's members are merged
			// into both the local set and totalGroupMembers.
			if(resultCode == 261 && !intent.hasExtra("choosedMembers")){
				Set<GroupItem> groupItems = (HashSet<GroupItem>) intent
						.getSerializableExtra("choosedGroup");
				for(GroupItem item : groupItems){
					groupMembers.addAll(item.getMembers());
					totalGroupMembers.addAll(groupMembers);
				}
			}else if(resultCode == 260 || resultCode == 261){
				groupMembers = (HashSet<GroupMember>) intent.getExtras()
						.getSerializable("choosedMembers");
				totalGroupMembers.addAll(groupMembers);
			}else if(resultCode == 262){
				groupMembers = (HashSet<GroupMember>) intent.getExtras()
						.getSerializable("choosedMembers");
				totalGroupMembers.clear();
				totalGroupMembers.addAll(groupMembers);
				recieverAvatarItems.clear();
				recieverAvatarItems.add(new RecieverAvatarItem(2, null));
			}
			
			//更新头像
			for(GroupMember item : groupMembers){
				if(recieverAvatarItems.size() >= 6){
					break;
				}
				RecieverAvatarItem recieverAvatarItem = new RecieverAvatarItem();
				recieverAvatarItem.setFlag(1);
				recieverAvatarItem.setAvatar(item.getUpic());
				recieverAvatarItems.add(recieverAvatarItems.size()-1, recieverAvatarItem);
			}
			
			updateRecieverAvatars();
		}
	}

	private void updateRecieverAvatars(){
		recieverAvatarAdapter.notifyDataSetChanged();
		// Same count logic as initView; it sets flag[0] from whether any receiver remains.
		if(totalGroupMembers.size() == 0){
			receieverNum.setText(null);
			flag[0] = false;
		}else{
			receieverNum.setText(new StringBuilder()
			.append(totalGroupMembers.size()).append("人").toString());
			flag[0] = true;
		}
		
		changeButtonState();
	}
	
	
	@SuppressLint("HandlerLeak")
	private void beginTask(String nUserid,String nSendTime){
		progressHUD = ZProgressHUD.getInstance(this);
		progressHUD.show();
		
		// Acts only on 257 and 258. A 258 error or a server code other than NOTICE_SEND_SUCCESS
		// shows a retry toast. Otherwise a success dialog appears, and its confirm returns result
		// 274 and closes this screen.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				if(msg.what == 258 || msg.what == 257){
					progressHUD.dismiss();
					if(msg.what == 258 || !BaseResult.NOTICE_SEND_SUCCESS.equals(result.getCode())){
						Toast.makeText(x.app(), "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT).show();
					}else{
						new SweetAlertDialog(NewNoticeActivity.this,SweetAlertDialog.SUCCESS_TYPE)
						.setTitleText("发送成功")
						.setConfirmText("OK")
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								setResult(274);
								finish();
							}
						}).show();
					}
				}
			}
		};
		
		// Both times are in minute precision, so appending ":59" turns HH:mm into HH:mm:59. The
		// deadline text is used as is, since flag[1] has confirmed a pick.
		sendMsg(nUserid, nSendTime+":59", textDeadline.getText().toString()+":59",
				textContent.getText().toString(), COMMON_NOTICE, nRemindType);
	}
	
	private void sendMsg(String nUserid,String nSendTime,String nDeadLine,
			String nContent,String nType,String nRemindType){
		RequestParams params = new RequestParams("http://203.0.113.10/mcip/notice/sendNotice");
		// Every request carries the stored user id and token as headers.
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		
		params.addBodyParameter("nuserid",nUserid);
		params.addBodyParameter("nsendtime",nSendTime);
		params.addBodyParameter("ndeadline",nDeadLine);
		params.addBodyParameter("ncontent",nContent);
		params.addBodyParameter("ntype",nType);
		params.addBodyParameter("nremindtype",nRemindType);
		
		Log.i(TAG, params.toJSONString());
		
		x.http().post(params, new CommonCallback<String>() {
			
			// Initialized when the callback is built, which needs handler to be non-null, so
			// beginTask assigns it before calling here. A what left at 0 (e.g. after onCancelled)
			// is ignored by the handler.
			Message msg = handler.obtainMessage();
			
			@Override
			public void onCancelled(CancelledException cex) {
				
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错："+ex.getLocalizedMessage());
				msg.what = 258;
				Toast.makeText(x.app(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinished() {
				// Runs after onSuccess or onError, so msg.what is already set to 257 or 258 when
				// it is delivered.
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(String response) {
				parseJson(response);
				msg.what = 257;
			}
			
		});
	}
	
	private void parseJson(String jsonString){
		// result is read by the handler only when what is 257.
		result = JSONObject.parseObject(jsonString, BaseResult.class);
	}
	
	/**
	 * 日期选择确定或取消回调函数
	 */
	@Override
	public void choosed(int whichButton) {
		Log.i(TAG, "日期选择："+whichButton);
		// Any value other than the two constants leaves flag[1] unchanged.
		if(whichButton == DATETIME_CHOISE){
			flag[1] = true;
		}else if(whichButton == DATETIME_UNCHOISE){
			flag[1] = false;
		}
		changeButtonState();
	}
}
