/*
 * Listens for clipboard changes and, when tap-to-translate is enabled for this app's package,
 * reads the copied text and offers a lookup in the way chosen in the settings: a floating circle
 * overlay (or, from Android O, the circle activity), a notification, or an immediate search.
 * onStartCommand handles the start and stop actions, and on O and later it moves the service to
 * the foreground with an ongoing notification that has Stop and Translate buttons. Clipboard
 * events less than a second apart are dropped, and before Android N a prompt is skipped while the
 * app itself is in the foreground. The clipText field carries the latest text from the clipboard
 * callback to the popup, notification, activity intents and search. The overlay state (window
 * manager, views, handler and runnables) is shared by showPopup, removePopup, onClick and
 * scheduleAutoHide, and any old overlay is removed before a new one is added.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.List;

/**
 * The same instance is the clipboard listener and the click and touch listener, so it receives
 * both clipboard events and taps on the overlay views it adds to the window.
 */
@SuppressLint("InflateParams")
public class TTTService extends Service implements ClipboardManager.OnPrimaryClipChangedListener, View.OnClickListener, View.OnTouchListener {
    /**
     * Time in milliseconds of the last accepted clipboard change, or -1 before any. It is used to
     * drop changes that arrive less than 1000 ms later.
     */
    private long lastClipTime;
    /**
     * Pending foreground check, used only before Lollipop. A newer clipboard change cancels it
     * before starting another.
     */
    private ForegroundCheckTask clipTask;
    /**
     * Trimmed text from the latest accepted clipboard change. Popup restarts, the circle activity
     * intent and the in-app search read it from here later.
     */
    private String clipText;

    /**
     * Fetched lazily in showPopup. removePopup uses it to detach popupView.
     */
    private WindowManager windowManager;
    /**
     * Root of the overlay most recently added to the window. It stays set after removal, so
     * isShown is what tells whether it is still attached.
     */
    private View popupView;
    private FrameLayout popupFrame;
    private RelativeLayout popupLayout;
    private ImageView iconView;
    private ImageButton settingsButton;
    private ImageButton popupButton;
    private TextView firstDictView;
    private TextView secondDictView;
    private ImageButton swapButton;
    private TextView messageView;

    /**
     * Original positions of the two dictionary labels, captured on the first swap. A secondSavedX
     * of 0, its initial value, is read as not yet captured.
     */
    private float firstSavedY;
    private float firstSavedX;
    private float secondSavedY;
    private float secondSavedX;
    /**
     * Dictionary shown in the first label. currentIndex is its position, 0 or 1, in the manager's
     * dictionary array.
     */
    private DictionaryInfo currentDictionary;
    private int currentIndex;

    /**
     * Delayed tasks posted on handler. removePopup cancels each one that is set, so a popup that
     * is already closed gets no late removal.
     */
    private Runnable hideRunnable;
    private Runnable dismissRunnable;

    /**
     * Created on the first scheduleAutoHide call, bound to the calling thread's looper.
     */
    private Handler handler;


    private void setPopupView(View popupView) {
        this.popupView = popupView;
    }

    /**
     * Builds the overlay parameters: a wrap-content toast-type window anchored at the top-left
     * corner. It never takes focus but is told about touches outside it. On multi-pane layouts the
     * width is fixed at 400 dp, converted to pixels.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;

        if (isMultiPane()) {
            params.width = (int) DisplayUtils.dpToPx(400);
        }

        return params;
    }

    /**
     * Animates the two labels trading horizontal places over 500 ms, then returns them to their
     * saved spots and rewrites their texts. The swap on screen is therefore shown by new label
     * texts, not by views that stay moved.
     */
    private void swapDictViews() {
        // Positions are captured only while secondSavedX still holds its initial 0.
        if (secondSavedX == 0) {
            /* save initial locations if animate for the first time */
            firstSavedX = firstDictView.getX();
            firstSavedY = firstDictView.getY();
            secondSavedX = secondDictView.getX();
            secondSavedY = secondDictView.getY();
        }

        int[] firstDictLocation = {0, 0};
        int[] secondDictLocation = {0, 0};

        // Each label's target x is the other label's left edge on screen. For example, labels at
        // 20 and 220 animate to 220 and 20.
        firstDictView.getLocationOnScreen(firstDictLocation);
        secondDictView.getLocationOnScreen(secondDictLocation);

        int left1 = firstDictLocation[0];
        int left2 = secondDictLocation[0];

        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(firstDictView, "x", left2);
        final ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(secondDictView, "x", left1);

        AnimatorSet set = new AnimatorSet();
        set.play(objectAnimator1).with(objectAnimator2);
        set.setDuration(500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                /* restore original locations because animation will not be persistent */
                firstDictView.setX(firstSavedX);
                firstDictView.setY(firstSavedY);

                secondDictView.setX(secondSavedX);
                secondDictView.setY(secondSavedY);

                // Labels are refreshed only if the popup is still attached. updateDictLabels reads
                // the LastOpenDict value that onClick saved before the swap began, so the texts
                // come out in the new order.
                if (popupView.isShown()) {
                    updateDictLabels();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Restarts the countdown after which removePopup runs. Any pending hide is cancelled before
     * the new one is posted, so repeated taps extend the popup's life instead of stacking
     * removals. The runnable is created once and reused, which removeCallbacks needs in order to
     * find it.
     */
    private void scheduleAutoHide(int delayMillis) {
        if (handler == null) {
            handler = new Handler();
        }

        if (hideRunnable == null) {
            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    removePopup();
                }
            };
        }

        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delayMillis);
    }

