/*
 * Builds the written-translation demand form. After the base setup, bindData places five rows in
 * topItemList: source language, target language, document, purpose and industry. Tapping a row
 * opens a picker or the upload screen, and each result returns through onActivityResult. That
 * method stores the choice on order and rewrites the matching row by its fixed index. The row
 * order in initTopItem, the click positions and the indices used on return must therefore stay in
 * step.
 */
package com.quavitor.findtranslator.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.activity.SelectListActivity;
import com.quavitor.findtranslator.activity.UploadActivity;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.utils.Tools;

import java.io.Serializable;
import java.util.List;

public class FragmentDemandWrittenTrans extends FragmentDemandBase
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(
				R.layout.fragment_demand_written_trans, container, false);
		// The calls run in this order because setListeners and bindData work on the views that
		// initView looks up.
		initVariable();
		initView(view);
		setListeners();
		bindData();
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int result, Intent data)
	{
		super.onActivityResult(requestCode, result, data);
		// Only RESULT_OK is handled, after the base class has seen the result. A cancelled screen
		// leaves order and the rows unchanged.
		if (result == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
			case 3: // Add document
				// The upload screen returns the whole document list. The row shows the text
				// document when the list has at least one entry and is blank when it is empty: 2
				// files give document, 0 give an empty string.
				order.setSrcDoc((List) data.getSerializableExtra("document"));
				topItemList.get(2).setContent(order.getSrcDoc().size() > 0? "document":"");
				topItemAdapter.notifyDataSetChanged();
				break;
			case 4: // Document purpose
				// A missing id extra yields -1, which is stored and passed to the lookup as it is.
				order.setPurpose(data.getIntExtra("id", -1));
				topItemList.get(3).setContent(Tools.getPurpose(order.getPurpose()));
				topItemAdapter.notifyDataSetChanged();
				break;
			case 5: // Document industry
				order.setIndustry(data.getIntExtra("id", -1));
				topItemList.get(4).setContent(Tools.getIndustry(order.getIndustry()));
				topItemAdapter.notifyDataSetChanged();
				break;
			case 6: // Translator level
				order.setTranslatorLevel(data.getIntExtra("id", -1));
				// Translator level is not one of the five rows, so it writes to tvLevel directly
				// and needs no adapter refresh.
				tvLevel.setText(Tools.getTranslatorLevel(order.getTranslatorLevel()));
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void initVariable()
	{
		super.initVariable();
		TAG = "FragmentDemandTelTrans";
		// Runs after the base initialization, so type 0 is the value left on order for this form.
		order.setType(0);
	}

	@Override
	protected void initView(View view)
	{
		super.initView(view);
	}
	
	@Override
	protected void setListeners()
	{
		super.setListeners();
		// The listener below turns click positions into row choices, so it depends on the rows
		// that bindData adds.
		lvTopItem.setOnItemClickListener(onItemClickListener);
	}
	
	@Override
	protected void bindData()
	{
		super.bindData();
		// Appends the five default rows, which indices 0 to 4 elsewhere in this class refer to.
		// The method returns the same list it was given, so its result can be ignored.
		initTopItem(topItemList);
		topItemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Item Click Listener 
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
		{
			// Only clicks on the top list are handled, and position follows the row order of
			// initTopItem.
			switch (parent.getId())
			{
			case R.id.lv_demand_top:
				switch (position)
				{
				case 0: // Source language
					// Codes 4 and 5 below have matching cases in onActivityResult. Codes 0 and 1
					// have no case there.
					startActivity(SelectListActivity.class, 0);
					break;
				case 1: // Dest language
					startActivity(SelectListActivity.class, 1);
					break;
				case 2: // Add document
				{
					// The current documents go out under the same document key that the result is
					// read from. Code 3 goes both in the extra and in the request, so the reply
					// lands in case 3.
					Intent intent = new Intent(activity, UploadActivity.class);
					intent.putExtra("document", (Serializable)order.getSrcDoc());
					intent.putExtra("requestCode", 3);
					startActivityForResult(intent, 3);
					break;
				}
				case 3: // Document Purpose
					startActivity(SelectListActivity.class, 4);
					break;
				case 4: // Document Industry
					startActivity(SelectListActivity.class, 5);
					break;
				default:
					break;
				}
				break;
			}
		}
	};
	
	/**
	 * Initialize top item list: source language, dest language, document,
	 * document purpose, document industry
	 */
	private List<ListItem> initTopItem(List<ListItem> itemList)
	{
		ListItem languageSrc = new ListItem();
		languageSrc.setLabel(getString(R.string.src_language));
		languageSrc.setContent(getString(R.string.common_chinese));
		itemList.add(languageSrc);
		
		ListItem languageDest = new ListItem();
		languageDest.setLabel(getString(R.string.dest_language));
		languageDest.setContent(getString(R.string.common_english));
		itemList.add(languageDest);
		
		ListItem addDocument = new ListItem();
		addDocument.setLabel(getString(R.string.add_document));
		addDocument.setContent("");
		itemList.add(addDocument);
		
		ListItem document_purpose = new ListItem();
		document_purpose.setLabel(getString(R.string.doc_purpose));
		// The default is the first entry of the app-wide purpose list, so that list must not be
		// empty or get(0) throws. The industry row below follows the same rule.
		document_purpose.setContent(App.getInstance().getPurposeList().get(0).getLabel());
		itemList.add(document_purpose);
		
		ListItem document_industry = new ListItem();
		document_industry.setLabel(getString(R.string.doc_industry));
		document_industry.setContent(App.getInstance().getIndustryList().get(0).getLabel());
		itemList.add(document_industry);
		
		return itemList;
	}
}
