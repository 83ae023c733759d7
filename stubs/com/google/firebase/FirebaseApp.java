// Stand-in for Firebase's com.google.firebase.FirebaseApp (Firebase is not served here): it keeps the
// application context that the Remote Config stand-in reads its defaults resource with.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static Context applicationContext;

    public static void initializeApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return applicationContext;
    }
}
