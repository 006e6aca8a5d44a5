/*
 * Shows the user's profile as a list and opens a separate editing screen for each row. On create
 * it checks the network, shows a progress HUD and requests the user's row from a REST endpoint.
 * The HTTP callback stores the body and, once finished, parses it and posts 257 or 258 to a
 * Handler. On either code the handler builds the list and closes the HUD. Results from the editing
 * screens overwrite the matching row's text in place, keyed by request code.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.UserInfo;
import cn.net.calmerio.mcip.android.kit.CommonKit;
import cn.net.calmerio.mcip.android.kit.NetworkKit;
import cn.net.calmerio.mcip.android.view.CircleImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_edit_profile)
public class EditProfileActivity extends BaseActivity {

	private final static String TAG = EditProfileActivity.class.getSimpleName();
	
	/**
	 * Codes 0–6 equal the list positions of the rows they update; the password screen is started
	 * without a result, and 8 is for the avatar.
	 */
	private static final int REQUEST_CODE_CHANGE_NICKNAME = 0;
	private static final int REQUEST_CODE_CHANGE_SEX = 1;
	private static final int REQUEST_CODE_CHANGE_BIRTH = 2;
	private static final int REQUEST_CODE_CHANGE_HOMETOWN = 3;
	private static final int REQUEST_CODE_CHANGE_MAIL = 4;
	private static final int REQUEST_CODE_CHANGE_MOBILE = 5;
	private static final int REQUEST_CODE_CHANGE_ID = 6;
	private static final int REQUEST_CODE_CHANGE_PWD = 7;
	private static final int REQUEST_CODE_CHANGE_HEAD_PORTRAIT = 8;

	@ViewInject(R.id.listViewEditProfile)
	private ListView listViewEditProfile;
	@ViewInject(R.id.civ_edit_profile_head)
	private CircleImageView circleImageView;

	/**
	 * Row order of the list; texts holds the matching values at the same indices.
	 */
	String[] titles = { "昵称", "性别", "生日", "地区", "邮箱", "手机"
			, "身份证号","修改密码"
	};
	String[] texts ;

	/**
	 * One map per row with keys "title", "text" and "img", built only once userInfo has loaded.
	 */
	List<Map<String, Object>> list;
	private SimpleAdapter adapter;

	private Intent intent;

	private ZProgressHUD progressHUD;
	private UserInfo userInfo;
	private Handler handler;
	private RequestParams params;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Each case overwrites the "text" of the row at a fixed index and refreshes the adapter.
		// For example, a newNickname of "Tom" becomes row 0's value. A null intent or missing
		// extra leaves the row unchanged.
		switch (requestCode) {
		case REQUEST_CODE_CHANGE_NICKNAME:
			if (data != null && data.getStringExtra("newNickname") != null) {
				Map<String, Object> map = list.get(0);
				map.put("text", data.getStringExtra("newNickname"));
				adapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_CHANGE_SEX:
			if (data != null && data.getStringExtra("newSex") != null) {
				Map<String, Object> map = list.get(1);
				map.put("text", data.getStringExtra("newSex"));
				adapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_CHANGE_BIRTH:
			if (data != null && data.getStringExtra("newBirth") != null) {
				Map<String, Object> map = list.get(2);
				map.put("text", data.getStringExtra("newBirth"));
				adapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_CHANGE_HOMETOWN:
			if (data != null && data.getStringExtra("newHometown") != null) {
				Map<String, Object> map = list.get(3);
				map.put("text", data.getStringExtra("newHometown"));
				adapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_CHANGE_MAIL:

			if (data != null && data.getStringExtra("newMail") != null) {
				Map<String, Object> map = list.get(4);
				map.put("text", data.getStringExtra("newMail"));
				adapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_CHANGE_MOBILE:

			if (data != null && data.getStringExtra("newMobile") != null) {
				Map<String, Object> map = list.get(5);
				map.put("text", data.getStringExtra("newMobile"));
				adapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_CHANGE_ID:

			if (data != null && data.getStringExtra("newCredit") != null) {
				Map<String, Object> map = list.get(6);
				map.put("text", data.getStringExtra("newCredit"));
				adapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_CHANGE_HEAD_PORTRAIT:
			
			// The avatar is re-read from BaseData, not from the returned intent, whatever the
			// result code.
			if (BaseData.getUpic() != null) {
				circleImageView.setImageBitmap(BaseData.getUpic());
			} else {
				circleImageView.setImageResource(R.drawable.head);
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载数据进度条
		// 判断网络
		if (NetworkKit.isNetworkConnected(this)) {
			beginTask();
		} else {
			goErrorActivity();
		}
	}

	@SuppressLint("HandlerLeak")
	private void beginTask() {
		progressHUD = ZProgressHUD.getInstance(this);
		progressHUD.show();

		// Created before getInfo because the HTTP callback's onFinished posts to this handler.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// 257 means parsed and 258 means failed. Both build the view and dismiss the HUD,
				// so the spinner closes even on error.
				if (message.what == 258 || message.what == 257) {
					initView();
					progressHUD.dismiss();
				}
			}
		};

		getInfo();
	}

	private void initView() {

		// Stays null if the request failed or returned no rows; then only the log line below runs.
		if (userInfo != null) {
			// Values parallel to titles: usex 1 shows "男" and anything else "女", a null birthday
			// shows "", province and city are joined with a space, and the password row is blank.
			texts = new String[] { userInfo.getUnickname(), (userInfo.getUsex() == 1) ? "男" : "女",
					(userInfo.getUbirthday() == null) ? "" : userInfo.getUbirthday(),
					userInfo.getUprovince() + " " + userInfo.getUcity(), userInfo.getUmail(), userInfo.getUphone(),
					userInfo.getUcredit(),"" };

			if (userInfo.getUpic() != null) {
				circleImageView.setImageBitmap(CommonKit.convertBase64CodeToBitmap(userInfo.getUpic()));
			}else{
				circleImageView.setImageResource(R.drawable.head);
			}

			// All zeros; this only supplies each row's "img" value and has more slots than the
			// eight rows.
			int[] imgs = new int[9];

			list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < titles.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", titles[i]);
				map.put("text", texts[i]);
				map.put("img", imgs[i]);
				list.add(map);
			}

			// The three keys map in order onto the three view ids in the row layout.
			adapter = new SimpleAdapter(this, list, R.layout.item_edit_profile, new String[] { "title", "text", "img" },
					new int[] { R.id.editProfileItem_name, R.id.editProfileItem_value, R.id.editProfileItemHeadPortrait });

			listViewEditProfile.setAdapter(adapter);
			listViewEditProfile.setOnItemClickListener(new ItemClickListener());
			
		} else
			Log.e(TAG, "userinfo为空");
	}
	
	private void setGetRequestInfo(String path) {
		// Replaces the shared params on each call; getInfo sends whatever was built last.
		params = new RequestParams("http://203.0.113.10/mcip/rest/get");
		// Identity and token come from BaseData on every request.
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", path);
	}
	

	private void getInfo() {
		// The placeholder becomes the signed-in id; for example, userid "S01" gives
		// "...&userid=eq.S01".
		setGetRequestInfo("users?select=userid,unickname,upic,usex,ubirthday,uphone,umail,ucredit,uprovince,ucity&userid=eq._userid"
				.replace("_userid", BaseData.getUserid()));

		x.http().get(params, new CommonCallback<String>() {

			// Held on the callback instance so onFinished can see what onSuccess received.
			private String result = null;
			private boolean isSuccess = false;

			@Override
			public void onCancelled(CancelledException ce) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
				
				Log.e(TAG, "http取消：" + ce.getLocalizedMessage());
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
				Toast.makeText(x.app(), "error：" + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onFinished() {
				// onFinished follows success, error and cancel alike, so the handler always gets a
				// message.
				Message msg = handler.obtainMessage();
				if (isSuccess) {
					parseJson(result);
					msg.what = 257;
				} else {
					msg.what = 258;
				}

				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(String result) {
				this.result = result;
				isSuccess = true;
			}
		});
	}

	// 解析Json
	private void parseJson(String jsonString) {
		// Expects an object whose "data" field holds an array of users, and takes the first one.
		// An empty array leaves userInfo unchanged.
		String json = JSONObject.parseObject(jsonString).getString("data");
		List<UserInfo> users = JSON.parseArray(json, UserInfo.class);
		if (users != null && !users.isEmpty()) {
			userInfo = users.get(0);
		}
	}

	private void goErrorActivity() {
		Intent intent = new Intent(this, ErrorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Event({ R.id.img_title_back, R.id.text_title_back })
	private void back(View view) {
		finish();
	}

	@Event(R.id.layoutEditProfileCertainInfo)
	private void onChooseHead(View view) {
		// Reuses this activity's own launching intent with a new target, so any extras it carried
		// are passed along.
		Intent intent = this.getIntent();
		intent.setClass(this, ChangeHeadPortraitActivity.class);
		startActivityForResult(intent,REQUEST_CODE_CHANGE_HEAD_PORTRAIT);
	}

	private class ItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A fresh intent per click, kept in the field.
			intent = new Intent();
			switch (position) {
			case 0:
				intent.setClass(EditProfileActivity.this, ChangeNicknameActivity.class);
				startActivityForResult(intent,REQUEST_CODE_CHANGE_NICKNAME);
				break;
			case 1:
				intent.setClass(EditProfileActivity.this, ChangeSexActivity.class);
				// userInfo is non-null here because the listener is attached only after initView
				// found it loaded.
				intent.putExtra("isMale", userInfo.getUsex() == 1);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_SEX);
				break;
			case 2:
				intent.setClass(EditProfileActivity.this, ChangeBirthActivity.class);
				startActivityForResult(intent,REQUEST_CODE_CHANGE_BIRTH);
				break;
			case 3:
				intent.setClass(EditProfileActivity.this, ChangeHometownActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_HOMETOWN);
				break;
			case 4:
				intent.setClass(EditProfileActivity.this, ChangeMailActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_MAIL);
				break;
			case 5:
				intent.setClass(EditProfileActivity.this, ChangeMobileActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_MOBILE);
				break;
			case 6:
				intent.setClass(EditProfileActivity.this, ChangeIDActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_ID);
				break;
				
			case 7:
				intent.setClass(EditProfileActivity.this, ChangePwdActivity.class);
				// Started without a result, so no row is updated afterwards.
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and consumes the key; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
			} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
