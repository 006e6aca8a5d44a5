/*
 * Lets the user follow or unfollow the modules of one type, chosen by the isCampusNews extra.
 * Loading runs as a chain: all modules of the type are fetched, then the user's follows, then
 * showLabels splits the modules into two grids, followed and not followed. Clicking a label posts
 * a follow or unfollow call and, on success, reruns the whole chain. attentionModules and
 * recommendModules stay index-aligned with the labels in the two grid adapters, which is how a
 * click position maps back to its module.
 */
package cn.net.calmerio.mcip.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.LabelAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.LabelItem;
import cn.net.calmerio.mcip.android.entity.ModuleItem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/** 标签管理：关注或取消关注校园栏目（mtype 0）或新闻栏目（mtype 1） */
@ContentView(R.layout.activity_label_management)
public class LabelManagementActivity extends BaseActivity {

	private static final String TAG = LabelManagementActivity.class.getSimpleName();

	@ViewInject(R.id.gridview_label_management_attention_label)
	private GridView gridAttention;
	@ViewInject(R.id.gridview_label_management_recommend_label)
	private GridView gridRecommend;

	/**
	 * 0 when the isCampusNews extra is true or absent, 1 otherwise; used as the mtype filter of
	 * the module query.
	 */
	private int mtype;
	/**
	 * Filled by loadModules before loadFollows runs; showLabels reads it.
	 */
	private List<ModuleItem> modules;
	// 与两个表格的标签一一对应的栏目
	private List<ModuleItem> attentionModules = new ArrayList<ModuleItem>();
	private List<ModuleItem> recommendModules = new ArrayList<ModuleItem>();
	/**
	 * One dialog shared by every request; shown when a chain starts and dismissed after the
	 * follows load or on error.
	 */
	private ZProgressHUD progressHUD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mtype = getIntent().getBooleanExtra("isCampusNews", true) ? 0 : 1;
		progressHUD = ZProgressHUD.getInstance(this);
		loadModules();
	}

	/** 读取该类的全部栏目，再读取关注的栏目 */
	private void loadModules() {
		progressHUD.show();
		// The rest/get endpoint takes its query in the "path" body parameter; here it selects four
		// columns of the modules whose mtype equals the current type.
		x.http().get(getParams("http://203.0.113.10/mcip/rest/get",
				"modules?select=moduleid,mname,mintroduce,mfixed&mtype=eq." + mtype), new LabelCallback() {
			@Override
			public void onSuccess(String result) {
				modules = JSON.parseArray(JSONObject.parseObject(result).getString("data"), ModuleItem.class);
				// Follows are loaded only after the modules arrive, since showLabels needs both
				// lists.
				loadFollows();
			}
		});
	}

	private void loadFollows() {
		x.http().get(getParams("http://203.0.113.10/mcip/rest/get",
				"follows?select=moduleid&userid=eq." + BaseData.getUserid()), new LabelCallback() {
			@Override
			public void onSuccess(String result) {
				List<Integer> follows = new ArrayList<Integer>();
				// Each follow row carries only a moduleid; data [{"moduleid":3},{"moduleid":7}]
				// gives follows [3, 7].
				for (JSONObject follow : JSON.parseArray(JSONObject.parseObject(result).getString("data"), JSONObject.class)) {
					follows.add(follow.getInteger("moduleid"));
				}
				showLabels(follows);
				// The dialog is dismissed here, at the end of the chain; loadModules leaves it
				// showing.
				progressHUD.dismiss();
			}
		});
	}

	private void showLabels(List<Integer> follows) {
		// Cleared before refilling so each reload replaces rather than appends, keeping list
		// indexes equal to grid positions.
		attentionModules.clear();
		recommendModules.clear();
		List<LabelItem> attentionLabels = new ArrayList<LabelItem>();
		List<LabelItem> recommendLabels = new ArrayList<LabelItem>();
		for (ModuleItem module : modules) {
			// A module counts as followed when its id appears among the follow rows; every other
			// module of the type goes to the recommend grid.
			if (follows.contains(module.getModuleid())) {
				attentionModules.add(module);
				attentionLabels.add(newLabel(module, R.color.white, R.drawable.blue_circle_label_bg));
			} else {
				recommendModules.add(module);
				recommendLabels.add(newLabel(module, R.color.deep_black, R.drawable.light_gray_circle_label_bg));
			}
		}
		// New adapters are set each time because both label lists are rebuilt from scratch.
		gridAttention.setAdapter(new LabelAdapter(this, attentionLabels, R.layout.item_news_label));
		gridRecommend.setAdapter(new LabelAdapter(this, recommendLabels, R.layout.item_news_label));
	}

	private LabelItem newLabel(ModuleItem module, int color, int background) {
		LabelItem label = new LabelItem();
		label.setLabelname(module.getMname());
		// getColor turns the resource id into a color int, which LabelItem keeps; the background
		// stays a drawable id.
		label.setTextColor(getResources().getColor(color));
		label.setBackground(background);
		return label;
	}

	@Event(value = R.id.gridview_label_management_attention_label, type = AdapterView.OnItemClickListener.class)
	private void onAttentionClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes attentionModules because that list was built in the same order as the
		// attention grid's labels.
		ModuleItem module = attentionModules.get(position);
		// mfixed of 1 marks a module that cannot be unfollowed, so no request is sent for it.
		if (module.getMfixed() == 1) {
			Toast.makeText(x.app(), "固定栏目不能取消关注", Toast.LENGTH_SHORT).show();
		} else {
			changeFollow("rpc/unfollow_module", module);
		}
	}

	@Event(value = R.id.gridview_label_management_recommend_label, type = AdapterView.OnItemClickListener.class)
	private void onRecommendClick(AdapterView<?> parent, View view, int position, long id) {
		// Any recommended module can be followed; its position maps into recommendModules the same
		// way.
		changeFollow("rpc/follow_module", recommendModules.get(position));
	}

	/** 关注或取消关注，完成后刷新两个表格 */
	private void changeFollow(String path, ModuleItem module) {
		// The rest/post endpoint is used here, with path naming the rpc function to call.
		RequestParams params = getParams("http://203.0.113.10/mcip/rest/post", path);
		JSONObject data = new JSONObject();
		data.put("_userid", BaseData.getUserid());
		// The module id is sent as a string, the user id as BaseData returns it.
		data.put("_moduleid", String.valueOf(module.getModuleid()));
		params.addBodyParameter("data", data.toJSONString());
		progressHUD.show();
		x.http().post(params, new LabelCallback() {
			@Override
			public void onSuccess(String result) {
				// Reloading both lists redraws the grids with the changed follow; the dialog shown
				// above stays until that reload dismisses it.
				loadModules();
			}
		});
	}

	/**
	 * Every request of this screen carries the userid and token headers and names its target in
	 * the "path" body parameter, the GET requests included.
	 */
	private RequestParams getParams(String url, String path) {
		RequestParams params = new RequestParams(url);
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		params.addBodyParameter("path", path);
		return params;
	}

	/** 请求出错时提示并关闭进度框 */
	private abstract class LabelCallback implements Callback.CommonCallback<String> {

		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
			Log.e(TAG, "http通信出错：" + ex.getLocalizedMessage());
			progressHUD.dismiss();
			Toast.makeText(x.app(), "error：" + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancelled(CancelledException cex) {
		}

		/**
		 * Left empty because the success paths decide for themselves when the dialog closes.
		 */
		@Override
		public void onFinished() {
		}
	}

	@Event(R.id.btnBack)
	private void onBackClick(View view) {
		// Back returns RESULT_OK whether or not any follow changed.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same path as the back button, so the caller gets
		// RESULT_OK either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackClick(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
