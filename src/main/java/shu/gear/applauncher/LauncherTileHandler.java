/*
 * Answers text commands, received as bytes, with a list of allowed launchable apps and with their
 * icons as PNG data URIs, and launches the app picked by index. Command 100 rebuilds the parallel
 * lists through reloadApps, and get<n> requests are answered only after it sets ready. Any other
 * number launches packages[n], counting the click, waking the screen and lifting the keyguard.
 * dispose, which command 101 also runs, saves the counts while ready and releases the locks;
 * replies go out through the ServiceConnection given to the constructor.
 */
package shu.gear.applauncher;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.util.Base64;

import app.device.AppLog;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LauncherTileHandler implements MessageHandler {

	private int iconPadding = 16;
	private List<Drawable> icons = new LinkedList<>();
	private List<String> labels = new LinkedList<>();
	private List<String> packages = new LinkedList<>();
	/**
	 * Launch counts per package: loaded from the saved list, starting at 0 for new apps,
	 * incremented on each launch and saved by dispose.
	 */
	private Map<String, Integer> clickCounts = new HashMap<>();
	private Boolean sortEnabled;
	private List<String> allowedPackages;
	/**
	 * Side of each square tile icon in pixels; half of it, 31, is the corner radius, which turns
	 * the square into a circle.
	 */
	private int iconSize = 62;
	private Context context;
	private PowerManager powerManager;
	private KeyguardManager keyguardManager;
	private PowerManager.WakeLock wakeLock = null;
	private KeyguardManager.KeyguardLock keyguardLock;
	private Boolean ready = false;
	private ServiceConnection messenger;

	public LauncherTileHandler(Context context, ServiceConnection messenger) {
		this.context = context;
		this.messenger = messenger;
	}

	/**
	 * Pairs packages[i] with labels[i] as package^label and joins entries with ^^; for example, a
	 * and b labelled A and B give a^A^^b^B.
	 */
	private String serializeEntries() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0, count = packages.size(); i < count; i++) {
			builder.append(packages.get(i));
			builder.append("^");
			builder.append(labels.get(i));
			if (i + 1 < count)
				builder.append("^^");
		}
		return builder.toString();
	}

	private void reloadApps() {
		AppLog.log("AL.init()");
		ready = false;
		allowedPackages = PrefActivity.getApps(context);
		// An empty allow-list returns before the lists are cleared and leaves ready false, so get
		// requests are dropped and command 100 replies with the empty-list message.
		if (allowedPackages.size() == 0) {
			AppLog.log("Apps list is empty");
			return;
		}
		icons.clear();
		labels.clear();
		packages.clear();
		clickCounts.clear();

		String voicesearchlabel = context.getString(R.string.voice_search);
		Map<String, String> map = new HashMap<>();
		final PackageManager pm = context.getPackageManager();
		sortEnabled = PrefActivity.isOrderByName(context);
		List<String> sortStarList = PrefActivity.getSortStarList(context);
		if (!sortStarList.isEmpty()) {
			// Each saved entry is a count, a space, then a package; for example, 3 a.b gives count
			// 3 for package a.b. These labels go first, so the saved order leads unless name
			// sorting is on.
			for (String savedEntry : sortStarList) {
				String pkg = savedEntry.substring(savedEntry.indexOf(" ") + 1);
				if (!allowedPackages.contains(pkg)) {
					continue;
				}
				int value = Integer.parseInt(savedEntry.substring(0, savedEntry.indexOf(" ")));
				try {
					String label = pkg.equals("com.google.android.voicesearch") ? voicesearchlabel : pm.getApplicationLabel(pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA)).toString();
					labels.add(label);
					clickCounts.put(pkg, value);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo applicationInfo : installedApps) {
			// Only allowed packages that have a launch intent are kept; labels already added from
			// the saved list are not repeated, but map still records their package.
			if (!allowedPackages.contains(applicationInfo.packageName) || pm.getLaunchIntentForPackage(applicationInfo.packageName) == null) {
				continue;
			}
			String label = pm.getApplicationLabel(applicationInfo).toString();
			if (!labels.contains(label))
				labels.add(label);
			map.put(label, applicationInfo.packageName);
			if (!clickCounts.containsKey(applicationInfo.packageName)) {
				clickCounts.put(applicationInfo.packageName, 0);
			}
		}
		// Voice search skips the launch-intent check; it gets a fixed label and its own icon, and
		// it is launched through a web-search intent.
		if (allowedPackages.contains("com.google.android.voicesearch")) {
			if (!labels.contains(voicesearchlabel))
				labels.add(voicesearchlabel);
			map.put(voicesearchlabel, "com.google.android.voicesearch");
			if (!clickCounts.containsKey("com.google.android.voicesearch")) {
				clickCounts.put("com.google.android.voicesearch", 0);
			}
		}
		if (sortEnabled) {
			Collections.sort(labels);
		}
		// Labels with no map entry, such as saved ones whose app is no longer launchable, are
		// skipped, so packages follows label order but may be shorter.
		for (String label : labels) {
			String key = map.get(label);
			if (key != null)
				packages.add(key);
		}
		for (String pkg : packages) {
			try {
				if (pkg.equals("com.google.android.voicesearch")) {
					icons.add(context.getResources().getDrawable(R.drawable.voicesearch)); continue;
				}
				icons.add(pm.getApplicationIcon(pkg));
			} catch (PackageManager.NameNotFoundException e) {
				AppLog.logErrorWithCause(e.getMessage(), e);
				e.printStackTrace();
			}
		}
		try {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"al:FULL_WAKE_LOCK"
			);
			keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = keyguardManager.newKeyguardLock("al:Keyguard_Lock");
		} catch (Exception e) {
			AppLog.logErrorWithCause(e.getMessage(), e);
		}
		ready = true;
	}

	@Override
	public void onMessage(byte[] data) {
		String msg = new String(data);
		if (msg.startsWith("get")) {
			if (!ready) {
				return;
			}
			// The digits after get pick the icon index, and the reply is tile, the index, a space,
			// then the data URI; for example, get2 gives tile2 followed by the image.
			int index = Integer.valueOf(msg.substring(3));
			StringBuilder builder = new StringBuilder();
			builder.append("tile");
			builder.append(index);
			builder.append(" ");
			appendIconData(builder, index);
			messenger.sendMessage(builder.toString());
		} else {
			int msgId;
			try {
				msgId = Integer.valueOf(msg);
			} catch (NumberFormatException e) {
				AppLog.logError(msg + " not int. return");
				return;
			}
			switch (msgId) {
			case 100:
				reloadApps();
				messenger.sendMessage(allowedPackages.size() != 0 ? serializeEntries() : ("list_is_empty " + context.getString(R.string.list_is_empty)));
				break;
			case 101:
				// dispose runs before ready is cleared because it saves click counts only while
				// ready is true.
				dispose();
				ready = false;
				break;
			default:
				// Any other number is a tile index into packages; indexes at or past its size are
				// logged and ignored.
				if (packages.size() <= msgId) {
					AppLog.logError("mPackages.size " + packages.size() + " <= msgId " + msgId + ". return");
					return;
				}
				String packageName = packages.get(msgId);
				int clickCount = clickCounts.get(packageName);
				clickCounts.put(packageName, clickCount + 1);
				Intent intentApp;
				if (packageName.equals("com.google.android.voicesearch")) {
					intentApp = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
					intentApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentApp.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
				} else {
					intentApp = context.getPackageManager().getLaunchIntentForPackage(packageName);
				}
				if (intentApp != null) {
					try {
						// The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on; it is
						// acquired only when not already held and is released in dispose.
						if (wakeLock != null && !wakeLock.isHeld()) {
							AppLog.log("wakeLock.acquire()");
							wakeLock.acquire();
						}
						if (keyguardLock != null) {
							if (keyguardManager.inKeyguardRestrictedInputMode()) {
								AppLog.log("keyguardLock.disableKeyguard() true");
								keyguardLock.disableKeyguard();
							} else {
								AppLog.log("keyguardLock.disableKeyguard() false");
							}
						}
					} catch (Exception e) {
						AppLog.logErrorWithCause(e.getMessage(), e);
					}
					context.startActivity(intentApp);
				}
			}
		}
	}

	private void appendIconData(StringBuilder builder, int index) {
		// The icon is scaled to iconSize, rounded, PNG-encoded at quality 100 and appended as
		// Base64; Base64.DEFAULT inserts line breaks into the text.
		Bitmap iconBitmap = roundCorners(drawableToBitmap(icons.get(index), iconSize), iconSize / 2);
		ByteArrayOutputStream iconStream = new ByteArrayOutputStream();
		iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, iconStream);
		byte[] bIcon = iconStream.toByteArray();
		builder.append("data:image/png;base64,");
		builder.append(Base64.encodeToString(bIcon, Base64.DEFAULT));
	}

	private Bitmap drawableToBitmap(Drawable drawable, int iconSize) {
		if (drawable instanceof BitmapDrawable) {
			Bitmap source = ((BitmapDrawable) drawable).getBitmap();
			return Bitmap.createScaledBitmap(source, iconSize, iconSize, false);
		}
		// Other drawables are rendered at their intrinsic size with bounds grown by iconPadding on
		// each side, so 100 by 100 is drawn as 132 by 132 over the canvas, then scaled to
		// iconSize.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(-iconPadding, -iconPadding, canvas.getWidth() + iconPadding, canvas.getHeight() + iconPadding);
		drawable.draw(canvas);
		return Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
	}

	private static Bitmap roundCorners(Bitmap bitmap, float pixels) {
		Bitmap resBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resBitmap);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectf = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);

		canvas.drawRoundRect(rectf, pixels, pixels, paint);
		// SRC_IN keeps the bitmap only where the opaque rounded rect was drawn, so only the
		// paint's alpha matters, not its gray.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return resBitmap;
	}

	@Override public void dispose() {
		AppLog.log("dispose()");
		try {
			if (ready)
				PrefActivity.saveSortStar(context, clickCounts);
			if (wakeLock != null && wakeLock.isHeld()) {
				AppLog.log("wakeLock.release()");
				wakeLock.release();
			}
			if (keyguardLock != null) {
				AppLog.log("keyguardLock.reenableKeyguard()");
				keyguardLock.reenableKeyguard();
			}
		} catch (Exception e) {
			AppLog.logErrorWithCause(e.getMessage(), e);
		}
	}

}
