/*
 * Exercises ApplyForTranslatorActivity from the personal tab of MainActivity through to approval,
 * plus three cases where submit must be refused because no avatar was stored. The form opens each
 * sub-screen (text input, multi-choice, single list, certificate picker) for a result. pick
 * replays that intent into a started picker, lets a lambda act on it, and returns the picker's
 * result code and intent to the form, so the form's result handling runs as on a device. Uploads
 * are awaited by watching the latest loading dialog close. The BackEnd rule's server is then read
 * to check the stored application, its files and the status values.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.database.Resource;
import com.quavitor.findtranslator.utils.Tools;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApplyForTranslatorActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void customerAppliesAndIsApproved() throws Exception {
        Ui.login("13800000001");
        MainActivity main = Ui.start(MainActivity.class);
        // The update offer comes first; the user declines it.
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        main.findViewById(R.id.rb_cmain_personal).performClick();
        // Runs the pending fragment switch so the personal tab's button exists before it is
        // clicked.
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.btn_switch_to_translator).performClick();
        ApplyForTranslatorActivity apply = Ui.start(ApplyForTranslatorActivity.class,
                shadowOf(main).getNextStartedActivity());
        ListView rows = (ListView) apply.findViewById(R.id.lv_user_info);
        // Row 0 shows the nickname once the profile has loaded; acting before that would race the
        // load.
        Ui.waitFor(() -> "张先生".equals(Ui.row(rows, 0)));

        // Avatar: a picture from the gallery, cropped, then uploaded.
        apply.findViewById(R.id.btn_avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(apply).getNextStartedActivityForResult().intent;
        // The gallery reply is only a content Uri; the screen answers it by starting a crop rather
        // than uploading.
        shadowOf(apply).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(apply).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap face = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The crop result carries the bitmap in the "data" extra, and its PNG bytes from
        // Tools.bitmap2bytes are what must reach the server.
        shadowOf(apply).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", face));
        waitForUpload();
        assertArrayEquals(Tools.bitmap2bytes(face), backEnd.server.file("10001_personal.png"));

        // Clicks by position with a null view; rows 1 and 2 each open InputActivity, whose typed
        // text goes back to that row.
        rows.performItemClick(null, 1, 1);
        pick(apply, InputActivity.class, Ui.type("张伟"));
        rows.performItemClick(null, 2, 2);
        pick(apply, InputActivity.class, Ui.type("110101198901012345"));
        assertEquals("张伟", Ui.row(rows, 1));
        apply.findViewById(R.id.btn_language).performClick();
        // The form gets the chosen resids back and shows them as the text Tools.getLanguageStr
        // builds from the same comma list.
        pick(apply, MutilChoiceActivity.class, p -> choose(p, App.getInstance().getLanguageList(), 61, 46));
        assertEquals(Tools.getLanguageStr("61,46"), Ui.text(apply, R.id.tv_language));
        apply.findViewById(R.id.btn_industry).performClick();
        // Uses whatever industry comes first in the app's list, so the test does not depend on
        // that list's contents.
        int industry = App.getInstance().getIndustryList().get(0).getResid();
        pick(apply, MutilChoiceActivity.class, p -> choose(p, App.getInstance().getIndustryList(), industry));
        apply.findViewById(R.id.btn_translator_level).performClick();
        // Position 1 of the level list produces the label checked next and is stored as
        // translatorlevel 1.
        pick(apply, SelectListActivity.class, p -> ((ListView) p.findViewById(android.R.id.list)).performItemClick(null, 1, 1));
        assertEquals("中级", Ui.text(apply, R.id.tv_translator_level));
        apply.findViewById(R.id.btn_certificate).performClick();
        pick(apply, AddCertActivity.class, cert -> {
            addCertificate(cert, 0);
            addCertificate(cert, 1);
            cert.findViewById(R.id.btn_header_submit).performClick();
        });
        ((EditText) apply.findViewById(R.id.et_translation_price)).setText("80");
        ((EditText) apply.findViewById(R.id.et_tel_translation_price)).setText("2");
        ((EditText) apply.findViewById(R.id.et_site_translation_price)).setText("1500");

        // Submit first asks for confirmation; the positive button sends the application, and a
        // success dialog follows.
        apply.findViewById(R.id.btn_header_submit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(apply.getString(R.string.apply_translator_success)));
        // Confirming the success dialog finishes this screen and MainActivity and opens
        // LoginActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor(apply::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(apply).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        JSONObject account = backEnd.server.user("13800000001");
        assertEquals(1, account.getInt("status"));
        JSONObject application = account.getJSONObject("application");
        assertEquals("张伟", application.getString("name"));
        assertEquals("61,46", application.getString("language"));
        assertEquals(1, application.getInt("translatorlevel"));
        // The price typed as 1500 is stored as a number, so it is compared as a double with zero
        // tolerance.
        assertEquals(1500, application.getDouble("offlineprice"), 0);
        assertEquals("10001_identification.png,10001_highCertification.png", application.getString("certification"));
        assertEquals("10001_personal.png", application.getString("avatar"));
        assertNotNull(backEnd.server.file("10001_highCertification.png"));

        Ui.review("userid=10001&approve=true");
        // Logs in again after the review; the user the App then returns carries status 2.
        Ui.login("13800000001");
        assertEquals(2, App.getInstance().getUserLogin(apply).getStatus());
    }

    @Test
    public void noApplicationWithoutAnAvatar() throws Exception {
        Ui.login("13800000001");
        ApplyForTranslatorActivity apply = Ui.start(ApplyForTranslatorActivity.class);
        ListView rows = (ListView) apply.findViewById(R.id.lv_user_info);
        Ui.waitFor(() -> "张先生".equals(Ui.row(rows, 0)));
        apply.findViewById(R.id.btn_header_submit).performClick();
        // Without an avatar the form refuses with a toast before any confirmation dialog, and the
        // server status stays 0.
        assertEquals(apply.getString(R.string.out_of_avatar), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, backEnd.server.user("13800000001").getInt("status"));
    }

    @Test
    public void cameraPhotoWhoseUploadFailsGivesNoAvatar() {
        Ui.login("13800000001");
        Ui.storageDown();
        ApplyForTranslatorActivity apply = Ui.start(ApplyForTranslatorActivity.class);
        Ui.waitFor(() -> "张先生".equals(Ui.row((ListView) apply.findViewById(R.id.lv_user_info), 0)));
        // The camera (request 14) writes the photo to its output file on the SD card and hands back no data.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Calls the result handler directly, since the test never started a camera intent.
        shadowOf(apply).callOnActivityResult(14, Activity.RESULT_OK, null);
        Intent crop = shadowOf(apply).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap face = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        shadowOf(apply).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", face));
        waitForUpload();
        // The failed upload toasts add_failed and stores no avatar, so submit below is still
        // refused.
        assertEquals(apply.getString(R.string.add_failed), ShadowToast.getTextOfLatestToast());
        apply.findViewById(R.id.btn_header_submit).performClick();
        assertEquals(apply.getString(R.string.out_of_avatar), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedProfileLoadLeavesTheFormUsable() {
        Ui.login("13800000001");
        // With the server stopped the profile load fails and toasts load_failed, yet the form must
        // still respond to submit.
        backEnd.server.stop();
        ApplyForTranslatorActivity apply = Ui.start(ApplyForTranslatorActivity.class);
        Ui.waitFor(() -> apply.getString(R.string.load_failed).equals(ShadowToast.getTextOfLatestToast()));
        apply.findViewById(R.id.btn_header_submit).performClick();
        assertEquals(apply.getString(R.string.out_of_avatar), ShadowToast.getTextOfLatestToast());
    }

    /** Starts the picker the caller asked for, lets the user act on it and hands its result back. */
    private static <T extends Activity> void pick(Activity caller, Class<T> screen, Consumer<T> action) {
        // Takes the form's latest for-result intent and checks that it targets the expected picker
        // class.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T picker = Ui.start(screen, intent);
        action.accept(picker);
        // The picker must have finished itself before its result is treated as final.
        assertTrue(picker.isFinishing());
        // Handing the same intent back keeps the request code the form used.
        shadowOf(caller).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Matches resids against the list's order because the ListView rows follow the list. Each
     * matching row is clicked once to check it, and then the header submit returns the choice.
     */
    private static void choose(MutilChoiceActivity choice, List<Resource> list, int... resids) {
        ListView view = choice.getListView();
        for (int resid : resids) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getResid() == resid) {
                    view.performItemClick(view.getChildAt(i), i, i);
                }
            }
        }
        choice.findViewById(R.id.btn_header_submit).performClick();
    }

    /** Picks a certificate picture from the gallery for this row and waits until it is uploaded. */
    private static void addCertificate(AddCertActivity cert, int row) {
        Uri picture = Uri.parse("content://media/cert" + row);
        // Registers PNG bytes for the content Uri so that the screen can open it through the
        // content resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picture,
                new ByteArrayInputStream(Tools.bitmap2bytes(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888))));
        ((ListView) cert.findViewById(R.id.lv_certificate)).performItemClick(null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(cert).getNextStartedActivityForResult().intent;
        shadowOf(cert).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        // Each row's upload must finish before the next row is clicked, since waitForUpload
        // watches only the latest dialog.
        waitForUpload();
    }

    /** The upload's loading dialog closes when the storage upload has answered. */
    private static void waitForUpload() {
        // The dialog is captured first; calling getLatestDialog inside the lambda could pick up a
        // later dialog instead.
        Dialog loading = ShadowDialog.getLatestDialog();
        Ui.waitFor(() -> !loading.isShowing());
    }
}
