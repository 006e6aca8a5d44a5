/*
 * Base class for the app's fragments: onCreateView hands the whole view creation to xUtils instead
 * of inflating a layout by hand.
 */
package cn.net.calmerio.mcip.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

/** 所有Fragment的父类：由xUtils按@ContentView创建视图并注入@ViewInject和@Event */
public class BaseFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root returned by inject becomes the fragment's view; a subclass that overrides
		// onCreateView without calling this gets no layout and no injected fields or handlers.
		return x.view().inject(this, inflater, container);
	}
}
