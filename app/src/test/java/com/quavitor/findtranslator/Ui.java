/*
 * Helpers that drive the app as a user would, against BackEnd's in-process server. They log in
 * through LibLogin, call the SOAP client directly, start screens with Robolectric, pass results
 * from a picker back to the screen that launched it with shadowOf(...).receiveResult, and replay
 * touch gestures. Work that reaches the server runs off the main thread, so waitFor idles the main
 * looper and polls until the expected state shows. Helpers read the next started activity or
 * latest toast, so call them right after the action that produced it.
 */
package com.quavitor.findtranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.quavitor.findtranslator.activity.InputActivity;
import com.quavitor.findtranslator.activity.OrderDetailActivity;
import com.quavitor.findtranslator.activity.SearchTranslatorActivity;
import com.quavitor.findtranslator.activity.SelectListActivity;
import com.quavitor.findtranslator.model.Document;
import com.quavitor.findtranslator.utils.GsoapUtils;
import com.quavitor.findtranslator.utils.Setting;
import com.quavitor.findtranslator.utils.LibLogin;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What a test does as a user: log in, open a screen, wait for the back end's answer to show. */
public final class Ui {
    private Ui() {
    }

    /** Logs in through the app's own login chain (password 123456, as seeded). */
    public static void login(String cellphone) {
        // Fails the test at once unless the login chain returns SUCCESS, so every later helper can
        // assume a stored session.
        assertEquals(LibLogin.SUCCESS, LibLogin.isUserLogin(RuntimeEnvironment.getApplication(), cellphone, "123456"));
    }

    /** Logs in and gives the session token the back end issued. */
    public static String token(String cellphone) {
        login(cellphone);
        // Reads the session that the login just stored in App.
        return App.getInstance().getUserLogin(null).getToken();
    }

    /** Logs in and connects the chat as MainActivity does. */
    public static void connect(String cellphone) {
        login(cellphone);
        // onSuccess installs RongCloudEvent's listeners as the main screen does; token and error
        // callbacks do nothing, so a failed connect shows up only in later assertions.
        RongIM.connect(App.getInstance().getUserLogin(null).getTokenRongcloud(), new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
            }

            @Override
            public void onSuccess(String userid) {
                RongCloudEvent.getInstance().setOtherListener();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        // Runs main-thread work already queued, so a callback posted there fires before connect
        // returns.
        ShadowLooper.idleMainLooper();
    }

    /** Calls the back end through the app's SOAP client with the token, then keys and values in turn; gives the reply. */
    public static JSONObject call(String token, String method, Object... keysAndValues) throws JSONException {
        // token is always the first key; the rest alternate key, value: call(t, "m", "orderid", 5)
        // sends keys [token, orderid] and values [t, 5]. An odd count throws at index i + 1.
        List<String> keys = new ArrayList<>(Arrays.asList("token"));
        List<Object> values = new ArrayList<>(Arrays.asList((Object) token));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            keys.add((String) keysAndValues[i]);
            values.add(keysAndValues[i + 1]);
        }
        // The reply must be a JSON object; anything else throws JSONException.
        return new JSONObject(GsoapUtils.call(RuntimeEnvironment.getApplication(), method, keys.toArray(new String[0]), values));
    }

