/*
 * Robolectric tests of the main screen for a customer and a translator logged in through Ui.login.
 * They cover which fragment fills the body after each tab click, the personal menus, the
 * keep-alive service, the chat connection, the version-upgrade dialog and its browser intent,
 * double-back exit, and logout. The back end from the BackEnd rule serves logins, the version
 * check and download, and a "ctiOnline" list that ctiOnline reads. Many effects arrive
 * asynchronously or after a delay, so tests either poll with Ui.waitFor or advance the main looper
 * explicitly.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.FTContext;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.fragment.FragmentCustPersonal;
import com.quavitor.findtranslator.fragment.FragmentMarket;
import com.quavitor.findtranslator.fragment.FragmentMessage;
import com.quavitor.findtranslator.fragment.FragmentOrder;
import com.quavitor.findtranslator.fragment.FragmentTransInfo;
import com.quavitor.findtranslator.fragment.FragmentTransPersonal;
import com.quavitor.findtranslator.service.KeepaliveService;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    /** The chat stand-in keeps its state in statics, which outlive a test. */
    @Before
    public void notConnected() {
        // Clearing the provider and logging out gives every test a null current chat user at the
        // start, so a non-null id later can only come from that test's own login.
        RongIM.setUserInfoProvider(null, false);
        RongIM.getInstance().logout();
    }

    @Test
    public void customerTabsServiceResourcesAndChat() {
        // The login has to be stored before the start; without one the screen closes, as
        // withoutLoginTheScreenCloses shows.
        Ui.login("13800000001");
        MainActivity main = Ui.start(MainActivity.class);
        // Starting the main screen also starts KeepaliveService, and this get takes it off the
        // application's queue of started services.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KeepaliveService.class.getName(), service.getComponent().getClassName());
        // Customer and translator layouts use different body containers, so shown is passed the id
        // that matches the role.
        int body = R.id.fl_cmain_body;
        assertTrue(shown(main, body) instanceof FragmentTransInfo);
        main.findViewById(R.id.rb_cmain_order).performClick();
        assertTrue(shown(main, body) instanceof FragmentOrder);
        // The demand tab launches ReleaseDemandActivity instead of swapping fragments, so the body
        // still shows the order list afterwards.
        main.findViewById(R.id.rb_cmain_demand).performClick();
        assertEquals(ReleaseDemandActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(main, body) instanceof FragmentOrder);
        main.findViewById(R.id.rb_cmain_message).performClick();
        assertTrue(shown(main, body) instanceof FragmentMessage);
        main.findViewById(R.id.rb_cmain_personal).performClick();
        assertTrue(shown(main, body) instanceof FragmentCustPersonal);
        assertEquals("张先生", ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString());
        // Rows are clicked in order, and each one must start the class at the same position.
        assertMenu(main, R.id.lv_cpersonal_list, BalanceMenuActivity.class, BlacklistActivity.class,
                PasswordActivity.class, ProblemReportActivity.class, AboutActivity.class);
        // The resource tables are refreshed from the lists of the login.
        Ui.waitFor(() -> !FTContext.getInstance().getResourceByType(1).isEmpty());
        assertFalse(FTContext.getInstance().getResourceByType(3).isEmpty());
        // Connected to the chat, whose user names now come from the back end.
        assertNotNull(RongIMClient.getInstance().getCurrentUserId());
        assertEquals("李翻译", RongIM.getUserInfo("10002").getName());
    }

    @Test
    public void translatorTabsAndDoubleBackExit() throws Exception {
        Ui.login("13900000001");
        MainActivity main = Ui.start(MainActivity.class);
        int body = R.id.fl_tmain_body;
        assertTrue(shown(main, body) instanceof FragmentMarket);
        main.findViewById(R.id.rb_tmain_order).performClick();
        assertTrue(shown(main, body) instanceof FragmentOrder);
        main.findViewById(R.id.rb_tmain_message).performClick();
        assertTrue(shown(main, body) instanceof FragmentMessage);
        main.findViewById(R.id.rb_tmain_personal).performClick();
        assertTrue(shown(main, body) instanceof FragmentTransPersonal);
        assertEquals("李翻译", ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString());
        assertMenu(main, R.id.lv_personal_list, BalanceMenuActivity.class, CallRecordsActivity.class,
                PasswordActivity.class, ProblemReportActivity.class, AboutActivity.class);
        // The first back press only warns, the second one exits.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.exit_by_double_click), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second back press takes the translator off the back end's online list, but the
        // screen finishes only after the main looper is advanced by 500 ms.
        Ui.waitFor(() -> !ctiOnline("13900000001"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutLoginTheScreenCloses() {
        // With no stored login the screen finishes during start and never starts the service.
        MainActivity main = Ui.start(MainActivity.class);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // the translators' personal tab starts with no login stored
        assertEquals(5, ((ListView) Ui.host(new FragmentTransPersonal()).findViewById(R.id.lv_personal_list)).getCount());
    }

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        // Registering a stock-browser package lets the download intent resolve to it, which the
        // package check below relies on.
        browser("com.android.browser", "com.android.browser.BrowserActivity");
        Ui.login("13800000001");
        MainActivity main = Ui.start(MainActivity.class);
        // The version check is asynchronous, so the test polls until the dialog exists before
        // reading its title and the release text served by the back end.
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.version_upgrade), shadowOf(dialog).getTitle().toString());
        assertEquals("新版本1.1：优化订单流程，修复已知问题。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:" + BackEnd.PORT + "/files/FindTranslator-1.1.apk", browser.getDataString());
        assertEquals("com.android.browser", browser.getComponent().getPackageName());
        // A real HTTP request to the same URL shows that the back end serves the file the dialog
        // points to.
        assertEquals(200, ((HttpURLConnection) new URL(browser.getDataString()).openConnection()).getResponseCode());
    }

    @Test
    public void updateWithoutTheStockBrowserOpensAnother() throws Exception {
        Ui.login("13800000001");
        MainActivity main = Ui.start(MainActivity.class);
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The alternative browser is installed only after the dialog shows, and unresolved starts
        // now throw. The test still expects the same download URL to be started, now handled by
        // the other browser.
        otherBrowserOnly();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:" + BackEnd.PORT + "/files/FindTranslator-1.1.apk",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The device's one browser is not the stock one, and a start that nothing takes throws. */
    static void otherBrowserOnly() throws Exception {
        // The only VIEW handler for http is this package, so an intent aimed at the stock browser
        // resolves to nothing.
        browser("org.other.browser", "org.other.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private static void browser(String pkg, String cls) throws Exception {
        // Matching VIEW with the DEFAULT category and the http scheme makes an implicit VIEW of
        // the download URL resolve to this component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(new ComponentName(pkg, cls));
        pm.addIntentFilterForActivity(new ComponentName(pkg, cls), filter);
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        // Giving the app the same version name the back end offers (1.1) means the check must find
        // no upgrade.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.1";
        Ui.login("13800000001");
        Ui.start(MainActivity.class);
        // There is no event to wait for when nothing should appear, so the main looper is pumped
        // in 20 ms steps for two seconds to give the asynchronous check time to finish.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void personalTabExitLogsOutEverywhere() {
        Ui.login("13800000001");
        // The service is built directly so that this test holds the instance and can later ask
        // whether it stopped itself.
        KeepaliveService service = Robolectric.buildService(KeepaliveService.class).create().get();
        MainActivity main = Ui.start(MainActivity.class);
        assertNotNull(RongIMClient.getInstance().getCurrentUserId());
        assertTrue(ctiOnline("13800000001"));
        main.findViewById(R.id.rb_cmain_personal).performClick();
        // Pending fragment transactions are flushed so the personal fragment's exit button is in
        // the view hierarchy before it is clicked.
        main.getSupportFragmentManager().executePendingTransactions();
        main.findViewById(R.id.btn_cpersonal_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exit is expected to stop the service both from inside and through stopService,
        // disconnect the chat, and go offline at the back end. The screen finishes and the process
        // is killed only after a further 500 ms of looper time.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(KeepaliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(RongIMClient.getInstance().getCurrentUserId());
        Ui.waitFor(() -> !ctiOnline("13800000001"));
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Each row of the personal menu opens its screen. */
    private static void assertMenu(MainActivity main, int list, Class<?>... screens) {
        // The row count must equal the number of classes. Because getNextStartedActivity takes
        // each intent off the queue, every click is matched against exactly one start.
        ListView menu = (ListView) main.findViewById(list);
        assertEquals(screens.length, menu.getCount());
        for (int i = 0; i < screens.length; i++) {
            menu.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private boolean ctiOnline(String cellphone) {
        try {
            // Looks up the number by substring in the JSON text of the back end's online list. Any
            // JSONException becomes an AssertionError, so the method can be used inside waitFor
            // lambdas that cannot throw checked exceptions.
            return backEnd.server.store().getJSONArray("ctiOnline").toString().contains(cellphone);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment that shows in the main screen's body. */
    private static Fragment shown(MainActivity main, int body) {
        // Pending transactions are run first so that a fragment committed by the last click is
        // already attached. assertNull(found) fails if two visible fragments share the body, and
        // the method returns null when none does.
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getId() == body && f.isVisible()) {
                assertNull(found);
                found = f;
            }
        }
        return found;
    }
}
