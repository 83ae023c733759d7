package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a launcher does: EulaActivity from a MAIN/LAUNCHER intent, accepts the EULA like a user,
 * follows the activity it starts, prints the screen's view tree and writes target/screenshots/launch.png.
 * Not matched by surefire's includes; run it with {@code bash build.sh test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Runs this class outside the test suite. Failure traces go to stderr, and the exit code is 0
     * on success and 1 otherwise.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppLauncher.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Shows the app's log output next to the printed tree.
        ShadowLog.stream = System.out;
        SampleServers.start(); // the vendor's dictionary server, as the device would reach it
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity eula = Robolectric.buildActivity(EulaActivity.class, launcher).setup().get();
        System.out.println("Started " + eula.getClass().getName() + " in " + eula.getApplication().getClass().getName());
        dump(eula.getWindow().getDecorView(), "  ");
        Intent next = shadowOf(eula).getNextStartedActivity();
        // If the EULA was accepted before, it starts the next activity at once. Otherwise the box
        // is ticked before accept is pressed.
        if (next == null) {
            eula.findViewById(AppResources.ViewIds.checkAccept).performClick();
            eula.findViewById(AppResources.ViewIds.buttonAccept).performClick();
            next = shadowOf(eula).getNextStartedActivity();
        }
        System.out.println("EULA accepted; it starts " + next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs work posted to the main thread before the tree is printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + main.getClass().getName() + ", title='" + main.getTitle() + "'");
        View root = main.getWindow().getDecorView();
        dump(root, "  ");
        // The bitmap matches the laid-out decor view. Native graphics mode makes draw produce real
        // pixels.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/launch.png");
        // The first run creates target/screenshots.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent) {
        // Hidden and gone views are skipped, along with everything under them.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids with the app's package byte 0x7f get a name. Framework ids and views without an
        // id print none.
        String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
