/*
 * Wraps one shared FirebaseAnalytics client so that analytics calls never throw to the caller.
 * getInstance builds the single Analytics under a class lock, and the constructor tries to obtain
 * the Firebase client. Each public method returns silently when that client is null, and hands any
 * Throwable it raises to ErrorReporter.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
	public static Analytics instance;
	/**
	 * Stays null when FirebaseAnalytics.getInstance threw, and that makes every method below a
	 * no-op.
	 */
	public FirebaseAnalytics firebaseAnalytics = null;

	/**
	 * Only the first caller's context is used; later calls get the same instance whatever context
	 * they pass.
	 */
	public static Analytics getInstance(Context contextParam) {
		synchronized (Analytics.class) {
			if (null == instance) {
				instance = new Analytics(contextParam);
			}
		}
		return instance;
	}

	public Analytics(Context context) {
		try {
			firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		}
		catch (Throwable th) {
			ErrorReporter.getInstance().logError(th);
		}
	}

	/**
	 * @param name   Event name, 1 to 40 characters.
	 * @param params Parameter name/value pairs
	 */
	public void logEvent(@NonNull @Size(min = 1L, max = 40L) String name, Bundle params) {
		if (null == firebaseAnalytics) {
			return;
		}

		try {
			firebaseAnalytics.logEvent(name, params);
		}
		catch (Throwable th) {
			ErrorReporter.getInstance().logError(th);
		}
	}

	public void setCollectionEnabled(boolean enabled) {
		if (null == firebaseAnalytics) {
			return;
		}

		try {
			firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
		}
		catch (Throwable th) {
			ErrorReporter.getInstance().logError(th);
		}
	}

	/**
	 * @param name  Property name, 1 to 24 characters.
	 * @param value Value string, at most 36 characters.
	 */
	public void setUserProperty(@NonNull @Size(min = 1L, max = 24L) String name, @Nullable @Size(max = 36L) String value) {
		if (null == firebaseAnalytics) {
			return;
		}

		try {
			firebaseAnalytics.setUserProperty(name, value);
		}
		catch (Throwable th) {
			ErrorReporter.getInstance().logError(th);
		}
	}
}
