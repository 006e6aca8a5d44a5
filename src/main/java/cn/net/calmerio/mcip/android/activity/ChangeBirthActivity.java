/*
 * Lets the user pick a new birthday and saves it to the server. Pressing confirm shows a progress
 * box, builds a Handler, then POSTs a patch of the current user's row. onFinished turns the
 * outcome into message 257 or 258. On 257 the formatted date goes back under "newBirth" with
 * result code 1; on 258 a toast asks for a retry. changeBirthDay stores year, month and day, and
 * the handler reads them again, so the returned date matches the one sent.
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
import android.widget.DatePicker;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.BaseData;

import com.alibaba.fastjson.JSON;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.text.DecimalFormat;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_change_birth)
public class ChangeBirthActivity extends BaseActivity {
	private final String TAG = ChangeBirthActivity.class.getSimpleName();
	@ViewInject(R.id.datePickerNewBirth)
	private DatePicker newBirthday;
	// http请求参数
	private RequestParams params;
	// Handler工具用于与线程通信
	private Handler handler;
	// 转换进度框
	private ZProgressHUD progressHUD;
	// 整数格式化工具，例如将1格式化为01
	private DecimalFormat decimalFormat = new DecimalFormat("00");
	// 新生日年份
	private int year;
	// 新生日月份
	private int month;
	// 新生日日
	private int day;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 用于取消修改上次保存的日期
	 * 
	 * @param v
	 */
	@Event(R.id.btnCancelNewBirth)
	private void cancel(View v) {
		finish();
	}

	/**
	 * 用于上传修改后的日期
	 * 
	 * @param v
	 */
	@SuppressLint("HandlerLeak")
	@Event(R.id.btnSureNewBirth)
	private void submit(View v) {
		progressHUD = ZProgressHUD.getInstance(this);
		progressHUD.show();
		// Must be created before changeBirthDay starts the request, because onFinished sends its
		// message through this field.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 258 || msg.what == 257) {
					progressHUD.dismiss();
					if (msg.what == 258) {
						Toast.makeText(ChangeBirthActivity.this, "修改失败，请重试", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = getIntent();
					intent.putExtra("newBirth", year + "-" + decimalFormat.format(month) + "-" + decimalFormat.format(day));
					setResult(1, intent);
					finish();
				}
			};
		};
		changeBirthDay();
	}

	private void changeBirthDay() {
		year = newBirthday.getYear();
		// DatePicker months start at zero. For example, getMonth() returning 2 gives month 3,
		// written as 03.
		month = newBirthday.getMonth() + 1;
		day = newBirthday.getDayOfMonth();
		// Fills the fixed JSON template with the date as year-MM-dd in field ubirthday.
		String jsonData = "{\"ubirthday\":\"_ubirthday\"}".replace("_ubirthday", year + "-" + decimalFormat.format(month) + "-" + decimalFormat.format(day));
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
				// Runs after whichever of success, error or cancel fired, and picks the message
				// code from isSuccess.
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
				// Only the string code "60000" in the reply counts as success.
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
		// Builds a fresh params object on each call. The headers carry the user id and token, and
		// the path selects the users row with the current id, e.g. users?userid=eq.42.
		params = new RequestParams("http://203.0.113.10/mcip/rest/patch");
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", "users?userid=eq._userid".replace("_userid", BaseData.getUserid()));
		params.addBodyParameter("data", jsonStr);
	}

	/**
	 * 触发返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes without setting a result, the same as the cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
