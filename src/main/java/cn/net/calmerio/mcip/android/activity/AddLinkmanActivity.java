/*
 * Lets the user confirm a set of group members passed in under "choosedPeople". It builds one list
 * row per member, marks every member chosen once the list has rows, and tracks toggles through the
 * adapter callback while the button shows the running count. Confirming returns the chosen set
 * with result code 262. Adding more opens ChooseGroupActivity with request 259 and, if that
 * returns 261, forwards its result and closes. The Handler ties the steps together: initData posts
 * message 257 so that initView runs only after the adapter is in place.
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.LinkmanAdapter;
import cn.net.calmerio.mcip.android.entity.GroupMember;
import cn.net.calmerio.mcip.android.entity.LinkmanItem;

import com.thuongnh.zprogresshud.ZProgressHUD;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 添加联系人Activity
 */
@ContentView(R.layout.activity_add_linkman)
public class AddLinkmanActivity extends BaseActivity implements LinkmanAdapter.Callback {

	private static final String TAG = AddLinkmanActivity.class.getSimpleName();

	// 显示联系人
	@ViewInject(R.id.listview_choosed_linkman)
	private ListView listView;
	// 确定按钮
	@ViewInject(R.id.btn_choose_linkman)
	private Button btnChoosedSure;
	// 联系人总数目
	private int totalNum = 0;
	// 转换进度框
	private ZProgressHUD progressHUD;
	// 消息处理
	private Handler handler;
	// 装载所有待选人(源数据)
	Set<GroupMember> groupMembers;
	// 装载所选人内容
	List<LinkmanItem> groupMemberItems;
	// 装载被选择的成员
	private Set<GroupMember> choosedMembers = new HashSet<GroupMember>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Precondition: the caller must put a HashSet under this key, because handleInfos iterates
		// it to build the rows.
		groupMembers = (HashSet<GroupMember>) bundle.getSerializable("choosedPeople");
		beginTask();
	}

	// 开始初始化任务
	@SuppressLint("HandlerLeak")
	private void beginTask() {
		progressHUD = ZProgressHUD.getInstance(this);
		progressHUD.show();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 257 is the only code sent in this class. Either code applies the full selection
				// and hides the progress box.
				if (msg.what == 258 || msg.what == 257) {
					initView();
					progressHUD.dismiss();
				}
			};
		};
		initData();
	}

	private void initView() {
		// 默认进来是全选的样式和结果
		chooseAll();
		btnChoosedSure.setText("确定(" + totalNum + ")");
	}

	/**
	 * 处理成员信息
	 */
	private void initData() {
		// The adapter receives this activity as its Callback, so row clicks reach
		// onChoiceViewClick.
		Message msg = handler.obtainMessage();
		handleInfos();
		listView.setAdapter(new LinkmanAdapter(this, groupMemberItems, 4, this));
		msg.what = 257;
		// 待列表排出各行后再勾选
		listView.post(() -> handler.sendMessage(msg));
	}

	/**
	 * 处理团队群成员
	 */
	private void handleInfos() {
		// Row order follows the HashSet's iteration order, not the order the caller added members.
		groupMemberItems = new ArrayList<LinkmanItem>();
		for (GroupMember groupMember : groupMembers) {
			LinkmanItem linkmanItem = new LinkmanItem();
			linkmanItem.setUname(groupMember.getUname());
			linkmanItem.setUserid(groupMember.getUserid());
			linkmanItem.setUpic(groupMember.getUpic());
			// 设置复选框出现
			linkmanItem.setlShowSelectIcon(View.VISIBLE);
			// 设置头像
			linkmanItem.setlAvatarIcon(R.drawable.head);
			// 设置名称颜色
			linkmanItem.setlNameColor(getResources().getColor(R.color.deep_black));
			// 设置群主或成员标识隐藏
			linkmanItem.setlShowIdentity(View.GONE);
			// 设置下一步图标隐藏
			linkmanItem.setlShowRightArrow(View.GONE);

			groupMemberItems.add(linkmanItem);
		}
	}

	/**
	 * 更改选人按钮与结果
	 */
	private void chooseAll() {
		// Only the rows currently present as list children get their checkbox set, while
		// choosedMembers takes every member. For example, with 30 members and 8 rows on screen, 8
		// boxes are checked and totalNum becomes 30.
		totalNum = groupMembers.size();
		for (int i = 0; i < listView.getChildCount(); i++) {
			((CheckBox) listView.getChildAt(i).findViewById(R.id.checkbox_linkman_choose)).setChecked(true);
		}
		choosedMembers.clear();
		choosedMembers.addAll(groupMembers);
	}

	/**
	 * 添加更多联系人
	 */
	@Event(R.id.btn_add_new_linkman)
	private void onAddNewLinkmanClick(View v) {
		goChooseGroupActivity();
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	@Event(R.id.imageBack)
	private void onBackClick(View v) {
		finish();
	}

	/**
	 * 确定所选联系人
	 * 
	 * @param v
	 */
	@Event(R.id.btn_choose_linkman)
	private void onChoosedSure(View v) {
		// A count of zero shows a toast and keeps the screen open instead of returning an empty
		// set.
		if (totalNum > 0) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("choosedMembers", (Serializable) choosedMembers);
			// Reuses the launching intent, so its original extras travel back together with
			// choosedMembers.
			Intent intent = getIntent().putExtras(bundle);
			setResult(262, intent);
			finish();
		} else {
			Toast.makeText(x.app(), "请选择联系人", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 跳转ChooseGroupActivity
	 */
	private void goChooseGroupActivity() {
		Intent intent = new Intent(this, ChooseGroupActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("activityFlag", 5);
		intent.putExtras(bundle);
		// Request code 259 is matched in onActivityResult.
		startActivityForResult(intent, 259);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 261 from the chooser is forwarded, and it closes this screen too. Any other
		// code leaves the screen open with the current selection.
		if (requestCode == 259) {
			if (resultCode == 261) {
				setResult(resultCode, data);
				finish();
			}
		}
	}

	@Override
	public void onChoiceViewClick(View v) {
		// Each row view's tag must hold its GroupMember. Set membership, and therefore GroupMember
		// equality, decides whether a click adds or removes.
		GroupMember member = (GroupMember) v.getTag();
		Log.i(TAG, "cesh:" + member.getUname() + "\t" + member.getUpic() + "\t" + member.getUserid());
		if (choosedMembers.contains(member)) {
			choosedMembers.remove(member);
			totalNum--;
		} else {
			choosedMembers.add(member);
			totalNum++;
		}
		// Keeps the button label at zero or above if the count and the set ever disagree.
		if (totalNum < 0) {
			totalNum = 0;
		}
		btnChoosedSure.setText("确定(" + totalNum + ")");
	}
}
