/*
 * Covers the call-records screen twice. The first test has a customer call a translator, reaches
 * the records list from the translator's personal fragment and opens one record's detail. It then
 * plays the recording through Robolectric's media-player shadow, checking that preparation does
 * not hold the main thread and that leaving the screen ends the player. The second test stores 21
 * calls and hands the list to the shared offline-then-online pull-up check.
 */
package com.quavitor.findtranslator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavitor.findtranslator.BackEnd;
import com.quavitor.findtranslator.R;
import com.quavitor.findtranslator.Ui;
import com.quavitor.findtranslator.fragment.FragmentTransPersonal;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallRecordsActivityTest {
    @Rule
    public final BackEnd backEnd = new BackEnd();

    @Test
    public void translatorOpensACallAndPlaysItsRecording() throws Exception {
        // One ctimakecall on the customer's token stores a single record whose callee is the
        // translator's number.
        Ui.call(Ui.token("13800000001"), "ctimakecall", "called", "13900000001");
        Ui.login("13900000001");
        FragmentActivity host = Ui.host(new FragmentTransPersonal());
        // Position 1 of the translator's personal list is the entry that starts the call-records
        // screen.
        shadowOf((ListView) host.findViewById(R.id.lv_personal_list)).performItemClick(1);
        CallRecordsActivity records = Ui.start(CallRecordsActivity.class, shadowOf(host).getNextStartedActivity());
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // The first record is read from child index 1, so the wait needs that child to exist and
        // carry the nickname view.
        Ui.waitFor(() -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.tv_record_item_nickname) != null);
        assertEquals("张先生", ((TextView) list.getChildAt(1).findViewById(R.id.tv_record_item_nickname)).getText().toString());
        // From the translator's side, this record is labelled as the called party.
        assertEquals("被叫", ((TextView) list.getChildAt(1).findViewById(R.id.tv_record_item_id)).getText().toString());
        shadowOf(list).performItemClick(1);
        ActivityController<RecordDetailActivity> shown = Robolectric.buildActivity(RecordDetailActivity.class,
                shadowOf(records).getNextStartedActivity()).setup();
        RecordDetailActivity detail = shown.get();
        assertEquals("张先生", Ui.text(detail, R.id.tv_record_detail_nickname));
        assertEquals("C10001", Ui.text(detail, R.id.tv_record_detail_id));
        // The detail shows a 60-second call as 1 minute 0 seconds.
        assertEquals("1分0秒", Ui.text(detail, R.id.tv_record_detail_duration));

        // the recording is the server's file at call_record_server + audiopath
        String audio = "http://127.0.0.1:" + BackEnd.PORT + "/records/1.wav";
        HttpURLConnection get = (HttpURLConnection) new URL(audio).openConnection();
        assertEquals(200, get.getResponseCode());
        assertEquals("audio/wav", get.getContentType());
        // it takes 2 seconds to load, and the screen is not held meanwhile
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1000, 2000));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The screen creates its own MediaPlayer, so the create listener captures its shadow into
        // the one-element array for later checks.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        long clicked = SystemClock.uptimeMillis();
        detail.findViewById(R.id.ib_record_play).performClick();
        // The paused clock has not moved, so the click returned without waiting for the 2000 ms
        // preparation.
        assertEquals(clicked, SystemClock.uptimeMillis());
        assertEquals(detail.getString(R.string.start_play_audio), ShadowToast.getTextOfLatestToast());
        // The play button stays disabled while preparing, so a second tap cannot start another
        // player.
        assertFalse(detail.findViewById(R.id.ib_record_play).isEnabled());
        // Advancing the main looper by the full preparation delay completes preparation, and
        // playback must then have begun.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(player[0].isReallyPlaying());
        // leaving the screen frees the player
        shown.pause().stop().destroy();
        // END is the shadow's state after the player has been released.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void aPullUpWithoutNetworkLeavesItsPageForTheNext() throws Exception {
        String token = Ui.token("13800000001");
        // Twenty-one records are stored before the screen opens, so the list has that many rows to
        // page through.
        for (int i = 0; i < 21; i++) {
            Ui.call(token, "ctimakecall", "called", "13900000001");
        }
        CallRecordsActivity records;
        synchronized (backEnd.server) { // the reply comes once the screen shows, as over a network
            records = Ui.start(CallRecordsActivity.class);
        }
        PullToRefreshListView list = (PullToRefreshListView) records.findViewById(R.id.pull_refresh_list);
        Ui.pullUpOfflineThenOnline(list);
    }
}
