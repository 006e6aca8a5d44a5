/*
 * Builds and shows a dialog holding a date picker and a 24-hour time picker, seeded from a given
 * "yyyy-MM-dd HH:mm" text or from now. Confirming writes the picked moment into the target
 * TextView in that same format; cancelling writes the unpicked prompt instead. In both cases the
 * callback runs after the text is written, so the caller can read the final value from the
 * TextView there.
 */
package cn.net.calmerio.mcip.android.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.net.calmerio.mcip.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间选择对话框：确定时把 "yyyy-MM-dd HH:mm" 写进 textView，取消时写回未选状态"请选择截止时间"
 */
public class DateTimePickerDialogKit {

	/**
	 * Told which button closed the dialog; the chosen text is already in the TextView by then.
	 */
	public interface ChooseDeadlineCallback {
		/** @param whichButton DialogInterface.BUTTON_POSITIVE 或 BUTTON_NEGATIVE **/
		void choosed(int whichButton);
	}

	/**
	 * All four are fixed at construction; the dialog's listeners reach the TextView and the
	 * callback through them, so both must be non-null before a button is pressed.
	 */
	private Activity activity;
	private TextView textView;
	private String initDateTime;
	private ChooseDeadlineCallback callback;

	/**
	 * @param initDateTime 初始时间 "yyyy-MM-dd HH:mm"，为 null 时用当前时间
	 */
	public DateTimePickerDialogKit(Activity activity, TextView textView, String initDateTime,
			ChooseDeadlineCallback callback) {
		this.activity = activity;
		this.textView = textView;
		this.initDateTime = initDateTime;
		this.callback = callback;
	}

	public AlertDialog dateTimePicKDialog() {
		View view = activity.getLayoutInflater().inflate(R.layout.date_time_picker_dialog, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datepicker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timepicker);

		Calendar calendar = Calendar.getInstance();
		// An initDateTime that does not parse leaves the calendar at the current time, as null
		// does.
		Date date = initDateTime == null ? null : MyDateKit.parseToDate(initDateTime, "yyyy-MM-dd HH:mm");
		if (date != null) {
			calendar.setTime(date);
		}
		// DatePicker takes the zero-based Calendar month directly; no date-change listener is
		// needed because the values are read only when confirming.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		// 24-hour mode matches the HH field written on confirm.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		// show() both displays the dialog and returns it, so callers get a dialog that is already
		// on screen.
		return new AlertDialog.Builder(activity).setTitle("选择截止时间").setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The picker month is zero-based, so + 1; Locale.US keeps the digits ASCII
						// and the zero padding gives, for example, hour 9 minute 5 as 09:05.
						textView.setText(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d",
								datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
						callback.choosed(which);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling clears any earlier choice from the TextView rather than
						// leaving it unchanged.
						textView.setText("请选择截止时间");
						callback.choosed(which);
					}
				}).show();
	}

}
