/*
 * A FrameLayout subclass for a title bar that holds references to a code icon, a more icon, a
 * title text and an avatar image. Its constructors chain into the three-argument form.
 */
package cn.net.calmerio.mcip.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MainTitleView extends FrameLayout {

    private ImageView imgCode;
    private ImageView imgMore;
    private TextView textTitle;
    private ImageView imgAvatar;

    public MainTitleView(Context context) {
        // Both shorter constructors end in the three-argument one, so setup placed there covers
        // code and XML creation.
        this(context, null);
    }

    public MainTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
