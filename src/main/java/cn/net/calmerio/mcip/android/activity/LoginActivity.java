/*
 * Start screen that either skips straight to CoreActivity when the local users table holds a
 * record with uexittime 0, or logs in with the typed number and password. A successful login saves
 * a new users record, fills the static BaseData with user id, token and decoded avatar, then
 * starts CoreActivity in a fresh task. The db handle opened in onCreate is reused by the login
 * callback, so onCreate has to run first.
 */
package cn.net.calmerio.mcip.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.application.MyApplication;
import cn.net.calmerio.mcip.android.db.Users;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.kit.CommonKit;

import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/** 登录界面（启动界面）：本地有未退出的登录记录时直接进入主界面 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	@ViewInject(R.id.textNumber)
	private EditText textNumber;
	@ViewInject(R.id.textPass)
	private EditText textPass;

	private DbManager db;
	private ZProgressHUD progressHUD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			db = x.getDb(((MyApplication) getApplication()).getDaoConfig());
			// uexittime 为 0 的记录即当前登录
			Users user = db.selector(Users.class).where("uexittime", "=", 0).findFirst();
			// findFirst returns null when no such record exists, and the login form stays on
			// screen.
			if (user != null) {
				enter(user.getUserid(), user.getUtoken(), user.getUheadportrait());
			}
		} catch (DbException e) {
			// A database failure is only logged and the form remains usable.
			Log.e(TAG, "读取登录记录失败：" + e.getLocalizedMessage());
		}
	}

	@Event(R.id.btnLogin)
	private void onLoginClick(View view) {
		final String userid = textNumber.getText().toString();
		String upass = textPass.getText().toString();
		// Both fields are required; no request is sent if either is empty.
		if (userid.isEmpty() || upass.isEmpty()) {
			Toast.makeText(x.app(), "请输入学号/工号和密码", Toast.LENGTH_SHORT).show();
			return;
		}
		progressHUD = ZProgressHUD.getInstance(this);
		progressHUD.show();
		RequestParams params = new RequestParams("http://203.0.113.10/mcip/user/login");
		params.addBodyParameter("userid", userid);
		params.addBodyParameter("upass", upass);
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				JSONObject json = JSONObject.parseObject(result);
				// Any code other than "60000" is reported as a wrong number or password.
				if (!"60000".equals(json.getString("code"))) {
					Toast.makeText(x.app(), "学号/工号或密码错误", Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject data = json.getJSONObject("data");
				Users user = new Users();
				user.setUserid(userid);
				user.setUtoken(data.getString("token"));
				user.setUlogintime(System.currentTimeMillis());
				// uexittime 0 marks this record as the current login, which onCreate looks for on
				// the next start.
				user.setUexittime(0);
				user.setUheadportrait(data.getString("upic"));
				try {
					// A failed save is only logged; the user still enters the main screen.
					db.save(user);
				} catch (DbException e) {
					Log.e(TAG, "保存登录记录失败：" + e.getLocalizedMessage());
				}
				enter(userid, user.getUtoken(), user.getUheadportrait());
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
				Toast.makeText(x.app(), "登录失败，请检查网络", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
				// Runs after both success and error, so the dialog always closes.
				progressHUD.dismiss();
			}
		});
	}

	/** 保存登录信息并进入主界面，清掉退出登录前留下的界面 */
	private void enter(String userid, String token, String upic) {
		BaseData.setUserid(userid);
		BaseData.setToken(token);
		// The avatar arrives as Base64 text and is decoded to a Bitmap once here; a missing avatar
		// stays null.
		BaseData.setUpic(upic == null ? null : CommonKit.convertBase64CodeToBitmap(upic));
		Intent intent = new Intent(this, CoreActivity.class);
		// NEW_TASK together with CLEAR_TASK drops every activity below, so back from CoreActivity
		// cannot return to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
