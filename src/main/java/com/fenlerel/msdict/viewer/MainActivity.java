/*
 * Runs the dictionary's main screen: a navigation drawer, a toolbar search field and one details
 * pane whose fragment is swapped by transactions pushed onto the back stack. onNewIntent routes
 * incoming intents to search, article, word-of-day, promo or settings screens. When the activity
 * is not resumed, the intent is kept and pendingIntent is set so onResume and onResumeTask can
 * replay it through handlePendingIntent. Links from fragments pass through openLink to premium
 * gating, table-of-contents, bookmark or article-pager handlers. Purchase, offer, help and
 * remove-ads dialogs are added as tagged fragments, and refreshBannerAndAds resyncs ad state after
 * back-stack, resume and licence changes.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.ArticlePopupManager;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.events.listeners.ContextHelper;
import com.fenlerel.inapp.BuyScreenFragment;
import com.fenlerel.inapp.InAppConfig;
import com.fenlerel.inapp.SubscriptionFragment;
import com.fenlerel.inapp.SubscriptionTripleFragment;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.monetization.InterstitialAdManager;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.activation.PredefinedKeyChecker;
import com.fenlerel.msdict.locate.DictLocation;
import com.fenlerel.msdict.locate.DictUri;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.util.NetworkUtils;
import com.fenlerel.msdict.util.ProductUrlBuilder;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.dialogs.BuyFragment;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialog;
import com.fenlerel.msdict.viewer.dialogs.FavoritesRelinkDialog;
import com.fenlerel.msdict.viewer.dialogs.OfferAppDialog;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodDialog;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.dialogs.ShareAppDialog;
import com.fenlerel.msdict.viewer.e.DrawableStyles;
import com.fenlerel.msdict.viewer.text.SpanFormatter;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends BaseDictionaryActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, SmartNativeAd.SmartNativeAdListener, PredefinedKeyChecker.Listener, MSDictApp.FragmentCallback, AboutDictionaryFragment.MainHost, RecentHistoryFragment.WordListListener, ArticleFragment.ResultListener, ArticlePagerFragment.OnTitleChangeListener, TextViewerFragment.RefreshListener, BookmarksFragment.OnWordSelectedListener, SmartAdBanner.SizeChangedListener, SmartAdBanner.GoPremiumListener, HomeFragment.NoAdsListener
{
    /**
     * While this is null, handleLocateIntent stores locate intents as pending instead of expanding
     * search, and onKeyDown does not redirect typed characters into the search field.
     */
    protected MenuItem searchMenuItem = null;
    protected ActionBarDrawerToggle drawerToggle;
    protected DrawerLayout drawerLayout;
    protected ListView drawerList = null;
    protected SearchView searchView;
    protected FloatingActionButton shareButton;
    /**
     * File of the dictionary the search view searches in. configureSearchView fills it from the
     * first dictionary when it is still null, and it is saved and restored under
     * "MainActivity.SearchLanguage".
     */
    protected String searchLanguage;

    private Toolbar toolbar;
    /**
     * Cached layout positions of the two language labels. animateLanguageSwap records them on its
     * first run, while secondLanguageX is still 0, and restores the X values when each swap
     * animation ends.
     */
    private float secondLanguageY;
    private float secondLanguageX;
    private float firstLanguageY;
    private float firstLanguageX;

    /**
     * onAdRequested sets this to true and onAdLoaded sets it to false. shouldShowAds shows the
     * banner over an article pager only while it is true, and it is passed to
     * BaseAdFragment.updateBanner.
     */
    private boolean nativeAdLoaded;
    private DictionaryManager.Listener dictionaryListener;
    private InterstitialAdManager adHelper;
    /**
     * Holds the most recently created relink dialog; showFavoritesRelinkDialog replaces it on
     * every call that finds enabled bookmarks.
     */
    private FavoritesRelinkDialog relinkDialog;
    private SmartAdBanner adBanner;
    private BroadcastReceiver downloadReceiver;
    private ContextHelper uiRefresher;
    private ShareAppDialog promoDialog;
    private CacheIndexDialog listenerDialog;
    /**
     * Cached results fragment for the details pane. showSearchFragment and showDictionaryFragment
     * set it; clearSearchFragment and onDestroy clear it. showArticleLookup and handleViewIntent
     * read its adapter.
     */
    private SearchResultsFragment searchFragment;

    /**
     * Runs after every back-stack change: resyncs the drawer highlight and the ads for whatever
     * fragment is now in the pane. When the stack has become empty, it also resets the search
     * field.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            resetNavigation();
            refreshBannerAndAds();

            // An empty stack means the user is back at the root screen, so stale search text and
            // focus are dropped.
            if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                SearchView searchView = getSearchView();
                if(searchView != null) {
                    searchView.clearFocus();
                    searchView.clearText();

                    // Deferred to the next message-loop pass so the keyboard is hidden after the
                    // focus and text changes above have been processed.
                    new Handler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            hideKeyboard();
                        }
                    });
                }
            }
        }
    };

    /**
     * Last action mode reported by onActionModeStarted. replaceDetailsFragment finishes it before
     * swapping the pane, so a text-selection bar does not stay over the new fragment.
     */
    ActionMode actionMode;
    /**
     * Created at the end of onCreate; periodicAdRefresh reschedules itself through it, so that
     * runnable must not run before onCreate completes.
     */
    private Handler handler;
    /**
     * Runs a search with the current field text. onStop removes it from the search view's queue so
     * it cannot fire after the activity stops.
     */
    private Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            searchFromField();
        }
    };

    /**
     * True when getIntent() still has to be handled by onNewIntent. It starts true so the launch
     * intent is processed on the first resume, and onCreate sets it to false when restoring saved
     * state.
     */
    boolean pendingIntent = true;
    /**
     * True between onResume and onPause; isActivityResumed exposes it to gate UI work such as
     * dialogs and fragment changes.
     */
    boolean resumed = false;

    /**
     * Once posted, this refreshes the ad and re-posts itself on handler, so it repeats until it is
     * removed from that handler.
     */
    private Runnable periodicAdRefresh = new Runnable()
    {
        @Override
        public void run()
        {
            AdManager.getInstance().refreshAd(MainActivity.this);
            // 60 * 1000 ms, so the refresh repeats every 60 seconds.
            handler.postDelayed(periodicAdRefresh, 60 * 1000);
        }
    };
    /**
     * Text of the previous query change. The change listener compares against it so repeated
     * callbacks with the same text do not run another search.
     */
    private String lastQuery = null;
    /**
     * Static one-shot task. The next onStop of any instance posts it and clears the field, so it
     * runs at most once per assignment.
     */
    public static Runnable onStopTask;
    /**
     * Non-null only while a download prompt exists. Its dismiss listener sets the field back to
     * null, and cancelDownloadPrompt uses it to close the prompt on pause.
     */
    private AlertDialog downloadPromptDialog = null;

    /**
     * Text that setQueryRunnable writes into the search field. onResult sets it from a text
     * selection, and the query listener sets it after each search.
     */
    String pendingQuery = null;
    /**
     * Posted rather than run directly so the field is updated after the current event or layout
     * pass; setQuery is called with submit false, so no search is triggered.
     */
    Runnable setQueryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(searchView != null)
            {
                searchView.setQuery(pendingQuery, false);
            }
        }
    };

    /**
     * Slides the two language labels into each other's positions over 500 ms. When the animation
     * ends, it snaps them back and rebuilds the bar, which rewrites the texts in the new order, so
     * the net visible effect is that the labels swap.
     */
    private void animateLanguageSwap()
    {
        LinearLayout languageBar = (LinearLayout) findViewById(AppResources.ViewIds.linearLanguageBar);
        languageBar.setVisibility(View.VISIBLE);

        final TextView firstLanguage = (TextView) languageBar.findViewById(AppResources.ViewIds.textLanguageFirst);
        final TextView secondLanguage = (TextView) languageBar.findViewById(AppResources.ViewIds.textLanguageSecond);
        // An X of 0 means the positions have not been captured yet. Later calls reuse the first
        // captured values rather than the currently animated ones.
        if(secondLanguageX == 0)
        {
            firstLanguageX = firstLanguage.getX();
            firstLanguageY = firstLanguage.getY();
            secondLanguageX = secondLanguage.getX();
            secondLanguageY = secondLanguage.getY();
        }

        // The screen-space X of each label becomes the animation target of the other, so the first
        // label slides to where the second one starts and vice versa.
        final int location[] = {0,0};
        final int location2[] = {0,0};
        firstLanguage.getLocationOnScreen(location);
        secondLanguage.getLocationOnScreen(location2);

        int from = location[0];

        // Animates the "x" property, the view's position inside its parent, toward the other
        // label's screen X captured above.
        ObjectAnimator langFirstAnimation = ObjectAnimator.ofFloat(firstLanguage, "x", location2[0]);
        ObjectAnimator langSecondAnimation = ObjectAnimator.ofFloat(secondLanguage, "x", from);

        AnimatorSet set = new AnimatorSet();
        set.play(langFirstAnimation).with(langSecondAnimation);
        set.setDuration(500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Positions are restored before setupLanguageBar rewrites the texts, so the labels
                // end in their original places showing swapped titles.
                firstLanguage.setX(firstLanguageX);
                secondLanguage.setX(secondLanguageX);

                // The bar is rebuilt only while the activity is resumed; after a pause, the labels
                // keep their old texts until something else calls setupLanguageBar.
                if(isActivityResumed())
                {
                    setupLanguageBar();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
    }

    /**
     * Hides the scope bar, drops the cached reference and pops the back stack down to the entry
     * named "msdict_search_fragment", inclusive. Calling it again is harmless because it returns
     * at once when no fragment is cached.
     */
    void clearSearchFragment()
    {
        if(searchFragment == null)
        {
            return;
        }

        searchFragment.setScopeBarVisible(false);
        searchFragment = null;

        FragmentManager fm = getSupportFragmentManager();
        // With an empty back stack there is nothing to pop, so only the drawer highlight and the
        // About-dialog state are refreshed.
        if(fm.getBackStackEntryCount() == 0)
        {
            resetNavigation();
            return;
        }

        // Synchronous pop, so the pane already shows the previous fragment when the method
        // returns.
        fm.popBackStackImmediate("msdict_search_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public boolean isActivityResumed()
    {
        return resumed;
    }

    /**
     * Resyncs the drawer highlight. On multi-pane layouts, an About fragment embedded in the pane
     * is removed by going back and is shown again as a dialog, the form showAboutDialog uses on
     * multi-pane.
     */
    void resetNavigation()
    {
        updateDrawerSelection();

        // On single-pane layouts the About screen stays embedded in the pane, so nothing is
        // changed there.
        if(DisplayUtils.isMultiPane(this))
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
            if(fragment instanceof AboutDictionaryFragment)
            {
                onBackPressed();
                showAboutDialog();
            }
        }
    }

    /**
     * Resets user data: clears the dictionary cache, history and bookmarks, persists the emptied
     * lists, then recreates the activity so every screen reloads from the cleared state.
     */
    public void reinitializeApp()
    {
        DictionaryManager.clearCache(this);
        SearchHistory searchHistory = SearchHistory.getInstance(this);
        searchHistory.clear();
        // Saved right after clearing so a restart does not bring the old history back.
        searchHistory.save(this);

        BookmarkUtils.getBookmarks(this).clear();
        BookmarkUtils.saveBookmarks(this);
        recreateActivity();
    }

    /**
     * Restarts the activity. Before Honeycomb there is no recreate(), so the fallback finishes
     * this instance and starts a new one with the same intent.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void recreateActivity()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            recreate();
        }
        else
        {
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * One-button notice that the download finished; the OK button only closes it.
     */
    public void showDownloadReadyDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppResources.Strings.message_download_ready_title);
        builder.setMessage(AppResources.Strings.message_download_ready_text);
        builder.setNeutralButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showTTTSettings()
    {
        replaceDetailsFragment(TTTSettingsFragment.newInstance());
    }

    /**
     * Opens the first base URL that some installed app accepts. Each failure is logged and the
     * next URL is tried; a null array or a list where every URL fails opens nothing.
     */
    void openFirstAvailableUrl()
    {
        String[] urls = DictionaryConstants.baseUrls;
        if(urls == null)
            return;

        for(String url : urls)
        {
            try
            {
                Intent goLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(goLink);
                return;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the relink dialog only when enabled bookmarks exist. A stale dialog with the same tag
     * is removed in the same transaction, and commitAllowingStateLoss lets this run even after
     * state was saved.
     */
    public void showFavoritesRelinkDialog()
    {
        if(BookmarkUtils.hasEnabledBookmarks(this))
        {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The dialog class's canonical name is the tag, so at most one instance is found and
            // replaced.
            Fragment prev = fm.findFragmentByTag(FavoritesRelinkDialog.class.getCanonicalName());

            if(prev != null)
                ft.remove(prev);

            relinkDialog = new FavoritesRelinkDialog();

            // Returns before commit while finishing, so neither the removal of the old dialog nor
            // the new one takes effect.
            if(isFinishing())
                return;

            try
            {
                ft.add(relinkDialog, FavoritesRelinkDialog.class.getCanonicalName());
                // Any IllegalStateException from the commit is swallowed, and the dialog is simply
                // not shown.
                ft.commitAllowingStateLoss();
            }
            catch(IllegalStateException e)
            {
                // ignore
            }
        }
    }

    public void searchEmpty()
    {
        searchFor(null);
    }

    /**
     * Asks whether to download the whole dictionary. Either button sets downloadDismissed; the
     * positive one starts the download and greys out the Settings download option when Settings is
     * in the pane. It returns true whether or not the dialog is shown to completion.
     */
    public boolean showDownloadPrompt()
    {
        // Remembers that the prompt was raised over an article pager.
        if(getDetailsFragment() instanceof ArticlePagerFragment)
            ArticlePopupManager.fromArticle = true;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Set for both buttons, so any choice counts as the user having answered the
                // prompt.
                ArticlePopupManager.downloadDismissed = true;
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    startOfflineDownload();
                    Fragment fragment = getDetailsFragment();
                    if(fragment instanceof SettingsFragment)
                        ((SettingsFragment) fragment).disableDownloadPreference();
                }
            }
        };
        Context ctxDlg = MSDictApp.wrapForDialog(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctxDlg);
        builder.setTitle(AppResources.Strings.title_download_whole_dict);
        View view = View.inflate(ctxDlg, AppResources.Layouts.download_prompt, null);
        builder.setView(view);

        builder.setNegativeButton(AppResources.Strings.btn_do_not_download, clickListener);
        builder.setPositiveButton(AppResources.Strings.btn_download, clickListener);
        downloadPromptDialog = builder.create();
        // Runs on every dismissal, including the cancel issued by cancelDownloadPrompt on pause,
        // so the checkbox choice is saved however the dialog closes.
        downloadPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Returns without saving when the field has already been cleared.
                if(downloadPromptDialog == null)
                {
                    return;
                }
                View view = downloadPromptDialog.findViewById(AppResources.ViewIds.check_box);
                if(((CheckBox) view).isChecked())
                {
                    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                    // Once stored, this key (spelled exactly as here) is how the "don't ask again"
                    // choice is persisted; readers must use the same spelling.
                    prefs.putBoolean("suppres-download-prompt", true);
                    prefs.commit();
                }

                downloadPromptDialog = null;
            }
        });
        downloadPromptDialog.show();
        return true;
    }

    /**
     * Offline, it shows the network error dialog and returns false. Online, the remote-config flag
     * chooses the in-app rate dialog or the store page, and the result tells whether something was
     * shown. Any exception or error also yields false.
     */
    public boolean handleRateAction()
    {
        try
        {
            if(NetworkUtils.isOnline(this))
            {
                // showRateDialog checks the same flag again, so both paths depend on one config
                // value.
                if(FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled"))
                    return showRateDialog();
                else
                {
                    return openMarketPage();
                }

            }
            else
            {
                // The null argument is passed through to ErrorDialogs unchanged.
                ErrorDialogs.showErrorDialog(this, null);
            }
            return false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        catch(Throwable e)
        {
            return false;
        }
    }

    public void showOfflineMode()
    {
        RelativeLayout offLine = (RelativeLayout) findViewById(AppResources.ViewIds.layoutToolbar).findViewById(AppResources.ViewIds.offlineMode);
        offLine.setVisibility(View.VISIBLE);
    }

    /**
     * The already-showing check is done before posting and again inside the posted task, because a
     * dialog may be added between the two. The commit tolerates saved state, and an
     * IllegalStateException only means the dialog is not shown.
     */
    public void showRemoveAdsFragment()
    {
        if(isDialogShowing() || isRemoveAdsShowing())
            return;

        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // This second check catches a purchase or remove-ads dialog added after the first
                // check but before this task ran.
                if(isDialogShowing() || isRemoveAdsShowing())
                    return;

                try
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(new RemoveAdsDialog(), RemoveAdsDialog.CLASS_NAME);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                catch(IllegalStateException e)
                {
                    // ignore
                }
            }
        });
    }

    public void clearToolbarMenu()
    {
        if(toolbar != null)
        {
            toolbar.getMenu().clear();
        }
    }

    @Override
    public void onGoPremiumClicked()
    {
        showPremiumDialog("Ad_Banner_Premium");
    }

    /**
     * Moves the share button above the banner: banner height plus 8 dp, or a fixed 80 dp without a
     * banner. For example, a 150 px banner at density 3 gives 150 + 24 = 174 px.
     */
    @Override
    public void onBannerSizeChanged()
    {
        int bottomMargin;
        if(adBanner != null)
        {
            // The height is read when the banner reports a size change, so the margin follows the
            // banner as it grows or shrinks.
            bottomMargin = adBanner.getHeight() + (int) DisplayUtils.dpToPx(8.0F);
        }
        else
        {
            bottomMargin = (int) DisplayUtils.dpToPx(80.0F);
        }

        setFabBottomMargin(bottomMargin);
    }

    /**
     * Collects the entries around the word whose "idx=" number matches idxWord. A binary search
     * over adapter positions finds the match, then text entries within 35 positions on either side
     * are gathered. It returns the index in words of the entry equal to idxWord, or -1 when
     * adapter or idxWord is null or no collected entry matches.
     */
    public int addNearbyWords(SearchResultsAdapter adapter, String idxWord, ArrayList<String> words)
    {
        int selectedArticle = -1;
        if(adapter == null || idxWord == null)
        {
            return selectedArticle;
        }

        // For example, "eng?idx=120" gives 120. If there is no "idx=" part, -1 is searched for
        // instead.
        int idx = parseIndex(idxWord);
        int first = 0;
        int last = adapter.getTotalPositions() - 1;
        int curIdx = binarySearchIndex(idx, adapter, first, last);

        // The window is at most 71 positions. When the search misses, curIdx is -1, so the window
        // becomes positions 0 to 34.
        first = Math.max(0, curIdx - 35);
        last = Math.min(adapter.getCount() - 1, curIdx + 35);
        for(int i = first; i <= last; i++)
        {
            int type = adapter.getItemViewType(i);
            // Only view type 0 counts as a word entry; items of other types in the window are
            // skipped.
            if(type == 0)
            {
                String word = (String) adapter.getItem(i);
                words.add(word);

                // The match is by full string equality with idxWord, not by index, so an entry
                // with the same index but different text is not selected.
                if(word.equals(idxWord))
                    selectedArticle = words.size() - 1;
            }
        }
        return selectedArticle;
    }

    @Override
    public void onAdRequested()
    {
        nativeAdLoaded = true;
        refreshBannerAndAds();
    }

    public void setToolbarRightMargin(int margin)
    {
        LinearLayout horizontalLayout = (LinearLayout) findViewById(AppResources.ViewIds.linearToolbarHorizontal);
        Toolbar.LayoutParams layoutParams = ((Toolbar.LayoutParams) horizontalLayout.getLayoutParams());
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, margin, layoutParams.bottomMargin);
    }

    /**
     * If the word belongs to another dictionary, DictionaryManager first runs its search and the
     * word is shown from the callback; otherwise it is shown at once.
     */
    public void openWordIfDownloaded(final int position, final String word)
    {

        if(DictionaryManager.getInstance(this).isOtherDictionary(word))
        {
            DictionaryManager.getInstance(this).searchWithCallback(this, word, new Runnable()
            {
                @Override
                public void run()
                {
                    showWordAt(position, word);
                }
            });
        }
        else
        {
            showWordAt(position, word);
        }
    }

    /**
     * Reports the download size in MiB and lets the user resume or stop the download service. For
     * example, 52,428,800 bytes is formatted as 50.0. The dialog cannot be cancelled, so one of
     * the two buttons must be chosen.
     */
    public void showDownloadWarning(final long dbSize)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppResources.Strings.message_download_warning_title);
        String messageText = getString(AppResources.Strings.message_download_warning_text);
        // Two divisions by 1024 turn bytes into MiB; the format pattern comes from the string
        // resource.
        builder.setMessage(String.format(messageText, dbSize / 1024.0 / 1024.0));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Explicit intent to DownloadService with the RESUME action; the negative button
                // sends STOP in the same way.
                Intent intent = new Intent("com.fenlerel.msdict.RESUME", null, MainActivity.this, DownloadService.class);
                startService(intent);

                Fragment fragment = MainActivity.this.getDetailsFragment();
                if(fragment instanceof SettingsFragment)
                    ((SettingsFragment)fragment).disableDownloadPreference();

            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent("com.fenlerel.msdict.STOP", null, MainActivity.this, DownloadService.class);
                startService(intent);
            }
        });

        // Back and outside taps are blocked so the service always receives RESUME or STOP.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Creates the interstitial manager on first use, with the first context passed in, and asks it
     * to load the next ad on every call.
     */
    public void loadInterstitial(Context context)
    {
        if(adHelper == null)
        {
            adHelper = new InterstitialAdManager(context);
        }
        adHelper.loadNextAd(context);
    }

    /**
     * Replaces any existing cache-index dialog with a new one carrying the optional dismiss
     * listener. It returns before commit while finishing, and a failed commit is ignored.
     */
    public void showCacheIndexDialog(DialogInterface.OnDismissListener dismissListener)
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = fm.findFragmentByTag(CacheIndexDialog.class.getCanonicalName());

        if(prev != null)
            ft.remove(prev);

        listenerDialog = new CacheIndexDialog();
        if(dismissListener != null)
            listenerDialog.setDismissListener(dismissListener);

        // When finishing, the pending removal of the old dialog is not committed either.
        if(isFinishing())
            return;

        try
        {
            ft.add(listenerDialog, CacheIndexDialog.class.getCanonicalName());
            ft.commitAllowingStateLoss();
        }
        catch(IllegalStateException e)
        {
            // ignore
        }
    }

    public void showFragment(Fragment fragment)
    {
        showRecentFragment(fragment, -1);
    }

    /**
     * Pushes the recent-history list with the given position in its "position" argument, under
     * back-stack name "Recent". It uses commit(), so it must be called before the activity state
     * is saved.
     */
    public void showRecentFragment(Fragment fragment, int selectedPosition)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        RecentHistoryFragment historyFragment = new RecentHistoryFragment();
        Bundle data = new Bundle();
        data.putInt("position", selectedPosition);
        historyFragment.setArguments(data);

        replaceFragment(fragmentTransaction, AppResources.ViewIds.details_pane, historyFragment);
        fragmentTransaction.addToBackStack("Recent");

        // commit() is asynchronous; the pane changes when the transaction runs.
        fragmentTransaction.commit();
    }

    /**
     * External schemes open in another app. A link starting with "msdict:" has that prefix
     * stripped, and the rest goes through the in-app handlers.
     */
    @Override
    public void openLink(Fragment from, String href)
    {
        DictUri srcUri = DictUri.parse(href);

        // A link without a scheme skips straight to the in-app handlers.
        if(srcUri.getScheme() != null)
        {
            if(!srcUri.getScheme().equalsIgnoreCase("msdict"))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(srcUri.toString()));
                try
                {
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }
                return;
            }

            href = href.substring(7);
            srcUri = DictUri.parse(href);
        }

        // Handlers run in this order and the first that returns true ends the call; premium gating
        // comes first, so locked dictionaries are never opened.
        if(checkPremiumDictionary(href, "Article_Popup") || handleTocLink(href, srcUri) || handleBookmarkLink(href) || showArticleLookup(from, href))
            return;

        showArticle(href);
    }

    public void replaceFragment(FragmentTransaction fragmentTransaction, int detailsPane, Fragment fragment)
    {
        replaceFragmentWithTag(fragmentTransaction, detailsPane, fragment, null);
    }

    /**
     * Removes the fragment now in the container and replaces it, optionally with a tag. The
     * transaction is not committed here; callers add any back-stack entry and commit.
     */
    public void replaceFragmentWithTag(FragmentTransaction fragmentTransaction, int detailsPane, Fragment fragment, String tag)
    {

        Fragment replacedFragment = getSupportFragmentManager().findFragmentById(detailsPane);

        // The explicit remove comes before replace so the old fragment is taken out even when it
        // was added without this container.
        if(replacedFragment != null)
            fragmentTransaction.remove(replacedFragment);

        if(tag == null)
            fragmentTransaction.replace(detailsPane, fragment);
        else
            fragmentTransaction.replace(detailsPane, fragment, tag);

        // Runs before the caller commits, so it still sees the outgoing fragment; the back-stack
        // listener resyncs once the change is applied.
        updateDrawerSelection();
    }

    public void setDictionaryListener(DictionaryManager.Listener listener)
    {
        this.dictionaryListener = listener;
    }

    /**
     * Prepares the search field: makes it visible, links it to this activity, sets hint and
     * language, and installs the query, close and camera listeners. onStart calls it again because
     * onStop removes the query listener.
     */
    protected void configureSearchView(SearchView searchView)
    {
        if(searchView == null)
            return;

        searchView.setVisibility(View.VISIBLE);
        searchView.setSearchActivity(this);
        searchView.setImeOptions(EditorInfo.IME_ACTION_NONE);
        searchView.setQueryHint(getString(AppResources.Strings.search_field_hint));
        // Defaults to the first dictionary's file; with no dictionaries it stays null and null is
        // passed to setLanguage.
        if(searchLanguage == null)
        {
            DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
            DictionaryInfo[] dictionaries = dictionaryManager.getDictionaries();
            if(dictionaries != null && dictionaries.length > 0)
            {
                searchLanguage = dictionaries[0].getFile();
            }
        }
        searchView.setLanguage(searchLanguage);
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                return false;
            }
        });

        // Typing searches only when the pane shows search results, or shows the home screen with
        // non-empty text (which opens the results screen), and only when the text differs from
        // lastQuery.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String query)
            {
                Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
                boolean showSearch = fragment instanceof SearchResultsFragment;
                boolean goBack = query.length() > 0 && fragment instanceof HomeFragment;
                boolean queryChanged = !TextUtils.equals(lastQuery, query);

                lastQuery = query;

                // Reads as (!showSearch && !goBack) || !queryChanged. For example, typing "a" on
                // the home screen gives goBack true and queryChanged true, so searchText("a")
                // pushes the results fragment.
                if(!showSearch && !goBack || !queryChanged)
                    return false;

                searchText(query);
                // Kept so setQueryRunnable can restore this text later.
                pendingQuery = query;
                return true;
            }
        });

        searchView.setOnCameraClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The display width is passed as the "width" extra to the OCR capture activity.
                Point displaySize = DisplayUtils.getDisplaySize(MainActivity.this);
                Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                intent.putExtra("width", displaySize.x);
                startActivity(intent);
            }
        });
    }

    /**
     * Clears nativeAdLoaded, refreshes ads and lifts the share button above the native ad by its
     * dimension height plus 8 dp.
     */
    @Override
    public void onAdLoaded(Object ad, String placement)
    {
        nativeAdLoaded = false;
        refreshBannerAndAds();

        int nativeAdHeight = (int) getResources().getDimension(AppResources.Dimens.article_native_ad_height);
        setFabBottomMargin(nativeAdHeight + (int) DisplayUtils.dpToPx(8.0F));
    }

    /**
     * After the base handling it shows any popup ArticlePopupManager chooses for the current
     * intent action, tagged "On_Startup", unless the activity is finishing.
     */
    @Override
    public void onActionReady(String url)
    {
        super.onActionReady(url);
        if(isFinishing())
            return;

        handleDialogAction(ArticlePopupManager.onArticleTrigger(this, getIntent().getAction()), "On_Startup");
    }

    /**
     * Closes any open help dialog, then posts a new one for the term and action. autoShow is true
     * when TapToTranslateHelpDialog.shouldShowHelp returns false.
     */
    public void showLookupHelp(final String term, final String action)
    {

        dismissHelpFragment();

        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // Read inside the posted task, so it uses the preference value current when the
                // dialog is created.
                boolean autoShow = !TapToTranslateHelpDialog.shouldShowHelp(MainActivity.this);

                ft.add(TapToTranslateHelpDialog.newInstance(term, action, autoShow), TapToTranslateHelpDialog.TAG);
                ft.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Opens an article pager around phrase in the given dictionary. It binary-searches the
     * unfiltered list, collects text entries within 35 positions, and selects the one whose item
     * id equals the found position. If the phrase is not found, the pager holds only selection.
     */
    public void showSearchResult(String phrase, String dictionary, String selection)
    {

        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setQuery(dictionary);
        adapter.applyFilterText("");

        ArrayList<String> words = new ArrayList<String>();

        int idx = 0;
        int selectedArticle = 0;
        SearchResultsAdapter.QueryState queryState = adapter.getQueryState();
        int last = adapter.getCount() - 1;
        int first = 0;
        // The search compares phrase with the URI-encoded entry text, so phrase is expected in
        // encoded form.
        int curIdx = binarySearchWord(phrase, queryState, first, last);

        if(curIdx != -1)
        {
            // idx starts at 0, so it ends equal to curIdx.
            idx += curIdx;
            first = Math.max(0, curIdx - 35);
            last = Math.min(adapter.getCount() - 1, curIdx + 35);
            for(int i = first; i <= last; i++)
            {
                int type = adapter.getItemViewType(i);
                if(type == 0)
                {
                    String word = (String) adapter.getItem(i);
                    words.add(word);

                    // For example, curIdx 100 with item ids equal to positions gives a window of
                    // 65 to 135, and the entry at position 100 becomes selectedArticle.
                    if(adapter.getItemId(i) == idx)
                        selectedArticle = words.size() - 1;
                }
            }
        }
        else
        {
            // selectedArticle stays 0, pointing at this single entry.
            words.add(selection);
        }

        replaceDetailsFragment(ArticlePagerFragment.newInstance(words, selectedArticle));
    }

    /**
     * Stores a non-empty selection, with unsupported spans removed, as pendingQuery. When the text
     * is marked selected, it is also written into the search field via a post on the main view.
     */
    @Override
    public void onResult(String selection, String clipboardContent, boolean isSelected)
    {
        if(selection != null && selection.length() > 0)
        {
            pendingQuery = SpanFormatter.stripUnsupported(selection);
            if(isSelected)
            {
                View mainView = findViewById(AppResources.ViewIds.main_view);
                if(mainView != null)
                {
                    // Posting waits until the current event finishes; if main_view is missing, the
                    // text stays only in pendingQuery.
                    mainView.post(setQueryRunnable);
                }
            }
        }
    }

    /**
     * When emptySelection is true, the whole back stack is unwound and the search field is
     * reconfigured first. Then the text is placed without submitting, and the field takes focus.
     * The search view must exist in the layout.
     */
    public void setSearchQuery(String selection, boolean emptySelection)
    {
        if(emptySelection)
        {
            popAllBackStack();
            setupSearchView();
        }

        getSearchView().setQuery(selection, false);
        getSearchView().requestFocus();
    }

    @Override
    public void onWordListReady(ArrayList<String> favorites)
    {
        dismissPaymentMethodFragment();
        super.onWordListReady(favorites);
    }

    @Override
    public void onWordSelected(ArrayList<String> words, int selectedArticle)
    {
        replaceDetailsFragment(ArticlePagerFragment.newInstance(words, selectedArticle));
    }

    /**
     * Marks the predefined key as checked so checkPredefinedKey never starts another check. On
     * activation it enables premium, reinitialises when dictionaries have updates, recreates the
     * activity and closes any purchase dialog. Without activation and with no trial days left, the
     * activity finishes. onDataRefresh runs in every case.
     */
    @Override
    public void onPredefinedKeyChecked(boolean activated)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // commit() writes synchronously, so the flag is stored before the recreate or finish
        // below.
        editor.putBoolean("predefined-key-checked", true);
        editor.commit();

        refreshBannerAndAds();
        // recreateActivity also runs after reinitializeApp, which itself recreates.
        if(activated)
        {
            MSDictApp.setPremium(true, this);
            if(DictionaryManager.getInstance(this).hasUpdates())
                reinitializeApp();
            recreateActivity();
            dismissCurrentDialog();
        }
        else
        {
            // Zero or negative trial days mean the trial has ended.
            if(RegistrationManager.getInstance(this).getTrialDays() <= 0)
            {
                ArticlePopupManager.active = false;
                finish();
            }
        }
        onDataRefresh();
    }

    /**
     * Starts an asynchronous predefined-key check and returns true only when one was started. It
     * returns false, without checking, when the manager is null, the store is closed, the app is
     * already activated or a check was done before. A missing key is recorded as checked for good,
     * while a key that may not be activated yet leaves the flag unset so a later call retries.
     */
    boolean checkPredefinedKey(final DictionaryManager dictionaries)
    {
        if(dictionaries == null)
            return false;

        if(!dictionaries.isStoreOpen())
            return false;

        refreshState();

        AppConfig config = AppConfig.getInstance();

        if(config.isActivated())
            return false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set by this method or by onPredefinedKeyChecked.
        if(prefs.getBoolean("predefined-key-checked", false))
            return false;

        String activationKey = config.getPredefinedKey();

        // There is no key to check, so the flag is stored and later calls return early.
        if(activationKey == null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("predefined-key-checked", true);
            editor.commit();
        }
        else if(AdPermissions.isActivationAllowed(this))
        {
            // The result arrives in onPredefinedKeyChecked.
            new PredefinedKeyChecker(this).check(activationKey);
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldRefresh(TextViewerFragment fragment)
    {
        return false;
    }

    @Override
    public Activity getHostActivity()
    {
        return this;
    }

    /**
     * Opens a pager centred on position curIdx of the dictionary's unfiltered list. It collects
     * text entries within 35 positions and selects the one whose item id equals curIdx. For
     * example, curIdx 10 gives the window 0 to 45.
     */
    public void showWordAt(int curIdx, String dictionary)
    {
        SearchResultsAdapter adapter = new SearchResultsAdapter();
        adapter.setQuery(dictionary);
        adapter.applyFilterText("");

        ArrayList<String> words = new ArrayList<String>();

        int selectedArticle = 0;
        int first = Math.max(0, curIdx - 35);
        int last = Math.min(adapter.getCount() - 1, curIdx + 35);
        for(int i = first; i <= last; i++)
        {
            int type = adapter.getItemViewType(i);
            if(type == 0)
            {
                String word = (String) adapter.getItem(i);
                words.add(word);

                // If no entry in the window has that id, selectedArticle stays 0.
                if(adapter.getItemId(i) == curIdx)
                    selectedArticle = words.size() - 1;
            }
        }

        replaceDetailsFragment(ArticlePagerFragment.newInstance(words, selectedArticle));
    }

    /**
     * Pushes the word-of-day screen for the given time.
     */
    public void showWordOfDay(long timeInMillis)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        WordOfDayFragment wordOfDayFragment = WordOfDayFragment.newInstance(timeInMillis);
        replaceFragment(fragmentTransaction, AppResources.ViewIds.details_pane, wordOfDayFragment);
        fragmentTransaction.addToBackStack(WordOfDayFragment.class.getCanonicalName());
        // Allows state loss because this is also reached from notification intents, which can
        // arrive after state was saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onArticleChanged(String article)
    {
        super.onArticleChanged(article);

        DictionaryManager manager = DictionaryManager.getInstance(this);
        if(manager.hasDictionaries() && manager.hasUpdates())
            reinitializeApp();
    }

    /**
     * Reuses the results fragment already in the pane, or pushes a new one tagged
     * "msdict_search_fragment" with the search view's left offset. Either way it makes the
     * fragment visible, shows its scope bar and sets the text. With forceUpdate, it also focuses
     * the field and toggles the keyboard on the next pass.
     */
    public void showSearchFragment(String query, boolean forceUpdate)
    {
        FragmentManager fm = getSupportFragmentManager();

        // Uses the searchView field, so this requires setupViews to have run.
        int left = searchView.getLeft();
        Fragment fragment = fm.findFragmentById(AppResources.ViewIds.details_pane);
        // Reusing the fragment already in the pane avoids pushing a second results entry each time
        // a character is typed.
        if(fragment instanceof SearchResultsFragment)
        {
            searchFragment = (SearchResultsFragment) fragment;
        }
        else
        {
            searchFragment = SearchResultsFragment.newInstance(query, left);
            FragmentTransaction ft = fm.beginTransaction();
            replaceFragmentWithTag(ft, AppResources.ViewIds.details_pane, searchFragment, "msdict_search_fragment");
            ft.addToBackStack(SearchResultsFragment.class.getCanonicalName());
            ft.commitAllowingStateLoss();
        }

        // A separate transaction makes sure a hidden fragment becomes visible again.
        fm.beginTransaction().show(searchFragment).commitAllowingStateLoss();
        searchFragment.setScopeBarVisible(true);
        searchFragment.setSearchText(query);

        // Posted so focus and keyboard are requested after the transactions above are queued.
        if(forceUpdate)
        {
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    getSearchView().requestFocus();
                    toggleKeyboard();
                }
            });
        }
    }

    @Override
    public void onWordsSelected(ArrayList<String> words, int index)
    {
        replaceDetailsFragment(ArticlePagerFragment.newInstance(words, index));
    }

    /**
     * Returns false until loadInterstitial has created the manager.
     */
    public boolean showInterstitial(Context context)
    {
        return adHelper != null ? adHelper.showInterstitial(context) : false;
    }

    @Override
    public void onLoadStartCallback()
    {
        refreshBannerAndAds();
        setupOfflineSwitch();
        if(dictionaryListener != null)
            dictionaryListener.onLoadEnd();
    }

    /**
     * Resolves the main popup type and handles it with the "Article_Popup" tag.
     */
    @Override
    public void openArticlePopup(String selection)
    {
        handleDialogResult(ArticlePopupManager.resolveMainPopup(this), "Article_Popup");
    }

    @Override
    protected void onStartupCheck(boolean isAppInstall)
    {
        if(!isFinishing())
            handleDialogAction(ArticlePopupManager.onDictOpenTrigger(this, getIntent().getAction()), "On_Startup");

        super.onStartupCheck(isAppInstall);
    }

    /**
     * A touch-down outside the focused text field clears its focus and hides the keyboard; the
     * event is then dispatched normally either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            View v = getCurrentFocus();
            if(v instanceof EditText)
            {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw screen coordinates are compared with the field's global visible rectangle,
                // so both use screen space.
                if(!outRect.contains((int) ev.getRawX(), (int) ev.getRawY()))
                {
                    v.clearFocus();
                    InputMethodManager input = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                    input.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDismissRequested()
    {
        dismissCurrentDialog();
    }

    public void searchText(String term)
    {
        showSearchFragment(term, false);
    }

    public void setDrawerIndicator(boolean visible)
    {
        drawerToggle.setDrawerIndicatorEnabled(visible);
    }

    @Override
    protected void dismissRemoveAdsFragment()
    {
        dismissDialog(getRemoveAdsFragment());
    }

    public void showSingleWordResult(String word)
    {
        ArrayList<String> words = new ArrayList<String>();
        words.add(word);

        replaceDetailsFragment(ArticlePagerFragment.newInstance(words, 0));
    }

    public void showEmptySearch(boolean forceUpdate)
    {
        showSearchFragment("", forceUpdate);
    }

    /**
     * Runs only while resumed. It rebuilds the drawer, refreshes ads, lets a registration-aware
     * pane fragment finish, and may raise the download prompt.
     */
    @Override
    protected void onDataRefresh()
    {
        if(isActivityResumed())
        {
            drawerList.setAdapter(new DrawerAdapter(this));

            refreshBannerAndAds();

            Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
            if(fragment instanceof RegistrationManager.RegistrationCallback)
            {
                RegistrationManager.RegistrationCallback callback = (RegistrationManager.RegistrationCallback) fragment;
                callback.onDone();
            }

            // True for the American Heritage Plus configuration when premium has not been bought;
            // such users are not prompted.
            boolean premiumPlus = MSDictApp.isAmericanHeritagePlus(this) && !BillingManager.checkPremium(this);

            // Registered or subscribed users are prompted unless premiumPlus is true or the
            // dictionary is WordNet, and only when ArticlePopupManager allows the download prompt.
            if((MSDictApp.isRegisteredUser(this) || MSDictApp.isSubscribedUser(this)) && !premiumPlus &&
                    !MSDictApp.isWordNet(this) && ArticlePopupManager.shouldShowDownload(this))
            {
                showDownloadPrompt();
                dismissCurrentDialog();
            }
        }
    }

    public void setSearchLanguage(String language)
    {
        searchLanguage = language;
        if(searchView != null)
        {
            searchView.setLanguage(language);
        }
    }

    public void setToolbarTitleVisible(boolean visible)
    {
        TextView dictTitle = (TextView) findViewById(AppResources.ViewIds.toolbar_title);
        if(dictTitle != null)
        {
            dictTitle.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDrawerRefresh()
    {
        // Assumes the adapter is the DrawerAdapter set in onResume or onDataRefresh.
        DrawerAdapter adapter = (DrawerAdapter) drawerList.getAdapter();
        adapter.reload();
    }

    /**
     * Shows the purchase screen for the configured in-app type, tagging where it came from with
     * action. It bails out when an offer or purchase dialog is already showing, both before
     * posting and inside the post. For example, "On_Startup" with type "one-time" shows
     * BuyScreenFragment, while "Drawer_Menu" shows BuyFragment.
     */
    public void showPremiumDialog(final String action)
    {
        if(isOfferShowing() || isDialogShowing())
        {
            return;
        }

        dismissCurrentDialog();

        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Repeated inside the post because a dialog may have been added in between.
                if(isOfferShowing() || isDialogShowing())
                {
                    return;
                }

                // isDestroyed exists from API 17, hence the version check before calling it.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && isDestroyed())
                {
                    return;
                }

                // Unknown or uninitialised types fall back to BuyFragment, with the unknown type
                // logged.
                String inAppType = InAppConfig.getInAppType(MainActivity.this);
                switch(inAppType)
                {
                    case "one-time":
                        // Both one-time variants share BuyFragment.TAG, so getDialogFragment finds
                        // either by that tag.
                        if(isStandaloneScreen(action))
                        {
                            addFragmentWithArgs(new BuyScreenFragment(), BuyFragment.TAG, action);
                        }
                        else
                        {
                            addFragmentWithArgs(new BuyFragment(), BuyFragment.TAG, action);
                        }
                        break;

                    case "subscription":
                        addFragmentWithArgs(new SubscriptionFragment(), SubscriptionFragment.TAG, action);
                        break;

                    case "subscription-triple":
                        addFragmentWithArgs(new SubscriptionTripleFragment(), SubscriptionTripleFragment.TAG, action);
                        break;

                    case "not-initialized":
                        addFragmentWithArgs(new BuyFragment(), BuyFragment.TAG, action);
                        break;

                    default:
                        Log.e("MSDict:", "Unknown inapp type: " + inAppType);
                        addFragmentWithArgs(new BuyFragment(), BuyFragment.TAG, action);
                        break;
                }
            }
        });
    }

    public void searchFor(String term)
    {
        showLookupHelp(term, "search");
    }

    /**
     * Closes any previous offer dialog and posts a new one for pkg, unless a purchase dialog is
     * showing.
     */
    public void showOfferApp(final String pkg)
    {
        if(isDialogShowing())
        {
            return;
        }

        dismissOfferFragment();

        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(isDialogShowing())
                {
                    return;
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(OfferAppDialog.createForApp(pkg), OfferAppDialog.CLASS_NAME);
                fragmentTransaction.commitAllowingStateLoss();
            }
        });

        // Logged at call time, even if the posted task later skips showing the dialog.
        AnalyticsLogger.logSimpleEvent(this, "Offer_App_" + pkg);
    }

    /**
     * Request code 4101 sends the result to handlePurchaseResult in onActivityResult.
     */
    @Override
    public void openCardPayment()
    {
        Intent intent = new Intent(MainActivity.this, PayWithCardWebActivity.class);
        intent.putExtra("show_progress_bar", true);
        intent.putExtra("show_error_on_warning", false);
        startActivityForResult(intent, 4101);
    }

    /**
     * After the base handling, it forwards to a resume-aware pane fragment, replays any pending
     * intent, shows a startup popup, and on a licence change reloads the dictionary listener and
     * ads.
     */
    @Override
    public void onResumeTask()
    {
        super.onResumeTask();

        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
        if(fragment instanceof MSDictApp.ResumeListener)
            ((MSDictApp.ResumeListener) fragment).onResumeTask();

        // handlePendingIntent replays getIntent() only while pendingIntent is true.
        handlePendingIntent();

        if(!isFinishing())
            handleDialogAction(ArticlePopupManager.onSearchTrigger(this, getIntent().getAction()), "On_Startup");

        // A licence change can switch ads on or off, so the listener is notified and ads are
        // refreshed.
        if(AdPermissions.hasLicenseChanged(this))
        {
            if(dictionaryListener != null)
                dictionaryListener.onLoadEnd();

            refreshBannerAndAds();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActionModeStarted(ActionMode mode)
    {
        actionMode = mode;
        super.onActionModeStarted(mode);
    }

    /**
     * 4101 is card payment. 4201 is the bulk-notification screen, whose result is not handled
     * further. Any other code dismisses the purchase dialog and goes to the billing helper; an
     * exception there counts as not handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The same code is used by openCardPayment.
        if(requestCode == 4101)
        {
            handlePurchaseResult(resultCode, data);
        }
        else if(requestCode != 4201)
        {
            boolean handled = false;
            try
            {
                dismissCurrentDialog();
                // Dismissing first means a purchase dialog is not left open over the billing
                // result.
                handled = BillingManager.getIabHelper().handleActivityResult(requestCode, resultCode, data);
            }
            catch(Exception e)
            {
                // ignore
            }
            if(!handled)
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Every pager attached to this activity reports title changes back here.
     */
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        if(fragment instanceof ArticlePagerFragment)
            ((ArticlePagerFragment) fragment).setAdListener((ArticlePagerFragment.OnTitleChangeListener) this);
    }

    /**
     * Back is handled in this order: close an open drawer, go back inside the article's own
     * history, and otherwise pop the back stack. Any IllegalStateException, as thrown by popping
     * after state is saved, is logged and the press is dropped.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            // If drawer is open then close drawer
            if(drawerLayout.isDrawerOpen(Gravity.START))
            {
                drawerLayout.closeDrawers();
                return;
            }

            Class<ArticleFragment> articleClass = ArticleFragment.class;
            FragmentManager fragmentManager = getSupportFragmentManager();

            Fragment curFragment = fragmentManager.findFragmentById(AppResources.ViewIds.details_pane);
            // An article with internal history consumes the press without popping the fragment.
            if(articleClass.isInstance(curFragment))
            {
                ArticleFragment article = (ArticleFragment) curFragment;
                if(article.canGoBack())
                {
                    article.goBack();
                    return;
                }
            }

            // At the end of pop back stack -> clear search
            if(fragmentManager.getBackStackEntryCount() == 1 && !DisplayUtils.isMultiPane(this))
            {
                // On single pane, the last pop returns to the root, so the search text is cleared
                // first.
                clearSearchQuery();
            }
            super.onBackPressed();
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Refuses to turn offline mode on while a download runs (toast), when premium is bought but
     * the dictionary is not downloaded (download prompt), or when premium is not bought (purchase
     * dialog). Each refusal forces the switch off. The switch's final state is then saved as
     * "offline_switch".
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
        // setChecked(false) below calls this listener again when the state actually changes, so
        // these branches can run a second time with isChecked false.
        if(DownloadService.isDownloading())
        {
            buttonView.setChecked(false);
            Toast toast = Toast.makeText(this, "The database is currently downloading!", Toast.LENGTH_LONG);
            toast.show();
        }
        else if(BillingManager.checkPremium(this) && !isDictionaryDownloaded(this))
        {
            buttonView.setChecked(false);
            showDownloadPrompt();
        }
        else if(!BillingManager.checkPremium(this))
        {
            buttonView.setChecked(false);
            showPremiumDialog("Offline_Mode");
        }

        // Saves the value after any forced change, so the preference matches the switch.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("offline_switch", buttonView.isChecked());
        editor.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        drawerToggle.onConfigurationChanged(config);
    }

    /**
     * Returns false as soon as any listed dictionary's key is still a store entry. An empty or
     * null list returns true.
     */
    public static boolean isDictionaryDownloaded(Context context)
    {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
        DictionaryInfo[] entries = dictionaryManager.getDictionaries();
        for(int i = 0; (entries != null) && (i < entries.length); i++)
        {
            if(dictionaryManager.isStoreEntry(entries[i].getKey()))
                return false;
        }
        return true;
    }

    /**
     * Without a target screen, this shows the purchase dialog. Otherwise it opens the
     * bulk-notification screen with request code 4201 and replaces the intent so it is not handled
     * again.
     */
    private void handleBulkNotification(Intent intent)
    {
        String targetScreen = intent.getStringExtra("bulk_notification_target_screen");
        if(TextUtils.isEmpty(targetScreen))
        {
            showPremiumDialog("Notification_Bulk");
            return;
        }
        Intent intent2 = new Intent(this, BulkNotificationActivity.class);
        intent2.putExtra("bulk_notification_target_screen", targetScreen);
        // onActivityResult does not pass code 4201 on to billing.
        startActivityForResult(intent2, 4201);

        clearIntent();
    }

    private void showFavorites(Fragment fragment)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        BookmarksFragment bookmarksFragment = new BookmarksFragment();

        replaceFragment(fragmentTransaction, AppResources.ViewIds.details_pane, bookmarksFragment);
        fragmentTransaction.addToBackStack("Favorites");
        fragmentTransaction.commit();
    }

    /**
     * Returns true only when Play services report SUCCESS. For an update required, or services
     * missing or disabled, it also shows the system error dialog (request code 1) when the app is
     * in the foreground and context is an Activity. Every other case returns false.
     */
    public static boolean checkPlayServices(Context context)
    {
        if(context != null)
        {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if(resultCode == ConnectionResult.SUCCESS)
            {
                return true;
            }
            else if(resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                    resultCode == ConnectionResult.SERVICE_MISSING ||
                    resultCode == ConnectionResult.SERVICE_DISABLED)
            {
                // A dialog needs an Activity window, and raising one while in the background is
                // avoided.
                if(MSDictApp.isAppInForeground() && context instanceof Activity)
                {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context, 1);
                    if(dialog != null)
                        dialog.show();
                }
            }
        }

        return false;
    }

    private void dismissCurrentDialog()
    {
        dismissDialog(getDialogFragment());
    }

    /**
     * Dismisses only a fragment that is added. dismissAllowingStateLoss works after state was
     * saved, and any IllegalStateException is logged instead of thrown.
     */
    private void dismissDialog(DialogFragment fragment)
    {
        if(fragment != null && fragment.isAdded())
        {
            try
            {
                fragment.dismissAllowingStateLoss();
            }
            catch(IllegalStateException e)
            {
                Log.e("MSDict", "Unable to hide dialogFragment " + fragment.toString() + " Error message: " + e.getMessage());
            }
        }
    }

    /**
     * No ads over Settings or the tap-to-translate settings screen. Over About, ads depend on the
     * multi-pane resource; over an article pager, on nativeAdLoaded. Any other fragment, including
     * none, shows ads.
     */
    private boolean shouldShowAds(Fragment fragment)
    {
        return !(fragment instanceof SettingsFragment) &&
                !(fragment instanceof TTTSettingsFragment) ?
                (fragment instanceof AboutDictionaryFragment ? isMultiPaneLayout() :
                        fragment instanceof ArticlePagerFragment ? nativeAdLoaded : true) : false;
    }

    private Fragment getDetailsFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.findFragmentById(AppResources.ViewIds.details_pane);
    }

    private Fragment findFragmentWithTag(String tag)
    {
        FragmentManager manager = getSupportFragmentManager();
        return manager != null ? manager.findFragmentByTag(tag) : null;
    }

    /**
     * Adds fragment without a container under tag, with action stored as "comes-from". Commit
     * allows state loss, so this can run from posted tasks after state was saved.
     */
    private void addFragmentWithArgs(Fragment fragment, String tag, String action)
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Bundle data = new Bundle();
        data.putString("comes-from", action);
        fragment.setArguments(data);
        ft.add(fragment, tag);
        ft.commitAllowingStateLoss();
    }

    /**
     * Finds the open purchase dialog for the configured tag, or null if it is absent or the tag is
     * unknown.
     */
    private DialogFragment getDialogFragment()
    {
        DialogFragment dialog = null;
        String purchaseType = InAppConfig.getDialogTag(this);
        // The BuyFragment tag is shared by BuyFragment and BuyScreenFragment, so both classes are
        // checked.
        if(purchaseType.equals(BuyFragment.TAG))
        {
            Fragment fragment = findFragmentWithTag(purchaseType);
            if(fragment instanceof BuyFragment)
            {
                dialog = (BuyFragment) fragment;
            }
            else if(fragment instanceof BuyScreenFragment)
            {
                dialog = (BuyScreenFragment) fragment;
            }
        }
        else if(purchaseType.equals(SubscriptionTripleFragment.TAG))
        {
            // These casts assume the fragment under the subscription tags is of that class; a
            // missing fragment gives null.
            dialog = (SubscriptionTripleFragment) findFragmentWithTag(purchaseType);
        }
        else if(purchaseType.equals(SubscriptionFragment.TAG))
        {
            dialog = (SubscriptionFragment) findFragmentWithTag(purchaseType);
        }
        return dialog;
    }

    private TapToTranslateHelpDialog getHelpFragment()
    {
        return (TapToTranslateHelpDialog) findFragmentWithTag(TapToTranslateHelpDialog.TAG);
    }

    private OfferAppDialog getOfferAppFragment()
    {
        return (OfferAppDialog) findFragmentWithTag(OfferAppDialog.CLASS_NAME);
    }

    private PaymentMethodDialog getPaymentMethodFragment()
    {
        return (PaymentMethodDialog) findFragmentWithTag(PaymentMethodDialog.CLASS_NAME);
    }

    private RemoveAdsDialog getRemoveAdsFragment()
    {
        return (RemoveAdsDialog) findFragmentWithTag(RemoveAdsDialog.CLASS_NAME);
    }

    private void dismissHelpFragment()
    {
        dismissDialog(getHelpFragment());
    }

    private void dismissOfferFragment()
    {
        dismissDialog(getOfferAppFragment());
    }

    private void dismissPaymentMethodFragment()
    {
        dismissDialog(getPaymentMethodFragment());
    }

    /**
     * Reads the layout's multi_pane_layout boolean resource. Other methods use
     * DisplayUtils.isMultiPane instead.
     */
    private boolean isMultiPaneLayout()
    {
        return getResources().getBoolean(AppResources.Bools.multi_pane_layout);
    }

    private boolean isDialogShowing()
    {
        return isFragmentShowing(InAppConfig.getDialogTag(this));
    }

    private boolean isOfferShowing()
    {
        return isFragmentShowing(OfferAppDialog.CLASS_NAME);
    }

    private boolean isRemoveAdsShowing()
    {
        return isFragmentShowing(RemoveAdsDialog.CLASS_NAME);
    }

    /**
     * Replaces the intent with a no-op action so a handled notification is not repeated when
     * onResumeTask reads getIntent() or handlePendingIntent replays it.
     */
    private void clearIntent()
    {
        Intent cleared = new Intent();
        cleared.setAction("com.fenlerel.msdict.intent.action.NOTHING");
        setIntent(cleared);
    }

    /**
     * SHOW_FORCED with HIDE_IMPLICIT_ONLY toggles the keyboard; it shows when hidden and hides it
     * when it is already shown.
     */
    private void toggleKeyboard()
    {
        ((InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE)).
                toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The receiver object is kept, so the next registerDownloadReceiver reuses it.
     */
    private void unregisterDownloadReceiver()
    {
        if(downloadReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    /**
     * Replays getIntent() only if it is still marked pending.
     */
    private void handlePendingIntent()
    {
        refreshState();

        if(pendingIntent)
        {
            onNewIntent(getIntent());
        }
    }

    /**
     * Acts only when the store is not open, the current intent is ACTION_SEARCH and activation is
     * not allowed. In that case it fills the field with the query extra, submitting it, and shows
     * the error dialog.
     */
    private void handleSearchIntent()
    {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
        if(dictionaryManager.isStoreOpen())
            return;

        Intent intent = getIntent();
        String action = intent.getAction();
        if(!Intent.ACTION_SEARCH.equals(action))
            return;

        // When activation is allowed, nothing happens here.
        if(!AdPermissions.isActivationAllowed(this))
        {
            SearchView searchView = getSearchView();
            if(searchView != null)
            {
                searchView.setQuery(intent.getStringExtra("query"), true);
                ErrorDialogs.showErrorDialog(this, null);
            }
        }
    }

    /**
     * Reattaches or detaches the banner listeners and loads or hides banners using shouldShowAds.
     * It also passes ad state to an ad-aware fragment, wires a pager as native-ad listener, and
     * sets whether search results may contain ads. Every call also triggers an interstitial load.
     */
    private void refreshBannerAndAds()
    {
        Fragment fragment = getDetailsFragment();
        if(adBanner != null)
        {
            if(shouldShowAds(fragment))
            {
                adBanner.setOnGoPremiumListener(this);
                adBanner.setBannerSizeChangedListener(this);
                adBanner.loadBanners(this);
            }
            else
            {
                adBanner.setOnGoPremiumListener(null);
                adBanner.setBannerSizeChangedListener(null);
                adBanner.hideAds();
            }
        }

        // The fragment receives both nativeAdLoaded and whether ads are allowed at all.
        if(fragment instanceof BaseAdFragment)
        {
            BaseAdFragment baseFragment = (BaseAdFragment) fragment;
            baseFragment.updateBanner(nativeAdLoaded, AdManager.canShowAds(this));
        }

        Fragment currentFragment = getDetailsFragment();
        if(currentFragment instanceof ArticlePagerFragment)
        {
            ((ArticlePagerFragment) currentFragment).setAdListener((SmartNativeAd.SmartNativeAdListener) this);
        }

        // A static flag shared by all results adapters. It is true only when ads are allowed and
        // the layout is single-pane, and it is forced false below when there is no store hash.
        SearchResultsAdapter.adsEnabled = AdManager.canShowAds(this) && !DisplayUtils.isMultiPane(this);
        if(DictionaryManager.getInstance(this).getStoreHash() != null)
        {
            if(fragment instanceof SearchResultsFragment)
                ((SearchResultsFragment) fragment).refreshAdapter();
        }
        else
        {
            SearchResultsAdapter.adsEnabled = false;
        }

        // Loads an interstitial on every refresh; the manager is created on the first call.
        loadInterstitial(this);
    }

    /**
     * Accepting runs the predefined-key check (or refreshes ads) and stores show_license_agreement
     * as false. Declining or cancelling ends the whole process with System.exit(0).
     */
    private void showLicenseAgreement()
    {
        AlertDialog.Builder licenseDialog = new AlertDialog.Builder(this);
        licenseDialog.setTitle(AppResources.Strings.license_agreement_title);
        licenseDialog.setMessage(ArticlePopupManager.licenseText);
        licenseDialog.setPositiveButton(AppResources.Strings.btn_accept, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Ads are refreshed here only when no key check was started; a started check
                // refreshes them in onPredefinedKeyChecked.
                if(!checkPredefinedKey(DictionaryManager.getInstance(MainActivity.this)))
                    refreshBannerAndAds();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("show_license_agreement", false);
                editor.commit();

                dialog.dismiss();
            }
        });

        licenseDialog.setNegativeButton(AppResources.Strings.btn_decline, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Ends the process outright, not just this activity.
                System.exit(0);
            }
        });

        licenseDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                System.exit(0);
            }
        });
        licenseDialog.show();
    }

    /**
     * Opens the About screen for the current dictionary, or for the first listed one when none is
     * current; that case needs at least one dictionary.
     */
    private void showAboutDialog()
    {
        FragmentManager fm = getSupportFragmentManager();

        String currentDictionary = DictionaryManager.getInstance(this).getCurrentName();
        // The second argument is true in both layouts.
        AboutDictionaryFragment dictionaryFragment = AboutDictionaryFragment.newInstance(currentDictionary == null ? DictionaryManager.getInstance(this).getDictionaries()[0].getKey() : currentDictionary, true);

        // Multi-pane shows it as a dialog. Single-pane embeds it in the pane, non-dialog, under
        // back-stack name "About".
        if(DisplayUtils.isMultiPane(this))
        {
            dictionaryFragment.show(fm, "AboutDictionaryFragment");
        }
        else
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            dictionaryFragment.setShowsDialog(false);
            replaceFragment(ft, AppResources.ViewIds.details_pane, dictionaryFragment);
            ft.addToBackStack("About");
            ft.commit();
        }
    }

    /**
     * Pushes an empty results screen with left offset 0 and caches it as searchFragment. It is
     * added without a tag, unlike showSearchFragment.
     */
    private void showDictionaryFragment()
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        searchFragment = SearchResultsFragment.newInstance("", 0);
        replaceFragment(fragmentTransaction, AppResources.ViewIds.details_pane, searchFragment);
        fragmentTransaction.addToBackStack(SearchResultsFragment.class.getCanonicalName());
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Changes the share button's existing layout params in place. The button must sit in a
     * FrameLayout for the cast to hold.
     */
    private void setFabBottomMargin(int bottomMargin)
    {
        if(shareButton != null)
        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shareButton.getLayoutParams();
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        }
    }

    /**
     * Without a search menu item, the intent is stored as pending. Otherwise its action is
     * rewritten to VIEW and the search item is expanded.
     */
    private void handleLocateIntent(Intent intent)
    {
        if(searchMenuItem == null)
        {
            pendingIntent = true;
            setIntent(intent);
        }
        else
        {
            // The intent object itself is changed, so later reads of getIntent() see ACTION_VIEW.
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);
            searchMenuItem.expandActionView();
        }
    }

    private void showDetailsFragment(Fragment fragment)
    {
        replaceDetailsFragment(fragment);
    }

    /**
     * Handles a popup type from ArticlePopupManager. Every type except LicenseAgreement ends with
     * the predefined-key check, or an ad refresh when no check starts.
     */
    private void handleDialogResult(ArticlePopupManager.PopupType action, String screen)
    {
        switch(action)
        {
            // Returns early because the agreement's accept button runs the key check itself.
            case LicenseAgreement:
                showLicenseAgreement();
                return;

            case GoPremium:
            case RemoveAds:
            case OfferApp:
                handleDialogAction(action, screen);
                break;

            case Interstitial:
                showInterstitial(this);
                break;

            case Rate:
                showRateDialog();
                RatePromptHelper.recordFirstLaunch();
                break;

            case Download:
                showDownloadPrompt();
                break;

            default:
                break;
        }

        // Ads are refreshed here only when no key check was started.
        if(!checkPredefinedKey(DictionaryManager.getInstance(this)))
            refreshBannerAndAds();
    }

    /**
     * Opens href in a pager with its neighbouring entries. It uses the cached or in-pane results
     * adapter, or a fresh one for the last opened dictionary. If href is not among the neighbours,
     * it shows href alone. It always returns true.
     */
    private boolean showArticleLookup(Fragment from, String href)
    {
        // Adopts a results fragment in the pane when the cached reference was cleared, for example
        // after a pause.
        if(searchFragment == null)
        {
            Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
            if(fragment instanceof SearchResultsFragment)
            {
                searchFragment = (SearchResultsFragment) fragment;
            }
        }

        SearchResultsAdapter adapter;
        if(searchFragment != null)
        {
            adapter = (SearchResultsAdapter) searchFragment.getAdapter();
        }
        else
        {
            adapter = new SearchResultsAdapter();
            adapter.setQuery(MSDictApp.getLastOpenDictName(this));
        }

        ArrayList<String> words = new ArrayList<String>();
        // A null adapter makes addNearbyWords return -1, which goes to the fallback below.
        int selectedArticle = addNearbyWords(adapter, href, words);

        // Any partial list is discarded so the pager contains only the requested article.
        if(selectedArticle == -1)
        {
            words.clear();
            words.add(href);
            selectedArticle = 0;
        }
        replaceDetailsFragment(ArticlePagerFragment.newInstance(from, words, selectedArticle));
        return true;
    }

    /**
     * Maps a popup type to its screen; Interstitial, Rate, Download and other types do nothing
     * here.
     */
    private void handleDialogAction(ArticlePopupManager.PopupType action, String screen)
    {
        switch(action)
        {
            case LicenseAgreement:
                showLicenseAgreement();
                break;

            case GoPremium:
                showPremiumDialog(screen);
                break;

            case RemoveAds:
                showRemoveAdsFragment();
                break;

            case OfferApp:
                offerApp();
                break;

            default:
                break;
        }
    }

    /**
     * For a non-premium user, returns true and shows the purchase dialog when dictName starts with
     * the key of any enabled dictionary; premium users always get false. For example,
     * "eng-spa?idx=5" with an enabled "eng-spa" dictionary is blocked.
     */
    private boolean checkPremiumDictionary(String dictName, String tag)
    {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        boolean premiumDict = false;
        for(DictionaryInfo dictionary : manager.getDictionaries())
        {
            // Every matching dictionary calls showPremiumDialog, whose own checks keep extra
            // dialogs away.
            if(!dictionary.isEnabled() || !dictName.startsWith(dictionary.getKey()))
                continue;
            if(BillingManager.checkPremium(this))
                continue;

            showPremiumDialog(tag);
            premiumDict = true;
        }
        return premiumDict;
    }

    /**
     * Opens the table of contents when href's query parses as a location of type 1 and method 0;
     * the full href is passed as the key.
     */
    private boolean handleTocLink(String key, DictUri uri)
    {
        String location = uri.getQuery();
        if(location != null)
        {
            DictLocation dictLocation = DictLocation.parse(uri.getQuery());
            // Locations that do not parse, or have other type or method values, fall through to
            // the next handler.
            if(dictLocation != null && dictLocation.getType() == 1 && dictLocation.getMethod() == 0)
            {
                showDetailsFragment(TocFragment.newInstance(key));
                return true;
            }
        }
        return false;
    }

    /**
     * Shows an offer for the app OfferManager picks, and records it as the current offer; nothing
     * happens when no app is picked.
     */
    private void offerApp()
    {
        String packageName = OfferManager.pickOfferApp(this);
        if(packageName != null)
        {
            showOfferApp(packageName);
            OfferManager.getInstance().setCurrentOffer(packageName, true, this);
        }
    }

    /**
     * Opens this app's store page through a market URI. It returns true when an activity started
     * and false on any exception or error.
     */
    private boolean openMarketPage()
    {
        final Intent rateIntent = new Intent(Intent.ACTION_VIEW);
        rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
        boolean result = false;
        try
        {
            startActivity(rateIntent);
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        catch(Throwable e)
        {
            result = false;
        }
        return result;
    }

    /**
     * Shows the rate dialog only when the remote flag is set, and returns whether it was shown.
     */
    private boolean showRateDialog()
    {
        if(FirebaseRemoteConfig.getInstance().getBoolean("rate_dialog_enabled"))
        {
            FragmentManager fm = getSupportFragmentManager();
            RateDialogFragment dialog = new RateDialogFragment();
            dialog.show(fm, "Rate Dialog Fragment");
            return true;
        }
        return false;
    }

    /**
     * Pops synchronously one entry at a time until empty; each pop triggers backStackListener. An
     * IllegalStateException, as after state is saved, stops the loop and leaves the rest of the
     * stack.
     */
    private void popAllBackStack()
    {
        try
        {
            FragmentManager fm = getSupportFragmentManager();
            while(fm.getBackStackEntryCount() > 0)
            {
                fm.popBackStackImmediate();
            }
        }
        catch(IllegalStateException e)
        {
            // ignore
        }
    }

    /**
     * Maps what is on screen to a drawer entry type. A visible share promo comes first, then the
     * pane fragment's class. The numbers match the ids onItemClick handles, for example
     * HomeFragment gives 100, HOME. Unmatched fragments give -1.
     */
    private void updateDrawerSelection()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
        int type = -1;
        // A visible promo dialog takes priority over the pane fragment.
        if(promoDialog != null && promoDialog.getDialog() != null && promoDialog.getDialog().isShowing())
        {
            type = 402;
        }
        else if(fragment instanceof HomeFragment)
        {
            type = 100;
        }
        else if(fragment instanceof WordOfDayFragment)
        {
            type = 301;
        }
        else if(fragment instanceof SearchResultsFragment ||
                fragment instanceof ArticleFragment ||
                fragment instanceof ArticlePagerFragment)
        {
            type = 101;
        }
        else if(fragment instanceof TocFragment)
        {
            type = 102;
        }
        else if(fragment instanceof BuyFragment ||
                fragment instanceof SubscriptionFragment ||
                fragment instanceof SubscriptionTripleFragment)
        {
            type = 104;
        }
        else if(fragment instanceof RecentHistoryFragment)
        {
            type = 201;
        }
        else if(fragment instanceof BookmarksFragment)
        {
            type = 202;
        }
        else if(fragment instanceof SettingsFragment)
        {
            type = 501;
        }
        else if(fragment instanceof AboutDictionaryFragment)
        {
            type = 503;
        }
        // A result of -1 unchecks the current drawer item.
        setDrawerIndicatorPosition(type);
    }

    /**
     * Checks the first drawer row whose view type equals type and tells the adapter. If no row
     * matches, the selection is left unchanged. Every row must be a ListEntry for the cast to
     * hold.
     */
    private void setDrawerIndicatorPosition(int type)
    {
        if(drawerList == null)
            return;

        if(type != -1)
        {
            // Linear scan; the drawer list is short, so each sync walks all rows at most once.
            for(int i = 0; i < drawerList.getCount(); i++)
            {
                if(((ListEntry) drawerList.getItemAtPosition(i)).getViewType() == type)
                {
                    drawerList.setItemChecked(i, true);
                    ((DrawerAdapter) drawerList.getAdapter()).setSelectedPosition(i);
                    return;
                }
            }
            return;
        }

        // Reached only for -1: the checked row, if any, is unchecked.
        int checkedItemPosition = drawerList.getCheckedItemPosition();
        drawerList.setItemChecked(checkedItemPosition, false);
    }

    private void hideKeyboard()
    {
        InputMethodManager input = (InputMethodManager) getSystemService(MainActivity.INPUT_METHOD_SERVICE);
        if(getCurrentFocus() != null)
            input.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Creates the receiver once and registers it for the completed and db-size broadcasts on every
     * call. onResume calls this and onPause unregisters it, so the receiver is registered only
     * while resumed.
     */
    private void registerDownloadReceiver()
    {
        // Reusing one receiver object lets unregisterDownloadReceiver remove both registrations
        // with one call.
        if(downloadReceiver == null)
        {
            downloadReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    // Registered only for the two filters below, so the action is always one of
                    // the two cases.
                    switch(action)
                    {
                        case "com.fenlerel.msdict.intent.action.DB_SIZE":
                            long dbSize = intent.getLongExtra("extra-db-size", 0);
                            showDownloadWarning(dbSize);
                            break;

                        case "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED":
                            showDownloadReadyDialog();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("offline_switch", true);
                            editor.commit();
                            setupOfflineSwitch();
                            break;

                        default:
                            break;
                    }
                }
            };
        }

        // Local broadcasts stay inside this app's process.
        IntentFilter downloadFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        IntentFilter dbSizeFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, downloadFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, dbSizeFilter);
    }

    /**
     * Wires the toolbar's offline switch. It is forced off while downloading, when premium is
     * bought but the dictionary is not downloaded, or when premium is not bought; otherwise it
     * takes the saved "offline_switch" value.
     */
    private void setupOfflineSwitch()
    {
        RelativeLayout layout = (RelativeLayout) findViewById(AppResources.ViewIds.layoutToolbar).findViewById(AppResources.ViewIds.offlineMode);
        Switch offlineSwitch = (Switch) layout.findViewById(AppResources.ViewIds.switchOfflineMode);
        // The listener is attached before setChecked, so a state change below also runs
        // onCheckedChanged.
        offlineSwitch.setOnCheckedChangeListener(this);

        DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
        // These are the same three conditions that onCheckedChanged refuses.
        if(DownloadService.isDownloading() || (BillingManager.checkPremium(this) && !isDictionaryDownloaded(this)) || !BillingManager.checkPremium(this))
        {
            offlineSwitch.setChecked(false);
        }
        else
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            offlineSwitch.setChecked(prefs.getBoolean("offline_switch", false));
        }
    }

    /**
     * Turns a view intent's URI into a link and opens it, or shows the lookup help first for a
     * first tap-to-translate use. It first resets any results adapter filter so the lookup sees
     * the full list. A URI-less intent is ignored.
     */
    private void handleViewIntent(Intent intent)
    {
        Uri uri = intent.getData();
        if(uri == null)
            return;

        String selection = uri.toString();
        // "msdict:?" links lack a dictionary name, so the last opened one is prefixed.
        if(selection != null && selection.startsWith("msdict:?"))
        {
            // Keeps the "?": for example, "msdict:?idx=5" with last dictionary "eng" becomes
            // "eng?idx=5". With no last dictionary, "?idx=5" is used.
            selection = selection.substring(("msdict:?").length() - 1);
            String curDict = MSDictApp.getLastOpenDictName(this);
            if(curDict != null)
                selection = curDict.concat(selection);
        }

        // Releases the filter, sets mode -1 and clears the filter text so entries hidden by the
        // current filter are found again.
        if(searchFragment != null)
        {
            SearchResultsAdapter adapter = (SearchResultsAdapter) searchFragment.getAdapter();
            if(adapter != null)
            {
                adapter.releaseFilter();
                adapter.setFilterMode(-1);
                adapter.applyFilterText("");
            }
        }

        boolean fromTapToTranslate = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        boolean showHelp = TapToTranslateHelpDialog.shouldShowHelp(this);
        // Help replaces the lookup only when both the extra and shouldShowHelp are true.
        if(showHelp && fromTapToTranslate)
            showLookupHelp(selection, "define");
        else
            openLink(null, selection);
    }

    /**
     * Shows lookup help for a first tap-to-translate search. Otherwise it puts the query in the
     * field, unwinding the back stack first when the LOOKUP_SEARCH extra is true.
     */
    private void handleSearchQuery(Intent intent)
    {
        String query = intent.getStringExtra("query");
        boolean fromTapToTranslate = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        boolean showHelp = TapToTranslateHelpDialog.shouldShowHelp(this) && fromTapToTranslate;
        boolean lookupSearch = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", false);
        if(showHelp)
            showLookupHelp(query, "search");
        else
            setSearchQuery(query, lookupSearch);
    }

    /**
     * Parses everything after the first "idx=" as an integer: "eng?idx=42" gives 42. A missing
     * marker, a null input or trailing text such as "idx=42&a" gives -1.
     */
    private int parseIndex(String idxWord)
    {
        if(idxWord != null)
        {
            int first = idxWord.indexOf("idx=");
            if(first != -1)
            {
                // The rest of the string after the marker must be only the number, or parsing
                // fails.
                idxWord = idxWord.substring(first + "idx=".length());
                try
                {
                    return Integer.parseInt(idxWord);
                }
                catch(NumberFormatException exc)
                {
                }
            }
        }
        return -1;
    }

    /**
     * Recursive binary search over adapter positions, comparing idx with the "idx=" number of each
     * item. It assumes items are in ascending index order and returns the matching position or -1.
     * For example, searching 7 among positions 0 to 9 tries 4 first, then the upper half.
     */
    private int binarySearchIndex(int idx, SearchResultsAdapter adapter, int first, int last)
    {
        int curIdx = -1;

        if(first <= last)
        {
            // Midpoint of the current range; the recursion narrows it until a match is found or
            // the range is empty.
            curIdx = (first + last) / 2;
            String word = (String) adapter.getItem(curIdx);
            int wordIdx = parseIndex(word);
            // An equal index leaves curIdx at the midpoint, which is the result.
            if(idx < wordIdx)
            {
                last = curIdx - 1;
                curIdx = binarySearchIndex(idx, adapter, first, last);
            }
            else if(idx > wordIdx)
            {
                first = curIdx + 1;
                curIdx = binarySearchIndex(idx, adapter, first, last);
            }
        }

        return curIdx;
    }

    /**
     * Recursive binary search comparing selection, ignoring case, with the URI-encoded text of
     * each entry. It returns the matching position or -1. Entries without text are replaced by the
     * nearest available one for the comparison, but the position compared stays the midpoint.
     */
    private int binarySearchWord(String selection, SearchResultsAdapter.QueryState queryState, int first, int last)
    {
        int curIdx = -1;

        if(selection != null && queryState != null && first <= last)
        {
            curIdx = (first + last) / 2;
            String word = queryState.getEntryText(curIdx);

            // If no nearby entry has text either, the search gives up with -1.
            if(word == null)
                word = findNearestWord(queryState, first, last, curIdx);

            if(word != null)
            {
                // Entries are encoded before comparing, so selection must be URI-encoded too; for
                // example "ice cream" must arrive as "ice%20cream".
                int cmp = selection.compareToIgnoreCase(Uri.encode(word));
                if(cmp < 0)
                {
                    last = curIdx - 1;
                    curIdx = binarySearchWord(selection, queryState, first, last);
                }
                else if(cmp > 0)
                {
                    first = curIdx + 1;
                    curIdx = binarySearchWord(selection, queryState, first, last);
                }
            }
            else
            {
                curIdx = -1;
            }
        }

        return curIdx;
    }

    // Looks outward from curIdx for the closest entry whose text is available
    private String findNearestWord(SearchResultsAdapter.QueryState queryState, int first, int last, int curIdx)
    {
        // Tries offsets 1, 2 and so on, below curIdx before above it, and only strictly inside
        // first and last, stopping when both sides run out. For example, curIdx 5 in 0 to 9 tries
        // 6, 4, 7, 3, 8, 2, then 1. It returns null when none has text; first and last themselves
        // are never tried.
        String word = queryState.getEntryText(curIdx);
        for(int offset = 1; word == null; offset++)
        {
            // Continues while at least one side still has room inside the range.
            if(curIdx + offset < last || curIdx - offset > first)
            {
                if(curIdx + offset < last)
                {
                    word = queryState.getEntryText(curIdx + offset);
                    if(word != null)
                        break;
                }

                if(curIdx - offset > first)
                {
                    word = queryState.getEntryText(curIdx - offset);
                    if(word != null)
                        break;
                }
            }
            else
            {
                break;
            }
        }
        return word;
    }

    /**
     * Only hrefs starting with "//bookmarks/" are handled, by opening the bookmarks screen for the
     * parsed path.
     */
    private boolean handleBookmarkLink(String href)
    {
        if(href != null)
        {
            if(href.startsWith("//bookmarks/"))
            {
                showDetailsFragment(BookmarksFragment.newInstance(BookmarksFragment.parsePath(href)));
                return true;
            }
        }
        return false;
    }

    /**
     * Ends any action mode, trims a long back stack, then pushes fragment as an unnamed entry
     * committed with state loss allowed. The pending transaction is flushed on the next pass.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void replaceDetailsFragment(Fragment fragment)
    {
        if(actionMode != null)
            actionMode.finish();
        actionMode = null;

        final FragmentManager fm = getSupportFragmentManager();
        // On Android 7.0 and later, once the stack holds 15 or more entries, it is popped down to
        // 2 before the push, so 15 entries become 3 after it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && fm.getBackStackEntryCount() >= 15)
        {
            while(fm.getBackStackEntryCount() > 2)
                fm.popBackStackImmediate();
        }

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        replaceFragmentWithTag(fragmentTransaction, AppResources.ViewIds.details_pane, fragment, null);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();

        // Flushes the queued transaction on the next pass; an IllegalStateException there is
        // ignored.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    fm.executePendingTransactions();
                }
                catch(IllegalStateException e)
                {
                    // ignore
                }
            }
        });
    }

    /**
     * Replaces the intent with one carrying only action and the bulk target screen extra, so a
     * later replay sees the same notification.
     */
    private void setActionIntent(String action)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        String screen = getIntent().getStringExtra("bulk_notification_target_screen");
        intent.putExtra("bulk_notification_target_screen", screen);
        setIntent(intent);
    }

    /**
     * Reuses an ArticleFragment already in the pane, otherwise pushes a new one, then loads href
     * into it. It always returns true.
     */
    private boolean showArticle(String href)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
        ArticleFragment articleFragment;
        if(fragment instanceof ArticleFragment)
        {
            articleFragment = (ArticleFragment) fragment;
        }
        else
        {
            articleFragment = new ArticleFragment();
            replaceDetailsFragment(articleFragment);
        }
        articleFragment.loadArticle(href);
        return true;
    }

    /**
     * Closes a visible share promo, logs the notification open, shows today's word and clears the
     * intent so it is not shown again on resume.
     */
    private void onWordOfDayShown(String action)
    {
        if(promoDialog != null && promoDialog.isAdded())
            promoDialog.dismissAllowingStateLoss();

        AnalyticsLogger.logNotificationOpen(this, action);
        showWordOfDay(Calendar.getInstance().getTimeInMillis());
        clearIntent();
    }

    /**
     * True only for a fragment under tag that is currently added.
     */
    private boolean isFragmentShowing(String tag)
    {
        Fragment fragment = findFragmentWithTag(tag);
        return fragment != null && fragment.isAdded();
    }

    /**
     * These six sources get the standalone BuyScreenFragment for one-time purchases; every other
     * source gets BuyFragment.
     */
    private boolean isStandaloneScreen(String action)
    {
        switch(action)
        {
            case "Article_Popup":
            case "Notification_Bulk":
            case "Notification_Trial":
            case "Notification_Personal":
            case "On_Startup":
            case "Settings_Download":
                return true;
        }

        return false;
    }

    /**
     * These getters look the view up on each call and return null when the current layout lacks
     * it.
     */
    public ProgressBar getLoadingProgressBar()
    {
        return (ProgressBar) findViewById(AppResources.ViewIds.imageAudioProgress);
    }

    public TextView getWordTextView()
    {
        return (TextView) findViewById(AppResources.ViewIds.textWord);
    }

    public ImageView getTitleImageView()
    {
        return (ImageView) findViewById(AppResources.ViewIds.imageTitle);
    }

    public ImageView getTitleRightImageView()
    {
        return (ImageView) findViewById(AppResources.ViewIds.imageTitleRight);
    }

    public View getToolbarShadowView()
    {
        return findViewById(AppResources.ViewIds.viewToolbarShadow);
    }

    public void hideOfflineMode()
    {
        RelativeLayout offLine = (RelativeLayout) findViewById(AppResources.ViewIds.layoutToolbar).findViewById(AppResources.ViewIds.offlineMode);
        offLine.setVisibility(View.GONE);
    }

    /**
     * Searches with the text currently in the field, using the searchView field set in setupViews.
     */
    public void searchFromField()
    {
        searchText(searchView.getQuery().toString());
    }

    /**
     * The views are built first because the listeners and the home fragment need them. A fresh
     * start locks single-pane devices to portrait and commits the home screen synchronously before
     * onFirstCreate. The handler is created last, so periodicAdRefresh cannot run before then.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // StrictMode defaults are turned on only in debug mode.
        if(MSDictApp.DEBUG_MODE)
            StrictMode.enableDefaults();

        setupViews();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Data-change callbacks may come from other threads, so onDataRefresh is always moved onto
        // the UI thread.
        uiRefresher = new ContextHelper(new Runnable()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onDataRefresh();
                    }
                });
            }
        });

        // On restore, the framework brings back the fragments, so the home screen is not added
        // again.
        if(savedInstanceState == null)
        {
            nativeAdLoaded = false;
            // Only single-pane layouts are locked to portrait.
            if(!DisplayUtils.isMultiPane(this))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            replaceFragment(fragmentTransaction, AppResources.ViewIds.details_pane, new HomeFragment());
            fragmentTransaction.commit();

            // Runs the home transaction now so onFirstCreate sees the home fragment in the pane.
            getSupportFragmentManager().executePendingTransactions();
            onFirstCreate();
        }
        else
        {
            // The launch intent was handled by the earlier instance, so it is not replayed.
            pendingIntent = false;
        }

        // Posts made before this line would need a different Handler.
        handler = new Handler();
        onCreateFinished();
    }

    @Override
    public void onDestroy()
    {
        // The static banner list is shared by all instances; each non-null banner is destroyed
        // here.
        for(com.facebook.ads.AdView fbBanner : SmartAdBanner.facebookBanners)
        {
            if(fbBanner != null)
                fbBanner.destroy();
        }

        releaseAdHelper();
        super.onDestroy();
        // Removed so a destroyed instance no longer reacts to back-stack changes.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        searchMenuItem = null;
        searchFragment = null;
        View rootView = findViewById(AppResources.ViewIds.main_view);
        // Detaches drawables and bitmaps and empties view groups across the whole tree.
        recycleViews(rootView);

        if(adBanner != null)
            adBanner.destroyAds();

        // Only requests a collection; the runtime decides whether it runs.
        System.gc();
    }

    /**
     * Inflates the layout and binds every view field used elsewhere, so it must run before any
     * method that touches them. It then builds the drawer toggle, wires the offline switch and
     * installs the toolbar as action bar.
     */
    private void setupViews()
    {
        setContentView(AppResources.Layouts.main_activity_material);

        toolbar = (Toolbar) findViewById(AppResources.ViewIds.toolbar);
        searchView = (SearchView) findViewById(AppResources.ViewIds.search_view);
        drawerLayout = (DrawerLayout) findViewById(AppResources.ViewIds.drawer_layout);
        drawerList = (ListView) findViewById(AppResources.ViewIds.left_drawer);
        shareButton = (FloatingActionButton) findViewById(AppResources.ViewIds.fabShare);
        adBanner = (SmartAdBanner) findViewById(AppResources.ViewIds.smartAdBanner);

        drawerList.setOnItemClickListener(this);
        // Opening or sliding the drawer hides the keyboard; opening it also resyncs the
        // highlighted entry.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, AppResources.Strings.side_menu_open, AppResources.Strings.side_menu_close)
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                hideKeyboard();
                updateDrawerSelection();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
                hideKeyboard();
            }
        };

        // Needs the inflated toolbar layout, so it comes after setContentView.
        setupOfflineSwitch();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.setHomeAsUpIndicator(AppResources.DrawableResources.redesign_back);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackgroundColor(DrawableStyles.getStatusBarColor(this));
    }

    /**
     * Depth-first over the tree: it drops background callbacks, clears image bitmaps, then removes
     * children from each group.
     */
    private void recycleViews(View rootView)
    {
        if(rootView.getBackground() != null)
            rootView.getBackground().setCallback(null);

        if(rootView instanceof ImageView)
            ((ImageView) rootView).setImageBitmap(null);

        if(rootView instanceof ViewGroup)
        {
            for(int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++)
            {
                recycleViews(((ViewGroup) rootView).getChildAt(i));
            }

            // AdapterView does not support removeAllViews and throws, so adapter-backed groups
            // keep their children.
            if(!(rootView instanceof AdapterView<?>))
                ((ViewGroup) rootView).removeAllViews();
        }
    }

    /**
     * A printable key pressed while focus is outside the search field expands the search item and
     * starts the query with that character; pressing "k" gives the query "k". Tab and keys with no
     * character are left alone.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(super.onKeyDown(keyCode, event))
            return true;

        View focus = getCurrentFocus();
        // Keys typed into the field itself are not redirected.
        if(focus == searchView || event.getUnicodeChar() == 0 || keyCode == KeyEvent.KEYCODE_TAB)
            return false;

        // Finally handle other keyboard keys
        if(searchMenuItem != null)
        {
            searchMenuItem.expandActionView();
            // The character replaces any existing query rather than being appended.
            String query = "" + (char) event.getUnicodeChar();
            searchView.setQuery(query, false);
            searchView.requestFocus();
            return true;
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        String action = intent.getAction();

        // Incoming intents always close the drawer so the target screen is visible.
        if(drawerLayout != null)
            drawerLayout.closeDrawer(Gravity.LEFT);

        boolean buy = "com.fenlerel.msdict.intent.action.BUY".equals(action);
        boolean bulk = "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action);
        boolean personal = "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action);

        // Promotional notifications set up the config, close a purchase dialog for non-premium
        // users, log the open and keep the action in the intent. They are shown now if resumed,
        // otherwise left pending for the next resume.
        if(buy || bulk || personal)
        {
            AppConfig.init(this);
            AppConfig config = AppConfig.getInstance();

            // Premium users keep whatever dialog is open.
            if(config != null && !config.isPremium())
                dismissCurrentDialog();

            AnalyticsLogger.logNotificationOpen(this, action);
            setActionIntent(action);

            // Only while resumed are they handled at once and the intent cleared.
            if(isActivityResumed())
            {
                if(bulk)
                {
                    handleBulkNotification(intent);
                }
                else
                {
                    String screenName = buy ? "Notification_Trial" : personal ? "Notification_Personal" : null;
                    showPremiumDialog(screenName);
                }
                clearIntent();
                pendingIntent = false;
            }
            else
            {
                pendingIntent = true;
            }
            return;
        }

        // Word-of-day, tap-to-translate settings and translate intents are handled even when the
        // activity is not resumed.
        if("com.fenlerel.msdict.intent.action.WOTD".equals(action))
        {
            AppConfig.init(this);
            AppConfig config = AppConfig.getInstance();
            if(config != null && !config.isPremium())
                dismissCurrentDialog();

            dismissOfferFragment();
            onWordOfDayShown(action);
            return;
        }

        if("com.fenlerel.msdict.intent.action.TTT".equals(action))
        {
            showTTTSettings();
            return;
        }

        if("com.fenlerel.msdict.intent.action.TTT_TRANSLATE".equals(action))
        {
            showDictionaryFragment();
            return;
        }

        // Every other action waits for the next resume, which replays it through
        // handlePendingIntent.
        if(!isActivityResumed())
        {
            pendingIntent = true;
            setIntent(intent);
            return;
        }

        pendingIntent = false;
        // CLEAR_TOP pops back to and including the first entry, which empties the stack; any
        // exception is logged.
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            try
            {
                // Popping by the first entry's id removes everything above and including it.
                if(fragmentManager.getBackStackEntryCount() > 0)
                    fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // A null action is ignored, as is the no-op action set by clearIntent.
        if(action != null)
        {
            if(action.equals(Intent.ACTION_SEARCH))
            {
                handleSearchQuery(intent);
            }
            else if(action.equals(Intent.ACTION_VIEW) || action.equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH") || action.equals("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY"))
            {
                handleViewIntent(intent);
            }
            else if(action.equals("com.fenlerel.msdict.intent.action.LOCATE"))
            {
                handleLocateIntent(intent);
            }
            else if(action.equals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS"))
            {
                showTTTSettings();
            }
            else if(action.equals("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG"))
            {
                // Once the cache-index dialog closes, the bookmark relink dialog follows.
                showCacheIndexDialog(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        showFavoritesRelinkDialog();
                    }
                });
            }
        }
    }

    /**
     * The drawer toggle handles the hamburger first; the home button behaves like back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        else if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reverses onResume: ends suppression, marks not resumed, closes the download prompt, pops the
     * search screen, hides ads and unregisters the download receiver.
     */
    @Override
    public void onPause()
    {
        // Pairs with the suppress call in onResume.
        MSDictApp.unsuppress();
        resumed = false;

        // Cancelling triggers the prompt's dismiss listener, which saves the checkbox and clears
        // the field.
        cancelDownloadPrompt();
        // The search results entry is removed on every pause, so returning shows the screen
        // beneath it.
        clearSearchFragment();

        if(adBanner != null)
        {
            adBanner.hideAds();
        }

        unregisterDownloadReceiver();

        super.onPause();
    }

    /**
     * Syncs the drawer icon with the drawer state after the framework's restore.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Request code 1 triggers the startup popup for the current intent action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        if(requestCode == 1)
        {
            handleDialogAction(ArticlePopupManager.getPopupTypeFor(this, getIntent().getAction()), "On_Startup");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Restores the popup manager state, the search language and the search text, re-submitting the
     * text.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        ArticlePopupManager.restoreState(savedInstanceState);
        searchLanguage = savedInstanceState.getString("MainActivity.SearchLanguage");
        if(savedInstanceState.containsKey("search-term") && searchView != null)
        {
            // Submitting re-runs the search for the restored text.
            searchView.setQuery(savedInstanceState.getString("search-term"), true);
        }
    }

    /**
     * Marks resumed, rebuilds the drawer and adjusts the rate prompt threshold. It then accepts
     * any pending offer, refreshes ads, replays a pending intent when allowed, resyncs the drawer
     * and registers the download receiver.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        resumed = true;
        MSDictApp.suppress();

        // A new adapter on each resume picks up state changes made while paused.
        if(drawerList != null)
            drawerList.setAdapter(new DrawerAdapter(this));

        // A delay of zero or less leaves the rate threshold unchanged.
        int rateDelay = AdPermissions.getRatePromptDelay(this);
        if(rateDelay > 0)
            RatePromptHelper.updateThreshold(PreferenceManager.getDefaultSharedPreferences(this), rateDelay);

        getIntent().getAction();

        DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
        // When an offer is accepted, its dialog is closed and ad state is recomputed.
        if(OfferManager.acceptCurrentOffer(this))
        {
            dismissOfferFragment();
            ArticlePopupManager.refreshAdState(this);
        }

        refreshBannerAndAds();

        // Pending intents are replayed here only when the store is open or for the cache-index
        // action; otherwise onResumeTask replays them.
        if(dictionaryManager.isStoreOpen() || "com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG".equals(getIntent().getAction()))
            handlePendingIntent();

        updateDrawerSelection();
        handleSearchIntent();
        // Paired with the unregister in onPause.
        registerDownloadReceiver();
    }

    /**
     * Saves the popup manager state, the search language and the current query text;
     * onRestoreInstanceState reads them back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        ArticlePopupManager.saveState(outState);
        outState.putString("MainActivity.SearchLanguage", searchLanguage);
        if(searchView != null)
        {
            outState.putString("search-term", searchView.getQuery().toString());
        }

        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns false after expanding the search item so the system search UI is not launched.
     */
    @Override
    public boolean onSearchRequested()
    {
        if(searchMenuItem != null)
            searchMenuItem.expandActionView();
        return false;
    }

    /**
     * Resyncs the drawer and the About state, and re-installs the search view listeners that
     * onStop removed.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        resetNavigation();
        configureSearchView(getSearchView());
    }

    /**
     * Stops queued searches and detaches the query listener so text changes while stopped do
     * nothing.
     */
    @Override
    public void onStop()
    {
        if(searchView != null)
        {
            searchView.removeCallbacks(searchRunnable);
            searchView.setOnQueryTextListener(null);
        }

        // Posted to run after stopping finishes; the field is cleared so it runs only once.
        if(onStopTask != null)
        {
            new Handler().post(onStopTask);
            onStopTask = null;
        }
        super.onStop();
    }

    /**
     * cancel() also fires the dismiss listener set in showDownloadPrompt.
     */
    public void cancelDownloadPrompt()
    {
        if(downloadPromptDialog != null)
        {
            downloadPromptDialog.cancel();
        }
    }

    /**
     * Drawer ids match the entry types from updateDrawerSelection. Each branch opens a screen or
     * action, and the choice is logged as "Navigation_Drawer_" plus its name ("NONE" for unknown
     * ids).
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
        String actionName = "NONE";
        // Ids are compared with the values updateDrawerSelection maps fragments to, so both must
        // stay in step.
        if(id == 503L)
        {
            actionName = "ABOUT";
            showAboutDialog();
        }
        else if(id == 502L)
        {
            actionName = "HELP";
            if(NetworkUtils.isOnline(this))
            {
                try
                {
                    Intent intent;
                    String url = ProductUrlBuilder.buildUrl(this);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e)
                {
                    Toast.makeText(this, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
            else
            {
                ErrorDialogs.showErrorDialog(this, null);
            }
        }
        else if(id == 104L)
        {
            actionName = "GO_PREMIUM";
            showPremiumDialog("Drawer_Menu");
        }
        else if(id == 301L)
        {
            actionName = "WORD_DAY";
            showWordOfDay(Calendar.getInstance().getTimeInMillis());
        }
        else if(id == 102L)
        {
            actionName = "SPECIAL_TOPICS";
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            TocFragment tocFragment = new TocFragment();
            replaceFragment(fragmentTransaction, AppResources.ViewIds.details_pane, tocFragment);
            fragmentTransaction.addToBackStack(tocFragment.getClass().getCanonicalName());
            fragmentTransaction.commit();
        }
        else if(id == 201L)
        {
            actionName = "RECENT";
            showFragment(fragment);
        }
        else if(id == 202L)
        {
            actionName = "FAVORITES";
            showFavorites(fragment);
        }
        else if(id == 100L)
        {
            // Home empties the stack, sets HomeFragment without a back-stack entry and resets the
            // search field.
            popAllBackStack();
            actionName = "HOME";
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            replaceFragment(fragmentTransaction, AppResources.ViewIds.details_pane, new HomeFragment());
            fragmentTransaction.commit();

            setupSearchView();
            clearSearchQuery();
        }
        else if(id == 101L)
        {
            actionName = "DICTIONARY";
            showDictionaryFragment();
        }
        else if(id == 501L)
        {
            actionName = "SETTINGS";
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            SettingsFragment settingsFragment = new SettingsFragment();
            replaceFragment(fragmentTransaction, AppResources.ViewIds.details_pane, settingsFragment);
            fragmentTransaction.addToBackStack("Settings");
            fragmentTransaction.commit();
        }
        else if(id == 401L)
        {
            actionName = "RATE";
            handleRateAction();
        }
        else if(id == 402L)
        {
            actionName = "SHARE";
            ShareAppDialog.shareApp(this);
        }

        // Unknown ids are logged as NONE.
        AnalyticsLogger.logSimpleEvent(this, "Navigation_Drawer_" + actionName);
        // An id of 0 leaves the drawer open.
        if(id != 0)
            drawerLayout.closeDrawers();
    }

    @Override
    public void onPremiumBannerShown()
    {
        offerApp();
    }

    /**
     * The manager reference is kept after release.
     */
    public void releaseAdHelper()
    {
        if(adHelper != null)
            adHelper.release();
    }

    public View getToolbarLayout()
    {
        return findViewById(AppResources.ViewIds.layoutToolbar);
    }

    public ImageView getAudioImage()
    {
        return (ImageView) findViewById(AppResources.ViewIds.imageAudio);
    }

    public int getLanguageIndex()
    {
        //If the current dictionary is the same as the first dictionary on the list,
        //return 0 (its view is first, second is the other dictionary), otherwise return 1
        DictionaryInfo[] dictionaryList = DictionaryManager.getInstance(this).getDictionaries();

        // Needs a non-null dictionary list, and a non-null last opened name whenever there are two
        // or more dictionaries.
        if(dictionaryList.length <= 1 || MSDictApp.getLastOpenDictName(this).equals(dictionaryList[0].getKey()))
            return 0;

        return 1;
    }

    /**
     * Shows the language bar only with two or more dictionaries, labelling it so the current
     * dictionary comes first. Its switch button flips to the other of the first two dictionaries,
     * unless that one needs premium.
     */
    public void setupLanguageBar()
    {
        LinearLayout languageBar = (LinearLayout) findViewById(AppResources.ViewIds.linearLanguageBar);
        DictionaryInfo[] dictionaryList = DictionaryManager.getInstance(this).getDictionaries();

        // With a single dictionary there is nothing to switch, so the bar is hidden.
        if(dictionaryList.length > 1)
        {
            languageBar.setVisibility(View.VISIBLE);
            TextView firstLanguage = (TextView) languageBar.findViewById(AppResources.ViewIds.textLanguageFirst);
            TextView secondLanguage = (TextView) languageBar.findViewById(AppResources.ViewIds.textLanguageSecond);

            DictionaryInfo d1;
            DictionaryInfo d2;
            int languageIndex = getLanguageIndex();

            if(languageIndex == 0)
            {
                d1 = dictionaryList[0];
                d2 = dictionaryList[1];
            }
            else
            {
                d1 = dictionaryList[1];
                d2 = dictionaryList[0];
            }
            firstLanguage.setText(d1.getTitle());
            secondLanguage.setText(d2.getTitle());

            ImageButton button = (ImageButton) languageBar.findViewById(AppResources.ViewIds.buttonSwitchlanguage);
            button.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Flips 0 to 1 and 1 to 0, so only the first two dictionaries take part in
                    // switching.
                    int newDictIndex = getLanguageIndex();
                    newDictIndex = newDictIndex == 1 ? 0 : 1;

                    DictionaryManager manager = DictionaryManager.getInstance(MainActivity.this);
                    DictionaryInfo newDict = manager.getDictionaries()[newDictIndex];
                    // A dictionary that needs premium shows the purchase dialog and leaves the
                    // language unchanged.
                    if(!checkPremiumDictionary(newDict.getKey(), "Lang_Switch"))
                    {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("LastOpenDict", newDict.getKey());
                        editor.apply();
                        MainActivity.this.searchLanguage = newDict.getFile();
                        setSearchLanguage(searchLanguage);

                        animateLanguageSwap();
                        Fragment fragment = getSupportFragmentManager().findFragmentById(AppResources.ViewIds.details_pane);
                        if(fragment instanceof SearchResultsFragment)
                            ((SearchResultsFragment) fragment).setSearchQuery(newDict.getKey());
                    }
                }

            });
        }
        else
        {
            languageBar.setVisibility(View.GONE);
        }
    }

    /**
     * Both setTitle variants also write the title into the custom toolbar title view when it
     * exists.
     */
    @Override
    public void setTitle(int resId)
    {
        TextView dictTitle = (TextView) findViewById(AppResources.ViewIds.toolbar_title);
        if(dictTitle != null)
        {
            dictTitle.setText(resId);
        }

        super.setTitle(resId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        TextView dictTitle = (TextView) findViewById(AppResources.ViewIds.toolbar_title);
        if(dictTitle != null)
        {
            dictTitle.setText(title);
        }

        super.setTitle(title);
    }

    /**
     * Configures the searchView field, not a fresh lookup by id.
     */
    protected void setupSearchView()
    {
        configureSearchView(searchView);
    }

    public void clearSearchQuery()
    {
        if(searchView != null)
            searchView.setQuery("", false);
    }

    /**
     * Starts the full offline download. Offline, it shows an error. With exactly one store, it
     * shows the no-SD-card dialog. With the store open, non-premium users get the popup for
     * "Settings_Download" and premium users start the service. Otherwise nothing happens.
     */
    void startOfflineDownload()
    {
        if(!NetworkUtils.isOnline(this))
        {
            ErrorDialogs.showErrorDialog(this, null);
            return;
        }

        DictionaryManager dictionaryManager = DictionaryManager.getInstance(this);
        // A store count of 1 is the case that gets the no-SD-card message.
        if(dictionaryManager.getStoreCount(this) == 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.wrapForDialog(this));
            builder.setTitle(AppResources.Strings.title_no_sd_card);
            builder.setMessage(AppResources.Strings.message_no_sd_card);
            builder.setNeutralButton(android.R.string.ok, null);
            builder.show();
        }
        else
        {
            // Nothing happens when the store is not open.
            if(dictionaryManager.isStoreOpen())
            {
                if(!BillingManager.checkPremium(this))
                {
                    handleDialogAction(ArticlePopupManager.getScreenType(this), "Settings_Download");
                }
                else
                {
                    Intent intent = new Intent("com.fenlerel.msdict.START", null, MainActivity.this, DownloadService.class);
                    startService(intent);
                }
            }
        }
    }

    public View getLanguageBar()
    {
        return findViewById(AppResources.ViewIds.languageBar);
    }

    /**
     * Looks the view up by id on every call, unlike the searchView field set once in setupViews.
     */
    public SearchView getSearchView()
    {
        return (SearchView) findViewById(AppResources.ViewIds.search_view);
    }
}
