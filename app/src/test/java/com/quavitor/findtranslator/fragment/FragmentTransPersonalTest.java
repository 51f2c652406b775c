package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.ListView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.activity.AboutActivity;
import com.quavitor.findtranslator.activity.PasswordActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentTransPersonalTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void autoLoginBoxWritesTheSettingAndMenuOpensPasswordAndAbout() {
        Ui.login("13900000001");
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("application-configs",
                Context.MODE_PRIVATE);
        settings.edit().putBoolean("AUTO_LOGIN", true).commit();
        FragmentTransPersonal tab = new FragmentTransPersonal();
        FragmentActivity host = Ui.host(tab);

        CheckBox box = (CheckBox) tab.getView().findViewById(R.id.cb_tswitch_auto_login);
        assertTrue(box.isChecked());
        box.performClick();
        assertFalse(settings.getBoolean("AUTO_LOGIN", true));
        box.performClick();
        assertTrue(settings.getBoolean("AUTO_LOGIN", false));

        ListView menu = (ListView) tab.getView().findViewById(R.id.lv_personal_list);
        menu.performItemClick(null, 2, 2);
        assertEquals(PasswordActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        menu.performItemClick(null, 4, 4);
        assertEquals(AboutActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
