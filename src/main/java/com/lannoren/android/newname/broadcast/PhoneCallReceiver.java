package com.lannoren.android.newname.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lannoren.android.newname.service.MediaStreamingService;

/**
 * Broadcast receiver that pauses the stream during a phone call
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    private static IncomingCallListener sIncomingCall;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Each broadcast replaces the listener, which keeps this context for later service
            // starts.
            if (sIncomingCall != null) {
                telephonyManager.listen(sIncomingCall, PhoneStateListener.LISTEN_NONE);
            }
            sIncomingCall = new IncomingCallListener(context);
            telephonyManager.listen(sIncomingCall, PhoneStateListener.LISTEN_CALL_STATE);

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
            // Ringing or off-hook pauses a playing stream and the return to idle resumes it. A
            // stream that was stopped or paused before the call is left as it is.
            if (TelephonyManager.CALL_STATE_RINGING == state || TelephonyManager.CALL_STATE_OFFHOOK == state) {
                mContext.startService(MediaStreamingService.getCallStateIntent(mContext, true));
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
               mContext.startService(MediaStreamingService.getCallStateIntent(mContext, false));
            }
        }
    }
}
