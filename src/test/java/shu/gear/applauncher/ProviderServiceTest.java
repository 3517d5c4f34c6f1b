/*
 * Tests ProviderService under Robolectric by calling its accessory callbacks directly and reading
 * back what it sends: each reply is logged under the SASocket tag, and send() strips the leading
 * "1611 " text. Messages are handled on the service's own handler thread, so each step that posts
 * work is followed by drain(), which posts a latch to that handler and waits for it. Tests send
 * 100, the list command, before any index or get command that refers to a position in that list.
 */
package shu.gear.applauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives ProviderService the way the accessory framework does, through the stand-in link. */
@RunWith(RobolectricTestRunner.class)
public class ProviderServiceTest {
    /**
     * Package of voice search, listed as Voice Search although setUp never installs it.
     */
    private static final String VOICE = "com.google.android.voicesearch";

    private Application app;
    private SharedPreferences prefs;
    /**
     * The destroy test sets this to null so tearDown does not destroy the service twice.
     */
    private ServiceController<ProviderService> controller;
    private ProviderService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Alpha and Beta are launchable; Hidden has no launcher activity, so the list must leave
        // it out even when it is picked.
        TestApps.install(app, "com.example.beta", "Beta", true);
        TestApps.install(app, "com.example.alpha", "Alpha", true);
        TestApps.install(app, "com.example.hidden", "Hidden", false);
        // Only create() runs; each test then calls the service's callbacks itself.
        controller = Robolectric.buildService(ProviderService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
    }

    private void pick(String... packages) {
        // commit() writes synchronously, so the next list command sees these picks.
        prefs.edit().putStringSet("apps", new HashSet<>(Arrays.asList(packages))).commit();
    }

    private void connect() {
        // The peer carries profile version 2.0 and product SM-R8005, which the connection stores
        // and turns into a watch name.
        service.onServiceConnectionRequested(new SAPeerAgent("2.0", "SM-R8005"));
        drain();
    }

