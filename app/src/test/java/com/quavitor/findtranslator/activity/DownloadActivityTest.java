/*
 * Starts the download screen with two documents that point at the back end's file URLs: one
 * stored, one missing. Downloading the stored one must save bytes equal to the server's copy under
 * Setting.DOWNLOAD_SD_PATH. The missing one must fail and leave no file. A directory then takes
 * the saved file's name, and a repeat download must fail.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.utils.Setting;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void storedDocumentLandsInTheDownloadFolder() throws Exception {
        ArrayList<Document> docs = new ArrayList<Document>();
        docs.add(document("证书.png", "10002_personal.png"));
        docs.add(document("丢失.doc", "missing.doc"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class);
        DownloadActivity screen = Ui.start(DownloadActivity.class, intent.putExtra("documents", docs));
        ListView list = screen.getListView();
        // populateItems lays out the adapter's rows, so getChildAt can reach each row's download
        // button.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.btn_download).performClick();
        Ui.waitFor(() -> screen.getString(R.string.download_success).equals(ShadowToast.getTextOfLatestToast()));
        // The local file is named after the document's display name, not its server key.
        File saved = new File(Setting.DOWNLOAD_SD_PATH, "证书.png");
        assertArrayEquals(backEnd.server.file("10002_personal.png"), Files.readAllBytes(saved.toPath()));

        list.getChildAt(1).findViewById(R.id.btn_download).performClick();
        Ui.waitFor(() -> screen.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed download leaves no file under the display name.
        assertFalse(new File(Setting.DOWNLOAD_SD_PATH, "丢失.doc").exists());

        // a folder holds the name, so the file cannot be written
        saved.delete();
        // Making a child under the saved path turns that path into a directory.
        new File(saved, "x").mkdirs();
        // The latest toast already reads download_failed, so the wait counts toasts to be sure a
        // new one appeared.
        int toasts = ShadowToast.shownToastCount();
        list.getChildAt(0).findViewById(R.id.btn_download).performClick();
        Ui.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(screen.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    private Document document(String name, String key) {
        Document doc = new Document();
        doc.setName(name);
        // Each document's URL is the test server's port plus /files/ and the storage key.
        doc.setUrl("http://127.0.0.1:" + backEnd.server.port() + "/files/" + key);
        return doc;
    }
}
