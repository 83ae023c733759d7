package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.e.DrawableStyles;

/**
 * The dictionaries block of the home screen: one row per dictionary of the app and a
 * "more dictionaries" row that hands on to the listener.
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
        LinearLayout menu = (LinearLayout) contentView.findViewById(AppResources.ViewIds.linearDictionaryMenu);
        Activity activity = findActivity(contentView.getContext());
        if (menu == null || activity == null)
            return;

        menu.removeAllViews();
        DictionaryInfo[] dictionaries = DictionaryManager.getInstance(activity).getDictionaries();
        for (int i = 0; dictionaries != null && i < dictionaries.length; i++) {
            TextView row = new TextView(activity);
            row.setText(dictionaries[i].getTitle());
            row.setBackground(DrawableStyles.getOxfordDictionaryBackground(activity));
            menu.addView(row);
        }

        TextView more = new TextView(activity);
        more.setText(AppResources.Strings.more_dictionaries);
        more.setBackground(DrawableStyles.getOxfordMoreDictionariesBackground(activity));
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMoreDictionaries();
            }
        });
        menu.addView(more);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }
}
