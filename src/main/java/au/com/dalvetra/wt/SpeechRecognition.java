/*
 * Wraps Android's SpeechRecognizer as its RecognitionListener and passes each outcome to a
 * Controller. The constructors create the recognizer and reset the per-session state.
 * updateVoiceRecognitionLanguage builds the recognizerIntent, so it has to run before
 * startListening, which passes that intent on. After that the callbacks take over:
 * onReadyForSpeech prompts the controller, onResults forwards the first hypothesis, and onError
 * and onEndOfSpeech report failures. A stop request set through setShouldStop is acted on in
 * onRmsChanged, and the last error code is turned into text through a static message map shared by
 * every instance.
 */
package au.com.dalvetra.wt;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.FROYO)
public class SpeechRecognition implements RecognitionListener {

	public static final String ERROR_MSG_PERMISSION = "Insufficient Permissions";
	public static final String ERROR_MSG_NETWORK_TIMEOUT = "Network Time Out";
	public static final String ERROR_MSG_NETWORK = "Network Problem";
	public static final String ERROR_MSG_AUDIO = "Audio Error";
	public static final String ERROR_MSG_CLIENT = "Client Error";
	public static final String ERROR_MSG_SERVER = "Server Error";
	public static final String ERROR_MSG_NO_MATCH = "Pardon me";
	public static final String ERROR_MSG_SPEECH_TIMEOUT = "I didn't get it";
	public static final String ERROR_MSG_RECOGNIZER_BUSY = "Recognizer Busy";
	
	private Controller mainController;

	private Context context;

	private boolean busy;
	private boolean shouldStop;

	private SpeechRecognizer speechRecognizer;
	private Intent recognizerIntent;
	private String lang;
	private String countryCode;
	/**
	 * Latest recognition list. onError checks it so that an error arriving after results is
	 * ignored, and reset clears it.
	 */
	private ArrayList currentResults;
	private UI ui;
	/**
	 * Set to 0 by reset and to -1 when no recognizer exists at start. Otherwise it holds the
	 * SpeechRecognizer error passed to onError, and onEndOfSpeech reports a failure only when it
	 * is positive.
	 */
	private int errorCode;

	/**
	 * Uses language "en" with no country code; the recognizer intent is not built here.
	 */
	public SpeechRecognition(Controller controller, Context context) {
		this.lang = "en";
		init(controller, context);
	}

	public SpeechRecognition(Controller controller, Context context,
			String lang, String countryCode) {
		this.lang = lang;
		this.countryCode = countryCode;
		init(controller, context);
	}

	public SpeechRecognition(RecognitionService.Callback callback) {
		initErrorMessages();
	}

