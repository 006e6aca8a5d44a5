/*
 * Gates the campus-service entries behind a face-enrollment check and opens each service in
 * WebViewActivity. When the view is created, initView sets the defaults and sends an authenticated
 * GET for the user's ustate. The callback's onFinished parses the reply on success, which updates
 * hasCollectedFace, and then posts a result code to the handler. Each click handler calls check,
 * which reads that shared flag, then fills webInfo and calls goWebViewActivity, which reads
 * webInfo and isRollcall. Until a reply is parsed the flag stays true, so clicks made before the
 * response, or after a failed request, are let through.
 */
package cn.net.calmerio.mcip.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.WebViewActivity;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.WebInfo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.fragment_mycampus)
public class MycampusFragment extends BaseFragment {

    private static final String TAG = MycampusFragment.class.getSimpleName();

    /**
     * Receives the status result code from the request callback: 257 follows a parsed reply, and
     * 258 follows any other outcome.
     */
    private Handler handler;
    /**
     * Rebuilt by setGetRequestInfo for each request and then handed to x.http() by getInfo.
     */
    private RequestParams params;

    private WebInfo webInfo;
    private boolean hasCollectedFace;//是否采集人脸
    private boolean isRollcall; //是否是我的考勤.

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        hasCollectedFace = true;
        isRollcall = false;
        // The request is sent before handler is assigned, and onFinished dereferences handler, so
        // it relies on the callback arriving after initView returns.
        getInfo();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Only the failure code has a case, and it takes no action; the flag was
                    // already updated in onFinished before the message was sent.
                    case 258:
                        break;
                }
            }
        };

    }

    /**
     * The user id and token go in headers, and the query path is sent as the path body parameter
     * even though the call is a GET.
     */
    private void setGetRequestInfo(String path) {
        params = new RequestParams("http://203.0.113.10/mcip/rest/get");
        params.addHeader("userid", BaseData.getUserid());
        params.addHeader("token", BaseData.getToken());
        params.addBodyParameter("path", path);
    }

    private void getInfo() {
        //获取路径
        String path = "users?select=ustate&userid=eq._userid";
        String userid = BaseData.getUserid();
        path = path.replace("_userid", userid);
        setGetRequestInfo(path);
        x.http().get(params, new Callback.CommonCallback<String>() {

            // Set by onSuccess so that onFinished, which runs after success, error or cancel, can
            // tell whether there is a body to parse.
            private String result = null;
            private boolean isSuccess = false;

            @Override
            public void onSuccess(String result) {
                Log.i(TAG, result);
                this.result = result;
                isSuccess = true;
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
                Toast.makeText(x.app(), "error：" + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "http取消：" + cex.getLocalizedMessage());
            }

            @Override
            public void onFinished() {
                // Parsing happens before the message is posted, so hasCollectedFace is already
                // updated when the handler sees 257.
                Message msg = handler.obtainMessage();
                if (isSuccess) {
                    parseJson(result);
                    msg.what = 257;
                } else {
                    msg.what = 258;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Expects an object whose data field is a JSON array holding at least one user; only the first
     * element's ustate is read.
     */
    private void parseJson(String jsonString) {
        String json = JSONObject.parseObject(jsonString).getString("data");
        JSONArray users = JSONArray.parseArray(json);
        Log.i(TAG, users.toString());
        int ustate = users.getJSONObject(0).getIntValue("ustate");
        // A ustate of 0 means faces are collected; any other value, for example 1, clears the flag
        // so that check blocks every entry.
        if (ustate != 0) {
            hasCollectedFace = false;
        } else {
            hasCollectedFace = true;
        }
    }

    /**
     * Returns true when the face flag is set; otherwise it shows a toast asking the user to
     * collect faces in the personal center and returns false.
     */
    private boolean check() {
        boolean flag = false;
        if (!hasCollectedFace) {
            Toast.makeText(getContext(), "你还未采集人脸。请在个人中心采集人脸再使用我的校园", Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }
        return flag;
    }
    @Event(R.id.layout_fragmentmycampus_schedule)
    private void onSheduleClick(View view){
        if (check()) {
            webInfo = new WebInfo();
            webInfo.setTitle("日程安排");
            webInfo.setUrl("http://203.0.113.10/mcip/user/getMySchedule");
            goWebViewActivity();
        }
    }

    @Event(R.id.layout_fragmentmycampus_rollcallrecord)
    private void onRollcallRecordClick(View view){
        if (check()) {
            webInfo = new WebInfo();
            webInfo.setTitle("课堂考勤");
            webInfo.setUrl("http://203.0.113.10/mcip/education/getMyTodayRollCall");
            // Only this entry sets the roll-call flag, and goWebViewActivity resets it after
            // copying it.
            isRollcall = true;
            goWebViewActivity();
        }
    }

    @Event(R.id.layout_fragmentmycampus_emptyroom)
    private void onEmptyRoomClick(View view){
        if (check()) {
            webInfo = new WebInfo();
            webInfo.setTitle("自习室");
            webInfo.setUrl("http://203.0.113.10/mcip/education/queryEmptyRoom");
            goWebViewActivity();
        }
    }

    @Event(R.id.layout_fragmentmycampus_courseschedule)
    private void onCourseScheduleClick(View view){
        if (check()) {
            webInfo = new WebInfo();
            webInfo.setTitle("我的课表");
            webInfo.setUrl("http://203.0.113.10/mcip/education/showCourseTable");
            goWebViewActivity();
        }
    }

    @Event(R.id.layout_fragmentmycampus_examschedule)
    private void onExamSheduleClick(View view){
        if (check()) {
            webInfo = new WebInfo();
            webInfo.setTitle("考试安排");
            webInfo.setUrl("http://203.0.113.10/mcip/education/showExamSchedule");
            goWebViewActivity();
        }
    }
    @Event(R.id.layout_fragmentmycampus_thistermscore)
    private void onThisTermScoreClick(View view){
        if (check()) {
            webInfo = new WebInfo();
            webInfo.setTitle("本学期成绩");
            webInfo.setUrl("http://203.0.113.10/mcip/education/showThisTermClass");
            goWebViewActivity();
        }
    }

    @Event(R.id.layout_fragmentmycampus_learnedscore)
    private void onLearnedScoreClick(View view){
        if (check()) {
            webInfo = new WebInfo();
            webInfo.setTitle("已修成绩");
            webInfo.setUrl("http://203.0.113.10/mcip/education/showLearnedCourse");
            goWebViewActivity();
        }
    }



    /**
     * Sends webInfo as a Serializable extra under webinfo and the flag under rollcall. Because the
     * flag is reset after copying, a roll-call click followed by a schedule click passes true and
     * then false.
     */
    private void goWebViewActivity() {
        Intent intent = new Intent(x.app(), WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("webinfo", webInfo);
        intent.putExtras(bundle);
        intent.putExtra("rollcall",isRollcall);
        isRollcall = false;
        startActivity(intent);

    }

    /**
     * Only delegates, so the face status is re-read when the view is created but not when the
     * fragment is shown again.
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
