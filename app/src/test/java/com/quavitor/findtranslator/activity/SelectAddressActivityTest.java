/*
 * Picks a province and then a city through SelectListActivity, adds a detail line, and checks the
 * ids and text that SelectAddressActivity returns. pick clicks a menu row and runs the picker from
 * the captured intent. It then passes the picker's result back with receiveResult and repopulates
 * the menu, so the labels read next reflect the pick.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectAddressActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void returnsProvinceCityAndDetail() {
        Ui.login("13900000001");
        SelectAddressActivity screen = Ui.start(SelectAddressActivity.class);
        ListView menu = (ListView) screen.findViewById(R.id.lv_address_menu);
        // The menu rows exist only once populateItems has laid out the list; row 1 starts out
        // showing a default city.
        shadowOf(menu).populateItems();
        assertEquals("北京市", Ui.content(menu, 1));

        // Row 0 is the province. Picking a new province also changes the city row, so both rows
        // are read again.
        pick(screen, menu, 0, 2);
        assertEquals("广东", Ui.content(menu, 0));
        assertEquals("广州市", Ui.content(menu, 1));
        pick(screen, menu, 1, 1);
        assertEquals("深圳市", Ui.content(menu, 1));
        ((EditText) screen.findViewById(R.id.et_detailed_address)).setText("南山区科技园");
        screen.findViewById(R.id.btn_header_submit).performClick();

        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result extras are ids, not labels: 3 for the province and 302 for the city.
        // SelectListActivityTest expects the same ids for the same rows.
        assertEquals(3, result.getIntExtra("province", 0));
        assertEquals(302, result.getIntExtra("city", 0));
        assertEquals("南山区科技园", result.getStringExtra("detail"));
    }

    /** Clicks a menu row, picks a row in the SelectList it opens and hands the pick back. */
    private static void pick(SelectAddressActivity screen, ListView menu, int item, int row) {
        // ListView.performItemClick calls the item click listener directly with the row's view,
        // position and id.
        menu.performItemClick(menu.getChildAt(item), item, item);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        SelectListActivity picker = Ui.start(SelectListActivity.class, intent);
        shadowOf(picker.getListView()).populateItems();
        picker.getListView().performItemClick(picker.getListView().getChildAt(row), row, row);
        // Robolectric does not pass results between the two activities, so the picker's result is
        // delivered to the address screen by hand.
        shadowOf(screen).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(menu).populateItems();
    }
}
