/*
 * Stand-in for the Samsung Accessory SDK's socket, one link to the watch (a device, not rebuilt
 * here). It is connected from when the agent hands it out until close(); what it sends is
 * delivered by writing the channel and the text to logcat under the tag "SASocket".
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import java.io.IOException;

public abstract class SASocket {
    /** The reason close() reports: 0x0200, an unknown reason. */
    private static final int CONNECTION_LOST_UNKNOWN_REASON = 0x0200;

    private volatile boolean connected;

    protected SASocket(String name) {
    }

    void open() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendCompressed(int channelId, byte[] data) throws IOException {
        if (!connected)
            throw new IOException("not connected");
        Log.i("SASocket", channelId + " " + new String(data));
    }

    /** Ends the link and reports it lost, once. */
    public void close() {
        if (connected) {
            connected = false;
            onServiceConnectionLost(CONNECTION_LOST_UNKNOWN_REASON);
        }
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
