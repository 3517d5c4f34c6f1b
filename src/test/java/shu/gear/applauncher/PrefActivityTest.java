/*
 * Drives PrefActivity under Robolectric against a package manager holding two launchable apps,
 * with this app battery-exempt and all its runtime permissions granted unless a test changes that.
 * Tests tap preferences through tap(), which clicks and then idles the main looper, and then check
 * saved preferences, started intents, request codes and dialogs. The apps list fills in
 * asynchronously, so tests that read it first wait with awaitApps until that preference turns
 * enabled. tearDown takes whatever activity a test built through pause, stop and destroy.
 */
package shu.gear.applauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.HashSet;

/** Starts the settings screen as Robolectric does and taps through its preferences. */
@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
    /**
     * Package of voice search, which the screen lists as Voice Search although setUp never
     * installs it.
     */
    private static final String VOICE = "com.google.android.voicesearch";
    /**
     * Runtime permissions the activity asks for when they are missing; setUp grants them all and
     * one test denies them to see a single request with code 101.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WAKE_LOCK, Manifest.permission.DISABLE_KEYGUARD,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Prefix of the store links that the watch-face preferences are expected to open.
     */
    private static final String STORE = "http://apps.samsung.com/gear/";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so tearDown can shut down the activity; it stays null in a test that never builds one.
     */
    private ActivityController<PrefActivity> controller;
    private PrefActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Beta is installed before Alpha, so the alphabetical entries checked later come from
        // sorting and not from install order.
        TestApps.install(app, "com.example.beta", "Beta", true);
        TestApps.install(app, "com.example.alpha", "Alpha", true);
        // Exempt and fully permitted by default; the tests that need the battery dialog or the
        // permission request undo one of these first.
        exempt(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy are called in lifecycle order.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Marks this app as exempt from battery optimisation, or not. */
    private void exempt(boolean exempt) {
        // Robolectric's PowerManager shadow answers isIgnoringBatteryOptimizations for this
        // package from this flag.
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so any work done on resume
        // has already begun when start() returns.
        controller = Robolectric.buildActivity(PrefActivity.class).setup();
        activity = controller.get();
    }

    private Preference find(String key) {
        return activity.findPreference(key);
    }

    private void tap(String key) {
        // performClick needs the screen that holds the preference; the looper is then idled so
        // dialogs, intents and preference changes posted by the click exist before the test checks
        // them.
        find(key).performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitApps() {
        // The apps preference is enabled only once its list has loaded.
        TestApps.await(() -> find("apps").isEnabled());
    }

    @Test
    public void screenListsTheLaunchableAppsAndDropsPicksNoLongerThere() {
        // The saved picks include a package that is not installed; the screen is expected to drop
        // it and keep the installed one and voice search.
        prefs.edit().putStringSet("apps", new HashSet<>(Arrays.asList("com.example.beta", "com.gone.app", VOICE))).commit();
        // Only create() runs here, so the preference can be seen before the list has loaded:
        // disabled and showing the loading title.
        controller = Robolectric.buildActivity(PrefActivity.class).create();
        activity = controller.get();
        MultiSelectListPreference apps = (MultiSelectListPreference) find("apps");
        assertFalse(apps.isEnabled());
        assertEquals(app.getString(R.string.apps_loading), apps.getTitle().toString());

        awaitApps();

        assertEquals(app.getString(R.string.apps), apps.getTitle().toString());
        // Entries are sorted by label and include voice search and this app itself; the values
        // line up with them index by index.
        assertArrayEquals(new CharSequence[] {"Alpha", "Beta", "Voice Search", "Watch App Launcher"}, apps.getEntries());
        assertArrayEquals(new CharSequence[] {"com.example.alpha", "com.example.beta", VOICE, app.getPackageName()}, apps.getEntryValues());
        assertEquals(new HashSet<>(Arrays.asList("com.example.beta", VOICE)), apps.getValues());
    }

    @Test
    public void pickedAppsAreSavedForTheWatch() {
        start();
        awaitApps();
        // Nothing has been picked yet, so the saved list starts empty.
        assertTrue(PrefActivity.getApps(app).isEmpty());

        tap("apps");
        AlertDialog dialog = (AlertDialog) ((MultiSelectListPreference) find("apps")).getDialog();
        ListView list = dialog.getListView();
        // In the sorted list, rows 1 and 2 are Beta and Voice Search, which matches the set
        // checked below.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        // The checked rows are written to the preference only when the positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(new HashSet<>(Arrays.asList("com.example.beta", VOICE)), new HashSet<>(PrefActivity.getApps(app)));
    }

    @Test
    public void orderByNameIsOnUntilUnchecked() {
        start();
        // With nothing stored, ordering by name defaults to on, and one tap on the checkbox turns
        // it off.
        assertTrue(PrefActivity.isOrderByName(app));

        tap("orderByName");

        assertFalse(PrefActivity.isOrderByName(app));
    }

    @Test
    public void overlayBoxAsksForThePermissionAndShowsTheAnswer() {
        start();
        CheckBoxPreference box = (CheckBoxPreference) find("overlay_permission");

        tap("overlay_permission");
        // The tap opens the system overlay settings for a result with request code 102, and the
        // box stays checked while that screen is open.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(102, asked.requestCode);
        assertTrue(box.isChecked());

        // The summary comes from Settings.canDrawOverlays when the result arrives, not from the
        // result code, so a cancelled result with the permission granted still shows granted.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.granted), box.getSummary());
        assertTrue(box.isChecked());
    }

    @Test
    public void overlayBoxWithoutThePermissionIsUncheckedOnOpeningAndOnReturn() {
        // A stored true is overridden on opening: without the overlay permission the box starts
        // unchecked with the not-granted summary.
        prefs.edit().putBoolean("overlay_permission", true).commit();
        start();
        CheckBoxPreference box = (CheckBoxPreference) find("overlay_permission");
        assertEquals(app.getString(R.string.not_granted), box.getSummary());
        assertFalse(box.isChecked());

        tap("overlay_permission");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Clearing the summary shows that the result handler sets it again rather than leaving the
        // text from opening.
        box.setSummary(null);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.not_granted), box.getSummary());
        assertFalse(box.isChecked());
    }

    @Test
    public void contactMailHoldsTheAppPhoneAndWatchAndCancelOpensNothing() {
        // productId SM-R8005 should appear in the subject as the watch name Galaxy Watch 46mm, and
        // firebaseId ends the subject.
        prefs.edit().putString("userId", "user-1").putString("firebaseId", "firebase-1").putString("productId", "SM-R8005").commit();
        start();

        tap("email");
        // The negative button of the confirmation dialog must start nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap("email");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two ends of the mailto subject are checked: app name and version at the start,
        // and the Android release, watch name and Firebase id, joined by bullets, at the end.
        String mail = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(mail.startsWith("mailto:support@mail.example?subject=Watch App Launcher • 1.0 • "));
        assertTrue(mail.endsWith(" • " + Build.VERSION.RELEASE + " • Galaxy Watch 46mm • firebase-1"));
    }

    @Test
    public void linksOpenInABrowser() {
        start();
        // Each pair holds a preference key and the exact URL its tap must open with ACTION_VIEW.
        String[][] links = {
            {"camera_one", app.getString(R.string.camera_one_uri)},
            {"aio_analog", STORE + "appDetail.as?appId=AIO_ANALOG_APP_ID"},
            {"calendar_analog", STORE + "appDetail.as?appId=CALENDAR_ANALOG_APP_ID"},
            {"calendar_digital", STORE + "appDetail.as?appId=CALENDAR_DIGITAL_APP_ID"},
            {"galaxy_apps", STORE + "brandPage.as?sellerId=SELLER_ID&brandId=BRAND_ID"},
        };
        for (String[] link : links) {
            tap(link[0]);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link[1], opened.getDataString());
        }

        // aio_digital opens one of two URLs, so either one is accepted, and its preference must
        // carry an icon.
        tap("aio_digital");
        String digital = shadowOf(activity).getNextStartedActivity().getDataString();
        assertTrue(digital.equals(app.getString(R.string.aio_digital1_uri)) || digital.equals(app.getString(R.string.aio_digital2_uri)));
        assertTrue(find("aio_digital").getIcon() != null);
    }

    @Test
    public void resumeAsksForMissingPermissionsAndTheBatteryExemptionOfTheFirstPackageThatNeedsIt() {
        // Two packages are installed, but only the accessory one requests the battery-exemption
        // permission, so its exemption is the one expected to be asked for.
        PackageInfo watchManager = new PackageInfo();
        watchManager.packageName = "com.samsung.android.app.watchmanager";
        shadowOf(app.getPackageManager()).installPackage(watchManager);
        PackageInfo accessory = new PackageInfo();
        accessory.packageName = "com.samsung.accessory";
        accessory.requestedPermissions = new String[] {Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
        shadowOf(app.getPackageManager()).installPackage(accessory);
        // With all four permissions denied, resume must request them together under code 101.
        shadowOf(app).denyPermissions(PERMISSIONS);
        start();

        ShadowActivity.PermissionsRequest permissions = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, permissions.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(PERMISSIONS)), new HashSet<>(Arrays.asList(permissions.requestedPermissions)));

        // The battery request is not started in the same step as the permission request, so the
        // test idles the looper until it appears.
        TestApps.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult battery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.intent.getAction());
        // The request names the package through a package: URI and uses request code 104.
        assertEquals("package:com.samsung.accessory", battery.intent.getDataString());
        assertEquals(104, battery.requestCode);
    }

    @Test
    public void batteryScreenThatCannotOpenGivesADialogWithTheHelpPage() {
        // With this app no longer exempt, the screen offers the battery dialog.
        exempt(false);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // checkActivities(true) makes starting an intent that no activity matches throw, so the
        // battery settings intent fails while http views reach the browser added above.
        shadowOf(app).checkActivities(true);

        start();
        TestApps.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's negative button reads Later; its positive button opens the help page in the
        // browser.
        assertEquals(app.getString(R.string.later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestApps.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.stop_optimizing_uri), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
