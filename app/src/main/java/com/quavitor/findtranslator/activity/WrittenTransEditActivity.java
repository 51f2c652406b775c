/*
 * Edits a written-translation order on top of TransEditBaseActivity. bindData fills topItemList
 * with five rows: source language, target language, documents, purpose and industry. Tapping a row
 * opens a picker or the upload screen under a request code, and onActivityResult writes the
 * returned value into order and refreshes the matching row. Row position, request code and list
 * index have to stay in step: position 2 uses code 3 and index 2, position 3 uses code 4 and index
 * 3, and position 4 uses code 5 and index 4.
 */
package com.quavitor.findtranslator.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.model.ListItem;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.utils.Tools;

import java.io.Serializable;
import java.util.List;

/**
 * 笔译订单编辑
 *
 *
 */
public class WrittenTransEditActivity extends TransEditBaseActivity {

    /**
     * 重写父类方法
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_written_trans_edit);

        // 变量初始化
        initVariable();

        // 控件初始化
        initView();

        // 监听器设置
        setListeners();

        // 数据绑定
        bindData();
    }

    /**
     * 重写父类方法
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with no data or a code other than RESULT_OK leave the order unchanged.
        if (data != null) {
            if (resultCode == RESULT_OK) {
                L.e(TAG, "requestCode:"+requestCode);
                switch (requestCode) {
                    case 3: // 添加文件
                        // Replaces the whole document list with the one the upload screen returns
                        // under "document".
                        order.setSrcDoc((List)data.getSerializableExtra("document"));
                        // The row only shows whether documents exist: "document" when the list is
                        // non-empty, otherwise an empty string.
                        topItemList.get(2).setContent(order.getSrcDoc().size() > 0 ? "document" : "");
                        topItemAdapter.notifyDataSetChanged();
                        break;
                    case 4: // 用途
                        // Falls back to -1 when the result has no "id" extra, and that value is
                        // then passed to Tools.getPurpose.
                        order.setPurpose(data.getIntExtra("id", -1));
                        topItemList.get(3).setContent(Tools.getPurpose(order.getPurpose()));
                        topItemAdapter.notifyDataSetChanged();
                        break;
                    case 5: // 行业
                        // Same -1 fallback as for purpose, passed to Tools.getIndustry.
                        order.setIndustry(data.getIntExtra("id", -1));
                        topItemList.get(4).setContent(Tools.getIndustry(order.getIndustry()));
                        topItemAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 变量初始化
     */
    @Override
    protected void initVariable() {
        super.initVariable();

        // Set after the base initialisation so it overrides whatever TAG the base class assigns.
        TAG = "WrittenTransEditActivity";
    }

    /**
     * 监听器设置
     */
    @Override
    protected void setListeners() {
        super.setListeners();

        // Only this screen's top list gets this handler; any other list wiring comes from
        // super.setListeners.
        lvTopItem.setOnItemClickListener(onItemClickListener);
    }

    /**
     * 数据绑定
     */
    @Override
    protected void bindData() {
        super.bindData();

        if (order != null) {
            // Pre-fills the number field from the existing order.
            etNumber.setText(String.valueOf(order.getNumber()));
        }

        // Rows are appended rather than replaced, so the fixed indices 0 to 4 used elsewhere hold
        // only if the list starts empty.
        initTopItem(topItemList);
        topItemAdapter.notifyDataSetChanged();
    }

    /**
     * ListView 顶部控件初始化
     * @param itemList
     * @return
     */
    private List<ListItem> initTopItem(List<ListItem> itemList) {
        // 源语言
        ListItem itemSrcLang = new ListItem();
        itemSrcLang.setLabel(getString(R.string.src_language));
        itemSrcLang.setContent(Tools.getLanguage(order.getSrcLang()));
        itemList.add(itemSrcLang);
        // 目标语言
        ListItem itemDesLang = new ListItem();
        itemDesLang.setLabel(getString(R.string.dest_language));
        itemDesLang.setContent(Tools.getLanguage(order.getDesLang()));
        itemList.add(itemDesLang);
        // 添加文件
        ListItem itemDoc = new ListItem();
        itemDoc.setLabel(getString(R.string.add_document));
        // Uses the same non-empty rule as the result handler, so the row looks the same before and
        // after an upload.
        itemDoc.setContent(order.getSrcDoc().size() > 0 ? "document" : "");
        itemList.add(itemDoc);
        // 用途
        ListItem itemPurpose = new ListItem();
        itemPurpose.setLabel(getString(R.string.doc_purpose));
        itemPurpose.setContent(Tools.getPurpose(order.getPurpose()));
        itemList.add(itemPurpose);
        // 行业
        ListItem itemIndustry = new ListItem();
        itemIndustry.setLabel(getString(R.string.doc_industry));
        itemIndustry.setContent(Tools.getIndustry(order.getIndustry()));
        itemList.add(itemIndustry);

        // Returns the same list it was given, now with the five rows added.
        return itemList;
    }

    /**
     * OnItemClickListener
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            switch (adapterView.getId()) {
                // Only clicks from the top list are handled; clicks from any other list fall
                // through.
                case R.id.lv_demand_top:
                    switch (position) {
                        case 0: // 源语言
                            // Positions 0 and 1 go through the base class's startActivity helper
                            // with codes 0 and 1; this class's result handler has no branch for
                            // either code.
                            startActivity(SelectListActivity.class, 0);
                            break;
                        case 1: // 目标语言
                            startActivity(SelectListActivity.class, 1);
                            break;
                        case 2: // 添加文件
                            Intent intentFile = new Intent(activity, UploadActivity.class);
                            // The current list is sent so the upload screen starts from what is
                            // already attached; it comes back under the same "document" key in
                            // onActivityResult.
                            intentFile.putExtra("document", (Serializable) order.getSrcDoc());
                            intentFile.putExtra("requestCode", 3);
                            startActivityForResult(intentFile, 3);
                            break;
                        case 3: // 用途
                            // Position 3 uses request code 4, which the result handler maps back
                            // to index 3.
                            startActivity(SelectListActivity.class, 4);
                            break;
                        case 4: // 行业
                            startActivity(SelectListActivity.class, 5);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    };
}
