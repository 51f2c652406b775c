package com.quavitor.findtranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.quavitor.findtranslator.database.Resource;

import io.rong.imlib.model.UserInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FTContextTest {
    private final FTContext ftc = FTContext.getInstance();

    @Test
    public void onlyStatusesOneThreeFiveCountAsFound() {
        assertFalse(ftc.searchUserInfosById("7"));
        for (String status : Arrays.asList("0", "1", "2", "3", "4", "5")) {
            ftc.insertOrReplaceUserInfo(new UserInfo("7", "李雷", Uri.parse("http://127.0.0.1/a.png")), status);
            boolean expected = status.equals("1") || status.equals("3") || status.equals("5");
            assertEquals(status, expected, ftc.searchUserInfosById("7"));
        }
        ftc.updateUserInfos("7", "0");
        assertFalse(ftc.searchUserInfosById("7"));
        assertEquals("李雷", ftc.getUserInfoById("7").getName());
        ftc.deleteUserInfos();
        assertNull(ftc.getUserInfoById("7"));
    }

    @Test
    public void resourcesAreKeptByType() {
        ftc.insertOrReplaceResourceInTx(Arrays.asList(resource(61, 1, "中文"), resource(46, 1, "英语"),
                resource(3, 2, "法律")));
        ftc.insertOrReplaceResource(resource(5, 5, "中国银行"));
        assertEquals(2, ftc.getResourceByType(1).size());
        assertEquals("法律", ftc.getResourceByType(2).get(0).getLabel());
        // App falls back to the stored lists when none was loaded in this run.
        assertEquals(2, App.getInstance().getLanguageList().size());
        ftc.deleteResourceType(1);
        assertTrue(ftc.getResourceByType(1).isEmpty());
        assertEquals(1, ftc.getResourceByType(5).size());
        ftc.deleteResourceAll();
        assertTrue(ftc.getResourceByType(5).isEmpty());
    }

    private static Resource resource(int resid, int type, String label) {
        return new Resource(null, resid, type, label, 0);
    }
}
