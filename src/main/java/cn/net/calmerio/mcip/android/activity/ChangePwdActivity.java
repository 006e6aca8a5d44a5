/*
 * Changes the user's password. The submit click first checks that the new password and its
 * confirmation match, then shows a progress overlay, creates a Handler and sends one request
 * carrying the old and new passwords. The request callback turns the outcome into a message: what
 * is 257 when the reply code is "60000" and 258 otherwise, and arg1 is 1 when a communication
 * error occurred. The Handler uses these to choose between a success toast and finishing, a
 * wrong-password toast, or staying quiet because onError already showed one.
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.BaseData;

import com.alibaba.fastjson.JSON;
import com.thuongnh.zprogresshud.ZProgressHUD;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(value = R.layout.activity_change_pwd)
public class ChangePwdActivity extends BaseActivity {

    private static final String TAG = ChangePwdActivity.class.getSimpleName();
    /**
     * Set by setCheckUpassRequestInfo just before the get call uses it.
     */
    private RequestParams params;
    private ZProgressHUD progressHUD;
    /**
     * Assigned before checkOldPwd() runs, because onFinished posts through it.
     */
    private Handler handler;
    @ViewInject(value = R.id.textOldPwd)
    private EditText textOldPwd;
    @ViewInject(value = R.id.textNewPwd)
    private EditText textNewPwd;
    @ViewInject(value = R.id.textConfirmNewPwd)
    private EditText textConfirmNewPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Event(value = R.id.cancel)
    private void cancel(View view) {
        finish();
    }

    @Event(value = R.id.submitChgPwd)
    @SuppressLint("HandlerLeak")
    private void changePwd(View view) {
        // 验证两次密码是否一致
        if (!checkPwdConsistent()) {
            // A mismatch is caught locally; the old password is not checked and nothing is sent.
            Toast.makeText(this, "新密码和确认密码不一致", Toast.LENGTH_SHORT).show();
        } else {
            // 开启加载
            progressHUD = ZProgressHUD.getInstance(this);
            progressHUD.show();
            // Only 258 is treated as failure; any other what value takes the success branch,
            // toasts and closes the screen.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // 258 为失败
                    if (msg.what == 258) {
                        // arg1 为 1 时通信出错，onError 已提示
                        if (msg.arg1 == 0) {
                            Toast.makeText(ChangePwdActivity.this, "密码输入有误，请重新输入", Toast.LENGTH_SHORT).show();
                        }
                        progressHUD.dismiss();
                    } else {
                        // No result is set here, so the caller receives none even on success.
                        Toast.makeText(ChangePwdActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
                        progressHUD.dismiss();
                        finish();
                    }
                }
            };
            checkOldPwd();
        }
    }

    /**
     * 验证旧密码是否正确
     */
    private void checkOldPwd() {
        // Argument order matters: the new password is passed first as data and the old one second
        // as oldpass.
        setCheckUpassRequestInfo(textNewPwd.getText().toString(), textOldPwd.getText().toString());
        x.http().get(params, new Callback.CommonCallback<String>() {
            private boolean isSuccess = false;
            // Lets onFinished tell a communication error apart from a rejected password.
            private boolean isError = false;

            @Override
            public void onCancelled(CancelledException ce) {
                // A cancel leaves both flags false, so the handler also shows the wrong-password
                // toast after this one.
                Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "http取消：" + ce.getLocalizedMessage());
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                isError = true;
                Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
                Toast.makeText(x.app(), "error：" + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished() {
                Message msg = handler.obtainMessage();
                if (isSuccess) {
                    msg.what = 257;
                } else {
                    msg.what = 258;
                }
                // Example: a network failure gives what 258 and arg1 1, so the handler closes the
                // overlay without a second toast; a reply code other than "60000" gives 258 and 0,
                // which shows the wrong-password toast.
                msg.arg1 = isError ? 1 : 0;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(String result) {
                // Only the code field decides the outcome; the rest of the reply is not read.
                if (JSON.parseObject(result).getString("code").equals("60000")) {
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
            }
        });
    }

    /**
     * 验证两次密码一致性
     *
     * @return 是否一致
     */
    private boolean checkPwdConsistent() {
        // An exact, case-sensitive comparison; two empty fields count as matching.
        return textNewPwd.getText().toString().equals(textConfirmNewPwd.getText().toString());
    }

    /**
     * 配置http的数据
     *
     *
     * @param oldpass 用户原来的密码
     * @param data 用户想要修改的密码
     */
    private void setCheckUpassRequestInfo(String data, String oldpass) {
        // Sends the user id and token headers with the new password as data and the current one as
        // oldpass.
        params = new RequestParams("http://203.0.113.10/mcip/user/checkUpass");
        params.addHeader("userid", BaseData.getUserid());
        params.addHeader("token", BaseData.getToken());
        params.addBodyParameter("data", data);
        params.addBodyParameter("oldpass", oldpass);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen, abandoning any password entry, and consumes the key.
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
