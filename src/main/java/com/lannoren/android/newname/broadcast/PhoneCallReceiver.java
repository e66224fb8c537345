package com.lannoren.android.newname.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lannoren.android.newname.service.MediaStreamingService;

/**
 * Broadcast receiver that toggles stream pausing when the phone call state changes
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            TelephonyManager tmger = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            IncomingCallListener incomingCall = new IncomingCallListener(context);
            // Every received broadcast registers a fresh listener that keeps this context for
            // later service starts.
            tmger.listen(incomingCall, PhoneStateListener.LISTEN_CALL_STATE);

		} catch(Exception e) {
			Log.e("Phone Receive Error", " " + e);
		}
    }

    private static class IncomingCallListener extends PhoneStateListener {

        private Context mContext;

        private IncomingCallListener(Context context) {
            mContext = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The service treats COMMAND_PAUSE as a toggle, so ringing or off-hook pauses a
            // playing stream and the return to idle resumes it. If the stream was stopped, both
            // intents do nothing.
            if (TelephonyManager.CALL_STATE_RINGING == state || TelephonyManager.CALL_STATE_OFFHOOK == state) {
                mContext.startService(MediaStreamingService.getPausePlayingIntent(mContext));
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
               mContext.startService(MediaStreamingService.getPausePlayingIntent(mContext));
            }
        }
    }
}
