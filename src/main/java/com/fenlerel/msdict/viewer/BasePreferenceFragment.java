/*
 * Hosts framework preferences in an androidx Fragment by driving a hidden PreferenceManager
 * through reflection. The manager is created on first use. Preferences are inflated into its
 * screen, then bound to a ListView created in onCreateView. Binding runs both after inflation and
 * after view creation, so it works whichever happens first. On destroy, the manager is told the
 * activity is going away.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * An androidx Fragment that shows a screen of framework preferences in a ListView, the way
 * android.preference.PreferenceFragment does for framework fragments. The framework keeps the
 * PreferenceManager calls it needs out of its public API, so they are reached by reflection.
 */
public abstract class BasePreferenceFragment extends Fragment {

    private PreferenceManager preferenceManager;
    private ListView listView;

    private PreferenceManager getPreferenceManager() {
        if (preferenceManager == null) {
            try {
                // The hidden (Activity, int) constructor is looked up and made accessible; any
                // reflection failure becomes an IllegalStateException.
                Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
                c.setAccessible(true);
                preferenceManager = c.newInstance(getActivity(), 100);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return preferenceManager;
    }

    /**
     * Each call repeats the method lookup and throws IllegalStateException when the method is
     * missing or fails.
     */
    private Object callManager(String name, Class<?>[] types, Object... args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(getPreferenceManager(), args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen is passed as the root, so a second resource adds its preferences to
        // those already inflated.
        PreferenceScreen screen = (PreferenceScreen) callManager("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        callManager("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        bindPreferences();
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callManager("getPreferenceScreen", new Class<?>[0]);
    }

    public Preference findPreference(CharSequence key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen != null ? screen.findPreference(key) : null;
    }

    public ListView getListView() {
        return listView;
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        // The screen binds only once both the preferences and the list exist.
        if (screen != null && listView != null)
            screen.bind(listView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // The list gets the standard list id.
        listView.setId(android.R.id.list);
        bindPreferences();
        return listView;
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference stops later inflation from binding to a list that has left the
        // screen.
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Lets the manager release its activity-bound state before the fragment itself is
        // destroyed.
        callManager("dispatchActivityDestroy", new Class<?>[0]);
        super.onDestroy();
    }
}
