/*
 * Loads the signed-in user's news from a POST endpoint and shows it as swipeable tabs in a
 * ViewPager under a tab indicator. onViewCreated checks the network and calls beginTask. beginTask
 * shows a progress HUD, creates the Handler and starts getNews. When the request finishes,
 * handleNews parses the reply and sorts the modules: two fixed id sets are merged into the first
 * two tabs, and every other module with news keeps its own tab. The callback then messages the
 * Handler, which runs initView. Returning from label management with request code 279 repeats the
 * whole cycle.
 */
package cn.net.calmerio.mcip.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.ErrorActivity;
import cn.net.calmerio.mcip.android.activity.LabelManagementActivity;
import cn.net.calmerio.mcip.android.adapter.MyFragmentAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.NewsItem;
import cn.net.calmerio.mcip.android.entity.result.NewsResult;
import cn.net.calmerio.mcip.android.kit.MyDateKit;
import cn.net.calmerio.mcip.android.kit.NetworkKit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 校园页面
 */
@ContentView(R.layout.fragment_campus)
public class CampusFragment extends BaseFragment {
    private static final String TAG = CampusFragment.class.getSimpleName();
    private Activity cActivity;

    @ViewInject(R.id.indicator_fragment_campus)
    private TabPageIndicator tabPageIndicator;

    @ViewInject(R.id.viewpager_fragment_campus_content)
    private ViewPager viewPager;

    /**
     * initView clears and refills this same list instance, which the adapter was built with, so
     * notifyDataSetChanged on a later load sees the new fragments.
     */
    private List<Fragment> fragments = new ArrayList<>();    // 装载各个NewsFragment
    private List<String> titles = new ArrayList<>();
    private MyFragmentAdapter myFragmentAdapter;

    private ZProgressHUD progressHUD;
    private Handler handler;

    private RequestParams params = null;
    /**
     * After handleNews, this holds only modules that had a non-null news list and whose id is in
     * neither fixed set; each one becomes its own tab.
     */
    private List<NewsResult> newsResults;

    /**
     * Module ids whose news is merged into the first tab; handleNews rebuilds the set on every
     * load.
     */
    private Set<Integer> campus;    // 校园动态的id集
    private List<NewsItem> campusNewsItems, partyNewsItems;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cActivity = getActivity();

