/*
 * Runs a translator search with the default filters on SearchTranslatorActivity. It checks paging
 * across two pull-ups and a search tapped while one runs, and that no sex filter is sent. It also
 * checks that tapping a result returns it to the caller as a serialized User extra with RESULT_OK.
 * The server's recorded calls array is read to see the parameters each search was sent with.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTranslatorActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void defaultSearchSendsNoSexAndReturnsThePick() throws Exception {
        Ui.login("13800000001");
        // as the demand screens open it for rc 24; the filter panel shows every row on "all"
        SearchTranslatorActivity screen = Ui.start(SearchTranslatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchTranslatorActivity.class));
        screen.findViewById(R.id.btn_header_search).performClick();
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        // The first search fills the grid with two results.
        Ui.waitFor(() -> grid.getChildCount() == 2);
        assertEquals("姓名：李娜", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_grid_item_name)).getText().toString());
        // a pull-up finds no page 2 and gives it back, so the next asks for page 2 again;
        // a search tapped while that runs starts over from page 1
        Ui.pullUp(screen.findViewById(R.id.pull_refresh_grid));
        Ui.waitFor(() -> screen.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
        Ui.pullUp(screen.findViewById(R.id.pull_refresh_grid));
        screen.findViewById(R.id.btn_header_search).performClick();
        // Waiting until the latest dialog is no longer showing lets the search tapped during the
        // second pull-up finish before the grid is counted.
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, grid.getChildCount());
        // The recent search pages are expected to read 2, 2, 1: both pull-ups ask for page 2, and
        // the later tapped search asks for page 1.
        assertEquals("2 2 1", Ui.lastPages(backEnd));
        // the sex row still shows "all", so the search does not filter on sex
        JSONArray calls = backEnd.server.store().getJSONArray("calls");
        // The last recorded call is that final search from page 1.
        JSONObject search = calls.getJSONObject(calls.length() - 1);
        assertEquals("searchTranslator", search.getString("method"));
        // isNull is true both for a missing key and for a JSON null, so either form of "no sex
        // filter" passes.
        assertTrue(search.getJSONObject("params").isNull("sex"));
        // Tapping result 1 sets RESULT_OK, and the User extra carries translator id T10002.
        shadowOf(grid).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("T10002", ((User) shadowOf(screen).getResultIntent().getSerializableExtra("user")).getTranslatorid());
    }
}
