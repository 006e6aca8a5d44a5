/*
 * Hosts the main screen: a ViewPager of five fragments with a row of five text tabs, a title bar
 * with avatar, scan and settings buttons. A tab's position in TEXT_R_ID, TEXT_VIEWS, TITLES and
 * the fragment list is its tab constant, so one index drives the lit tab, the page and the title.
 * Tab clicks and page swipes both end in selectContent, which records the index in SELECTED. The
 * listener and onTabChoose compare against SELECTED so that one move is not handled twice. Users
 * whose id starts with "Z" get a toast instead of the "my campus" page.
 */
package cn.net.calmerio.mcip.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.calmerio.android.scancode.activity.CaptureActivity;
import cn.net.calmerio.mcip.R;
import cn.net.calmerio.mcip.android.adapter.MyFragmentAdapter;
import cn.net.calmerio.mcip.android.entity.BaseData;
import cn.net.calmerio.mcip.android.fragment.CampusFragment;
import cn.net.calmerio.mcip.android.fragment.HomeFragment;
import cn.net.calmerio.mcip.android.fragment.MycampusFragment;
import cn.net.calmerio.mcip.android.fragment.NewsFragment;
import cn.net.calmerio.mcip.android.fragment.NoticeFragment;
import cn.net.calmerio.mcip.android.kit.CommonKit;
import cn.net.calmerio.mcip.android.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/** 核心Acitivity*/
@ContentView(R.layout.activity_core)
public class CoreActivity extends BaseFragmentActivity{

	/**
	 * Ordered by tab constant, so TEXT_R_ID[SELECTED] is the id of the lit tab; for example,
	 * SELECTED 2 gives text_tab_home.
	 */
	private final int [] TEXT_R_ID = {R.id.text_tab_campus,R.id.text_tab_news,R.id.text_tab_home,
			R.id.text_tab_notice,R.id.text_tab_mycampus};

	private static  final int REQUEST_CODE_SCANCODE = 1;
	
	/**
	 * These indices are shared by the pager positions, the fragment list order, TITLES and
	 * TEXT_VIEWS, so all of them must keep this order.
	 */
	private static final int TAB_CAMPUS = 0;
	private static final int TAB_NEWS = 1;
	private static final int TAB_HOME = 2;
	private static final int TAB_NOTICE = 3;
	private static final int TAB_MYCAMPUS = 4;
	
	/**
	 * Indexed by tab constant; the home entry is overwritten in initView with the current week.
	 */
	private static final String TITLES[] = {"学子家园","新闻","第几周","通知","我的校园"};
	
	//标签改变时颜色的改变
	private static final int COLOR_UNSELECT = Color.rgb(172, 172, 172);
	private static final int COLOR_SELECT = Color.rgb(34, 168, 211);
	
	/**
	 * Scratch field, reassigned on every changeState call.
	 */
	private Drawable drawable;

	@ViewInject(R.id.viewpager_core_content)
	private ViewPager viewPager;

	@ViewInject(R.id.img_title_avatar)
	private CircleImageView headPortrait;
	/**
	 * Static copy of the avatar view, handed out by getHeadImg so other code can swap the picture.
	 */
	private static CircleImageView imgHead;
	
	@ViewInject(R.id.text_tab_campus)
	private TextView textCampus;
	
	@ViewInject(R.id.text_tab_news)
	private TextView textNews;
	
	@ViewInject(R.id.text_tab_home)
	private TextView textHome;
	
	@ViewInject(R.id.text_tab_mycampus)
	private TextView textMycampus;
	
	@ViewInject(R.id.text_tab_notice)
	private TextView textNotice;
	
	@ViewInject(R.id.text_title)
	private TextView textTitle;
	
	//点亮的标签数目，默认第三个标签点亮
	private static  int SELECTED = TAB_HOME;
	private List<Fragment> fragments;
	
