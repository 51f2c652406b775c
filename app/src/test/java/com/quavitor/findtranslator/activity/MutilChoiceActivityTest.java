/*
 * Robolectric tests of the multiple-choice list. Request code 19 picks languages and 20 picks
 * industries; an optional "data" extra preselects codes. open populates the list so rows have
 * views; click toggles a row through performItemClick; finish presses submit and reads the
 * comma-joined codes from the result. The screen enforces its limits with a toast and leaves the
 * refused row unchecked.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MutilChoiceActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void chineseAndAtMostTwoOtherLanguages() {
        Ui.login("13900000001");
        // rows: 0 中文 61, 1 英语 46, 2 日语 47, 3 韩语 48, 4 法语 49, 5 德语 50; the translator had "61,46"
        MutilChoiceActivity screen = open(19, "61,46");
        ListView list = screen.getListView();
        // The preselected codes 61 and 46 tick rows 0 and 1. Clicking row 2 adds 47, so Chinese
        // now has two other languages, and clicking row 3 is refused with a toast.
        assertTrue(checkBox(list, 0).isChecked() && checkBox(list, 1).isChecked());
        click(list, 2);
        click(list, 3);
        assertEquals(screen.getString(R.string.most_two_languages), ShadowToast.getTextOfLatestToast());
        // Even with Chinese unticked, row 3 is refused again because the limit counts only the
        // other languages. Ticking Chinese again yields 46,47,61, in ascending order rather than
        // row order.
        click(list, 0);
        click(list, 3);
        click(list, 0);
        assertFalse(checkBox(list, 3).isChecked());
        assertEquals("46,47,61", finish(screen));
    }

    @Test
    public void atMostFourIndustries() {
        Ui.login("13900000001");
        // With nothing preselected, the fifth click is refused, so only the first four rows' codes
        // come back.
        MutilChoiceActivity screen = open(20, null);
        ListView list = screen.getListView();
        for (int row = 0; row < 5; row++) {
            click(list, row);
        }
        assertEquals(screen.getString(R.string.most_four_industry), ShadowToast.getTextOfLatestToast());
        assertEquals("1,2,3,4", finish(screen));
    }

    private static MutilChoiceActivity open(int requestCode, String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MutilChoiceActivity.class)
                .putExtra("requestCode", requestCode).putExtra("data", data);
        MutilChoiceActivity screen = Ui.start(MutilChoiceActivity.class, intent);
        // Without populating, the ListView has no child views, and getChildAt in checkBox and
        // click would return null.
        shadowOf(screen.getListView()).populateItems();
        return screen;
    }

    private static CheckBox checkBox(ListView list, int row) {
        return (CheckBox) list.getChildAt(row).findViewById(R.id.cb_item_choice);
    }

    private static void click(ListView list, int row) {
        // The row's own view is passed so the screen can toggle the checkbox inside it.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private static String finish(MutilChoiceActivity screen) {
        screen.findViewById(R.id.btn_header_submit).performClick();
        return shadowOf(screen).getResultIntent().getStringExtra("data");
    }
}
