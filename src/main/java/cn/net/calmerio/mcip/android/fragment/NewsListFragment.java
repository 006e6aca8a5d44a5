/*
 * Shows a pull-to-refresh list of news for one module, optionally split into category tabs, and
 * fetches newer or older items from a REST endpoint. The constructor records the highest and
 * lowest news id of the initial list, and setPostRequestInfo sends them as cursors for pull-down
 * and scroll-to-end requests. Each fetch runs in an AsyncTask. Its doInBackground calls getNews,
 * which posts through xUtils and blocks on a latch until onFinished has parsed the reply into the
 * shared news field. Its onPostExecute then merges that list into newsItems, moves the cursor,
 * re-splits the category lists and refreshes the adapter.
 */
package cn.net.calmerio.mcip.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.WebViewActivity;
import cn.net.calmerio.mcip.android.adapter.NewsAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.NewsItem;
import cn.net.calmerio.mcip.android.entity.WebInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * flag selects the layout: 1 shows the campus tab bar, 2 the information tab bar, and any other
 * value (3 from the no-argument constructor) shows only the merged list.
 */
@ContentView(R.layout.fragment_news_list)
public class NewsListFragment extends BaseFragment implements AbsListView.OnScrollListener{
	private static final String TAG = NewsListFragment.class.getSimpleName();
	private RequestParams params = null;
	/**
	 * Hand-off slot between the background fetch and onPostExecute: getNews clears it, parseJson
	 * fills it, and each task returns it. A failed or unparsable request leaves it null.
	 */
	private List<NewsItem> news = null;
	private Activity nLActivity;
	private NewsAdapter newsAdapter;
	//标记该校园新闻或资讯模块下
	private int flag;
	//校园新闻的集合
	private List<NewsItem> newsItems;
	//校园新闻按类别分的集合
	private List<NewsItem> stuWorkNewsItems = new ArrayList<>();//学工动态
	private List<NewsItem> stuEducationNewsItems = new ArrayList<>();//教务信息
	private List<NewsItem> employNewsItems = new ArrayList<>();//就业信息
	private List<NewsItem> lectureNewsItems = new ArrayList<>();//学术讲座
	//资讯新闻按类别分的集合
	private List<NewsItem> partyTrendItems = new ArrayList<>();//党团活动
	private List<NewsItem> especialItems = new ArrayList<>();//院系特色活动
	private List<NewsItem> ruleNewsItems = new ArrayList<>();//规章制度
	@ViewInject(R.id.listview_news_list)
	private PullToRefreshListView mPullRefreshListView;
	//校园模块的标签页
	@ViewInject(R.id.layout_fragment_campus_tab)
	private LinearLayout layoutTab;
	//资讯模块的标志页
	@ViewInject(R.id.layout_fragment_party_tab)
	private LinearLayout layoutPartyTab;
	//存放web信息的JavaBean
	private WebInfo webInfo;

	/**
	 * Newest and oldest news id currently held, sent as _newsid for pull-down and pull-up requests
	 * respectively. Both stay 0 when the list starts empty.
	 */
	private long currentFirstNewsId;
	private long currentLastNewsId;

	public NewsListFragment() {//系统重建页面时实例化用
		// Flag 3 means initView shows neither tab bar and never splits; the empty list leaves both
		// id cursors at 0.
		this(3, new ArrayList<NewsItem>());
	}