    /** The back office's review of an application: form fields userid, approve, description. */
    public static void review(String form) throws IOException {
        // Talks to the stub server's admin path directly, not through the app; the form is sent as
        // given, so values must already be URL-encoded.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackEnd.PORT + "/admin/review").openConnection();
        // Enabling output makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the code completes the request; any status but 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }

    /** An intent for the screen with one string extra. */
    public static Intent intent(Class<?> screen, String key, String value) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, value);
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start and resume and makes it visible, so
        // work started in those callbacks is already under way on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Shows the fragment in a bare support activity. */
    public static FragmentActivity host(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commit only queues the transaction; executing pending ones makes the fragment's views
        // exist before return.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    /** Opens the order's detail screen as the logged-in user and waits until it shows. */
    public static OrderDetailActivity openOrder(String id) {
        OrderDetailActivity screen = start(OrderDetailActivity.class, intent(OrderDetailActivity.class, "orderId", id));
        // The order type is filled only from the back end's reply, so non-empty text means the
        // screen has loaded.
        waitFor(() -> text(screen, R.id.tv_order_type).length() > 0);
        return screen;
    }

    /** Taps the button and waits until the screen closes with the success toast. */
    public static void submit(Activity screen, int button) {
        screen.findViewById(button).performClick();
        // The screen finishes only after a successful submit; if it stays open, waitFor gives up
        // after 20 seconds.
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the list the caller started for a result, taps a row and hands the pick back. */
    public static void pickRow(Activity caller, int row) {
        // Takes the intent off the caller's started queue, so each call must follow exactly one
        // launch.
        Intent started = shadowOf(caller).getNextStartedActivity();
        SelectListActivity picker = start(SelectListActivity.class, started);
        shadowOf(picker.getListView()).performItemClick(row);
        // receiveResult matches the started intent to its request code and delivers the picker's
        // result code and data to the caller's onActivityResult.
        shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Opens the screen the caller started, lets the user act on it and hands its answer back. */
    public static <T extends Activity> void answer(Activity caller, Class<T> picker, Consumer<T> act) {
        Intent started = shadowOf(caller).getNextStartedActivity();
        // Fails if the caller launched some screen other than the expected one.
        assertEquals(picker.getName(), started.getComponent().getClassName());
        T screen = start(picker, started);
        act.accept(screen);
        shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Types the text into the input screen and submits it. */
    public static Consumer<InputActivity> type(String text) {
        return input -> {
            ((EditText) input.findViewById(R.id.et_input_edit)).setText(text);
            // Submitting inside act lets answer read the result the input screen set when it
            // handled the click.
            input.findViewById(R.id.btn_submit).performClick();
        };
    }

    /** Hands the caller the named documents as the upload screen it started returns them. */
    public static void uploaded(Activity caller, Intent upload, String... names) {
        ArrayList<Document> docs = new ArrayList<>();
        for (String name : names) {
            Document doc = new Document();
            doc.setName(name);
            docs.add(doc);
        }
        // The upload screen is never started: the caller gets RESULT_OK with a "document" list of
        // name-only Documents. upload must be the intent the caller started so the request code
        // matches.
        shadowOf(caller).receiveResult(upload, Activity.RESULT_OK, new Intent().putExtra("document", docs));
    }

    /** Searches the translator picker the caller started for the name and hands its only hit back. */
    public static void pickTranslator(Activity caller, String name) {
        Intent search = shadowOf(caller).getNextStartedActivity();
        SearchTranslatorActivity searcher = start(SearchTranslatorActivity.class, search);
        ((EditText) searcher.findViewById(R.id.tv_header_input)).setText(name);
        searcher.findViewById(R.id.btn_header_search).performClick();
        GridView grid = (GridView) searcher.findViewById(R.id.gridview);
        // The search reaches the back end; the wait lasts until exactly one result shows, so zero
        // or several hits time out.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        shadowOf(grid).performItemClick(0);
        shadowOf(caller).receiveResult(search, shadowOf(searcher).getResultCode(), shadowOf(searcher).getResultIntent());
    }

    /** Presses the view with a finger and holds it past the long-press timeout before lifting. */
    public static void longPress(View item) {
        // getLeft and getTop are relative to the parent, so the event goes to the parent at the
        // item's centre in the parent's coordinates.
        View grid = (View) item.getParent();
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the looper clock by one second, past the default 500 ms long-press timeout, so
        // the long press fires before the finger lifts.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // UP keeps the gesture's original down time so it ends the same gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The first view under root that passes the test, or null. */
    public static View find(View root, Predicate<View> test) {
        // Depth-first and pre-order: a view is tested before its children, and children are
        // searched in index order.
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first text (not an input field) under root that shows exactly this, or null. */
    public static View shown(View root, String text) {
        // EditText extends TextView, so input fields are excluded explicitly; the text must match
        // exactly, with no trimming.
        return find(root, v -> v instanceof TextView && !(v instanceof EditText)
                && text.equals(((TextView) v).getText().toString()));
    }

    /** The text the screen's view with this id shows. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text the view's child with this id shows. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The content of a label-content list's row as it is laid out on screen. */
    public static String content(ListView list, int row) {
        // getChildAt counts laid-out child views only, so row is a position on screen; once the
        // list scrolls it is not the adapter position.
        return text(list.getChildAt(row), R.id.tv_item_content);
    }

    /** The content of a label-content list's row as its adapter draws it now. */
    public static String row(ListView list, int position) {
        // Building a fresh row view with no convertView works for rows that are off-screen too.
        return text(list.getAdapter().getView(position, null, list), R.id.tv_item_content);
    }

    /** How many items a pull-to-refresh list holds, its header row aside. */
    public static int rows(PullToRefreshListView list) {
        // The header makes the ListView wrap its adapter in HeaderViewListAdapter; the wrapped
        // adapter's count leaves out header and footer rows.
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }

    /** Drags the pull-to-refresh view up past its end as a finger would and lets go. */
    public static void pullUp(View view) {
        long t = SystemClock.uptimeMillis();
        // Moves from y 300 upward in 20 px steps to -3000, with event time growing with distance:
        // y 280 is at t + 20 and y -3000 at t + 3300, the time of the UP.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        for (int y = 280; y >= -3000; y -= 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 3300, MotionEvent.ACTION_UP, 50, -3000, 0));
    }

    /** Pulls a long list up past its end: one drag scrolls to the last row, the next pulls. */
    public static void pullUpLong(PullToRefreshListView list) {
        for (int drag = 0; drag < 2; drag++) {
            // The looper is idled after each drag so scrolling and any refresh it triggers run
            // before the next drag starts.
            pullUp(list);
            ShadowLooper.idleMainLooper();
        }
    }

    /** With a full first page shown, pulls up once without network and once with it, and waits for page 2. */
    public static void pullUpOfflineThenOnline(PullToRefreshListView list) {
        // Twenty rows is taken as a full first page; the later wait for 21 means the server's
        // second page holds one item.
        waitFor(() -> rows(list) == 20);
        ConnectivityManager net = (ConnectivityManager) list.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current NetworkInfo is saved and restored later; clearing it makes the app's
        // connectivity check report offline.
        NetworkInfo on = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        // Cleared so the no_network check cannot match a toast shown earlier.
        ShadowToast.reset();
        pullUpLong(list);
        waitFor(() -> list.getContext().getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(net).setActiveNetworkInfo(on);
        pullUpLong(list);
        waitFor(() -> rows(list) == 21);
    }

    /** The page indexes of the back end's last three calls, oldest first. */
    public static String lastPages(BackEnd backEnd) throws JSONException {
        // Each call the stub records carries its params; fewer than three calls gives a negative
        // index, which throws. Page indexes 1, 2, 2 produce "1 2 2".
        JSONArray calls = backEnd.server.store().getJSONArray("calls");
        String pages = "";
        for (int i = calls.length() - 3; i < calls.length(); i++) {
            pages += " " + calls.getJSONObject(i).getJSONObject("params").get("pageindex");
        }
        return pages.trim();
    }

    /** Points the app's uploads at an address where nothing answers, so each upload fails. */
    public static void storageDown() {
        // Both zone addresses point at port 1 on loopback, so every upload fails to connect.
        ServiceAddress nowhere = new ServiceAddress("http://127.0.0.1:1");
        // Replaces App's private uploadManager by reflection; the field name must match App's
        // field exactly.
        ReflectionHelpers.setField(App.getInstance(), "uploadManager",
                new UploadManager(new Configuration.Builder().zone(new Zone(nowhere, nowhere)).build()));
    }

    /** Picks a gallery photo for the profile screen's avatar, crops it and uploads it while storage is down; gives the toast. */
    public static String avatarWithStorageDown(Activity screen) {
        screen.findViewById(R.id.ib_layout_avatar).performClick();
        // Tapping the avatar opens a chooser dialog, and item 0 is picked; the first result
        // answers the gallery request with a content URI, which makes the screen start the crop.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/7")));
        // Storage is taken down only after the photo pick, so just the upload that follows the
        // crop fails.
        storageDown();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        // The loading dialog closing marks the end of the upload attempt; the latest toast is then
        // the failure message.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers a profile screen's camera (request 14) as it answers: a cancel crops nothing; a photo comes back as RESULT_OK without an intent and its file is cropped. */
    public static void cameraAnswers(Activity screen) {
        // A mounted state makes Tools.hasSdcard report true for the screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A cancelled capture with an empty intent must start nothing.
        shadowOf(screen).callOnActivityResult(14, Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // RESULT_OK with null data must start a crop on PROJECT_SD_PATH/FACE_IMAGE_FILE, which the
        // next assertion checks via the started intent's data.
        shadowOf(screen).callOnActivityResult(14, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(new File(Setting.PROJECT_SD_PATH, Setting.FACE_IMAGE_FILE)),
                shadowOf(screen).getNextStartedActivity().getData());
    }

    /** Runs the main looper while background tasks talk to the back end, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // A 20-second wall-clock deadline; the looper is idled before each check, so a condition
        // met after one idle returns without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives background threads time to reach the server and post their
                // results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of a silent early return.
                throw new AssertionError(e);
            }
        }
    }
}
