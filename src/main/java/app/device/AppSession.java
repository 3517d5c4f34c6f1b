/*
 * Shared, reference-counted holder for the default SharedPreferences that also pushes watch, user
 * and locale details to Crashlytics and sends one Firebase Analytics connection event. Callers
 * obtain it with getInstance and pair each call with dispose. The first caller's Context is kept
 * for analytics. The string and long pref helpers back the other methods, with empty string and -1
 * as the missing-value defaults.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppSession
{
	/**
	 * Guards instance and refCount together so that creation, counting and release cannot
	 * interleave across threads.
	 */
	private static final Object lock = new Object();
	/**
	 * Static and never reset by dispose, so the analytics event is sent at most once per process,
	 * even across new instances.
	 */
	private static boolean connected = false;
	private static int refCount = 0;

	private static AppSession instance = null;
	private Context context;
	private SharedPreferences prefs;

	private AppSession(Context context)
	{
		AppLog.log("Fun(...)");
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static AppSession getInstance(Context context)
	{
		AppLog.log("Fun.getInstance(context)");
		synchronized (lock)
		{
			if (instance == null)
			{
				// Only the first call's Context is stored, and later contexts are ignored until
				// the count drops back to zero.
				instance = new AppSession(context);
			}

			// Every call is counted, including the one that created the instance, so each needs a
			// matching dispose.
			refCount++;
			return instance;
		}
	}

	private void reportFirstTime()
	{
		Long firstDetected = getLong("firstTime");

		// -1 means the key is absent, which marks a first run. The current time is then saved so
		// later runs report the same date.
		if (firstDetected == -1L)
		{
			firstDetected = Calendar.getInstance().getTimeInMillis();
			putLong("firstTime", firstDetected);
		}

		Crashlytics.setString("First time", dateFormat.format(new Date(firstDetected)));
	}

	public void setWatchData(String profileVersion, String productId)
	{
		AppLog.log("Fun.setWatchData(...)");
		putString("profileVersion", profileVersion);
		putString("productId", productId);
		Crashlytics.setString("Watch Id", productId);
		Crashlytics.setString("Watch Name", DeviceName.getModelDisplayName(productId, true));
	}

	public void logConnectionEvent()
	{
		if (connected)
		{
			return;
		}

		AppLog.log("Fun.logConnectionEvent()");
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		Bundle bundle = new Bundle();

		bundle.putString("android", DeviceName.getAndroidVersion());
		String phoneName = DeviceName.getDeviceName(true);
		String phoneType = DeviceName.getDeviceName(false);
		String productId = getString("productId");
		String watchName = DeviceName.getModelDisplayName(productId, true);
		String watchType = DeviceName.getModelDisplayName(productId, false);

		bundle.putString("phone_name", phoneName);
		bundle.putString("phone_type", phoneType);
		bundle.putString("watch_name", watchName);
		bundle.putString("watch_type", watchType);

		firebaseAnalytics.logEvent("gear_con_accepted", bundle);
		connected = true;
	}

	public void setCrashlyticsKeys()
	{
		AppLog.log("Fun.setCrashlyticsKeys()");
		reportFirstTime();
		Crashlytics.setString("FirebaseId", getString("firebaseId"));
		Crashlytics.setString("Order id", getString("orderId"));
		Crashlytics.setString("Order time", getString("orderTime"));
		Crashlytics.setString("Locale", Locale.getDefault().getDisplayCountry(Locale.US) + ", " +
				Locale.getDefault().getDisplayLanguage(Locale.US));
	}

	public void setUserId()
	{
		AppLog.log("Fun.setUserId()");
		String userId = getString("userId");

		if (userId.isEmpty())
		{
			// The Firebase id is fetched off the calling thread. Until that finishes, no user
			// identifier is set and userId stays empty, so a repeat call in that window starts
			// another fetch.
			new Thread(() ->
			{
				String instanceId = FirebaseInstanceId.getInstance().getId();
				Crashlytics.setUserIdentifier(instanceId);
				// Saving the id under userId makes later calls take the else branch and reuse it.
				putString("firebaseId", instanceId);
				putString("userId", instanceId);
			}).start();
		}
		else
		{
			Crashlytics.setUserIdentifier(userId);
		}
	}

	public void dispose()
	{
		AppLog.log("Fun.dispose()");
		synchronized (lock)
		{
			refCount--;

			// At zero the singleton is dropped, so the next getInstance builds a fresh one with a
			// new Context.
			if (refCount == 0)
			{
				AppLog.log("Fun.disposing");
				instance = null;
				context = null;
			}
		}
		AppLog.log("Fun.disposed");
	}

	//region Prefs
	public String getString(final String prefName)
	{
		// A missing key reads as an empty string, which setUserId treats as no saved id.
		return prefs.getString(prefName, "");
	}

	public void putString(final String prefName, final String prefValue)
	{
		AppLog.log("Fun.putString: " + prefName + " = " + prefValue);
		prefs.edit().putString(prefName, prefValue).apply();
	}

	public Long getLong(final String prefName)
	{
		return prefs.getLong(prefName, -1L);
	}

	public void putLong(final String prefName, final Long prefValue)
	{
		AppLog.log("Fun.putLong: " + prefName + " = " + prefValue);
		prefs.edit().putLong(prefName, prefValue).apply();
	}
	//endregion

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm Z", Locale.US);
}
