/*
 * Lets the user choose between sending now and sending at a custom date and time, and returns the
 * choice as text. It opens on the mode and time passed by the caller, and choice tracks the
 * current mode. setSendTimeType switches the check icons and the date row; in custom mode it also
 * looks up the date and time views and wires up the picker dialogs and the swipe-to-reset
 * gestures. Confirming returns either the default send-now text or the shown date and time joined
 * by a space, under result code 264.
 */
package cn.net.calmerio.mcip.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;

import java.util.Calendar;

import mirko.android.datetimepicker.SwipeDismissTouchListener;
import mirko.android.datetimepicker.date.DatePickerDialog;
import mirko.android.datetimepicker.time.RadialPickerLayout;
import mirko.android.datetimepicker.time.TimePickerDialog;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 选择发送时间
 */
@ContentView(R.layout.activity_choose_send_time)
public class ChooseSendTimeActivity extends BaseActivity {

    @ViewInject(R.id.img_choose_send_time_send_now)
    private ImageView imgSendNow;// 立即发送
    @ViewInject(R.id.img_choose_send_time_custom_time)
    private ImageView imgCustomTime;// 自定义时间
    @ViewInject(R.id.layout_choose_send_time_appoint_time)
    private RelativeLayout layoutAppointTime;// 选择日期
    /**
     * Looked up only when custom mode is first shown; choice becomes 1 only after that has
     * happened, so onSureClick only reads them once they are set.
     */
    private TextView textDate, textTime;

    private final static String TAG = ChooseSendTimeActivity.class.getSimpleName();
    /**
     * Marks the first call from onCreate, when custom mode shows the caller's time instead of
     * resetting it.
     */
    private final int INIT_VIEW_FLAG = 513;
    private int choice;
    private String dateTime = "";
    /**
     * Returned unchanged whenever choice is not 1, for example when send-now mode is kept.
     */
    private String result = "立即发送";
    private int type;

    /**
     * Captured once when the activity is constructed; the fields below and both pickers' starting
     * values come from this same moment, so resets return to it rather than to the current time.
     */
    private final Calendar calendar = Calendar.getInstance();
    private int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
    private int minute = calendar.get(Calendar.MINUTE);
    private int day = calendar.get(Calendar.DAY_OF_MONTH);
    private int month = calendar.get(Calendar.MONTH);
    private int year = calendar.get(Calendar.YEAR);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getExtras().getInt("type");
        // A type other than 0 or 1 leaves both icons as the layout sets them and returns the
        // default text.
        choice = type;
        // In custom mode this extra must hold a date part and a time part separated by a space,
        // since setSendTimeType splits it and reads both pieces.
        dateTime = getIntent().getExtras().getString("time");
        initView();
    }

    private void initView() {
        setSendTimeType(type, INIT_VIEW_FLAG);
    }

    /**
     * 设置发送方式
     * 
     * @param view
     */
    @Event({ R.id.layout_choose_send_time_send_now, R.id.layout_choose_send_time_custom_time })
    private void chooseSendTimeType(View view) {
        switch (view.getId()) {
        case R.id.layout_choose_send_time_send_now:// 立即发送
            choice = 0;
            setSendTimeType(0, 0);
            break;
        case R.id.layout_choose_send_time_custom_time:// 自定义发送时间
            choice = 1;
            // A flag of 0 makes custom mode reset to the captured moment instead of reusing the
            // caller's time.
            setSendTimeType(1, 0);
            break;
        default:
            break;
        }
    }

    /**
     * 返回上一个界面
     * 
     * @param view
     */
    @Event(R.id.textTitleLeftImg)
    private void onBackClick(View view) {
        this.finish();
    }
    
    /**
     * 完成按钮点击时，跳转到上级UI
     * @param view
     */
    @Event(R.id.btn_choose_send_time)
    private void onSureClick(View view) {
        if (choice == 1) {
            // Joins the shown texts, date as yyyy-MM-dd and time as HH:mm, with one space, the
            // same form the time extra is split on.
            result = textDate.getText() + " " + textTime.getText();
        }
        Intent intent = this.getIntent().putExtra("dateTime", result);
        setResult(264, intent);
        finish();
    }

    /**
     * 控制时间设置回调函数
     * @param type 选择立即发送或自定义时间
     * @param flag 初始化时间显示
     */
    private void setSendTimeType(int type, int flag) {

        if (type == 0) {
            imgSendNow.setVisibility(View.VISIBLE);
            imgCustomTime.setVisibility(View.GONE);
            layoutAppointTime.setVisibility(View.GONE);
        } else if (type == 1) {
            imgSendNow.setVisibility(View.GONE);
            imgCustomTime.setVisibility(View.VISIBLE);
            layoutAppointTime.setVisibility(View.VISIBLE);
            textDate = (TextView) findViewById(R.id.text_choose_send_time_date);
            textTime = (TextView) findViewById(R.id.text_choose_send_time_time);

            if (flag == INIT_VIEW_FLAG) {
                // With no space in dateTime the split yields one piece, so time[1] does not exist
                // and this throws.
                String[] time = dateTime.split(" ");
                textDate.setText(time[0]);
                textTime.setText(time[1]);
            } else {
                resetDate();
                resetTime();
            }

            // Runs on every switch into custom mode, replacing the previous pickers and listeners
            // on the same two views.
            initTimeChoiceWidget();
        }
    }

    /**
     * 初始化时间选择组件
     */
    private void initTimeChoiceWidget() {
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so one is added; format pads month and day to two
                // digits.
                textDate.setText(new StringBuilder().append(year).append('-').append(format(monthOfYear + 1))
                        .append('-').append(format(dayOfMonth)));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        final TimePickerDialog timePickerDialog24h = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                textTime.setText(new StringBuilder().append(format(hourOfDay)).append(':').append(format(minute)));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

        textDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show(getFragmentManager(), TAG);
            }
        });
        // When the swipe listener reports a dismiss, the date goes back to the captured day
        // instead of being cleared; the time field below behaves the same way.
        textDate.setOnTouchListener(new SwipeDismissTouchListener(textDate, null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        resetDate();
                    }
                }));

        textTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog24h.show(getFragmentManager(), TAG);
            }
        });
        textTime.setOnTouchListener(new SwipeDismissTouchListener(textTime, null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        resetTime();
                    }
                }));
    }

    private String format(int x) {
        // Pads one-digit values: 7 gives 07, while 12 stays 12.
        return (x >= 10) ? String.valueOf(x) : "0" + x;
    }

    private void resetDate() {
        // Uses the fields captured at construction, with the zero-based month plus one.
        textDate.setText(new StringBuilder().append(year).append("-").append(format(month + 1)).append("-")
                .append(format(day)));
    }

    private void resetTime() {
        textTime.setText(new StringBuilder().append(format(hourOfDay)).append(':').append(format(minute)));
    }
}
