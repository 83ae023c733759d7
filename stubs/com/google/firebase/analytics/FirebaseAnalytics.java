// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics: events and user properties go to
// the Android log instead of Google's servers.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user property " + name + "=" + value);
    }

    /**
     * Any name and params are logged without checks, unlike Firebase, which drops events whose
     * names break its naming rules.
     */
    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + " " + params);
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String SEARCH_TERM = "search_term";
    }

    public static class Event {
        public static final String SEARCH = "search";
    }
}
