/*
 * Finds the launcher activity by querying MAIN/LAUNCHER intents in the app's own package, starts
 * it, and pumps the main looper until the apps preference turns enabled before printing the
 * preference titles. The service is created afterwards and only its foreground notification is
 * read. Nothing is asserted, so the run fails only on an exception, such as no launcher match or a
 * launcher that is not a PreferenceActivity.
 */
package shu.gear.applauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric: the launcher activity that the manifest declares and the watch
 * service, and prints what they show. Run it with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; an empty result throws here.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the preference screen exists; the cast
        // requires the launcher to be a PreferenceActivity.
        PreferenceActivity activity = (PreferenceActivity) Robolectric.buildActivity(activityClass).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        // The apps preference turns enabled once its list has loaded; each pass sleeps and then
        // idles the main looper so posted work runs, and after ten seconds the loop just ends
        // without failing.
        long end = System.currentTimeMillis() + 10000;
        while (!screen.findPreference("apps").isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Settings screen (" + info.activityInfo.name + "):");
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            System.out.println("  " + screen.getPreference(i).getTitle());

        // Only create() runs; the notification read back is the one the service put in the
        // foreground during it.
        ProviderService service = Robolectric.buildService(ProviderService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
