package de.syrero.unwetter.gm;

import android.util.Log;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;

import unnamed.MapsApplication;

/** The app's application: maps and ads set up on every process start. */
public class MapAndAdApplication extends MapsApplication implements Configuration.Provider {

	/** Also sets up Firebase (push messages) from the app's google_app_id, google_api_key, ... strings. */
	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(this);
	}

	/** WorkManager starts on first use with its default configuration; the app's workers run under it. */
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}

	/**
	 * Called for a deep link that carries a fresh "now" mark. It is only noted: a link unlocks no paid
	 * feature, those stay behind their purchase checks.
	 */
	public void activateFromUri() {
		Log.d("Unwetter", "Activated from uri");
	}
}
