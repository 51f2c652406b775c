package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.activity.TransDetailActivity;
import com.quavitor.findtranslator.utils.GsoapUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentMyTransTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void listOpenAndDelete() throws Exception {
        Ui.login("13800000001");
        App app = App.getInstance();
        for (String id : new String[] {"T10002", "T10003"}) {
            GsoapUtils.call(app, "addMyTranslator", new String[] {"token", "translatorid"},
                    Arrays.<Object>asList(app.getUserLogin(app).getToken(), id));
        }
        FragmentActivity host = FragmentTransSearchTest.host(new FragmentMyTrans());
        GridView grid = (GridView) host.findViewById(R.id.gridview);
        Ui.waitFor(() -> grid.getChildCount() == 2);
        assertEquals("姓名：王强", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_grid_item_name)).getText().toString());
        shadowOf(grid).performItemClick(1);
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(TransDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("T10002", detail.getStringExtra("translatorid"));

        longPress(grid.getChildAt(0));
        // the long press opens the menu only, not the detail screen as well
        assertNull(shadowOf(host).getNextStartedActivity());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"T10002\"]", backEnd.server.user("13800000001").getJSONArray("mytranslators").toString());
    }

    /** Presses the view with a finger and holds it past the long-press timeout before lifting. */
    static void longPress(View item) {
        View grid = (View) item.getParent();
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
