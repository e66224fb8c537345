package com.quarobex.knweeconstruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.lannoren.android.newname.service.MediaStreamingService;
import com.lannoren.android.newname.service.MediaStreamingServiceOld;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private static final String STREAM = "http://radio.example/live";
    private static final int PREPARATION_MILLIS = 300;

    private final Host host = new Host();

    @Before
    public void streamsPrepare() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, PREPARATION_MILLIS));
    }

    private void prepared() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARATION_MILLIS));
    }

    @Test
    public void pagePlaysPausesAndStopsTheRadio() throws Exception {
        WebView webview = Host.webview(Host.start(new Intent()));
        Host.call(webview, "androidAudio", "play", STREAM + ";");
        host.runServices();
        assertEquals("Loading…", host.notificationTitle(0));
        prepared();
        assertEquals("Playing", host.notificationTitle(0));
        Intent open = shadowOf(host.notification(0).contentIntent).getSavedIntent();
        assertEquals(WebAppActivity.class.getName(), open.getComponent().getClassName());

        Host.call(webview, "androidAudio", "pause");
        host.runServices();
        assertEquals("Paused", host.notificationTitle(0));
        Host.call(webview, "androidAudio", "pause");
        host.runServices();
        assertEquals("Playing", host.notificationTitle(0));

        Host.call(webview, "androidAudio", "stop");
        host.runServices();
        assertNull(host.notification(0));
    }

    @Test
    public void playWithoutUrlStops() throws Exception {
        WebView webview = Host.webview(Host.start(new Intent()));
        Host.call(webview, "androidAudio", "play", (Object) null);
        host.runServices();
        assertNull(host.notification(0));
        assertTrue(shadowOf(host.service(MediaStreamingService.class)).isStoppedBySelf());
    }

    @Test
    public void receiversHearTheStatusAndTheScreenKeepsThePlayingId() throws Exception {
        WebAppActivity activity = Host.start(new Intent());
        List<String> heard = new ArrayList<>();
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
        receiver.getStatusAsync();
        host.runServices();
        assertEquals(List.of("stop 7", "play 7", "pause 7", "pause 7"), heard);

        Host.call(Host.webview(activity), "androidAudio", "play", STREAM);
        assertEquals(7, shadowOf(activity).peekNextStartedService().getLongExtra("id", 0));
        host.runServices();
        Host.call(Host.webview(activity), "androidAudio", "stop");
        host.runServices();
        Host.call(Host.webview(activity), "androidAudio", "play", STREAM);
        assertEquals(-1, shadowOf(activity).peekNextStartedService().getLongExtra("id", 0));
    }

    @Test
    public void phoneCallPausesAndResumesTheRadio() throws Exception {
        host.context.startService(MediaStreamingService.getStartServiceAndPlayIntent(host.context, STREAM, 1));
        host.runServices();
        prepared();
        TelephonyManager telephony = (TelephonyManager) host.context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        host.runServices();
        assertEquals("Paused", host.notificationTitle(0));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        host.runServices();
        assertEquals("Playing", host.notificationTitle(0));
    }

    @Test
    public void olderServiceIsDrivenByItsStaticCalls() throws Exception {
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
        MediaStreamingServiceOld.pausePlaying(host.context, false);
        MediaStreamingServiceOld.pausePlaying(host.context, false);
        host.runServices();
        assertEquals("Paused", host.notificationTitle(0));
        MediaStreamingServiceOld.pausePlaying(host.context, true);
        host.runServices();
        assertEquals("Playing", host.notificationTitle(0));

        MediaStreamingServiceOld.stopPlaying(host.context);
        host.runServices();
        assertNull(host.notification(0));
        MediaStreamingServiceOld.stopService(host.context);
        host.runServices();
        assertNull(host.service(MediaStreamingServiceOld.class));
    }
}
