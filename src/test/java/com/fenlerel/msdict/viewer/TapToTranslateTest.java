package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Y4: tap to translate (TTTService on a clipboard copy, its notification, the cross-app provider). */
@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every test gets a new engine on the sample dictionary servers; start() is harmless if
        // they are already running.
        SampleServers.start();
        EntryPointsTest.freshEngine();
        app = RuntimeEnvironment.getApplication();
        MSDictApp.unsuppress(); // a fresh process: no screen of the app is on
    }

    /**
     * Enables the feature and sets the prompt type before starting, so the first command sees
     * them.
     */
    private TTTService startService(String promptType) {
        TapToTranslateSettings.init(app); // defaults: on, this package, the first prompt type
        TapToTranslateSettings.getInstance().setEnabled(true, false, app);
        TapToTranslateSettings.getInstance().setActiveType(promptType, true, app);
        Intent start = new Intent("com.fenlerel.msdict.intent.action.TTT_START", null, app, TTTService.class);
        // Sends one start command, with id 1 and no flags.
        return Robolectric.buildService(TTTService.class, start).create().startCommand(0, 1).get();
    }

    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        // Idles the main looper so the service's clipboard listener runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiedTextShowsTheIconThatLooksItUp() throws Exception {
        TTTService service = startService("icon");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6);
        assertEquals("Stop", n.actions[0].title.toString());
        // Action 0 stops the service and action 1 translates.
        assertEquals("com.fenlerel.msdict.intent.action.TTT_STOP", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("com.fenlerel.msdict.intent.action.TTT_TRANSLATE", shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());

        copy("zebra");
        Intent circle = shadowOf(service).getNextStartedActivity();
        assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
        assertEquals("zebra", circle.getStringExtra("ttt-text"));

        service.onDestroy(); // stopped: later copies are not its business
        // Waits past the one-second window, so a missing start proves the service stopped rather
        // than the copy being ignored as too soon.
        Thread.sleep(1100);
        copy("pear");
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    /** Brings the index records a lookup needs into the cache, as the app's use does; then a new process's engine. */
    private static void cacheIndex() throws Exception {
        EntryPointsTest.suggest("zebra");
        EntryPointsTest.freshEngine();
    }

    @Test
    public void iconTapOpensTheArticleAndTheFirstLookupExplainsTapToTranslate() throws Exception {
        cacheIndex();
        Intent circle = new Intent(app, TTTCircleActivity.class).putExtra("ttt-text", "zebra");
        TTTCircleActivity icon = Robolectric.buildActivity(TTTCircleActivity.class, circle).setup().get();
        icon.findViewById(R.id.imageCircleIcon).performClick();
        assertTrue(EntryPointsTest.showsArticle(shadowOf(icon).getNextStartedActivity(), "zebra", "a striped animal"));
    }

    @Test
    public void promptTypes() throws Exception {
        cacheIndex();
        // immediate: the copied word's article at once
        TTTService service = startService("immediate");
        copy("pear");
        assertTrue(EntryPointsTest.showsArticle(shadowOf(service).getNextStartedActivity(), "pear", "a sweet fruit"));
        Thread.sleep(1100); // copies within a second of the last one are ignored
        copy("qwerty"); // not in the dictionary: the app's search for it
        assertEquals("qwerty", shadowOf(service).getNextStartedActivity().getStringExtra(android.app.SearchManager.QUERY));

        // notification: nothing is started; a notification names the word, and its tap opens the article
        TapToTranslateSettings.getInstance().setActiveType("notification", true, app);
        // Again waits past the one-second window before the next copy.
        Thread.sleep(1100);
        copy("zebra");
        assertNull(shadowOf(service).getNextStartedActivity());
        Notification posted = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if ("zebra".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                posted = n;
        assertNotNull(posted);
        assertFalse(EntryPointsTest.showsArticle(shadowOf(posted.contentIntent).getSavedIntent(), "zebra", "a striped animal"));

        // off: the service ends itself
        TapToTranslateSettings.getInstance().setActiveType("icon", false, app);
        TapToTranslateSettings.getInstance().setEnabled(false, true, app);
        Thread.sleep(1100);
        copy("apple");
        assertNull(shadowOf(service).getNextStartedActivity());
        // Turning the feature off ends the service from within.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void providerAnswersAppStateAndQueries() {
        // The authority is the package name plus ".TTTProvider", and the selection names the
        // request.
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".TTTProvider");
        Cursor state = app.getContentResolver().query(uri, null, "com.fenlerel.msdict.intent.action.ttt.app.state", null, null);
        state.moveToFirst();
        // The first column reads false here, because setUp marks no screen of the app as on.
        assertFalse(Boolean.valueOf(state.getString(0)));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ttt_prompt_type", "immediate").commit();
        // The first entry is this app's package and the second the asking one, which is echoed
        // back as "package-query".
        String[] params = {app.getPackageName(), "com.example.other", "", "true", "", ""};
        app.getContentResolver().query(uri, params, "com.fenlerel.msdict.intent.action.ttt.query", null, null);
        // The answer arrives as a broadcast, so the newest one is taken.
        Intent response = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.fenlerel.msdict.intent.action.ttt.response", response.getAction());
        assertEquals("com.example.other", response.getStringExtra("package-query"));
        // The echoed prompt type comes from the "ttt_prompt_type" preference set above.
        assertEquals("immediate", response.getStringExtra("ttt-prompt-type"));
        assertNotNull(response.getExtras());
    }
}
