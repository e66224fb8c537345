/*
 * Robolectric tests of C2DM push. Starting the screen asks for registration, and a registration
 * broadcast is stored and posted to a stub server. A message broadcast posts a notification whose
 * intent reopens the screen on the message's url. The stub runs as a separate java process on
 * register_url's port, and its printed lines arrive through a queue; stopServer kills it after
 * every test.
 */
package com.quarobex.knweeconstruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.google.android.c2dm.C2DMessaging;
import com.quarobex.knweeconstruction.c2dm.C2DMReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Host host = new Host();
    private Process server;

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    /** Starts the registration server of stubs/ as the README does, and hands on what it prints. */
    private BlockingQueue<String> startServer() throws Exception {
        // The port is taken from register_url so that the stub listens exactly where
        // DeviceRegister will post.
        int port = Uri.parse(host.context.getString(R.string.register_url)).getPort();
        // The .java file is launched directly as a single-file program, and stderr is merged so
        // that startup errors appear in the same queue.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RegistrationServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // A reader thread moves every output line into the queue, so the test can wait with a
        // timeout instead of blocking on the pipe.
        new Thread(() -> output.lines().forEach(lines::add)).start();
        assertEquals("listening on http://localhost:" + port + "/register", lines.poll(30, TimeUnit.SECONDS));
        return lines;
    }

    private Intent fromPushService(String action) {
        // The app's package is added as category, as the push service's broadcasts carry it.
        return new Intent(action).addCategory(host.context.getPackageName());
    }

    @Test
    public void startAsksForRegistration() {
        WebAppActivity activity = Host.start(new Intent());
        // Creating the screen sends the registration request at once, so the first started service
        // is that request.
        Intent register = shadowOf(activity).getNextStartedService();
        assertEquals(C2DMessaging.REQUEST_REGISTRATION_INTENT, register.getAction());
        assertEquals("push.sender@mail.example", register.getStringExtra(C2DMessaging.EXTRA_SENDER));
    }

    @Test
    public void registrationIsStoredAndSentToTheServer() throws Exception {
        BlockingQueue<String> serverOutput = startServer();
        ActivityController<WebAppActivity> screen = Robolectric.buildActivity(WebAppActivity.class).setup();
        host.context.sendBroadcast(fromPushService("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "device-42"));
        // runServices delivers the broadcast and runs the C2DM service, whose callback posts from
        // its own thread; the poll waits up to ten seconds for that post.
        host.runServices();
        assertEquals("registered regId=device-42&viewuid=306452", serverOutput.poll(10, TimeUnit.SECONDS));
        assertEquals("device-42", C2DMessaging.getRegistrationId(host.context));

        // Pausing and resuming the screen sends the stored id again, so the stub prints a second,
        // identical line.
        screen.pause().resume();
        assertEquals("registered regId=device-42&viewuid=306452", serverOutput.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void messageShowsNotificationOpeningItsUrl() throws Exception {
        String url = "http://webapp-builder.example/news/7";
        host.context.sendBroadcast(fromPushService("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "New site report").putExtra("url", url));
        host.runServices();
        Notification notification = host.notification(1);
        assertNotNull(notification);
        assertEquals("New site report", notification.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent reads the intent held by the PendingIntent, which then starts the screen
        // as a tap would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(url, shadowOf(Host.webview(Host.start(open))).getLastLoadedUrl());
    }
}
