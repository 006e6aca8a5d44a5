/*
 * Builds the home screen. It sets the date, the rotated weekday and the avatar locally, then
 * fetches a summary from the main_page endpoint. The summary holds a pending-schedule count,
 * today's courses and news, and the request allows a five-second cache. When a network is present,
 * beginTask shows a HUD and creates a Handler. getHomePageInfo's callback then runs handleInfos to
 * filter courses and reformat news times, and messages the Handler so initView can fill both
 * lists. The avatar view is also kept in a static field so other code can reach it through
 * getHeadImg.
 */
package cn.net.calmerio.mcip.android.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.MyCodeActivity;
import cn.net.calmerio.mcip.android.activity.ScheduleAndTaskActivity;
import cn.net.calmerio.mcip.android.activity.WebViewActivity;
import cn.net.calmerio.mcip.android.adapter.CourseAdapter;
import cn.net.calmerio.mcip.android.adapter.NewsAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.CourseItem;
import cn.net.calmerio.mcip.android.entity.NewsItem;
import cn.net.calmerio.mcip.android.entity.WebInfo;
import cn.net.calmerio.mcip.android.entity.result.HomePageResult;
import cn.net.calmerio.mcip.android.kit.CommonKit;
import cn.net.calmerio.mcip.android.kit.FontsKit;
import cn.net.calmerio.mcip.android.kit.MyDateKit;
import cn.net.calmerio.mcip.android.kit.NetworkKit;
import cn.net.calmerio.mcip.android.view.CircleImageView;
import cn.net.calmerio.mcip.android.view.ListViewForScrollView;
import cn.net.calmerio.mcip.android.view.RotateTextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_home)
public class HomeFragment extends BaseFragment {
    private static final String TAG = HomeFragment.class.getSimpleName();

    // 控件
    @ViewInject(R.id.scrollview_home)
    private ScrollView scrollView;

    @ViewInject(R.id.textWeekDay)
    private RotateTextView textWeekDay;

    @ViewInject(R.id.textDate)
    private TextView textDate;

    @ViewInject(R.id.img_weather)
    private ImageView imgWeather;

    @ViewInject(R.id.textTemperature)
    private TextView textTemperature;

    @ViewInject(R.id.textSaying)
    private TextView textSaying;

    @ViewInject(R.id.textScheduleTip)
    private TextView textSchedule;

    @ViewInject(R.id.img_home_avatar)
    private CircleImageView imgHomeAvatar;

    @ViewInject(R.id.img_home_avatar)
    private CircleImageView circleImgAvatar;

    @ViewInject(R.id.listview_home_course)
    private ListViewForScrollView listViewCourse;

    @ViewInject(R.id.listview_home_news)
    private ListViewForScrollView listViewNews;

    // 供外部获取的头像控件
    private static CircleImageView imgHead;

    // 获取到的信息
    private HomePageResult homePageResult;
    /**
     * parseJson fills this list and the course list, handleInfos edits them, and initView reads
     * them.
     */
    private List<NewsItem> newsItems;
    private List<CourseItem> courseItems;

    // 辅助类
    private FragmentActivity mActivity;             // 上下文
    private ZProgressHUD progressHUD;
    private Handler handler;
    private RequestParams params;

    // 字体
    private static final String fontPath = "fonts/letter.otf";

    // 跳转
    private WebInfo webInfo;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mActivity = getActivity();
        // Date, weekday, avatar and click listeners are set up before the network check, so they
        // appear even offline. Offline, nothing is requested and the lists keep their layout
        // visibility.
        getWeekDay();
        initEvent();

