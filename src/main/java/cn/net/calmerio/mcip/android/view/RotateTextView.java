/*
 * TextView whose drawing is rotated around its centre by an angle, taken from the XML attribute or
 * set later in code.
 */
package cn.net.calmerio.mcip.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.net.calmerio.mcip.R;

/**
 * 绕中心旋转 degree 度显示的 TextView（XML 属性 degree）
 */
public class RotateTextView extends TextView {

    private int degree;

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An attribute left out of the XML gives 0, i.e. no rotation.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RotateTextView);
        degree = a.getInt(R.styleable.RotateTextView_degree, 0);
        // The TypedArray goes back to the pool once the value has been read.
        a.recycle();
    }

    /**
     * invalidate() makes the new angle show on the next draw; only drawing changes, while size and
     * touch area stay unrotated.
     */
    public void setDegrees(int degree) {
        this.degree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restore confine the rotation to this view's text, so later drawing on the same
        // canvas is not rotated.
        canvas.save();
        canvas.rotate(degree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }

}
