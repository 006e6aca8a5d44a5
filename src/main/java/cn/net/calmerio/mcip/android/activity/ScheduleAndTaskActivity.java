/*
 * Shows one list screen whose content depends on the "flag" intent extra: with no flag it loads
 * the user's homework items, otherwise it loads period schedule entries. Each loader builds the
 * shared params with setPostRequestInfo, posts them through xUtils, parses the JSON "data" array
 * into a list field, and then signals a Handler. The Handler turns each parsed entry into a
 * ScheduleAndTaskItem and installs a ScheduleAndTaskAdapter. Tapping a row opens WebViewActivity
 * on that row's detail URL.
 */
package cn.net.calmerio.mcip.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.ScheduleAndTaskAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.ScheduleAndTaskItem;
import cn.net.calmerio.mcip.android.entity.ScheduleItem;
import cn.net.calmerio.mcip.android.entity.TaskItem;
import cn.net.calmerio.mcip.android.entity.WebInfo;
import cn.net.calmerio.mcip.android.kit.MyDateKit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_schedule_and_task)
public class ScheduleAndTaskActivity extends BaseActivity {
	private static final String TAG = ScheduleAndTaskActivity.class
			.getSimpleName();
	/**
	 * Rebuilt by every setPostRequestInfo call and consumed by the x.http().post that follows it,
	 * so each request must set it first.
	 */
	private RequestParams params;
	@ViewInject(R.id.img_schedule_bg)
	private ImageView imgBackground;
	@ViewInject(R.id.listSchedule)
	private ListView listViewSchedule;
	/**
	 * Shared scratch reference: the Handler points it at each row as it builds them, and the click
	 * listener later points it at the tapped row.
	 */
	private ScheduleAndTaskItem scheduleAndTaskItem;
	private List<ScheduleAndTaskItem> scheduleAndTaskItems = new ArrayList<ScheduleAndTaskItem>();
	private Handler handler;
	private List<ScheduleItem> scheduleItems;
	private List<TaskItem> taskItems;
	/**
	 * -1 when the "flag" extra is absent, which selects the homework list; any other value selects
	 * the schedule list and is sent to the server as flag + 1.
	 */
	private int flag;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		// Must be read before initView, because initView picks the loader and background image
		// from it.
		flag = intent.getIntExtra("flag", -1);
		initView();
		initEvent();

	}

	private void initView() {

		if (flag == -1) {
			getSchedules();
			imgBackground.setImageResource(R.drawable.home_todolist);
		} else {
			getTasks(flag);
			imgBackground.setImageResource(R.drawable.home_task);
		}
	}

	private void initEvent() {
		listViewSchedule
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The adapter holds the ScheduleAndTaskItem objects built in a Handler, so
						// the row's detail URL comes directly from that object.
						scheduleAndTaskItem = (ScheduleAndTaskItem) parent
								.getItemAtPosition(position);
						String title;
						if (flag == -1) {
							title = "我的待办事项";
						} else {
							title = "我的日程";
						}
						WebInfo webInfo = new WebInfo();
						webInfo.setTitle(title);
						webInfo.setUrl(scheduleAndTaskItem.getUrl());
						Intent intent = new Intent(x.app(),
								WebViewActivity.class);
						Bundle bundle = new Bundle();
						// The "webinfo" key is the one WebViewActivity is given; putSerializable
						// requires WebInfo to be Serializable.
						bundle.putSerializable("webinfo", webInfo);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
	}

	@SuppressLint("HandlerLeak")
	private void getSchedules() {
		String path = "rpc/get_my_homework";
		String data = "{\"_userid\":\"_uid\"}";
		// Fills the placeholder with the logged-in user id, e.g. id 42 gives {"_userid":"42"}.
		String data1 = data.replace("_uid", BaseData.getUserid());
		setPostRequestInfo(path, data1);
		x.http().post(params, new Callback.CommonCallback<String>() {
			// The callback keeps the response in its own fields, and onFinished acts on them after
			// xUtils ends the request.
			String result = null;
			boolean isSuccess = false;

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "http取消：" + cex.getLocalizedMessage());
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
				Toast.makeText(x.app(), "error：" + ex.getLocalizedMessage(),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinished() {
				// 0x101 marks a parsed response and 0x102 a failed or cancelled one.
				Message msg = handler.obtainMessage();
				if (isSuccess) {

					// Parsing happens before the message is sent, so scheduleItems is filled by
					// the time handleMessage runs.
					parseJson(result);
					msg.what = 0x101;
				} else {
					msg.what = 0x102;

				}
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(String result) {
				this.result = result;
				this.isSuccess = true;
			}
		});

		// Built without a Looper argument, so it posts to the looper of the thread running
		// getSchedules, the UI thread when called from onCreate. This Handler reacts only to
		// 0x101.
		handler = new Handler() {
			public void handleMessage(Message message) {
				if (message.what == 0x101) {
					// A new list replaces the old one, so each response shows only its own rows.
					scheduleAndTaskItems = new ArrayList<ScheduleAndTaskItem>();
					for (int i = 0; i < scheduleItems.size(); i++) {
						ScheduleItem item = scheduleItems.get(i);
						scheduleAndTaskItem = new ScheduleAndTaskItem();
						scheduleAndTaskItem.setColor(getResources().getColor(
								R.color.schedule_red));
						scheduleAndTaskItem.setTitle(item.getSaname());
						// The deadline arrives as yyyy-MM-dd'T'HH:mm:ss text and is shown only as
						// month.day.
						scheduleAndTaskItem.setDatetime(MyDateKit.parseToStr(
								item.getSadeadline(), "yyyy-MM-dd'T'HH:mm:ss",
								"MM.dd"));
						scheduleAndTaskItem.setContent(item.getSadescription());
						// Each row's detail page is selected by substituting the item's adid for
						// the "_adid" placeholder.
						scheduleAndTaskItem
								.setUrl("http://203.0.113.10/mcip/user/getHomeworkDetail/_adid"
										.replace("_adid", item.getAdid() + ""));
						scheduleAndTaskItems.add(scheduleAndTaskItem);
					}
					listViewSchedule
							.setAdapter(new ScheduleAndTaskAdapter(x.app(),
									scheduleAndTaskItems));

				}

			};
		};

	}

	/**
	 * Every call goes to the same REST endpoint; the RPC name travels in "path" and the JSON
	 * arguments in "data", with userid and token headers identifying the user.
	 */
	private void setPostRequestInfo(String path, String data) {
		params = new RequestParams(
				"http://203.0.113.10/mcip/rest/post");
		// 将数据添加到请求头
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());

		params.addBodyParameter("path", path);
		params.addBodyParameter("data", data);
	}

	private void parseJson(String jsonString) {
		// Expects a top-level object whose "data" field holds an array; getString returns that
		// array's JSON text for parseArray.
		String jsonData = JSONObject.parseObject(jsonString).getString("data");
		scheduleItems = JSON.parseArray(jsonData, ScheduleItem.class);
	}

	@SuppressLint("HandlerLeak")
	private void getTasks(int orderNumber) {
		Log.i(TAG, String.valueOf(orderNumber));
		String path = "rpc/get_period_schedule";
		String data = "{\"_userid\":\"_uid\",\"_time\":\"_t\"}";
		// Replacing the quoted "\"_t\"" leaves the "_time" key intact. For orderNumber 2 the body
		// becomes {"_userid":"42","_time":"3"}.
		String data1 = data.replace("_uid", BaseData.getUserid()).replace("\"_t\"",
				"\"" + (orderNumber + 1) + "\"");
		setPostRequestInfo(path, data1);
		x.http().post(params, new Callback.CommonCallback<String>() {
			String result = null;
			boolean isSuccess = false;

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
			}

			@Override
			public void onFinished() {
				Message msg = handler.obtainMessage();
				if (isSuccess) {
					parseTaskJson(result);
					msg.what = 0x101;
				} else {
					msg.what = 0x102;
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(String result) {
				this.result = result;
				this.isSuccess = true;
			}
		});

		handler = new Handler() {
			public void handleMessage(Message message) {
				// Unlike getSchedules, this Handler tells the user when loading fails.
				if (message.what == 0x102) {
					Toast.makeText(ScheduleAndTaskActivity.this, "获取日程失败",
							Toast.LENGTH_SHORT).show();
				}
				if (message.what == 0x101) {
					scheduleAndTaskItems = new ArrayList<ScheduleAndTaskItem>();
					for (int i = 0; i < taskItems.size(); i++) {
						TaskItem item = taskItems.get(i);
						scheduleAndTaskItem = new ScheduleAndTaskItem();
						scheduleAndTaskItem.setColor(getResources().getColor(
								R.color.schedule_red));
						scheduleAndTaskItem.setTitle(item.getStitle());
						scheduleAndTaskItem.setDatetime(MyDateKit.parseToStr(
								item.getSendtime(), "yyyy-MM-dd'T'HH:mm:ss",
								"HH:mm"));
						scheduleAndTaskItem.setContent(item.getScontent());
						scheduleAndTaskItem
								.setUrl("http://203.0.113.10/mcip/user/getHomeworkDetail/_adid"
										.replace("_adid",
												item.getScheduleid() + ""));
						scheduleAndTaskItems.add(scheduleAndTaskItem);
					}
					listViewSchedule
							.setAdapter(new ScheduleAndTaskAdapter(x.app(),
									scheduleAndTaskItems));
				}
			};
		};
		// Installs an adapter over the current list right away, before the response arrives.
		listViewSchedule.setAdapter(new ScheduleAndTaskAdapter(x.app(),
				scheduleAndTaskItems));
	}

	private void parseTaskJson(String jsonString) {
		String jsonData = JSONObject.parseObject(jsonString).getString("data");
		taskItems = JSON.parseArray(jsonData, TaskItem.class);
	}

	/**
	 * Bound by xUtils to the cancel image; closes the screen.
	 */
	@Event(R.id.imgCancel)
	private void onCancel(View view) {
		this.finish();
	}

}
