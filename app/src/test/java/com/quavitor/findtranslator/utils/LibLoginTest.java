package com.quavitor.findtranslator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavitor.findtranslator.App;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.database.Resource;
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
    public void customerLoginStoresTheUserAndTheFiveLists() {
        assertEquals(LibLogin.SUCCESS, LibLogin.isUserLogin(context, "13800000001", "123456"));
        UserLogin user = App.getInstance().getUserLogin(context);
        assertEquals(0, user.getStatus());
        assertEquals("13800000001", user.getCellphone());
        assertFalse(user.getToken().isEmpty());
        assertFalse(user.getCaller().isEmpty());
        App app = App.getInstance();
        assertTrue(hasResid(app.getLanguageList(), 61));
        assertTrue(hasResid(app.getLanguageList(), 46));
        for (List<Resource> list : Arrays.asList(app.getIndustryList(), app.getCityList(),
                app.getPurposeList(), app.getBankList())) {
            assertFalse(list.isEmpty());
        }
    }

    @Test
    public void translatorLoginHasTranslatorStatus() {
        assertEquals(LibLogin.SUCCESS, LibLogin.isUserLogin(context, "13900000001", "123456"));
        assertEquals(2, App.getInstance().getUserLogin(context).getStatus());
    }

    @Test
    public void unregisteredNumberAndWrongPasswordAreTold() {
        assertEquals(LibLogin.UNREGISTER, LibLogin.isUserLogin(context, "13700000000", "123456"));
        assertEquals(LibLogin.PASSWORD_ERROR, LibLogin.isUserLogin(context, "13800000001", "654321"));
        assertNull(App.getInstance().getUserLogin(context));
    }

    @Test
    public void refusedCtiLoginIsRetriedAfterLogout() throws Exception {
        assertEquals(LibLogin.SUCCESS, LibLogin.isUserLogin(context, "13800000001", "123456"));
        // Still logged in to CTI, so a second ctilogin is refused ...
        UserLogin user = App.getInstance().getUserLogin(context);
        List<Object> values = new ArrayList<Object>(Arrays.asList(user.getCellphone(), user.getToken()));
        String reply = GsoapUtils.call(context, "ctilogin", new String[]{"tel", "token"}, values);
        assertNotEquals(0, new JSONObject(reply).optInt("result"));
        // ... and the login chain logs out and in again.
        assertEquals(LibLogin.SUCCESS, LibLogin.isUserLogin(context, "13800000001", "123456"));
    }

    private static boolean hasResid(List<Resource> list, int resid) {
        for (Resource resource : list) {
            if (resource.getResid() == resid) {
                return true;
            }
        }
        return false;
    }
}
