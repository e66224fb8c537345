/*
 * Builds the intent aimed at WebAppActivity that C2DMReceiver extends for a notification tap.
 */
package com.quarobex.knweeconstruction.c2dm;

import android.content.Context;
import android.content.Intent;

import com.quarobex.knweeconstruction.WebAppActivity;

public class LauncherUtils {

    /**
     * The intent that opens the app, for notifications.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent(context, WebAppActivity.class);
        // NEW_TASK lets a context that is not an Activity, such as the receiver's, start the
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
