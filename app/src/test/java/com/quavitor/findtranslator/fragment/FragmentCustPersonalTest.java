/*
 * Checks that the personal tab's auto-login checkbox takes its first state from the AUTO_LOGIN
 * preference and writes the new value back on every tap, in both directions.
 */
package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentCustPersonalTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void autoLoginCheckBoxWritesTheSettingEitherWay() {
        Ui.login("13800000001");
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("application-configs",
                Context.MODE_PRIVATE);
        // The setting is written before the tab is hosted, since the box is expected to show it as
        // soon as the tab is built.
        settings.edit().putBoolean("AUTO_LOGIN", true).commit();
        FragmentCustPersonal tab = new FragmentCustPersonal();
        Ui.host(tab);

        CheckBox box = (CheckBox) tab.getView().findViewById(R.id.cb_cswitch_auto_login);
        assertTrue(box.isChecked());
        box.performClick();
        // Each read passes the opposite default. The assertion therefore holds only if the tap
        // wrote the key, not merely because the key is absent.
        assertFalse(settings.getBoolean("AUTO_LOGIN", true));
        box.performClick();
        assertTrue(settings.getBoolean("AUTO_LOGIN", false));
    }
}
