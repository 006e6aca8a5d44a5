/*
 * Shows the about-us screen, with its layout, title view and click handlers bound through xUtils
 * annotations. initView sets the title text, the back icon closes the screen, and the function
 * intro, help and feedback rows each only show a short toast through the application context.
 */
package cn.net.calmerio.mcip.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.mcip.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_about_us)
public class AboutUsActivity extends BaseActivity {

    @ViewInject(R.id.textTitle)
    private TextView textTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    /**
     * Called from onCreate after super.onCreate, and relies on textTitle already being injected at
     * that point.
     */
    private void initView() {
        textTitle.setText("关于我们");
    }

    /**
     * 返回
     *
     * @param v
     */
    @Event(R.id.imageBack)
    private void onBackClick(View v) {
        finish();
    }

    @Event(R.id.linearFuntionIntro)
    private void onClickFunctionIntro(View v) {
        Toast.makeText(x.app(), "点击功能介绍", Toast.LENGTH_SHORT).show();
    }

    @Event(R.id.linearHelp)
    private void onClickHelp(View v) {
        Toast.makeText(x.app(), "点击帮助", Toast.LENGTH_SHORT).show();
    }

    @Event(R.id.linearFeedback)
    private void onClickFeedback(View v) {
        Toast.makeText(x.app(), "点击反馈", Toast.LENGTH_SHORT).show();
    }
}
