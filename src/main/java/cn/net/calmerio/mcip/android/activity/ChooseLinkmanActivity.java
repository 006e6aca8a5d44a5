/*
 * Shows the members of one group passed in the intent, lets the user tick members, and returns the
 * ticked set. The member list is built locally from the GroupItem extra with no network call, and
 * the adapter is set at once. The ready message is only sent after the list view has laid out its
 * rows, so the handler can tick row checkboxes when the whole group arrived already selected. Each
 * tick or untick updates choosedMembers and the count on the confirm button.
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.LinkmanAdapter;
import cn.net.calmerio.mcip.android.entity.GroupItem;
import cn.net.calmerio.mcip.android.entity.GroupMember;
import cn.net.calmerio.mcip.android.entity.LinkmanItem;
import cn.net.calmerio.mcip.android.view.ListViewForScrollView;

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
 * 选择联系人
 */
@ContentView(R.layout.activity_choose_linkman)
public class ChooseLinkmanActivity extends BaseActivity implements LinkmanAdapter.Callback {
    @ViewInject(R.id.btn_choose_linkman)
    private Button btnChooseLinkman;//选择分组
    @ViewInject(R.id.listview_choose_linkman_group_member)
    private ListViewForScrollView groupMemberListView;//群组成员列表
    @ViewInject(R.id.textTitle)
    private TextView textTitle;//标题

    /**
     * Display rows built from groupItem's members, in the same order.
     */
    private List<LinkmanItem> groupMemberItems;
    private GroupItem groupItem;
    private Handler handler;
    private ZProgressHUD progressHUD;

    /**
     * Members ticked so far; chooseAll replaces its contents with the group's full member list.
     */
    private Set<GroupMember> choosedMembers = new HashSet<GroupMember>();

    /**
     * True when the caller already ticked this whole group, which makes initView select every
     * member.
     */
    private boolean flag;
    private int totalNum = 0;
    private int activityFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获得传过来的显示组员的数据
        groupItem = (GroupItem) getIntent().getExtras().get("groupItem");
        flag = getIntent().getExtras().getBoolean("flag");
        activityFlag = getIntent().getExtras().getInt("activityFlag");
        textTitle.setText(groupItem.getGname());
        beginTask();
    }

    /**
     * 初始化数据
     */
    @SuppressLint("HandlerLeak")
    private void beginTask() {
        // The handler must exist before getMygroupMembers runs, because that method obtains its
        // message from it.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 258 || msg.what == 257) {
                    initView();
                    progressHUD.dismiss();
                }
            }
        };
        getMygroupMembers();
        // The HUD is created after the list is set but before the posted message is handled, since
        // that message only runs on a later pass of the main loop, so dismiss in the handler finds
        // it set.
        progressHUD = ZProgressHUD.getInstance(this);
        progressHUD.show();
    }

    private void initView() {
        if (flag) {
            //全选一个组
            chooseAll();
        }
        btnChooseLinkman.setText("确定(" + totalNum + ")");
    }

    private void chooseAll() {
        CheckBox checkBox;
        // The count is taken from the rows the list view currently holds as children, and only
        // those rows' checkboxes are ticked, while the set below is filled from the group itself.
        totalNum = groupMemberListView.getChildCount();
        for (int i = 0; i < totalNum; i++) {
            checkBox = (CheckBox) groupMemberListView.getChildAt(i).findViewById(R.id.checkbox_linkman_choose);
            checkBox.setChecked(flag);
        }
        choosedMembers.clear();
        choosedMembers.addAll(groupItem.getMembers());
    }

    /**
     * 从传过来的组里读取组员展示
     */
    private void getMygroupMembers() {
        Message msg = handler.obtainMessage();
        handleInfos();
        // Mode 4 and this activity as Callback go to the adapter, which calls onChoiceViewClick
        // with a view tagged by a GroupMember.
        groupMemberListView.setAdapter(new LinkmanAdapter(this, groupMemberItems, 4, this));
        msg.what = 257;
        // 待列表排出各行后再勾选
        groupMemberListView.post(() -> handler.sendMessage(msg));
    }

    private void handleInfos() {
        groupMemberItems = new ArrayList<LinkmanItem>();
        LinkmanItem linkmanItem;
        for (GroupMember member : groupItem.getMembers()) {
            linkmanItem = new LinkmanItem();
            linkmanItem.setUname(member.getUname());
            linkmanItem.setUserid(member.getUserid());
            linkmanItem.setUpic(member.getUpic());
            // Each row shows a select box and the default head image, with the identity mark and
            // right arrow hidden.
            linkmanItem.setlShowSelectIcon(View.VISIBLE);
            linkmanItem.setlAvatarIcon(R.drawable.head);
            linkmanItem.setlNameColor(getResources().getColor(R.color.deep_black));
            linkmanItem.setlShowIdentity(View.GONE);
            linkmanItem.setlShowRightArrow(View.GONE);
            groupMemberItems.add(linkmanItem);
        }
    }

    /**
     * 选择接口回调
     */
    @Override
    public void onChoiceViewClick(View v) {
        GroupMember groupMember = (GroupMember) v.getTag();
        if (choosedMembers.contains(groupMember)) {
            choosedMembers.remove(groupMember);
            // Unlike the group screen, each tick here counts exactly one person.
            totalNum--;
        } else {
            choosedMembers.add(groupMember);
            totalNum++;
        }
        if (totalNum < 0) {
            totalNum = 0;
        }
        btnChooseLinkman.setText("确定(" + totalNum + ")");
    }

    /**
     * 图片回退，关闭本页面 
     * @param view
     */
    @Event(R.id.textTitleLeftImg)
    private void onBackClick(View view) {
        this.finish();
    }

    /**
     * 选择联系人完成，将所选联系人放进intent->extras传达到联系人页面
     * @param view
     */
    @Event(R.id.btn_choose_linkman)
    private void onChoosedSrue(View view) {
        if (totalNum > 0) {
            // Example: with activityFlag 5 the code becomes 261, the same code the group screen
            // uses for its own result; any other flag gives 260, and ChooseGroupActivity forwards
            // either code unchanged.
            int resultCode = 260;
            Bundle bundle = new Bundle();
            bundle.putSerializable("choosedMembers", (Serializable) choosedMembers);
            Intent intent = getIntent().putExtras(bundle);
            if (activityFlag == 5) {
                resultCode = 261;
            }
            setResult(resultCode, intent);
            finish();
        } else {
            Toast.makeText(x.app(), "请选择联系人", Toast.LENGTH_SHORT).show();
        }
    }
}
