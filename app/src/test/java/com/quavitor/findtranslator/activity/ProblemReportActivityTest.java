/*
 * Covers the feedback screen. A non-empty report is stored by the server, and the screen closes
 * once its dialog is dismissed. An empty report is refused on the device without any request. In
 * both tests the store's feedbacks array is the evidence of what reached the server.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProblemReportActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void feedbackReachesTheServer() throws Exception {
        Ui.login("13800000001");
        ProblemReportActivity screen = Ui.start(ProblemReportActivity.class);
        ((EditText) screen.findViewById(R.id.et_problem_report)).setText("希望增加更多语种");
        screen.findViewById(R.id.btn_problem_report).performClick();
        // The success dialog waits on the server's reply, so it is polled for rather than read at
        // once.
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.problem_submit_success), shadowOf(dialog).getMessage().toString());
        // The report is read as entry 0, which assumes the store starts with no feedbacks; the
        // second test asserts exactly that starting state.
        JSONArray feedbacks = backEnd.server.store().getJSONArray("feedbacks");
        assertEquals("希望增加更多语种", feedbacks.getJSONObject(0).getString("feedback"));
        // Dismissing through the negative button is expected to finish the screen, which the next
        // wait checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Ui.waitFor(screen::isFinishing);
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        Ui.login("13800000001");
        ProblemReportActivity screen = Ui.start(ProblemReportActivity.class);
        // Nothing is typed. The refusal toast is read with no wait, and the feedbacks array stays
        // at length 0, showing no request went out.
        screen.findViewById(R.id.btn_problem_report).performClick();
        assertEquals(screen.getString(R.string.please_fill_your_problem), ShadowToast.getTextOfLatestToast());
        assertEquals(0, backEnd.server.store().getJSONArray("feedbacks").length());
    }
}
