package mirko.android.datetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

/**
 * Stand-in for mirko.android.datetimepicker's RadialPickerLayout: the time picker view that
 * TimePickerDialog shows and hands to its listener (here the framework TimePicker).
 */
public class RadialPickerLayout extends TimePicker {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
