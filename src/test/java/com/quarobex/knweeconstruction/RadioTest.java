/*
 * Robolectric tests of the radio. The page's androidAudio interface and the services' static
 * helpers start, pause and stop MediaStreamingService and MediaStreamingServiceOld. Results are
 * read from notification 0's title and from status broadcasts. Every stream prepares after 300 ms
 * of simulated time, and BROKEN_STREAM reports an error during playback. Each step that sends an
 * intent is followed by host.runServices, and prepared() advances the main looper so that
 * preparation completes.
 */
package com.quarobex.knweeconstruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.lannoren.android.newname.service.MediaStreamingService;
import com.lannoren.android.newname.service.MediaStreamingServiceOld;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private static final String STREAM = "http://radio.example/live";
    private static final String BROKEN_STREAM = "http://radio.example/broken";
    /**
     * This is the simulated preparation delay; prepared() idles exactly this long.
     */
    private static final int PREPARATION_MILLIS = 300;

    private final Host host = new Host();

    @Before
    public void streamsPrepare() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // 600000 ms is the media's duration, and PREPARATION_MILLIS is the delay before
            // preparation completes.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, PREPARATION_MILLIS);
            if (source.equals(DataSource.toDataSource(BROKEN_STREAM))) {
                // The error is scheduled 1000 ms into playback, so the broken stream first reaches
                // Playing and then fails.
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        // The player's states are kept as on a device
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    private void prepared() {
        // Advancing the main looper by the preparation delay fires the prepared callback, which
        // moves the service from loading to playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARATION_MILLIS));
    }

    @Test
    public void pagePlaysPausesAndStopsTheRadio() throws Exception {
        WebView webview = Host.webview(Host.start(new Intent()));
        // The page passes the url with a trailing semicolon; the test checks only that playback
        // starts from it.
        Host.call(webview, "androidAudio", "play", STREAM + ";");
        host.runServices();
        // The title reads Loading… from the start command until preparation ends.
        assertEquals("Loading…", host.notificationTitle(0));
        prepared();
        assertEquals("Playing", host.notificationTitle(0));
        // Tapping the radio notification opens WebAppActivity.
        Intent open = shadowOf(host.notification(0).contentIntent).getSavedIntent();
        assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());

        Host.call(webview, "androidAudio", "pause");
        host.runServices();
        assertEquals("Paused", host.notificationTitle(0));
        // A second pause returns to Playing, so the page's pause works as a switch.
        Host.call(webview, "androidAudio", "pause");
        host.runServices();
        assertEquals("Playing", host.notificationTitle(0));

        Host.call(webview, "androidAudio", "stop");
        host.runServices();
        // Stop removes notification 0 entirely.
        assertNull(host.notification(0));
    }

    @Test
    public void playWithoutUrlStops() throws Exception {
        WebView webview = Host.webview(Host.start(new Intent()));
        // With no url the service posts no notification and stops itself.
        Host.call(webview, "androidAudio", "play", (Object) null);
        host.runServices();
        assertNull(host.notification(0));
        assertTrue(shadowOf(host.service(MediaStreamingService.class)).isStoppedBySelf());
    }

    @Test
    public void receiversHearTheStatusAndTheScreenKeepsThePlayingId() throws Exception {
        WebAppActivity activity = Host.start(new Intent());
        List<String> heard = new ArrayList<>();
        // The receiver turns the service's status broadcasts into onPlay, onPause and onStop calls
        // carrying the stream id.
        MediaStreamingService.MediaStreamingReceiver receiver = new MediaStreamingService.MediaStreamingReceiver(host.context) {
            public void onPlay(long id) {
                heard.add("play " + id);
            }

            public void onPause(long id) {
                heard.add("pause " + id);
            }

            public void onStop(long id) {
                heard.add("stop " + id);
            }
        };
        receiver.register();

        host.context.startService(MediaStreamingService.getStartServiceAndPlayIntent(host.context, STREAM, 7));
        host.runServices();
        prepared();
        host.context.startService(MediaStreamingService.getPausePlayingIntent(host.context));
        // getStatusAsync asks the service for its state, and the answer arrives as a broadcast
        // during runServices.
        receiver.getStatusAsync();
        host.runServices();
        // Traced: starting id 7 reports stop 7 then play 7, the pause reports pause 7, and the
        // status request repeats the current state as a second pause 7.
        assertEquals(List.of("stop 7", "play 7", "pause 7", "pause 7"), heard);

        Host.call(Host.webview(activity), "androidAudio", "play", STREAM);
        // The screen kept id 7 from the broadcasts, so its play carries 7; peek leaves the intent
        // queued for runServices to deliver.
        assertEquals(7, shadowOf(activity).peekNextStartedService().getLongExtra("id", 0));
        host.runServices();
        Host.call(Host.webview(activity), "androidAudio", "stop");
        host.runServices();
        Host.call(Host.webview(activity), "androidAudio", "play", STREAM);
        // After stop the screen holds no playing id and sends -1.
        assertEquals(-1, shadowOf(activity).peekNextStartedService().getLongExtra("id", 0));

        // A stream that fails while playing is stopped, and a pause toggle leaves it so
        host.context.startService(MediaStreamingService.getStartServiceAndPlayIntent(host.context, BROKEN_STREAM, 8));
        host.runServices();
        prepared();
        // One more second of playback reaches the scheduled error, which stops the broken stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.context.startService(MediaStreamingService.getPausePlayingIntent(host.context));
        heard.clear();
        receiver.getStatusAsync();
        host.runServices();
        // Only stop 8 is heard, so the pause toggle after the error neither resumed nor paused the
        // stream.
        assertEquals(List.of("stop 8"), heard);
    }

    /** As on a device, the state goes to the registered listeners and comes as a broadcast. */
    private void callState(TelephonyManager telephony, int state) throws Exception {
        shadowOf(telephony).setCallState(state);
        host.context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // runServices delivers the broadcast and any pause or resume intent it caused, so the
        // title is current when it is checked.
        host.runServices();
    }

    @Test
    public void phoneCallPausesAndResumesTheRadio() throws Exception {
        host.context.startService(MediaStreamingService.getStartServiceAndPlayIntent(host.context, STREAM, 1));
        host.runServices();
        prepared();
        TelephonyManager telephony = (TelephonyManager) host.context.getSystemService(Context.TELEPHONY_SERVICE);
        // IDLE while playing changes nothing; the expected titles show that RINGING pauses,
        // OFFHOOK keeps the pause and IDLE resumes.
        callState(telephony, TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Playing", host.notificationTitle(0));
        callState(telephony, TelephonyManager.CALL_STATE_RINGING);
        assertEquals("Paused", host.notificationTitle(0));
        callState(telephony, TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("Paused", host.notificationTitle(0));
        callState(telephony, TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Playing", host.notificationTitle(0));

        // One listener hears the calls, however many broadcasts came
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // No broadcast is sent here, so only the listener reacts; a second listener would queue a
        // second intent and the next poll would not be null.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNotNull(app.getNextStartedService());
        assertNull(app.getNextStartedService());

        // A stream that the user paused stays paused through a call
        callState(telephony, TelephonyManager.CALL_STATE_IDLE);
        host.context.startService(MediaStreamingService.getPausePlayingIntent(host.context));
        host.runServices();
        callState(telephony, TelephonyManager.CALL_STATE_RINGING);
        assertEquals("Paused", host.notificationTitle(0));
        // IDLE resumes only a stream the call paused, so this one stays Paused.
        callState(telephony, TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Paused", host.notificationTitle(0));
    }

    @Test
    public void olderServiceIsDrivenByItsStaticCalls() throws Exception {
        // The older service is driven only through its static helpers, which send the intents that
        // runServices delivers.
        MediaStreamingServiceOld.startServiceAndPlay(host.context, STREAM);
        host.runServices();
        assertEquals("Loading…", host.notificationTitle(0));
        prepared();
        assertEquals("Playing", host.notificationTitle(0));

        MediaStreamingServiceOld.pausePlaying(host.context);
        host.runServices();
        assertEquals("Paused", host.notificationTitle(0));
        MediaStreamingServiceOld.resumePlaying(host.context);
        host.runServices();
        assertEquals("Playing", host.notificationTitle(0));
        // Two false calls delivered together leave it Paused, so false only pauses; true from
        // Paused then resumes, as a toggle would.
        MediaStreamingServiceOld.pausePlaying(host.context, false);
        MediaStreamingServiceOld.pausePlaying(host.context, false);
        host.runServices();
        assertEquals("Paused", host.notificationTitle(0));
        MediaStreamingServiceOld.pausePlaying(host.context, true);
        host.runServices();
        assertEquals("Playing", host.notificationTitle(0));
        // A pause queued before a new start, both delivered in one runServices, ends as Playing
        // once prepared, because the later start wins.
        MediaStreamingServiceOld.pausePlaying(host.context);
        MediaStreamingServiceOld.startServiceAndPlay(host.context, STREAM);
        host.runServices();
        prepared();
        assertEquals("Playing", host.notificationTitle(0));

        MediaStreamingServiceOld.stopPlaying(host.context);
        host.runServices();
        assertNull(host.notification(0));
        // stopPlaying ends playback only; stopService makes runServices destroy the service, so
        // service() returns null.
        MediaStreamingServiceOld.stopService(host.context);
        host.runServices();
        assertNull(host.service(MediaStreamingServiceOld.class));
    }
}
