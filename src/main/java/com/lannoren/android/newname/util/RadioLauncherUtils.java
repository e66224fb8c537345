/*
 * Shows, updates or removes one ongoing status-bar notification for radio playback, based on a
 * playback state code. The notification ID is read from private shared preferences under a single
 * key, so each call posts to or cancels the same notification instead of adding new ones. Tapping
 * the notification opens the app's launch intent.
 */
package com.lannoren.android.newname.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.quarobex.knweeconstruction.R;
import com.quarobex.knweeconstruction.c2dm.LauncherUtils;
import com.lannoren.android.newname.service.MediaStreamingService;

public class RadioLauncherUtils {

	/**
	 * Playback state codes accepted by generatePlayNotification; any other value falls back to the
	 * playing defaults.
	 */
	public static final int STATE_LOADING = 1;
	public static final int STATE_PLAY = 2;
	public static final int STATE_PAUSE = 3;
	public static final int STATE_STOP = 4;

	private static final String PLAY_NOTIFICATION_ID = "playNotificationID";

	public static void generatePlayNotification(Context context, int state) {
		SharedPreferences settings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		// Defaults to 0 when nothing has been stored yet.
		int notificationID = settings.getInt(PLAY_NOTIFICATION_ID, 0);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// These defaults apply when no case below matches; for example, state 0 shows the platform
		// play icon with the playing message.
		int icon = android.R.drawable.ic_media_play;
		int msgId = R.string.notification_playing;
		// Pause and stop intents are created but not attached to the notification
		PendingIntent.getService(context, 0,
				MediaStreamingService.getPausePlayingIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
		PendingIntent.getService(context, 1,
				MediaStreamingService.getStopPlayingIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);
		switch (state) {
			case STATE_LOADING:
				icon = android.R.drawable.stat_sys_download;
				msgId = R.string.notification_loading;
				// A max of 0 with indeterminate set to true shows an animated bar with no fraction
				// while the stream loads.
				builder.setProgress(0, 0, true);
				break;
			case STATE_PLAY:
				icon = R.drawable.ic_media_play;
				msgId = R.string.notification_playing;
				break;
			case STATE_PAUSE:
				icon = R.drawable.ic_media_pause;
				msgId = R.string.notification_paused;
				break;
			case STATE_STOP:
				// Removes the notification and returns before anything is built or saved.
				nm.cancel(notificationID);
				return;
		}
		String msg = context.getString(R.string.notification_radio_info);
		String title = context.getString(msgId);
		// The notification is ongoing and not auto-cancelled, so the user cannot swipe it away; in
		// this class only STATE_STOP removes it.
		builder.setTicker(title).setContentText(msg)
				.setContentTitle(title)
				.setSmallIcon(icon)
				.setAutoCancel(false)
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, LauncherUtils.getLaunchIntent(context),
						PendingIntent.FLAG_UPDATE_CURRENT));
		nm.notify(notificationID, builder.build());
		// Stores the ID under the key it was read from, so later calls target this same
		// notification.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PLAY_NOTIFICATION_ID, notificationID);
		editor.apply();
	}
}