        // Offline, the error screen opens and no request or HUD is started.
        if (NetworkKit.isNetworkConnected(cActivity)) beginTask(true);    // 网络
        else goErrorActivity();    // 无网络

    }

    @SuppressLint("HandlerLeak")
    private void beginTask(final boolean flag) {
        Log.i(TAG, "开始执行数据请求任务");
        progressHUD = ZProgressHUD.getInstance(cActivity);
        progressHUD.show();

        // The Handler must be assigned before getNews runs, because the request callback's
        // onFinished posts to this field; each call replaces it with a new one.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (getActivity() == null) return;    // 答复到达前已离开页面：不再更新视图
                if (msg.what == 257) {
                    // 第一个参数flag表示是否是第一次加载这个Fragment（之前的加载都失败时也是）
                    // 如果是第一次，就要初始化 Adapter 和 indicator
                    initView(flag);
                }
                progressHUD.dismiss();    // 258 为请求失败：没有新闻可显示
            }
        };

        getNews();                            // 执行请求消息的任务，需要加载所有新闻信息
    }

    /**
     * Rebuilds every tab from the lists left by handleNews. For example, one remaining module in
     * newsResults gives three tabs: the two fixed ones plus that module.
     */
    private void initView(boolean flag) {
        // 前两个标签固定为“学子家园”和“党建工作”，其余按模块逐个添加
        titles.clear();
        fragments.clear();
        titles.add("学子家园");
        titles.add("党建工作");
        fragments.add(new NewsListFragment(1, campusNewsItems));
        fragments.add(new NewsListFragment(2, partyNewsItems));

        // Tabs after the first two follow the server's module order, with the type 3 list
        // fragment.
        for (NewsResult result : newsResults) {
            titles.add(result.getModulename());
            fragments.add(new NewsListFragment(3, result.getNews()));
        }

        // A true flag creates the adapter and binds it to the indicator; a false flag assumes both
        // already exist and only refreshes them.
        if (flag) {
            // 初始化设置
            tabPageIndicator.setVisibility(View.VISIBLE);
            myFragmentAdapter = new MyFragmentAdapter(getChildFragmentManager(), fragments, titles);
            viewPager.setAdapter(myFragmentAdapter);
            tabPageIndicator.setThemAttr(R.attr.NewsTabPageIndicatorStyle);
            tabPageIndicator.setViewPager(viewPager);
        } else {
            tabPageIndicator.notifyDataSetChanged();
            myFragmentAdapter.notifyDataSetChanged();
        }
    }

    private void setPostRequestInfo() {
        // 设置请求数据，需要POST
        // 请求网址
        params = new RequestParams("http://203.0.113.10/mcip/rest/post");
        // 增加请求头
        params.addHeader("userid", BaseData.getUserid());
        params.addHeader("token", BaseData.getToken());

        // 增加数据
        params.addBodyParameter("path", "rpc/get_my_news");

        String jsonType = "{\"_mtype\":\"_type\",\"_userid\":\"_uid\"}";
        // Placeholders in the template are swapped in order: "_type" becomes "0", then "_uid"
        // becomes the user id. With user id 42, the data parameter is
        // {"_mtype":"0","_userid":"42"}.
        params.addBodyParameter("data", jsonType.replace("_type", "0").replace("_uid", BaseData.getUserid()));
    }

    private void getNews() {
        setPostRequestInfo();

        // 发送请求
        x.http().post(params, new Callback.CommonCallback<String>() {

            // These fields are per request, because each getNews call creates a new callback
            // object. onFinished reads them after onSuccess, onError or onCancelled.
            private String result = null;
            private boolean isSuccess = false;

            @Override
            public void onSuccess(String s) {
                result = s;
                isSuccess = true;
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // isSuccess stays false here, so onFinished sends the failure message 258 and the
                // tabs are not rebuilt.
                Toast.makeText(x.app(), "error：" + throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            // The handling and the message decision are done here, so the HUD is always dismissed,
            // whether the request succeeded, failed or was cancelled.
            @Override
            public void onFinished() {
                Message msg = handler.obtainMessage();
                if (isSuccess) {
                    handleNews(result);
                    msg.what = 257;
                } else msg.what = 258;

                handler.sendMessage(msg);
            }
        });
    }

    /**
     * The reply's "data" field is read as a JSON string and parsed as an array of NewsResult. Any
     * earlier list is replaced.
     */
    private void parseJson(String json) {
        newsResults = new ArrayList<>();
        // 解析Json最外层
        String res = JSONObject.parseObject(json).getString("data");

        // 逐次解析
        newsResults = JSON.parseArray(res, NewsResult.class);
        Log.i(TAG, newsResults.toString());
    }

    /**
     * Modules are routed by id. For example, a reply with modules 8, 26 and 40 sends module 8's
     * items to campusNewsItems and module 26's items to partyNewsItems, removing both from
     * newsResults. Module 40 stays and becomes its own tab.
     */
    private void handleNews(String json) {
        parseJson(json);

        campus = new HashSet<>();
        campus.add(8);
        campus.add(6);
        campus.add(7);
        campus.add(9);
        campus.add(25);

        campusNewsItems = new ArrayList<>();
        // 党建工作的id集
        Set<Integer> party = new HashSet<>();
        party.add(26);
        party.add(27);

        partyNewsItems = new ArrayList<>();

        // 将不同的新闻项合并
        Iterator<NewsResult> iterator = newsResults.iterator();
        List<NewsItem> items = new ArrayList<>();
        while (iterator.hasNext()) {
            NewsResult newsResult = iterator.next();
            items = newsResult.getNews();
            // 判断新闻是否为空，为空则删除该对象
            if (items == null) {
                // Removing through the iterator keeps the loop valid while it shortens
                // newsResults.
                iterator.remove();
                continue;
            }

            // 给时间格式化，给modulename填充
            for (NewsItem newsItem : items) {
                // Each item gets its module's id and name, so items merged into a fixed tab still
                // carry the module they came from.
                newsItem.setModuleid(newsResult.getModuleid());
                newsItem.setModulename(newsResult.getModulename());
                // Server times in the form yyyy-MM-dd'T'HH:mm:ss are rewritten as MM-dd HH:mm,
                // which drops the year and the seconds.
                newsItem.setNtime(MyDateKit.parseToStr(newsItem.getNtime(), "yyyy-MM-dd'T'HH:mm:ss", "MM-dd HH:mm"));
            }

            // 先判断是否是前两项，是就添加到对应表，不必添加fragment
            if (campus.contains(newsResult.getModuleid())) {
                campusNewsItems.addAll(items);
                iterator.remove();
                continue;
            } else if (party.contains(newsResult.getModuleid())) {
                partyNewsItems.addAll(items);
                iterator.remove();
                continue;
            }
        }
    }

    @Event(R.id.img_fragment_campus_add)
    private void addNewsType(View view) {
        goLabelManagementActivity();
    }

    private void goLabelManagementActivity() {
        Intent intent = new Intent(cActivity, LabelManagementActivity.class);
        // Request code 279 is matched in onActivityResult to reload the news.
        startActivityForResult(intent, 279);
    }

    private void goErrorActivity() {
        Intent intent = new Intent(cActivity, ErrorActivity.class);
        // Starting with FLAG_ACTIVITY_NEW_TASK puts the error screen in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code triggers a reload, including a cancel from label management.
        if (requestCode == 279) {
            // 从标签管理返回后重新加载新闻；首次加载失败过时还没有 Adapter，要初始化
            beginTask(myFragmentAdapter == null);
        }
    }
}
