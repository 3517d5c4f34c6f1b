/*
 * SASocket subclass for one accessory connection. It forwards received bytes and connection loss
 * to listeners set by its owner, and sends strings compressed on channel 1611.
 */
package shu.gear.applauncher;

import com.samsung.android.sdk.accessory.SASocket;

import app.device.AppLog;

import java.io.IOException;

public class ServiceConnection extends SASocket {

    private static final int CHANNEL_ID = 1611;

    /**
     * Both stay null until set; while null, received data and connection loss are ignored.
     */
    private ServiceConnection.OnReceiveDataListener mOnReceiveDataListener = null;
    private ServiceConnection.OnDisconnectListener mOnDisconnectListener = null;

    public ServiceConnection() {
        super(ServiceConnection.class.getName());
        AppLog.log("ServiceConnection()");
    }

    @Override
    public void onError(int channelId, String errorString, int error) {
        AppLog.logError("Connection.onError: " +
                "channel = " + channelId + ", error = " + AppLog.describeCode(error) +
                ", message = '" + errorString + "'");
    }

    @Override
    public void onReceive(int channelId, byte[] data) {
        if (mOnReceiveDataListener != null) {
            mOnReceiveDataListener.onReceiveData(channelId, data);
        }
    }

    @Override
    protected void onServiceConnectionLost(int reason) {
        // Notifies the owner; in ProviderService this stops the service.
        AppLog.log("Connection.onServiceConnectionLost: reason = " + AppLog.describeCode(reason));
        if (mOnDisconnectListener != null) {
            mOnDisconnectListener.onDisconnect();
        }
    }

    void sendMessage(String data) {
        try {
            // getBytes uses the platform default charset. A message sent while not connected is
            // dropped without error, and an IOException is logged, not thrown, so callers get no
            // signal of failure.
            byte[] dataBytes = data.getBytes();
            if (isConnected())
                sendCompressed(CHANNEL_ID, dataBytes);
        } catch (IOException e) {
            AppLog.logErrorWithCause("Instance.send(...) Exception", e);
            e.printStackTrace();
        }
    }

    void setOnDisconnectListener(ServiceConnection.OnDisconnectListener listener) {
        mOnDisconnectListener = listener;
    }

    void setOnReceiveDataListener(ServiceConnection.OnReceiveDataListener listener) {
        mOnReceiveDataListener = listener;
    }

    public interface OnReceiveDataListener {
        void onReceiveData(int channelId, byte[] data);
    }

    public interface OnDisconnectListener {
        void onDisconnect();
    }
}
