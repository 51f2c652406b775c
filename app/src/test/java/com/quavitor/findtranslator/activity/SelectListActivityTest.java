/*
 * Checks that SelectListActivity's rows follow the requestCode extra, and that a tapped row comes
 * back with RESULT_OK as an id or as data. pick copies the caller's extras into an intent aimed at
 * the picker, confirms the label of the chosen row, clicks it and returns the result intent. The
 * second test checks that the header button opens a level page in a browser for two request codes.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectListActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void returnsThePickedRow() {
        Ui.login("13800000001");
        // Code 0 returns the picked row's id, while code 11 returns the row's label under data.
        assertEquals(46, pick(new Intent().putExtra("requestCode", 0), 1, "英语").getIntExtra("id", -1));
        assertEquals("女", pick(new Intent().putExtra("requestCode", 11), 1, "女").getStringExtra("data"));
        // With isAddAll the first row is an extra entry that returns id -2, and the real rows move
        // down one place.
        Intent industries = new Intent().putExtra("requestCode", 5).putExtra("isAddAll", true);
        assertEquals(-2, pick(industries, 0, "全部").getIntExtra("id", -1));
        assertEquals(1, pick(industries, 1, "法律").getIntExtra("id", -1));
        assertEquals(3, pick(new Intent().putExtra("requestCode", 28).putExtra("initial", 106), 2, "广东")
                .getIntExtra("id", -1));
        // With code 29 the initial value is the province id that code 28 returned, and row 1 then
        // reads 深圳市 with id 302.
        assertEquals(302, pick(new Intent().putExtra("requestCode", 29).putExtra("initial", 3), 1, "深圳市")
                .getIntExtra("id", -1));
    }

    @Test
    public void levelButtonOpensABrowserWithoutTheStockOne() throws Exception {
        // Set up as in MainActivityTest, so that only a non-stock browser can take the view
        // intent.
        MainActivityTest.otherBrowserOnly();
        for (int code : new int[]{30, 6}) {
            SelectListActivity picker = Ui.start(SelectListActivity.class, new Intent().putExtra("requestCode", code)
                    .setClass(RuntimeEnvironment.getApplication(), SelectListActivity.class));
            picker.findViewById(R.id.btn_header_submit).performClick();
            // Code 30 opens the translator-level URL and code 6 the level-introduction URL, both
            // taken from string resources.
            assertEquals(picker.getString(code == 30 ? R.string.url_translator_level : R.string.url_level_introdution),
                    shadowOf(picker).getNextStartedActivity().getDataString());
        }
    }

    /** Opens the picker as a caller would, checks the row's label, clicks it and returns the result. */
    private static Intent pick(Intent extras, int row, String label) {
        // new Intent(extras) copies the caller's extras, and setClass adds the component the
        // picker needs in order to start.
        Intent intent = new Intent(extras).setClass(RuntimeEnvironment.getApplication(), SelectListActivity.class);
        SelectListActivity picker = Ui.start(SelectListActivity.class, intent);
        ListView list = picker.getListView();
        shadowOf(list).populateItems();
        assertEquals(label, ((TextView) list.getChildAt(row).findViewById(R.id.tv_item_label)).getText().toString());
        list.performItemClick(list.getChildAt(row), row, row);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }
}
