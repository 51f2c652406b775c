/*
 * Tests the document upload screen with a real file on emulated external storage. The screen
 * starts with one earlier document passed in its intent. pick() drives the file picker the screen
 * opens and feeds the chosen file back, and the screen then uploads it to the BackEnd server. The
 * test covers a failing upload, a successful one, a duplicate pick and the list returned on
 * submit.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.model.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void pickedFileIsUploadedAndReturned() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "docs");
        // The picker browses real folders, so the file must exist before the screen opens.
        folder.mkdirs();
        byte[] bytes = "合同原文".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, "contract.txt").toPath(), bytes);
        Ui.login("13800000001");
        // The earlier document must still lead the returned list after the new upload.
        ArrayList<Document> earlier = new ArrayList<Document>();
        earlier.add(new Document());
        earlier.get(0).setName("原文.doc");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadActivity.class);
        UploadActivity screen = Ui.start(UploadActivity.class, intent.putExtra("document", earlier));

        // An upload that fails takes its file off the list again.
        Ui.storageDown();
        pick(screen, "docs", "contract.txt");
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(screen.getString(R.string.add_failed), ShadowToast.getTextOfLatestToast());
        // Only the earlier document remains, since the failed file is taken off the list.
        assertEquals(1, ((ListView) screen.findViewById(R.id.lv_upload_list)).getAdapter().getCount());
        // The retry runs with App's uploadManager field cleared.
        ReflectionHelpers.setField(App.getInstance(), "uploadManager", null);

        pick(screen, "docs", "contract.txt");
        // The upload counts as done only once the server holds the file and the progress dialog
        // has closed.
        Ui.waitFor(() -> backEnd.server.file("contract.txt") != null && !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(bytes, backEnd.server.file("contract.txt"));
        pick(screen, "docs", "contract.txt");
        // Picking a file already on the list is refused with file_has_been_uploaded.
        assertEquals(screen.getString(R.string.file_has_been_uploaded), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_header_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<Document> docs = (List<Document>) shadowOf(screen).getResultIntent().getSerializableExtra("document");
        // Two documents come back: the earlier one first, then the uploaded file.
        assertEquals(2, docs.size());
        assertEquals("contract.txt", docs.get(1).getName());
    }

    /** Opens the file picker, walks into the folder, picks the file and hands the pick back. */
    private static void pick(UploadActivity screen, String folder, String file) {
        screen.findViewById(R.id.ib_add_file).performClick();
        // The picker's intent comes from the for-result queue, so its answer can be delivered back
        // to this screen.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        FileSelection files = Ui.start(FileSelection.class, intent);
        click(files, folder);
        click(files, file);
        // The picker's own result code and intent are handed back unchanged, as the platform would
        // deliver them.
        shadowOf(screen).receiveResult(intent, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
    }

    private static void click(FileSelection files, String title) {
        ListView list = files.getListView();
        // populateItems() creates the row views so their titles can be read.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // A missing folder or file fails with its title instead of clicking a wrong row.
        throw new AssertionError("no row " + title);
    }
}
