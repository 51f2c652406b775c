/*
 * Lists the documents passed in the launching intent's "documents" extra. onCreate runs its setup
 * in a fixed order: the list and adapter, then the header, then an empty listener step, and last
 * the adapter is attached to the ListActivity's list.
 */
package com.quavitor.findtranslator.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.adapter.DownloadAdapter;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.view.HeaderView;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：文件列表
 */
public class DownloadActivity extends ListActivity {

    private List<Document> documents;


    private DownloadAdapter downloadAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        initVariable();
        initView();
        setListener();
        bindData();
    }

    private void initVariable() {

        documents = (List<Document>) getIntent().getSerializableExtra("documents");
        // A missing extra falls back to an empty list, so the adapter never gets null and the
        // screen shows no rows.
        if (documents == null) {
            documents = new ArrayList<Document>();
        }
        downloadAdapter = new DownloadAdapter(this, documents);
    }

    private void initView() {
        new HeaderView(this, findViewById(R.id.id_header_title), R.string.common_downlaod);
    }

    private void setListener() {

    }

    private void bindData() {

        setListAdapter(downloadAdapter);
    }

}
