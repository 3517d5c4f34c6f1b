/*
 * Static helpers that write diagnostic text to logcat under one fixed tag and to Crashlytics, plus
 * a lookup that turns integer SDK result codes into constant names for readable log lines.
 * AppSession uses log for breadcrumb messages, and the error variants cover failures.
 */
package app.device;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class AppLog
{
	/**
	 * log message in Crashlytics
	 *
	 * @param message message
	 */
	public static void log(final String message)
	{
		// Nothing goes to logcat here, unlike the error variants below, so these messages are
		// visible only through Crashlytics.
		Crashlytics.log(message);
	}

	/**
	 * log error in logcat and Crashlytics
	 *
	 * @param message message
	 */
	public static void logError(final String message)
	{
		Log.e("gearAppLauncher", message);
		Crashlytics.log(message);
	}

	/**
	 * log error in logcat and Crashlytics
	 *
	 * @param message   message
	 * @param throwable error
	 */
	public static void logErrorWithCause(final String message, final Throwable throwable)
	{
		// Logcat gets the message with the stack trace, but Crashlytics gets only the throwable,
		// so the message text never reaches it.
		Log.e("gearAppLauncher", message, throwable);
		Crashlytics.logException(throwable);
	}

	/**
	 * log error in logcat and Crashlytics
	 *
	 * @param throwable error
	 */
	public static void logThrowable(final Throwable throwable)
	{
		// With no caller text given, the tag string also serves as the logcat message.
		Log.e("gearAppLauncher", "gearAppLauncher", throwable);
		Crashlytics.logException(throwable);
	}

	/**
	 * find out constant name for input code
	 *
	 * @param code internal SDK code
	 * @return constant name
	 */
	public static String describeCode(final int code)
	{
		// Each known code maps to exactly one constant name, so case order does not matter; for
		// example 0x0201 yields CONNECTION_LOST_PEER_DISCONNECTED.
		switch (code)
		{
			case 0x0000:
				return "SUCCESS";
			case 0x0001:
				return "PEER_AGENT_AVAILABLE";
			case 0x0002:
				return "PEER_AGENT_UNAVAILABLE";
			case 0x0200:
				return "CONNECTION_LOST_UNKNOWN_REASON";
			case 0x0201:
				return "CONNECTION_LOST_PEER_DISCONNECTED";
			case 0x0209:
				return "CONNECTION_LOST_DEVICE_DETACHED";
			case 0x020A:
				return "CONNECTION_LOST_RETRANSMISSION_FAILED";
			case 0x020B:
				return "CONNECTION_LOST_RECEIVE_LIMIT_VIOLATED";
			case 0x0410:
				return "CONNECTION_DUPLICATE_REQUEST";
			case 0x0404:
				return "CONNECTION_FAILURE_DEVICE_UNREACHABLE";
			case 0x0405:
				return "CONNECTION_ALREADY_EXIST";
			case 0x0406:
				return "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
			case 0x0407:
				return "CONNECTION_FAILURE_PEERAGENT_REJECTED";
			case 0x040D:
				return "CONNECTION_FAILURE_SERVICE_LIMIT_REACHED";
			case 0x0409:
				return "CONNECTION_FAILURE_INVALID_PEERAGENT";
			case 0x0C0D:
				return "FINDPEER_DUPLICATE_REQUEST";
			case 0x0701:
				return "FINDPEER_DEVICE_NOT_CONNECTED";
			case 0x0702:
				return "FINDPEER_SERVICE_NOT_FOUND";
			case 0x0800:
				return "ERROR_FATAL";
			case 0x0801:
				return "ERROR_SDK_NOT_INITIALIZED";
			case 0x0900:
				return "ERROR_PERMISSION_DENIED";
			case 0x0901:
				return "ERROR_PERMISSION_FAILED";
			case 0x0500:
				return "CONNECTION_FAILURE_NETWORK";
			case 0x0401:
				return "ERROR_CONNECTION_INVALID_PARAM";
			case 0x0609:
				return "AUTHENTICATION_FAILURE_TOKEN_NOT_GENERATED";
			case 0x060A:
				return "AUTHENTICATION_FAILURE_PEER_AGENT_NOT_SUPPORTED";
			case 0x060B:
				return "AUTHENTICATION_TYPE_NONE";
			case 0x060C:
				return "AUTHENTICATION_TYPE_CERTIFICATE_X509";
		}

		// Any unmatched code, negative values included, ends here instead of throwing, so callers
		// may pass any int.
		return "SHU_UNKNOWN_CODE";
	}

	public static void ignore(String text)
	{
	}
}
