package com.fenlerel.msdict.activation;

import android.app.Activity;

/**
 * Sends the key a partner build ships with to the licence server and reports whether
 * the app was activated by it.
 */
public class PredefinedKeyChecker
{
    public interface Listener
    {
        void onPredefinedKeyChecked(boolean activated);

        Activity getHostActivity();
    }

    private final Listener listener;

    public PredefinedKeyChecker(Listener listener)
    {
        this.listener = listener;
    }

    public void check(String key)
    {
        Activity host = listener.getHostActivity();
        if (host == null)
            return;
        AppConfig.getInstance(host).verify(key, false, "activated", new AppConfig.VerifyCallback()
        {
            @Override
            public void onVerified(boolean accepted)
            {
                listener.onPredefinedKeyChecked(accepted);
            }
        });
    }
}
