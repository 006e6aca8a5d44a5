/*
 * Robolectric tests for the user's profile. They cover the personal center, the edit list with one
 * change screen per row, face collection through the camera and crop intents, the head portrait
 * through the gallery and crop screen, and system settings with logout. Screens are chained by
 * building each from the intent the previous one started, via next, change or crop, and handing
 * results back with receiveResult. Server state is checked through user(). StubServer.reset makes
 * the server forget the session, so the next request is refused; several tests use it to check
 * failure toasts and that nothing is patched or returned.
 */
package cn.net.calmerio.mcip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.AboutUsActivity;
import cn.net.calmerio.mcip.android.activity.ChangeBirthActivity;
import cn.net.calmerio.mcip.android.activity.ChangeHeadPortraitActivity;
import cn.net.calmerio.mcip.android.activity.ChangeHometownActivity;
import cn.net.calmerio.mcip.android.activity.ChangeIDActivity;
import cn.net.calmerio.mcip.android.activity.ChangeMailActivity;
import cn.net.calmerio.mcip.android.activity.ChangeMobileActivity;
import cn.net.calmerio.mcip.android.activity.ChangeNicknameActivity;
import cn.net.calmerio.mcip.android.activity.ChangePwdActivity;
import cn.net.calmerio.mcip.android.activity.ChangeSexActivity;
import cn.net.calmerio.mcip.android.activity.CollectFaceActivity;
import cn.net.calmerio.mcip.android.activity.CoreActivity;
import cn.net.calmerio.mcip.android.activity.EditProfileActivity;
import cn.net.calmerio.mcip.android.activity.LoginActivity;
import cn.net.calmerio.mcip.android.activity.PersonalDataActivity;
import cn.net.calmerio.mcip.android.activity.PersonalCenterActivity;
import cn.net.calmerio.mcip.android.activity.SystemSettingActivity;
import cn.net.calmerio.mcip.android.activity.WebViewActivity;
import cn.net.calmerio.mcip.android.application.MyApplication;
import cn.net.calmerio.mcip.android.cropimage.CropImageActivity;
import cn.net.calmerio.mcip.android.db.Users;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.kit.CommonKit;

import com.alibaba.fastjson.JSONObject;
import com.thuongnh.zprogresshud.ZProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import org.xutils.DbManager;
import org.xutils.x;

import server.StubServer;

public class ProfileTest extends AppTestBase {

