/*
 * Hosts four translator-related child fragments in a ViewPager under a horizontally scrolling
 * radio-button tab bar. onCreateView builds the fragments and their titles in matching order,
 * finds the views, and wires page changes to tab clicks. It then sets the adapter and hands the
 * pager, tabs, titles and arrow images to SyncHorizontalScrollView.setSomeParam.
 */
package com.quavitor.findtranslator.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.FragmentAdapter;
import com.quavitor.findtranslator.view.SyncHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransInfo extends Fragment {
   
   /**
    * fragmentList and titleList run in parallel: entry i of each describes the same page, and the
    * order of the adds sets the tab order.
    */
   private List<Fragment> fragmentList;
   private List<String> titleList;
   private FragmentAdapter fragmentAdapter;
   
   private RelativeLayout rlNav;
   private SyncHorizontalScrollView mHsv;
   private RadioGroup rgNavContent;
   private ImageView ivNavLeft;
   private ImageView ivNavRight;
   private ImageView ivNavIndicator;
   private ViewPager vpContent;
   
   private FragmentTransDefault transDefault;
   private FragmentTransRecords transRecords;
   private FragmentMyTrans myTrans;
   private FragmentTransSearch transSearch;
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_translator, container, false);
      initVariable();
      initView(view);
      setListeners();
      bindData();
      return view;
   }
   
   private void initVariable() {
      fragmentList = new ArrayList<Fragment>();
      titleList = new ArrayList<String>();
      transDefault = new FragmentTransDefault();
      transRecords = new FragmentTransRecords();
      myTrans = new FragmentMyTrans();
      transSearch = new FragmentTransSearch();
      fragmentList.add(transDefault);
      fragmentList.add(transRecords);
      fragmentList.add(myTrans);
      fragmentList.add(transSearch);
      titleList.add(getString(R.string.default_translator));
      titleList.add(getString(R.string.translator_records));
      titleList.add(getString(R.string.my_translator));
      titleList.add(getString(R.string.search_translator));
      // The child fragment manager is used because these pages are nested inside this fragment
      // rather than in the activity.
      fragmentAdapter = new FragmentAdapter(getChildFragmentManager(), fragmentList, titleList);
   }
   
   private void initView(View view) {
      vpContent = (ViewPager) view.findViewById(R.id.vp_translator_body);
      rlNav = (RelativeLayout) view.findViewById(R.id.id_translator_title_tab);
      mHsv = (SyncHorizontalScrollView) rlNav.findViewById(R.id.mHsv);
      rgNavContent = (RadioGroup) rlNav.findViewById(R.id.rg_nav_content);
      ivNavIndicator = (ImageView) rlNav.findViewById(R.id.iv_nav_indicator);
      ivNavLeft = (ImageView) rlNav.findViewById(R.id.iv_nav_left);
      ivNavRight = (ImageView) rlNav.findViewById(R.id.iv_nav_right);
   }
   
   private void setListeners() {
      vpContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
         @Override
         public void onPageScrollStateChanged(int state) {}
         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

         @Override
         public void onPageSelected(int position) {
            // The bounds check skips pages that have no matching radio button. performClick then
            // marks the tab at the same index, so the tab bar follows a swipe, e.g. swiping to
            // page 2 clicks the third button.
            if(rgNavContent != null && rgNavContent.getChildCount() > position) {
               rgNavContent.getChildAt(position).performClick();
            }
         }
      });
   }

   private void bindData() {
      vpContent.setAdapter(fragmentAdapter);
      vpContent.setCurrentItem(0);
      // Called after setAdapter. It receives the same titleList that the adapter uses, so tab
      // labels and pages share one order.
      mHsv.setSomeParam(vpContent, rgNavContent, titleList, ivNavLeft, ivNavRight, ivNavIndicator, getActivity());
   }
}
