package mirko.android.datetimepicker;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for mirko.android.datetimepicker's SwipeDismissTouchListener: a horizontal swipe over
 * more than half of the view's width, when canDismiss allows it, calls onDismiss (and is no click).
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private float downX;

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(event.getRawX() - downX) > view.getWidth() / 2f && callbacks.canDismiss(token)) {
            // the view gets a cancel instead of the up: the swipe is no click
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            view.onTouchEvent(cancel);
            cancel.recycle();
            // No fling check or slide-out animation here; the library animates the view away
            // before onDismiss.
            callbacks.onDismiss(view, token);
            return true;
        }
        return false;
    }
}