	public NewsListFragment(int flag, List<NewsItem> newsItems) {
		this.flag = flag;
		this.newsItems = newsItems;
		this.loadOldNews = false;
		// The ids can be in any order. For ids 12, 30 and 7, both cursors start at 12, then first
		// becomes 30 and last becomes 7.
		if (newsItems.size() != 0) {//合并的页按模块排列：取最大和最小的新闻id
			currentFirstNewsId = currentLastNewsId = newsItems.get(0).getNewsid();
			for (NewsItem item : newsItems) {
				currentFirstNewsId = Math.max(currentFirstNewsId, item.getNewsid());
				currentLastNewsId = Math.min(currentLastNewsId, item.getNewsid());
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		nLActivity = getActivity();
		initView();
		initEvent();
	}

	/**
	 * 变量:滑动的时候载入旧数据
	 */
	private boolean loadOldNews;
	/**
	 * Set before a GetOldDataTask starts and cleared only in its onPostExecute, so a second
	 * older-page request cannot start while one is running.
	 */
	private boolean loadingOldNews;//旧新闻正在载入：一次只载入一批

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.e(TAG, "调用了onScrollStateChanged,loadOldNews:" + loadOldNews);
		if (loadOldNews && scrollState == SCROLL_STATE_IDLE && !loadingOldNews) {//一次滑动只在停下时载入一次
			Log.e(TAG, "调用GetOldDataTask条件达到");
			loadingOldNews = true;
			new GetOldDataTask().execute();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//判断什么时候达到加载旧新闻的条件
		if (firstVisibleItem + visibleItemCount > totalItemCount - 4) {
			// True when fewer than four rows remain below the visible window. For example, first
			// 20, visible 10 and total 33 gives 30 > 29, so the next idle scroll loads older news.
			loadOldNews = true;
		} else {
			loadOldNews = false;
		}
	}

	/**
	 * ListView的初始化事件
	 */
	private void initView(){
		// Only flags 1 and 2 fill the category lists; with flag 3 they stay empty and are never
		// shown.
		if (flag == 1) {//校园模块
			layoutTab.setVisibility(View.VISIBLE);
			/**
			 * 按类别切分新闻
			 */
			splitNews();
		} else if (flag == 2) {//资讯模块
			layoutPartyTab.setVisibility(View.VISIBLE);
			splitNews();
		}

		// The adapter wraps newsItems itself, so the tasks' in-place addAll plus
		// notifyDataSetChanged update the view without a new adapter.
		newsAdapter = new NewsAdapter(nLActivity, newsItems);
		mPullRefreshListView.setAdapter(newsAdapter);
		mPullRefreshListView.setOnScrollListener(this);//设置滑动列表监听
		//可以上拉下拉
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The current time becomes the header's last-updated label each time a pull-down
				// starts.
				String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				ILoadingLayout startLabels = refreshView.getLoadingLayoutProxy(true, false);
				startLabels.setLastUpdatedLabel(label);
				startLabels.setRefreshingLabel("正在刷新");// 刷新时
				startLabels.setReleaseLabel("释放刷新");// 下来达到一定距离时，显示的提示
				startLabels.setPullLabel("下拉刷新");// 上拉刷新 - 下拉Label

				// Do work to refresh the list here.
				new GetNewDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				ILoadingLayout endLabels = refreshView.getLoadingLayoutProxy(false, true);
				endLabels.setRefreshingLabel("正在加载");// 刷新时
				endLabels.setReleaseLabel("释放加载");// 下来达到一定距离时，显示的提示
				endLabels.setPullLabel("上拉加载");// 上拉刷新 - 下拉Label
				// Pull-up fetches nothing; FinishUploadTask only ends the refresh animation, and
				// older items arrive through the scroll listener instead.
				new FinishUploadTask().execute();
			}
		});
	}

	/**
	 * 构造新闻请求信息
	 * @param isNew 是否最新新闻
	 */
	private void setPostRequestInfo(boolean isNew) {
		params = new RequestParams("http://203.0.113.10/mcip/rest/post");
		params.addHeader("userid", BaseData.getUserid());
		params.addHeader("token", BaseData.getToken());
		//以下为构造请求体
		if (isNew) {
			params.addBodyParameter("path", "rpc/get_pulldown_news");
			// The module id is always -1 here, and the cursor is the newest id. With
			// currentFirstNewsId 30, data becomes {"_moduleid":"-1","_newsid":"30"}.
			params.addBodyParameter("data", "{\"_moduleid\":\"_mid\",\"_newsid\":\"_nid\"}".
					replace("_mid", "-1").
					replace("_nid", currentFirstNewsId + ""));
		} else {
			params.addBodyParameter("path", "rpc/get_pullup_news");
			params.addBodyParameter("data", "{\"_moduleid\":\"_mid\",\"_newsid\":\"_nid\"}".
					replace("_mid", "-1").
					replace("_nid", currentLastNewsId + ""));
		}
		// Enables xUtils response caching with a max age of 5000, which is why onCache may deliver
		// the body instead of onSuccess.
		params.setCacheMaxAge(5000L);
	}

	/**
	 * 将返回的JSON数据转化成新闻数据
	 * @param jsonString 新闻JSON数据字符串
	 */
	private void parseJson(String jsonString) {
		Log.i(TAG, "开始转化JSON");
		// The reply is expected to wrap the item array in a data field. Only the array parse is
		// guarded, so when it fails news keeps the null set by getNews.
		JSONObject jsonObject = JSON.parseObject(jsonString);
		String json = jsonObject.getString("data");
		try {
			news = JSON.parseArray(json, NewsItem.class);
		} catch (Exception e) {
			Log.e(TAG, "新闻查询结果解析出错！" + e.getLocalizedMessage());
		}
		Log.i(TAG, "JSON转化结束");
	}

	/**
	 * 向服务器发送新闻请求，等到返回的json数据存储后才返回（在后台线程中调用）
	 * @param isNew 是否最新新闻
	 */
	private void getNews(boolean isNew) {
		Log.i(TAG, "开始调用getNews");
		// Reset first so a failed request yields null rather than the previous batch.
		news = null;
		// A single count, released in onFinished, which xUtils runs after success, error or
		// cancellation alike.
		final CountDownLatch finished = new CountDownLatch(1);
		// params must be rebuilt before each post because the cursor ids change between requests.
		setPostRequestInfo(isNew);
		x.http().post(params, new Callback.CacheCallback<String> () {
			private List<NewsItem> newsResult = null;//最新新闻列表
			private String result = null;
			private boolean isSuccess = false;//请求是否成功

			@Override
			public boolean onCache(String result) {
				Log.i(TAG, "进入缓存");
				this.result = result;
				isSuccess=true;
				// Returning true accepts the cached body, after which onSuccess may receive null.
				return true;
			}

			@Override
			public void onSuccess(String result) {
				Log.i(TAG, "(onSuccess)开始");
				if (result != null) this.result = result;	// 信任缓存时 result 为 null，结果已在 onCache 中
				isSuccess=true;
				Log.i(TAG, "(onSuccess)通信成功");
				Log.i(TAG,"(onSuccess)通信结果为：" + result);
				Log.i(TAG, "(onSuccess)结束");
				Log.i(TAG, "请求信息为:" + params.getBodyParams());
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.i(TAG, "(onError)开始");
				Log.e(TAG,"(onError)http通信出错");
				Toast.makeText(x.app(), "error：" + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				Log.i(TAG, "(onError)结束");
			}

			@Override
			public void onCancelled(Callback.CancelledException ce) {
				Toast.makeText(x.app(), "cancelled", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "http取消：" + ce.getLocalizedMessage());
			}

			@Override
			public void onFinished() {
				Log.i(TAG, "(onFinished)开始");
				// Parsing only on success means errors and cancellations leave news null, which
				// the tasks report as no new or no more news.
				if(isSuccess) {
					parseJson(result);
				}
				finished.countDown();
				Log.i(TAG, "(onFinished)结束");
			}
		});
		try {
			// Blocks the calling thread until onFinished runs, so getNews has to be called from
			// doInBackground, never from the main thread.
			finished.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "结束调用getNews");
	}

	/**
	 * 初始化ListView的点击事件
	 */
	private void initEvent() {
		//设置新闻项点击事件
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				webInfo = new WebInfo();
				webInfo.setTitle("新闻详情");
				// The id comes from the list's adapter and is appended to the detail URL, so it
				// decides which article opens.
				webInfo.setUrl("http://203.0.113.10/mcip/detail/getNewsDetail/" + id);
				goWebViewActivity();
			}
		});
	}

	/**
	 * 跳转到新闻详情
	 */
	private void goWebViewActivity() {
		Intent intent = new Intent(x.app(), WebViewActivity.class);
		Bundle bundle = new Bundle();
		// Putting WebInfo into the Bundle with putSerializable requires it to be Serializable.
		bundle.putSerializable("webinfo", webInfo);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 按类别分离新闻
	 */
	private void splitNews() {
		//清空各个集合；再次分离时显示中的类别随之更新
		for (List<NewsItem> items : Arrays.asList(stuWorkNewsItems, stuEducationNewsItems, employNewsItems, lectureNewsItems, ruleNewsItems, partyTrendItems, especialItems)) {
			// Clearing before re-adding keeps a re-split, for example after a refresh prepends
			// news, from duplicating items already classified.
			items.clear();
		}
		//对新闻进行分类
		for (NewsItem newsItem : newsItems) {
			switch (newsItem.getModuleid()) {
				case 6://教务信息
					stuEducationNewsItems.add(newsItem);
					break;
				case 7://就业信息
					employNewsItems.add(newsItem);
					break;
				case 8://学工动态
					stuWorkNewsItems.add(newsItem);
					break;
				case 9://讲座信息
					lectureNewsItems.add(newsItem);
					break;
				case 25://规章制度
					ruleNewsItems.add(newsItem);
					break;
				case 26://党团活动
					partyTrendItems.add(newsItem);
					break;
				case 27://院系活动
					especialItems.add(newsItem);
					break;
				// Items with any other module id appear only in the merged list.
				default:
					break;
			}
		}
	}

	/**
	 * 选择新闻资讯的标签页
	 * @param view
	 */
	@Event({R.id.text_fragment_campus_tab_employ, R.id.text_fragment_campus_tab_lecture, R.id.text_fragment_campus_tab_rule, R.id.text_fragment_campus_tab_student_education, R.id.text_fragment_campus_tab_student_work, R.id.text_fragment_party_trend, R.id.text_fragment_especil})
	private void onTabChoice(View view) {
		// Stays -1 for any view not matched below, and -1 makes updateNewsList show the merged
		// list.
		int type = -1;
		switch (view.getId()) {
			case R.id.text_fragment_campus_tab_student_education://教务信息
				type = 6;
				break;
			case R.id.text_fragment_campus_tab_employ://就业信息
				type = 7;
				break;
			case R.id.text_fragment_campus_tab_student_work://学工动态
				type = 8;
				break;
			case R.id.text_fragment_campus_tab_lecture://讲座信息
				type = 9;
				break;
			case R.id.text_fragment_campus_tab_rule://规章制度
				type = 25;
				break;
			case R.id.text_fragment_party_trend:
				type = 26;
				break;
			case R.id.text_fragment_especil:
				type = 27;
				break;
		}
		updateNewsList(type);
	}


	/**
	 * 点击收藏按钮
	 * @param view 收藏ImageView
	 */
	@Event(R.id.text_fragment_campus_tab_collection_information)
	private void onCollectionInfo(View view) {
		//什么也不做呀
	}

	/**
	 * 依据类别更新新闻
	 * @param type
	 */
	private void updateNewsList(int type) {
		switch (type) {
			case 6://教务信息
				// Each adapter wraps its category list directly, so a later splitNews that refills
				// the list shows up on the next notifyDataSetChanged.
				newsAdapter = new NewsAdapter(nLActivity, stuEducationNewsItems);
				break;
			case 7://就业信息
				newsAdapter = new NewsAdapter(nLActivity, employNewsItems);
				break;
			case 8://学工动态
				newsAdapter = new NewsAdapter(nLActivity, stuWorkNewsItems);
				break;
			case 9://讲座信息
				newsAdapter = new NewsAdapter(nLActivity, lectureNewsItems);
				break;
			case 25://规章制度
				newsAdapter = new NewsAdapter(nLActivity, ruleNewsItems);
				break;
			case 26:
				newsAdapter = new NewsAdapter(nLActivity, partyTrendItems);
				break;
			case 27:
				newsAdapter = new NewsAdapter(nLActivity, especialItems);
				break;
			case -1:
				newsAdapter = new NewsAdapter(nLActivity, newsItems);
				break;
		}
		// Because newsAdapter is replaced too, the refresh tasks notify whichever list is
		// currently shown.
		mPullRefreshListView.setAdapter(newsAdapter);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Android异步加载类
	 */
	private class GetNewDataTask extends AsyncTask<Void, Void, List<NewsItem>> {
		@Override
		protected List<NewsItem> doInBackground(Void... params) {
			Log.i(TAG, "调用了GetNewDataTask的doInBackground");
			getNews(true);
			try {
				// The half-second pause runs after the fetch and delays onPostExecute, and with it
				// the end of the refresh animation.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Returns the shared field as it stands after the blocking fetch has finished.
			return news;
		}

		@Override
		protected void onPostExecute(List<NewsItem> result) {
			// The field is cleared here; the task keeps its own reference in result.
			news = null;//清空临时缓存news
			if (result != null && result.size() != 0) {
				Log.i(TAG, "查询到新闻更新" + result.size());
				// New items are prepended, and the id of the first returned item becomes the
				// newest-id cursor for the next pull-down.
				newsItems.addAll(0, result);
				currentFirstNewsId = newsItems.get(0).getNewsid();
				if (flag != 3) splitNews();//类别页也显示新的新闻
				result = null;//清空临时缓存result
			} else {
				Log.e(TAG, "未查询到新闻更新");
				Toast.makeText(nLActivity, "当前没有新闻更新哦~", Toast.LENGTH_SHORT).show();
			}
			Log.i(TAG, "通知程序数据集已经改变");
			// Runs on both branches so the header indicator finishes even when nothing new
			// arrived.
			newsAdapter.notifyDataSetChanged();//刷新列表
			Log.i(TAG, "开始调用mPullRefreshListView.onRefreshComplete()");
			mPullRefreshListView.onRefreshComplete();
			Log.i(TAG, "结束调用mPullRefreshListView.onRefreshComplete()");
			super.onPostExecute(result);
		}
	}

	private class GetOldDataTask extends AsyncTask<Void, Void, List<NewsItem>> {
		@Override
		protected List<NewsItem> doInBackground(Void... params) {
			Log.e(TAG, "调用了GetOldDataTask");
			getNews(false);
			return news;
		}

		@Override
		protected void onPostExecute(List<NewsItem> result) {
			// Cleared first so the next idle scroll near the end can request again, even after an
			// empty result.
			loadingOldNews = false;
			if (result == null || result.size() == 0) {
				Toast.makeText(nLActivity, "没有更多新闻了哟~", Toast.LENGTH_SHORT).show();
			} else {
				// Appended at the end, and the last item's id becomes the cursor for the next
				// older-page request.
				newsItems.addAll(newsItems.size(), result);
				currentLastNewsId = newsItems.get(newsItems.size() - 1).getNewsid();
				// Any flag other than 3 re-splits, so open category tabs pick up the older items
				// too.
				if (flag != 3) splitNews();//类别页也显示更早的新闻
				newsAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}

	private class FinishUploadTask extends AsyncTask<Void, Void, List<NewsItem>> {
		@Override
		protected List<NewsItem> doInBackground(Void... params) {
			Log.e(TAG, "调用了FinishUploadTask的doInBackground");
			//未完成action操作~
			return null;
		}

		@Override
		protected void onPostExecute(List<NewsItem> result) {
			// Only stops the pull-up indicator; result is always null here.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
