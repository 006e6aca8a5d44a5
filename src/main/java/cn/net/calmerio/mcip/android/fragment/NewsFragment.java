/*
 * Shows the user's followed news modules as tabs with one news list per module, or a no-follow
 * panel when there are none. On view creation it checks connectivity and either opens
 * ErrorActivity or runs beginTask. beginTask shows a progress HUD, creates the handler and posts
 * the rpc request. The callback's onFinished parses and normalizes the reply into newsResults
 * before posting 257 or 258. The handler then either builds the pager through initView or just
 * dismisses the HUD. Returning from label management reruns beginTask, so the whole load, HUD
 * included, repeats.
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
import android.widget.RelativeLayout;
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
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_news)
public class NewsFragment extends BaseFragment {

    private static final String TAG = NewsFragment.class.getSimpleName();

    /**
     * Request code for label management; onActivityResult reloads on this code whatever the result
     * code.
     */
    private static final int REQUESTCODE_LABEL_MANAGE = 1;

    @ViewInject(R.id.indicator_fragment_news)
    private TabPageIndicator tabPageIndicator;
    @ViewInject(R.id.viewpager_fragment_news_content)
    private ViewPager viewPager;
    @ViewInject(R.id.layout_fragment_no_follow)
    private RelativeLayout layout_fragment_no_follow;
    private MyFragmentAdapter myFragmentAdapter;
    private List<Fragment> fragments;
    private Handler handler;
    private ZProgressHUD progressHUD;

    /**
     * Filled by parseJson on the network callback path and read by initView once the handler
     * receives 257.
     */
    private List<NewsResult> newsResults;
    private RequestParams params = null;

    /**
     * Activity captured at view creation and used for the network check, the HUD and both intents.
     */
    private Activity nActivity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nActivity = getActivity();
        if (NetworkKit.isNetworkConnected(nActivity)) {
            beginTask();
        } else {
            goErrorActivity();
        }
    }

    @SuppressLint("HandlerLeak")
    private void beginTask() {
        progressHUD = ZProgressHUD.getInstance(nActivity);
        progressHUD.show();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (getActivity() == null) return;    // 答复到达前已离开页面：不再更新视图
                // The HUD is dismissed for both codes; on failure, whatever pager or empty state
                // was showing stays as it was.
                if (msg.what == 257) {
                    initView();
                    progressHUD.dismiss();
                } else {
                    progressHUD.dismiss();
                }

            }
        };
        getNews();
    }

    /**
     * titles and fragments grow in the same order, so the adapter pairs the title of tab i with
     * the list of module i.
     */
    private void initView() {
        List<String> titles = new ArrayList<>();
        fragments = new ArrayList<>();
        if(newsResults.size()!=0){
            viewPager.setVisibility(View.VISIBLE);
            layout_fragment_no_follow.setVisibility(View.GONE);
            for (NewsResult newsResult : newsResults) {
                titles.add(newsResult.getModulename());
                fragments.add(new NewsListFragment(3, newsResult.getNews()));
            }
            tabPageIndicator.setVisibility(View.VISIBLE);
            myFragmentAdapter = new MyFragmentAdapter(getChildFragmentManager(), fragments, titles);
            viewPager.setAdapter(myFragmentAdapter);
            // The indicator style is applied before the indicator is bound to the pager.
            tabPageIndicator.setThemAttr(R.attr.NewsTabPageIndicatorStyle);
            tabPageIndicator.setViewPager(viewPager);

        } else {
            viewPager.setVisibility(View.GONE);
            layout_fragment_no_follow.setVisibility(View.VISIBLE);
            tabPageIndicator.setVisibility(View.GONE);
        }

    }

    private void setPostRequestInfo() {
        params = new RequestParams("http://203.0.113.10/mcip/rest/post");
        params.addHeader("userid", BaseData.getUserid());
        params.addHeader("token", BaseData.getToken());
        params.addBodyParameter("path", "rpc/get_my_news");
        // _type becomes 1 and _uid becomes the user id, so user u42 gives
        // {"_mtype":"1","_userid":"u42"}. Neither key contains a placeholder, so both keys survive
        // the replacement unchanged.
        String data = "{\"_mtype\":\"_type\",\"_userid\":\"_uid\"}";
        data = data.replace("_type", "1").replace("_uid", BaseData.getUserid());
        params.addBodyParameter("data", data);

    }

    private void getNews() {
        setPostRequestInfo();
        x.http().post(params, new Callback.CommonCallback<String>() {

            private String result = null;
            private boolean isSuccess = false;

            @Override
            public void onSuccess(String result) {
                this.result = result;
                this.isSuccess = true;
                Log.e(TAG, "通信结果：" + result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
                Toast.makeText(x.app(), "error：" + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {
                Message msg = handler.obtainMessage();
                if (isSuccess) {
                    // handleNews runs before the message is posted, so newsResults is parsed and
                    // normalized by the time the handler calls initView.
                    handleNews(result);
                    msg.what = 257;
                } else {
                    msg.what = 258;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Expects an object whose data field is an array of NewsResult objects; newsResults ends up
     * holding the list that parseArray returns.
     */
    private void parseJson(String jsonString) {
        newsResults = new ArrayList<>();
        String json = JSONObject.parseObject(jsonString).getString("data");
        newsResults = JSON.parseArray(json, NewsResult.class);

    }

    /**
     * Each item gets its module's id and name copied onto it. Its ntime is rewritten from the
     * yyyy-MM-dd'T'HH:mm:ss form to the shorter MM-dd HH:mm form.
     */
    private void handleNews(String result) {
        parseJson(result);
        for (NewsResult nr : newsResults) {
            List<NewsItem> newsItems = nr.getNews();
            for (NewsItem item : newsItems) {
                item.setModuleid(nr.getModuleid());
                item.setModulename(nr.getModulename());
                item.setNtime(MyDateKit.parseToStr(item.getNtime(), "yyyy-MM-dd'T'HH:mm:ss", "MM-dd HH:mm"));
            }
        }
    }

    @Event(R.id.btn_fragment_news_label_management)
    private void addNewsType(View v) {
        goLabelManagementActivity();
    }
    private void goLabelManagementActivity(){
        Intent intent = new Intent(nActivity,LabelManagementActivity.class);
        // Opens label management in non-campus mode; the request code routes the return to
        // onActivityResult.
        intent.putExtra("isCampusNews",false);
        startActivityForResult(intent,REQUESTCODE_LABEL_MANAGE);
    }

    private void goErrorActivity() {
        Intent intent = new Intent(nActivity,ErrorActivity.class);
        // Launched as a new task; no load is started on this path, so the pager is never set up.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code, cancel included, triggers a full reload with a fresh HUD and request.
        switch (requestCode){
            case REQUESTCODE_LABEL_MANAGE:
                beginTask();
                break;
        }
    }

    /**
     * Only delegates; showing the fragment again does not reload the news.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
