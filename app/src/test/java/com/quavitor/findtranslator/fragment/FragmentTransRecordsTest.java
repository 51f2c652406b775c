/*
 * Places one call from a customer to a translator, then drives the call-records tab. The test
 * picks dates through each field's dialog, queries ranges, pages the list and opens a record's
 * detail. The pick helper touches a field, sets the dialog's date picker and confirms it. It then
 * idles the looper so the fields are updated before they are read. The asserted page sequence
 * records which page each of the last three requests asked for.
 */
package com.quavitor.findtranslator.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.activity.RecordDetailActivity;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentTransRecordsTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void dateRangeThenRecordDetail() throws Exception {
        // The call is placed on the server directly, so exactly one record exists for today.
        Ui.call(Ui.token("13800000001"), "ctimakecall", "called", "13900000002");
        FragmentActivity host = Ui.host(new FragmentTransRecords());
        EditText start = (EditText) host.findViewById(R.id.et_record_start);
        EditText end = (EditText) host.findViewById(R.id.et_record_end);
        Calendar day = Calendar.getInstance();
        // Yesterday is taken from the device clock, so the ranges never depend on a fixed day.
        day.add(Calendar.DAY_OF_MONTH, -1);
        // an end date of yesterday pulls the start back with it: no calls that day
        pick(end, day);
        assertEquals(end.getText().toString(), start.getText().toString());
        host.findViewById(R.id.btn_record_query).performClick();
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A range of yesterday alone holds no calls, so the query reports no data.
        assertEquals(host.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());

        // yesterday to today finds today's call
        pick(end, Calendar.getInstance());
        host.findViewById(R.id.btn_record_query).performClick();
        ListView list = ((PullToRefreshListView) host.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        Ui.waitFor(() -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.tv_record_item_nickname) != null);
        // Child 0 is the list header, so the single record is child 1.
        assertEquals("王口译", ((TextView) list.getChildAt(1).findViewById(R.id.tv_record_item_nickname)).getText().toString());
        // a pull-up finds no page 2 and gives it back, so the next asks for page 2 again;
        // a query tapped while that runs starts over from page 1
        Ui.pullUp(host.findViewById(R.id.pull_refresh_list));
        Ui.waitFor(() -> host.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()));
        Ui.pullUp(host.findViewById(R.id.pull_refresh_list));
        host.findViewById(R.id.btn_record_query).performClick();
        // The query's progress dialog closing marks that its request has finished.
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Reads as page 2 from the failed pull-up, page 2 again from the retry, then page 1 from
        // the query.
        assertEquals("2 2 1", Ui.lastPages(backEnd));
        shadowOf(list).performItemClick(1);
        RecordDetailActivity detail = Ui.start(RecordDetailActivity.class, shadowOf(host).getNextStartedActivity());
        assertEquals("T10003", ((TextView) detail.findViewById(R.id.tv_record_detail_id)).getText().toString());
        // The detail shows the translator's id and marks this account as the caller.
        assertEquals("主叫", ((TextView) detail.findViewById(R.id.tv_record_detail_call)).getText().toString());
    }

    /** Touches the date field and confirms this day in its date dialog. */
    private static void pick(EditText field, Calendar day) {
        // A single down event at (1,1) is enough to open the field's date dialog; no up event is
        // sent.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button hands the picked date back to the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the field, and any field linked to it, update before the caller reads them.
        ShadowLooper.idleMainLooper();
    }
}
