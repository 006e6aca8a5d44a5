/*
 * Sends the province and city typed by the user to the server as a patch on the current user's
 * row, showing a progress dialog while the request runs. On a success code it hands both values
 * back to the caller and closes. On any other code or a network error it only shows a toast and
 * stays open for another try.
 */
package cn.net.calmerio.mcip.android.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.BaseData;

import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/** 修改地区（省份、城市） */
@ContentView(R.layout.activity_change_hometown)
public class ChangeHometownActivity extends BaseActivity {

	private static final String TAG = ChangeHometownActivity.class.getSimpleName();

	@ViewInject(R.id.id_province)
	private EditText textProvince;
	@ViewInject(R.id.id_city)
	private EditText textCity;

	private ZProgressHUD progressHUD;

	@Event(R.id.cancel)
	private void cancel(View view) {
		finish();
	}

	@Event(R.id.btnChangeHometown)
	private void changeHometown(View view) {
		final String province = textProvince.getText().toString();
		final String city = textCity.getText().toString();
		JSONObject data = new JSONObject();
		data.put("uprovince", province);
		data.put("ucity", city);
		// The "path" body parameter selects the users row whose userid equals the current one;
		// userid 2016001 gives users?userid=eq.2016001.
		RequestParams params = new RequestParams("http://203.0.113.10/mcip/rest/patch");
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", "users?userid=eq._userid".replace("_userid", BaseData.getUserid()));
		params.addBodyParameter("data", data.toJSONString());
		progressHUD = ZProgressHUD.getInstance(this);
		progressHUD.show();
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				// Only a code of "60000" counts as success; any other value leaves this screen
				// open.
				if (!"60000".equals(JSONObject.parseObject(result).getString("code"))) {
					Toast.makeText(x.app(), "修改失败，请重试", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = getIntent();
				// The caller gets province and city joined by one space, e.g. "Zhejiang Hangzhou".
				intent.putExtra("newHometown", province + " " + city);
				// Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK, so the caller
				// has to check for 1.
				setResult(1, intent);
				finish();
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
				Toast.makeText(x.app(), "修改失败，请重试", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
				// Runs after both success and error, so the dialog closes on every outcome.
				progressHUD.dismiss();
			}
		});
	}
}
