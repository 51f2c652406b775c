/*
 * Drives the translator search tab. The test chooses filter values through pickers, queries, and
 * checks the result grid. It saves a result through its long-press menu, then narrows the filters
 * until nothing matches. The pick helper clicks a condition row, picks a position in the list that
 * opens, and idles the looper so the row shows the choice.
 */
package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentTransSearchTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void searchWithPickersAddTheResultThenFindNothing() throws Exception {
        Ui.login("13800000001");
        FragmentActivity host = Ui.host(new FragmentTransSearch());
        ListView conditions = (ListView) host.findViewById(R.id.lv_search_condition);
        // Five condition rows load; row 3 is the level and row 0 the sex.
        Ui.waitFor(() -> conditions.getChildCount() == 5);
        // level: the picker's rows are 全部, 普通, 中级, 高级, 资深
        pick(host, conditions, 3, 4);
        assertEquals("资深", Ui.content(conditions, 3));
        host.findViewById(R.id.btn_search_query).performClick();
        GridView grid = (GridView) host.findViewById(R.id.gridview);
        // Only one translator has the top level, so the grid holds a single result.
        Ui.waitFor(() -> grid.getChildCount() == 1);
        assertEquals("姓名：王强", Ui.text(grid.getChildAt(0), R.id.tv_grid_item_name));
        // a query tapped while a pull-up runs starts over from page 1
        Ui.pullUp(host.findViewById(R.id.pull_refresh_grid));
        host.findViewById(R.id.btn_search_query).performClick();
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The interrupted pull-up adds nothing, so the grid still holds the one result.
        assertEquals(1, grid.getChildCount());
        Ui.longPress(grid.getChildAt(0));
        // A long press opens the menu and starts no screen.
        assertNull(shadowOf(host).getNextStartedActivity());
        // Entry 2 saves the translator to the account.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // the pull-up's "no more data" may show first
        Ui.waitFor(() -> host.getString(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[\"T10003\"]", backEnd.server.user("13800000001").getJSONArray("mytranslators").toString());

        // sex: 全部, 男, 女; no senior translator is a woman
        ShadowToast.reset();
        // the search folded the filters away with the box still checked: off and on shows them
        host.findViewById(R.id.cb_more_options).performClick();
        host.findViewById(R.id.cb_more_options).performClick();
        pick(host, conditions, 0, 2);
        assertEquals("女", Ui.content(conditions, 0));
        host.findViewById(R.id.btn_search_query).performClick();
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.getString(R.string.no_matching_translator), ShadowToast.getTextOfLatestToast());
        // The old result is dropped from the adapter, not just left on screen.
        assertEquals(0, grid.getAdapter().getCount());
    }

    /** Opens the picker of this filter row, clicks its row at this position and hands the pick back. */
    private static void pick(FragmentActivity host, ListView conditions, int row, int position) {
        shadowOf(conditions).performItemClick(row);
        Ui.pickRow(host, position);
        ShadowLooper.idleMainLooper();
    }
}
