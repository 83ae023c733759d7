/*
 * Shows the daily article for one date inside a pager page. onCreate takes the date from the
 * arguments on first creation, or from saved state after recreation. onCreateView inflates a
 * layout with or without an ad slot and wires the article view to a FragmentArticleController. It
 * then, if the user's status allows, asks DailyArticle for that date's URL. When the URL arrives,
 * the callback stores it, tells the optional ArticleListener, and loads it. onSaveInstanceState
 * writes the date back so the same day survives recreation.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.util.AdEligibility;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.f.DailyArticle;
import com.fenlerel.msdict.viewer.e.DrawableStyles;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Calendar;

/**
 * Fragment that shows the word of the day for a given date.
 */
public class ArticleDayFragment extends ArticleFragment {

    /**
     * Receives each URL that loadWordOfDay resolves; null means nobody is told.
     */
    private ArticleListener listener;
    /**
     * Defaults to the moment of creation and is overwritten by the "date" value from arguments or
     * saved state in onCreate.
     */
    private Calendar date = Calendar.getInstance();

    public interface ArticleListener {
        void articleChanged(String article, ArticleFragment fragment);
    }

    /**
     * The ad layout is chosen only when ads may be shown and the dictionary store reports a size;
     * a null store size counts as not downloaded and gives the ad-free layout.
     */
    private View createArticleView(LayoutInflater inflater, ViewGroup container) {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
        boolean dictDownloaded = dictionaryManager.getStoreSize() != null;
        boolean showAd = AdManager.canShowAds(getActivity()) && dictDownloaded;
        return inflater.inflate(showAd ? AppResources.Layouts.article : AppResources.Layouts.article_no_ad, container, false);
    }

    /**
     * The date is epoch milliseconds under "date", the key onCreate reads back.
     */
    public static ArticleDayFragment newInstance(long date) {
        Bundle arguments = new Bundle();
        arguments.putLong("date", date);
        ArticleDayFragment fragment = new ArticleDayFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private void setupArticleView(Bundle savedInstanceState) {
        // An empty listener, so taps on the article do nothing here.
        articleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clicks on the article are consumed here
            }
        });
        articleView.setZoomEnabled(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to "normal" when the user never picked a text size.
        String textSize = prefs.getString("TextSize", "normal");
        articleView.setTextSize(textSize);
        Bundle extras = savedInstanceState != null ? savedInstanceState : getArguments();
        // The "article-url" argument is opened only on first creation; after recreation the
        // controller is built with the saved state instead.
        if (savedInstanceState == null) {
            final String articleUrl = extras != null ? extras.getString("article-url") : null;
            if (articleUrl != null) {
                controller.openUrl(articleUrl);
            }
        }
    }

    /**
     * Does nothing if the fragment is detached, or if the user is neither eligible nor has the
     * dictionary downloaded. The date is stored only when loading goes ahead.
     */
    private void loadWordOfDay(Calendar date) {
        if (!isAdded())
            return;
        if (!AdEligibility.isEligible(getActivity()) && !MainActivity.isDictionaryDownloaded(getActivity()))
            return;
        this.date = date;
        DailyArticle.ArticleCallback articleCallback = new DailyArticle.ArticleCallback() {
            @Override
            public void onArticleReady(String url) {
                articleUrl = url;
                // The listener is told before loading starts, so the pager can record the current
                // URL even if the load is slow.
                if (listener != null)
                    listener.articleChanged(url, ArticleDayFragment.this);
                loadArticle(url);
            }
        };
        DailyArticle.showDailyArticleAt(articleCallback, getActivity(), date);
    }

    /**
     * Stores the listener that onArticleReady notifies; passing null stops further notifications.
     */
    public void playSound(ArticleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved date wins over the arguments. With neither present, date stays
        // at the current time.
        if (savedInstanceState == null) {
            if (getArguments() != null && getArguments().containsKey("date"))
                date.setTimeInMillis(getArguments().getLong("date"));
        } else if (savedInstanceState.containsKey("date"))
            date.setTimeInMillis(savedInstanceState.getLong("date"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(AppResources.Menus.toolbar_article_wotd, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets DailyArticle's static offset on every view creation, before this page requests
        // its article.
        DailyArticle.seedOffset = 0;
        View root = createArticleView(inflater, container);
        articleView = root.findViewById(AppResources.ViewIds.article);
        articleView.setProgressListener(progressListener);
        controller = new FragmentArticleController(articleView, this, savedInstanceState);
        controller.setCallbacks(new ArticleController.ArticleCallbacks() {
            @Override
            public void findFont(String fontName) {
                // Pending recent-history changes are saved before the font request is forwarded.
                if (needsSave)
                    saveRecent();
                if (articleCallbacks != null)
                    articleCallbacks.findFont(fontName);
            }

            // Assumes the hosting activity is a MainActivity, or the cast fails.
            @Override
            public void createDecoder() {
                ((MainActivity) getActivity()).showPremiumDialog("Article_Popup");

            }
        });
        setupArticleView(savedInstanceState);

        // load only for registered or subscribed users, in free mode, or when eligible
        boolean registered = MSDictApp.isRegisteredUser(getActivity());
        boolean subscribed = MSDictApp.isSubscribedUser(getActivity());
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
        // If none of these conditions holds, no article is requested and the options menu stays
        // hidden.
        if (registered || subscribed || !dictionaryManager.isPaidMode() || AdEligibility.isEligible(getActivity())) {
            loadWordOfDay(date);
            setHasOptionsMenu(true);
        }
        return root;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem favorites = menu.findItem(AppResources.ViewIds.menuFavorites);
        MenuItem share = menu.findItem(AppResources.ViewIds.menuShare);
        MenuItem fontSize = menu.findItem(AppResources.ViewIds.menuFontSize);
        // With no article loaded, favorites and share are hidden. Otherwise the star icon shows
        // whether the article is a favorite.
        if (hasArticle()) {
            if (isFavorite()) {
                favorites.setIcon(DrawableStyles.getArticleStarActive(getActivity()));
            } else {
                favorites.setIcon(DrawableStyles.getArticleStarInactiveWotd(getActivity()));
            }
        } else {
            favorites.setVisible(false);
            share.setVisible(false);
        }
        // In a dark theme the three toolbar icons are tinted white.
        if (BaseThemedActivity.isDarkTheme(getActivity())) {
            tintMenuItem(favorites, Color.WHITE);
            tintMenuItem(share, Color.WHITE);
            tintMenuItem(fontSize, Color.WHITE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key onCreate reads on recreation.
        outState.putLong("date", date.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }
}
