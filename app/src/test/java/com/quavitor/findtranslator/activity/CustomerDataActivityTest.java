/*
 * Tests the customer's own profile screen. It loads the profile, then edits rows through picker
 * screens whose answers come back as results. It changes the avatar through the gallery, crop and
 * upload steps, and saves the edits to the back end. Other tests cover an expired token, where
 * nothing loads and submit or row taps are turned away, and an avatar upload while storage is
 * down. Saved fields and uploaded bytes are read straight from the test server.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.utils.Tools;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerDataActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    private static String row(CustomerDataActivity screen, int position) {
        return Ui.row((ListView) screen.findViewById(R.id.lv_customer_data), position);
    }

    /** Taps a row, lets the user answer on the screen it opens and hands the answer back. */
    private static <T extends Activity> void edit(CustomerDataActivity screen, int position, Class<T> picker,
            Consumer<T> act) {
        ((ListView) screen.findViewById(R.id.lv_customer_data)).performItemClick(null, position, position);
        Ui.answer(screen, picker, act);
    }

    @Test
    public void customerEditsProfileAndAvatar() throws Exception {
        Ui.login("13800000001");
        CustomerDataActivity screen = Ui.start(CustomerDataActivity.class);
        TextView id = (TextView) screen.findViewById(R.id.tv_customer_id);
        Ui.waitFor(() -> "C10001".equals(id.getText().toString()));
        assertEquals("张先生", row(screen, 0));
        // The age row appends 岁 to the number. After typing "40", the row reads 40岁 while the
        // server later stores the plain integer 40.
        assertEquals("35岁", row(screen, 2));

        edit(screen, 0, InputActivity.class, Ui.type("张总"));
        // Position 1 in the sex picker is 女, which both the row and the saved profile must then
        // show.
        edit(screen, 1, SelectListActivity.class, sex -> sex.getListView().performItemClick(null, 1, 1));
        edit(screen, 2, InputActivity.class, Ui.type("40"));
        assertEquals("张总", row(screen, 0));
        assertEquals("女", row(screen, 1));
        assertEquals("40岁", row(screen, 2));

        Ui.cameraAnswers(screen);

        // avatar: gallery (13) → crop (15) → upload token → Qiniu form upload
        screen.findViewById(R.id.ib_layout_avatar).performClick();
        AlertDialog photo = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(photo).clickOnItem(0);
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A content URI for image 7 in the external images table acts as the gallery's choice, and
        // the crop request must carry that same URI.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        Bitmap cropped = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // The crop result hands back a 20×20 bitmap in the "data" extra, and that bitmap is what
        // gets uploaded.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The progress dialog closes when the upload finishes, so its hiding marks completion.
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Comparing bytes with Tools.bitmap2bytes shows the stored file is the cropped bitmap,
        // saved under the user id 10001 with a _personal.png suffix.
        assertArrayEquals(Tools.bitmap2bytes(cropped), backEnd.server.file("10001_personal.png"));

        screen.findViewById(R.id.btn_header_submit).performClick();
        // Submit runs asynchronously, and the screen finishes only once the save has gone through.
        Ui.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        JSONObject saved = backEnd.server.user("13800000001");
        assertEquals("张总", saved.getString("nickname"));
        assertEquals("女", saved.getString("sex"));
        assertEquals(40, saved.getInt("age"));
        // The profile's avatar field is the same key the upload stored the file under.
        assertEquals("10001_personal.png", saved.getString("avatar"));
    }

    @Test
    public void expiredSessionShowsTokenError() {
        Ui.login("13800000001");
        // Swapping the token after login makes the screen's own profile request fail.
        App.getInstance().getUserLogin(null).setToken("expired");
        CustomerDataActivity screen = Ui.start(CustomerDataActivity.class);
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.token_error), ShadowToast.getTextOfLatestToast());
        // An empty customer id shows that no profile data reached the screen.
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_customer_id)).getText().toString());

        // nothing was loaded: submit and the rows say so instead of crashing
        screen.findViewById(R.id.btn_header_submit).performClick();
        assertEquals(screen.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
        ((ListView) screen.findViewById(R.id.lv_customer_data)).performItemClick(null, 0, 0);
        // With no profile loaded, tapping a row must not open its picker.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void failedUploadIsReported() {
        Ui.login("13800000001");
        CustomerDataActivity screen = Ui.start(CustomerDataActivity.class);
        // The avatar is tried only after the loading dialog closes, so the profile is in place
        // first.
        Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The helper returns the text of the toast shown after the failed upload.
        assertEquals(screen.getString(R.string.add_failed), Ui.avatarWithStorageDown(screen));
    }
}
