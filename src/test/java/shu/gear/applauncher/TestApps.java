/*
 * Helpers for the settings and service tests. install registers a package with a label and a
 * 96-pixel oval icon, and adds a MAIN/LAUNCHER activity only for launchable packages, which is
 * what separates listed apps from hidden ones. await alternates yielding and idling the main
 * looper until the condition holds, and fails with timed out otherwise.
 */
package shu.gear.applauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Installs apps in Robolectric's package manager and waits for the app's own threads. */
final class TestApps {

    static void install(Application app, String pkg, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is what the package manager returns as the app's label, so it gives
        // the names the list shows and sorts by.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The oval leaves the corners transparent, and its 96-pixel size is what the service
        // scales down for a tile.
        ShapeDrawable icon = new ShapeDrawable(new OvalShape());
        icon.setIntrinsicWidth(96);
        icon.setIntrinsicHeight(96);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, icon);
        if (launchable) {
            // The activity is the package name plus .Main, and the launcher filter makes it match
            // MAIN/LAUNCHER queries.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each idle, so a condition that never holds fails with
            // timed out instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Yielding gives the app's background threads a chance to run between idles of the
            // main looper.
            Thread.yield();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
