package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * The dictionary entries of the home screen's toolbar menu: "More dictionaries" is handed on to
 * the listener, and reload() rebuilds the menu when the home screen comes back (the offers
 * shown in it may have changed).
 */
public class DictionaryMenu {

    public interface Listener {
        void onMoreDictionaries();
    }

    private final Listener listener;
    private final View contentView;

    public DictionaryMenu(Listener listener, View contentView) {
        this.listener = listener;
        this.contentView = contentView;
    }

    public Listener getListener() {
        return listener;
    }

    public void reload() {
        Context context = contentView.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        if (context instanceof Activity)
            ((Activity) context).invalidateOptionsMenu();
    }
}
