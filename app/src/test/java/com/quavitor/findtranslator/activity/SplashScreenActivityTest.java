/*
 * Drives the splash screen from AUTO_LOGIN, CELLPHONE and PASSWORD in the application-configs
 * preferences, which save() writes before each launch. With auto-login on, the saved pair goes to
 * the back end that the BackEnd rule runs. The test then checks the next screen, the logged-in
 * user and the stored chat token. With auto-login off, the login form appears only after a timed
 * delay. nextScreen() is the shared way to wait for, then take, the intent the splash screen
 * starts.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.FTContext;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void savedLoginOpensTheMainScreen() {
        // 123456 is the password this test expects the back end to accept for the number, so the
        // saved login succeeds.
        save(true, "13800000001", "123456");
        SplashScreenActivity splash = Ui.start(SplashScreenActivity.class);
        Intent next = nextScreen(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("13800000001", App.getInstance().getUserLogin(splash).getCellphone());
        String token = App.getInstance().getUserLogin(splash).getTokenRongcloud();
        // The logged-in user's chat token must also be copied into the FTContext preferences under
        // RONGCLOUD_TOKEN.
        assertEquals(token, FTContext.getInstance().getSharedPreferences().getString("RONGCLOUD_TOKEN", null));
    }

    @Test
    public void wrongSavedPasswordOrNoAutoLoginOpensTheLoginForm() {
        save(true, "13800000001", "654321");
        SplashScreenActivity splash = Ui.start(SplashScreenActivity.class);
        Intent next = nextScreen(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // A refused auto-login hands the login form 3 in login_result; the -1 default makes a
        // missing extra fail here.
        assertEquals(3, next.getIntExtra("login_result", -1));
        assertNull(App.getInstance().getUserLogin(splash));
        assertEquals(View.VISIBLE, Ui.start(LoginActivity.class, next).findViewById(R.id.tv_login_failure).getVisibility());

        save(false, "13800000001", "123456");
        splash = Ui.start(SplashScreenActivity.class);
        // With auto-login off, nothing has started at 2900 ms, and 100 ms later, 3000 ms in all,
        // the login form has started.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        next = nextScreen(splash);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Reached through the timed path, the login form keeps its failure label gone.
        assertEquals(View.GONE, Ui.start(LoginActivity.class, next).findViewById(R.id.tv_login_failure).getVisibility());
        assertNull(App.getInstance().getUserLogin(splash));
    }

    private static void save(boolean autoLogin, String cellphone, String password) {
        // commit() writes synchronously, so the values are stored before the splash screen is
        // created and reads them.
        App.getInstance().getSharedPreferences("application-configs", Context.MODE_PRIVATE).edit()
                .putBoolean("AUTO_LOGIN", autoLogin).putString("CELLPHONE", cellphone).putString("PASSWORD", password)
                .commit();
    }

    private static Intent nextScreen(SplashScreenActivity splash) {
        // peekNextStartedActivity() leaves the intent queued while waiting;
        // getNextStartedActivity() then takes it off the queue.
        Ui.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }
}
