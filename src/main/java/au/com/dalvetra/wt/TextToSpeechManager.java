/*
 * Owns an Android TextToSpeech engine on the controller's application context and records its
 * state as bit flags in ttsStatus. createTtsService starts the engine, which reports back through
 * onInit. onInit sets the flags from the init status and the locale taken from settings, then
 * sends MESSAGE_TTS_READY whatever the outcome. The availability queries read those flags, while
 * onPause and onResume destroy and recreate the engine.
 */
package au.com.dalvetra.wt;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class TextToSpeechManager implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener {
    private static final String LOG_TAG = "TextToSpeechManager";

    // default is unavailable
    public static final int TTS_STATUS_NA = -1;
    public static final int TTS_STATUS_OFF = 0;
    public static final int TTS_STATUS_LANG_NOT_SUPPORTED = 1;
    public static final int TTS_STATUS_LANG_COUNTRY_NA = 2;
    public static final int TTS_STATUS_ON = 4;
    /**
     * Status values are combined with OR; for example, an available engine whose country variant
     * is missing yields 8 | 2 = 10.
     */
    public static final int TTS_STATUS_AVAILABLE = 8;

    private Controller controller;

    private TextToSpeech tts;
    /**
     * Starts at TTS_STATUS_NA; onInit replaces it once the engine reports back.
     */
    private int ttsStatus;
    private AppSettings settings;
    private Locale locale;

    public TextToSpeechManager(Controller controller) {
        this.controller = controller;
        this.settings = (AppSettings) controller.getSettings();
        this.ttsStatus = TTS_STATUS_NA;
        // Set again whenever the engine is created; hasLocaleChanged compares against this value.
        locale = settings.getLocaleByTargetDomain();
        createTtsService();
    }

    public void createTtsService() {
        // Builds a new engine only when none exists, so repeated onResume calls do not create a
        // second one. The locale is reread so that the new engine uses the current setting.
        if (tts == null) {
            locale = settings.getLocaleByTargetDomain();
            tts = new TextToSpeech(controller.getApplicationContext(), this);
        }
    }

    public boolean isTtsServiceAvailable() {
        return isTtsAvailable() && hasLangSupport();
    }

    public boolean isTtsAvailable() {

        return (ttsStatus & TTS_STATUS_AVAILABLE) == TTS_STATUS_AVAILABLE;
    }

    @Override
    public void onInit(int status) {
        if (tts != null) {
            if (status == TextToSpeech.SUCCESS) {
                ttsStatus = TTS_STATUS_AVAILABLE;
                // The status was just reset to AVAILABLE, so any language bits added below
                // describe only this engine.
                int result = tts.setLanguage(locale);

                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    ttsStatus |= TTS_STATUS_LANG_NOT_SUPPORTED;
                    Log.e(LOG_TAG, "Language is not available.");
                } else {
                    // The language works but the country variant may not. For example, en_AU with
                    // only generic English installed adds LANG_COUNTRY_NA.
                    if (tts.isLanguageAvailable(locale) < TextToSpeech.LANG_COUNTRY_AVAILABLE)
                        ttsStatus |= TTS_STATUS_LANG_COUNTRY_NA;
                }
            } else {
                // Initialization failed: flags from an earlier engine no longer hold.
                ttsStatus = TTS_STATUS_NA;
                Log.e(LOG_TAG, "Could not initialize TextToSpeech.");
            }
        }
        // report that the TTS status check is done
        controller.sendMessage(Constants.MESSAGE_TTS_READY, null);
    }

    public void speak(String text) {
        if (tts != null) {
            // QUEUE_FLUSH drops anything queued or still playing, so each call replaces the
            // current utterance; the call does nothing after destroyTts.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // do nothing
    }

    public boolean hasLangSupport() {
            // Returns true unless the LANG_NOT_SUPPORTED bit is set.
            return    (ttsStatus & TTS_STATUS_LANG_NOT_SUPPORTED) != TTS_STATUS_LANG_NOT_SUPPORTED;
    }

    /**
     * Whether the status says TTS is available.
     */
    public boolean isAvailable() {
        return (ttsStatus & TTS_STATUS_AVAILABLE) == TTS_STATUS_AVAILABLE;
    }

    public void onPause() {
        destroyTts();
    }

    public void onResume() {
        createTtsService();
    }

    public void destroyTts() {
        if (tts != null) {
            tts.stop();
            // Shut down whether or not it initialised, so no binding is left behind; the
            // reference is cleared, so createTtsService can build a fresh engine.
            tts.shutdown();
            tts = null;
            Log.d(LOG_TAG, "TTS Destroyed");
        }
    }

    /**
     * Compares language and country, ignoring case, against the locale read when the engine was
     * last created. For example, en_AU against en_GB gives true; the locale variant is not
     * compared.
     */
    public boolean hasLocaleChanged(Locale locale) {
        return !(locale.getLanguage().equalsIgnoreCase(this.locale.getLanguage()) && locale
                .getCountry().equalsIgnoreCase(this.locale.getCountry()));
    }

    /**
     * True only means an engine object exists, not that onInit reported success.
     */
    public boolean isTtsInitialized() {
        return tts != null;
    }
}
