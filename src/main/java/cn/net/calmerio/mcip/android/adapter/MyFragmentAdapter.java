/*
 * Feeds a fixed list of fragments to a ViewPager and optionally supplies tab titles from a
 * parallel list. Item ids and positions follow fragment identity, so swapping the list's contents
 * and calling notifyDataSetChanged replaces pages instead of reusing the old ones.
 */
package cn.net.calmerio.mcip.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的 Fragment 适配器，标题供 TabPageIndicator 显示
 */
public class MyFragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;
	/**
	 * May be null; otherwise it must be at least as long as fragments, since getPageTitle indexes
	 * it by page position.
	 */
	private List<String> titles;

	public MyFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		this(fm, fragments, null);
	}

	public MyFragmentAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public long getItemId(int position) {
		// 页按Fragment本身区分，换过列表后的新页不会当成同一位置上的旧页
		return System.identityHashCode(fragments.get(position));
	}

	@Override
	public int getItemPosition(Object object) {
		// 列表换过后不在其中的旧页返回 POSITION_NONE，notifyDataSetChanged 时换成新页
		int position = fragments.indexOf(object);
		return position < 0 ? POSITION_NONE : position;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles == null ? null : titles.get(position);
	}
}
