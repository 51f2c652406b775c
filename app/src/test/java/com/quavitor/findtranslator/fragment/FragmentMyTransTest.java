/*
 * Saves two translators to one account through the server, then checks the saved-translators grid.
 * The grid must show both, open the detail screen on a tap, and delete one through the long-press
 * menu. The deletion must change both the server record and the grid.
 */
package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.activity.TransDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentMyTransTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void listOpenAndDelete() throws Exception {
        String token = Ui.token("13800000001");
        for (String id : new String[] {"T10002", "T10003"}) {
            // The two translators are saved in this order, and the checks below show the grid
            // lists the later save first.
            Ui.call(token, "addMyTranslator", "translatorid", id);
        }
        FragmentActivity host = Ui.host(new FragmentMyTrans());
        GridView grid = (GridView) host.findViewById(R.id.gridview);
        Ui.waitFor(() -> grid.getChildCount() == 2);
        assertEquals("姓名：王强", Ui.text(grid.getChildAt(0), R.id.tv_grid_item_name));
        shadowOf(grid).performItemClick(1);
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(TransDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Position 1 holds the first-saved translator, and the detail intent carries its id as
        // translatorid.
        assertEquals("T10002", detail.getStringExtra("translatorid"));

        Ui.longPress(grid.getChildAt(0));
        // the long press opens the menu only, not the detail screen as well
        assertNull(shadowOf(host).getNextStartedActivity());
        // Menu entry 2 deletes the grid's first child, the last-saved translator, so only the
        // first-saved id remains in the account's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"T10002\"]", backEnd.server.user("13800000001").getJSONArray("mytranslators").toString());
        // the deleted translator leaves the grid
        Ui.waitFor(() -> grid.getChildCount() == 1);
        assertEquals("姓名：李娜", Ui.text(grid.getChildAt(0), R.id.tv_grid_item_name));
    }
}
