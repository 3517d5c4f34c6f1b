/*
 * Foreground service that accepts accessory connections from peer agents and hands the bytes they
 * send to a message processor. onCreate starts a dedicated handler thread, posts the foreground
 * notification and initializes the accessory SDK. A successful connection response stores the
 * socket, attaches the receive and disconnect listeners, and creates the processor on the handler
 * thread. Every received message is posted to that same thread, so the processor is only touched
 * there. Losing the connection stops the service, and onDestroy closes the socket and disposes of
 * the processor before the thread quits.
 */
package shu.gear.applauncher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import app.device.AppLog;
import app.device.AppSession;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ProviderService extends SAAgent {
    private final IBinder mBinder = new LocalBinder();

    /**
     * Fixed id for the foreground notification, so startForeground always refers to the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 938272749;
    private static final String CHANNEL_ID = "shu.gear.applauncher";
    private static final String CHANNEL_NAME = "ALG Channel";
    /**
     * Passed to the SAAgent constructor as the socket class; the cast in
     * onServiceConnectionResponse relies on sockets being of this type.
     */
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;

    private HandlerThread mMessageThread;
    private Handler mMessageHandler;
    /**
     * Application context, set in onCreate and null before then.
     */
    private Context context;

    /**
     * Null before the creation post in onServiceConnectionResponse has run and after onDestroy
     * disposes of it.
     */
    private MessageHandler mDataProcessor = null;
    ServiceConnection serviceConnection;


    /**
     * Incoming data is moved onto the message handler thread, so mDataProcessor is only created,
     * used and released on that one thread.
     */
    private ServiceConnection.OnReceiveDataListener onReceiveDataListener = new ServiceConnection.OnReceiveDataListener() {
        @Override
        public void onReceiveData(int channelId, byte[] data) {
            // Messages that arrive before the processor's creation post has run, or after
            // disposal, are dropped by the null check.
            mMessageHandler.post(()->{
                if (mDataProcessor != null)
                    mDataProcessor.onMessage(data);
            });
        }
    };

    /**
     * Losing the connection stops the whole service.
     */
    private ServiceConnection.OnDisconnectListener onDisconnectListener = () -> onDisconnect();

    private AppSession tracker;

    public ProviderService() {
        super("gearAppLauncher", SASOCKET_CLASS);
        AppLog.log("ProviderService()");
    }

    private void initAccessory() {
        AppLog.log("Provider.initAccessory()");
        SA accessory = new SA();
        // For an unsupported SDK, processUnsupportedException decides whether to stop the service;
        // any other failure stops it directly.
        try {
            accessory.initialize(context);
        } catch (SsdkUnsupportedException e) {
            AppLog.log("Provider.initAccessory() ERROR: " + e.getMessage());
            AppLog.logThrowable(e);
            // try to handle SsdkUnsupportedException
            if (processUnsupportedException(e)) {
                return;
            }
        } catch (Exception e1) {
            AppLog.log("Provider.initAccessory() ERROR1: " + e1.getMessage());
            AppLog.logThrowable(e1);
            // the accessory SDK can't be used, so stop the service
            stopSelf();
            return;
        }
    }

    private void onDisconnect() {
        AppLog.log("Connection.onDisconnect()");
        stopSelf();
    }

    /**
     * An unsupported vendor or device stops the service, while a missing library or a required
     * update is only logged. Returns false only for a recommended update and true for every other
     * type, including unlisted ones.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        AppLog.logError("Provider.processUnsupportedException(...)");
        e.printStackTrace();
        int errType = e.getType();
        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            stopSelf();
        } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            AppLog.logError("You need to install Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            AppLog.logError("You need to update Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            AppLog.logError("We recommend that you update your Samsung Accessory SDK before using this application.");
            return false;
        }
        return true;
    }

    /**
     * Returned by onBind so a client in the same process can reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public ProviderService getService() {
            AppLog.log("Provider.getService()");
            return ProviderService.this;
        }
    }

    private void runAsForeground() {
        AppLog.log("Provider.runAsForeground()");
        Intent notificationIntent = new Intent(context, PrefActivity.class);
        // Tapping the notification opens PrefActivity. FLAG_CANCEL_CURRENT cancels any earlier
        // matching PendingIntent before this one is made.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder;
        // From API 26 a notification needs a channel, so one is created first. IMPORTANCE_NONE
        // keeps its notifications out of the shade.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_NONE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else
            builder = new Notification.Builder(context);

        Notification notification = builder.setContentTitle(getString(R.string.notification_title))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(notificationPendingIntent).setAutoCancel(true).build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Toasts are made on the message thread, which has a Looper, so both overloads can be called
     * from any thread.
     */
    private void showToast(CharSequence string) {
        mMessageHandler.post(()-> Toast.makeText(context, string, Toast.LENGTH_SHORT).show());
    }

    private void showToast(int string) {
        mMessageHandler.post(()-> Toast.makeText(context, string, Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken,
                                            int error) {
        AppLog.log("Provider.onAuthenticationResponse: error = " + AppLog.describeCode(error));
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.log("Provider.onBind(...)");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.log("Provider.onCreate()");

        // Set first because the tracker, notification and SDK setup below all use it.
        context = getApplicationContext();

        tracker = AppSession.getInstance( context );
        tracker.setUserId();
        tracker.setCrashlyticsKeys();

        // The thread must exist before runAsForeground and initAccessory, since later callbacks
        // post to mMessageHandler. getLooper returns null only if the thread is not alive, and
        // then the calling thread's Looper is used instead.
        mMessageThread = new HandlerThread("MessageThread");
        mMessageThread.start();
        Looper looper = mMessageThread.getLooper();
        mMessageHandler = new Handler(looper == null ? Looper.myLooper() : looper);
        runAsForeground();
        initAccessory();
    }

    @Override
    public void onDestroy() {
        AppLog.log("Provider.onDestroy()");
        // The disconnect listener is cleared before closing so that a connection-lost callback
        // cannot call stopSelf while the service is already being destroyed.
        if (serviceConnection != null) {
            serviceConnection.setOnDisconnectListener(null);
            serviceConnection.close();
            serviceConnection = null;
        }
        if (tracker != null) {
            tracker.dispose();
            tracker = null;
        }
        // Waits up to 10 seconds for the handler thread to release the processor before
        // super.onDestroy; after a timeout, destruction goes ahead anyway. The thread then quits.
        CountDownLatch latch = new CountDownLatch(1);
        mMessageHandler.post(()->{
            try {
                if (mDataProcessor != null) {
                    mDataProcessor.dispose();
                    mDataProcessor = null;
                }
            } catch (Exception ex) {
                AppLog.logThrowable(ex);
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex) {
            AppLog.logThrowable(ex);
        }
        // quitSafely lets messages already queued run first; anything posted after it is dropped.
        mMessageThread.quitSafely();
        AppLog.log("Provider.onDestroy() super");
        super.onDestroy();
        AppLog.log("Provider.Destroyed");
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        AppLog.logError("Provider.onError: error = " + AppLog.describeCode(errorCode) +
                ", message = '" + errorMessage + "'");
        super.onError(peerAgent, errorMessage, errorCode);

        // Code 2049 reinitializes the SDK; all other codes are only logged.
        switch (errorCode) {
            case 2049:
                initAccessory();
                break;
        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        AppLog.log("Provider.onFindPeerAgentResponse: result = " + AppLog.describeCode(result));
        // On result 0 a connection is requested with each peer found; any other result is only
        // logged.
        if (result == 0) {
            for (SAPeerAgent peerAgent : peerAgents)
                requestServiceConnection(peerAgent);
        }
    }

    @Override
    public void onLowMemory() {
        AppLog.log("Provider.onLowMemory()");
        // Frees the connection but leaves the processor, the listeners and the service itself in
        // place.
        if (serviceConnection != null) {
            serviceConnection.close();
            serviceConnection = null;
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        AppLog.log("Provider.onServiceConnectionRequested: PeerAgent - " +
                ((peerAgent != null) ? "connection accepted" : "null"));

        // Any non-null peer is accepted, and its profile version and product id are passed to the
        // tracker.
        if (peerAgent != null) {
            acceptServiceConnectionRequest(peerAgent);
            tracker.setWatchData(peerAgent.getProfileVersion(), peerAgent.getAccessory().getProductId());
            tracker.logConnectionEvent();
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        AppLog.log("Provider.onServiceConnectionResponse: result = " + AppLog.describeCode(result));
        // Results not listed here are only logged.
        switch (result) {
            case 0:
                if (socket != null) {
                    // The cast holds because the agent was constructed with SASOCKET_CLASS.
                    serviceConnection = (ServiceConnection) socket;

                    serviceConnection.setOnReceiveDataListener(onReceiveDataListener);
                    serviceConnection.setOnDisconnectListener(onDisconnectListener);

                    // The processor is created on the message thread so it is only ever used from
                    // that thread; data posted before this runs finds it null and is dropped.
                    mMessageHandler.post(()->mDataProcessor = new LauncherTileHandler(context, serviceConnection));
                }
                break;
            // These results stop the service through the same path as a lost connection.
            case 1028:
            case 1030:
            case 1031:
                onDisconnect();
                break;
            case 1280:
                // wait a moment, then request the connection again
                try {
                    // wait must hold this object's monitor or it throws
                    // IllegalMonitorStateException. The call blocks the callback thread for up to
                    // one second before the same peer is asked again.
                    synchronized (this) {
                        wait(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AppLog.logThrowable(e);
                }
                requestServiceConnection(peerAgent);
                break;
        }
    }
}
