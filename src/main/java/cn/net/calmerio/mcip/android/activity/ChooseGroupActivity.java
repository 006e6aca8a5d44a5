/*
 * Lets the user pick whole contact groups, or open one group to pick members, and returns the
 * choice to the screen that launched it. On create it shows a progress HUD and posts a
 * get_my_groups request through xUtils. Whether the reply comes from cache or network, the request
 * ends in onFinished, which parses the reply on success and then messages the handler, so the list
 * is built and the HUD dismissed on the main thread. Ticking groups keeps choosedGroups and a
 * running member total on the confirm button. Confirming returns the chosen groups with code 261,
 * while results from the member screen are passed straight through.
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.LinkmanAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.GroupItem;
import cn.net.calmerio.mcip.android.view.ListViewForScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 选择群组
 */
@ContentView(R.layout.activity_choose_group)
public class ChooseGroupActivity extends BaseActivity implements LinkmanAdapter.Callback {

    @ViewInject(R.id.btn_choose_linkman)
    private Button btnChooseLinkman;//选择分组
    @ViewInject(R.id.listview_choose_linkman_mygroup)
    private ListViewForScrollView listviewMygroup;//群组列表
    @ViewInject(R.id.text_choose_group_default)
    private TextView textDefault;//默认显示
    @ViewInject(R.id.srollview_choose_linkman)
    private ScrollView scrollView;

    /**
     * Starts as an empty list and is replaced by the parsed reply, so a failed or data-less
     * request leaves it empty and initView shows the default text.
     */
    private List<GroupItem> groupItems = new ArrayList<GroupItem>();
    /**
     * Groups ticked in the list; contains and remove here depend on GroupItem's equals and
     * hashCode.
     */
    private Set<GroupItem> choosedGroups = new HashSet<GroupItem>();
    private final static String TAG = ChooseGroupActivity.class.getSimpleName();

    private RequestParams params;
    private ZProgressHUD progressHUD;
    private Handler handler;
    /**
     * Member count per group id, built from the reply; onChoiceViewClick adds or subtracts these
     * counts, so it must be filled before any group can be ticked.
     */
    private Map<Long, Integer> groupMemberNum;

