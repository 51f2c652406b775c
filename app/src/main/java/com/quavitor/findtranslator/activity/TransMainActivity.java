/*
 * Main translator screen, with four fragments sharing one container and switched by a bottom radio
 * group. The market fragment is placed at start; the others are created on their first selection
 * and added, never replaced. Each switch hides every fragment created so far and shows the chosen
 * one, so fragments keep their state between tabs.
 */
package com.quavitor.findtranslator.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.fragment.FragmentMarket;
import com.quavitor.findtranslator.fragment.FragmentMessage;
import com.quavitor.findtranslator.fragment.FragmentOrder;
import com.quavitor.findtranslator.fragment.FragmentTransPersonal;

/**
 * Main activity of translator module.
 * 
 */
public class TransMainActivity extends FragmentActivity {

	private RadioGroup rgBottomBar;
	// Fragments
	private FragmentMarket fragmentMarket;
	private FragmentOrder fragmentOrder;
	private FragmentMessage fragmentMessage;
	private FragmentTransPersonal fragmentPersonal;

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trans_main);
		initVariable();
		initView();
		setListeners();
		bindData();
		setDefaultFragment();
	}

	private void initVariable() {

	}

	private void initView() {
		rgBottomBar = (RadioGroup) findViewById(R.id.rg_tmain_bottom_bar);
	}

	private void setListeners() {
		rgBottomBar.setOnCheckedChangeListener(checkedChangeListener);
	}

	private void bindData() {
	}

	/**
	 * Storing the market fragment in its field makes a later market selection reuse it instead of
	 * adding a second copy.
	 */
	private void setDefaultFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		fragmentMarket = new FragmentMarket();
		transaction.replace(R.id.fl_tmain_body, fragmentMarket);
		transaction.commit();
	}

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// One transaction per change: hide all existing fragments, add the chosen one if it
			// does not exist yet, then show it. An id not in the switch only hides.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			hideFragment(transaction);
			switch (checkedId) {
			case R.id.rb_tmain_market:
				if (null == fragmentMarket) {
					fragmentMarket = new FragmentMarket();
					transaction.add(R.id.fl_tmain_body, fragmentMarket);
				}
				transaction.show(fragmentMarket);
				break;
			case R.id.rb_tmain_order:
				if (null == fragmentOrder) {
					fragmentOrder = new FragmentOrder();
					transaction.add(R.id.fl_tmain_body, fragmentOrder);
				}
				transaction.show(fragmentOrder);
				break;
			case R.id.rb_tmain_message:
				if (null == fragmentMessage) {
					fragmentMessage = new FragmentMessage();
					transaction.add(R.id.fl_tmain_body, fragmentMessage);
				}
				transaction.show(fragmentMessage);
				break;
			case R.id.rb_tmain_personal:
				if (null == fragmentPersonal) {
					fragmentPersonal = new FragmentTransPersonal();
					transaction.add(R.id.fl_tmain_body, fragmentPersonal);
				}
				transaction.show(fragmentPersonal);
				break;
			}
			transaction.commit();
		}
	};

	/**
	 * Null fields are fragments not yet created, so they are skipped.
	 */
	private void hideFragment(FragmentTransaction transaction) {
		if (null != fragmentMarket) {
			transaction.hide(fragmentMarket);
		}
		if (null != fragmentOrder) {
			transaction.hide(fragmentOrder);
		}
		if (null != fragmentMessage) {
			transaction.hide(fragmentMessage);
		}
		if (null != fragmentPersonal) {
			transaction.hide(fragmentPersonal);
		}
	}
}
