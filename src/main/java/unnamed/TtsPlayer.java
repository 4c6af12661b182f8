/*
 * Holds at most one text-to-speech engine for the shared instance: speak stops the previous
 * engine, creates a new one and speaks once it reports successful initialization, and stop ends
 * speech and shuts the engine down.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

/**
 * Speaks a text aloud on a chosen audio stream (the preview of the spoken alarm). One shared
 * instance; stop() ends the speech and frees the engine.
 */
public class TtsPlayer {
    public static TtsPlayer instance;
    public TextToSpeech tts;

    public static synchronized TtsPlayer getInstance() {
        if (instance == null) {
            instance = new TtsPlayer();
        }
        return instance;
    }

    public synchronized void speak(Context context, final String text, final int stream, final String utteranceId, final String title) {
        // Stopping first ensures that a new speak call cuts off the old one and only one engine
        // stays alive.
        stop();
        // A one-element array lets the listener reach the engine that is created in the same
        // statement.
        final TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // If initialization fails nothing is spoken, but the engine stays held until stop.
                if (status == TextToSpeech.SUCCESS) {
                    Bundle params = new Bundle();
                    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
                    // QUEUE_FLUSH drops anything still queued on this engine.
                    engine[0].speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
                }
            }
        });
        tts = engine[0];
    }

    public synchronized void stop() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
