/*
 * Posts a C2DM registration id to the server named by register_url, as a form body holding regId
 * and viewuid. The resources are read on the calling thread and the network work runs on a new
 * thread, so the receiver returns at once. Nothing is retried, and failures are only logged.
 */
package com.quarobex.knweeconstruction.c2dm;

import android.content.Context;
import android.util.Log;

import com.quarobex.knweeconstruction.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DeviceRegister {
    private static final String TAG = DeviceRegister.class.getSimpleName();

    /**
     * Sends the C2DM registration id with the app's viewuid to the app's server by HTTP POST, off
     * the main thread; a failure is only logged.
     */
    public static void registerWithServer(Context context, final String regId) {
        final String serverUrl = context.getString(R.string.register_url);
        final String viewuid = context.getString(R.string.viewuid);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Both values are URL-encoded. For example, regId device-42 gives
                    // regId=device-42&viewuid= followed by the viewuid resource, and PushTest's
                    // stub server prints that body back.
                    byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8") + "&viewuid="
                            + URLEncoder.encode(viewuid, "UTF-8")).getBytes("UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                    // Reading the response code sends the request and waits for the answer; any
                    // status other than 200 is logged, not thrown.
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    if (code != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "::registerWithServer: server answered " + code);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "::registerWithServer: " + e);
                }
            }
        }).start();
    }
}
