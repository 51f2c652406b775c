/*
 * Robolectric tests for FTContext storage. The first checks that a replacing insert leaves only
 * the latest user info for an id. The second stores three resources across two types, checks reads
 * by type and App's fallback to the stored language list, then deletes them all and checks the
 * list is empty.
 */
package com.quavitor.findtranslator;

import static org.junit.Assert.assertEquals;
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
    /**
     * Both tests go through this field, which holds FTContext's singleton.
     */
    private final FTContext ftc = FTContext.getInstance();

    @Test
    public void theLastStoredUserInfoIsReadBackById() {
        // Checking null first shows id "7" starts unknown, so the final name comes only from the
        // two inserts below.
        assertNull(ftc.getUserInfoById("7"));
        ftc.insertOrReplaceUserInfo(new UserInfo("7", "李雷", Uri.parse("http://127.0.0.1/a.png")), "0");
        // Same id "7" again, so this row replaces the first and the name read back is the second
        // one.
        ftc.insertOrReplaceUserInfo(new UserInfo("7", "李雷雷", Uri.parse("http://127.0.0.1/a.png")), "1");
        assertEquals("李雷雷", ftc.getUserInfoById("7").getName());
    }

    @Test
    public void resourcesAreKeptByType() {
        ftc.insertOrReplaceResourceInTx(Arrays.asList(resource(61, 1, "中文"), resource(46, 1, "英语"),
                resource(3, 2, "法律")));
        // Two of the three resources (61 and 46) have type 1; 3 alone has type 2.
        assertEquals(2, ftc.getResourceByType(1).size());
        assertEquals("法律", ftc.getResourceByType(2).get(0).getLabel());
        // App falls back to the stored lists when none was loaded in this run.
        assertEquals(2, App.getInstance().getLanguageList().size());
        ftc.deleteResourceAll();
        assertTrue(ftc.getResourceByType(1).isEmpty());
    }

    private static Resource resource(int resid, int type, String label) {
        // Only resid, type and label vary; the first argument is always null and the last always
        // 0.
        return new Resource(null, resid, type, label, 0);
    }
}
