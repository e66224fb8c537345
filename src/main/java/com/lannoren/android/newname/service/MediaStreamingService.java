/*
 * Plays one audio stream through a single MediaPlayer, driven by command intents that other
 * components send with startService and that the static factories build. onStartCommand reads the
 * command extra, which defaults to play, and dispatches it; playing loads the URL and prepares it
 * asynchronously, and onPrepared starts playback. The flags mIsStopped, mIsPaused, isContentLoaded
 * and mIsCallPaused carry state across commands and player callbacks. Each state change goes out
 * as a local broadcast with the status and the current content id, which MediaStreamingReceiver
 * subclasses decode into onPlay, onPause and onStop calls.
 */
package com.lannoren.android.newname.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannoren.android.newname.util.RadioLauncherUtils;

import java.io.IOException;

/**
 * Service for playing audio streams.
 *
 */
public final class MediaStreamingService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Keys shared by the incoming command intents and the outgoing status broadcasts.
     */
    private static final String EXTRA_COMMAND = "command";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_ID = "id";

    /**
     * PLAY, STOP and PAUSE also serve as the status codes carried by the broadcasts.
     */
    public static final int COMMAND_PLAY = 1;
    public static final int COMMAND_STOP = 2;
    public static final int COMMAND_PAUSE = 3;
    public static final int COMMAND_PAUSE_NO_RESUME = 4;
    public static final int COMMAND_PLAY_NO_PAUSE = 5;

    /**
     * Makes the service answer with one status broadcast and leave playback unchanged.
     */
    public static final int COMMAND_GET_STATUS = 6;

    private static final String TAG = MediaStreamingService.class.getSimpleName();

    private MediaPlayer mMediaPlayer;
    /**
     * Starts true, so a status request before any playback reports a stop.
     */
    private boolean mIsStopped = true;
    private boolean mIsPaused;
    /**
     * Set only when preparation finishes, and cleared by a stop or an error; continuePlaying will
     * not start the player while it is false.
     */
    private boolean isContentLoaded;
    /**
     * Marks a pause caused by a phone call, so the end of the call resumes only that pause and
     * never one the user made.
     */
    private boolean mIsCallPaused;
    private LocalBroadcastManager mLocalBroadcast;
    /**
     * Sent with every broadcast; it keeps its value across commands that carry no id.
     */
    private long mCurrentPlayingId;

    /**
     * No command extra is set, so onStartCommand handles this intent as COMMAND_PLAY by default.
     */
    public static Intent getStartServiceAndPlayIntent(Context context, String urlToPlay, long contentId) {
        Intent i = new Intent(context, MediaStreamingService.class);
        i.putExtra(EXTRA_URL, urlToPlay);
        i.putExtra(EXTRA_ID, contentId);
        return i;
    }

    public static Intent getStopPlayingIntent(Context context) {
        Log.i(TAG, "::getStopPlayingIntent:");
        Intent i = new Intent(context, MediaStreamingService.class);
        i.putExtra(EXTRA_COMMAND, COMMAND_STOP);
        return i;
    }

    public static Intent getPausePlayingIntent(Context context) {
        Log.i(TAG, "::getPausePlayingIntent:");
        Intent i = new Intent(context, MediaStreamingService.class);
        i.putExtra(EXTRA_COMMAND, COMMAND_PAUSE);
        return i;
    }

    /**
     * A call (true) pauses only a playing stream, and its end (false) resumes only a stream that a
     * call paused.
     */
    public static Intent getCallStateIntent(Context context, boolean inCall) {
        Intent i = new Intent(context, MediaStreamingService.class);
        i.putExtra(EXTRA_COMMAND, inCall ? COMMAND_PAUSE_NO_RESUME : COMMAND_PLAY_NO_PAUSE);
        return i;
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, MediaStreamingService.class);
        context.stopService(intent);
    }

    /**
     * Gives a bound client direct access to this service instance; each bind returns a new binder.
     */
    public class MediaStreamingBinder extends Binder {
        public MediaStreamingService getService() {
            return MediaStreamingService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return new MediaStreamingBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Init media player
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);

        mLocalBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent falls through and returns START_NOT_STICKY.
        int reply = START_NOT_STICKY;

        // If we got some intent
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_URL);
            // A missing command means play, which is why the play intent needs only the URL.
            int command = intent.getIntExtra(EXTRA_COMMAND, COMMAND_PLAY);

            // Only intents that carry an id replace the current one.
            if (intent.hasExtra(EXTRA_ID)) {
                mCurrentPlayingId = intent.getLongExtra(EXTRA_ID, -1);
            }

            switch (command) {
                case COMMAND_PLAY:
                    // False means the URL was null or the player threw while loading; the stop is
                    // then broadcast and this start id stops the service.
                    if (loadNewUrlAndPLay(url)) {
                        // All good
                        reply = START_STICKY;
                    } else {
                        // No url provided -> stop self
                        Log.e(TAG, "::onStartCommand: No data url provided. Stopping");
                        sendBroadcastEvent(COMMAND_STOP);
                        RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_STOP);
                        stopSelf(startId);
                    }
                    break;
                case COMMAND_STOP:
                    stopPlaying(true);
                    reply = START_STICKY;
                    break;
                case COMMAND_PAUSE:
                    // Acts as a toggle: a paused stream resumes, a playing one pauses, and a
                    // stopped one is left as it is.
                    if (mIsPaused) {
                        continuePlaying();
                    } else if (!mIsStopped) {
                        pausePlaying();
                    }
                    reply = START_STICKY;
                    break;
                case COMMAND_PAUSE_NO_RESUME:
                    // mIsCallPaused copies mIsPaused because pausePlaying sets it only if the
                    // player was really playing, so a stream that is not playing is never marked.
                    if (!mIsPaused && !mIsStopped) {
                        pausePlaying();
                        mIsCallPaused = mIsPaused;
                    }
                    reply = START_STICKY;
                    break;
                case COMMAND_PLAY_NO_PAUSE:
                    // Example: the user pauses (mIsPaused true, mIsCallPaused false), a call
                    // arrives and is skipped above, and the call ends here with nothing resumed.
                    if (mIsCallPaused) {
                        mIsCallPaused = false;
                        continuePlaying();
                    }
                    reply = START_STICKY;
                    break;
                case COMMAND_GET_STATUS:
                    // While a new URL is still preparing, mIsStopped is true, so the status
                    // reported is STOP until onPrepared runs.
                    if (mIsPaused) {
                        sendBroadcastEvent(COMMAND_PAUSE);
                    } else if (mIsStopped) {
                        sendBroadcastEvent(COMMAND_STOP);
                    } else {
                        sendBroadcastEvent(COMMAND_PLAY);
                    }
                    reply = START_STICKY;
                    break;
            }
        }

        return reply;
    }

    private void sendBroadcastEvent(int playStatus) {
        Intent intent = new Intent(MediaStreamingReceiver.ACTION_MEDIA_STREAMING_EVENT);
        intent.putExtra(EXTRA_COMMAND, playStatus);
        intent.putExtra(EXTRA_ID, mCurrentPlayingId);

        mLocalBroadcast.sendBroadcast(intent);
    }

    private boolean loadNewUrlAndPLay(String url) {
        boolean reply = true;

        // The loading notification appears even for a null URL; onStartCommand then replaces it
        // with the stop notification.
        RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_LOADING);

        try {
            if (url == null) {
                return false;
            }

            Uri.parse(url.replace(";", ""));

            // Stop before
            stopPlaying(false);

            // The reset inside stopPlaying(false) puts the player back in the idle state that
            // setDataSource needs, and a trailing semicolon is dropped from the URL first.
            mMediaPlayer.setDataSource(url.replace(";", ""));
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mMediaPlayer.prepareAsync(); // prepare async to not block main thread

        } catch (IllegalArgumentException e) {
            // Each caught failure returns false, so onStartCommand broadcasts a stop and stops the
            // service.
            e.printStackTrace();
            reply = false;
        } catch (SecurityException e) {
            e.printStackTrace();
            reply = false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            reply = false;
        } catch (IOException e) {
            e.printStackTrace();
            reply = false;
        }

        return reply;
    }

    private void continuePlaying() {
        // After a stop or an error isContentLoaded is false, so resuming needs a new play command
        // with a URL.
        if (!mMediaPlayer.isPlaying() && isContentLoaded) {
            mMediaPlayer.start();
            mIsStopped = false;
            mIsPaused = false;
            RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_PLAY);

            sendBroadcastEvent(COMMAND_PLAY);
        }
    }

    private void pausePlaying() {
        // Only a playing player is paused, so mIsPaused stays false if nothing was playing.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mIsPaused = true;
            RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_PAUSE);

            sendBroadcastEvent(COMMAND_PAUSE);
        }
    }

    private void stopPlaying(boolean notify) {

        // stop is called only while playing, while reset returns the player to idle in any state.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        mMediaPlayer.reset();
        mIsStopped = true;
        mIsPaused = false;
        isContentLoaded = false;

        // The stop is broadcast even when notify is false, as happens while a new URL is loading.
        sendBroadcastEvent(COMMAND_STOP);

        if (notify) {
            RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_STOP);
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup
        mMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once prepareAsync completes and starts playback at once.
        mp.start();
        isContentLoaded = true;
        RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_PLAY);
        mIsStopped = false;
        mIsPaused = false;

        sendBroadcastEvent(COMMAND_PLAY);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Clears the same flags a stop does; returning true tells MediaPlayer the error was
        // handled, so it does not also call a completion listener.
        mIsStopped = true;
        mIsPaused = false;
        isContentLoaded = false;
        sendBroadcastEvent(COMMAND_STOP);
        RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_STOP);

        // Consumed error -> true
        return true;
    }

    /**
     * Broadcast receiver for catching play events
     */
    public static abstract class MediaStreamingReceiver extends BroadcastReceiver {
        /**
         * The action name is the service package name plus a fixed suffix.
         */
        public static final String ACTION_MEDIA_STREAMING_EVENT = MediaStreamingService.class.getPackage().getName() + ".action_media_streaming_event";

        private final LocalBroadcastManager mLocalBroadcast;
        private Context mContext;

        public MediaStreamingReceiver(Context context) {
            mLocalBroadcast = LocalBroadcastManager.getInstance(context);
            mContext = context;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing or unknown status matches no case and is ignored, and the id is -1 when it
            // is absent.
            int playStatus = intent.getIntExtra(EXTRA_COMMAND, 0);
            long id = intent.getLongExtra(EXTRA_ID, -1);

            switch (playStatus) {
                case COMMAND_PLAY:
                    onPlay(id);
                    break;
                case COMMAND_PAUSE:
                    onPause(id);
                    break;
                case COMMAND_STOP:
                    onStop(id);
                    break;
            }
        }

        public abstract void onPlay(long id);

        public abstract void onPause(long id);

        public abstract void onStop(long id);

        /**
         * Only broadcasts sent through LocalBroadcastManager in this process arrive here; register
         * before calling getStatusAsync so the reply is not missed.
         */
        public void register() {
            // Register self
            IntentFilter filter = new IntentFilter(ACTION_MEDIA_STREAMING_EVENT);
            mLocalBroadcast.registerReceiver(this, filter);
        }

        public void unregister() {
            mLocalBroadcast.unregisterReceiver(this);
        }

        /**
         * Starts the service if it is not running, and a new instance reports STOP because
         * mIsStopped starts true.
         */
        public void getStatusAsync() {
            Intent intent = new Intent(mContext, MediaStreamingService.class);
            intent.putExtra(EXTRA_COMMAND, COMMAND_GET_STATUS);
            mContext.startService(intent);
        }

    }
}
