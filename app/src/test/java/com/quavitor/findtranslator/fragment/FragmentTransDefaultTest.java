/*
 * Checks the translator home tab: its banner and grid load, and the banner opens its ad link. Each
 * entry of a grid item's long-press menu does its own job: dial, chat, save to the account, and
 * open details. It also checks that the tab bar switches the pager, and that the grid fills again
 * after the main activity is recreated. The choose helper opens the menu for the grid's first
 * child and clicks the given entry, reading the menu back as the latest alert dialog.
 */
package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.activity.DialActivity;
import com.quavitor.findtranslator.activity.MainActivity;
import com.quavitor.findtranslator.activity.TransDetailActivity;
import com.quavitor.findtranslator.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentTransDefaultTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void bannerAndGridThenLongPressMenu() throws Exception {
        Ui.login("13800000001");
        FragmentActivity host = Ui.host(new FragmentTransInfo());
        // The grid is looked up only once it exists, since it appears some time after the tab is
        // hosted.
        Ui.waitFor(() -> host.findViewById(R.id.gv_trans_grid) != null);
        GridView grid = (GridView) host.findViewById(R.id.gv_trans_grid);
        ViewPager banner = (ViewPager) host.findViewById(R.id.vp_trans_header);
        LinearLayout dots = (LinearLayout) host.findViewById(R.id.lin_viewpage_indicator);
        // Two translators and two banner pages are expected, with one indicator dot per page.
        Ui.waitFor(() -> grid.getChildCount() == 2 && dots.getChildCount() == 2);

        // the banner's page opens its ad link
        banner.getChildAt(0).performClick();
        // The ad link is built from the backend's port, so it points at the local test server.
        assertEquals("http://127.0.0.1:" + BackEnd.PORT + "/files/ad_1.png",
                shadowOf(host).getNextStartedActivity().getDataString());
        // the newest translator comes first
        assertEquals("姓名：王强", Ui.text(grid.getChildAt(0), R.id.tv_grid_item_name));

        // Entry 0 starts the dial screen, passing the translator as a serializable User extra.
        choose(grid, 0);
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(DialActivity.class.getName(), dial.getComponent().getClassName());
        assertEquals("13900000002", ((User) dial.getSerializableExtra("user")).getCellphone());

        choose(grid, 1);
        // The chat entry starts its activity later than the other entries, so the test waits for
        // it before reading.
        Ui.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        // The data string is decoded before comparing because the title parameter arrives
        // percent-encoded.
        assertEquals("rong://com.quavitor.findtranslator/conversation/private?targetId=10003&title=王口译",
                Uri.decode(shadowOf(host).getNextStartedActivity().getDataString()));

        // Entry 2 saves the translator to the logged-in account on the server.
        choose(grid, 2);
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(host.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"T10003\"]", backEnd.server.user("13800000001").getJSONArray("mytranslators").toString());

        choose(grid, 3);
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(TransDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Entry 3 opens the detail screen by userid, not by the translator id the saved list uses.
        assertEquals("10003", detail.getStringExtra("userid"));

        // the tab bar leads to the other pages
        ((RadioGroup) host.findViewById(R.id.rg_nav_content)).getChildAt(3).performClick();
        Ui.waitFor(() -> host.findViewById(R.id.btn_search_query) != null);
        // The fourth tab button moves the pager to page 3, where the search page's query button
        // appears.
        assertEquals(3, ((ViewPager) host.findViewById(R.id.vp_translator_body)).getCurrentItem());
    }

    @Test
    public void gridShowsAgainAfterRotation() {
        Ui.login("13800000001");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.waitFor(() -> ((GridView) main.get().findViewById(R.id.gv_trans_grid)).getChildCount() == 2);
        // the pager's pages belong to the tab's own fragment, so the rebuilt tab shows them again
        main.recreate();
        // Both the grid's presence and its count are awaited, since the recreated activity builds
        // its views anew.
        Ui.waitFor(() -> main.get().findViewById(R.id.gv_trans_grid) != null
                && ((GridView) main.get().findViewById(R.id.gv_trans_grid)).getChildCount() == 2);
    }

    /** Long-presses the grid's first translator and picks this entry of its menu. */
    private static void choose(GridView grid, int entry) {
        // The menu is raised through the grid's context-menu path, as a long press would raise it.
        grid.showContextMenuForChild(grid.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }
}
