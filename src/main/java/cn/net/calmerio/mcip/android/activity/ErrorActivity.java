package cn.net.calmerio.mcip.android.activity;

import cn.net.calmerio.mcip.R;

import org.xutils.view.annotation.ContentView;

/** 无网络或页面不存在时显示的静态界面 */
@ContentView(R.layout.activity_error)
public class ErrorActivity extends BaseActivity {
}
