/*
 * Checks under Robolectric that GsoapUtils.call gives null rather than a reply both when the back
 * end answers a SOAP fault and when the server of the BackEnd rule has been stopped before the
 * call.
 */
package com.quavitor.findtranslator.utils;

import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quavitor.findtranslator.BackEnd;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GsoapUtilsTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void soapFaultGivesNull() {
        assertNull(GsoapUtils.call(context, "noSuchMethod", new String[]{}, new ArrayList<Object>()));
    }

    @Test
    public void refusedConnectionGivesNullAfterRetries() {
        // Stopping the rule's server before the call means nothing is listening, so this only
        // passes if call gives null for a failed connection rather than throwing.
        backEnd.server.stop();
        assertNull(GsoapUtils.call(context, "getLanguageList", new String[]{}, new ArrayList<Object>()));
    }
}
