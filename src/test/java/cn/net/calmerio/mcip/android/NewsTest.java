/*
 * Checks the campus and news tabs of the main screen. It covers which tabs appear for the followed
 * modules, which titles each list holds after pulls, end-of-list scrolls and sub-tab filters, and
 * how label management changes the follows. Views are found by walking the window, because every
 * tab page repeats the same ids: shown picks the visible one, and list climbs from a sub-tab row
 * to its news list. Touch input is dispatched as raw events, and each assertion waits for the
 * asynchronous answer before reading adapters. Label management is built from the intent the tab
 * starts, and back hands its result to the tab so the tab reloads.
 */
package cn.net.calmerio.mcip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.CoreActivity;
import cn.net.calmerio.mcip.android.activity.EditProfileActivity;
import cn.net.calmerio.mcip.android.activity.ErrorActivity;
import cn.net.calmerio.mcip.android.activity.LabelManagementActivity;
import cn.net.calmerio.mcip.android.activity.WebViewActivity;
import cn.net.calmerio.mcip.android.entity.NewsItem;
import cn.net.calmerio.mcip.android.entity.WebInfo;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class NewsTest extends AppTestBase {

	/** Logs in, opens the main screen and taps the campus or news tab. */
	private static CoreActivity tab(String userid, int tab) throws Exception {
		CoreActivity core = core(userid);
		click(core.findViewById(tab));
		return core;
	}

	/** The tab titles of an indicator. */
	private static List<String> tabs(Activity a, int indicator) {
		// An indicator's first child is the strip holding one TextView per tab, so the titles are
		// read in on-screen order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(indicator)).getChildAt(0);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < strip.getChildCount(); i++) r.add(((TextView) strip.getChildAt(i)).getText().toString());
		return r;
	}

	/** The shown view with that id (the pages of the tabs repeat their ids). */
	private static View shown(View v, int id) {
		// Depth-first search that returns the first visible view with the id. Hidden pages that
		// reuse the id are skipped, and null means none is shown.
		if (v.getId() == id && v.isShown()) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = shown(((ViewGroup) v).getChildAt(i), id);
			if (r != null) return r;
		}
		return null;
	}

	/** The news list of the page showing that sub-tab row. */
	private static PullToRefreshListView list(Activity a, int subTabs) throws Exception {
		waitFor(() -> shown(a.getWindow().getDecorView(), subTabs) != null);
		View page = shown(a.getWindow().getDecorView(), subTabs);
		while (page.findViewById(R.id.listview_news_list) == null) page = (View) page.getParent();
		return page.findViewById(R.id.listview_news_list);
	}

	private static List<String> titles(PullToRefreshListView list) {
		List<String> r = new ArrayList<>();
		Adapter adapter = list.getRefreshableView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof NewsItem) r.add(((NewsItem) adapter.getItem(i)).getNtitle());
		return r;
	}

	/** One finger gesture on the list, then waits until the title shows in it (and shows once). */
	private static void drag(PullToRefreshListView list, float from, float to, String title) throws Exception {
		gesture(list, from, to);
		waitFor(() -> titles(list).contains(title));
		// Comparing the set size with the list size fails if any title was loaded twice.
		assertEquals(new HashSet<>(titles(list)).size(), titles(list).size());
	}

	/** One finger gesture on the list. */
	private static void gesture(PullToRefreshListView list, float from, float to) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10, from + (to - from) * i / 10, 0));
		// A final move and the up follow at the target, one second after the down.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, to, 0));
	}

	private static List<String> labels(GridView grid) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			r.add(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString());
		return r;
	}

	/** Taps the label in the grid and waits until the grids show the server's answer. */
	private static void tapLabel(LabelManagementActivity label, int grid, String name, int otherGrid) throws Exception {
		// Taps the label by its index in the grid. The wait ends once the server's answer has
		// moved it into the other grid.
		tap(label.findViewById(grid), labels(label.findViewById(grid)).indexOf(name));
		waitFor(() -> labels(label.findViewById(otherGrid)).contains(name));
	}

	/** Opens label management from the tab's button as the fragment starts it. */
	private static LabelManagementActivity labelManagement(CoreActivity core, int button) throws Exception {
		click(core.findViewById(button));
		Intent started = shadowOf(core).getNextStartedActivity();
		LabelManagementActivity label = Robolectric.buildActivity(LabelManagementActivity.class, started).setup().get();
		// The recommend grid gets its adapter only after the labels are loaded, so tapping earlier
		// would find no cells.
		waitFor(() -> ((GridView) label.findViewById(R.id.gridview_label_management_recommend_label)).getAdapter() != null);
		return label;
	}

	/** Leaves label management with its back button and hands its result to the tab that started it. */
	private static void back(CoreActivity core, LabelManagementActivity label) throws Exception {
		click(label.findViewById(R.id.btnBack));
		assertTrue(label.isFinishing());
		// The label screen's own intent stands in for the request the tab sent, so the tab
		// receives the result code that label management set.
		shadowOf(core).receiveResult(label.getIntent(), shadowOf(label).getResultCode(), null);
	}

	@Test
	public void campusTabMergesTheFixedGroupsAndListsTheirNews() throws Exception {
		CoreActivity core = tab("1000000001", R.id.text_tab_campus);
		// 跟随 6、7、8、9、26（校园）与 30、31（新闻）：校园页只有两个合并的标签
		waitFor(() -> !tabs(core, R.id.indicator_fragment_campus).isEmpty());
		// The campus modules collapse into two tabs, and their lists hold news from the merged
		// modules.
		assertEquals(Arrays.asList("学子家园", "党建工作"), tabs(core, R.id.indicator_fragment_campus));
		assertEquals(Arrays.asList("关于补考报名的通知", "教务处发布期末考试安排", "实习岗位信息汇总", "春季校园招聘会开幕",
				"优秀学生干部评选", "学生会换届选举结果", "校友创业分享会", "人工智能前沿讲座"), titles(list(core, R.id.layout_fragment_campus_tab)));
		assertEquals(Arrays.asList("党课学习安排", "团支部主题团日活动"), titles(list(core, R.id.layout_fragment_party_tab)));
	}

	@Test
	public void newsTabShowsItsTabsOnlyWhileAModuleIsFollowed() throws Exception {
		CoreActivity core = tab("1000000002", R.id.text_tab_news);
		waitFor(() -> core.findViewById(R.id.layout_fragment_no_follow).isShown());
		assertEquals("您还没有关注任何新闻栏目", ((TextView) core.findViewById(R.id.txt_fragment_news_nofollow)).getText().toString());

		LabelManagementActivity label = labelManagement(core, R.id.btn_fragment_news_label_management);
		// The extra defaults to true here, so false proves the news tab sends it explicitly.
		assertFalse(label.getIntent().getBooleanExtra("isCampusNews", true));
		// 从本任务打开，结果才能在返回时送回（NEW_TASK 会立即送回取消）
		assertEquals(0, label.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertEquals(Arrays.asList(), labels(label.findViewById(R.id.gridview_label_management_attention_label)));
		assertEquals(Arrays.asList("科技", "体育", "娱乐", "财经"), labels(label.findViewById(R.id.gridview_label_management_recommend_label)));
		tapLabel(label, R.id.gridview_label_management_recommend_label, "科技", R.id.gridview_label_management_attention_label);
		back(core, label);

		waitFor(() -> !tabs(core, R.id.indicator_fragment_news).isEmpty());
		assertEquals(Arrays.asList("科技"), tabs(core, R.id.indicator_fragment_news));
		assertTrue(core.findViewById(R.id.viewpager_fragment_news_content).isShown());
		assertEquals(View.GONE, core.findViewById(R.id.layout_fragment_no_follow).getVisibility());
		// After following 科技, the visible news list holds only that module's titles.
		assertEquals(Arrays.asList("量子计算新进展", "新一代芯片发布"), titles((PullToRefreshListView) shown(core.findViewById(R.id.viewpager_fragment_news_content), R.id.listview_news_list)));

		// 取消最后一个关注：标签行随之隐藏
		label = labelManagement(core, R.id.btn_fragment_news_label_management);
		tapLabel(label, R.id.gridview_label_management_attention_label, "科技", R.id.gridview_label_management_recommend_label);
		back(core, label);
		waitFor(() -> core.findViewById(R.id.layout_fragment_no_follow).isShown());
		// Removing the last follow hides the indicator and shows the no-follow layout again.
		assertFalse(core.findViewById(R.id.indicator_fragment_news).isShown());
	}

	@Test
	public void newsListFiltersRefreshesAndOpensTheDetail() throws Exception {
		CoreActivity core = tab("1000000001", R.id.text_tab_campus);
		PullToRefreshListView party = list(core, R.id.layout_fragment_party_tab);
		// 党团活动有了更新的新闻：一次下拉就排在最前（关注的 30、31 模块更新的新闻随之而来）
		rest("patch", "news?newsid=eq.24", "{\"newsid\":25,\"moduleid\":26}");
		drag(party, 50, 400, "街舞社专场演出");
		// The pull puts the newer items ahead of the earlier ones without duplicating them.
		assertEquals(Arrays.asList("街舞社专场演出", "马拉松赛事报名", "量子计算新进展", "党课学习安排", "团支部主题团日活动"), titles(party));
		// 滑到末尾，紧接着再滑一次：比列表中都早的新闻接在最后，只载入一次（规章制度的一条改为党团活动）
		rest("patch", "news?newsid=eq.5", "{\"moduleid\":26}");
		// The first gesture scrolls to the end of the list; the drag after it triggers loading of
		// older news.
		gesture(party, 200, 100);
		drag(party, 200, 100, "学生手册修订说明");
		assertEquals(Arrays.asList("街舞社专场演出", "马拉松赛事报名", "量子计算新进展", "党课学习安排", "团支部主题团日活动",
				"学生手册修订说明", "人工智能前沿讲座", "学生会换届选举结果", "春季校园招聘会开幕", "教务处发布期末考试安排"), titles(party));
		PullToRefreshListView campus = list(core, R.id.layout_fragment_campus_tab);
		// 学子家园按模块合并：下拉只带来比列表中最新的还新的新闻（规章制度的一条改为更新的学工动态）
		rest("patch", "news?newsid=eq.16", "{\"newsid\":26,\"moduleid\":8}");
		drag(campus, 50, 400, "宿舍管理规定");
		assertEquals(Arrays.asList("宿舍管理规定", "街舞社专场演出", "马拉松赛事报名", "量子计算新进展", "党课学习安排",
				"关于补考报名的通知", "教务处发布期末考试安排", "实习岗位信息汇总", "春季校园招聘会开幕",
				"优秀学生干部评选", "学生会换届选举结果", "校友创业分享会", "人工智能前沿讲座"), titles(campus));

		click(shown(core.getWindow().getDecorView(), R.id.text_fragment_campus_tab_student_education));
		// Choosing a sub-tab filters the already loaded list to that category without reloading
		// it.
		assertEquals(Arrays.asList("关于补考报名的通知", "教务处发布期末考试安排"), titles(campus));
		// 类别也含下拉和滑到末尾带来的新闻
		click(shown(core.getWindow().getDecorView(), R.id.text_fragment_party_trend));
		assertEquals(Arrays.asList("街舞社专场演出", "党课学习安排", "团支部主题团日活动", "学生手册修订说明"), titles(party));

		ListView rows = campus.getRefreshableView();
		// Skips the list's header views, so this clicks the second news row.
		int position = rows.getHeaderViewsCount() + 1;
		rows.performItemClick(null, position, rows.getItemIdAtPosition(position));
		Intent detail = shadowOf(core).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), detail.getComponent().getClassName());
		WebInfo info = (WebInfo) detail.getSerializableExtra("webinfo");
		assertEquals("http://203.0.113.10/mcip/detail/getNewsDetail/1", info.getUrl());
		assertEquals("新闻详情", info.getTitle());
		// 页面加载完，进度框消失
		WebView page = Robolectric.buildActivity(WebViewActivity.class, detail).setup().get().findViewById(R.id.webview_web);
		// The progress dialog opened with the page stays up until onPageFinished is called here by
		// hand.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(page).getWebViewClient().onPageFinished(page, info.getUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aChosenSubTabShowsTheNewsThatAPullBrings() throws Exception {
		CoreActivity core = tab("1000000001", R.id.text_tab_campus);
		PullToRefreshListView campus = list(core, R.id.layout_fragment_campus_tab);
		click(shown(core.getWindow().getDecorView(), R.id.text_fragment_campus_tab_student_education));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));	// 一帧：列表按所选类别排好
		rest("patch", "news?newsid=eq.16", "{\"newsid\":26,\"moduleid\":6}");
		drag(campus, 50, 400, "宿舍管理规定");
		// The news pulled in after a sub-tab is chosen is filtered into that sub-tab's list as
		// well.
		assertEquals(Arrays.asList("宿舍管理规定", "关于补考报名的通知", "教务处发布期末考试安排"), titles(campus));
	}

	@Test
	public void aFailedFirstLoadOfTheCampusTabLoadsOnReturnFromLabelManagement() throws Exception {
		CoreActivity core = core("1000000001");
		// Waits for the start-up dialog to close, so the unreachable block covers only the campus
		// tab's first load.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		unreachable(() -> {	// 服务器连不上
			click(core.findViewById(R.id.text_tab_campus));
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		});
		// After the failed load the campus indicator has no tabs. Returning from label management
		// is what triggers the next load.
		assertEquals(Arrays.asList(), tabs(core, R.id.indicator_fragment_campus));
		back(core, labelManagement(core, R.id.img_fragment_campus_add));
		waitFor(() -> !tabs(core, R.id.indicator_fragment_campus).isEmpty());
		assertEquals(Arrays.asList("学子家园", "党建工作"), tabs(core, R.id.indicator_fragment_campus));
	}

	@Test
	public void newsTabsOutliveLeavingBeforeAnAnswerAndARotation() throws Exception {
		login("1000000001");
		// The activity is set up, clicked and destroyed while this test holds the StubServer class
		// lock.
		synchronized (StubServer.class) {	// 答复前就离开了主界面
			ActivityController<CoreActivity> left = Robolectric.buildActivity(CoreActivity.class).setup();
			click(left.get().findViewById(R.id.text_tab_campus));
			left.pause().stop().destroy();
		}
		ActivityController<CoreActivity> c = Robolectric.buildActivity(CoreActivity.class).setup();
		click(c.get().findViewById(R.id.text_tab_campus));
		PullToRefreshListView campus = list(c.get(), R.id.layout_fragment_campus_tab);
		synchronized (StubServer.class) {	// 滑到末尾后、答复前离开（没有更早的新闻）
			gesture(campus, 200, -100);
			c.pause().stop().destroy();
		}
		// The toast for an empty older page must still appear even though the activity that asked
		// is gone.
		waitFor(() -> "没有更多新闻了哟~".equals(ShadowToast.getTextOfLatestToast()));
		c = Robolectric.buildActivity(CoreActivity.class).setup();
		click(c.get().findViewById(R.id.text_tab_campus));
		list(c.get(), R.id.layout_fragment_party_tab);
		c.recreate();	// 旋转屏幕：系统重建各页
		click(c.get().findViewById(R.id.text_tab_campus));
		// The party list is filled again after the recreated pages are rebuilt.
		assertEquals(Arrays.asList("党课学习安排", "团支部主题团日活动"), titles(list(c.get(), R.id.layout_fragment_party_tab)));
	}

	@Test
	public void labelManagementFollowsAndUnfollowsButKeepsFixedModules() throws Exception {
		CoreActivity core = tab("1000000001", R.id.text_tab_campus);
		waitFor(() -> !tabs(core, R.id.indicator_fragment_campus).isEmpty());
		LabelManagementActivity label = labelManagement(core, R.id.img_fragment_campus_add);
		int attention = R.id.gridview_label_management_attention_label, recommend = R.id.gridview_label_management_recommend_label;
		// Five modules are followed and three are recommended before any tap.
		assertEquals(Arrays.asList("教务信息", "就业信息", "学工动态", "讲座信息", "党团活动"), labels(label.findViewById(attention)));
		assertEquals(Arrays.asList("规章制度", "院系活动", "社团风采"), labels(label.findViewById(recommend)));

		tapLabel(label, recommend, "社团风采", attention);
		tapLabel(label, attention, "学工动态", recommend);
		tap(label.findViewById(attention), 0);
		// The first followed label is a fixed module, so tapping it only shows this toast and
		// leaves both grids unchanged.
		assertEquals("固定栏目不能取消关注", toast());
		assertEquals(Arrays.asList("教务信息", "就业信息", "讲座信息", "党团活动", "社团风采"), labels(label.findViewById(attention)));
		back(core, label);

		// 重新加载后模块多了一个：标题随页更新
		waitFor(() -> tabs(core, R.id.indicator_fragment_campus).size() > 2);
		assertEquals(Arrays.asList("学子家园", "党建工作", "社团风采"), tabs(core, R.id.indicator_fragment_campus));
		// With 学工动态 unfollowed, its news (优秀学生干部评选 and 学生会换届选举结果) drops out of the merged list.
		assertEquals(Arrays.asList("关于补考报名的通知", "教务处发布期末考试安排", "实习岗位信息汇总", "春季校园招聘会开幕",
				"校友创业分享会", "人工智能前沿讲座"), titles(list(core, R.id.layout_fragment_campus_tab)));
	}

	@Test
	public void withoutNetworkTheTabsAndProfileEditOpenTheErrorPage() throws Exception {
		// A null active network makes the app treat the device as offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		CoreActivity core = tab("1000000001", R.id.text_tab_campus);
		// 新闻页在启动时已建好（主页的相邻页），校园页在点击后建好：各打开一次错误页
		for (int i = 0; i < 2; i++) assertEquals(ErrorActivity.class.getName(), shadowOf(core).getNextStartedActivity().getComponent().getClassName());
		// Profile editing also checks the network on start and opens the same error page.
		EditProfileActivity edit = Robolectric.setupActivity(EditProfileActivity.class);
		Intent error = shadowOf(edit).getNextStartedActivity();
		assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
		ErrorActivity page = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
		assertEquals("网络未连接或页面不存在", ((TextView) page.findViewById(R.id.text_error_mag)).getText().toString());
	}
}
