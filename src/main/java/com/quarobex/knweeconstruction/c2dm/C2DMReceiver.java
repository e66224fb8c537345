/*
 * Handles the C2DM base receiver's callbacks. A new registration id goes to DeviceRegister, which
 * posts it to the server on its own thread, and errors are only logged. Each message becomes a
 * notification whose tap opens WebAppActivity on the message's url. All messages share ID 1, so a
 * newer message replaces the older one.
 */
package com.quarobex.knweeconstruction.c2dm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.quarobex.knweeconstruction.R;
import com.quarobex.knweeconstruction.WebAppActivity;

/**
 * The app's part of the C2DM library: registrations go to the app's server, messages become a
 * notification that opens the message's url.
 */
public class C2DMReceiver extends C2DMBaseReceiver {
    private static final String TAG = C2DMReceiver.class.getSimpleName();
    // The radio notification uses ID 0
    private static final int MESSAGE_NOTIFICATION_ID = 1;

    public C2DMReceiver() {
        // This is the sender account handed to the base class; PushTest expects the same value in
        // the registration request the screen sends.
        super("push.sender@mail.example");
    }

    @Override
    public void onRegistration(Context context, String registrationId) {
        DeviceRegister.registerWithServer(context, registrationId);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.e(TAG, "::onError: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        Intent open = LauncherUtils.getLaunchIntent(context);
        open.setAction(WebAppActivity.ACTION_OPEN_URL);
        // The launch intent gains the open-url action and the message's url extra, which stays
        // null when the message has none; WebAppActivityTest shows the screen loading such a url
        // only when it belongs to the app.
        open.putExtra(WebAppActivity.EXTRA_OPEN_URL, intent.getStringExtra("url"));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each message refresh the extras of the one
        // pending intent, so a tap always opens the latest url.
        builder.setTicker(message).setContentText(message)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(MESSAGE_NOTIFICATION_ID, builder.build());
    }
}
