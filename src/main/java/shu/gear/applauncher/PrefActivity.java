/*
 * Settings screen for the launcher, plus static helpers that read and write its values in the
 * default shared preferences. onCreate inflates the preference XML, shows a loading toast and
 * starts a background thread that fills the "apps" multi-select list with launchable apps, then
 * re-enables the list on the UI thread. It also keeps the overlay-permission checkbox in step with
 * the system permission, both at start and when the settings screen opened with request code 102
 * returns. getApps, isOrderByName, getSortStarList and saveSortStar are static and need no
 * instance.
 */
package shu.gear.applauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import app.device.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrefActivity extends BaseSettingsActivity {

    /**
     * Set in onCreate before the loader thread starts; loadApps prunes its saved values and
     * replaces its entries.
     */
    MultiSelectListPreference appsPreference;
    /**
     * Shown in onCreate and cancelled by loadApps once the list is filled.
     */
    Toast loadingToast;

    /**
     * Returns the saved package names as a new list, in the set's iteration order with no sorting,
     * or an empty list when nothing has been saved yet.
     */
    static List<String> getApps(Context context) {
        AppLog.log("PrefActivity.getApps(...)");

        List<String> apps = new ArrayList<>();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> savedApps = pref.getStringSet("apps", null);
        if (savedApps == null)
            return apps;

        for (String app : savedApps)
            apps.add(app);

        return apps;
    }

    /**
     * Runs on the thread started in onCreate. Keeps only apps that have a launch intent and maps
     * each label to its package. It then builds entries (labels) and entryValues (packages) in the
     * same order, so index i of one matches index i of the other.
     */
    private void loadApps() {

        List<String> appLabels_sorted = new LinkedList<>();

        List<CharSequence> entries = new LinkedList<>();
        List<CharSequence> entryValues = new LinkedList<>();

        Map<String, String> label2package = new HashMap<>();

        PackageManager pm = getPackageManager();

        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // Saved selections carry over only for packages found in this pass, so an app that was
        // removed or is no longer launchable drops out of the saved values.
        Set<String> selected = appsPreference.getValues();
        Set<String> newSelected = new HashSet<>();
        for (ApplicationInfo ai : installedApps) {
            Intent intent_app = pm.getLaunchIntentForPackage(ai.packageName);
            if (intent_app == null) // if not launchable application
                continue;

            String appLabel = pm.getApplicationLabel(ai).toString();

            appLabels_sorted.add(appLabel);
            label2package.put(appLabel, ai.packageName);

            if (selected.contains(ai.packageName))
                newSelected.add(ai.packageName);
        }

        // Always add the Google Voice Search entry
        String googleVoiceSearchLabel = getString(R.string.voice_search);
        // Added whether or not that package is installed, and kept selected if it was selected
        // before.
        appLabels_sorted.add(googleVoiceSearchLabel);
        label2package.put(googleVoiceSearchLabel, "com.google.android.voicesearch");
        if (selected.contains("com.google.android.voicesearch"))
            newSelected.add("com.google.android.voicesearch");

        // (update saved selected apps list to clean up)
        appsPreference.setValues(newSelected);

        // sort apps by their label name
        Collections.sort(appLabels_sorted);

        // Natural String order is case-sensitive, so a label such as "Zoom" sorts before "alarm".
        // Each value is looked up by its label after sorting, which keeps it beside that label.
        for (String appLabel : appLabels_sorted) {
            entries.add(appLabel);
            entryValues.add(label2package.get(appLabel));
        }

        appsPreference.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
        appsPreference.setEntries(entries.toArray(new CharSequence[entries.size()]));

        // finished loading apps
        loadingToast.cancel();

        // Enabling and retitling change view state, so they are posted to the UI thread rather
        // than run on the loader thread.
        runOnUiThread(() -> {
            appsPreference.setEnabled(true);
            appsPreference.setTitle(R.string.apps);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 102 is the request code the overlay click listener in onCreate passes to
        // startActivityForResult; any other code goes to the base class.
        switch (requestCode) {
            case 102: // returning from the overlay permission settings
                CheckBoxPreference overlay_agreement = (CheckBoxPreference) findPreference("overlay_permission");
                // Only a box that is still checked is rechecked. If the user came back without
                // granting, the summary reads not granted and the box is unchecked, so a checked
                // box implies the permission.
                if (overlay_agreement.isChecked()) {
                    runOnUiThread(() -> {
                        if (Settings.canDrawOverlays(PrefActivity.this)) {
                            overlay_agreement.setSummary(R.string.granted);
                        } else {
                            overlay_agreement.setSummary(R.string.not_granted);
                            overlay_agreement.setChecked(false);
                        }
                    });
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.log("PrefActivity.onCreate()");

        loadingToast = Toast.makeText(this, getString(R.string.loading), Toast.LENGTH_LONG);
        loadingToast.show();

        addPreferencesFromResource(R.xml.preference);

        appsPreference = (MultiSelectListPreference) findPreference("apps");
        appsPreference.setTitle(R.string.apps_loading);
        appsPreference.setEnabled(false);

        // Started only after appsPreference and loadingToast are assigned, because loadApps uses
        // both fields.
        Thread thread = new Thread(this::loadApps);
        thread.start();

        Preference overlay_permission = findPreference("overlay_permission");
        CheckBoxPreference overlay_agreement = (CheckBoxPreference)overlay_permission;

        // A checked state saved earlier is tested against the current permission, which may have
        // been revoked while the app was closed.
        if (overlay_agreement.isChecked()) {
            if (Settings.canDrawOverlays(PrefActivity.this)) {
                overlay_agreement.setSummary(R.string.granted);
            } else {
                overlay_agreement.setSummary(R.string.not_granted);
                overlay_agreement.setChecked(false);
            }
        }

        // The box toggles before this listener runs, so isChecked gives the new state. Turning it
        // on without the permission opens the system overlay settings for this package, and the
        // result comes back to onActivityResult with code 102.
        overlay_permission.setOnPreferenceClickListener(p->{
            CheckBoxPreference cbp = (CheckBoxPreference)p;

            // Make an exception for the case where permission granted, but then granted permission
            // to be taken away. It won't show "not granted" immediately, but only after clicking
            // the on/off button.
            if (cbp.isChecked()) {
                if (!Settings.canDrawOverlays(PrefActivity.this)) {
                    // ask for permission
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 102);
                    return false;
                }
            }
            return true;
        });

        Preference pref_email = findPreference("email");
        pref_email.setOnPreferenceClickListener(p -> showContactDialog());

        Preference camera_one = findPreference("camera_one");
        // findPreference returns null when the XML lacks a key, so each optional link is wired
        // only if it is present.
        if (camera_one != null)
            camera_one.setOnPreferenceClickListener(p -> openStringUri(R.string.camera_one_uri));

        Preference aio_digital = findPreference("aio_digital");
        if (aio_digital != null) {
            // Picks one of two icon-and-link pairs with roughly equal chance each time the screen
            // is created.
            if (Math.random() > 0.5) {
                runOnUiThread(()->aio_digital.setIcon(getDrawable(R.drawable.aio_digital1)));
                aio_digital.setOnPreferenceClickListener(p -> openStringUri(R.string.aio_digital1_uri));
            } else {
                runOnUiThread(()->aio_digital.setIcon(getDrawable(R.drawable.aio_digital2)));
                aio_digital.setOnPreferenceClickListener(p -> openStringUri(R.string.aio_digital2_uri));
            }
        }

        Preference aio_analog = findPreference("aio_analog");
        if (aio_analog != null)
            aio_analog.setOnPreferenceClickListener(p -> openUrl("http://apps.samsung.com/gear/appDetail.as?appId=AIO_ANALOG_APP_ID"));

        Preference calendar_analog = findPreference("calendar_analog");
        if (calendar_analog != null)
            calendar_analog.setOnPreferenceClickListener(p -> openUrl("http://apps.samsung.com/gear/appDetail.as?appId=CALENDAR_ANALOG_APP_ID"));

        Preference calendar_digital = findPreference("calendar_digital");
        if (calendar_digital != null)
            calendar_digital.setOnPreferenceClickListener(p -> openUrl("http://apps.samsung.com/gear/appDetail.as?appId=CALENDAR_DIGITAL_APP_ID"));

        Preference galaxy_apps = findPreference("galaxy_apps");
        if (galaxy_apps != null)
            galaxy_apps.setOnPreferenceClickListener(p -> openUrl("http://apps.samsung.com/gear/brandPage.as?sellerId=SELLER_ID&brandId=BRAND_ID"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppLog.log("PrefActivity.onResume()");

        if (permissionsGranted) {
            checkPermissions(
                    "android.permission.WAKE_LOCK",
                    "android.permission.DISABLE_KEYGUARD",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE"
            );
        }

        if (canPromptBattery)
            requestBatteryExemption();
    }

    /**
     * Defaults to true when the setting has never been saved.
     */
    public static boolean isOrderByName(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("orderByName", true);
    }

    /**
     * Reads the strings written by saveSortStar (zero-padded number, space, key) and returns them
     * in descending order by sorting ascending and reading from the end. For example, {"002 b",
     * "010 a"} becomes ["010 a", "002 b"]. Returns an empty list when nothing is saved.
     */
    static List<String> getSortStarList(Context context) {
        List<String> starList = new LinkedList<>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> starSortSet = pref.getStringSet("SortStarSet", null);
        if( starSortSet != null ){
            List<String> starSortList = new LinkedList<>();
            for( String data : starSortSet ){
                starSortList.add( data );
            }
            Collections.sort(starSortList);
            for( int i = starSortList.size()-1; i >= 0; --i ){
                starList.add(starSortList.get(i));
            }
        }
        return starList;
    }

    /**
     * Replaces the whole saved set with one string per entry: the value padded to three digits, a
     * space, then the key. Key "home" with value 7 becomes "007 home", and string order matches
     * numeric order for values 0 to 999. Null keys and the literal key "null" are skipped. A null
     * map leaves the saved set unchanged, and an empty map saves an empty set.
     */
    public static void saveSortStar(Context context, Map<String, Integer> selectStar){
        if( selectStar == null ){
            return;
        }

        Set<String> starSortSet = new HashSet<>();
        for(String key: selectStar.keySet()){
            if( key != null && !key.equals("null")){
                Integer sort = selectStar.get(key);
                starSortSet.add(String.format("%03d ", sort) + key);
            }
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet("SortStarSet", starSortSet);
        editor.apply();
    }
}
