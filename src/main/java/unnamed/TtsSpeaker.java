/*
 * Synthesizes a piece of text to an audio file with the platform TextToSpeech engine and records
 * whether it succeeded. speak checks its input, resets the outcome and creates a new engine. The
 * engine's init callback posts to the main thread, which either fails the utterance or calls
 * synthesizeToFile to choose a locale and start synthesis. Progress callbacks and failures end in
 * finish, which records the outcome once for the current utterance id and shuts the engine down.
 * Engine changes happen under this object's monitor.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.Locale;

public final class TtsSpeaker extends UtteranceProgressListener {
	public final static Locale US_LOCALE = Locale.US;

	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	public TextToSpeech tts;
	public String utteranceId;

	/**
	 * Volatile so a thread polling isDone and isSucceeded sees values written on other threads.
	 */
	public volatile boolean done;
	public volatile boolean succeeded;

	public void speak(Context ctx, String text, File audioFile, String uttId, String lang) {
		if (ctx == null) {
			RuntimeThrower.throwRuntime("context was null");
			return;
		}

		if (text == null) {
			RuntimeThrower.throwRuntime("text was null");
			return;
		}

		if (audioFile == null) {
			RuntimeThrower.throwRuntime("file was null");
			return;
		}

		if (uttId == null) {
			RuntimeThrower.throwRuntime("id was null");
			return;
		}

		ctx = ctx.getApplicationContext();
		// Once the id is replaced, finish ignores late callbacks that carry a different, older id.
		utteranceId = uttId;
		done = false;
		succeeded = false;

		synchronized (this) {
			// An engine still busy with the previous utterance is released before it is replaced.
			shutdownTts();
			tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					// Both outcomes are posted to the main looper, so finish or synthesizeToFile
					// runs there instead of inside the init callback.
					if (status != TextToSpeech.SUCCESS) {
						mainHandler.post(new FailRunnable(TtsSpeaker.this, uttId));
						return;
					}

					mainHandler.post(new SuccessRunnable(TtsSpeaker.this, text, audioFile, uttId, lang));
				}
			});
			tts.setOnUtteranceProgressListener(this);
		}
	}

	@Override
	public void onStart(String utteranceId) {
		// Nothing
	}

	@Override
	public void onDone(String utteranceId) {
		finish(utteranceId, true);
	}

	@Override
	public void onError(String utteranceId) {
		finish(utteranceId, false);
	}

	@Override
	public void onError(String utteranceId, int errorCode) {
		finish(utteranceId, false);
	}

	@Override
	public void onStop(String utteranceId, boolean interrupted) {
		finish(utteranceId, false);
	}

	public void stop() {
		synchronized (this) {
			if (tts != null) {
				try {
					tts.stop();
				}
				catch (RuntimeException e) {
					// Ignore
				}
				shutdownTts();
			}
		}
	}

	public boolean isDone() {
		return done;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public void synthesizeToFile(String text, File audioFile, String uttId, String groupLanguage) {
		synchronized (this) {
			// stop or an earlier finish may have shut the engine down before this posted call
			// runs; the utterance then fails.
			if (tts == null) {
				finish(uttId, false);
				return;
			}

			Locale targetLocale;
			// Example: with a German default locale and groupLanguage "de", the default locale is
			// used with its country. groupLanguage must not be null, since equals is called on it.
			if (groupLanguage.equals(Locale.getDefault().getLanguage())) {
				targetLocale = Locale.getDefault();
			}
			else {
				// Last matching locale with a country, unless a language-only match comes first
				targetLocale = null;
				// Example for "fr": with fr_CA listed before fr, the loop stops at fr; with only
				// fr_CA and fr_FR, the later fr_FR is kept.
				for (Locale loc : Locale.getAvailableLocales()) {
					if (loc.getLanguage().equals(groupLanguage)) {
						targetLocale = loc;
						if (loc.getCountry().isEmpty()) {
							break;
						}
					}
				}

				if (targetLocale == null) {
					targetLocale = US_LOCALE;
				}
			}

			// Only the three available results apply the chosen locale; missing data or an
			// unsupported language falls back to US English.
			int availability = tts.isLanguageAvailable(targetLocale);
			if (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
			    || availability == TextToSpeech.LANG_COUNTRY_AVAILABLE
			    || availability == TextToSpeech.LANG_AVAILABLE) {
				try {
					tts.setLanguage(targetLocale);
				}
				catch (IllegalArgumentException e) {
					try {
						tts.setLanguage(US_LOCALE);
					}
					catch (IllegalArgumentException ignored) {
						// Let synthesizeToFile fail naturally
					}
				}
			}
			else {
				try {
					tts.setLanguage(US_LOCALE);
				}
				catch (IllegalArgumentException ignored) {
					// Keep previous language
				}
			}

			int result;
			try {
				result = tts.synthesizeToFile(text, new Bundle(), audioFile, uttId);
				// ERROR means the request was not queued, so no progress callback will come and
				// the failure is recorded here; success is left to onDone.
				if (result == TextToSpeech.ERROR) {
					finish(uttId, false);
				}
			}
			catch (RuntimeException e) {
				finish(uttId, false);
			}
		}
	}

	public void finish(String uttId, boolean success) {
		synchronized (this) {
			// Callbacks for any other id are ignored, and done makes the first outcome final, so a
			// later onStop after onDone cannot turn success into failure.
			if (!uttId.equals(utteranceId)) {
				return;
			}

			if (done) {
				return;
			}

			succeeded = success;
			done = true;
			shutdownTts();
		}
	}

	/**
	 * Each call site in this class runs inside synchronized (this); clearing tts afterwards keeps
	 * the engine from being shut down twice.
	 */
	public void shutdownTts() {
		if (tts == null) {
			return;
		}

		try {
			tts.shutdown();
		}
		catch (RuntimeException e) {
			// Ignore
		}
		tts = null;
	}

	private static class FailRunnable implements Runnable {
		private final TtsSpeaker speaker;
		private final String utteranceId;

		FailRunnable(TtsSpeaker speaker, String utteranceId) {
			this.speaker = speaker;
			this.utteranceId = utteranceId;
		}

		@Override
		public void run() {
			speaker.finish(utteranceId, false);
		}
	}

	/**
	 * Carries the arguments of speak to the main thread, where synthesizeToFile runs them against
	 * the ready engine.
	 */
	private static class SuccessRunnable implements Runnable {
		private final TtsSpeaker speaker;
		private final String text;
		private final File file;
		private final String utteranceId;
		private final String language;

		SuccessRunnable(TtsSpeaker speaker, String text, File file, String utteranceId, String language) {
			this.speaker = speaker;
			this.text = text;
			this.file = file;
			this.utteranceId = utteranceId;
			this.language = language;
		}

		@Override
		public void run() {
			speaker.synthesizeToFile(text, file, utteranceId, language);
		}
	}
}
