/*
 * Starts speech recognition as soon as it is created and closes itself when the recognizer
 * returns. The language is the stored "LastOpenDict" preference, falling back to "en". A
 * recognized phrase goes to MainActivity as a search through a one-shot PendingIntent, not back
 * here. If no recognizer is installed, a warning is logged and the activity stays open.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;

public class SpeechSearchActivity extends Activity {
    
    /**
     * Copies queryIntent, keeping its action and NEW_TASK flag, then asks for a free-form model,
     * the given language and a single result. FLAG_MUTABLE lets the recognizer add its results to
     * the launched intent, and FLAG_ONE_SHOT allows it to be sent once.
     */
    private Intent buildRecognizerIntent(Intent queryIntent, String lang) {
	    // Recognizer should launch this Intent when user selects a result, so we need to
	    // create a PendingIntent for it.
	    Intent local = new Intent(this, MainActivity.class);
	    local.setAction(Intent.ACTION_SEARCH);
	    PendingIntent resultsPendingIntent = PendingIntent.getActivity(this, 0 /* request code unused */, 
	                                                                   local, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
	    Bundle b = new Bundle();
	    Intent recognizerIntent = new Intent(queryIntent);
	    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, (String) null);
	    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
	    recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
	    recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
	    recognizerIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, resultsPendingIntent);
	    recognizerIntent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, b);
	    return recognizerIntent;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code ends the activity, including cancellation.
		super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
    
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String lang = settings.getString("LastOpenDict", null);
    	if (lang == null)
    		lang = "en";
    	
        Intent searchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
          startActivityForResult(buildRecognizerIntent(searchIntent, lang), 0);
        }
        catch (ActivityNotFoundException activityEx) {
          Log.w("MSDICT", "Could not find voice search activity");
        }
    }
}