    private Handler handler() {
        try {
            // The handler is private, so it is reached by reflection to get at the thread that
            // handles messages.
            Field field = ProviderService.class.getDeclaredField("mMessageHandler");
            field.setAccessible(true);
            return (Handler) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the service's handler thread has run all that was posted to it. */
    private void drain() {
        try {
            CountDownLatch latch = new CountDownLatch(1);
            // The handler runs plain posts in order, so once the latch fires, everything posted
            // before it without delay has been handled; the ten-second wait keeps a hang from
            // blocking the run.
            handler().post(latch::countDown);
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a message from the watch to the socket and returns what the socket sent last. */
    private String send(String message) {
        ShadowLog.clear();
        // The socket's receive callback is called directly with the message bytes.
        service.serviceConnection.onReceive(0, message.getBytes());
        drain();
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("SASocket");
        // null means nothing was sent; otherwise the reply is the last logged line minus its first
        // five characters.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).msg.substring("1611 ".length());
    }

    private static String logged(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            text.append(item.msg).append('\n');
        return text.toString();
    }

    @Test
    public void startGivesTheSessionItsIdsAndCrashKeysAndGoesToTheForeground() {
        // The session stores this Firebase id as both userId and firebaseId, but not on the test
        // thread, so the test waits for it.
        String id = FirebaseInstanceId.getInstance().getId();
        TestApps.await(() -> id.equals(prefs.getString("userId", null)));
        assertEquals(id, prefs.getString("firebaseId", null));
        assertTrue(logged("Crashlytics").contains("First time = "));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification channel id is the package name, and tapping the notification opens
        // PrefActivity.
        assertEquals("shu.gear.applauncher", notification.getChannelId());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PrefActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void watchConnectsAndIsRecordedWithOneEventPerProcess() throws Exception {
        // AppSession remembers a connection in a static field; resetting it makes this process
        // look fresh, so the first connect logs the event.
        Field connected = app.device.AppSession.class.getDeclaredField("connected");
        connected.setAccessible(true);
        connected.set(null, false);
        pick("com.example.alpha");

        // Connecting twice checks that the accepted event is logged once per process, not once per
        // connection.
        connect();
        connect();

        assertEquals("2.0", prefs.getString("profileVersion", null));
        assertEquals("SM-R8005", prefs.getString("productId", null));
        String events = logged("FirebaseAnalytics");
        // The first and last index agree only if gear_con_accepted occurs at most once.
        assertEquals(events.indexOf("gear_con_accepted"), events.lastIndexOf("gear_con_accepted"));
        // The event carries the watch name made from SM-R8005 and a phone name.
        assertTrue(events.contains("watch_name=Galaxy Watch 46mm"));
        assertTrue(events.contains("phone_name="));
        assertTrue(service.serviceConnection.isConnected());
        // The list reply is made of package^label pairs; one pick gives one pair.
        assertEquals("com.example.alpha^Alpha", send("100"));
    }

    @Test
    public void refusedResultsStopTheServiceAndBusyAsksAgain() {
        SAPeerAgent peer = new SAPeerAgent("2.0", "SM-R8005");
        // Result 1280 leaves the service running with a connection object, while 1028 makes it
        // stop itself.
        service.onServiceConnectionResponse(peer, null, 1280);
        assertNotNull(service.serviceConnection);
        assertFalse(shadowOf(service).isStoppedBySelf());

        service.onServiceConnectionResponse(peer, null, 1028);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void listHoldsThePickedLaunchableAppsAndVoiceSearch() {
        pick("com.example.beta", "com.example.alpha", "com.example.hidden", VOICE);
        connect();

        // Entries are package^label joined by ^^ and sorted by label; Hidden is dropped because it
        // has no launcher activity, and voice search is kept though it is not installed.
        assertEquals("com.example.alpha^Alpha^^com.example.beta^Beta^^" + VOICE + "^Voice Search", send("100"));
    }

    @Test
    public void noPickedAppsGiveTheEmptyListText() {
        connect();

        // An empty list is sent as list_is_empty, a space, and the localized text.
        assertEquals("list_is_empty " + app.getString(R.string.list_is_empty), send("100"));
    }

    @Test
    public void tileIsTheIconAsARoundedPng() {
        pick("com.example.alpha", VOICE);
        connect();
        send("100");

        for (String index : new String[] {"0", "1"}) {
            // get followed by an index asks for the tile of that list entry.
            String reply = send("get" + index);
            String prefix = "tile" + index + " data:image/png;base64,";
            assertTrue(reply.startsWith(prefix));
            byte[] png = Base64.decode(reply.substring(prefix.length()), Base64.DEFAULT);
            Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
            // The 96-pixel icons set by TestApps come back as 62 by 62, and a transparent top-left
            // corner shows the rounding.
            assertEquals(62, icon.getWidth());
            assertEquals(62, icon.getHeight());
            // Alpha is the top eight bits of the ARGB pixel, so zero there means fully
            // transparent.
            assertEquals(0, icon.getPixel(0, 0) >>> 24);
        }
    }

    @Test
    public void tappedAppIsLaunchedAndVoiceSearchSearchesTheWeb() {
        pick("com.example.alpha", VOICE);
        connect();
        send("100");

        // A bare index launches that entry: 0 starts Alpha's launcher activity, and 1, voice
        // search, starts a web search.
        send("0");
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.alpha", launched.getComponent().getPackageName());
        send("1");
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void indexPastTheListOrNoNumberIsLoggedAndIgnored() {
        pick("com.example.alpha");
        connect();
        send("100");

        // 5 is past the end of a one-entry list and open is not a number; both are logged, nothing
        // is sent back and nothing is started.
        assertNull(send("5"));
        assertTrue(logged("gearAppLauncher").contains("mPackages.size 1 <= msgId 5"));
        assertNull(send("open"));
        assertTrue(logged("gearAppLauncher").contains("open not int"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void saveKeepsClickCountsReleasesTheWakeLockAndKeyguardAndOrdersByUse() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard reports restricted input mode, so a launch is expected to disable the lock
        // until 101 enables it again.
        shadowOf(keyguard).setInRestrictedInputMode(true);
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(keyguard.newKeyguardLock("test"));
        pick("com.example.alpha", "com.example.beta");
        connect();
        send("100");
        // With name ordering, index 1 is Beta; it is launched twice, and a launch holds a wake
        // lock.
        send("1");
        send("1");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(lock.isEnabled());

        // 101 releases the wake lock, re-enables the keyguard and saves each count as three
        // zero-padded digits, a space and the package: Alpha 000, Beta 002.
        send("101");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(lock.isEnabled());
        assertEquals(new HashSet<>(Arrays.asList("000 com.example.alpha", "002 com.example.beta")),
                prefs.getStringSet("SortStarSet", null));

        // With name ordering off, the list follows click counts, so Beta with 2 comes before Alpha
        // with 0.
        prefs.edit().putBoolean("orderByName", false).commit();
        assertEquals("com.example.beta^Beta^^com.example.alpha^Alpha", send("100"));
    }

    @Test
    public void savedClickCountsAreRestoredWhole() {
        // The restored counts put Beta (12) before Alpha (7); tapping index 1, which is Alpha in
        // this order, raises it to 8 while Beta keeps 12.
        prefs.edit().putStringSet("SortStarSet", new HashSet<>(Arrays.asList("012 com.example.beta", "007 com.example.alpha")))
                .putBoolean("orderByName", false).commit();
        pick("com.example.alpha", "com.example.beta");
        connect();

        assertEquals("com.example.beta^Beta^^com.example.alpha^Alpha", send("100"));
        send("1");
        send("101");
        assertEquals(new HashSet<>(Arrays.asList("012 com.example.beta", "008 com.example.alpha")),
                prefs.getStringSet("SortStarSet", null));
    }

    @Test
    public void lostConnectionStopsTheService() {
        connect();

        // Closing the socket counts as a lost connection, and the service stops itself.
        service.serviceConnection.close();

        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyClosesTheSocketDisposesTheSessionAndReleasesTheHandler() throws Exception {
        pick("com.example.alpha");
        connect();
        send("100");
        // Alpha is launched once so that destroy has a count of 1 to save.
        send("0");
        ServiceConnection socket = service.serviceConnection;
        Thread thread = handler().getLooper().getThread();

        controller.destroy();
        controller = null;

        // The handler thread must end within ten seconds of destroy, and since destroy came from
        // outside, the service has not stopped itself.
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertFalse(socket.isConnected());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(logged("Crashlytics").contains("Fun.dispose()"));
        // Destroy also saves click counts: Alpha, launched once, is stored as 001.
        assertEquals(new HashSet<>(Arrays.asList("001 com.example.alpha")), prefs.getStringSet("SortStarSet", null));
    }

    @Test
    public void lowMemoryClosesTheSocketAndError2049InitialisesTheSdkAgain() {
        connect();
        ServiceConnection socket = service.serviceConnection;

        // Low memory closes the socket and makes the service stop itself.
        service.onLowMemory();
        assertFalse(socket.isConnected());
        assertTrue(shadowOf(service).isStoppedBySelf());

        ShadowLog.clear();
        // Error code 2049 makes the service initialise the accessory SDK again, which shows in the
        // Crashlytics log.
        service.onError(null, "lost", 2049);
        assertTrue(logged("Crashlytics").contains("Provider.initAccessory()"));
    }
}
