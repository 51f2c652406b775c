/*
 * Starts the blacklist screen with no login or back end, and checks that its header shows the
 * blacklist string resource.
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
public class BlacklistActivityTest {

    @Test
    public void opensWithItsTitle() {
        BlacklistActivity screen = Ui.start(BlacklistActivity.class);
        TextView title = (TextView) screen.findViewById(R.id.tv_header_title);
        assertEquals(screen.getString(R.string.common_blacklist), title.getText().toString());
    }
}
