/*
 * Robolectric tests for the notice features. They cover the notice tab's list and its filter
 * popup, marking a notice read, replies, the confirmation screen with reminders, the system and
 * stranger boxes, composing a notice with receivers, send time and deadline, and the receiver
 * choosers. Each test builds the next screen from the intent the current one started, then feeds
 * that screen's result back with receiveResult. It checks the views, and checks the rows that rows
 * returns for a query path. Frames are paused before every test, so layout and asynchronous
 * answers move on only while settle idles the main looper. The core field is shared by screen,
 * pull and openBox, so noticeTab or an assignment to core must come first.
 */
package cn.net.calmerio.mcip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.activity.AddLinkmanActivity;
import cn.net.calmerio.mcip.android.activity.ChooseGroupActivity;
import cn.net.calmerio.mcip.android.activity.ChooseLinkmanActivity;
import cn.net.calmerio.mcip.android.activity.ChooseSendTimeActivity;
import cn.net.calmerio.mcip.android.activity.CoreActivity;
import cn.net.calmerio.mcip.android.activity.NewNoticeActivity;
import cn.net.calmerio.mcip.android.activity.NoticeBoxActivity;
import cn.net.calmerio.mcip.android.activity.NoticeConfirmActivity;
import cn.net.calmerio.mcip.android.activity.NoticeReplyActivity;
import cn.net.calmerio.mcip.android.adapter.MyFragmentAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.entity.GroupItem;
import cn.net.calmerio.mcip.android.entity.GroupMember;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NoticeTest extends AppTestBase {
	/**
	 * Notice texts the tab shows newest first: Z001 sees N3, N2, N1, and each filter keeps that
	 * relative order.
	 */
	private static final String N1 = "明天第一节课调到A301上课", N2 = "请于周五前提交实验报告", N3 = "周三下午项目小组开会";
	/**
	 * The main screen opened last; noticeTab replaces it, so after a second noticeTab call,
	 * screen, pull and openBox act on the new user's screen.
	 */
	private CoreActivity core;

	/** NoticeReply and NewNotice set their root's size after each layout, which asks for another one:
	 * with frames paused, a frame runs only when settle() moves the clock. */
	@Before
	public void pauseFrames() {
		// Runs ahead of each test, so every test in the class starts with frames paused.
		ShadowChoreographer.setPaused(true);
	}

	/** Like waitFor, letting a frame pass each round. */
	private static void settle(BooleanSupplier condition) throws InterruptedException {
		waitFor(() -> {
			// Idling 16 ms runs what is due within about one frame; the condition is read after
			// that, so it sees the frame's result.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			return condition.getAsBoolean();
		});
	}

	/** Opens the notice tab of the main screen as the user and waits for its list. */
	private ListView noticeTab(String userid) throws Exception {
		core = core(userid);
		click(core.findViewById(R.id.text_tab_notice));
		settle(() -> {
			ListView list = core.findViewById(R.id.listview_notice);
			// Waits until every adapter item has a laid-out child, so texts sees the whole list;
			// with three notices that means three children. A list whose adapter is still null
			// fails the check.
			return list != null && list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount();
		});
		// Read again from core, because the lambda's local list is not visible here.
		return core.findViewById(R.id.listview_notice);
	}

	/** The text of the view id in each row shown. */
	private static List<String> texts(ListView list, int id) {
		List<String> r = new ArrayList<>();
		// Only laid-out children are read, not every adapter item; each row must hold a TextView
		// under the id.
		for (int i = 0; i < list.getChildCount(); i++) {
			r.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return r;
	}

	/** Picks an entry of the filter popup. */
	private void screen(int id) throws InterruptedException {
		click(core.findViewById(R.id.text_notice_screen));
		// The popup is found as the application's latest popup window, so the click above must
		// have opened it before the entry is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** Pulls the notice list down with the finger and lets it go. */
	private void pull() {
		View v = core.findViewById(R.id.scrollview_notice);
		// All five events share this down time and event time; x stays at 100 and only y changes.
		long t = SystemClock.uptimeMillis();
		// Each pair is {action, y}: the finger goes down at 10, moves to 300, back up to 40, then
		// to 900, and is released there. That is a net drag of 890 pixels downward.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
			// The events go straight to the scroll view, not through the window.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
	}

	@Test
	public void noticeTabFiltersSentAndReceivedAndReloadsWhenPulled() throws Exception {
		ListView list = noticeTab("Z001");
		// Before any filter the list holds all three notices for Z001.
		assertEquals(List.of(N3, N2, N1), texts(list, R.id.text_notice_content));
		screen(R.id.text_notice_tab_out);
		// The label changes at once, while the list reloads from the server; hence the settle on
		// the next line.
		assertEquals("我发出的", text(core.getWindow().getDecorView(), R.id.text_notice_show));
		settle(() -> texts(list, R.id.text_notice_content).equals(List.of(N2, N1)));
		screen(R.id.text_notice_tab_in);
		// The received filter leaves only N3 for this user.
		settle(() -> texts(list, R.id.text_notice_content).equals(List.of(N3)));
		screen(R.id.text_notice_tab_all);
		settle(() -> list.getChildCount() == 3);

		// a reply made elsewhere shows once the list is pulled down
		rest("post", "rpc/fun_insert_noticereply", "{\"_nrnoticeid\":2,\"_nruserid\":\"1000000001\",\"_nreplycontent\":\"好的\"}");
		pull();
		// The count text shows on all three rows only after the pull makes the list reload.
		settle(() -> texts(list, R.id.text_notice_reply_num).equals(List.of("共1条回复", "共1条回复", "共1条回复")));
	}

	@Test
	public void withoutNetworkTheFilterLeavesTheEmptyList() throws Exception {
		// A null active network makes the ConnectivityManager report no connection for the rest of
		// this test.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		core = core("1000000001");
		click(core.findViewById(R.id.text_tab_notice));
		// Waits for the filter control instead of calling noticeTab, because without a network the
		// list never gets an adapter.
		settle(() -> core.findViewById(R.id.text_notice_screen) != null);
		screen(R.id.text_notice_tab_out);
		// The label stays on the all entry, so the chosen filter is not applied while offline.
		assertEquals("全部", text(core.getWindow().getDecorView(), R.id.text_notice_show));
		assertNull(((ListView) core.findViewById(R.id.listview_notice)).getAdapter());
	}

	@Test
	public void markReadPatchesTheReceiverAndTheRowStaysRead() throws Exception {
		ListView list = noticeTab("1000000001");
		// For this user, row 1 is N2, the notice whose receiver row is patched below.
		View row = list.getChildAt(1);
		assertEquals(N2, text(row, R.id.text_notice_content));
		assertEquals(View.GONE, row.findViewById(R.id.layout_notice_reply).getVisibility());
		row.findViewById(R.id.text_notice_make_sure).performClick();
		// The reply area appears only after the read mark is answered, so the wait also covers the
		// request.
		settle(() -> row.findViewById(R.id.layout_notice_reply).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row.findViewById(R.id.text_notice_make_sure).getVisibility());
		assertEquals("未全部确认", text(row, R.id.text_notice_sure));
		// The receiver row for notice 2 and this user now holds state 1.
		assertEquals(1, rows("noticereceivers?nnoticeid=eq.2&nuserid=eq.1000000001").get(0).getIntValue("nstate"));
		// drawn again from its notice by the filter, the row is still read
		screen(R.id.text_notice_tab_in);
		// The received filter keeps N2 and N1 for this user, so N2 moves to index 0.
		settle(() -> texts(list, R.id.text_notice_content).equals(List.of(N2, N1)));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.text_notice_make_sure).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.layout_notice_reply).getVisibility());

		// A new main screen reads the notices again, so the read state must come from the server
		// and not from the old row view.
		ListView again = noticeTab("1000000001");
		assertEquals(View.GONE, again.getChildAt(1).findViewById(R.id.text_notice_make_sure).getVisibility());
		assertEquals(View.VISIBLE, again.getChildAt(1).findViewById(R.id.layout_notice_reply).getVisibility());
	}

	@Test
	public void tappingTheSenderOfAnUnreadNoticeOpensItsReplies() throws Exception {
		ListView list = noticeTab("1000000001");
		// A visible read button marks the notice as unread.
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.text_notice_make_sure).getVisibility());
		list.getChildAt(1).findViewById(R.id.layout_notice_info).performClick();
		// The row's info area starts NoticeReplyActivity for a result; the screen is built from
		// that intent.
		NoticeReplyActivity reply = Robolectric.buildActivity(NoticeReplyActivity.class, shadowOf(core).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(N2, text(reply.getWindow().getDecorView(), R.id.text_notice_content));
		// the replies' answer would otherwise reach the next test's looper and dismiss this spinner there
		settle(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void replyShowsTheNoticeAddsTheReplyAndTheListReloadsOnReturn() throws Exception {
		ListView list = noticeTab("1000000001");
		// Row 2 is N1; clicking its reply count opens the reply screen.
		list.getChildAt(2).findViewById(R.id.text_notice_reply_num).performClick();
		// Kept so that the result can be returned later against the same intent.
		ShadowActivity.IntentForResult opened = shadowOf(core).getNextStartedActivityForResult();
		NoticeReplyActivity reply = Robolectric.buildActivity(NoticeReplyActivity.class, opened.intent).setup().get();
		View screen = reply.getWindow().getDecorView();
		ListView replies = reply.findViewById(R.id.listview_notice_reply_infos);
		settle(() -> replies.getChildCount() == 1);
		// The header joins the sender's name and the send time, with seconds.
		assertEquals("王老师 2025-03-10 08:00:59", text(screen, R.id.text_notice_basicinfo));
		assertEquals(N1, text(screen, R.id.text_notice_content));
		assertEquals("共1条回复", text(screen, R.id.text_notice_reply_num));
		assertEquals(List.of("张三"), texts(replies, R.id.text_item_reply_name));
		assertEquals(List.of("收到"), texts(replies, R.id.text_item_reply_content));

		((TextView) reply.findViewById(R.id.text_reply_content)).setText("下午见");
		click(reply.findViewById(R.id.btn_notice_reply_send));
		// The new reply appears only after the server answers, making two rows.
		settle(() -> replies.getChildCount() == 2);
		assertEquals(List.of("收到", "下午见"), texts(replies, R.id.text_item_reply_content));
		assertEquals("共2条回复", text(screen, R.id.text_notice_reply_num));
		// The input is emptied after a successful send.
		assertEquals("", text(screen, R.id.text_reply_content));

		click(reply.findViewById(R.id.btnBack));
		// Back leaves result code 276, which the main screen answers by reloading its list.
		assertEquals(276, shadowOf(reply).getResultCode());
		shadowOf(core).receiveResult(opened.intent, 276, shadowOf(reply).getResultIntent());
		// Only checks that some row shows two replies, since the reload is asynchronous.
		settle(() -> texts(list, R.id.text_notice_reply_num).contains("共2条回复"));
	}

	@Test
	public void confirmationsSplitTheReceiversAndRemindingIsRecorded() throws Exception {
		ListView list = noticeTab("Z001");
		// Row 2 is N1, notice 1, whose remind rows are read at the end.
		assertEquals("未全部确认", text(list.getChildAt(2), R.id.text_notice_sure));
		list.getChildAt(2).findViewById(R.id.text_notice_sure).performClick();
		// The confirmation label starts its screen with startActivity, not for a result.
		NoticeConfirmActivity confirm = Robolectric.buildActivity(NoticeConfirmActivity.class, shadowOf(core).getNextStartedActivity()).setup().get();
		// The indicator's first child holds one text view per tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) confirm.findViewById(R.id.indicator_notice_confirm)).getChildAt(0);
		settle(() -> tabs.getChildCount() == 2);
		// Each tab label carries its count: one receiver has confirmed and one has not.
		assertEquals("已确认(1)", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("未确认(1)", ((TextView) tabs.getChildAt(1)).getText().toString());
		ViewPager pager = confirm.findViewById(R.id.viewpager_notice_confirm_content);
		// Each page's view is made lazily; until then linkmen returns an empty list, so both
		// counts are awaited.
		settle(() -> linkmen(pager, 0).getChildCount() == 1 && linkmen(pager, 1).getChildCount() == 1);
		assertEquals(List.of("张三"), texts(linkmen(pager, 0), R.id.text_linkman_name));
		assertEquals(List.of("班长"), texts(linkmen(pager, 0), R.id.text_linkman_identity));
		// Confirmed receivers show no tick box.
		assertEquals(View.GONE, linkmen(pager, 0).getChildAt(0).findViewById(R.id.checkbox_linkman_choose).getVisibility());

		tabs.getChildAt(1).performClick();
		// Clicking the second tab moves the pager to page 1.
		assertEquals(1, pager.getCurrentItem());
		ListView unconfirmed = linkmen(pager, 1);
		assertEquals(List.of("李四"), texts(unconfirmed, R.id.text_linkman_name));
		assertEquals(View.GONE, unconfirmed.getChildAt(0).findViewById(R.id.text_linkman_identity).getVisibility());
		// The page holding the list also holds the remind button.
		View page = (View) unconfirmed.getParent();
		// Ticks the only unconfirmed receiver, who is then the one reminded.
		unconfirmed.getChildAt(0).findViewById(R.id.checkbox_linkman_choose).performClick();
		// a remind that can't reach the server is not shown as done
		unreachable(() -> {
			click(page.findViewById(R.id.btn_remind));
			settle(() -> "提醒失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		});
		// After the failed remind, the latest dialog is not the success dialog, so no success was
		// shown.
		assertFalse(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		click(page.findViewById(R.id.btn_remind));
		settle(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		assertEquals("提醒成功", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		List<JSONObject> reminds = rows("noticereminds?nnoticeid=eq.1");
		// Exactly one remind row exists, so the failed attempt stored none.
		assertEquals(1, reminds.size());
		assertEquals("1000000002", reminds.get(0).getString("nuserid"));
	}

	@Test
	public void boxesShowSystemAndStrangerNoticesOrTheirEmptyLabel() throws Exception {
		noticeTab("1000000001");
		// Each box opens with a plain startActivity from the main screen.
		NoticeBoxActivity box = openBox(R.id.layout_notice_system_box);
		assertEquals("系统盒子", text(box.getWindow().getDecorView(), R.id.textTitle));
		ListView rows = box.findViewById(R.id.listview_box_info);
		settle(() -> rows.getChildCount() == 1);
		// System rows show only the time; the stranger rows below show the sender's name before
		// the time.
		assertEquals(List.of("2025-03-09 08:00:00"), texts(rows, R.id.text_notice_info));
		assertEquals(List.of("系统通知"), texts(rows, R.id.text_notice_type));
		assertEquals(List.of("选课系统将于下周一开放"), texts(rows, R.id.text_notice_content));

		box = openBox(R.id.layout_notice_stranger_box);
		assertEquals("陌生人盒子", text(box.getWindow().getDecorView(), R.id.textTitle));
		ListView strangers = box.findViewById(R.id.listview_box_info);
		settle(() -> strangers.getChildCount() == 1);
		assertEquals(List.of("王五 2025-03-08 20:00:59"), texts(strangers, R.id.text_notice_info));
		assertEquals(List.of("你好，想借一下你的笔记"), texts(strangers, R.id.text_notice_content));

		// Replaces core, so the loop's openBox calls use this user's screen. This user has nothing
		// in either box.
		noticeTab("1000000002");
		for (int id : new int[] {R.id.layout_notice_system_box, R.id.layout_notice_stranger_box}) {
			NoticeBoxActivity empty = openBox(id);
			settle(() -> empty.findViewById(R.id.text_notice_box_default).getVisibility() == View.VISIBLE);
			// The empty label replaces the list rather than sitting above it.
			assertEquals(View.GONE, empty.findViewById(R.id.listview_box_info).getVisibility());
		}
	}

	@Test
	public void teacherSendsANoticeToAGroupAndAStudentReceivesIt() throws Exception {
		ListView list = noticeTab("Z001");
		click(core.findViewById(R.id.btn_notice_new));
		ShadowActivity.IntentForResult opened = shadowOf(core).getNextStartedActivityForResult();
		NewNoticeActivity notice = Robolectric.buildActivity(NewNoticeActivity.class, opened.intent).setup().get();
		View screen = notice.getWindow().getDecorView();
		// Ticks the composer's only group, which has two members.
		pickGroup(notice);
		assertEquals("2人", text(screen, R.id.text_new_notice_reciever_num));
		// The grid's adapter reports one item more than the two receivers.
		assertEquals(3, ((GridView) notice.findViewById(R.id.gridview_new_notice_reciever_avatar)).getAdapter().getCount());

		click(notice.findViewById(R.id.relative_new_notice_send_time));
		ShadowActivity.IntentForResult timing = shadowOf(notice).getNextStartedActivityForResult();
		ChooseSendTimeActivity time = Robolectric.buildActivity(ChooseSendTimeActivity.class, timing.intent).setup().get();
		// Switches to a custom time before the date field can open its dialog.
		click(time.findViewById(R.id.layout_choose_send_time_custom_time));
		time.findViewById(R.id.text_choose_send_time_date).performClick();
		settle(() -> ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);
		android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so month 5 is shown as 06.
		date.updateDate(2030, 5, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(() -> text(time.getWindow().getDecorView(), R.id.text_choose_send_time_date).equals("2030-06-01"));
		// The test does not set the time part, so it is read from the screen and reused in later
		// checks.
		String hour = text(time.getWindow().getDecorView(), R.id.text_choose_send_time_time);
		click(time.findViewById(R.id.btn_choose_send_time));
		// Returns the chooser's answer to the composer, which shows the chosen date and time.
		shadowOf(notice).receiveResult(timing.intent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());
		assertEquals("2030-06-01 " + hour, text(screen, R.id.text_new_notice_send_time));

		deadline(notice, DialogInterface.BUTTON_POSITIVE);
		// The deadline helper's choice is shown to the minute.
		assertEquals("2030-06-02 18:00", text(screen, R.id.text_new_notice_deadline));
		click(notice.findViewById(R.id.relative_new_notice_remind_type));
		// Picks the test remind type in the popup; it is stored as type 1 below.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.radiobtn_notice_remind_test).performClick();
		assertEquals("测试", text(screen, R.id.text_new_notice_tip_type));
		((TextView) notice.findViewById(R.id.text_new_notice_content)).setText("周五下午开班会");
		// The success dialog appears only after the server answers.
		click(notice.findViewById(R.id.btn_new_notice_send));
		settle(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("发送成功", text(done.getWindow().getDecorView(), R.id.title_text));
		done.findViewById(R.id.confirm_button).performClick();
		// Confirming the dialog finishes the composer.
		assertTrue(notice.isFinishing());

		// Id 6 is the id these tests expect for the first notice a test adds.
		JSONObject sent = rows("notices?noticeid=eq.6").get(0);
		// Stored times use a T separator and add 59 seconds to the minute shown on screen.
		assertEquals("2030-06-01T" + hour + ":59", sent.getString("nsendtime"));
		assertEquals("2030-06-02T18:00:59", sent.getString("ndeadline"));
		assertEquals("1", sent.getString("nremindtype"));
		// One receiver row per member of the chosen group.
		assertEquals(2, rows("noticereceivers?nnoticeid=eq.6").size());
		// The composer's result makes the main screen reload, with the new notice first.
		shadowOf(core).receiveResult(opened.intent, shadowOf(notice).getResultCode(), null);
		settle(() -> texts(list, R.id.text_notice_content).equals(List.of("周五下午开班会", N3, N2, N1)));
		screen(R.id.text_notice_tab_out);
		// The sent filter shows the new notice with Z001's other sent notices.
		settle(() -> texts(list, R.id.text_notice_content).equals(List.of("周五下午开班会", N2, N1)));

		ListView received = noticeTab("1000000001");
		screen(R.id.text_notice_tab_in);
		settle(() -> texts(received, R.id.text_notice_content).equals(List.of("周五下午开班会", N2, N1)));
		// The receiver sees the notice as unread.
		assertEquals(View.VISIBLE, received.getChildAt(0).findViewById(R.id.text_notice_make_sure).getVisibility());
	}

	@Test
	public void membersAddedFromTheReceiverListJoinTheReceiversAndGetTheNotice() throws Exception {
		login("Z001");
		// Built without an intent, so the composer starts with no receivers.
		NewNoticeActivity notice = Robolectric.buildActivity(NewNoticeActivity.class).setup().get();
		View screen = notice.getWindow().getDecorView();
		// With no receivers yet, the add button opens the group chooser; pickMember builds it from
		// this intent.
		click(notice.findViewById(R.id.btn_chat_group_activity_add));
		ShadowActivity.IntentForResult pick = shadowOf(notice).getNextStartedActivityForResult();
		// The chooser returned carries the chosen member as its result.
		ChooseGroupActivity groups = pickMember(pick, "张三");
		shadowOf(notice).receiveResult(pick.intent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		assertEquals("1人", text(screen, R.id.text_new_notice_reciever_num));

		// 接收人列表 → 添加 → 群组的行 → 勾选成员 → 确定
		click(notice.findViewById(R.id.btn_chat_group_activity_add));
		// With a receiver present, the same button opens the receiver list instead.
		ShadowActivity.IntentForResult edit = shadowOf(notice).getNextStartedActivityForResult();
		AddLinkmanActivity receivers = Robolectric.buildActivity(AddLinkmanActivity.class, edit.intent).setup().get();
		// The receiver list's add button opens the group chooser again.
		click(receivers.findViewById(R.id.btn_add_new_linkman));
		ShadowActivity.IntentForResult more = shadowOf(receivers).getNextStartedActivityForResult();
		groups = pickMember(more, "李四");
		// The answer passes up two levels: chooser to receiver list, then receiver list to
		// composer.
		shadowOf(receivers).receiveResult(more.intent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		shadowOf(notice).receiveResult(edit.intent, shadowOf(receivers).getResultCode(), shadowOf(receivers).getResultIntent());
		assertEquals("2人", text(screen, R.id.text_new_notice_reciever_num));
		// Two receivers, and one grid item more, as when a whole group is picked.
		assertEquals(3, ((GridView) notice.findViewById(R.id.gridview_new_notice_reciever_avatar)).getAdapter().getCount());

		((TextView) notice.findViewById(R.id.text_new_notice_content)).setText("周五下午开班会");
		// A deadline must be set, otherwise the composer refuses to send.
		deadline(notice, DialogInterface.BUTTON_POSITIVE);
		click(notice.findViewById(R.id.btn_new_notice_send));
		settle(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		// Sorted because the order of the receiver rows is not fixed.
		assertEquals("[1000000001, 1000000002]", rows("noticereceivers?nnoticeid=eq.6").stream().map(r -> r.getString("nuserid")).sorted().toList().toString());
	}

	@Test
	public void sendWithTheDeadlineUnsetOrRefusedByTheServerSendsNothing() throws Exception {
		login("Z001");
		NewNoticeActivity notice = Robolectric.buildActivity(NewNoticeActivity.class).setup().get();
		pickGroup(notice);
		((TextView) notice.findViewById(R.id.text_new_notice_content)).setText("周五下午开班会");
		deadline(notice, DialogInterface.BUTTON_POSITIVE);
		// Cancelling the dialog clears the deadline that was set just before and shows the prompt
		// again.
		deadline(notice, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("请选择截止时间", text(notice.getWindow().getDecorView(), R.id.text_new_notice_deadline));
		click(notice.findViewById(R.id.btn_new_notice_send));
		// An unset deadline stops the send before any request.
		assertEquals("请将信息补全完整", toast());

		// the server refuses an expired session: no success is shown and the screen stays
		String token = BaseData.getToken();
		// BaseData holds the token, so this value is sent with the next request.
		BaseData.setToken("expired");
		// The deadline is set again so that only the token can make the send fail.
		deadline(notice, DialogInterface.BUTTON_POSITIVE);
		click(notice.findViewById(R.id.btn_new_notice_send));
		settle(() -> "服务器繁忙，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// The composer stays open after the refused send.
		assertFalse(notice.isFinishing());
		// Puts the real token back so it does not stay expired.
		BaseData.setToken(token);
		// Nothing was stored, so no notice got id 6.
		assertEquals(0, rows("notices?noticeid=eq.6").size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aTickedGroupOpensWithItsMembersTicked() throws Exception {
		login("Z001");
		// Asks the server for Z001's groups; the first one is passed to the screen.
		Object groups = rest("post", "rpc/get_my_groups", "{\"_userid\":\"Z001\"}");
		// With flag true this test expects every member of the group to open ticked; activityFlag
		// is the same value the group chooser tests use.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseLinkmanActivity.class).putExtra("flag", true)
				.putExtra("activityFlag", 6).putExtra("groupItem", JSON.parseArray(groups.toString(), GroupItem.class).get(0));
		ChooseLinkmanActivity people = Robolectric.buildActivity(ChooseLinkmanActivity.class, intent).setup().get();
		ListView members = people.findViewById(R.id.listview_choose_linkman_group_member);
		// The confirm label gains its count once the members are loaded.
		settle(() -> text(people.getWindow().getDecorView(), R.id.btn_choose_linkman).startsWith("确定("));
		assertEquals("确定(2)", text(people.getWindow().getDecorView(), R.id.btn_choose_linkman));
		assertEquals(List.of(true, true), ticks(members));
		// Finds the member's row by name and unticks it.
		members.getChildAt(texts(members, R.id.text_linkman_name).indexOf("李四")).findViewById(R.id.checkbox_linkman_choose).performClick();
		click(people.findViewById(R.id.btn_choose_linkman));
		// Confirming returns result code 260 with the members still ticked.
		assertEquals(260, shadowOf(people).getResultCode());
		Set<GroupMember> chosen = (Set<GroupMember>) shadowOf(people).getResultIntent().getSerializableExtra("choosedMembers");
		assertEquals("[1000000001]", chosen.stream().map(GroupMember::getUserid).toList().toString());
	}

	@Test
	public void aLongReceiverListOpensWithAllCountedAndConfirmsThem() throws Exception {
		HashSet<GroupMember> people = new HashSet<>();
		// The loop gives 30 members with ids from 1000000010 to 1000000039.
		for (int i = 10; i < 40; i++) {
			GroupMember m = new GroupMember();
			m.setUserid("10000000" + i);
			m.setUname("学生" + i);
			people.add(m);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddLinkmanActivity.class).putExtra("choosedPeople", people);
		AddLinkmanActivity receivers = Robolectric.buildActivity(AddLinkmanActivity.class, intent).setup().get();
		ListView list = receivers.findViewById(R.id.listview_choosed_linkman);
		settle(() -> text(receivers.getWindow().getDecorView(), R.id.btn_choose_linkman).startsWith("确定("));
		// All 30 are counted, although only some rows are laid out.
		assertEquals("确定(30)", text(receivers.getWindow().getDecorView(), R.id.btn_choose_linkman));
		// Only laid-out children are checked, and none of them is unticked.
		assertTrue(list.getChildCount() > 0 && !ticks(list).contains(false));
		click(receivers.findViewById(R.id.btn_choose_linkman));
		// Confirming returns result code 262 and the same set that was passed in.
		assertEquals(262, shadowOf(receivers).getResultCode());
		assertEquals(people, shadowOf(receivers).getResultIntent().getSerializableExtra("choosedMembers"));
	}

	@Test
	public void groupChooserReopenedWhileItsAnswerIsCachedStillListsTheGroup() throws Exception {
		login("Z001");
		// Opens the chooser twice in a row; the second opening must still list the group.
		for (int i = 0; i < 2; i++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseGroupActivity.class).putExtra("activityFlag", 6);
			ListView list = Robolectric.buildActivity(ChooseGroupActivity.class, intent).setup().get().findViewById(R.id.listview_choose_linkman_mygroup);
			settle(() -> list.getChildCount() == 1);
		}
	}

	@Test
	public void reopenedSendTimeKeepsTheChosenTime() throws Exception {
		// Type 1 with a time opens the chooser already set to that time.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSendTimeActivity.class).putExtra("type", 1).putExtra("time", "2030-06-01 08:00");
		ChooseSendTimeActivity time = Robolectric.buildActivity(ChooseSendTimeActivity.class, intent).setup().get();
		click(time.findViewById(R.id.btn_choose_send_time));
		// Confirming without changes returns the passed time unchanged.
		assertEquals("2030-06-01 08:00", shadowOf(time).getResultIntent().getStringExtra("dateTime"));
	}

	/**
	 * Tick state of each laid-out row, in row order.
	 */
	private static List<Boolean> ticks(ListView list) {
		List<Boolean> r = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			r.add(((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox_linkman_choose)).isChecked());
		}
		return r;
	}

	/** Ticks the one group ChooseGroupActivity offers and hands the choice back to the composer. */
	private static void pickGroup(NewNoticeActivity notice) throws Exception {
		click(notice.findViewById(R.id.btn_chat_group_activity_add));
		ShadowActivity.IntentForResult pick = shadowOf(notice).getNextStartedActivityForResult();
		ChooseGroupActivity groups = Robolectric.buildActivity(ChooseGroupActivity.class, pick.intent).setup().get();
		ListView list = groups.findViewById(R.id.listview_choose_linkman_mygroup);
		settle(() -> list.getChildCount() == 1);
		// The chooser offers one group for Z001.
		assertEquals(List.of("软件工程1班"), texts(list, R.id.text_linkman_name));
		list.getChildAt(0).findViewById(R.id.checkbox_linkman_choose).performClick();
		// Ticking the group counts both of its members.
		assertEquals("确定(2)", text(groups.getWindow().getDecorView(), R.id.btn_choose_linkman));
		click(groups.findViewById(R.id.btn_choose_linkman));
		// The composer receives the chooser's result code and intent as they were left.
		shadowOf(notice).receiveResult(pick.intent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
	}

	/** In the group chooser, opens the group's row, ticks the member there and confirms; the chooser hands the answer on. */
	private static ChooseGroupActivity pickMember(ShadowActivity.IntentForResult pick, String name) throws Exception {
		ChooseGroupActivity groups = Robolectric.buildActivity(ChooseGroupActivity.class, pick.intent).setup().get();
		ListView list = groups.findViewById(R.id.listview_choose_linkman_mygroup);
		settle(() -> list.getChildCount() == 1);
		// Tapping the row opens the group's member list for a result.
		tap(list, 0);
		ShadowActivity.IntentForResult open = shadowOf(groups).getNextStartedActivityForResult();
		ChooseLinkmanActivity people = Robolectric.buildActivity(ChooseLinkmanActivity.class, open.intent).setup().get();
		ListView members = people.findViewById(R.id.listview_choose_linkman_group_member);
		// The count in the confirm label shows that the members have loaded.
		settle(() -> text(people.getWindow().getDecorView(), R.id.btn_choose_linkman).startsWith("确定("));
		// If the name is not listed, indexOf gives -1 and getChildAt returns null.
		members.getChildAt(texts(members, R.id.text_linkman_name).indexOf(name)).findViewById(R.id.checkbox_linkman_choose).performClick();
		click(people.findViewById(R.id.btn_choose_linkman));
		// The member list's answer goes to the chooser, which passes it on to the caller.
		shadowOf(groups).receiveResult(open.intent, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
		return groups;
	}

	/** Sets 2030-06-02 18:00 in the deadline dialog and presses the button. */
	private static void deadline(NewNoticeActivity notice, int button) throws Exception {
		click(notice.findViewById(R.id.relative_new_notice_choose_deadline));
		// The click must have opened this AlertDialog before it is read as the latest dialog.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) d.findViewById(R.id.datepicker)).updateDate(2030, 5, 2);
		TimePicker t = d.findViewById(R.id.timepicker);
		// Month index 5 with day 2 above, then 18:00 here.
		t.setHour(18);
		t.setMinute(0);
		d.getButton(button).performClick();
		// Waits for the dialog to close, so the caller sees the screen after the button has acted.
		settle(() -> !d.isShowing());
	}

	/** The receiver list of a page of the confirmation screen (empty until the page is made). */
	private static ListView linkmen(ViewPager pager, int page) {
		// getItem gives the page's fragment; its view stays null until the fragment is created.
		View v = ((MyFragmentAdapter) pager.getAdapter()).getItem(page).getView();
		// A fresh ListView has no children, so waits on its child count keep polling.
		return v == null ? new ListView(RuntimeEnvironment.getApplication()) : v.findViewById(R.id.listview_notice_confirm_linkman);
	}

	/**
	 * Clicks a box entry on the current main screen and builds the box screen from the intent it
	 * started.
	 */
	private NoticeBoxActivity openBox(int id) throws InterruptedException {
		click(core.findViewById(id));
		return Robolectric.buildActivity(NoticeBoxActivity.class, shadowOf(core).getNextStartedActivity()).setup().get();
	}
}
