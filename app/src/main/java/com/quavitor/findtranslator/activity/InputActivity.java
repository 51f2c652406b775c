/*
 * Collects one line of text for a caller that started it for a result, and labels the field
 * according to the caller's requestCode. Pressing submit hands the text back under the "data" key
 * with RESULT_OK and closes the screen.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.view.HeaderView;

public class InputActivity extends Activity {
    /**
     * Decides which prompt is shown. The caller also uses it to tell which field the returned text
     * fills.
     */
    private int requestCode;
    // 视图
    private Button btnSubmit; // 提交
    private TextView tvLabel; // 标记文本
    private EditText etInput; // 输入框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);

        initVariable(); // 变量初始化
        initView(); // 视图初始化
        setListeners(); // 视图事件监听
        bindData(); // 视图数据绑定
    }

    /**
     * 功能：变量初始化
     */
    private void initVariable() {
        requestCode = getIntent().getIntExtra("requestCode", -1); // 请求码
        // -1 is the default used when no code was passed, and in that case the screen is finished.
        if (requestCode == -1) {
            finish();
        }
    }

    /**
     * 功能：视图初始化
     */
    private void initView() {
        new HeaderView(this, findViewById(R.id.id_header_title), ""); // 标题

        btnSubmit = (Button) findViewById(R.id.btn_submit);
        tvLabel = (TextView) findViewById(R.id.tv_input_label);
        etInput = (EditText) findViewById(R.id.et_input_edit);
    }

    /**
     * 功能：设置视图事件监听
     */
    private void setListeners() {
        btnSubmit.setOnClickListener(onClickListener);
    }

    /**
     * 功能：设置视图数据绑定
     */
    private void bindData() {
        // 根据请求码显示对应的输入提示
        if (requestCode == 10) {
            tvLabel.setText(R.string.nickname_input_prompt);
        } else if (requestCode == 12) {
            tvLabel.setText(R.string.age_input_prompt);
        } else if (requestCode == 16) {
            tvLabel.setText(R.string.name_input_prompt);
        } else if (requestCode == 17) {
            tvLabel.setText(R.string.idcard_input_prompt);
        } else if (requestCode == 22) {
            tvLabel.setText(R.string.experience_input_prompt);
        } else {
            tvLabel.setText(R.string.input_prompt);
        }
    }

    /**
     * 功能：视图事件监听.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit: {
                    Intent data = new Intent();
                    // Returns the text exactly as typed, even if it is empty; checking it is left
                    // to the caller.
                    data.putExtra("data", etInput.getText().toString());
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    };
}
