/*
 * Builds LoadingCallback objects that drive a view's busy state while content plays. Each factory
 * method changes the UI up front and returns a callback whose onComplete restores it on the UI
 * thread. Both return null and leave the UI untouched unless the user is premium or registered, or
 * the dictionary is in free mode, so callers must check for null.
 */
package com.fenlerel.msdict;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.ArticleFragment;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class ViewLoadingHelper
{
    /**
     * In AudioPlayer, onComplete is called when playback is handed off, and onRelease once it is
     * done or was skipped.
     */
    public interface LoadingCallback {
        void onComplete();
        void onRelease();
    }

    /**
     * Hides the view and shows the progress bar. onComplete shows the view dimmed to 0.3 alpha and
     * hides the bar, and onRelease restores full alpha.
     */
    public static LoadingCallback beginLoading(final Activity activity, final View view, final ProgressBar progressBar) {
        boolean isFreeMode = DictionaryManager.getInstance(activity).isFreeMode();
        if (!isAdFree(activity) && !isFreeMode)
            return null;

        if (view != null)
            view.setVisibility(View.INVISIBLE);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);

        return new LoadingCallback() {
            @Override
            public void onComplete() {
                if (activity != null) {
                    // runOnUiThread lets onComplete be called from any thread. onRelease has no
                    // such wrapping and changes the view on the caller's thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                                view.setAlpha(0.3f);
                            }
                            if (progressBar != null)
                                progressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onRelease() {
                if (view != null)
                    view.setAlpha(1.0f);
            }
        };
    }

    /**
     * Disables the view and tells the listener loading started. onComplete re-enables the view and
     * signals the end, and onRelease does nothing.
     */
    public static LoadingCallback beginBusy(final Activity activity, final View view, final ArticleFragment.ArticleProgressListener listener) {
        boolean isFreeMode = DictionaryManager.getInstance(activity).isFreeMode();
        if (!isAdFree(activity) && !isFreeMode)
            return null;

        if (view != null)
            view.setEnabled(false);
        if (listener != null)
            listener.onLoadStart();

        return new LoadingCallback() {
            @Override
            public void onComplete() {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.setEnabled(true);
                            }
                            if (listener != null) {
                                listener.onLoadEnd();
                            }
                        }
                    });
                }
            }

            @Override
            public void onRelease() {
            }
        };
    }

    /**
     * True when BillingManager reports premium or the app reports a registered user.
     */
    private static boolean isAdFree(Context context) {
        return BillingManager.checkPremium(context) || MSDictApp.isRegisteredUser(context);
    }
}
