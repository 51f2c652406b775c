/*
 * Shows the about screen: a header titled with the about string and one line that combines the app
 * name with the version name read through AppUtils.
 */
package com.quavitor.findtranslator.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.utils.AppUtils;
import com.quavitor.findtranslator.utils.L;
import com.quavitor.findtranslator.view.HeaderView;

/**
 * 关于：应用名称和版本
 */
public class AboutActivity extends Activity {
    private final String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        new HeaderView(this, findViewById(R.id.id_header_title), R.string.common_about);

        // Starts empty, so if the version name cannot be read the line still appears, only with an
        // empty version.
        String version = "";
        try {
            version = AppUtils.getVersionName(this);
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, "Version name not found.");
        }
        TextView tvVersion = (TextView) findViewById(R.id.tv_about_version);
        // about_version is a format string that takes the app name as its first argument and the
        // version as its second.
        tvVersion.setText(getString(R.string.about_version, getString(R.string.app_name), version));
    }
}