	/**
	 * Empty until initView fills it; indexing it earlier would throw.
	 */
	private TextView TEXT_VIEWS[] = {};

	private MyFragmentAdapter myFragmentAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initEvent();
	}

	private void initView(){
		
		// Same order as the tab constants, so TEXT_VIEWS[TAB_NOTICE] is textNotice.
		TEXT_VIEWS = new TextView[]{textCampus,textNews,textHome,textNotice,textMycampus};
		// For example, if getCurrentWeek gives 5, the home title becomes "第5周".
		TITLES[TAB_HOME] = "第"+CommonKit.getCurrentWeek()+"周";
		
		// The list order becomes the pager positions, matching the tab constants.
		fragments = new ArrayList<Fragment>();

		fragments.add(new CampusFragment());
		fragments.add(new NewsFragment());
		fragments.add(new HomeFragment());
		fragments.add(new NoticeFragment());
		fragments.add(new MycampusFragment());

		myFragmentAdapter = new MyFragmentAdapter(getSupportFragmentManager(),fragments);
		viewPager.setAdapter(myFragmentAdapter);
		if (BaseData.getUpic() != null) {
			headPortrait.setImageBitmap(BaseData.getUpic());
		} else {
			headPortrait.setImageResource(R.drawable.head);
		}

		imgHead = headPortrait;
		
		// Runs before initEvent adds the page listener, so this first setCurrentItem triggers no
		// tab handling.
		selectContent(TAB_HOME,R.drawable.home_active,COLOR_SELECT);
	}

	private void initEvent(){
		viewPager.addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageSelected(int selected) {
				// When a tab click calls selectContent, SELECTED is already set before
				// setCurrentItem, so the callback it fires lands here with equal values and does
				// nothing.
				if(SELECTED != selected){
					//教师滑到“我的校园”时退回原页，标签保持原样
					if(selected != TAB_MYCAMPUS || !BaseData.getUserid().startsWith("Z"))
						resetTabChoose();  //重置标签的颜色
					switch (selected) {
					case TAB_CAMPUS:
						selectContent(TAB_CAMPUS,R.drawable.campus_active,COLOR_SELECT);
						break;
					case TAB_NEWS:
						selectContent(TAB_NEWS,R.drawable.news_active,COLOR_SELECT);
						break;
					case TAB_HOME:
						selectContent(TAB_HOME,R.drawable.home_active,COLOR_SELECT);
						break;
					case TAB_NOTICE:
						selectContent(TAB_NOTICE,R.drawable.notice_active,COLOR_SELECT);
						break;
					case TAB_MYCAMPUS:
						// The tabs were not reset and SELECTED is unchanged, so changeContent
						// pages back to the previous tab with its highlight intact. The callback
						// from that move sees SELECTED equal to the position and is ignored.
						if(BaseData.getUserid().startsWith("Z")){
							Toast.makeText(CoreActivity.this, "教师没有该权限！", Toast.LENGTH_SHORT).show();
							changeContent(SELECTED);
						}
						else selectContent(TAB_MYCAMPUS,R.drawable.mycampus_active,COLOR_SELECT);
						break;
					}
				}
			}
		});
	}

	/**
	 * Started for a result, which onActivityResult receives under REQUEST_CODE_SCANCODE.
	 */
	@Event(R.id.img_title_qr_code)
	private void onScanCodeClick(View view){
		Intent intent = new Intent();
		intent.setClass(this, CaptureActivity.class);
		//增加代码给intent加一个Flags
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, REQUEST_CODE_SCANCODE);
	}
	
	@Event(R.id.civ_title_avatar)
	private void intoPersonCenter(View view){
		Intent intent = new Intent();
		intent.setClass(this, PersonalCenterActivity.class);
		startActivity(intent);
	}
	
	@Event(R.id.img_title_more)
	private void onMoreClick(View view){
		Intent intent = new Intent();
		intent.setClass(this, SystemSettingActivity.class);
		startActivity(intent);
	}
	
	@Event({R.id.text_tab_campus,R.id.text_tab_news,R.id.text_tab_home,
		R.id.text_tab_notice,R.id.text_tab_mycampus})
	private void onTabChoose(View view){
		// Clicking the tab that is already lit does nothing.
		if(TEXT_R_ID[SELECTED] != view.getId()){
			//教师点“我的校园”时不切换，标签保持原样
			if(view.getId() != R.id.text_tab_mycampus || !BaseData.getUserid().startsWith("Z"))
				resetTabChoose();
			switch (view.getId()) {
			case R.id.text_tab_campus:
				selectContent(TAB_CAMPUS,R.drawable.campus_active,COLOR_SELECT);
				break;
			case R.id.text_tab_news:
				selectContent(TAB_NEWS,R.drawable.news_active,COLOR_SELECT);
				break;
			case R.id.text_tab_home:
				selectContent(TAB_HOME,R.drawable.home_active,COLOR_SELECT);
				break;
			case R.id.text_tab_notice:
				selectContent(TAB_NOTICE,R.drawable.notice_active,COLOR_SELECT);
				break;
			case R.id.text_tab_mycampus:
				// Without selectContent here, both the pager and the lit tab stay where they were.
				if(BaseData.getUserid().startsWith("Z"))
					Toast.makeText(this, "教师没有该权限！", Toast.LENGTH_SHORT).show();
				else  selectContent(TAB_MYCAMPUS,R.drawable.mycampus_active,COLOR_SELECT);
				break;
			}
		}
	}
	
	/** 重置标签选择后的初始状态*/
	private void resetTabChoose(){
		
		changeState(TAB_CAMPUS,R.drawable.campus, COLOR_UNSELECT);
		changeState(TAB_NEWS,R.drawable.news, COLOR_UNSELECT);
		changeState(TAB_HOME,R.drawable.home, COLOR_UNSELECT);
		changeState(TAB_NOTICE,R.drawable.notice, COLOR_UNSELECT);
		changeState(TAB_MYCAMPUS,R.drawable.mycampus, COLOR_UNSELECT);
	}
	
	/** 改变颜色*/
	private void changeState(int TabId,int imgResource,int stringColor){
		drawable = getResources().getDrawable(imgResource);
		// setCompoundDrawables draws with the drawable's own bounds, so they are set here to its
		// minimum size; unset bounds would leave the icon unsized.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
		TEXT_VIEWS[TabId].setCompoundDrawables(null, drawable,  null, null);
		TEXT_VIEWS[TabId].setTextColor(stringColor);
	}
	
	/**
	 * SELECTED is updated before changeContent so the page callback fired by setCurrentItem finds
	 * the index already selected and skips.
	 */
	private void selectContent(int TabId,int imgResource,int stringColor){
		changeState(TabId,imgResource,stringColor);
		SELECTED = TabId;
		changeContent(TabId);
	}
	
	/**
	 * 切换界面
	 */
	private void changeContent(int whichIsSelected){
		viewPager.setCurrentItem(whichIsSelected);
		textTitle.setText(TITLES[whichIsSelected]);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_SCANCODE:
			// data is null when the scanner returns nothing; otherwise the "result" extra is
			// toasted and the "qrcode" extra is logged.
			if(data != null){
				Toast.makeText(this, data.getStringExtra("result"), Toast.LENGTH_SHORT).show();
				Log.e("二维码扫描结果", "扫描到的二维码为："+data.getStringExtra("qrcode"));
			}
			break;
		default:
			break;
		}
	}

	/** 对外提供头像接口,用于头像改变时的图像的更改*/
	public static CircleImageView getHeadImg(){
		// Null before any CoreActivity has run initView and after onDestroy clears it.
		return imgHead;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only while it still points at this instance's view, so a newer instance's avatar
		// stays registered.
		if (imgHead == headPortrait) imgHead = null;
	}
}