    // Android version compatibility method to create a NotificationChannel
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context) {
        // Registers the tap-to-translate channel using Notificator's id, title and importance. It
        // is called before each notification is built, since creating a channel that already
        // exists is allowed.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            String channelId = Notificator.getChannelIdFor(Notificator.NotificationType.TTT);
            String channelName = Notificator.getNotificationTitle(Notificator.NotificationType.TTT);
            int importance = Notificator.getChannelImportance(Notificator.NotificationType.TTT);

            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
    }

    /**
     * Starts the pulse animation of the inflated circle, adds the circle as an overlay and makes
     * it clickable. If any step throws, for example when the system refuses the overlay window,
     * and animate is true, it falls back to opening the circle activity with the clip text.
     */
    private void showView(View inflate, WindowManager.LayoutParams layoutParams, String text, boolean animate) {
        try {
            final RelativeLayout pulseCircle = inflate.findViewById(AppResources.ViewIds.pulse_circle);
            // The background of pulse_circle must be an AnimationDrawable. Any other type throws
            // here, which leads to the fallback.
            AnimationDrawable background = (AnimationDrawable) pulseCircle.getBackground();
            background.start();
            windowManager.addView(inflate, layoutParams);
            // popupView is replaced only after addView succeeds, so after a failure it still
            // refers to the previous view.
            setPopupView(inflate);

            popupView.setOnClickListener(this);
        } catch (Exception e) {
            if (animate) {
                Intent intent = new Intent(this, TTTCircleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ttt-text", clipText);
                startActivity(intent);
            }
        }
    }

    /**
     * Posts a notification titled with the copied text. Tapping it opens a dictionary search for
     * that text, and the notification then dismisses itself.
     */
    private void showNotification(String clipText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(this);
        }

        // PendingIntent to look the text up when the notification is pressed
        Intent intent = DictionaryManager.getInstance(this).getSearchIntent(this, clipText);
        // Request code 0 with FLAG_UPDATE_CURRENT means that when successive search intents match,
        // the newest text replaces the older extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = Notificator.getChannelId(6);
        // Before Android O the builder is created without a channel argument.
        NotificationCompat.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                new NotificationCompat.Builder(this, channelId) : new NotificationCompat.Builder(this);

        // Id 7 differs from the foreground notification's id 6, so a lookup notification never
        // replaces the ongoing one, while each new lookup replaces the previous lookup.
        builder.setContentTitle(clipText)
                .setContentText(getString(AppResources.Strings.translate))
                .setSmallIcon(AppResources.DrawableResources.ic_status_wotd)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(7, builder.build());
    }

    private View inflatePopup() {
        // Inflated with no parent, because the view is added straight to the window manager.
        return ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppResources.Layouts.ttt_circle, null);
    }

    /**
     * Before Android O the service draws the circle itself as an overlay and schedules its removal
     * after 5 seconds. From O on it starts the circle activity with the clip text instead.
     */
    private void showPopup(String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The previous overlay and its pending hide are cleared first, so a new popup never
            // stacks on an older one.
            removePopup();

            if (windowManager == null) {
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            }

            final WindowManager.LayoutParams layoutParams = createLayoutParams();
            final View inflate = inflatePopup();

            boolean animate = true;
            showView(inflate, layoutParams, text, animate);

            scheduleAutoHide(5000);
        } else {
            Intent intent = new Intent(this, TTTCircleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ttt-text", clipText);
            startActivity(intent);
        }
    }

    /**
     * Compares the active prompt type from the tap-to-translate settings with the localized
     * setting strings, then routes to the popup, a notification or an immediate search. A type
     * matching none of the three, such as the widget mode, shows nothing.
     */
    private void dispatchByPromptMode(String text) {
        final String iconMode = getString(AppResources.Strings.settings_ttt_prompt_icon);
        @SuppressWarnings("unused")
         final String widgetMode = getString(AppResources.Strings.settings_ttt_prompt_widget);
        final String notificationMode = getString(AppResources.Strings.settings_ttt_prompt_notification);
        final String immediateMode = getString(AppResources.Strings.settings_ttt_prompt_immediate);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // init is called before getInstance here and at every other settings use in this class.
        TapToTranslateSettings.init(this);
        TapToTranslateSettings settings = TapToTranslateSettings.getInstance();
        final String mode = settings.getActiveType();

        if (mode.equals(iconMode)) {
            AnalyticsLogger.logSimpleEvent(this, "TTT_Show_Popup_Icon");
            showPopup(text);
        } else if (mode.equals(notificationMode)) {
            AnalyticsLogger.logSimpleEvent(this, "TTT_Show_Notification");
            showNotification(text);
        } else if (mode.equals(immediateMode)) {
            AnalyticsLogger.logSimpleEvent(this, "TTT_Show_Immediate");
            openInAppTranslation();
        }
    }

    @NonNull
    private NotificationCompat.Action createStopAction() {
        Intent stopIntent = new Intent(this, TTTService.class);
        stopIntent.setAction("com.fenlerel.msdict.intent.action.TTT_STOP");
        // FLAG_CANCEL_CURRENT drops any earlier matching pending intent, so the button always
        // carries a fresh one.
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(0, getString(AppResources.Strings.stop), pendingStopIntent).build();
    }

    @NonNull
    private NotificationCompat.Action createTranslateAction() {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setAction("com.fenlerel.msdict.intent.action.TTT_TRANSLATE");
        PendingIntent pendingOpenIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(0, getString(AppResources.Strings.translate), pendingOpenIntent).build();
    }

    // returns the trimmed text of the first clipboard item (html or plain), or null
    private String readClipboardText() {
        // Only the first clip item is read. When the first MIME type is HTML, the markup is
        // converted to text. Otherwise the clip must declare plain text and hold non-null text.
        // Empty text returns null, and anything else is trimmed, so whitespace-only input such as
        // three spaces returns an empty string rather than null.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        boolean hasPrimaryClip = clipboard.hasPrimaryClip();
        String result = null;
        if (hasPrimaryClip) {
            ClipData clip = clipboard.getPrimaryClip();
            ClipDescription description = clip.getDescription();
            String text;
            if (clip.getItemCount() > 0 && description.getMimeTypeCount() > 0
                    && description.getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_HTML)) {
                // Html.fromHtml strips the tags, so markup such as <b>word</b> becomes word.
                text = Html.fromHtml(clip.getItemAt(0).getHtmlText()).toString();
                if (TextUtils.isEmpty(text)) {
                    return result;
                }
            } else {
                if (clip.getItemCount() <= 0 || !description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    return result;
                }
                CharSequence itemText = clip.getItemAt(0).getText();
                if (itemText == null) {
                    return result;
                }
                text = itemText.toString();
                if (TextUtils.isEmpty(text)) {
                    return result;
                }
            }
            result = text.trim();
        }
        return result;
    }

    /**
     * Moves the service to the foreground with a low-priority ongoing notification. Tapping it
     * opens MainActivity with the TTT action, and it offers Stop and Translate buttons.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(this);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.fenlerel.msdict.intent.action.TTT");

        // PendingIntent to open the activity when the notification is pressed
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = Notificator.getChannelId(6);
        NotificationCompat.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                new NotificationCompat.Builder(this, channelId) : new NotificationCompat.Builder(this);

        builder.setContentTitle(getString(AppResources.Strings.tap_translate_is_on))
                .setSmallIcon(AppResources.DrawableResources.ic_status_wotd)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), AppResources.Mipmaps.ic_launcher))
                .setContentIntent(pendingIntent)
                .addAction(createStopAction())
                .addAction(createTranslateAction())
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Id 6 is the notification that stopForeground(true) later removes.
        startForeground(6, builder.build());
    }

    /**
     * Leaves the foreground state and removes its notification before stopping, so the status bar
     * entry does not outlive the service.
     */
    private void stopForegroundAndSelf() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Detaches the overlay if it is on screen and cancels both pending runnables. Errors from
     * removal are printed and swallowed, so the cancellations still run.
     */
    private void removePopup() {
        if (popupView != null && popupView.isShown()) {
            try {
                windowManager.removeView(popupView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (handler != null) {
            if (hideRunnable != null) {
                try {
                    handler.removeCallbacks(hideRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (dismissRunnable != null) {
                try {
                    handler.removeCallbacks(dismissRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the labels from the manager's dictionary list and needs at least one entry, since
     * index 0 is read unconditionally. With one dictionary, or two where the second is
     * unavailable, only the first label shows and the swap button is hidden. Otherwise
     * LastOpenDict sets the order: empty or equal to the first key gives index 0, and any other
     * value reverses the labels and gives index 1.
     */
    private void updateDictLabels() {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        DictionaryInfo[] dictionaries = manager.getDictionaries();

        String firstDictName = dictionaries[0].getTitle();

        boolean secondLoaded = dictionaries.length > 1 && manager.isDictionaryAvailable(this, dictionaries[1]);

        // A list of three or more always takes the two-label branch and uses only the first two
        // entries.
        if (dictionaries.length == 1 || (dictionaries.length == 2 && !secondLoaded)) {
            firstDictView.setText(firstDictName);
            swapButton.setVisibility(View.GONE);
            secondDictView.setVisibility(View.GONE);
        } else {
            swapButton.setVisibility(View.VISIBLE);
            secondDictView.setVisibility(View.VISIBLE);

            String secondDictName = dictionaries[1].getTitle();

            // load the last used first/second dictionary
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String pref = sharedPreferences.getString("LastOpenDict", null);
            if (TextUtils.isEmpty(pref) || pref.equals(dictionaries[0].getKey())) {
                firstDictView.setText(firstDictName);
                secondDictView.setText(secondDictName);
                currentIndex = 0;
            } else {
                firstDictView.setText(secondDictName);
                secondDictView.setText(firstDictName);
                currentIndex = 1;
            }

            // remember the dictionary shown first
            currentDictionary = dictionaries[currentIndex];
        }
    }

    /**
     * Resource flag that depends on the device configuration. True widens the overlay to 400 dp.
     */
    private boolean isMultiPane() {
        return getResources().getBoolean(AppResources.Bools.multi_pane_layout);
    }

    /**
     * Hands the latest clip text to the dictionary manager's search.
     */
    private void openInAppTranslation() {
        DictionaryManager.getInstance(this).search(this, clipText);
    }

    /**
     * Routes taps on the overlay. The root view or settingsButton opens the search, and
     * popupButton opens clipboard settings; both then remove the popup. The swap button and the
     * inner views keep the popup and restart its timer. Any other view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == settingsButton || v == popupView) {
            AnalyticsLogger.logSimpleEvent(this, "TTT_Popup_Click");
            openInAppTranslation();
        } else if (v == swapButton) {
            // Toggles between 0 and 1. For example, a currentIndex of 0 selects dictionaries[1].
            int newIndex = (currentIndex == 1) ? 0 : 1;
            DictionaryInfo info = DictionaryManager.getInstance(TTTService.this).getDictionaries()[newIndex];

            // save it as last dictionary
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("LastOpenDict", info.getKey());
            // commit writes synchronously, so updateDictLabels at the end of the animation reads
            // the new key.
            edit.commit();

            currentDictionary = info;

            swapDictViews();

            scheduleAutoHide(10000);

            // From N on, restartPopup calls removePopup, which cancels the 10-second hide just
            // posted. Below O, showPopup then posts a fresh 5-second one.
            restartPopup();
            return;
        } else if (v == popupButton) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS");
            startActivity(intent);
        } else if (v == popupFrame
                || v == popupLayout
                || v == iconView
                || v == firstDictView
                || v == secondDictView
                || v == messageView) {
            scheduleAutoHide(10000);

            restartPopup();
            return;
        } else {
            return; // not one of the popup's views, keep the popup
        }

        removePopup();
    }

    /**
     * Below N nothing is re-created, and the existing overlay stays with its new timer.
     */
    private void restartPopup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            removePopup();

            showPopup(clipText);
        }
    }

    /**
     * lastClipTime starts at -1 so the first change is never throttled. The service stays
     * registered for clipboard changes until onDestroy.
     */
    @Override
    public void onCreate() {
        lastClipTime = -1;

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(this);
    }

    /**
     * Undoes the clipboard registration from onCreate and cancels a pending foreground check, so
     * it cannot dispatch after the service is gone.
     */
    @Override
    public void onDestroy() {
        try {
            if (handler != null && hideRunnable != null) {
                handler.removeCallbacks(hideRunnable);
            }
        } catch (Exception ex) {
            /* ignore */
        }
        if (clipTask != null && !clipTask.isCancelled()) {
            clipTask.cancel(true);
        }
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(this);
        super.onDestroy();
    }

    /**
     * A clipboard change passes through several gates before dispatch: the provider's app-state
     * query, a one-second throttle, the enabled flag and active package from freshly loaded
     * settings, and non-empty clip text. If the feature is off or the active package is another
     * one, the service stops itself.
     */
    @Override
    public void onPrimaryClipChanged() {
        if (TTTProvider.queryAppState(getApplication()))
            return;

        // ignore clipboard changes that come within a second of the last one
        long currentTime = System.currentTimeMillis();
        // Throttle example: changes at 10000 and 10600 ms drop the second. A change at 11200 ms
        // passes, because it is compared with 10000, the last accepted time.
        if (lastClipTime != -1) {
            if (currentTime - lastClipTime < 1000) {
                return;
            }
        }

        lastClipTime = currentTime;

        TapToTranslateSettings.init(this);
        TapToTranslateSettings settings = TapToTranslateSettings.getInstance();
        // Settings are reloaded from files on every change, so values saved since the last event
        // take effect here.
        settings.loadFromFiles(this);
        boolean isTTTEnabled = TapToTranslateSettings.getInstance().isEnabled();
        String activeTTTPackage = TapToTranslateSettings.getInstance().getActivePackage();
        // Only a settings entry naming this app's own package name lets the service respond.
        if (isTTTEnabled && this.getPackageName().equals(activeTTTPackage)) {
            AnalyticsLogger.logSimpleEvent(this, "TTT_Clipboard_Changed");

            this.clipText = readClipboardText();
            if (!TextUtils.isEmpty(clipText)) {
                // Below N, the app's own foreground state suppresses prompts. Before Lollipop this
                // is checked asynchronously by ForegroundCheckTask, which dispatches from its
                // result; from Lollipop to M the app's flag is read directly. From N on, dispatch
                // always happens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // An unfinished earlier check is cancelled, so only the newest change
                        // leads to a prompt.
                        if (clipTask != null && !clipTask.isCancelled()) {
                            clipTask.cancel(true);
                        }
                        clipTask = new ForegroundCheckTask();
                        clipTask.execute(this);
                        return;
                    } else {
                        // nothing to show while the app itself is in the foreground
                        if (MSDictApp.isAppInForeground())
                            return;
                    }
                }

                dispatchByPromptMode(clipText);
            }
        } else
            stopSelf();
    }

    /**
     * TTT_START moves the service to the foreground only on O and later. TTT_STOP, also sent by
     * the Stop button, disables the feature in settings and stops the service. START_STICKY asks
     * the system to recreate the service after it is killed, passing a null intent, which is why
     * null is accepted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (TextUtils.equals(intent.getAction(), "com.fenlerel.msdict.intent.action.TTT_START")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundNotification();
                }
            } else if (TextUtils.equals(intent.getAction(), "com.fenlerel.msdict.intent.action.TTT_STOP")) {
                TapToTranslateSettings.init(this);
                TTTSettingsFragment.applyTttEnabled(this, false);
                stopForegroundAndSelf();
            }
        }

        return START_STICKY;
    }

    /**
     * Any touch removes the popup and detaches this listener. Returning false lets the event go on
     * to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        removePopup();
        popupView.setOnTouchListener(null);
        return false;
    }

    /**
     * Before passing the request on, this service leaves the foreground and stops itself, whatever
     * service the intent names.
     */
    @Override
    public boolean stopService(Intent name) {
        stopForegroundAndSelf();
        return super.stopService(name);
    }

    /**
     * Checks off the main thread whether any process of this app is in the foreground. Back on the
     * main thread, it dispatches the prompt only when none is and clip text is present.
     */
    private class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
        private boolean isAppInForeground(Context context) {
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();

            if (tasks != null) {
                // A process counts when its importance is foreground and its name starts with the
                // app's package prefix, so a secondary process named like the package plus a
                // suffix such as :remote also matches.
                String packagePrefix = context.getString(AppResources.Strings.app_package_prefix);
                for (ActivityManager.RunningAppProcessInfo processInfo : tasks) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && processInfo.processName.startsWith(packagePrefix)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Takes the first argument, the service passed to execute, and checks through its
         * application context.
         */
        protected Boolean runCheck(Context... args) {
            Context context = args[0];
            return isAppInForeground(context.getApplicationContext());
        }

        /**
         * Runs through onPostExecute on the main thread. It reads the clipText field as it is at
         * that moment, which a later clipboard change may have replaced.
         */
        protected void onResult(Boolean result) {
            super.onPostExecute(result);

            if (!result && !TextUtils.isEmpty(clipText)) {
                dispatchByPromptMode(clipText);
            }
        }

        @Override
        protected Boolean doInBackground(Context... args) {
            return runCheck(args);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }
    }

}
