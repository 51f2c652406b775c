/*
 * Checks ShowCertActivity's list of Document entries, which it receives as the serializable data
 * extra. The first test builds Documents from the seeded translator's certification keys, each
 * pointing at the rule server's files path. It then follows a tapped row into
 * DisplayPictureActivity and waits for the picture to load. The second test passes seven documents
 * with names only and checks how many rows the list shows and what its last row reads.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.model.Document;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowCertActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void certificateOpensAsAPicture() throws Exception {
        ArrayList<Document> certs = new ArrayList<Document>();
        // The certification field is a comma-separated list of keys, and each key becomes one
        // Document.
        for (String key : backEnd.server.user("13900000001").getString("certification").split(",")) {
            Document doc = new Document();
            doc.setName(key);
            // The URL targets the local test server on its own port, so the picture load below is
            // served by it.
            doc.setUrl("http://127.0.0.1:" + backEnd.server.port() + "/files/" + key);
            certs.add(doc);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowCertActivity.class)
                .putExtra("requestCode", 21).putExtra("data", certs);
        ShowCertActivity screen = Ui.start(ShowCertActivity.class, intent);
        ListView rows = (ListView) screen.findViewById(R.id.lv_certificate);
        shadowOf(rows).populateItems();
        TextView first = (TextView) rows.getChildAt(0).findViewById(R.id.tv_item_content);
        assertEquals("10002_highCertification.png", first.getText().toString());

        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Tapping row 1 starts nothing, while tapping row 0 starts a screen with that document's
        // URL in the photo extra.
        assertNull(shadowOf(screen).getNextStartedActivity());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent show = shadowOf(screen).getNextStartedActivity();
        assertEquals("http://127.0.0.1:" + backEnd.server.port() + "/files/10002_highCertification.png",
                show.getStringExtra("photo"));
        DisplayPictureActivity picture = Ui.start(DisplayPictureActivity.class, show);
        ImageView image = (ImageView) picture.findViewById(R.id.iv_display_picture);
        // The picture only appears once the download from the test server completes, so the test
        // waits for a drawable.
        Ui.waitFor(() -> image.getDrawable() != null);
    }

    @Test
    public void sevenDocumentsFillTheFiveRows() {
        ArrayList<Document> docs = new ArrayList<Document>();
        for (int i = 0; i < 7; i++) {
            Document doc = new Document();
            doc.setName("c" + i);
            docs.add(doc);
        }
        ShowCertActivity screen = Ui.start(ShowCertActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShowCertActivity.class).putExtra("data", docs));
        ListView rows = (ListView) screen.findViewById(R.id.lv_certificate);
        // Seven documents give an adapter count of 5, and the last row, index 4, reads c5.
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("c5", Ui.row(rows, 4));
    }
}
