/*
 * Base activity that runs xUtils view injection in onCreate, so subclass fields are bound once
 * super.onCreate returns.
 */
package cn.net.calmerio.mcip.android.activity;

import android.app.Activity;
import android.os.Bundle;

import org.xutils.x;

/** 所有Activity的父类：由xUtils按@ContentView设置布局并注入@ViewInject和@Event */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x.view().inject(this);
	}
}
