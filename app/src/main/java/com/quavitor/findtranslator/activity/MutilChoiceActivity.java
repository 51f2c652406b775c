/*
 * Shows a checkable list of languages (requestCode 19) or industries (requestCode 20), pre-checks
 * the ids passed in the comma-separated "data" extra, and returns the checked ids in the same
 * form. onCreate must call initVariable before the other setup steps, because initVariable creates
 * the adapter that bindData attaches. initVariable also sets up listResource, checkids,
 * checkNumber and hasChinese. onListItemClick then keeps that state in step with the adapter's
 * shared selection map, keyed by row position. The header's finish action joins checkids into a
 * string and ends the activity with RESULT_OK.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.MutilChoiceAdapter;
import com.quavitor.findtranslator.database.Resource;
import com.quavitor.findtranslator.utils.T;
import com.quavitor.findtranslator.utils.Tools;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class MutilChoiceActivity extends ListActivity {
	
	private Activity activity;
	private HeaderView header;
	
	private MutilChoiceAdapter choiceAdapter;
	private List<Resource> listResource;
	
	private int requestCode;
	private int checkNumber;
	private boolean hasChinese;
	private List<Integer> checkids;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_list);
		
		initVariable();
		initView();
		setListener();
		bindData();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		MutilChoiceAdapter.ViewHolder holder = (MutilChoiceAdapter.ViewHolder) v.getTag();
		if (holder.cbCheck.isChecked()) { // 取消选择
			checkNumber--;
			// Passing an Integer selects remove(Object), so the id value is removed rather than
			// the element at that index.
			checkids.remove(Integer.valueOf(listResource.get(position).getResid()));
			// 61 is the resource id of Chinese
			if (requestCode == 19
					&& listResource.get(position).getResid() == 61) {
				hasChinese = false;
			}
		} else { // 选择
			if(requestCode == 19){
				if (listResource.get(position).getResid() == 61) {
					hasChinese = true;
				} else {
					if (hasChinese && checkNumber > 2) {
						T.showShort(activity, R.string.most_two_languages);
						return;
					}
					if (!hasChinese && checkNumber > 1) {
						T.showShort(activity, R.string.most_two_languages);
						return;
					}
				}				
			} else if (requestCode == 20) {
				if (checkNumber > 3) {
					T.showShort(activity, R.string.most_four_industry);
					return;
				}
			}
			checkNumber++;
			checkids.add(Integer.valueOf(listResource.get(position).getResid()));
		}
		holder.cbCheck.toggle();
		// The new checkbox state is stored by list position so the adapter redraws the row with
		// the right check.
		MutilChoiceAdapter.getIsSelected().put(position, holder.cbCheck.isChecked());
	}

	private void initVariable() {
		activity = this;
		
		checkNumber = 0; // 开始选中数目为0
		hasChinese = false; // 除中文外最多只能选中两种其他语言
		checkids = new ArrayList<Integer>();
		
		// Any other code, including the default 0, leaves listResource null, and it is then
		// replaced by an empty list below.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		
		String preselectedIds = getIntent().getStringExtra("data");
		switch (requestCode) {
		case 19: // languages
			listResource = App.getInstance().getLanguageList();
			break;
		case 20: // industries
			listResource = App.getInstance().getIndustryList();
			break;
		default:
			break;
		}
		if (listResource == null) {
			listResource = new ArrayList<Resource>();
		}
		choiceAdapter = new MutilChoiceAdapter(this, listResource);
		
		if (!TextUtils.isEmpty(preselectedIds)) {
			// Each entry must be an integer, since Integer.parseInt throws on anything else.
			// checkNumber counts every entry, even ids that match no row.
			String[] arr = preselectedIds.split(",");
			checkNumber = arr.length;
			if (requestCode == 19) {
				for (int i = 0; i < arr.length; i++) {
					int languageId = Integer.parseInt(arr[i]);
					checkids.add(languageId);
					if (languageId == 61) {
						hasChinese = true;
					}
					// A result of -1 means the id has no row, so nothing is pre-checked for it,
					// though the id stays in checkids.
					int index = Tools.indexLanguage(languageId);
					if (index != -1) {
						MutilChoiceAdapter.getIsSelected().put(index, true);
					}
				}
			} else if (requestCode == 20) {
				for (int i = 0; i < arr.length; i++) {
					int industryId = Integer.parseInt(arr[i]);
					checkids.add(industryId);
					int index = Tools.indexIndustry(industryId);
					if (index != -1) {
						MutilChoiceAdapter.getIsSelected().put(index, true);
					}
				}
			}
			choiceAdapter.notifyDataSetChanged();
		}
	}
	
	private void initView() {
		header = new HeaderView(this, findViewById(R.id.id_header_title), "", R.string.common_finish);
	}

	private void setListener() {
		header.setOnHeaderSubmit(onHeaderSubmit);
	}

	private void bindData() {
		setListAdapter(choiceAdapter);
	}
	
	
	
	private HeaderView.OnHeaderSubmit onHeaderSubmit = new HeaderView.OnHeaderSubmit() {
		@Override
		public void onSumit(View v) {
			Intent resultIntent = new Intent();
			StringBuffer sb = new StringBuffer();
			// Ids are joined in the order they were checked, e.g. [61, 3] gives "61,3", and an
			// empty list gives an empty string.
			for (int i = 0; i < checkids.size(); i++) {
				sb.append(checkids.get(i));
				if (i != checkids.size() - 1) {
					sb.append(",");
				}
			}
			resultIntent.putExtra("data", sb.toString());
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	};
}