	/** the user's row as the server keeps it */
	private static JSONObject user() {
		// Calls the inherited rows(String), not the rows(EditProfileActivity) overload below, and
		// takes the first row. The checked IOException is rethrown unchecked, so callers need not
		// declare it.
		try {
			return rows("users?userid=eq." + BaseData.getUserid()).get(0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** the screen that the activity started last */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the started intent off the queue, so a second call sees the next one; if nothing
		// was started, the call fails on a null intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void personalCenterShowsTheUsersData() throws Exception {
		login("1000000001");
		CoreActivity core = Robolectric.setupActivity(CoreActivity.class);
		click(core.findViewById(R.id.civ_title_avatar));
		PersonalCenterActivity center = next(core, PersonalCenterActivity.class);
		// The data loads asynchronously, so an empty name means it has not arrived.
		waitFor(() -> text(center.getWindow().getDecorView(), R.id.textName).length() > 0);
		assertEquals("小张", text(center.getWindow().getDecorView(), R.id.textName));
		assertEquals("男", text(center.getWindow().getDecorView(), R.id.textSex));
		// The age is worked out from the birth date and today, so the expectation keeps matching
		// as time passes.
		assertEquals(String.valueOf(Period.between(LocalDate.of(2003, 5, 12), LocalDate.now()).getYears()), text(center.getWindow().getDecorView(), R.id.textAge));
		assertEquals("软件工程1班", text(center.getWindow().getDecorView(), R.id.textClass));
		assertEquals("计算机学院", text(center.getWindow().getDecorView(), R.id.textCollege));
		assertEquals("江苏", text(center.getWindow().getDecorView(), R.id.textProvince));
		assertEquals("南京", text(center.getWindow().getDecorView(), R.id.textCity));
		assertEquals("好好学习", text(center.getWindow().getDecorView(), R.id.textSignature));
		// Hidden for this user; visible for 1000000002 in the face tests.
		assertEquals(View.GONE, center.findViewById(R.id.btnFaceCollect).getVisibility());
	}

	/** opens the personal center and waits for the user's data */
	private static PersonalCenterActivity center() throws Exception {
		PersonalCenterActivity center = Robolectric.setupActivity(PersonalCenterActivity.class);
		waitFor(() -> text(center.getWindow().getDecorView(), R.id.textName).length() > 0);
		return center;
	}

	/** takes the photo with the camera and crops it on the system crop screen */
	private static void collectFace(Activity center) throws Exception {
		click(center.findViewById(R.id.btnFaceCollect));
		ShadowActivity.IntentForResult camera = shadowOf(center).getNextStartedActivityForResult();
		// The capture intent is implicit, with no component.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertNull(camera.intent.getComponent());
		// The app names the file it expects the camera to write; the test writes a 640 by 480 JPEG
		// there in the camera's place.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = new FileOutputStream(photo.getPath())) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// OK with no data: the app reads the photo from the file it named.
		shadowOf(center).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(center).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop request works on the same file.
		assertEquals(photo, crop.intent.getData());
		// The crop answers with a 320 by 320 bitmap in the data extra.
		shadowOf(center).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void faceCollectionRegistersTheFaceOnce() throws Exception {
		login("1000000002");
		PersonalCenterActivity center = center();
		assertEquals(View.VISIBLE, center.findViewById(R.id.btnFaceCollect).getVisibility());
		collectFace(center);
		assertEquals("采集人脸成功", toast());
		// A collected face hides the button.
		assertEquals(View.GONE, center.findViewById(R.id.btnFaceCollect).getVisibility());
		// The server marks the user with state 0 after registration.
		waitFor(() -> user().getIntValue("ustate") == 0);

		// the server forgets the face, the face service does not
		StubServer.reset();
		// Cleared so that an earlier toast cannot satisfy the next check.
		ShadowToast.reset();
		login("1000000002");
		PersonalCenterActivity again = center();
		collectFace(again);
		// The face service's refusal text reaches the toast, and the button stays visible.
		assertEquals("error:userid已经被注册！", toast());
		assertEquals(View.VISIBLE, again.findViewById(R.id.btnFaceCollect).getVisibility());
	}

	/** the texts of the edit list's rows, as the rows show them */
	private static List<String> rows(EditProfileActivity edit) {
		ListView list = edit.findViewById(R.id.listViewEditProfile);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.editProfileItem_name)).getText() + "=" + ((TextView) row.findViewById(R.id.editProfileItem_value)).getText());
		}
		return rows;
	}

	/** opens the edit list from the personal center and waits for its rows */
	private static EditProfileActivity edit(PersonalCenterActivity center) throws Exception {
		click(center.findViewById(R.id.btnEditInfo));
		EditProfileActivity edit = next(center, EditProfileActivity.class);
		waitFor(() -> ((ListView) edit.findViewById(R.id.listViewEditProfile)).getAdapter() != null);
		return edit;
	}

	/** clicks the row, fills the change screen it opens, submits it and hands its answer back to the list */
	private static <T extends Activity> void change(EditProfileActivity edit, int row, Class<T> type, Consumer<T> fill, int submit) throws Exception {
		((ListView) edit.findViewById(R.id.listViewEditProfile)).performItemClick(null, row, row);
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		T screen = Robolectric.buildActivity(type, started.intent).setup().get();
		fill.accept(screen);
		click(screen.findViewById(submit));
		// The submit must finish the screen, which happens once the server has accepted the
		// change.
		waitFor(screen::isFinishing);
		// The edit list updates the row from the returned intent.
		shadowOf(edit).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	@Test
	public void editProfileListsTheRowsAndTakesBackANewValue() throws Exception {
		login("1000000001");
		EditProfileActivity edit = edit(center());
		// Eight rows in a fixed order; the password row has no value.
		assertEquals(Arrays.asList("昵称=小张", "性别=男", "生日=2003-05-12", "地区=江苏 南京", "邮箱=zhangsan@example.com",
				"手机=13800000001", "身份证号=320102200305120011", "修改密码="), rows(edit));
		Class<?>[] screens = { ChangeNicknameActivity.class, ChangeSexActivity.class, ChangeBirthActivity.class, ChangeHometownActivity.class,
				ChangeMailActivity.class, ChangeMobileActivity.class, ChangeIDActivity.class, ChangePwdActivity.class };
		for (int i = 0; i < screens.length; i++) {
			((ListView) edit.findViewById(R.id.listViewEditProfile)).performItemClick(null, i, i);
			assertEquals(screens[i].getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		}
		change(edit, 0, ChangeNicknameActivity.class, s -> type(s, R.id.textChangeNickname, "阿张"), R.id.submitChgName);
		assertEquals("昵称=阿张", rows(edit).get(0));
		// The server holds the new nickname as well.
		assertEquals("阿张", user().getString("unickname"));
	}

	@Test
	public void changeScreensPatchTheUserAndReturnTheirValues() throws Exception {
		login("1000000001");
		EditProfileActivity edit = edit(center());
		// Female is stored as usex 0 in the check below.
		change(edit, 1, ChangeSexActivity.class, s -> ((RadioButton) s.findViewById(R.id.btnFemale)).setChecked(true), R.id.submit);
		// DatePicker months start at zero, so month 1 shows as 02.
		change(edit, 2, ChangeBirthActivity.class, s -> ((DatePicker) s.findViewById(R.id.datePickerNewBirth)).updateDate(2004, 1, 9), R.id.btnSureNewBirth);
		change(edit, 3, ChangeHometownActivity.class, s -> {
			type(s, R.id.id_province, "广东");
			type(s, R.id.id_city, "广州");
		}, R.id.btnChangeHometown);
		change(edit, 4, ChangeMailActivity.class, s -> type(s, R.id.textChangeMail, "zs@campus.cn"), R.id.submitChgMail);
		change(edit, 5, ChangeMobileActivity.class, s -> type(s, R.id.textChangeMobile, "15912345678"), R.id.submitChgMobile);
		change(edit, 6, ChangeIDActivity.class, s -> type(s, R.id.textChangeID, "11010520040209123X"), R.id.btnSubmitID);
		assertEquals(Arrays.asList("昵称=小张", "性别=女", "生日=2004-02-09", "地区=广东 广州", "邮箱=zs@campus.cn",
				"手机=15912345678", "身份证号=11010520040209123X", "修改密码="), rows(edit));
		JSONObject u = user();
		// Every change reached the server; the nickname was left as it was.
		assertEquals("[0, 2004-02-09, 广东, 广州, zs@campus.cn, 15912345678, 11010520040209123X]", Arrays.asList(u.get("usex"), u.get("ubirthday"),
				u.get("uprovince"), u.get("ucity"), u.get("umail"), u.get("uphone"), u.get("ucredit")).toString());

		((ListView) edit.findViewById(R.id.listViewEditProfile)).performItemClick(null, 7, 7);
		ChangePwdActivity pwd = next(edit, ChangePwdActivity.class);
		type(pwd, R.id.textOldPwd, "123456");
		type(pwd, R.id.textNewPwd, "abc789");
		type(pwd, R.id.textConfirmNewPwd, "abc789");
		click(pwd.findViewById(R.id.submitChgPwd));
		assertEquals("修改密码成功", toast());
		assertTrue(pwd.isFinishing());
		// The new password is stored as it was typed.
		assertEquals("abc789", user().getString("upass"));
	}

	/** logs in and keeps the session row that LoginActivity keeps */
	private static DbManager session(String userid) throws Exception {
		login(userid);
		Users session = new Users();
		session.setUserid(userid);
		session.setUtoken(BaseData.getToken());
		// The same database the app configures in MyApplication, so the app reads this row.
		DbManager db = x.getDb(((MyApplication) RuntimeEnvironment.getApplication()).getDaoConfig());
		// Later checks read the head portrait and exit time from this row.
		db.save(session);
		return db;
	}

	/** picks the picture in the gallery and crops it on the crop screen, which answers the head portrait screen */
	private static void crop(ChangeHeadPortraitActivity head, File picture) throws Exception {
		click(head.findViewById(R.id.btnPickImg));
		ShadowActivity.IntentForResult gallery = shadowOf(head).getNextStartedActivityForResult();
		// The gallery is asked for content, and its answer is the picture's file URI.
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(head).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		ShadowActivity.IntentForResult cropping = shadowOf(head).getNextStartedActivityForResult();
		// The crop screen is built from the request, so it reads the picture itself.
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
		if (!crop.isFinishing()) { // a picture it cannot read closes it at once
			click(crop.findViewById(R.id.btnCrop));
		}
		// Passes the crop result on even when the crop screen closed at once.
		shadowOf(head).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	private static Bitmap avatar(Activity a, int id) {
		// The image must be backed by a bitmap, or the cast fails.
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void newHeadPortraitIsKeptAndShownOnEveryAvatar() throws Exception {
		DbManager db = session("1000000001");
		// Built first, so its avatars are among those that must change.
		CoreActivity core = Robolectric.setupActivity(CoreActivity.class);
		PersonalCenterActivity center = center();
		EditProfileActivity edit = edit(center);
		// The head row at the top of the list opens the portrait screen for a result.
		click(edit.findViewById(R.id.layoutEditProfileCertainInfo));
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		ChangeHeadPortraitActivity head = Robolectric.buildActivity(ChangeHeadPortraitActivity.class, started.intent).setup().get();

		File picture = new File(head.getCacheDir(), "picked.png");
		try (OutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		crop(head, picture);
		click(head.findViewById(R.id.btnSureNewHeadPortrait));
		waitFor(head::isFinishing);
		shadowOf(edit).receiveResult(started.intent, shadowOf(head).getResultCode(), shadowOf(head).getResultIntent());

		String upic = user().getString("upic");
		// The stored picture decodes to 200 pixels wide from a 300 by 200 source.
		assertEquals(200, CommonKit.convertBase64CodeToBitmap(upic).getWidth());
		// The session row with exit time 0 keeps the same encoded picture.
		assertEquals(upic, db.selector(Users.class).where("uexittime", "=", 0).findFirst().getUheadportrait());
		// assertSame: each screen shows the very bitmap BaseData holds, not a copy.
		assertSame(BaseData.getUpic(), avatar(core, R.id.img_title_avatar));
		assertSame(BaseData.getUpic(), avatar(core, R.id.img_home_avatar));
		assertSame(BaseData.getUpic(), avatar(center, R.id.img_avatar));
		assertSame(BaseData.getUpic(), avatar(edit, R.id.civ_edit_profile_head));
	}

	@Test
	public void personalCenterAndEditListOutliveAFailedLoad() throws Exception {
		login("1000000001");
		unreachable(() -> { // the network is down
			PersonalCenterActivity down = Robolectric.setupActivity(PersonalCenterActivity.class);
			// The progress HUD closes after the failure.
			waitFor(() -> !ZProgressHUD.getInstance(down).isShowing());
			// The failure toast begins with the error prefix, and no name is shown.
			assertTrue(toast().startsWith("error："));
			assertEquals("", text(down.getWindow().getDecorView(), R.id.textName));
		});
		StubServer.reset(); // the session lapses: the server answers without data
		PersonalCenterActivity center = Robolectric.setupActivity(PersonalCenterActivity.class);
		waitFor(() -> !ZProgressHUD.getInstance(center).isShowing());
		// With no data the edit list gets no adapter, and the screen still opens.
		EditProfileActivity edit = Robolectric.setupActivity(EditProfileActivity.class);
		waitFor(() -> !ZProgressHUD.getInstance(edit).isShowing());
		assertNull(((ListView) edit.findViewById(R.id.listViewEditProfile)).getAdapter());
	}

	@Test
	public void cancelledCameraOrCropCollectsNoFace() throws Exception {
		login("1000000002");
		PersonalCenterActivity center = center();
		click(center.findViewById(R.id.btnFaceCollect));
		// Cancelling the camera starts no crop.
		shadowOf(center).receiveResult(shadowOf(center).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(center).getNextStartedActivityForResult());
		click(center.findViewById(R.id.btnFaceCollect));
		// Accepting the camera starts the crop, which is then cancelled.
		shadowOf(center).receiveResult(shadowOf(center).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		shadowOf(center).receiveResult(shadowOf(center).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// The condition holds at once, so the checks below come after a single waitFor call.
		waitFor(() -> true);
		// No toast, so no face was sent.
		assertNull(ShadowToast.getLatestToast());
		assertEquals(View.VISIBLE, center.findViewById(R.id.btnFaceCollect).getVisibility());
	}

	@Test
	public void refusedHeadPortraitKeepsItsScreenAndLeavesOtherTempFiles() throws Exception {
		login("1000000001");
		File other = new File(Environment.getExternalStorageDirectory(), "Temp/other.txt");
		other.getParentFile().mkdirs();
		// true means the file did not exist beforehand.
		assertTrue(other.createNewFile());
		ActivityController<ChangeHeadPortraitActivity> screen = Robolectric.buildActivity(ChangeHeadPortraitActivity.class).setup();
		ChangeHeadPortraitActivity head = screen.get();
		File picture = new File(head.getCacheDir(), "picked.png");
		try (OutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		crop(head, picture);
		StubServer.reset(); // the session lapses: the server refuses the upload
		click(head.findViewById(R.id.btnSureNewHeadPortrait));
		// The refused upload shows the failure toast and keeps the screen open.
		assertEquals("修改失败，请重试", toast());
		assertFalse(head.isFinishing());
		// Takes the screen through to destroy, after which the unrelated file must still exist.
		screen.pause().stop().destroy();
		assertTrue(other.exists());
	}

	@Test
	public void systemSettingsToastOpenAboutUsAndExitToTheLoginForm() throws Exception {
		DbManager db = session("1000000001");
		PersonalCenterActivity center = center();
		click(center.findViewById(R.id.img_more));
		SystemSettingActivity settings = next(center, SystemSettingActivity.class);
		assertEquals("系统设置", text(settings.getWindow().getDecorView(), R.id.textTitle));
		// Clearing the cache and checking for updates each answer only with a toast.
		click(settings.findViewById(R.id.llWipeCache));
		assertEquals("缓存已清空~", ShadowToast.getTextOfLatestToast());
		click(settings.findViewById(R.id.llCheckUpdate));
		assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
		click(settings.findViewById(R.id.llAboutUs));
		WebViewActivity about = next(settings, WebViewActivity.class);
		assertEquals("关于我们", text(about.getWindow().getDecorView(), R.id.textTitle));
		// The about page loads a fixed address into the WebView.
		assertEquals("http://aboutus.example/s/page", shadowOf((WebView) about.findViewById(R.id.webview_web)).getLastLoadedUrl());

		click(settings.findViewById(R.id.btnExit));
		// Exiting stamps an exit time on the session row.
		assertTrue(db.selector(Users.class).findFirst().getUexittime() > 0);
		// the login form opens on a task of its own: back does not return to the app's screens
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, shadowOf(settings).peekNextStartedActivity().getFlags());
		LoginActivity login = next(settings, LoginActivity.class);
		assertFalse(login.isFinishing());
		// The login form starts nothing, so with the session exited it does not log in on its own.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
	}

	@Test
	public void screensThatNothingStartsOpenOnTheirOwn() throws Exception {
		// Each screen is opened directly with no intent.
		AboutUsActivity about = Robolectric.setupActivity(AboutUsActivity.class);
		assertEquals("关于我们", text(about.getWindow().getDecorView(), R.id.textTitle));
		click(about.findViewById(R.id.linearFuntionIntro));
		assertEquals("点击功能介绍", ShadowToast.getTextOfLatestToast());
		click(about.findViewById(R.id.linearHelp));
		assertEquals("点击帮助", ShadowToast.getTextOfLatestToast());
		click(about.findViewById(R.id.linearFeedback));
		assertEquals("点击反馈", ShadowToast.getTextOfLatestToast());
		assertEquals("个人资料", text(Robolectric.setupActivity(PersonalDataActivity.class).getWindow().getDecorView(), R.id.textTitle));
		assertFalse(Robolectric.setupActivity(CollectFaceActivity.class).isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void malformedValuesShowTheirToastAndPatchNothing() throws Exception {
		login("1000000001");
		// Each case holds: screen, input id, submit id, bad value and expected toast. The ID is 17
		// characters where valid ones have 18, the phone number has 10 digits where 11 are used,
		// and the mail has no dot in its domain.
		Object[][] cases = { { ChangeMailActivity.class, R.id.textChangeMail, R.id.submitChgMail, "zs@campus", "邮箱格式不正确" },
				{ ChangeMobileActivity.class, R.id.textChangeMobile, R.id.submitChgMobile, "1234567890", "手机号码格式不正确" },
				{ ChangeIDActivity.class, R.id.textChangeID, R.id.btnSubmitID, "32010220030512001", "身份证号格式不正确" } };
		for (Object[] c : cases) {
			Activity screen = Robolectric.setupActivity((Class<? extends Activity>) c[0]);
			type(screen, (Integer) c[1], (String) c[3]);
			click(screen.findViewById((Integer) c[2]));
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
			// A rejected value leaves the screen open.
			assertFalse(screen.isFinishing());
		}
		JSONObject u = user();
		// The stored values are still the ones the edit test starts from.
		assertEquals("[zhangsan@example.com, 13800000001, 320102200305120011]", Arrays.asList(u.get("umail"), u.get("uphone"), u.get("ucredit")).toString());
	}

	@Test
	public void passwordChangeRefusesUnequalNewPasswordsAndAWrongOldOne() throws Exception {
		login("1000000001");
		ChangePwdActivity pwd = Robolectric.setupActivity(ChangePwdActivity.class);
		type(pwd, R.id.textOldPwd, "123456");
		type(pwd, R.id.textNewPwd, "abc789");
		// The confirmation differs from the new password by its last character.
		type(pwd, R.id.textConfirmNewPwd, "abc788");
		click(pwd.findViewById(R.id.submitChgPwd));
		assertEquals("新密码和确认密码不一致", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A wrong old password, with both new fields now equal.
		type(pwd, R.id.textOldPwd, "654321");
		type(pwd, R.id.textConfirmNewPwd, "abc789");
		click(pwd.findViewById(R.id.submitChgPwd));
		assertEquals("密码输入有误，请重新输入", toast());
		// The refused change keeps the screen open and the stored password unchanged.
		assertFalse(pwd.isFinishing());
		assertEquals("123456", user().getString("upass"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void changesTheServerRefusesShowTheFailureAndReturnNoValue() throws Exception {
		login("1000000001");
		// Sex and birth have no text input, so their id is 0 and their value null, and they are
		// submitted with their defaults.
		Object[][] cases = { { ChangeNicknameActivity.class, R.id.textChangeNickname, R.id.submitChgName, "阿张" },
				{ ChangeSexActivity.class, 0, R.id.submit, null }, { ChangeBirthActivity.class, 0, R.id.btnSureNewBirth, null },
				{ ChangeMailActivity.class, R.id.textChangeMail, R.id.submitChgMail, "zs@campus.cn" },
				{ ChangeMobileActivity.class, R.id.textChangeMobile, R.id.submitChgMobile, "15912345678" },
				{ ChangeIDActivity.class, R.id.textChangeID, R.id.btnSubmitID, "11010520040209123X" } };
		// the server forgets the session, as after its restart
		StubServer.reset();
		for (Object[] c : cases) {
			Activity screen = Robolectric.setupActivity((Class<? extends Activity>) c[0]);
			// Screens without input skip typing.
			if (c[3] != null) {
				type(screen, (Integer) c[1], (String) c[3]);
			}
			// Reset for each case, so every toast checked comes from its own submit.
			ShadowToast.reset();
			click(screen.findViewById((Integer) c[2]));
			assertEquals("修改失败，请重试", toast());
			assertFalse(screen.isFinishing());
			// A refused change sets no result intent.
			assertNull(shadowOf(screen).getResultIntent());
		}
	}

	@Test
	public void unreadablePictureShowsTheCropErrorAndKeepsTheHeadPortrait() throws Exception {
		login("1000000001");
		ChangeHeadPortraitActivity head = Robolectric.setupActivity(ChangeHeadPortraitActivity.class);
		// The file is never written, so the crop screen cannot read it.
		File gone = new File(head.getCacheDir(), "gone.png");
		crop(head, gone);
		// The crop error toast names the unreadable file's path.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(gone.getPath()));
		assertNull(((ImageView) head.findViewById(R.id.imgNewHeadPortrait)).getDrawable());
		// With no new picture, confirming just finishes the screen.
		click(head.findViewById(R.id.btnSureNewHeadPortrait));
		assertTrue(head.isFinishing());
		// The user still has no picture on the server.
		assertNull(user().get("upic"));
	}
}
