/*
 * Same injection as BaseActivity but on the support FragmentActivity, so fragment-hosting screens
 * get their layout and annotated views after super.onCreate.
 */
package cn.net.calmerio.mcip.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.xutils.x;

/** 含Fragment的Activity的父类：由xUtils按@ContentView设置布局并注入@ViewInject和@Event */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
	}
}
