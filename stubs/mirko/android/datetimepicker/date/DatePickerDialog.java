package mirko.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Stand-in for mirko.android.datetimepicker's DatePickerDialog: a DialogFragment over the
 * framework's date picker dialog that hands the chosen date to its listener.
 */
public class DatePickerDialog extends DialogFragment {
    private OnDateSetListener listener;
    private int year, month, day;

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The framework's date picker dialog stands in for the library's own picker layout, which
        // this stub does not draw.
        return new android.app.DatePickerDialog(getActivity(),
                (view, y, m, d) -> listener.onDateSet(this, y, m, d), year, month, day);
    }
}
