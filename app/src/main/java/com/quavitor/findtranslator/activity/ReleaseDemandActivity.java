/*
 * Collects a new demand on three swipeable pages, one fragment per demand kind, under a tab strip
 * that stays in step with the pager. onCreate runs initVariable, initView, setListeners and
 * bindData in that order: the fragments, titles and adapter must exist, and the views must be
 * found, before the adapter and strip are wired. The fragment list and the title list are filled
 * in the same order, so index i in one matches index i in the other.
 */
package com.quavitor.findtranslator.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.FragmentAdapter;
import com.quavitor.findtranslator.fragment.FragmentDemandSiteTrans;
import com.quavitor.findtranslator.fragment.FragmentDemandTelTrans;
import com.quavitor.findtranslator.fragment.FragmentDemandWrittenTrans;
import com.quavitor.findtranslator.view.HeaderView;
import com.quavitor.findtranslator.view.SyncHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布需求
 */
public class ReleaseDemandActivity extends FragmentActivity {

	private ViewPager vpContent;
	private RelativeLayout rlNav;
	private SyncHorizontalScrollView mHsv;
	private RadioGroup rgNavContent;
	private ImageView ivNavIndicator;
	private ImageView ivNavLeft;
	private ImageView ivNavRight;
	
	private List<Fragment> fragmentList;
	private FragmentAdapter fragmentAdapter;
	private List<String> titleList;
	/**
	 * Kept in fields as well as in fragmentList, but this class uses them only through the list.
	 */
	private FragmentDemandWrittenTrans demandWrittenTrans;// 笔译
	private FragmentDemandTelTrans demandTelTrans;// 电话翻译
	private FragmentDemandSiteTrans demandSiteTrans;// 现场翻译

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_release_demand);

		initVariable();
		initView();
		setListeners();
		bindData();
	}

	private void initVariable() {
		fragmentList = new ArrayList<Fragment>();
		titleList = new ArrayList<String>();		
		
		demandWrittenTrans = new FragmentDemandWrittenTrans();
		demandTelTrans = new FragmentDemandTelTrans();
		demandSiteTrans = new FragmentDemandSiteTrans();
		
		fragmentList.add(demandWrittenTrans);
		fragmentList.add(demandTelTrans);
		fragmentList.add(demandSiteTrans);
		titleList.add(getString(R.string.written_translation_order));
		titleList.add(getString(R.string.tel_translation_order));
		titleList.add(getString(R.string.site_translation_order));
		
		// Takes both lists, so the page count and tab titles come from the three entries added
		// above.
		fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),
				fragmentList, titleList);
	}

	private void initView() {
		vpContent = (ViewPager) findViewById(R.id.vp_demand_body);
		rlNav = (RelativeLayout) findViewById(R.id.id_demand_title_tab);
		mHsv = (SyncHorizontalScrollView) rlNav.findViewById(R.id.mHsv);
		rgNavContent = (RadioGroup) rlNav.findViewById(R.id.rg_nav_content);
		ivNavIndicator = (ImageView) rlNav.findViewById(R.id.iv_nav_indicator);
		ivNavLeft = (ImageView) rlNav.findViewById(R.id.iv_nav_left);
		ivNavRight = (ImageView) rlNav.findViewById(R.id.iv_nav_right);
		new HeaderView(this, findViewById(R.id.id_header_title), R.string.release_demand);
	}

	private void setListeners() {		
		vpContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Clicks the radio button at the new page's index so the tab strip follows swipes;
				// the count check skips pages that have no matching button.
				if (rgNavContent != null
						&& rgNavContent.getChildCount() > position) {
					((RadioButton) rgNavContent.getChildAt(position))
							.performClick();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	private void bindData() {		
		vpContent.setAdapter(fragmentAdapter);
		vpContent.setCurrentItem(0);
		// Passes the pager, tab group, titles and arrow and indicator images to the scroll view,
		// so it needs the adapter already set and every view already looked up.
		mHsv.setSomeParam(vpContent, rgNavContent, titleList, ivNavLeft,
				ivNavRight, ivNavIndicator, this);
	}	
}
