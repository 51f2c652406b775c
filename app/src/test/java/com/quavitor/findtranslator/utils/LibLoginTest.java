/*
 * Drives LibLogin.isUserLogin under Robolectric against the back end of the BackEnd rule, checking
 * its result codes and what it leaves as App's stored login. One test expects an unknown number
 * and a wrong password to give UNREGISTER and PASSWORD_ERROR. The other logs in, sends its own
 * ctilogin with the stored phone and token while still logged in, and then expects a second
 * isUserLogin to succeed anyway.
 */
package com.quavitor.findtranslator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.model.UserLogin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibLoginTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unregisteredNumberAndWrongPasswordAreTold() {
        assertEquals(LibLogin.UNREGISTER, LibLogin.isUserLogin(context, "13700000000", "123456"));
        assertEquals(LibLogin.PASSWORD_ERROR, LibLogin.isUserLogin(context, "13800000001", "654321"));
        // Both failed attempts must leave no login stored, so a failure path that still saved a
        // user would fail this check.
        assertNull(App.getInstance().getUserLogin(context));
    }

    @Test
    public void refusedCtiLoginIsRetriedAfterLogout() throws Exception {
        assertEquals(LibLogin.SUCCESS, LibLogin.isUserLogin(context, "13800000001", "123456"));
        // Still logged in to CTI, so a second ctilogin is refused ...
        UserLogin user = App.getInstance().getUserLogin(context);
        List<Object> values = new ArrayList<Object>(Arrays.asList(user.getCellphone(), user.getToken()));
        String reply = GsoapUtils.call(context, "ctilogin", new String[]{"tel", "token"}, values);
        // optInt gives 0 when result is missing, so a reply without a result field fails this
        // assertion just as a successful one does.
        assertNotEquals(0, new JSONObject(reply).optInt("result"));
        // ... and the login chain logs out and in again.
        assertEquals(LibLogin.SUCCESS, LibLogin.isUserLogin(context, "13800000001", "123456"));
    }
}
