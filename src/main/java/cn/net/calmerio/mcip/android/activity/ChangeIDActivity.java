/*
 * Validates an entered ID card number and patches it onto the current user's row on the server.
 * submit checks the text with CommonKit.isCreditNO. Only if it passes does it show a progress box,
 * create the Handler and call changeIdCard. The request callback reports 257 for a 60000 reply and
 * 258 otherwise. On 257 the same text goes back under "newCredit" with result code 1; on 258 a
 * toast asks for a retry and the screen stays open.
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

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_change_id)
public class ChangeIDActivity extends BaseActivity {
	private static final String TAG = ChangeIDActivity.class.getSimpleName();
	@ViewInject(R.id.textChangeID)
	private TextView textChangeID;
	// 转换进度框
	private ZProgressHUD progressHUD;
	// http请求参数
	private RequestParams params;
	// Handler工具用于与线程通信
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 用于上传修改后的身份证号
	 * 
	 * @param v
	 */
	@SuppressLint("HandlerLeak")
	@Event(R.id.btnSubmitID)
	private void submit(View v) {
		// An invalid number only shows a toast; no request or progress box is started.
		boolean isIdCard = CommonKit.isCreditNO(textChangeID.getText().toString());
		if (!isIdCard) {
			Toast.makeText(this, "身份证号格式不正确", Toast.LENGTH_SHORT).show();
		} else {
			progressHUD = ZProgressHUD.getInstance(this);
			progressHUD.show();
			// Must exist before changeIdCard starts the request, because onFinished sends its
			// message through this field.
			handler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 258 || msg.what == 257) {
						progressHUD.dismiss();
						if (msg.what == 258) {
							Toast.makeText(ChangeIDActivity.this, "修改失败，请重试", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = getIntent();
						// Reads the text view again when the reply arrives, so the returned value
						// is whatever the view holds at that moment.
						intent.putExtra("newCredit", textChangeID.getText().toString());
						setResult(1, intent);
						finish();
					}
				};
			};
			changeIdCard();
		}
	}

	private void changeIdCard() {
		// 转换为json数据
		String jsonData = "{\"ucredit\":\"_ucredit\"}".replace("_ucredit", textChangeID.getText());
		setPatchRequestInfo(jsonData);
		x.http().post(params, new CommonCallback<String>() {
			// Stays false unless onSuccess sees code 60000, so error and cancel paths end as
			// message 258.
			private boolean isSuccess = false;
			private String result;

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
				isSuccess = "60000".equals(JSON.parseObject(result).getString("code"));
				this.result = result;
			}
		});
	}

	/**
	 * 设置patch请求的参数
	 * 
	 * @param jsonStr
	 *            以json的方式指定修改的数据
	 */
	private void setPatchRequestInfo(String jsonStr) {
		// Uses the same patch target as the other profile screens: the users row filtered by the
		// current user id, sent with id and token headers.
		params = new RequestParams("http://203.0.113.10/mcip/rest/patch");
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", "users?userid=eq._userid".replace("_userid", BaseData.getUserid()));
		params.addBodyParameter("data", jsonStr);
	}

	/**
	 * 用于取消修改退出
	 * 
	 * @param v
	 */
	@Event(R.id.btnCancelID)
	private void cancel(View v) {
		finish();
	}

	/**
	 * 触发返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without setting a result, the same as the cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
