/*
 * Starts the about screen with Robolectric and checks the header title and the version line. The
 * version line is compared as one full string, so any change to its format or to the manifest
 * version breaks this test.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheAppNameAndTheManifestVersion() {
        AboutActivity screen = Ui.start(AboutActivity.class);
        assertEquals("关于", ((TextView) screen.findViewById(R.id.tv_header_title)).getText().toString());
        assertEquals("找翻译 版本 1.0", ((TextView) screen.findViewById(R.id.tv_about_version)).getText().toString());
    }
}
