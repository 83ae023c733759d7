package com.fenlerel.msdict.activation;

import android.app.Activity;
import android.widget.Toast;

import com.fenlerel.msdict.viewer.AppResources;

/**
 * Sends a registration key to the licence server and reports whether it was accepted;
 * a refused key shows the "code not valid" message.
 */
public class RegistrationVerifier
{
    public interface Callback
    {
        void onRegistrationResult(boolean valid);

        Activity getHostActivity();
    }

    private final Callback callback;

    public RegistrationVerifier(Callback callback)
    {
        this.callback = callback;
    }

    public void verify(String key)
    {
        Activity host = callback.getHostActivity();
        if (host == null)
            return;
        AppConfig.getInstance(host).verify(key, false, "registered", new AppConfig.VerifyCallback()
        {
            @Override
            public void onVerified(boolean accepted)
            {
                Activity activity = callback.getHostActivity();
                if (!accepted && activity != null)
                    Toast.makeText(activity, AppResources.Strings.reg_code_not_valid, Toast.LENGTH_LONG).show();
                callback.onRegistrationResult(accepted);
            }
        });
    }
}
