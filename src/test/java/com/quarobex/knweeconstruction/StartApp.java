/*
 * Boots the app under Robolectric as a launcher would and prints what the screen holds, for a
 * person to read; it asserts nothing. The launcher activity is looked up from the package's launch
 * intent, so the tool follows whatever the manifest names.
 */
package com.quarobex.knweeconstruction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the app in Robolectric, its host here, as the launcher does, and prints what the screen
 * holds. Not a test: run it with mvn -q test -Dtest=StartApp (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // buildActivity needs a Class, and the launch intent gives only the class name, so the
        // class is loaded by name.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        WebView webview = (WebView) activity.findViewById(R.id.webview);
        // The shadow's javascriptInterfaces map is read by reflection to list every interface name
        // the page can call.
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(webview), "javascriptInterfaces");
        Dialog splash = ShadowDialog.getLatestDialog();
        System.out.println("started: " + activity.getClass().getName());
        System.out.println("page URL loaded: " + shadowOf(webview).getLastLoadedUrl());
        // The splash counts only if the latest dialog is still showing after setup.
        System.out.println("splash showing: " + (splash != null && splash.isShowing()));
        System.out.println("JavaScript interfaces: " + interfaces.keySet());
    }
}
