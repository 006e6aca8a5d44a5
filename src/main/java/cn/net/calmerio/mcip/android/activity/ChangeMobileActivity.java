/*
 * Lets the user replace the account phone number. The submit click checks the number format, shows
 * a progress overlay, creates a Handler and posts a patch request for the current user's row. The
 * callback records whether the reply code equals "60000", then posts 257 on success or 258
 * otherwise. The Handler closes the overlay and either shows a retry toast or returns the number
 * under the extra newMobile with result code 1. The handler and params fields link the click to
 * the asynchronous reply, so the click assigns them before the request goes out.
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.kit.CommonKit;

import com.alibaba.fastjson.JSON;
import com.thuongnh.zprogresshud.ZProgressHUD;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(value = R.layout.activity_change_mobile)
public class ChangeMobileActivity extends BaseActivity {

    private static final String TAG = ChangeMobileActivity.class.getSimpleName();
    private RequestParams params;
    private ZProgressHUD progressHUD;
    /**
     * Replaced on every valid submit; the callback's onFinished dereferences it, which is why it
     * is created before changeMobile() is called.
     */
    private Handler handler;
    @ViewInject(value = R.id.textChangeMobile)
    private TextView textChangeMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Event(value = R.id.cancel)
    private void cancel(View view) {
        finish();
    }

    @Event(value = R.id.submitChgMobile)
    @SuppressLint("HandlerLeak")
    private void changeMobile(View view) {
        // A badly formed number only shows a toast; nothing is sent and the overlay never appears.
        if (!CommonKit.isMobileNO(textChangeMobile.getText().toString())) {
            Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
        } else {
            progressHUD = ZProgressHUD.getInstance(this);
            progressHUD.show();
            // Runs on the click thread, so it can dismiss the overlay and finish the activity; any
            // what value other than 257 or 258 is dropped.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // 257 为成功，258 为失败
                    if (msg.what == 258 || msg.what == 257) {
                        progressHUD.dismiss();
                        if (msg.what == 258) {
                            Toast.makeText(ChangeMobileActivity.this, "修改失败，请重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The caller's own intent is sent back with the number re-read from the
                        // field at reply time.
                        Intent data = getIntent();
                        data.putExtra("newMobile", textChangeMobile.getText().toString());
                        setResult(1, data);
                        finish();
                    }
                }
            };
            changeMobile();
        }
    }

    private void changeMobile() {
        String data = "{\"uphone\":\"_uphone\"}";
        // For an input of 13800000000 the body becomes {"uphone":"13800000000"}.
        data = data.replace("_uphone", textChangeMobile.getText());
        setPatchRequestInfo(data);
        x.http().post(params, new Callback.CommonCallback<String>() {
            private String result;
            private boolean isSuccess = false;

            @Override
            public void onCancelled(CancelledException ce) {
                Log.e(TAG, "http取消：" + ce.getLocalizedMessage());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
            }

            @Override
            public void onFinished() {
                Log.i(TAG, String.valueOf(result));
                // Reached after success, error or cancel, so every request ends with one of the
                // two codes and the overlay is dismissed either way.
                Message msg = handler.obtainMessage();
                if (isSuccess) {
                    msg.what = 257;
                } else {
                    msg.what = 258;
                }
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(String result) {
                // Only the exact code string "60000" counts as success; errors and cancels never
                // reach here and keep the default false.
                isSuccess = "60000".equals(JSON.parseObject(result).getString("code"));
                this.result = result;
            }
        });
    }

    /**
     * 配置http的数据
     *
     * @param data 修改的数据
     */
    private void setPatchRequestInfo(String data) {
        params = new RequestParams("http://203.0.113.10/mcip/rest/patch");
        params.addHeader("userid", BaseData.getUserid());
        params.addHeader("token", BaseData.getToken());
        // The path selects the row by the logged-in user id, for example users?userid=eq.42 for id
        // 42.
        params.addBodyParameter("path", "users?userid=eq._userid".replace("_userid", BaseData.getUserid()));
        params.addBodyParameter("data", data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with no result; the key is reported as handled.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
