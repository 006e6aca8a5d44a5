/*
 * Settings screen wired through xUtils event binding. The cache and update rows only show a toast.
 * The about row opens WebViewActivity on a fixed page. Exit first stamps the user's open login
 * record in the local database and then restarts at LoginActivity.
 */
package cn.net.calmerio.mcip.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.application.MyApplication;
import cn.net.calmerio.mcip.android.db.Users;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.WebInfo;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * @Description 系统设置界面
 */
@ContentView(R.layout.activity_system_setting)
public class SystemSettingActivity extends BaseActivity {

	private static final String TAG = SystemSettingActivity.class
			.getSimpleName();
	@ViewInject(R.id.textTitle)
	private TextView textTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();

	}

	private void initView() {
		textTitle.setText("系统设置");
	}

	@Event(R.id.imgBack)
	private void onBackClick(View v) {
		finish();
	}

	@Event(R.id.llWipeCache)
	private void onWipeCacheClick(View v) {
		// Only shows a message; nothing is deleted.
		Toast.makeText(x.app(), "缓存已清空~", Toast.LENGTH_SHORT).show();
	}

	@Event(R.id.llCheckUpdate)
	private void onUpdateVersion(View v) {
		Toast.makeText(x.app(), "已是最新版本", Toast.LENGTH_SHORT).show();
	}

	@Event(R.id.llAboutUs)
	private void onAboutUsClick(View v) {
		WebInfo webInfo = new WebInfo();
		webInfo.setTitle("关于我们");
		webInfo.setUrl("http://aboutus.example/s/page");
		goWebViewActivity(webInfo);
	}
	
	/**
	 * Uses the same "webinfo" Serializable extra as the other screens that open WebViewActivity.
	 */
	private void goWebViewActivity(WebInfo webInfo) {
		Intent intent = new Intent(x.app(), WebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("webinfo", webInfo);
		intent.putExtras(bundle);
		startActivity(intent);

	}
	
	@Event(R.id.btnExit)
	private void onExitClick(View v) {
		// The record is stamped before leaving, so the login screen starts after the session is
		// closed locally.
		exit();
		goLoginActivity();
	}

	private void exit() {
		MyApplication app = (MyApplication) getApplication();
		DbManager.DaoConfig dao = app.getDaoConfig();
		DbManager db = x.getDb(dao);
		try {
			// An open session is a Users row whose uexittime is still 0; only the first match for
			// the current user is closed.
			Users user = db.selector(Users.class).where("uexittime", "=", 0)
					.and("userid", "==", BaseData.getUserid()).findFirst();
			if (user != null) {
				user.setUexittime(System.currentTimeMillis());
				db.update(user);
			}
		} catch (DbException e) {
			// Database errors are only logged, and onExitClick still goes to login.
			Log.i(TAG, e.getLocalizedMessage());
		}

	}

	private void goLoginActivity() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		// NEW_TASK with CLEAR_TASK removes the existing back stack, so Back from the login screen
		// does not return to signed-in screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

}
