/*
 * Robolectric check of the single-field input screen: started with request code 16, it labels the
 * field with the name prompt, and on submit returns RESULT_OK with the typed text in the "data"
 * extra. Started without the intent built here, it is finishing at once.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputActivityTest {

    @Test
    public void returnsTheTypedText() {
        // The request code travels as an intent extra, and the screen picks its prompt from it: 16
        // gives the name prompt checked below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputActivity.class).putExtra("requestCode", 16);
        InputActivity screen = Ui.start(InputActivity.class, intent);
        assertEquals(screen.getString(R.string.name_input_prompt),
                ((TextView) screen.findViewById(R.id.tv_input_label)).getText().toString());
        ((EditText) screen.findViewById(R.id.et_input_edit)).setText("王小明");
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("王小明", shadowOf(screen).getResultIntent().getStringExtra("data"));
        // With no request code in the intent, the screen has nothing to ask for and is expected to
        // finish itself right after starting.
        assertTrue(Ui.start(InputActivity.class).isFinishing());
    }
}
