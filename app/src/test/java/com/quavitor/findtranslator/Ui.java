package com.quavitor.findtranslator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.quavitor.findtranslator.utils.LibLogin;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What a test does as a user: log in, open a screen, wait for the back end's answer to show. */
public final class Ui {
    private Ui() {
    }

    /** Logs in through the app's own login chain (password 123456, as seeded). */
    public static void login(String cellphone) {
        assertEquals(LibLogin.SUCCESS, LibLogin.isUserLogin(RuntimeEnvironment.getApplication(), cellphone, "123456"));
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Runs the main looper while background tasks talk to the back end, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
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
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
