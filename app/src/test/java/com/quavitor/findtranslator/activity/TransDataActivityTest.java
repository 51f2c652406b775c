/*
 * Exercises the translator's own profile editor against the BackEnd server. open() logs in the
 * translator account and waits until the screen shows its id, T10002, so every test starts from
 * the server's profile. Each field button opens a picker screen, which Ui.answer drives with a
 * callback, often one built by tap(). The picked value comes back into the editor, and submitting
 * sends the whole profile, which is then read back from the server. Other tests cover an expired
 * token, a failing upload and a submit that stops at an invalid field.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.utils.Tools;

import java.io.ByteArrayInputStream;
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
public class TransDataActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    /**
     * Returns a callback that clicks row position on any ListActivity; the row view comes from the
     * adapter, so the click works before the list has laid out its children.
     */
    private static <T extends ListActivity> Consumer<T> tap(int position) {
        return list -> {
            ListView view = list.getListView();
            view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        };
    }

    private static TransDataActivity open() {
        Ui.login("13900000001");
        TransDataActivity screen = Ui.start(TransDataActivity.class);
        TextView id = (TextView) screen.findViewById(R.id.tv_user_id);
        // Waiting for the id means the profile request has returned before any field is read or
        // edited.
        Ui.waitFor(() -> "T10002".equals(id.getText().toString()));
        return screen;
    }

    @Test
    public void translatorEditsProfile() throws Exception {
        TransDataActivity screen = open();
        assertEquals("李翻译", Ui.text(screen, R.id.tv_trans_nickname));
        assertEquals("中文，英语", Ui.text(screen, R.id.tv_language));
        // These are the server's values for this translator before any edit.
        assertEquals("80.00", Ui.text(screen, R.id.et_translation_price));

        screen.findViewById(R.id.btn_nickname).performClick();
        Ui.answer(screen, InputActivity.class, Ui.type("李老师"));
        screen.findViewById(R.id.btn_sex).performClick();
        Ui.answer(screen, SelectListActivity.class, tap(0));
        screen.findViewById(R.id.btn_age).performClick();
        Ui.answer(screen, InputActivity.class, Ui.type("29"));
        screen.findViewById(R.id.btn_language).performClick();
        // Language and industry allow several choices, so the row tap only toggles one and the
        // header submit hands the set back.
        Ui.answer(screen, MutilChoiceActivity.class, choice -> {
            tap(2).accept(choice);
            choice.findViewById(R.id.btn_header_submit).performClick();
        });
        screen.findViewById(R.id.btn_industry).performClick();
        Ui.answer(screen, MutilChoiceActivity.class, choice -> {
            tap(2).accept(choice);
            choice.findViewById(R.id.btn_header_submit).performClick();
        });
        screen.findViewById(R.id.btn_certificate).performClick();
        // The photo bytes come from a file the server already holds.
        byte[] photo = backEnd.server.file("10002_identification.png");
        Ui.answer(screen, AddCertActivity.class, cert -> {
            ((ListView) cert.findViewById(R.id.lv_certificate)).performItemClick(null, 2, 2);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent gallery = shadowOf(cert).getNextStartedActivity();
            Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8");
            // The content resolver must be able to open the picked uri, or the screen cannot read
            // the image it uploads.
            shadowOf(cert.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
            shadowOf(cert).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
            // The progress dialog closing marks the end of the upload, so submitting earlier could
            // hand back an incomplete list.
            Ui.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            cert.findViewById(R.id.btn_header_submit).performClick();
        });
        // avatar: gallery (13) → crop (15) → upload as <userid>_personal.png, then shown
        ImageButton avatar = (ImageButton) screen.findViewById(R.id.ib_layout_avatar);
        // The existing avatar must finish loading first, or a load still running could put its
        // image on the button after the cropped one.
        Ui.waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(avatar) == null);
        Ui.cameraAnswers(screen);
        avatar.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        // A gallery result with a media uri must make the screen start the system crop action
        // checked next.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/9")));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The comparison is by identity: the button must show the very bitmap the crop returned,
        // and the server must then hold it as Tools.bitmap2bytes encodes it.
        Ui.waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap() == cropped);
        assertArrayEquals(Tools.bitmap2bytes(cropped), backEnd.server.file("10002_personal.png"));

        ListView info = (ListView) screen.findViewById(R.id.lv_user_info);
        info.performItemClick(null, 2, 2);
        // Row 2 of the info list opens a single-choice list; picking its row 2 is stored on the
        // server as bank 3.
        Ui.answer(screen, SelectListActivity.class, tap(2));
        info.performItemClick(null, 4, 4);
        // Row 4 opens the address editor, where the region is picked through its own nested list
        // before the detailed address is typed.
        Ui.answer(screen, SelectAddressActivity.class, address -> {
            ((ListView) address.findViewById(R.id.lv_address_menu)).performItemClick(null, 0, 0);
            Ui.answer(address, SelectListActivity.class, tap(1));
            ((EditText) address.findViewById(R.id.et_detailed_address)).setText("浦东新区1号");
            address.findViewById(R.id.btn_header_submit).performClick();
        });
        ((EditText) screen.findViewById(R.id.et_translation_price)).setText("90");
        assertEquals("李老师", Ui.text(screen, R.id.tv_trans_nickname));
        // The age is shown with 岁 appended to the typed 29.
        assertEquals("29岁", Ui.text(screen, R.id.tv_age));
        assertEquals("中文，英语，日语", Ui.text(screen, R.id.tv_language));

        screen.findViewById(R.id.btn_header_submit).performClick();
        Ui.waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.modified_success), ShadowToast.getTextOfLatestToast());
        JSONObject saved = backEnd.server.user("13900000001");
        assertEquals("李老师", saved.getString("nickname"));
        assertEquals("男", saved.getString("sex"));
        assertEquals(29, saved.getInt("age"));
        // The languages are the two loaded ids plus the one added by the tap, and the certificate
        // list keeps the existing files and appends the new upload.
        assertEquals("61,46,47", saved.getString("language"));
        assertEquals("1,2,3", saved.getString("industry"));
        assertEquals("10002_identification.png,10002_highCertification.png,10002_certification_2.png",
                saved.getString("certification"));
        assertNotNull(backEnd.server.file("10002_certification_2.png"));
        assertEquals(3, saved.getInt("bank"));
        assertEquals(2, saved.getInt("province"));
        assertEquals(201, saved.getInt("city"));
        // The stored address joins the picked region names and the typed detail with spaces.
        assertEquals("上海 上海市 浦东新区1号", saved.getString("address"));
        assertEquals(90.0, saved.getDouble("translationprice"), 0);
    }

    @Test
    public void expiredSessionLoadsNothingToEdit() {
        Ui.login("13900000001");
        // Replacing the session token makes the profile request fail, so the editor has no data.
        App.getInstance().getUserLogin(null).setToken("expired");
        TransDataActivity screen = Ui.start(TransDataActivity.class);
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.token_error), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_header_submit).performClick();
        // Submitting without loaded data shows load_failed instead of sending anything.
        assertEquals(screen.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_nickname).performClick();
        screen.findViewById(R.id.btn_language).performClick();
        ((ListView) screen.findViewById(R.id.lv_user_info)).performItemClick(null, 0, 0);
        // With no profile loaded, neither the field buttons nor the list rows open a picker.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void failedUploadIsReported() {
        TransDataActivity screen = open();
        // Ui.avatarWithStorageDown returns the toast shown after the avatar upload fails.
        assertEquals(screen.getString(R.string.add_failed), Ui.avatarWithStorageDown(screen));
    }

    @Test
    public void submitStopsAtTheFirstBadField() throws Exception {
        TransDataActivity screen = open();
        ((EditText) screen.findViewById(R.id.et_tel_translation_price)).setText("abc");
        screen.findViewById(R.id.btn_header_submit).performClick();
        // abc is not a number, so the phone price check refuses the submit.
        assertEquals(screen.getString(R.string.out_of_tel_price), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_tel_translation_price)).setText("2");
        screen.findViewById(R.id.btn_language).performClick();
        Ui.answer(screen, MutilChoiceActivity.class, choice -> {
            // The first two rows are tapped before the set is handed back; the next submit then
            // fails the language check.
            tap(0).accept(choice);
            tap(1).accept(choice);
            choice.findViewById(R.id.btn_header_submit).performClick();
        });
        screen.findViewById(R.id.btn_header_submit).performClick();
        assertEquals(screen.getString(R.string.out_of_language), ShadowToast.getTextOfLatestToast());
        // The server still holds the loaded languages and the screen stays open, so no partial
        // profile was sent.
        assertEquals("61,46", backEnd.server.user("13900000001").getString("language"));
        assertFalse(screen.isFinishing());
    }
}