    private int activityFlag;
    /**
     * Sum of the member counts of the ticked groups; the confirm button only returns a result
     * while this is above zero.
     */
    private int totalNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws; the value is only forwarded to the member screen.
        activityFlag = getIntent().getExtras().getInt("activityFlag");
        beginTask();
    }

    /**
     * 初始化数据
     */
    @SuppressLint("HandlerLeak")
    private void beginTask() {
        progressHUD = ZProgressHUD.getInstance(this);
        progressHUD.show();
        // Both message codes rebuild the view, so a failed request still shows the empty-state
        // text, and the HUD is dismissed for any message.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 258 || msg.what == 257) {
                    initView();
                }
                progressHUD.dismiss();
            }

        };
        getMygroup();
    }

    private void initView() {
        if (!groupItems.isEmpty()) {
            textDefault.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            // This activity is passed as the adapter's Callback so the adapter can call
            // onChoiceViewClick with a view tagged by its GroupItem.
            listviewMygroup.setAdapter(new LinkmanAdapter(x.app(), groupItems, 3, this));
        } else {
            textDefault.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化http请求参数
     */
    private void setPostRequestInfo() {
        params = new RequestParams("http://203.0.113.10/mcip/rest/post");
        params.addHeader("userid", BaseData.getUserid());
        params.addHeader("token", BaseData.getToken());
        // The server call is chosen by the path body parameter; data is a JSON object whose
        // _userid holds the current user's id, filled in by replacing the _uid placeholder.
        params.addBodyParameter("path", "rpc/get_my_groups");
        String data = "{\"_userid\":\"_uid\"}".replace("_uid", BaseData.getUserid());
        params.addBodyParameter("data", data);
        // Replies may be served from the xUtils cache for up to 5000 ms.
        params.setCacheMaxAge(5000L);
    }

    /**
     * 获得所有的群组
     */
    private void getMygroup() {
        setPostRequestInfo();
        x.http().post(params, new org.xutils.common.Callback.CacheCallback<String>() {

            private String result = null;
            private boolean isSuccess = false;

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException ce) {
                Log.e(TAG, "http通信出错：" + ce.getLocalizedMessage());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
            }

            @Override
            public void onFinished() {
                // onFinished runs after success, error or cancel, so it is the one place that
                // reports back; parsing happens here and the view work is left to the handler.
                Message msg = handler.obtainMessage();
                if (isSuccess) {
                    handleInfos(result);
                    msg.what = 257;
                } else {
                    msg.what = 258;
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(String result) {
                if (result != null) this.result = result;    // 信任缓存时 result 为 null，结果已在 onCache 中
                this.isSuccess = true;
            }

            @Override
            public boolean onCache(String result) {
                this.result = result;
                this.isSuccess = true;
                return true;
            }

        });
    }

    @SuppressLint("UseSparseArrays")
    private void handleInfos(String response) {
        parseJson(response);
        // A fresh map on every reply, so counts from an earlier reply never linger.
        groupMemberNum = new HashMap<Long, Integer>();
        if (!groupItems.isEmpty()) {
            for (GroupItem groupItem : groupItems) {
                groupMemberNum.put(groupItem.getGroupid(), groupItem.getMembers().size());
            }
        }
    }

    /**
     * 解析JSON字符串
     * 
     * @param jsonString
     */
    private void parseJson(String jsonString) {
        JSONObject jsonObject = JSONObject.parseObject(jsonString);
        Log.i(TAG, jsonString);
        // Only the data field holds the group array; when it is absent the current groupItems list
        // is kept.
        String json = jsonObject.getString("data");
        if (json != null) {
            groupItems = JSON.parseArray(json, GroupItem.class);
        }
    }

    /**
     * 返回上一个界面
     * 
     * @param view
     */
    @Event(R.id.btnCancel)
    private void onCancelClick(View view) {
        this.finish();
    }

    /**
     * 群组选择完成
     * 
     * @param view
     */
    @Event(R.id.btn_choose_linkman)
    private void onChoosedSrue(View view) {
        if (totalNum > 0) {
            // The chosen set is attached to the launching intent itself and returned with code
            // 261.
            Intent intent = getIntent().putExtra("choosedGroup", (Serializable) choosedGroups);
            setResult(261, intent);
            finish();
        } else {
            Toast.makeText(x.app(), "请选择联系人", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 点击群组列表的某一项
     * 
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Event(value = R.id.listview_choose_linkman_mygroup, type = AdapterView.OnItemClickListener.class)
    private void onChooseGroupClick(AdapterView<?> parent, View view, int position, long id) {
        GroupItem groupItem = groupItems.get(position);
        // Tapping a row, rather than ticking it, opens the member picker for that group.
        goChooseLinkman(groupItem);
    }

    @Override
    public void onChoiceViewClick(View v) {
        GroupItem groupItem = (GroupItem) v.getTag();
        if (choosedGroups.contains(groupItem)) {
            choosedGroups.remove(groupItem);
            // Example: ticking a 3-member group and then a 5-member group gives 8; unticking the
            // first leaves 5.
            totalNum -= groupMemberNum.get(groupItem.getGroupid());
        } else {
            choosedGroups.add(groupItem);
            totalNum += groupMemberNum.get(groupItem.getGroupid());
        }
        // Keeps the total from going below zero, so the button never shows a negative count.
        if (totalNum < 0) {
            totalNum = 0;
        }
        btnChooseLinkman.setText("确定(" + totalNum + ")");
    }

    /**
     * 进入群组成员选择界面
     * 
     * @param groupItem
     */
    private void goChooseLinkman(GroupItem groupItem) {
        Intent intent = new Intent(this, ChooseLinkmanActivity.class);
        Bundle bundle = new Bundle();
        boolean flag = false;
        // Tells the member screen whether this group is already ticked, in which case it starts
        // with every member selected.
        if (choosedGroups.contains(groupItem)) {
            flag = true;
        }
        bundle.putBoolean("flag", flag);
        bundle.putInt("activityFlag", activityFlag);
        bundle.putSerializable("groupItem", groupItem);
        intent.putExtras(bundle);
        // Request code 259; onActivityResult does not check it.
        startActivityForResult(intent, 259);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_CANCELED) {
            return;    // 成员界面未选择即返回，留在群组选择
        }
        // Any other result, such as the member screen's 260 or 261, is passed on unchanged with
        // its intent and this screen closes too, so the caller receives the member choice
        // directly.
        setResult(resultCode, intent);
        finish();
    }
}
