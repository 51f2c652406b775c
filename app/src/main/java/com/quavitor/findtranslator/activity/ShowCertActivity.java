/*
 * Lists five fixed certificate rows and fills them from a serialized list of Document objects
 * passed under the data extra. initVariable removes the first document, so the remaining documents
 * line up with the rows by index. initCertItem then copies URLs into the rows and bindData copies
 * names, each stopping at whichever list is shorter. Tapping a row opens DisplayPictureActivity
 * with that document's URL when it has one.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.ShowCertAdapter;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class ShowCertActivity extends Activity {
	private Activity activity;

	private ListView lvCert;

	private ShowCertAdapter certAdapter;
	private List<ListItem> someCert;
	private List<Document> documents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_cert);

		initVariable();
		initView();
		setListeners();
		bindData();
	}
	
	private void initVariable() {
		activity = this;
		
		// Null when the extra is absent; every later use checks for null, and the rows then keep
		// empty content and no URL.
		documents = (List<Document>) getIntent().getSerializableExtra("data");
		// the first document is dropped before the certificates are shown
		if(null!=documents&&1<=documents.size()){
			// The removal changes this list itself, so the click handler's indexes also skip that
			// first entry.
			documents.remove(0);
		}
		
		someCert = new ArrayList<ListItem>();
		// initCertItem appends to someCert and returns the same list, so the adapter holds
		// someCert; bindData later edits those items in place and calls notifyDataSetChanged.
		certAdapter = new ShowCertAdapter(activity, initCertItem(someCert));
	}

	private void initView() {
		lvCert = (ListView) findViewById(R.id.lv_certificate);

		new HeaderView(this, findViewById(R.id.id_header_title));
	}
	
	private void setListeners() {
		lvCert.setOnItemClickListener(onItemClickListener);
	}
	
	private void bindData() {
		lvCert.setAdapter(certAdapter);
		if (null != documents) {
			for (int i = 0; i < documents.size(); i++) {
				// More than five documents leave the extra names unused, because only five rows
				// exist.
				if(i < someCert.size()) {
					someCert.get(i).setContent(documents.get(i).getName());
				}
			}
			certAdapter.notifyDataSetChanged();
		}
	}

	private List<ListItem> initCertItem(List<ListItem> list) {
		ListItem highCert = new ListItem();
		highCert.setLabel(getString(R.string.high_certification));
		highCert.setContent("");
		list.add(highCert);

		ListItem secondCert = new ListItem();
		secondCert.setLabel(getString(R.string.second_certification));
		secondCert.setContent("");
		list.add(secondCert);

		ListItem thirdCert = new ListItem();
		thirdCert.setLabel(getString(R.string.third_certification));
		thirdCert.setContent("");
		list.add(thirdCert);

		ListItem fourthCert = new ListItem();
		fourthCert.setLabel(getString(R.string.fourth_certification));
		fourthCert.setContent("");
		list.add(fourthCert);

		ListItem fifthCert = new ListItem();
		fifthCert.setLabel(getString(R.string.fifth_certification));
		fifthCert.setContent("");
		list.add(fifthCert);

		if(null!=documents){
			// Copies URLs into min(5, documents.size()) rows. For example, 3 documents fill rows 0 to 2
			// and leave rows 3 and 4 without a URL.
			int size = list.size()>=documents.size()?documents.size(): list.size();
			for (int i = 0; i < size; i++) {
				list.get(i).setUrl(documents.get(i).getUrl());
			}
		}

		return list;
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position,  long id) {
			// With three documents after the removal, rows 3 and 4 fail the position check and do
			// nothing; a document whose URL is empty is ignored too.
			if(null != documents && position<=documents.size() - 1 && !TextUtils.isEmpty(documents.get(position).getUrl())) {
				Intent intent = new Intent(activity, DisplayPictureActivity.class);
				intent.putExtra("photo", documents.get(position).getUrl());
				startActivity(intent);
			}
		}
	};
}
