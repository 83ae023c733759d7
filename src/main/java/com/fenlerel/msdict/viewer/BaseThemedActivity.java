/*
 * Applies the app theme to every activity that extends this class. The stored "theme" preference
 * is read in onCreate and written as "auto" the first time none exists. In auto mode the system
 * night mode selects "dark"; otherwise a flag-based default name is used. The resolved name then
 * maps to a style resource. The static helpers let other classes ask whether the dark theme is
 * active, resolve theme attributes and remap article colors.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public class BaseThemedActivity extends AppCompatActivity {

    /**
     * Resolves an attribute against the context's current theme and returns its raw data. If the
     * attribute is not found the TypedValue stays unset, so the result is 0.
     */
    public static int resolveAttrData(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, typedValue, true);
        return typedValue.data;
    }

    /**
     * When invert is false the color is returned as given. When it is true, only four listed
     * values change: 0xEEECE1 becomes 0x535352, 0xFFFFFF and 0x000000 swap, and 0x632423 becomes
     * 0xFA8E8C. Every other value is returned unchanged, whether listed or not.
     */
    public static long invertColor(boolean invert, long color) {
        if (invert) {
            if (color == 0xD7E3BC)
                color = 0xD7E3BC;
            else if (color == 0xF0F0F0)
                color = 0xF0F0F0;
            else if (color == 0xF2F2F2)
                color = 0xF2F2F2;
            else if (color == 0xFAFAFA)
                color = 0xFAFAFA;
            else if (color == 0x95C5D7)
                color = 0x95C5D7;
            else if (color == 0xADD8E6)
                color = 0xADD8E6;
            else if (color == 0xB8CCE4)
                color = 0xB8CCE4;
            else if (color == 0xE0B0FF)
                color = 0xE0B0FF;
            else if (color == 0xEEECE1)
                color = 0x535352;
            else if (color == 0xFFFFFF)
                color = 0x000000;
            else if (color == 0x000000)
                color = 0xFFFFFF;
            else if (color == 0x365F91)
                color = 0x365F91;
            else if (color == 0xCC0000)
                color = 0xCC0000;
            else if (color == 0x0000FF)
                color = 0x0000FF;
            else if (color == 0x660000)
                color = 0x660000;
            else if (color == 0x769C3C)
                color = 0x769C3C;
            else if (color == 0x802020)
                color = 0x802020;
            else if (color == 0x804040)
                color = 0x804040;
            else if (color == 0xC0504D)
                color = 0xC0504D;
            else if (color == 0xE36C0A)
                color = 0xE36C0A;
            else if (color == 0xF79646)
                color = 0xF79646;
            else if (color == 0xFF0000)
                color = 0xFF0000;
            else if (color == 0x202020)
                color = 0x202020;
            else if (color == 0x404040)
                color = 0x404040;
            else if (color == 0x5F497A)
                color = 0x5F497A;
            else if (color == 0x632423)
                color = 0xFA8E8C;
            else if (color == 0x800000)
                color = 0x800000;
        }
        return color;
    }

    /**
     * True only when the stored preference is exactly "auto". A missing preference counts as
     * false.
     */
    private static boolean isAutoTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = prefs.getString("theme", null);
        return "auto".equals(theme);
    }

    /**
     * The first launch stores "auto", so later isAutoTheme and isDarkTheme calls see a value. The
     * activity is not recreated because this runs before super.onCreate.
     */
    private void applyStoredTheme() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = prefs.getString("theme", null);
        if (theme == null) {
            theme = "auto";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("theme", theme);
            editor.apply();
        }
        applyTheme(theme, false);
    }

    private void applyNavigationBar(String theme) {
        // The navigation bar color API needs Lollipop or later. Only the "dark" theme changes the
        // bar; other themes leave it as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            if ("dark".equals(theme) && window != null)
                window.setNavigationBarColor(Color.BLACK);
        }
    }

    /**
     * The stored preference is checked here, not the argument. In auto mode the passed name is
     * replaced by "dark" or the default name; otherwise it is returned unchanged.
     */
    private String resolveThemeName(String theme) {
        if (isAutoTheme(this)) {
            if (isSystemDarkMode(this))
                theme = "dark";
            else
                theme = getThemeName(this);
        }
        return theme;
    }

    /**
     * Checks the app flags in order and the first match wins. With no match the result is
     * "blue-light".
     */
    public static String getThemeName(Context context) {
        String theme = "blue-light";
        if (MSDictApp.isCollins(context))
            theme = "blue-light";
        else if (MSDictApp.isOxfordWireless(context))
            theme = "blue-dark";
        else if (MSDictApp.isElsevier(context))
            theme = "orange";
        else if (MSDictApp.isMcGrawHill(context))
            theme = "red";
        else if (MSDictApp.isWordNet(context))
            theme = "blue-light";
        else if (MSDictApp.isHoughtonMifflin(context))
            theme = "orange";
        else if (MSDictApp.isWebster(context))
            theme = "red";
        return theme;
    }

    /**
     * True when the stored theme is "dark", or when it is "auto" and the system is in night mode.
     */
    public static boolean isDarkTheme(Context context) {
        boolean darkMode = isAutoTheme(context) && isSystemDarkMode(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = prefs.getString("theme", null);
        return "dark".equals(theme) || darkMode;
    }

    public static boolean isSystemDarkMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode;
        // Only the night bits of uiMode are compared, so the result is true only for
        // UI_MODE_NIGHT_YES.
        return (mode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO
                && (mode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Returns Color.DKGRAY for the dark theme and Color.LTGRAY otherwise.
     */
    public static int getTextColor(Context context) {
        if (isDarkTheme(context))
            return Color.DKGRAY;

        return Color.LTGRAY;
    }

    /**
     * The theme must not be null, because a switch on a String throws for null. A name not listed
     * leaves the current style as it is. recreate() is only requested when asked, so a change can
     * take effect on a running activity.
     */
    public void applyTheme(String theme, boolean recreate) {
        theme = resolveThemeName(theme);
        applyNavigationBar(theme);
        switch (theme) {
            case "blue-light":
                setTheme(AppResources.Styles.Theme_MSDict_BlueLight);
                break;
            case "orange":
                setTheme(AppResources.Styles.Theme_MSDict_Orange);
                break;
            case "blue-dark":
                setTheme(AppResources.Styles.Theme_MSDict_BlueDark);
                break;
            case "red":
                setTheme(AppResources.Styles.Theme_MSDict_Red);
                break;
            case "dark":
                setTheme(AppResources.Styles.Theme_MSDict_Dark);
                break;
        }
        if (recreate)
            recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is set before any views are inflated.
        applyStoredTheme();
        super.onCreate(savedInstanceState);
    }
}