	private void init(Controller controller, Context context) {
		this.context = context;
		this.mainController = controller;
		this.ui = mainController.getUi();
		this.busy = false;

		// The result can be null, so every use of speechRecognizer is guarded, and startListening
		// then records errorCode -1.
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this.context);
		if (speechRecognizer != null) {
			speechRecognizer.setRecognitionListener(this);
		}
		initErrorMessages();
		reset();
	}

	public String getLang() {
		return this.lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	private void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void updateVoiceRecognitionLanguage(String lang, String countryCode) {
		// for setting language for voice recognition
		setLang(lang);
		setCountryCode(countryCode);

		// set language here
		recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
				"au.com.dalvetra.wt");
		// Builds the language tag: lang "en" with country "AU" gives "en_AU", while a null or
		// empty country leaves just "en".
		StringBuffer sb = new StringBuffer(lang);
		if (countryCode != null && countryCode.length() > 0)
			sb.append("_" + countryCode);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, sb.toString());
	}

	/**
	 * Marks the session busy and drops stale results, then blocks the callback thread for 800 ms
	 * before asking the controller to prompt the user.
	 */
	public void onReadyForSpeech(Bundle params) {
		setBusy(true);
		currentResults = null;
		Log.i(LOG_TAG, "speech recognition is ready");
		
		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
			// do nothing;
		}
		mainController.speakNow();
	}

	/**
	 * Filled only once, by the first instance that calls initErrorMessages, and shared by all
	 * later instances.
	 */
	private static HashMap<Integer, String> errorMessages;

	private void initErrorMessages() {
		if (errorMessages == null) {
			errorMessages = new HashMap<Integer, String>();
			errorMessages.put(0, "");
			errorMessages.put(
					-1,
					"Speech Recognition not supproted");
			errorMessages
					.put(SpeechRecognizer.ERROR_NETWORK_TIMEOUT, ERROR_MSG_NETWORK_TIMEOUT);
			errorMessages.put(SpeechRecognizer.ERROR_AUDIO, ERROR_MSG_AUDIO);
			errorMessages.put(SpeechRecognizer.ERROR_CLIENT, ERROR_MSG_CLIENT);
			errorMessages.put(
					SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, ERROR_MSG_PERMISSION);
			errorMessages.put(SpeechRecognizer.ERROR_NETWORK, ERROR_MSG_NETWORK);
			errorMessages
					.put(SpeechRecognizer.ERROR_NO_MATCH, ERROR_MSG_NO_MATCH);
			errorMessages.put(SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
					ERROR_MSG_RECOGNIZER_BUSY);
			errorMessages.put(SpeechRecognizer.ERROR_SERVER, ERROR_MSG_SERVER);
			errorMessages.put(SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
					ERROR_MSG_SPEECH_TIMEOUT);
		}
	}

	public void onBeginningOfSpeech() {
		Log.e(LOG_TAG, "speech begin");
	}

	/**
	 * This callback fires repeatedly while listening, so it serves as the point where a stop
	 * request is checked. A setShouldStop(true) takes effect at the next level update, and
	 * endListening clears the flag again.
	 */
	public void onRmsChanged(float rmsdB) {
		if (shouldStop()) {
			endListening();
			Log.e(LOG_TAG, "service should be cancelled");
		} else {
			Log.e(LOG_TAG, "rms changed");
		}
	}

	public void onBufferReceived(byte[] buffer) {
		Log.e(LOG_TAG, "recieved buffer");
	}

	/**
	 * If an error was recorded before speech ended, the controller is told. stopListening is then
	 * issued at most once per session, because the stopped flag blocks a repeat until reset.
	 */
	public void onEndOfSpeech() {
		Log.e(LOG_TAG, "end of speech");
		if (errorCode > 0) {
			mainController.onSpeechRecognitionError();
		}
		if (!stopped) {
			endListening();
			stopped = true;
		}
		ui.getFrontPage().showTitle();
	}

	/**
	 * When results are already present, the error is ignored. Otherwise the code is stored, logged
	 * by name, and the controller is notified whatever its value, including 0.
	 */
	public void onError(int errorCode) {
		if (currentResults != null && currentResults.size() > 0)
			return; // treat as good results

		this.errorCode = errorCode;
		switch (errorCode) {
		case 0:
			Log.e(LOG_TAG, "all good");
			break;
		case SpeechRecognizer.ERROR_AUDIO:
			Log.e(LOG_TAG, "audio error");
			break;
		case SpeechRecognizer.ERROR_CLIENT:
			Log.e(LOG_TAG, "client error");
			break;
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
			Log.e(LOG_TAG, "insufficient permissions");
			break;
		case SpeechRecognizer.ERROR_NETWORK:
			Log.e(LOG_TAG, "network problem");
			break;
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			Log.e(LOG_TAG, "time out");
			break;
		case SpeechRecognizer.ERROR_NO_MATCH:
			Log.e(LOG_TAG, "no match");
			break;
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			Log.e(LOG_TAG, "recognizer busy");
			break;
		case SpeechRecognizer.ERROR_SERVER:
			Log.e(LOG_TAG, "server error");
			break;
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
			Log.e(LOG_TAG, "speech timeout");
			break;
		}
		if (errorCode > 0)
			Log.e(LOG_TAG, "Erors in the speech recognition");

		mainController.onSpeechRecognitionError();
	}

	/**
	 * Forwards only the first entry of the list. A null or empty list is reported to the
	 * controller as an error instead.
	 */
	public void onResults(Bundle results) {
		ArrayList<String> recResults = results
				.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		currentResults = recResults;
		if (recResults != null && recResults.size() > 0) {
			Log.e(LOG_TAG, "Possible inputs: ");
			for (int i = 0; i < currentResults.size(); i++) {
				Log.e(LOG_TAG, "[" + i + "]: " + currentResults.get(i));
			}
			String resultStr = currentResults.get(0).toString();
			mainController.onSpeechResultsReceived(resultStr);
		} else {
			mainController.onSpeechRecognitionError();
		}
	}

	public boolean hasResult() {
		return currentResults != null && currentResults.size() > 0;
	}

	public void onPartialResults(Bundle partialResults) {
		Log.e(LOG_TAG, "on partial results received.");

	}

	/**
	 * The busy and shouldStop flags are read and written under the instance lock by these
	 * accessors.
	 */
	public synchronized boolean isBusy() {
		return busy;
	}

	public synchronized boolean shouldStop() {
		return shouldStop;
	}

	public synchronized void setShouldStop(boolean stop) {
		this.shouldStop = stop;
	}

	private synchronized void setBusy(boolean busy) {
		this.busy = busy;
	}

	@TargetApi(8)
	public void startListening() {
		// Clears the previous session's results, error code and flags before each new start.
		reset();
		if (speechRecognizer != null) {
			speechRecognizer.startListening(recognizerIntent);
			Log.e(LOG_TAG, "start listening");
		} else {
			Log.e(LOG_TAG,
					"start listening, but recognizer shouldn't be null");
			errorCode = -1;
		}
	}

	/**
	 * Set by onEndOfSpeech once stopListening has been issued, and cleared by reset.
	 */
	private boolean stopped;

	/**
	 * Clears the busy flag and the stop request, then asks the recognizer to stop unless
	 * onEndOfSpeech already has.
	 */
	public void endListening() {
		if (isBusy()) {
			setBusy(false);
		}
		setShouldStop(false);
		if (!stopped) {
			if (this.speechRecognizer != null) {
				this.speechRecognizer.stopListening();
			}
		}
	}

	private void reset() {
		if (currentResults != null) {
			currentResults = null;
		}

		this.errorCode = 0;
		shouldStop = false;
		busy = false;
		stopped = false;
	}

	/**
	 * Looks up the message for the stored errorCode; a code missing from the map yields null.
	 */
	public String getErrorInfo() {
		return errorMessages.get(errorCode);
	}

	/**
	 * Cancels any session before destroying the recognizer; the recognizer is not recreated
	 * afterwards.
	 */
	public void destroyRecognizer() {
		this.speechRecognizer.cancel();
		this.speechRecognizer.destroy();
	}

	public int getErrorCode() {
		return errorCode;
	}

	private static final String LOG_TAG = "SpeechRecognition";

	@Override
	public void onEvent(int eventType, Bundle params) {

	}

}
