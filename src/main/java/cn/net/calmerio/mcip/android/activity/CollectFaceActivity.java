/*
 * Activity holding only a log tag and a camera-image request code.
 */
package cn.net.calmerio.mcip.android.activity;

public class CollectFaceActivity extends BaseActivity {

    private static final String TAG = CollectFaceActivity.class.getSimpleName();

    private final int REQUEST_CAMERA_IMAGE = 2;

}
