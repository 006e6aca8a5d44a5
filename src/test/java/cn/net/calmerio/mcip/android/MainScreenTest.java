/*
 * Robolectric tests of the main screen: tab switching and its marks, the teacher's refusal on the
 * last tab, the home tab's to-do count, course and news rows, the user's QR code and the scanner
 * round trip. assertHome builds the rows the home tab should show from the server's own tables,
 * read through rest calls, and compares them in order with the rows on screen. Several tests first
 * change server data with rest patch or post calls so that a particular case, such as a course
 * with no pending homework, appears on today's timetable.
 */
package cn.net.calmerio.mcip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.calmerio.android.scancode.activity.CaptureActivity;
import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.CoreActivity;
import cn.net.calmerio.mcip.android.activity.MyCodeActivity;
import cn.net.calmerio.mcip.android.entity.WebInfo;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

	/**
	 * TABS, ICONS and ACTIVE are parallel: index i is tab i, its plain icon and its marked icon,
	 * and the index also equals the ViewPager page.
	 */
	private static final int[] TABS = {R.id.text_tab_campus, R.id.text_tab_news, R.id.text_tab_home, R.id.text_tab_notice, R.id.text_tab_mycampus};
	private static final int[] ICONS = {R.drawable.campus, R.drawable.news, R.drawable.home, R.drawable.notice, R.drawable.mycampus};
	private static final int[] ACTIVE = {R.drawable.campus_active, R.drawable.news_active, R.drawable.home_active, R.drawable.notice_active, R.drawable.mycampus_active};

	/**
	 * Whole days since term start divided by 7, plus 1: ten days in gives 10/7 = 1, so "第2周", the
	 * title the home tab shows.
	 */
	private static String week() {
		String start = RuntimeEnvironment.getApplication().getString(R.string.term_start);
		return "第" + (ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.now()) / 7 + 1) + "周";
	}

	/** The page shown, the title and which tab is marked (its icon and colour). */
	private static void assertTab(CoreActivity core, int tab, String title) {
		// The page, the title and all five tab marks are checked together, so a tab that moves the
		// page without updating its mark fails.
		assertEquals(tab, ((ViewPager) core.findViewById(R.id.viewpager_core_content)).getCurrentItem());
		assertEquals(title, text(core.getWindow().getDecorView(), R.id.text_title));
		for (int i = 0; i < TABS.length; i++) {
			TextView t = core.findViewById(TABS[i]);
			// Index 1 of the compound drawables is the top one, which holds the tab icon; only the
			// current tab may use its marked icon.
			assertEquals(i == tab ? ACTIVE[i] : ICONS[i], shadowOf(t.getCompoundDrawables()[1]).getCreatedFromResId());
			// The current tab must carry the marked colour and every other tab the plain grey.
			assertEquals(i == tab ? Color.rgb(34, 168, 211) : Color.rgb(172, 172, 172), t.getCurrentTextColor());
		}
	}

	@Test
	public void tabsSwitchPageTitleAndMark() throws Exception {
		// The main screen opens on the home tab, index 2, titled with the week.
		CoreActivity core = core("1000000001");
		assertTab(core, 2, week());
		String[] titles = {"学子家园", "新闻", week(), "通知", "我的校园"};
		// The order visits each other tab and ends back on home, so every tab is both entered and
		// left at least once.
		for (int i : new int[] {0, 1, 3, 4, 2}) {
			click(core.findViewById(TABS[i]));
			assertTab(core, i, titles[i]);
		}
		// The avatar and the more icon only start activities; their class names are given as
		// strings because those classes are not referenced here.
		click(core.findViewById(R.id.civ_title_avatar));
		assertEquals("cn.net.calmerio.mcip.android.activity.PersonalCenterActivity", shadowOf(core).getNextStartedActivity().getComponent().getClassName());
		click(core.findViewById(R.id.img_title_more));
		assertEquals("cn.net.calmerio.mcip.android.activity.SystemSettingActivity", shadowOf(core).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void teacherSeesOwnHomeButNotMyCampus() throws Exception {
		// A teacher id: the home tab is checked against that teacher's taught courses and followed
		// modules.
		CoreActivity core = core("Z001");
		assertHome(core, "Z001");
		// Tapping the last tab is refused with a toast and the pager stays on home.
		click(core.findViewById(R.id.text_tab_mycampus));
		assertEquals("教师没有该权限！", toast());
		assertTab(core, 2, week());
		// a swipe to that page is refused as well
		ShadowToast.reset();
		((ViewPager) core.findViewById(R.id.viewpager_core_content)).setCurrentItem(4);
		assertEquals("教师没有该权限！", toast());
		assertTab(core, 2, week());
	}

	@Test
	public void homeShowsTodaysDataAndOpensNewsAndTodos() throws Exception {
		CoreActivity core = core("1000000001");
		// The home rows depend on today's weekday and the current time, so they are compared with
		// data gathered at the moment of the check.
		assertHome(core, "1000000001");
		// the main screen opened again within 5 s: its home page gets xUtils' cached answer
		assertHome(Robolectric.buildActivity(CoreActivity.class).setup().get(), "1000000001");
		// The day name is in English whatever the locale, matching CommonKit.getWeekDay.
		assertEquals(LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), text(core.getWindow().getDecorView(), R.id.textWeekDay));
		// Month and day have no padding and a trailing bar: the fifth day of March shows as
		// "3/5|".
		assertEquals(LocalDate.now().getMonthValue() + "/" + LocalDate.now().getDayOfMonth() + "|", text(core.getWindow().getDecorView(), R.id.textDate));
		// The day name must use the font loaded from assets by FontsKit.
		assertEquals("fonts/letter.otf", shadowOf(((TextView) core.findViewById(R.id.textWeekDay)).getTypeface()).getFontDescription().getFamilyName());

		ListView news = core.findViewById(R.id.listview_home_news);
		// Position 1 is passed with its item id, which becomes the last segment of the detail URL
		// carried in the WebInfo extra.
		news.performItemClick(news.getChildAt(1), 1, news.getItemIdAtPosition(1));
		Intent web = shadowOf(core).getNextStartedActivity();
		assertEquals("http://203.0.113.10/mcip/detail/getNewsDetail/" + news.getItemIdAtPosition(1), ((WebInfo) web.getSerializableExtra("webinfo")).getUrl());
		// With pending homework the schedule area opens the to-do list screen.
		click(core.findViewById(R.id.layoutSchedule));
		assertEquals("cn.net.calmerio.mcip.android.activity.ScheduleAndTaskActivity", shadowOf(core).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myCodeShowsTheUsersCode() throws Exception {
		CoreActivity core = core("Z001");
		// The QR icon on the home page opens the user's own code screen.
		click(core.findViewById(R.id.img_home_mycode));
		MyCodeActivity code = Robolectric.buildActivity(MyCodeActivity.class, shadowOf(core).getNextStartedActivity()).setup().get();
		assertEquals("Z001", text(code.getWindow().getDecorView(), R.id.textCode));
		Bitmap b = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.imgCode)).getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// The shown image is decoded back with ZXing, so the check covers the drawn code and not
		// only the label under it.
		assertEquals("Z001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText());
		// The back button just finishes the screen.
		click(code.findViewById(R.id.btnBack));
		assertTrue(code.isFinishing());
	}

	/** Opens the scanner from the main screen and answers its camera intent with a photo of the text (none: a blank photo). */
	private static CaptureActivity scan(CoreActivity core, String qr) throws Exception {
		// The scanner is started for a result; its intent is replayed into a real CaptureActivity.
		click(core.findViewById(R.id.img_title_qr_code));
		Intent intent = shadowOf(core).getNextStartedActivityForResult().intent;
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		// CaptureActivity asks for a camera photo, and the test answers that request itself.
		Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// With no text a code for "x" is still encoded, but every pixel below is painted white,
		// giving a blank photo.
		BitMatrix m = new QRCodeWriter().encode(qr == null ? "x" : qr, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage photo = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				photo.setRGB(x, y, qr != null && m.get(x, y) ? 0 : 0xFFFFFF);
		// The photo is written to the file named in the camera intent's EXTRA_OUTPUT, where the
		// scanner reads it.
		ImageIO.write(photo, "jpg", new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(capture.isFinishing());
		// The scanner's result code and intent are handed to the main screen as its activity
		// result, which closes the round trip.
		shadowOf(core).receiveResult(intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		return capture;
	}

	@Test
	public void scannedCodeIsToastedOnTheMainScreen() throws Exception {
		CoreActivity core = core("1000000001");
		CaptureActivity capture = scan(core, "1000000002");
		// A readable code gives RESULT_OK with the text under the "result" extra, and the main
		// screen toasts it.
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals("1000000002", shadowOf(capture).getResultIntent().getStringExtra("result"));
		assertEquals("1000000002", toast());
	}

	@Test
	public void photoWithoutCodeReturnsNothing() throws Exception {
		CoreActivity core = core("1000000001");
		CaptureActivity capture = scan(core, null);
		// A blank photo gives RESULT_CANCELED with no intent, and exactly one toast comes from the
		// whole round trip.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
		assertNull(shadowOf(capture).getResultIntent());
		assertEquals("未识别到二维码", toast());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void rowWithoutHomeworkShowsNoBadge() throws Exception {
		login("1000000002");
		// Today's ISO weekday number, from 1 on Monday to 7 on Sunday, as the timetable rows use.
		String today = "{\"weekday\":" + LocalDate.now().getDayOfWeek().getValue() + ",\"period\":";
		// Both courses are moved onto today, in periods 1 and 2, so the home tab has two course
		// rows.
		rest("patch", "timetable?courseid=eq.C01", today + "1}");
		rest("patch", "timetable?courseid=eq.C02", today + "2}");
		// A past deadline means C01's homework is not pending, so its row must show no badge while
		// C02's may.
		rest("patch", "homework?courseid=eq.C01", "{\"sadeadline\":\"2020-01-01T00:00:00\"}");
		assertHome(Robolectric.buildActivity(CoreActivity.class).setup().get(), "1000000002");
	}

	@Test
	public void noPendingHomeworkOpensNoTodoList() throws Exception {
		login("1000000003");
		// Following a module gives this user news rows, so the wait in assertHome has a visible
		// list while the to-do count stays at zero.
		rest("post", "rpc/follow_module", "{\"_userid\":\"1000000003\",\"_moduleid\":\"30\"}");
		CoreActivity core = Robolectric.buildActivity(CoreActivity.class).setup().get();
		assertHome(core, "1000000003");
		click(core.findViewById(R.id.layoutSchedule));
		// With nothing pending, the schedule area only toasts and starts no activity.
		assertEquals("您目前还没有待办事项", toast());
		assertNull(shadowOf(core).getNextStartedActivity());
	}

	/** Compares the home tab with what the server's data gives the user today. */
	private static void assertHome(CoreActivity core, String userid) throws Exception {
		// ISO text compares in time order character by character, so deadlines stored in the same
		// form can be compared as strings.
		String now = LocalDateTime.now().toString();
		// The user's courses are those they teach plus those they are enrolled in; the set drops
		// duplicates.
		Set<String> courses = new HashSet<>();
		for (JSONObject c : rows("courses?teacherid=eq." + userid)) courses.add(c.getString("courseid"));
		for (JSONObject e : rows("enrolls?userid=eq." + userid)) courses.add(e.getString("courseid"));
		Map<String, Integer> tasks = new HashMap<>();
		// Homework counts as pending when its deadline is later than now, counted per course.
		for (JSONObject h : rows("homework")) if (h.getString("sadeadline").compareTo(now) > 0) tasks.merge(h.getString("courseid"), 1, Integer::sum);
		// The to-do total covers only the user's own courses.
		int pending = courses.stream().mapToInt(c -> tasks.getOrDefault(c, 0)).sum();
		List<String> expected = new ArrayList<>();
		// TreeMap orders today's slots by period; a later row with the same period replaces the
		// earlier one.
		Map<Integer, JSONObject> slots = new TreeMap<>();
		for (JSONObject t : rows("timetable?weekday=eq." + LocalDate.now().getDayOfWeek().getValue()))
			if (courses.contains(t.getString("courseid"))) slots.put(t.getIntValue("period"), t);
		for (JSONObject t : slots.values()) {
			JSONObject c = rows("courses?courseid=eq." + t.getString("courseid")).get(0);
			int n = tasks.getOrDefault(c.getString("courseid"), 0);
			// A row reads name（credit学分，hours学时）|place · teacher name|count; a count of 0 gives
			// "", matching a hidden badge.
			expected.add(c.getString("crname") + "（" + c.get("crcredit") + "学分，" + c.get("crhours") + "学时）|" + t.getString("place") + " · "
					+ rows("users?userid=eq." + c.getString("teacherid")).get(0).getString("uname") + "|" + (n > 0 ? n : ""));
		}
		List<JSONObject> news = new ArrayList<>();
		// News comes from every module the user follows, listed newest first by descending newsid
		// and cut to at most five.
		for (JSONObject f : rows("follows?userid=eq." + userid)) news.addAll(rows("news?moduleid=eq." + f.getString("moduleid")));
		news.sort(Comparator.comparing(n -> -n.getLongValue("newsid")));
		for (JSONObject n : news.subList(0, Math.min(5, news.size())))
			expected.add(n.getString("ntitle") + "|来自：" + rows("modules?moduleid=eq." + n.getString("moduleid")).get(0).getString("mname") + "|" + n.getString("ntime").substring(5, 16).replace('T', ' '));

		ListView courseList = core.findViewById(R.id.listview_home_course), newsList = core.findViewById(R.id.listview_home_news);
		// Either list becoming visible means the home answer has been applied, so the waiting ends
		// even when one list stays hidden.
		waitFor(() -> courseList.getVisibility() == View.VISIBLE || newsList.getVisibility() == View.VISIBLE);
		// With nothing pending the tip shows the bare title instead of a count.
		assertEquals(pending > 0 ? "您有" + pending + "条待办事项" : "待办事项", text(core.getWindow().getDecorView(), R.id.textScheduleTip));
		List<String> shown = rows(courseList, R.id.textCourseName, R.id.textCourseAddr, R.id.textTipNum);
		shown.addAll(rows(newsList, R.id.text_item_news_title, R.id.text_item_news_source, R.id.text_item_news_time));
		assertEquals(expected, shown);
	}

	private static List<String> rows(ListView list, int... ids) {
		List<String> r = new ArrayList<>();
		// A hidden list gives no rows at all, and a hidden TextView adds an empty field, so a
		// hidden badge reads as "".
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
			StringBuilder s = new StringBuilder();
			for (int id : ids) {
				TextView t = list.getChildAt(i).findViewById(id);
				s.append(s.length() > 0 ? "|" : "").append(t.getVisibility() == View.VISIBLE ? t.getText() : "");
			}
			r.add(s.toString());
		}
		return r;
	}
}
