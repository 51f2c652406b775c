/*
 * Shows one selectable list, chosen by the integer requestCode extra, and returns the tapped row
 * to the caller through setResult. initVariable builds the rows from lists held by App, from
 * Tools.getCitySubList or from the fixed lists built here, can prepend an all entry, and wraps the
 * rows in a LabelAdapter. initView and setListener then set up the header, and bindData attaches
 * the adapter. The position passed to onListItemClick indexes straight into listResource, so the
 * adapter and that list must keep the same order.
 */
package com.quavitor.findtranslator.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.LabelAdapter;
import com.quavitor.findtranslator.database.Resource;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class SelectListActivity extends ListActivity {
	private HeaderView header;

	/**
	 * Read once from the launching intent; it decides which rows are built, whether the header
	 * gets the level button, and whether a tap returns the label or the resid.
	 */
	private int requestCode;
	private LabelAdapter labelAdapter;
	/**
	 * Rows in display order; onListItemClick looks up the tapped Resource by position here, so
	 * this must stay the same list that labelAdapter shows.
	 */
	private List<Resource> listResource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_list);

		// initVariable must run first because it creates labelAdapter for bindData, and initView
		// must come before setListener, which attaches the listener to the header that initView
		// creates.
		initVariable();
		initView();
		setListener();
		bindData();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent resultIntent = new Intent();
		// the sex list returns its label, all other lists return the resource id
		if (requestCode == 11) {
			resultIntent.putExtra("data", listResource.get(position).getLabel());
		} else {
			resultIntent.putExtra("id", listResource.get(position).getResid());
		}
		// With isAddAll set, a tap on position 0 returns resid -2, or for code 11 the all label.
		setResult(RESULT_OK, resultIntent);
		this.finish();
	}

	private void initVariable() {
		// Defaults to 0, the language list, when the caller passes no requestCode extra.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		// Only codes 28 and 29 use initial, as the argument to Tools.getCitySubList.
		int initial = getIntent().getIntExtra("initial", 0);
		boolean isAddAll = getIntent().getBooleanExtra("isAddAll", false);

		// Codes 0 and 1 share the language list and codes 7 to 9 share the evaluation list; a code
		// with no case leaves listResource null.
		switch (requestCode) {
		case 0:
		case 1:
			listResource = App.getInstance().getLanguageList();
			break;
		case 2:
			listResource = initSiteType();
			break;
		case 4:
			listResource = App.getInstance().getPurposeList();
			break;
		case 5:
			listResource = App.getInstance().getIndustryList();
			break;
		case 6:
			listResource = initTranslatorLevel();
			break;
		case 7:
		case 8:
		case 9:
			listResource = initEvaluation();
			break;
		case 11:
			listResource = initSex();
			break;
		case 18:
			listResource = initOrderType();
			break;
		case 23:
			listResource = App.getInstance().getCityList();
			break;
		case 25:
			listResource = App.getInstance().getBankList();
			break;
		case 28:
			listResource = Tools.getCitySubList(initial);
			break;
		case 29:
			listResource = Tools.getCitySubList(initial);
			break;
		case 30:
			listResource = initTranslatorLevel();
			break;
		}
		// Covers codes with no case and any source that returns null, so the adapter and the later
		// lookups by position get a list, possibly empty.
		if (listResource == null) {
			listResource = new ArrayList<Resource>();
		}
		
		// For example, a three-row language list becomes four rows: the all entry with resid -2 at
		// position 0, then the languages at positions 1 to 3; the source list itself is not
		// changed by this step.
		if (isAddAll) {
			Resource resourceAll = new Resource();
			resourceAll.setResid(-2);
			resourceAll.setLabel(getString(R.string.common_all));
			List<Resource> listResourceAll = new ArrayList<Resource>();
			listResourceAll.add(resourceAll);
			listResourceAll.addAll(listResource);
			
			listResource = listResourceAll;
		}

		labelAdapter = new LabelAdapter(this, listResource);
	}

	private void initView() {
		// Codes 6 and 30 both show translator levels, and only they get the HeaderView with the
		// level_introduction text and the onHeaderSubmit listener.
		if(30 == requestCode || 6 == requestCode) {
			header = new HeaderView(this, findViewById(R.id.id_header_title), "" ,getString(R.string.level_introduction));
		} else {
			header = new HeaderView(this, findViewById(R.id.id_header_title));
		}
	}

	private void setListener() {
		if(30 == requestCode || 6 == requestCode) {
			header.setOnHeaderSubmit(onHeaderSubmit);
		}
	}

	private void bindData() {
		setListAdapter(labelAdapter);
	}

	private List<Resource> initOrderType() {
		// Each init method also writes the listResource field while building; the caller then
		// assigns the returned list to that same field.
		listResource = new ArrayList<Resource>();
		Resource resource0 = new Resource();
		resource0.setResid(0);
		resource0.setLabel("笔译");
		listResource.add(resource0);

		Resource resource1 = new Resource();
		resource1.setResid(1);
		resource1.setLabel("电话多方口译");
		listResource.add(resource1);

		Resource resource2 = new Resource();
		resource2.setResid(2);
		resource2.setLabel("现场同声传译");
		listResource.add(resource2);

		Resource resource3 = new Resource();
		resource3.setResid(3);
		resource3.setLabel("现场陪同翻译");
		listResource.add(resource3);

		Resource resource4 = new Resource();
		resource4.setResid(4);
		resource4.setLabel("现场交替传译");
		listResource.add(resource4);

		return listResource;
	}

	private List<Resource> initSiteType() {
		listResource = new ArrayList<Resource>();

		Resource resource2 = new Resource();
		resource2.setResid(2);
		resource2.setLabel("现场同声传译");
		listResource.add(resource2);

		Resource resource3 = new Resource();
		resource3.setResid(3);
		resource3.setLabel("现场陪同翻译");
		listResource.add(resource3);

		Resource resource4 = new Resource();
		resource4.setResid(4);
		resource4.setLabel("现场交替传译");
		listResource.add(resource4);

		return listResource;
	}

	private List<Resource> initTranslatorLevel() {
		listResource = new ArrayList<Resource>();

		Resource resource0 = new Resource();
		resource0.setResid(0);
		resource0.setLabel("普通");
		listResource.add(resource0);

		Resource resource1 = new Resource();
		resource1.setResid(1);
		resource1.setLabel("中级");
		listResource.add(resource1);

		Resource resource2 = new Resource();
		resource2.setResid(2);
		resource2.setLabel("高级");
		listResource.add(resource2);

		Resource resource3 = new Resource();
		resource3.setResid(3);
		resource3.setLabel("资深");
		listResource.add(resource3);

		return listResource;
	}

	private List<Resource> initEvaluation() {
		// Rows run from resid 4 down to 0, so position 0 returns id 4 and position 4 returns id 0.
		listResource = new ArrayList<Resource>();

		Resource excellent = new Resource();
		excellent.setResid(4);
		excellent.setLabel("优秀");
		listResource.add(excellent);

		Resource good = new Resource();
		good.setResid(3);
		good.setLabel("良好");
		listResource.add(good);

		Resource common = new Resource();
		common.setResid(2);
		common.setLabel("一般");
		listResource.add(common);

		Resource bad = new Resource();
		bad.setResid(1);
		bad.setLabel("差");
		listResource.add(bad);

		Resource worst = new Resource();
		worst.setResid(0);
		worst.setLabel("极差");
		listResource.add(worst);

		return listResource;
	}

	private List<Resource> initSex() {
		// Ids 0 and 1 are set, but code 11 returns the label, so only the label strings reach the
		// caller.
		listResource = new ArrayList<Resource>();
		Resource resource0 = new Resource();
		resource0.setResid(0);
		resource0.setLabel("男");
		listResource.add(resource0);

		Resource resource1 = new Resource();
		resource1.setResid(1);
		resource1.setLabel("女");
		listResource.add(resource1);

		return listResource;
	}
	/**
	 * Each level list opens its own URL resource. setClassName pins the intent to the stock
	 * browser activity where it is installed; elsewhere the system chooses a browser.
	 */
	private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {
		
		@Override
		public void onSumit(View view) {
			if (30 == requestCode) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_translator_level)));
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				// resolveActivity returns null when no installed activity matches the explicit
				// component, and clearing the component turns the intent back into a plain
				// ACTION_VIEW.
				if (getPackageManager().resolveActivity(intent, 0) == null) {
					intent.setComponent(null);
				}
				startActivity(intent);
			} else if (6 == requestCode) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_level_introdution)));
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				if (getPackageManager().resolveActivity(intent, 0) == null) {
					intent.setComponent(null);
				}
				startActivity(intent);
			}
		}
	};
}
