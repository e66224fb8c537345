/*
 * Robolectric tests of the main screen: the splash and progress bars, which URLs it opens or sends
 * outside, the document and information screens, popups, fullscreen video, back handling, location
 * prompts, storage quotas and the page's LocalStorage. They call the screen's WebChromeClient and
 * WebViewClient directly, as the WebView would. They then check the last loaded URL, the started
 * activities and the dialogs.
 */
package com.quarobex.knweeconstruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest {
    private static final String PAGE = "http://webapp-builder.example/306452";

    private static WebChromeClient chrome(WebView webview) {
        return shadowOf(webview).getWebChromeClient();
    }

    private static WebViewClient client(WebView webview) {
        return shadowOf(webview).getWebViewClient();
    }

    @Test
    public void startShowsSplashLoadsPageAndFollowsProgress() {
        WebView webview = Host.webview(Host.start(new Intent()));
        Dialog splash = ShadowDialog.getLatestDialog();
        assertEquals(PAGE, shadowOf(webview).getLastLoadedUrl());
        assertTrue(splash.isShowing());

        // Progress 40 appears on both the screen's bar and the splash's bar; at 100 the screen's
        // bar is hidden.
        chrome(webview).onProgressChanged(webview, 40);
        ProgressBar progress = (ProgressBar) ((View) webview.getParent()).findViewById(R.id.progress);
        assertEquals(40, progress.getProgress());
        assertEquals(40, ((ProgressBar) splash.findViewById(android.R.id.progress)).getProgress());
        chrome(webview).onProgressChanged(webview, 100);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        client(webview).onPageFinished(webview, PAGE);
        assertFalse(splash.isShowing());
    }

    @Test
    public void splashGoesOnLoadErrorOrAfterFiveSeconds() {
        WebView webview = Host.webview(Host.start(new Intent()));
        Dialog splash = ShadowDialog.getLatestDialog();
        // A load error dismisses the splash at once, without waiting for the timeout.
        client(webview).onReceivedError(webview, WebViewClient.ERROR_CONNECT, "no network", PAGE);
        assertFalse(splash.isShowing());

        Host.start(new Intent());
        splash = ShadowDialog.getLatestDialog();
        // After 4900 ms of simulated time the splash is still up, and after 5000 ms it is gone,
        // which pins the timeout to five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(splash.isShowing());
    }

    @Test
    public void opensOnlyAppUrls() {
        // https on the app's host is accepted, while another host or the ftp scheme falls back to
        // PAGE, so both scheme and host are checked.
        String appUrl = "https://webapp-builder.example/news";
        WebAppActivity activity = Host.start(new Intent().putExtra(WebAppActivity.EXTRA_OPEN_URL, appUrl));
        assertEquals(appUrl, shadowOf(Host.webview(activity)).getLastLoadedUrl());

        activity = Host.start(new Intent().putExtra(WebAppActivity.EXTRA_OPEN_URL, "http://other.example/news"));
        assertEquals(PAGE, shadowOf(Host.webview(activity)).getLastLoadedUrl());
        activity = Host.start(new Intent().putExtra(WebAppActivity.EXTRA_OPEN_URL, "ftp://webapp-builder.example/news"));
        assertEquals(PAGE, shadowOf(Host.webview(activity)).getLastLoadedUrl());

        activity = Host.start(new Intent().putExtra(WebAppActivity.EXTRA_SHOW_MAP, true));
        // EXTRA_SHOW_MAP loads PAGE with a map fragment appended.
        assertEquals(PAGE + "#poi-map_306452", shadowOf(Host.webview(activity)).getLastLoadedUrl());

        // onOpenUrl on a running screen applies the same check: a foreign url keeps the current
        // page, and an app url replaces it.
        activity.onOpenUrl("http://other.example/news");
        assertEquals(PAGE + "#poi-map_306452", shadowOf(Host.webview(activity)).getLastLoadedUrl());
        activity.onOpenUrl(appUrl);
        assertEquals(appUrl, shadowOf(Host.webview(activity)).getLastLoadedUrl());
    }

    @Test
    public void outsideLinksOpenOutside() {
        WebAppActivity activity = Host.start(new Intent());
        WebView webview = Host.webview(activity);
        // false lets the WebView load app links and about:blank itself; true means the screen
        // handed the link to another app with ACTION_VIEW.
        assertFalse(client(webview).shouldOverrideUrlLoading(webview, "http://webapp-builder.example/page2"));
        assertFalse(client(webview).shouldOverrideUrlLoading(webview, "about:blank"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client(webview).shouldOverrideUrlLoading(webview, "http://other.example/x"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://other.example/x"), view.getData());

        // A link that no installed app opens leaves the screen running
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client(webview).shouldOverrideUrlLoading(webview, "unknown-scheme:x"));
    }

    @Test
    public void documentsOpenInDocsViewer() {
        WebAppActivity activity = Host.start(new Intent());
        WebView webview = Host.webview(activity);
        // Images and the viewer url load normally, so the viewer's own load does not start
        // AppActivity again; only the bare document url does.
        client(webview).onLoadResource(webview, "http://webapp-builder.example/logo.png");
        String viewer = "http://docs.google.com/gview?embedded=true&url=http://webapp-builder.example/plan.pdf";
        client(webview).onLoadResource(webview, viewer);
        assertNull(shadowOf(activity).getNextStartedActivity());

        client(webview).onLoadResource(webview, "http://webapp-builder.example/plan.pdf");
        Intent docs = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), docs.getComponent().getClassName());
        // The document's address is wrapped into the viewer url, so plan.pdf becomes exactly the
        // viewer string above.
        assertEquals(viewer, docs.getDataString());
    }

    @Test
    public void informationButtonOpensAppActivity() {
        // The information button is reached as rlayout's third child, so moving it in the layout
        // breaks this test.
        WebAppActivity activity = Host.start(new Intent());
        ((ViewGroup) activity.findViewById(R.id.rlayout)).getChildAt(2).performClick();
        Intent information = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), information.getComponent().getClassName());
        assertNull(information.getData());
    }

    @Test
    public void appActivityShowsItsUrlOrTheInformationAndCloses() {
        String url = "http://docs.google.com/gview?embedded=true&url=http://webapp-builder.example/plan.pdf";
        AppActivity docs = Robolectric.buildActivity(AppActivity.class, new Intent().setData(Uri.parse(url))).setup().get();
        assertEquals(url, shadowOf(Host.webview(docs)).getLastLoadedUrl());

        AppActivity information = Robolectric.buildActivity(AppActivity.class, new Intent()).setup().get();
        // Without data, the WebView holds the app_information text loaded as data.
        assertEquals(information.getString(R.string.app_information), shadowOf(Host.webview(information)).getLastLoadData().data);
        information.findViewById(android.R.id.button1).performClick();
        assertTrue(information.isFinishing());
    }

    private static Dialog openPopup(WebView webview, WebView.WebViewTransport transport) {
        // The transport travels in the Message's obj field, as the WebView hands it over; a true
        // result accepts the new window.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome(webview).onCreateWindow(webview, false, true, message));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void popupWindowOpensAndCloses() {
        WebView webview = Host.webview(Host.start(new Intent()));
        WebView.WebViewTransport transport = webview.new WebViewTransport();
        Dialog popup = openPopup(webview, transport);
        assertTrue(popup.isShowing());
        // The popup's own WebView is placed in the transport, so the page's new window loads
        // there.
        assertSame(popup.findViewById(R.id.webview), transport.getWebView());
        popup.findViewById(android.R.id.button1).performClick();
        assertFalse(popup.isShowing());

        // The same transport is reused: the second popup puts its WebView in it, and onCloseWindow
        // on that view dismisses the dialog.
        popup = openPopup(webview, transport);
        WebView popupView = transport.getWebView();
        chrome(popupView).onCloseWindow(popupView);
        assertFalse(popup.isShowing());
    }

    @Test
    public void fullscreenVideoShowsAloneUntilBack() {
        WebAppActivity activity = Host.start(new Intent());
        View video = new View(activity);
        boolean[] hidden = {false};
        // The video view replaces the screen's content, so rlayout is no longer found.
        chrome(Host.webview(activity)).onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.isShown());
        assertNull(activity.findViewById(R.id.rlayout));

        // Back while the video shows calls the hide callback and restores rlayout with PAGE still
        // loaded, instead of calling the page's back handler.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(hidden[0]);
        assertTrue(activity.findViewById(R.id.rlayout).isShown());
        assertEquals(PAGE, shadowOf(Host.webview(activity)).getLastLoadedUrl());
    }

    @Test
    public void backGoesToThePageAndThePageCloses() throws Exception {
        WebAppActivity activity = Host.start(new Intent());
        WebView webview = Host.webview(activity);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back is passed to the page's appExtControl_goBack, and the screen stays open; it
        // finishes only when the page calls androidBack.close.
        assertEquals("javascript:window.appExtControl_goBack()", shadowOf(webview).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        Host.call(webview, "androidBack", "close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationPromptAnswersThePage() {
        WebView webview = Host.webview(Host.start(new Intent()));
        List<String> answers = new ArrayList<>();
        // The prompt is answered once with each button: positive allows and negative refuses, and
        // neither answer is retained.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            chrome(webview).onGeolocationPermissionsShowPrompt("http://webapp-builder.example/",
                    (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // The dialog delivers the click through a handler, so idling runs the listener before
            // the next prompt.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("http://webapp-builder.example/ true false", "http://webapp-builder.example/ false false"), answers);
    }

    @Test
    public void storageQuotasAreRaised() {
        WebView webview = Host.webview(Host.start(new Intent()));
        long[] quota = {0};
        // A database over its quota gets a fixed 5 MB (5 * 1024 * 1024 = 5242880 bytes), whatever
        // sizes are passed.
        chrome(webview).onExceededDatabaseQuota(PAGE, "db", 1024, 4096, 8192, q -> quota[0] = q);
        assertEquals(5 * 1024 * 1024, quota[0]);
        // The app cache gets twice the required size, so 3000 becomes 6000.
        chrome(webview).onReachedMaxAppCacheSize(3000, 8192, q -> quota[0] = q);
        assertEquals(6000, quota[0]);
    }

    @Test
    public void pageStorageKeepsValuesAcrossScreens() throws Exception {
        WebView webview = Host.webview(Host.start(new Intent()));
        // The later setItem wins, and a new screen sees these values because both screens share
        // the one LocalStorage database.
        Host.call(webview, "LocalStorage", "setItem", "theme", "dark");
        Host.call(webview, "LocalStorage", "setItem", "theme", "light");
        Host.call(webview, "LocalStorage", "setItem", "user", "ann");
        assertEquals("light", Host.call(webview, "LocalStorage", "getItem", "theme"));

        WebView again = Host.webview(Host.start(new Intent()));
        assertEquals("ann", Host.call(again, "LocalStorage", "getItem", "user"));
        // removeItem drops one key and leaves the others; clear drops every key, after which
        // getItem returns null.
        Host.call(again, "LocalStorage", "removeItem", "theme");
        assertNull(Host.call(again, "LocalStorage", "getItem", "theme"));
        assertEquals("ann", Host.call(again, "LocalStorage", "getItem", "user"));
        Host.call(again, "LocalStorage", "clear");
        assertNull(Host.call(again, "LocalStorage", "getItem", "user"));
    }
}
