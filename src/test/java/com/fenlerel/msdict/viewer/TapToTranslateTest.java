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
        SampleServers.start();
        app = RuntimeEnvironment.getApplication();
        MSDictApp.unsuppress(); // a fresh process: no screen of the app is on
    }

    private TTTService startService(String promptType) {
        TapToTranslateSettings.init(app); // defaults: on, this package, the first prompt type
        TapToTranslateSettings.getInstance().setEnabled(true, false, app);
        TapToTranslateSettings.getInstance().setActiveType(promptType, true, app);
        Intent start = new Intent("com.fenlerel.msdict.intent.action.TTT_START", null, app, TTTService.class);
        return Robolectric.buildService(TTTService.class, start).create().startCommand(0, 1).get();
    }

    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiedTextShowsTheIconThatLooksItUp() throws Exception {
        TTTService service = startService("icon");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6);
        assertEquals("Stop", n.actions[0].title.toString());
        assertEquals("com.fenlerel.msdict.intent.action.TTT_STOP", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("com.fenlerel.msdict.intent.action.TTT_TRANSLATE", shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());

        copy("zebra");
        Intent circle = shadowOf(service).getNextStartedActivity();
        assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
        assertEquals("zebra", circle.getStringExtra("ttt-text"));

        service.onDestroy(); // stopped: later copies are not its business
        Thread.sleep(1100);
        copy("pear");
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    @Test
    public void iconTapLooksUpAndTheFirstLookupExplainsTapToTranslate() throws Exception {
        Intent circle = new Intent(app, TTTCircleActivity.class).putExtra("ttt-text", "qwerty");
        TTTCircleActivity icon = Robolectric.buildActivity(TTTCircleActivity.class, circle).setup().get();
        icon.findViewById(R.id.imageCircleIcon).performClick();
        Intent lookup = shadowOf(icon).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), lookup.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, lookup).setup().get();
        long end = System.currentTimeMillis() + 10000;
        while (main.getSupportFragmentManager().findFragmentByTag(TapToTranslateHelpDialog.TAG) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        TapToTranslateHelpDialog help = (TapToTranslateHelpDialog) main.getSupportFragmentManager().findFragmentByTag(TapToTranslateHelpDialog.TAG);
        assertNotNull(help);
        assertTrue(help.getDialog().isShowing());
    }

    @Test
    public void promptTypes() throws Exception {
        // immediate: the copied word is looked up at once (unknown here: the app's own search)
        TTTService service = startService("immediate");
        copy("qwerty");
        Intent search = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());

        // notification: nothing is started
        TapToTranslateSettings.getInstance().setActiveType("notification", true, app);
        Thread.sleep(1100); // copies within a second of the last one are ignored
        copy("pear");
        assertNull(shadowOf(service).getNextStartedActivity());

        // off: the service ends itself
        TapToTranslateSettings.getInstance().setActiveType("icon", false, app);
        TapToTranslateSettings.getInstance().setEnabled(false, true, app);
        Thread.sleep(1100);
        copy("apple");
        assertNull(shadowOf(service).getNextStartedActivity());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void providerAnswersAppStateAndQueries() {
        Uri uri = Uri.parse("content://" + app.getPackageName() + ".TTTProvider");
        Cursor state = app.getContentResolver().query(uri, null, "com.fenlerel.msdict.intent.action.ttt.app.state", null, null);
        state.moveToFirst();
        assertFalse(Boolean.valueOf(state.getString(0)));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ttt_prompt_type", "immediate").commit();
        String[] params = {app.getPackageName(), "com.example.other", "", "true", "", ""};
        app.getContentResolver().query(uri, params, "com.fenlerel.msdict.intent.action.ttt.query", null, null);
        Intent response = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.fenlerel.msdict.intent.action.ttt.response", response.getAction());
        assertEquals("com.example.other", response.getStringExtra("package-query"));
        assertEquals("immediate", response.getStringExtra("ttt-prompt-type"));
        assertNotNull(response.getExtras());
    }
}
