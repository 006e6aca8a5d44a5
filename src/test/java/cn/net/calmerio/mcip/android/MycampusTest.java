/*
 * Drives the 我的校园 tab, the roll call page and the schedule list under Robolectric, moving between
 * activities by hand. A click starts an intent; the test takes it with getNextStartedActivity,
 * builds the next activity from it, and feeds results back with receiveResult. The roll call tests
 * chain two helpers: scan answers the scanner's camera with a generated QR code, and showFace
 * answers the camera and crop steps with a generated picture. registerFace has to run first, so
 * the face check has a face to compare against. Toasts are reset before each step, so the returned
 * toast belongs to that step.
 */
package cn.net.calmerio.mcip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.calmerio.android.scancode.activity.CaptureActivity;
import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.CoreActivity;
import cn.net.calmerio.mcip.android.activity.ScheduleAndTaskActivity;
import cn.net.calmerio.mcip.android.activity.WebViewActivity;
import cn.net.calmerio.mcip.android.entity.BaseData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.iflytek.cloud.FaceRequest;
import com.iflytek.cloud.RequestListener;
import com.iflytek.cloud.SpeechError;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MycampusTest extends AppTestBase {

	/**
	 * Entry views of the 我的校园 tab, in the same order as the pages table in the first test. Index 1
	 * is the roll call entry, and it is the only one expected to carry the rollcall extra.
	 */
	private static final int[] ENTRIES = {R.id.layout_fragmentmycampus_schedule, R.id.layout_fragmentmycampus_rollcallrecord,
			R.id.layout_fragmentmycampus_emptyroom, R.id.layout_fragmentmycampus_courseschedule, R.id.layout_fragmentmycampus_examschedule,
			R.id.layout_fragmentmycampus_thistermscore, R.id.layout_fragmentmycampus_learnedscore};

	private static final String NO_FACE = "你还未采集人脸。请在个人中心采集人脸再使用我的校园";

	/** The main screen with its 我的校园 tab chosen. */
	private static CoreActivity mycampus() throws Exception {
		CoreActivity core = Robolectric.setupActivity(CoreActivity.class);
		click(core.findViewById(R.id.text_tab_mycampus));
		// The learned score entry is the last of ENTRIES, so once it exists the tab's layout has
		// been inflated and every entry can be clicked.
		waitFor(() -> core.findViewById(R.id.layout_fragmentmycampus_learnedscore) != null);
		return core;
	}

	/** 课堂考勤 opened from the 我的校园 tab. */
	private static WebViewActivity rollCallPage() throws Exception {
		CoreActivity core = mycampus();
		click(core.findViewById(R.id.layout_fragmentmycampus_rollcallrecord));
		// Builds the web page from the intent the roll call entry started, because Robolectric
		// does not launch it on its own.
		return Robolectric.buildActivity(WebViewActivity.class, shadowOf(core).getNextStartedActivity()).setup().get();
	}

	/** A picture made of pixels drawn by the test, one per seed. */
	private static Bitmap picture(int seed) {
		int[] pixels = new int[64 * 64];
		for (int i = 0; i < pixels.length; i++) {
			// Each pixel's grey level is (row + column) × seed mod 256, copied into red, green and
			// blue, with alpha forced opaque. For pixel 65 (row 1, column 1), seed 3 gives 6, so
			// the pixel is 0xff060606; seed 7 gives 14, so it is 0xff0e0e0e. The two pictures
			// differ, which lets the face check tell them apart.
			pixels[i] = (i / 64 + i % 64) * seed % 256 * 0x010101 | 0xff000000;
		}
		return Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888);
	}

	private static void write(Bitmap bitmap, Uri file, Bitmap.CompressFormat format) throws Exception {
		// The camera intent hands over a file Uri, so its path is written directly; the stream is
		// closed before the activity reads the file.
		try (FileOutputStream out = new FileOutputStream(file.getPath())) {
			bitmap.compress(format, 100, out);
		}
	}

	/** Registers the user's face with the face service, as the personal center's face collection does. */
	private static void registerFace(Bitmap face) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		face.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		FaceRequest request = new FaceRequest(RuntimeEnvironment.getApplication());
		// The face is registered under the logged-in user's id, the same id the roll call's face
		// check later uses.
		request.setParameter("auth_id", BaseData.getUserid());
		request.setParameter("sst", "reg");
		boolean[] done = {false};
		request.sendRequest(jpeg.toByteArray(), new RequestListener() {
			public void onEvent(int eventType, android.os.Bundle params) {
			}

			public void onBufferReceived(byte[] buffer) {
			}

			public void onCompleted(SpeechError error) {
				done[0] = true;
			}
		});
		// Blocks until onCompleted has fired. The error is ignored, so a failed registration only
		// shows up later as a failed face check.
		waitFor(() -> done[0]);
	}

	/** Taps the roll call banner and answers the camera with a photo of a QR code of text; returns the toast. */
	private static String scan(WebViewActivity web, String text) throws Exception {
		ShadowToast.reset();
		// Tapping the banner starts the scanner. CaptureActivity then starts the camera with an
		// EXTRA_OUTPUT Uri, and the PNG of the code is written to that Uri.
		click(web.findViewById(R.id.btBackRollcall));
		Intent scanner = shadowOf(web).getNextStartedActivity();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanner).setup().get();
		Intent camera = shadowOf(capture).getNextStartedActivity();
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		int[] pixels = new int[200 * 200];
		for (int i = 0; i < pixels.length; i++) {
			// i % 200 is the column and i / 200 the row, so i = 201 reads module (1, 1); set
			// modules become black, the rest white.
			pixels[i] = matrix.get(i % 200, i / 200) ? 0xff000000 : 0xffffffff;
		}
		write(Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				Bitmap.CompressFormat.PNG);
		// The camera result goes to the scanner first. The scanner's own result code and intent
		// are then passed on to the page as the answer to the scanner intent.
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(web).receiveResult(scanner, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		return toast();
	}

	/** Answers the camera with a photo of face and the crop screen with that photo; returns the toast. */
	private static String showFace(WebViewActivity web, Bitmap face) throws Exception {
		Intent camera = shadowOf(web).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo goes into the file the camera intent names. Delivering RESULT_OK then makes
		// the page start the crop step.
		write(face, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Bitmap.CompressFormat.JPEG);
		shadowOf(web).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(web).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		ShadowToast.reset();
		// The crop result carries the decoded photo under "data", read from the file the crop
		// intent points at. The toast is reset just before this, so only the face check's message
		// is returned.
		shadowOf(web).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", BitmapFactory.decodeFile(crop.getData().getPath())));
		return toast();
	}

	@Test
	public void mycampusEntriesOpenTheirPagesWithTheSession() throws Exception {
		login("1000000001");
		CoreActivity core = mycampus();
		String[][] pages = {{"日程安排", "user/getMySchedule"}, {"课堂考勤", "education/getMyTodayRollCall"},
				{"自习室", "education/queryEmptyRoom"}, {"我的课表", "education/showCourseTable"}, {"考试安排", "education/showExamSchedule"},
				{"本学期成绩", "education/showThisTermClass"}, {"已修成绩", "education/showLearnedCourse"}};
		for (int i = 0; i < ENTRIES.length; i++) {
			click(core.findViewById(ENTRIES[i]));
			Intent intent = shadowOf(core).getNextStartedActivity();
			// Only the roll call entry (index 1) marks its intent with rollcall; every other entry
			// must leave the extra false.
			assertEquals(i == 1, intent.getBooleanExtra("rollcall", false));
			WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
			assertEquals(pages[i][0], ((TextView) web.findViewById(R.id.textTitle)).getText().toString());
			WebView page = web.findViewById(R.id.webview_web);
			// Each page loads the server base followed by its path, and sends userid and token as
			// extra headers so the server sees the session.
			assertEquals("http://203.0.113.10/mcip/" + pages[i][1], shadowOf(page).getLastLoadedUrl());
			Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
			assertEquals("1000000001", headers.get("userid"));
			assertEquals(BaseData.getToken(), headers.get("token"));
		}
	}

	@Test
	public void withoutACollectedFaceEveryEntryAsksForIt() throws Exception {
		login("1000000002");
		CoreActivity core = mycampus();
		// until ustate has come back the entries still open their pages
		for (int i = 0; i < 30 && !ShadowToast.showedToast(NO_FACE); i++) {
			click(core.findViewById(ENTRIES[0]));
			waitFor(() -> true);
		}
		// Drains every activity started during that wait, so the checks below see only what the
		// new clicks start.
		while (shadowOf(core).getNextStartedActivity() != null) {
		}
		for (int entry : ENTRIES) {
			ShadowToast.reset();
			click(core.findViewById(entry));
			assertEquals(NO_FACE, toast());
			// With no face collected, each entry shows the toast and starts nothing.
			assertNull(shadowOf(core).getNextStartedActivity());
		}
	}

	@Test
	public void rollCallWithQrCodeAndFace() throws Exception {
		login("1000000001");
		registerFace(picture(3));
		WebViewActivity web = rollCallPage();
		View banner = web.findViewById(R.id.layout_rollcall_notice);
		// The banner only appears once the page knows of an open roll call, so scanning before
		// that would not start the scanner.
		waitFor(() -> banner.getVisibility() == View.VISIBLE);

		assertEquals("扫描二维码失败", scan(web, "1000000002")); // a classmate's own code
		// The third field of the code chooses the path: 0 signs in at once, while 1 asks for a
		// face check, which showFace then completes.
		assertEquals("二维码验证成功！签到成功", scan(web, "1#1234#0"));
		assertEquals("二维码验证成功！请进行人脸验证", scan(web, "2#5678#1"));
		assertEquals("人脸验证成功！签到成功", showFace(web, picture(3)));
		assertEquals("扫描二维码失败，错误码：60007", scan(web, "3#9999#0"));
		// Only roll calls 1 and 2 were signed; the classmate's code and the code that failed with
		// an error added no row.
		assertEquals("[{\"rcid\":1},{\"rcid\":2}]", rest("get", "checkins?select=rcid&userid=eq.1000000001", "").toString());
	}

	@Test
	public void faceCheckGoesOnWhenThePageIsRecreatedMeanwhile() throws Exception {
		login("1000000001");
		registerFace(picture(3));
		CoreActivity core = mycampus();
		click(core.findViewById(R.id.layout_fragmentmycampus_rollcallrecord));
		ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(core).getNextStartedActivity()).setup();
		assertEquals("二维码验证成功！请进行人脸验证", scan(page.get(), "2#5678#1"));
		// while the camera is open the page is made again from its saved state
		page.recreate();
		// The face photo is delivered to the recreated activity, so the pending check must survive
		// in the saved state for the sign-in to succeed.
		assertEquals("人脸验证成功！签到成功", showFace(page.get(), picture(3)));
		assertEquals("[{\"rcid\":2}]", rest("get", "checkins?select=rcid&userid=eq.1000000001", "").toString());
	}

	@Test
	public void rollCallRefusesAnotherFaceAndHidesTheBannerWhenClosed() throws Exception {
		login("1000000001");
		registerFace(picture(3));
		WebViewActivity web = rollCallPage();
		assertEquals("二维码验证成功！请进行人脸验证", scan(web, "2#5678#1"));
		// picture(7) differs from the registered picture(3), so the check fails and no check-in
		// row is written.
		assertEquals("验证人脸失败，请重试", showFace(web, picture(7)));
		assertEquals("[]", rest("get", "checkins?userid=eq.1000000001", "").toString());

		// the teacher closes every roll call
		rest("patch", "rollcalls?rcopen=eq.1", "{\"rcopen\":0}");
		WebViewActivity closed = rollCallPage();
		// Waits for the progress dialog to close, so the banner's visibility reflects the server's
		// answer that no roll call is open.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, closed.findViewById(R.id.layout_rollcall_notice).getVisibility());
	}

	@Test
	public void pendingHomeworkFromTheHomeScheduleTile() throws Exception {
		login("1000000001");
		CoreActivity core = Robolectric.setupActivity(CoreActivity.class);
		TextView tip = core.findViewById(R.id.textScheduleTip);
		// The home tile shows the pending count before it is clicked; the list opened from it must
		// hold the same 3 items.
		waitFor(() -> tip.getText().toString().equals("您有3条待办事项"));
		click(core.findViewById(R.id.layoutSchedule));
		Intent intent = shadowOf(core).getNextStartedActivity();
		assertEquals(ScheduleAndTaskActivity.class.getName(), intent.getComponent().getClassName());
		ScheduleAndTaskActivity schedule = Robolectric.buildActivity(ScheduleAndTaskActivity.class, intent).setup().get();
		ListView list = schedule.findViewById(R.id.listSchedule);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("英语作文", ((TextView) first.findViewById(R.id.textInfoTitle)).getText().toString());
		assertEquals("以校园生活为题写一篇作文", ((TextView) first.findViewById(R.id.textInfoDetail)).getText().toString());
		assertEquals("05.15", ((TextView) first.findViewById(R.id.textTime)).getText().toString());

		// Clicking the first item opens its detail page, whose URL ends with that item's id, 3.
		list.performItemClick(first, 0, 0);
		Intent page = shadowOf(schedule).getNextStartedActivity();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals("我的待办事项", ((TextView) web.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("http://203.0.113.10/mcip/user/getHomeworkDetail/3",
				shadowOf((WebView) web.findViewById(R.id.webview_web)).getLastLoadedUrl());

		click(schedule.findViewById(R.id.imgCancel));
		// The cancel image finishes the schedule screen instead of navigating elsewhere.
		assertTrue(schedule.isFinishing());
	}

	@Test
	public void taskViewListsTheSchedulesAndOpensEach() throws Exception {
		login("1000000001");
		// a time given in another form is shown as given
		rest("patch", "schedules?scheduleid=eq.2", "{\"sendtime\":\"2030-03-03 18:30:00\"}");
		// Opens the schedule screen directly with flag 0, not from the home tile.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleAndTaskActivity.class).putExtra("flag", 0);
		ScheduleAndTaskActivity tasks = Robolectric.buildActivity(ScheduleAndTaskActivity.class, intent).setup().get();
		ListView list = tasks.findViewById(R.id.listSchedule);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(2, list.getAdapter().getCount());
		View second = list.getAdapter().getView(1, null, list);
		// The first schedule's time is shown as hours and minutes; the second, patched above,
		// keeps its full stored text.
		assertEquals("16:00", text(list.getAdapter().getView(0, null, list), R.id.textTime));
		assertEquals("社团活动|篮球训练|2030-03-03 18:30:00", text(second, R.id.textInfoTitle) + "|" + text(second, R.id.textInfoDetail) + "|" + text(second, R.id.textTime));
		tap(list, 1);
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(tasks).getNextStartedActivity()).setup().get();
		// Items in this view open a page titled 我的日程, while pending homework opens 我的待办事项.
		assertEquals("我的日程", text(web.getWindow().getDecorView(), R.id.textTitle));
		assertEquals("http://203.0.113.10/mcip/user/getHomeworkDetail/2", shadowOf((WebView) web.findViewById(R.id.webview_web)).getLastLoadedUrl());
	}
}
