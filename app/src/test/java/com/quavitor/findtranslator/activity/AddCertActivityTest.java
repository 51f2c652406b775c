/*
 * Drives the certificate screen from start to finish. Each list row is clicked, item 0 of its
 * chooser dialog is picked, and the gallery reply is handed back through Robolectric's activity
 * shadow, after which the picture is uploaded to the BackEnd rule's server. The one test walks the
 * order the screen enforces on submit: first the missing identification message, then the missing
 * high certificate message, then success with both keys, comma-joined, in the "data" result extra.
 * The helper picture writes the image file, and pick scripts one gallery round trip.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddCertActivityTest {
    /**
     * The server behind this rule holds the uploads, and the assertions read them back by key.
     */
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void pickedCertificatesAreUploadedAndTheirKeysReturned() throws Exception {
        Ui.login("13800000001");
        AddCertActivity screen = Ui.start(AddCertActivity.class);
        ListView rows = (ListView) screen.findViewById(R.id.lv_certificate);
        // populateItems creates the adapter's row views as children, so getChildAt(0) below is not
        // null.
        shadowOf(rows).populateItems();
        Uri picture = picture();

        // A cancelled pick uploads nothing; an upload that fails leaves the row empty.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Item 0 of the chooser is the gallery choice; pick asserts ACTION_PICK for it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Ui.storageDown();
        pick(screen, rows, 0, picture);
        // The test takes the loading dialog closing as the end of the upload attempt, whether it
        // succeeded or failed.
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.add_failed), ShadowToast.getTextOfLatestToast());
        // Row 0 is still empty after the failed upload, so submit is refused with the
        // no-identification message.
        screen.findViewById(R.id.btn_header_submit).performClick();
        assertEquals(screen.getString(R.string.common_no_idcard),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Clears the App's uploadManager field before the retry; the retry below then stores the
        // file on the server.
        ReflectionHelpers.setField(App.getInstance(), "uploadManager", null);

        pick(screen, rows, 0, picture);
        // The expected key joins 10001 with the row's name. Waiting on both the file and the
        // closed dialog keeps the next submit click from racing the upload.
        Ui.waitFor(() -> backEnd.server.file("10001_identification.png") != null
                && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(backEnd.server.file("10001_identification.png").length > 0);
        screen.findViewById(R.id.btn_header_submit).performClick();
        AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.common_no_high_cert), shadowOf(missing).getMessage().toString());
        missing.dismiss();

        pick(screen, rows, 1, picture);
        Ui.waitFor(() -> backEnd.server.file("10001_highCertification.png") != null
                && !ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.btn_header_submit).performClick();
        // With both rows filled, submit ends with RESULT_OK and the keys in row order,
        // identification first.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("10001_identification.png,10001_highCertification.png",
                shadowOf(screen).getResultIntent().getStringExtra("data"));
    }

    /** A small PNG on external storage, as the gallery would hand it back. */
    private static Uri picture() throws Exception {
        // The size and colour are arbitrary; a real file is written so that the screen can read it
        // back through a file Uri.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(Environment.getExternalStorageDirectory(), "cert.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Clicks a row, chooses the gallery and returns the picture from it. */
    private static void pick(AddCertActivity screen, ListView rows, int row, Uri picture) {
        rows.performItemClick(rows.getChildAt(row), row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // RESULT_OK with the file Uri as data is the reply the screen reads to start the upload.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
    }
}
