/*
 * Plays one audio stream through a single MediaPlayer, controlled by command intents that the
 * static helpers send with startService. onStartCommand dispatches on the command extra, which
 * defaults to play; playing from a stopped state loads the URL and prepares it asynchronously, and
 * onPrepared starts playback. Both pause and stop set isStopped, so here it means not playing,
 * while isContentLoaded decides whether the player can be started again. State is shown only
 * through notifications.
 */
package com.lannoren.android.newname.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import com.lannoren.android.newname.util.RadioLauncherUtils;

import java.io.IOException;

/**
 * Service for playing audio streams.
 *
 */
public final class MediaStreamingServiceOld extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Command codes read from EXTRA_COMMAND; a missing code means play.
     */
    public static final int COMMAND_PLAY = 1;
    public static final int COMMAND_STOP = 2;
    public static final int COMMAND_PAUSE = 3;
    public static final int COMMAND_PAUSE_NO_RESUME = 4;
    public static final int COMMAND_PLAY_NO_PAUSE = 5;
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_URL = "url";

    private static final String TAG = MediaStreamingServiceOld.class.getSimpleName();

    private MediaPlayer mMediaPlayer;
    /**
     * Set both by stop and by pause, so it means not playing rather than not loaded.
     */
    private boolean isStopped = true;
    private boolean isHardPaused;
    private boolean isContentLoaded;

    /**
     * No command extra is sent, so this runs as COMMAND_PLAY.
     */
    public static void startServiceAndPlay(Context context, String urlToPlay) {
        Intent intent = new Intent(context, MediaStreamingServiceOld.class);
        intent.putExtra(EXTRA_URL, urlToPlay);
        context.startService(intent);
    }

    public static void stopPlaying(Context context) {
        Log.i(TAG, "::stopPlaying:");
        Intent intent = new Intent(context, MediaStreamingServiceOld.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_STOP);
        context.startService(intent);
    }

    public static void pausePlaying(Context context) {
        Log.i(TAG, "::pausePlaying:");
        Intent intent = new Intent(context, MediaStreamingServiceOld.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_PAUSE);
        context.startService(intent);
    }

    /**
     * When resumeIfStopped is true this sends the toggling PAUSE; when false it sends a pause that
     * never resumes.
     */
    public static void pausePlaying(Context context, boolean resumeIfStopped) {
        Log.i(TAG, "::pausePlaying:");
        Intent intent = new Intent(context, MediaStreamingServiceOld.class);
        if (resumeIfStopped) {
            intent.putExtra(EXTRA_COMMAND, COMMAND_PAUSE);
        } else {
            intent.putExtra(EXTRA_COMMAND, COMMAND_PAUSE_NO_RESUME);
        }
        context.startService(intent);
    }

    /**
     * Resumes only when not playing, so it never pauses a playing stream.
     */
    public static void resumePlaying(Context context) {
        Log.i(TAG, "::resumePlaying:");
        Intent intent = new Intent(context, MediaStreamingServiceOld.class);
        intent.putExtra(EXTRA_COMMAND, COMMAND_PLAY_NO_PAUSE);
        context.startService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context, MediaStreamingServiceOld.class);
        context.stopService(intent);
    }

    public class MediaStreamingBinder extends Binder {
        public MediaStreamingServiceOld getService() {
            return MediaStreamingServiceOld.this;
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
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int reply = START_NOT_STICKY;

        // If we got some intent
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_URL);
            int command = intent.getIntExtra(EXTRA_COMMAND, COMMAND_PLAY);

            switch (command) {
                case COMMAND_PLAY:
                    isHardPaused = false;
                    // While playing, PLAY ignores the URL. Because a pause sets isStopped, PLAY
                    // after a pause loads the URL again from the start instead of resuming.
                    if (!isStopped) {
                        continuePlaying();
                        reply = START_STICKY;
                    } else if (loadNewUrlAndPLay(url)) {
                        // All good
                        reply = START_STICKY;
                    } else {
                        // No url provided -> stop self
                        Log.e(TAG, "::onStartCommand: No data url provided. Stopping");
                        stopSelf(startId);
                    }
                    break;
                case COMMAND_STOP:
                    stopPlaying();
                    reply = START_STICKY;
                    break;
                case COMMAND_PAUSE:
                    // Because pause sets isStopped, a second PAUSE resumes the paused stream; a
                    // stream that was stopped has isContentLoaded false and stays stopped.
                    if (isStopped) {
                        continuePlaying();
                    } else {
                        isHardPaused = true;
                        pausePlaying();
                    }
                    reply = START_STICKY;
                    break;
                case COMMAND_PAUSE_NO_RESUME:
                    // Pauses only when playing, so it never turns a pause into a resume.
                    if (!isStopped) {
                        pausePlaying();
                    }
                    reply = START_STICKY;
                    break;
                case COMMAND_PLAY_NO_PAUSE:
                    // A paused stream resumes, but one that was stopped cannot, because
                    // continuePlaying needs isContentLoaded.
                    if (isStopped) {
                        continuePlaying();
                    }
                    reply = START_STICKY;
                    break;
            }
        }

        return reply;
    }

    private boolean loadNewUrlAndPLay(String url) {
        boolean reply = true;

        RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_LOADING);

        try {
            if (url == null) {
                return false;
            }

            Uri uri = Uri.parse(url);

            // Only http or https URLs are loaded; any other URL returns false and the service
            // stops.
            if(URLUtil.isNetworkUrl(url)) {
                // A paused or still preparing player takes a new source only after a reset
                mMediaPlayer.reset();
                isContentLoaded = false;
                // Loaded from the parsed Uri with the application context.
                mMediaPlayer.setDataSource(getApplicationContext(), uri);
                mMediaPlayer.prepareAsync(); // prepare async to not block main thread
            } else {
                reply = false;
            }

        } catch (IllegalArgumentException e) {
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
        // A paused player with loaded content restarts where it paused.
        if (!mMediaPlayer.isPlaying() && isContentLoaded) {
            mMediaPlayer.start();
            isStopped = false;
            RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_PLAY);
        }
    }

    private void pausePlaying() {
        // The pause also sets isStopped, which the PLAY and PAUSE cases read.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isStopped = true;
            RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_PAUSE);
        }
    }

    private void stopPlaying() {
        // After reset the player is idle and needs a new data source before it can play again.
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        isStopped = true;
        isContentLoaded = false;
        RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_STOP);
    }

    @Override
    public void onDestroy() {
        // Cleanup
        mMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once prepareAsync completes, then marks the content loaded so a later pause can be
        // resumed.
        mp.start();
        isContentLoaded = true;
        RadioLauncherUtils.generatePlayNotification(this, RadioLauncherUtils.STATE_PLAY);
        isStopped = false;
    }
}
