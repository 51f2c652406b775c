package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubConversationListActivtiyTest {

    @Test
    public void opensWithTheTitleOfItsType() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("rong://com.quavitor.findtranslator/subconversationlist?type=private"));
        // Resolution goes through the package manager, so this fails as soon as the manifest's
        // intent filter stops matching the link's scheme, host or path.
        assertEquals(SubConversationListActivtiy.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        SubConversationListActivtiy screen = Ui.start(SubConversationListActivtiy.class, intent);
        assertEquals("聚合单聊", ((TextView) screen.findViewById(R.id.tv_header_title)).getText().toString());
    }
}