        if (NetworkKit.isNetworkConnected(mActivity)) beginTask();    // 网络
    }

    @SuppressLint("HandlerLeak")
    private void beginTask() {
        // 异步任务
        progressHUD = ZProgressHUD.getInstance(mActivity);
        progressHUD.show();

        // 如果任务结束，就刷新获取到的信息
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 257) {
                    initView();
                    progressHUD.dismiss();
                } else progressHUD.dismiss();
            }
        };

        getHomePageInfo();
    }

    /**
     * Runs only after handleInfos, so homePageResult and both lists are set. A schedule count of 3
     * shows "您有3条待办事项", while zero leaves the layout text. An empty list leaves that list view's
     * visibility as the layout set it.
     */
    private void initView() {
        // 必须是请求到消息后才会执行这个方法，也就是从服务器获取消息以适配各个控件属性

        // 显示：待办日程数量
        if (homePageResult.getSchedule() > 0)
            textSchedule.setText("您有" + homePageResult.getSchedule() + "条待办事项");
        // 显示：课程
        if (!courseItems.isEmpty()) {
            listViewCourse.setVisibility(View.VISIBLE);
            listViewCourse.setAdapter(new CourseAdapter(x.app(), courseItems));
        }

        // 显示：新闻
        if (!newsItems.isEmpty()) {
            listViewNews.setVisibility(View.VISIBLE);
            listViewNews.setAdapter(new NewsAdapter(x.app(), newsItems));
        }

        // Called after the adapters are filled, so the screen stays at the top even after the
        // lists grow.
        setTop();
    }

    private void getWeekDay() {

        // 显示：日期、星期、头像
        String date = CommonKit.getMonth() + "/" + CommonKit.getDay() + "|";
        textDate.setText(date);

        // 显示：星期
        textWeekDay.setText(CommonKit.getWeekDay());
        // Turns the weekday text by 90 degrees, so it reads along the side of the date.
        textWeekDay.setDegrees(90);

        // 显示：字体
        FontsKit.getInstance().replaceFontFromAsset(textDate, fontPath);
        FontsKit.getInstance().replaceFontFromAsset(textWeekDay, fontPath);

        imgHomeAvatar.setImageBitmap(BaseData.getUpic());
        // This is what getHeadImg returns until this fragment is destroyed.
        imgHead = imgHomeAvatar;

        // 设置顶部
        setTop();
    }

    private void initEvent() {
        // 课程项点击事件
        listViewCourse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                goTaskActivity(position);
            }
        });

        // 新闻项点击事件
        listViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 打开内置浏览器
                webInfo = new WebInfo();
                webInfo.setTitle("新闻详情");
                // The clicked row's id, as the adapter reports it, is appended to the detail URL.
                webInfo.setUrl("http://203.0.113.10/mcip/detail/getNewsDetail/" + id);
                goWebViewActivity();
            }
        });
    }

    // 强制设置顶部位置
    private void setTop() {
        // Focus in touch mode must be enabled, or requestFocus has no effect on a touch device.
        // Focusing this top view keeps the scroll view at the top.
        textWeekDay.setFocusable(true);
        textWeekDay.setFocusableInTouchMode(true);
        textWeekDay.requestFocus();
    }


    private void setPostRequestInfo() {
        // 获取url所需要的信息
        // 设置请求数据，需要POST
        // 请求网址
        params = new RequestParams("http://203.0.113.10/mcip/rest/post");
        // 增加请求头
        params.addHeader("userid", BaseData.getUserid());
        params.addHeader("token", BaseData.getToken());
        // 增加数据
        params.addBodyParameter("path", "rpc/main_page");
        String jsonType = "{\"_userid\":\"_uid\"}";
        // With user id 42, the data parameter becomes {"_userid":"42"}.
        params.addBodyParameter("data", jsonType.replace("_uid", BaseData.getUserid()));


        // 自动使用缓存
        params.setCacheMaxAge(1000 * 5);
    }

    private void getHomePageInfo() {

        setPostRequestInfo();

        // 发送请求
        x.http().post(params, new Callback.CacheCallback<String>() {

            private String result = null;
            private boolean isSuccess = false;

            @Override
            public void onSuccess(String s) {
                if (s != null) result = s;    // 信任缓存时 s 为 null，结果已在 onCache 中
                isSuccess = true;
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                Log.e(TAG, "http通信出错：" + throwable.getLocalizedMessage());
                Toast.makeText(x.app(), "error：" + throwable.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                // Like onError, cancellation leaves isSuccess false, so onFinished sends 258.
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {
                Message msg = handler.obtainMessage();
                if (isSuccess) {
                    handleInfos(result);                      // 处理数据
                    msg.what = 257;
                } else msg.what = 258;

                handler.sendMessage(msg);
            }

            // Returning true uses the cached reply. It is stored the same way as a network reply,
            // so onFinished processes either one.
            @Override
            public boolean onCache(String s) {
                result = s;
                isSuccess = true;
                return true;
            }
        });
    }

    /**
     * After the outer "data" field is read, its first and last characters are removed before
     * parsing one HomePageResult. For example, [{"schedule":2}] becomes {"schedule":2}. The field
     * therefore needs at least two characters.
     */
    private void parseJson(String json) {
        newsItems = new ArrayList<>();
        courseItems = new ArrayList<>();

        // 解析Json最外层
        String res = JSONObject.parseObject(json).getString("data");

        // 去掉外层的首尾字符后再解析
        res = res.substring(1);
        res = res.substring(0, res.length() - 1);
        homePageResult = JSON.parseObject(res, HomePageResult.class);
        newsItems = homePageResult.getNews();
        courseItems = homePageResult.getTimetable();
    }

    /**
     * Courses with null classinfo are removed; the rest get the same icon and a cyan roll-call
     * color. For example, four entries with one null classinfo leave three rows. getResources
     * needs the fragment to still be attached.
     */
    private void handleInfos(String json) {
        parseJson(json);

        // 删除空课表
        Iterator<CourseItem> iterator = courseItems.iterator();
        while (iterator.hasNext()) {
            CourseItem courseItem = iterator.next();
            if (courseItem.getClassinfo() == null)
                iterator.remove();
            else {
                courseItem.setcIcon(R.drawable.home_fst);
                courseItem.setcRollCall(getResources().getColor(R.color.cyan));
            }
        }

        // 新闻时间格式化
        for (NewsItem newsItem : newsItems)
            newsItem.setNtime(MyDateKit.parseToStr(newsItem.getNtime(), "yyyy-MM-dd'T'HH:mm:ss", "MM-dd HH:mm"));
    }

    @Event({R.id.img_home_mycode, R.id.layoutSchedule})
    private void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.img_home_mycode:
                goMyCodeActivity();
                break;
            case R.id.layoutSchedule:
                // Before any successful load, homePageResult is null, so the tap shows the
                // no-pending-items toast instead of opening the schedule.
                if (homePageResult != null && homePageResult.getSchedule() > 0) goScheduleActivity();
                else Toast.makeText(mActivity, "您目前还没有待办事项", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void goMyCodeActivity() {
        Intent intent = new Intent(mActivity, MyCodeActivity.class);
        startActivity(intent);
    }

    private void goScheduleActivity() {
        Intent intent = new Intent(mActivity, ScheduleAndTaskActivity.class);
        startActivity(intent);
    }

    private void goTaskActivity(int position) {

    }

    /**
     * Passes the WebInfo set by the news click, serialized under the key "webinfo". The Intent is
     * built from the application context.
     */
    private void goWebViewActivity() {
        Intent intent = new Intent(x.app(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("webinfo", webInfo);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    // 辅助方法
    public static CircleImageView getHeadImg() {
        return imgHead;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still refers to this fragment's avatar, so a newer
        // instance's view is not lost.
        if (imgHead == imgHomeAvatar) imgHead = null;
    }

}
