/*
 * Base settings screen that opens an app session in onCreate and disposes of it in onDestroy. It
 * gives subclasses helpers for runtime permissions, a support-mail dialog, battery-optimization
 * exemption and opening URIs. The flags permissionsGranted and canPromptBattery are cleared when a
 * request starts and set back one second after the matching callback, which request codes 101 and
 * 104 identify. Battery checks run on a worker thread, and any dialog shown there gets its own
 * looper, which is quit when the dialog is dismissed.
 */
package shu.gear.applauncher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import app.device.DeviceName;
import app.device.AppSession;
import app.device.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public abstract class BaseSettingsActivity extends PreferenceActivity {

	/**
	 * Created in onCreate, then disposed and nulled in onDestroy; the contact dialog reads stored
	 * ids from it, so it needs a live session.
	 */
	public AppSession tracker;

	boolean permissionsGranted = true;
	boolean canPromptBattery = true;

	/**
	 * Requests only the permissions that are currently denied, under code 101, and returns true
	 * when none are denied; the flag is cleared either way. Example: asking for A and B with only
	 * B denied requests B alone and returns false.
	 */
	boolean checkPermissions(String... permissions) {
		permissionsGranted = false;
		List<String> permissionList = new ArrayList<>();
		for (String permission : permissions) {
			if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
				permissionList.add(permission);
		}
		if (!permissionList.isEmpty()) {
			requestPermissions(permissionList.toArray(new String[0]), 101);
			return false;
		} else
			return true;
	}

	/**
	 * OK opens a mail composer through openUrl; the method returns true whatever the user picks.
	 */
	boolean showContactDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(BaseSettingsActivity.this);
		builder.setMessage(R.string.checkMailReportMessage);
		// The subject joins, with bullets, the app name, the version (empty if the lookup fails),
		// the encoded device name with the build model, the OS release, the display model name for
		// the session's product id, and another session id.
		builder.setPositiveButton("OK", (dialog, id) -> {
			String versionName = "";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionName = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String device = DeviceName.getModelDisplayName(tracker.getString("productId"), true);
			String deviceTech = DeviceName.getEncodedDeviceName(false) + " (" + android.os.Build.MODEL + ")";
			openUrl("mailto:support@mail.example?subject=" +
						 getResources().getString(R.string.app_name) + " • " +
						 versionName + " • " +
						 deviceTech + " • " +
						 android.os.Build.VERSION.RELEASE + " • " +
						 device + " • " +
						 tracker.getString("firebaseId")
			);
		});
		builder.setNegativeButton("Cancel", (dialog, id) -> { });
		builder.show();
		return true;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 101:
				if (resultCode == Activity.RESULT_OK) {
					new Timer().schedule(new TimerTask() {
						@Override public void run() {
							permissionsGranted = true;
						}
					}, 1000);
				}
				break;
			case 104:
				if (resultCode == Activity.RESULT_OK) {
					new Timer().schedule(new TimerTask() {
						@Override public void run() {
							canPromptBattery = true;
						}
					}, 1000);
				}
				break;
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = AppSession.getInstance(this);
		tracker.setUserId();
	}

	@Override protected void onDestroy() {
		if (tracker != null) {
			tracker.dispose();
			tracker = null;
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 101) {
			// If the flag is already set there is nothing to do; otherwise the first denial
			// restores it after one second, while all-granted results leave it false.
			if (permissionsGranted)
				return;
			for (int grantResult : grantResults) {
				if (grantResult == PackageManager.PERMISSION_DENIED) {
					new Timer().schedule(new TimerTask() {
						@Override public void run() {
							permissionsGranted = true;
						}
					}, 1000);
					return;
				}
			}
		}
	}

	/**
	 * Clears canPromptBattery and runs the checks on a worker thread; any system prompt reports
	 * back through onActivityResult with code 104.
	 */
	void requestBatteryExemption() {
		canPromptBattery = false;
		new Thread(() -> {
			final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// Without a power service, the thread hosts the fallback dialog instead; loop blocks
			// until the dialog's dismiss listener quits it.
			if (pm == null) {
				Looper.prepare();
				showBatteryDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri);
				Looper.loop();
				return;
			}
			final PackageManager pkgMgr = getPackageManager();
			String[] packageNames = new String[] {
				getPackageName(),
				"com.samsung.android.app.watchmanager",
				"com.samsung.accessory",
				"com.samsung.android.geargplugin",
				"com.samsung.android.gearpplugin",
				"com.samsung.android.gearrplugin"
			};
			// Packages are checked in array order, with this app first. Only the first one that is
			// installed, holds the ignore-optimizations permission and is not yet exempt gets a
			// prompt, and the break ends the loop even after the fallback dialog.
			for (String packageName : packageNames) {
				if (isPackageInstalled(packageName) &&
					pkgMgr.checkPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageName) == PackageManager.PERMISSION_GRANTED &&
					!(pm.isIgnoringBatteryOptimizations(packageName))) {
					try {
						startActivityForResult(new Intent(
							Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
							Uri.parse("package:" + packageName)
						), 104);
					} catch (ActivityNotFoundException | NullPointerException e) {
						AppLog.logErrorWithCause("gearAppLauncher", e);
						Looper.prepare();
						showBatteryDialog(R.string.stop_optimizing_battery_usage, R.string.stop_optimizing_uri);
						Looper.loop();
					}
					break;
				}
			}
		}).start();
	}

	boolean isPackageInstalled(String packagename) {
		try {
			getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	boolean openStringUri(int stringUri) {
		return openUrl(getString(stringUri));
	}

	/**
	 * Returns false instead of throwing when no activity can handle the URI.
	 */
	boolean openUrl(String uri) {
		AppLog.log("openUri(" + uri + ")");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		try {
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException | NullPointerException e) {
			AppLog.logErrorWithCause("gearAppLauncher", e);
			return false;
		}
	}

	private void showBatteryDialog(int resTitle, int resUri) {
		AppLog.log("AlertDialogUri: " + getString(resUri));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(resTitle).setNegativeButton(R.string.later, (dialog, which) -> {
			AppLog.log("Later");
		});
		builder.setPositiveButton(R.string.open, (dialog, which) -> {
			openStringUri(resUri);
		});
		// The dialog runs on its own looper thread, which ends when the dialog is dismissed.
		builder.setOnDismissListener(dialog -> Looper.myLooper().quitSafely());
		builder.create().show();
	}

}
