/*
 * Hosts a web app in a WebView and links it to native features. onCreate picks the start URL from
 * the launch intent, configures the WebView, and installs a chrome client and a view client. The
 * chrome client handles fullscreen video, popup windows, location prompts, storage quotas and
 * progress. The view client keeps the app's own host inside the view, hands other links to outside
 * apps and hides the splash dialog. On Android 4.2 and later, the page also gets script objects
 * for SQLite key-value storage, audio control through MediaStreamingService and closing the
 * activity. A nested receiver, registered in onResume and unregistered in onPause, records the
 * playing content id that later play calls pass to the service.
 */
package com.quarobex.knweeconstruction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quarobex.knweeconstruction.c2dm.DeviceRegister;
import com.lannoren.android.newname.service.MediaStreamingService;
import com.google.android.c2dm.C2DMessaging;

public class WebAppActivity extends Activity implements
        DialogInterface.OnShowListener {
    /**
     * The action name is the package name with a suffix. EXTRA_OPEN_URL carries a URL to open in
     * the WebView, and EXTRA_SHOW_MAP asks onCreate to append MAP_FRAGMENT to the start URL.
     */
    public static final String ACTION_OPEN_URL = WebAppActivity.class.getPackage().getName() + ".action_open_url",
            EXTRA_OPEN_URL = "open_url", EXTRA_SHOW_MAP = "show_map";
    private static final String MAP_FRAGMENT = "#poi-map_306452";
    private static final String TAG = "com.lannoren.android.newname.WebAppActivity";
    private static final int DIALOG_SPLASH = 1;
    private static final String FIRST_RUN = "first_run";
    private ProgressBar progress, mSplashProgress;
    /**
     * Kept in the saved instance state, so a recreated activity, for example after rotation, does
     * not show the splash again.
     */
    private boolean firstRun = true;
    /**
     * Lets the page-finished, error and timeout paths dismiss the splash at most once between
     * them, since each clears this flag.
     */
    private boolean dialogVisible = false;
    private WebView webview;
    private View mCustomView;
    private RelativeLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private WebChromeClient mWebChromeClient;
    private RadioStatusReceiver mRadioReceiver;
    /**
     * Holds -1 while nothing is playing. RadioStatusReceiver updates it, and the script play()
     * call passes it to the streaming service.
     */
    private long mCurrentPlayingId = -1;

    /**
     * @param extraUrl url to load
     */
    public void onOpenUrl(String extraUrl) {
        // Loads the URL only when it points at the app's own host, so callers cannot push other
        // sites into the main view.
        if (!TextUtils.isEmpty(extraUrl) && isAppUrl(extraUrl)) {
            webview.loadUrl(extraUrl);
        }
    }

    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String appHost = Uri.parse(getString(R.string.url)).getHost();
        String scheme = uri.getScheme();
        return appHost != null && appHost.equalsIgnoreCase(uri.getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    public void handleInformation(View view) {
        Log.d(TAG, "called handleInformation");
        startActivity(new Intent(WebAppActivity.this, AppActivity.class));
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(FIRST_RUN, firstRun);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "called onKeyDown: key: " + keyCode + " _ "
                + event.getCharacters());

        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mCustomView != null) {
                    Log.d(TAG,
                            "called onBackPressed: block {mCustomViewContainer != null}");
                    mWebChromeClient.onHideCustomView();
                } else {
                    Log.d(TAG, "called onKeyDown: KeyEvent.KEYCODE_BACK");
                    webview.loadUrl("javascript:window.appExtControl_goBack()");
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "called WebAppActivity onCreate");
        mRadioReceiver = new RadioStatusReceiver(this);

        setContentView(R.layout.main);

        if (savedInstanceState != null) {
            firstRun = savedInstanceState.getBoolean(FIRST_RUN, true);
        }

        if (firstRun) {
            Log.d(TAG, "called WebAppActivity onCreate firstRun block");
            showDialog(DIALOG_SPLASH);
            firstRun = false;
            dialogVisible = true;
        }

        String url;
        String extraUrl = getIntent().getStringExtra(EXTRA_OPEN_URL);
        Log.d(TAG, "called WebAppActivity onCreate extraUrl: " + extraUrl);
        // Falls back to R.string.url formatted with R.string.viewuid when the extra is missing or
        // points at another host.
        if (TextUtils.isEmpty(extraUrl) || !isAppUrl(extraUrl)) {
            url = getString(R.string.url, getString(R.string.viewuid));
        } else {
            url = extraUrl;
        }

        // For example, with show_map set to true, the chosen URL "…/page" becomes "…/page"
        // followed by MAP_FRAGMENT, so the page opens at that anchor.
        if (getIntent().getBooleanExtra(EXTRA_SHOW_MAP, false)) {
            url += MAP_FRAGMENT;
        }

        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setSavePassword(true);

        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.OFF);
        webview.getSettings().setGeolocationEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // HTML5 API flags
        webview.getSettings().setDomStorageEnabled(true);
        // 8388608 is 8 × 1024 × 1024 bytes, the app cache size limit.
        webview.getSettings().setAppCacheMaxSize(8388608);
        String appCachePath = getApplicationContext().getCacheDir()
                .getAbsolutePath();
        webview.getSettings().setAppCachePath(appCachePath);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        Log.d(TAG, "android.os.Build.VERSION.RELEASE: "
                + android.os.Build.VERSION.RELEASE);
        // Matches any release string starting with "4.1", such as "4.1.2". On those releases it
        // also pre-grants location to one fixed origin.
        if (android.os.Build.VERSION.RELEASE.startsWith("4.1")) {
            Log.d(TAG, "API 16 detected");
            webview.getSettings().setGeolocationEnabled(true);
            GeolocationPermissions.getInstance().allow(
                    "http://webapp-builder.example/");
        }
        // Before Android 4.2 a bridge also hands its Java classes to every frame's script
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webview.addJavascriptInterface(new LocalStorageJavaScriptInterface(this
                    .getApplicationContext()), "LocalStorage");
        }

        progress = (ProgressBar) findViewById(R.id.progress);
        final WebAppActivity activity = this;
        // Kept in a field so onKeyDown can call onHideCustomView on the same instance that tracks
        // the fullscreen view.
        mWebChromeClient = new WebChromeClient() {

            FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT);

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.d(TAG, "called onShowCustomView");
                // Only one custom view is allowed at a time, so a second request is refused at
                // once through its own callback.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                } else {
                    // The normal layout is hidden and kept in mContentView. The video is then
                    // wrapped in a black, parent-filling container that replaces the whole content
                    // view until onHideCustomView restores the layout.
                    mContentView = (RelativeLayout) findViewById(R.id.rlayout);
                    mContentView.setVisibility(View.GONE);

                    mCustomViewContainer = new FrameLayout(
                            WebAppActivity.this);
                    mCustomViewContainer.setLayoutParams(LayoutParameters);
                    mCustomViewContainer.setBackgroundResource(android.R.color.black);
                    view.setLayoutParams(LayoutParameters);
                    mCustomViewContainer.addView(view);

                    mCustomView = view;
                    mCustomViewCallback = callback;
                    mCustomViewContainer.setVisibility(View.VISIBLE);
                    setContentView(mCustomViewContainer);
                }
            }

            @Override
            public void onHideCustomView() {
                // Returns without doing anything when no custom view is showing, so calling this
                // twice is harmless.
                if (mCustomView == null) {
                    // Not showing
                } else {// Showing , need to hide
                    Log.d(TAG, "called onHideCustomView");
                    mCustomView.setVisibility(View.GONE);
                    mCustomViewContainer.removeView(mCustomView);
                    mCustomView = null;
                    mCustomViewContainer.setVisibility(View.GONE);
                    // Tells WebView the fullscreen view is gone, then puts the saved main layout
                    // back as the activity's content.
                    mCustomViewCallback.onCustomViewHidden();
                    mContentView.setVisibility(View.VISIBLE);
                    setContentView(mContentView);
                }
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                                long currentQuota, long estimatedSize, long totalUsedQuota,
                                                WebStorage.QuotaUpdater quotaUpdater) {
                Log.d(TAG, "setWebChromeClient: called"
                        + " onExceededDatabaseQuota: url[" + url
                        + "] databaseIdentifier[" + databaseIdentifier + "]");
                // Grants a fixed 5 × 1024 × 1024 bytes, whatever estimatedSize asks for.
                quotaUpdater.updateQuota(5 * 1024 * 1024);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                activity.changeProgress(newProgress);
            }

            @Override
            public void onReachedMaxAppCacheSize(long spaceNeeded,
                                                 long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                Log.d(TAG,
                        "setWebChromeClient: called onReachedMaxAppCacheSize");
                // Doubles the requested space. For example, a request of 3 MB gets a quota of 6
                // MB.
                quotaUpdater.updateQuota(spaceNeeded * 2);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissions.Callback callback) {
                Log.d(TAG, "::onGeolocationPermissionsShowPrompt:origin = "
                        + origin);
                AlertDialog.Builder builder = new AlertDialog.Builder(WebAppActivity.this);
                builder.setTitle(R.string.locations);
                builder.setMessage(R.string.application_want_to_know_your_location)
                        .setCancelable(true).setPositiveButton(R.string.share_location,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The third argument false means the choice is not retained, so
                                // each new prompt asks the user again.
                                callback.invoke(origin, true, false);
                            }
                        });
                builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.invoke(origin, false, false);
                    }
                });
                AlertDialog alert = builder.create();
                alert.setOwnerActivity(WebAppActivity.this);
                alert.show();
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog,
                                          boolean userGesture, android.os.Message resultMsg) {
                Log.d(TAG, "new window (onCreateWindow method)");

                // Each new window gets its own dialog with a fresh WebView. The close button and
                // the page's window.close() both cancel that dialog.
                final Dialog popupDialog = new Dialog(WebAppActivity.this);

                popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View popup_layout = inflater.inflate(R.layout.dialog_popup, null);
                WebView wv = (WebView) popup_layout.findViewById(R.id.webview);
                ImageButton closePopupWindow = (ImageButton) popup_layout.findViewById(android.R.id.button1);
                closePopupWindow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupDialog.cancel();
                    }
                });

                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d(TAG, "vw client shouldOverrideUrlLoading method get url: "
                                + url);
                        view.loadUrl(url);
                        return true;
                    }
                });
                wv.getSettings().setJavaScriptEnabled(true);
                wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                wv.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        popupDialog.cancel();
                        super.onCloseWindow(window);
                    }
                });

                popupDialog.setContentView(popup_layout);
                // WebView expects the new window's WebView in the message's transport. Sending the
                // message back is what makes it load the new window into wv, and returning true
                // confirms that a window was created.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(wv);
                resultMsg.sendToTarget();

                popupDialog.show();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                Log.i(TAG, "close window");
                super.onCloseWindow(window);
            }

        };
        webview.setWebChromeClient(mWebChromeClient);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG,
                        "webview client shouldOverrideUrlLoading method get url: "
                                + url);
                // Pages on the app's host, and about:blank, return false so the WebView loads them
                // itself. Any other URL goes to an outside app through ACTION_VIEW. True is
                // returned even when no app can open the URL, so the page never navigates
                // off-site.
                Uri uri = Uri.parse(url);
                Uri appUri = Uri.parse(getString(R.string.url));
                boolean result = false;

                if (appUri.getHost().equals(uri.getHost()) || url.equals("about:blank")) {
                    Log.d(TAG, "shouldOverrideUrlLoading: appUri.getHost() ["
                            + appUri.getHost() + "] uri.getHost()[" + uri.getHost()
                            + "]");
                } else {
                    Log.d(TAG, "starting activity with Intent.ACTION_VIEW and uri: " + uri);
                    Intent openUri = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(openUri);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "no activity opens uri: " + uri, e);
                    }
                    result = true;
                }
                return result;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                String googleDocsLink = "http://docs.google.com/gview?embedded=true&url=";
                Log.d(TAG, "onLoadResource: try to open url[" + url + "]");
                if ((url.endsWith(".pdf") || url.endsWith(".doc") || url
                        .endsWith(".docx")) && !url.startsWith(googleDocsLink)) {
                    Log.d(TAG,
                            "create Google Docs activity with link " + googleDocsLink
                                    + url);
                    createGDactivity(googleDocsLink + url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "called onPageStarted: url[" + url + "]");

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "called onPageFinished: url[" + url + "]");
                // The splash is closed when the first page finishes or fails. Clearing the flag
                // stops a later load from dismissing it again.
                if (dialogVisible) {
                    dismissDialog(DIALOG_SPLASH);
                    dialogVisible = false;
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                if (dialogVisible) {
                    dismissDialog(DIALOG_SPLASH);
                    dialogVisible = false;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webview.loadUrl(url);

        // Below API 17 the method ends here, so androidAudio and androidBack are never attached on
        // those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        webview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void play(String url) {
                Log.d(TAG, "::play:" + url);
                activity.startService(MediaStreamingService
                        .getStartServiceAndPlayIntent(activity, url, mCurrentPlayingId));
            }

            @JavascriptInterface
            public void stop() {
                Log.d(TAG, "::stop:");
                activity.startService(MediaStreamingService
                        .getStopPlayingIntent(activity));
            }

            @JavascriptInterface
            public void pause() {
                Log.d(TAG, "::pause:");
                activity.startService(MediaStreamingService
                        .getPausePlayingIntent(activity));
            }
        }, "androidAudio");
        webview.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void back() {
                Log.d(TAG, "::back:");
            }

            @JavascriptInterface
            public void close() {
                Log.d(TAG, "::close:");
                finish();
            }
        }, "androidBack");
    }

    /**
     * Offers to open the system location-source settings. Cancel only closes the dialog.
     */
    private void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("GPS settings");

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        WebAppActivity.this.startActivity(intent);
                    }
                });

        // on pressing cancel button
        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Reports location as off when the allowed-providers setting is an empty string.
     */
    private boolean checkEnableGPS() {
        String provider = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (provider.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Opens AppActivity with the given URL as its intent data.
     */
    private void createGDactivity(String url) {
        Intent popupActivity = new Intent(getApplicationContext(),
                AppActivity.class);
        popupActivity.setData(Uri.parse(url));
        startActivity(popupActivity);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SPLASH:
                dialog = new Dialog(this, R.style.Theme_Splash);

                dialog.setContentView(R.layout.splash);
                dialog.setCancelable(true);
                dialog.setOnShowListener(this);
                mSplashProgress = (ProgressBar) dialog
                        .findViewById(android.R.id.progress);
                break;
        }
        return dialog;

    }

    /**
     * Mirrors the load percentage onto the main bar and onto the splash bar if it exists. For
     * example, at 100 the main bar is hidden, and at 40 it is shown again if it was hidden.
     */
    private void changeProgress(int progressPercent) {
        progress.setProgress(progressPercent);
        if (mSplashProgress != null) {
            mSplashProgress.setProgress(progressPercent);
        }

        if (progressPercent >= 100) {
            progress.setVisibility(View.INVISIBLE);
        } else if (!progress.isShown()) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stored C2DM registration id is re-sent to the server on every resume. With no id, a
        // new registration is requested instead. The radio receiver is registered here and
        // unregistered in onPause, so the two stay paired.
        final String regId = C2DMessaging.getRegistrationId(this);
        if (regId != null && !"".equals(regId)) {
            DeviceRegister.registerWithServer(this, regId);
        } else {
            C2DMessaging.register(this, "push.sender@mail.example");
        }
        mRadioReceiver.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mRadioReceiver.unregister();
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        // Closes the splash 5 seconds after it appears, even if the page is still loading, and
        // clears the flag so the page callbacks skip their dismiss.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                    dialogVisible = false;
                }
            }
        }, 5000L);
    }

    /**
     * Keeps mCurrentPlayingId in step with playback: set on play, reset to -1 on stop, and left
     * unchanged on pause, so resuming passes the same id.
     */
    private class RadioStatusReceiver extends MediaStreamingService.MediaStreamingReceiver {

        public RadioStatusReceiver(Context context) {
            super(context);
        }

        @Override
        public void onPlay(long contentId) {
            mCurrentPlayingId = contentId;
        }

        @Override
        public void onPause(long contentId) {

        }

        @Override
        public void onStop(long contentId) {
            mCurrentPlayingId = -1;
        }

    }

    /**
     * Gives page script a key-value store in local_storage_table, with the key in _id and the
     * value in the second column. Each call opens its own database handle and closes it before
     * returning.
     */
    private class LocalStorageJavaScriptInterface {
        private final Context mContext;
        private final LocalStorage localStorageDBHelper;
        private SQLiteDatabase database;

        LocalStorageJavaScriptInterface(Context c) {
            this.mContext = c;
            this.localStorageDBHelper = LocalStorage.getInstance(mContext);
        }

        @JavascriptInterface
        public String getItem(String key) {
            String result = null;
            if (key != null) {
                this.database = this.localStorageDBHelper.getReadableDatabase();
                Cursor cursor = this.database.query("local_storage_table", null, "_id = ?", new String[]{key}, null, null, null);
                if (cursor.moveToFirst()) {
                    // Reads column index 1 because the query uses a null projection, which returns
                    // all columns with the value second. A missing key or a null key gives null.
                    result = cursor.getString(1);
                }
                cursor.close();
                database.close();
            }
            return result;
        }

        @JavascriptInterface
        public void setItem(String key, String value) {
            if (key != null && value != null) {
                // Checks for an existing row first, then updates it or inserts a new one. A null
                // key or value is ignored. getItem closes its own read handle before the writable
                // one is opened.
                String oldValue = getItem(key);
                this.database = this.localStorageDBHelper.getWritableDatabase();

                ContentValues cValue = new ContentValues();
                cValue.put("_id", key);
                cValue.put("value", value);

                if (oldValue != null) {
                    this.database.update("local_storage_table", cValue, "_id = ?", new String[]{key});
                } else {
                    this.database.insert("local_storage_table", null, cValue);
                }
                database.close();
            }
        }

        @JavascriptInterface
        public void removeItem(String key) {
            if (key != null) {
                this.database = this.localStorageDBHelper.getWritableDatabase();
                database.delete("local_storage_table", "_id = ?", new String[]{key});
                database.close();
            }
        }

        /**
         * Deletes every row, whatever the key.
         */
        @JavascriptInterface
        public void clear() {
            this.database = this.localStorageDBHelper.getWritableDatabase();
            database.delete("local_storage_table", null, null);
            database.close();
        }

    }

}
