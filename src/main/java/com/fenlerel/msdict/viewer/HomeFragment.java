/*
 * Builds and drives a dictionary viewer's home screen: a word-of-the-day card with day navigation
 * and audio, a recent-searches card, a rotating upsell card, and optional lookup, translator,
 * no-ads, rate and invite cards. onCreateView either finds each card in the layout or inflates it
 * into a frame placeholder, then wires the card views to onClick. onResume refreshes recent words
 * and the upsell card. The word of the day loads once the dictionary store is ready, either right
 * after view creation or later through onLoadEnd, and DailyArticle's reported URL feeds a
 * WotdInfoCallback task that fills the title, the subtitle and the audio link kept in soundUrl.
 * Upsell rotation state persists in default shared preferences, while remote config flags decide
 * which optional cards appear.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.AudioPlayer;
import com.fenlerel.msdict.ViewLoadingHelper;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.util.DiscountPromo;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.locate.DictUri;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.dialogs.ShareAppDialog;
import com.fenlerel.msdict.viewer.e.DrawableStyles;
import com.fenlerel.msdict.viewer.f.DailyArticle;
import com.fenlerel.msdict.viewer.text.HtmlUtils;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * The host is cast to MainActivity without a check in onCreateView, setupMainScreen and several
 * click branches, so the fragment must run inside that activity; other host features are reached
 * only after instanceof checks.
 */
public class HomeFragment extends BaseAdFragment implements View.OnClickListener, DictionaryMenu.Listener, DictionaryManager.Listener {

    private CardView wotdCard;
    private ImageView wotdIcon;
    private ImageView wotdInfoButton;
    private ImageView wotdSoundButton;
    private ProgressBar wotdSoundProgress;
    private TextView wotdLabel;
    private TextView wotdTitle;
    private TextView wotdSubtitle;
    private TextView wotdDate;
    private ImageView wotdLeftButton;
    private ImageView wotdRightButton;
    private CardView recentCard;
    private ProgressBar recentProgress;
    private ImageView recentIcon;
    private TextView recentLabel;
    private TextView recentSeeAll;
    private LinearLayout recentWordsLayout;
    private CardView lookupCard;
    private CardView translatorCard;
    private View premiumCard;
    private RelativeLayout premiumInside;
    private ImageView premiumIcon;
    private TextView discount;
    private TextView premiumTitle;
    private TextView premiumSubtitle;
    private Button goButton;
    private CardView inviteCard;
    private CardView rateCard;
    private CardView noAdsCard;
    private TextView noAdsSubtitle;

    /**
     * The day whose word is shown, as epoch milliseconds. It starts at the current moment, moves
     * by whole days in shiftDate and survives recreation through the saved state.
     */
    private long dateMillis;
    /**
     * Audio link that findDataUrl found in the last loaded word article, or null. It is played
     * when the sound button is tapped and is kept across recreation.
     */
    private String soundUrl;
    /**
     * Task of the latest audio request. playAudio dequeues it before enqueuing a new one, so a
     * pending earlier request is dropped from the queue.
     */
    private ErrorHandlingCallback soundCallback;
    private DictionaryMenu dictionaryMenu;
    /**
     * Article URL of the word currently shown. It is cleared at the start of each load, and
     * playAudio uses it as the base for resolving relative audio links.
     */
    private String wotdUrl;
    private String adUnitId;
    /**
     * Set once an upsell card has been logged as shown and reset in onResume, so each resume logs
     * at most one card-shown event.
     */
    private boolean cardTracked;
    /**
     * Card order read from remote config, or null when that value is empty. nextPremiumCard cycles
     * through it.
     */
    private String[] premiumCards;
    /**
     * The host activity when it implements NoAdsListener, else null. Without it, the no-ads card
     * and the no-ads menu item do nothing.
     */
    private NoAdsListener noAdsListener;

    /**
     * Implemented by a host activity that handles the no-ads offer; onCreate picks it up with an
     * instanceof check.
     */
    public interface NoAdsListener {
        void onNoAdsClick();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a first start the shown day is the current moment. On recreation each value is
        // restored only when its key exists, and any field without a key keeps its default. These
        // keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState == null) {
            dateMillis = Calendar.getInstance().getTimeInMillis();
            adUnitId = DictionaryManager.getInstance(getActivity()).getVersion();
        } else {
            if (savedInstanceState.containsKey("date-millis")) {
                dateMillis = savedInstanceState.getLong("date-millis");
            }
            if (savedInstanceState.containsKey("ad-unit-id")) {
                adUnitId = savedInstanceState.getString("ad-unit-id");
            }
            if (savedInstanceState.containsKey("sound-url")) {
                soundUrl = savedInstanceState.getString("sound-url");
            }
            if (savedInstanceState.containsKey("wotd-url")) {
                wotdUrl = savedInstanceState.getString("wotd-url");
            }
        }

        // The upsell card order is read before any view exists because updatePremiumCard in
        // onResume depends on it; onLoadEnd reads it again later.
        loadPremiumCards();

        if (getActivity() instanceof NoAdsListener) {
            noAdsListener = (NoAdsListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.home, container, false);

        // Each create method returns the card from the layout or inflates one into a frame
        // placeholder, and the child views below are looked up inside whichever card it returned.
        wotdCard = createWotdCard(contentView, inflater);
        wotdIcon = (ImageView) wotdCard.findViewById(R.id.imageWotdIcon);
        wotdInfoButton = (ImageView) wotdCard.findViewById(R.id.imageWotdInfo);
        wotdSoundButton = (ImageView) wotdCard.findViewById(R.id.imageWotdSound);
        wotdSoundProgress = (ProgressBar)wotdCard.findViewById(R.id.imageWotdSoundProgress);
        wotdLabel = (TextView) wotdCard.findViewById(R.id.textWotdLabel);
        wotdTitle = (TextView) wotdCard.findViewById(R.id.textWotdTitle);
        wotdSubtitle = (TextView) wotdCard.findViewById(R.id.textWotdSubtitle);
        wotdDate = (TextView) wotdCard.findViewById(R.id.textWotdDate);
        wotdLeftButton = (ImageView) wotdCard.findViewById(R.id.imageWotdLeft);
        wotdRightButton = (ImageView) wotdCard.findViewById(R.id.imageWotdRight);

        wotdLeftButton.setImageDrawable(DrawableStyles.getLeftArrowBackground(getActivity()));
        wotdRightButton.setImageDrawable(DrawableStyles.getRightArrowBackground(getActivity()));

        // Every tappable child of the card gets a ripple background tinted from the
        // color_background_wotd theme attribute.
        wotdIcon.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        wotdInfoButton.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        wotdSoundButton.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        wotdLabel.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        wotdTitle.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        wotdSubtitle.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        wotdDate.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        wotdLeftButton.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        wotdRightButton.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        recentCard = createRecentCard(contentView, inflater);
        recentProgress = (ProgressBar) recentCard.findViewById(R.id.progressRecent);
        recentIcon = (ImageView) recentCard.findViewById(R.id.imageRecentIcon);
        recentLabel = (TextView) recentCard.findViewById(R.id.textRecentLabel);
        recentSeeAll = (TextView) recentCard.findViewById(R.id.textRecentSeeAll);
        recentWordsLayout = (LinearLayout) recentCard.findViewById(R.id.linearRecentWords);

        recentIcon.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        recentLabel.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        recentSeeAll.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        recentWordsLayout.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        lookupCard = createLookupCard(contentView, inflater);
        translatorCard = createTranslatorCard(contentView, inflater);

        // A layout provides the upsell card either as a CardView or as a plain outer
        // RelativeLayout. The field is typed View so it can hold either, and the inner views are
        // looked up in whichever one was found.
        CardView cardPremium = (CardView)contentView.findViewById(R.id.cardPremium);
        RelativeLayout relativeOutsideContainer =
                (RelativeLayout)contentView.findViewById(R.id.relativeOutsideContainer);

        premiumCard = cardPremium;
        if (premiumCard == null) {
            premiumCard = relativeOutsideContainer;
        }

        premiumInside =
                (RelativeLayout)premiumCard.findViewById(R.id.relativeInsideContainer);
        premiumIcon = (ImageView)premiumCard.findViewById(R.id.imagePremiumIcon);
        discount = (TextView)premiumCard.findViewById(R.id.imageDiscount);
        premiumTitle = (TextView)premiumCard.findViewById(R.id.textPremiumTitle);
        premiumSubtitle = (TextView)premiumCard.findViewById(R.id.textPremiumSubtitle);
        goButton = (Button)premiumCard.findViewById(R.id.buttonGo);

        // Only some layouts contain the shadow images, hence the null checks. In the dark theme
        // they become INVISIBLE rather than GONE, so they keep their space and the card does not
        // shift.
        final boolean darkTheme = BaseThemedActivity.isDarkTheme(getActivity());
        ImageView imageShadowTop = (ImageView)premiumCard.findViewById(R.id.imageShadowTop);
        ImageView imageShadowLeft = (ImageView)premiumCard.findViewById(R.id.imageShadowLeft);
        ImageView imageShadowRight = (ImageView)premiumCard.findViewById(R.id.imageShadowRight);
        ImageView imageShadowBottom = (ImageView)premiumCard.findViewById(R.id.imageShadowBottom);

        if (imageShadowTop != null) {
            imageShadowTop.setVisibility(darkTheme ? View.INVISIBLE : View.VISIBLE);
        }

        if (imageShadowLeft != null) {
            imageShadowLeft.setVisibility(darkTheme ? View.INVISIBLE : View.VISIBLE);
        }
        if (imageShadowRight != null) {
            imageShadowRight.setVisibility(darkTheme ? View.INVISIBLE : View.VISIBLE);
        }
        if (imageShadowBottom != null) {
            imageShadowBottom.setVisibility(darkTheme ? View.INVISIBLE : View.VISIBLE);
        }

        inviteCard = createInviteCard(contentView, inflater);
        rateCard = createRateCard(contentView, inflater);
        noAdsCard = createNoAdsCard(contentView, inflater);
        noAdsSubtitle = (TextView)noAdsCard.findViewById(R.id.textNoAdsSubtitle);

        // Remote config returns a long, which is narrowed to int and formatted into the no-ads
        // subtitle. The no-ads card gets its click listener here because setClickListeners does
        // not cover it.
        int adsFreeDays = (int)FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
        String subtitle = String.format(getString(R.string.card_no_ads_subtitle), adsFreeDays);
        noAdsSubtitle.setText(subtitle);
        noAdsCard.setOnClickListener(this);
        // Only hides the rate card; onRemoteConfigUpdated can show it again when the flag turns on
        // later.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled")) {
            rateCard.setVisibility(View.GONE);
        }

        // The dictionary menu is created here because onResume reloads it and
        // onOptionsItemSelected reads its listener. The toolbar menu is cleared and this fragment
        // registers its own options menu, which onCreateOptionsMenu inflates.
        dictionaryMenu = new DictionaryMenu(this, contentView);
        setHasOptionsMenu(true);
        ((MainActivity)getActivity()).clearToolbarMenu();
        // Must run after every card field above is assigned, because it attaches listeners only to
        // views that are not null.
        setClickListeners();

        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The word loads at once only when the dictionary store is ready and ad permissions are
        // granted. Otherwise the fragment registers with MainActivity as dictionary listener, and
        // onLoadEnd loads the word later. If the host is not MainActivity and the store is not
        // ready, no word loads here.
        if (DictionaryManager.getInstance(getActivity()).isStoreReady() &&
                AdPermissions.hasPermissions(getActivity())) {
            loadWotd(dateMillis);
        }  else if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setDictionaryListener((DictionaryManager.Listener) this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Order matters here: cardTracked is reset just before updatePremiumCard, so the card
        // shown after each resume is logged once.
        setupMainScreen();

        loadRecentWords();

        dictionaryMenu.reload();

        cardTracked = false;
        updatePremiumCard();

        // The lookup card is only ever hidden here, never shown again, and in multi-pane layouts
        // layoutCards leaves it out under the same two conditions.
        if (MSDictApp.isLookupDisabled(getActivity()) || MSDictApp.isLookupHidden(getActivity())) {
            lookupCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadEnd() {
        // The callback may arrive after the fragment is detached, and isAdded guards the
        // getActivity and getString use below. The card order is re-read first so the rotation
        // uses the latest config.
        if (isAdded()) {
            loadPremiumCards();

            loadWotd(dateMillis);

            updatePremiumCard();
        }
    }

    @Override
    public void onMoreDictionaries() {
        // Opens the first available URL through MainActivity; with any other host the request is
        // ignored.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openFirstAvailableUrl();
        }
    }

    /**
     * Sets up MainActivity's toolbar, language bar, search view and title for the home screen; it
     * is called on every resume.
     */
    @Override
    protected void setupMainScreen() {
        ((MainActivity)getActivity()).showOfflineMode();

        ((MainActivity)getActivity()).setDrawerIndicator(true);

        ((MainActivity)getActivity()).setupLanguageBar();

        ((MainActivity)getActivity()).setToolbarTitleVisible(true);

        getActivity().setTitle(MSDictApp.getAppTitleHtml(getActivity()));

        SearchView n = ((MainActivity) getActivity()).getSearchView();
        ((MainActivity) getActivity()).configureSearchView(n);

        MainActivity activity = (MainActivity) getActivity();
        activity.getLanguageBar().setVisibility(View.VISIBLE);

        activity.getToolbarShadowView().setVisibility(View.VISIBLE);

        // In single-pane mode the toolbar gets a right margin of 16 dp, converted to pixels.
        if (!DisplayUtils.isMultiPane(getActivity())) {
            ((MainActivity) getActivity()).setToolbarRightMargin((int)DisplayUtils.dpToPx(16));
        }
    }

    @Override
    public void onPurchasesUpdated() {
        super.onPurchasesUpdated();

        // Purchases change both whether the upsell card shows and whether the no-ads menu item
        // stays. The card is refreshed here, and the menu is rebuilt through onPrepareOptionsMenu.
        if (isAdded()) {
            updatePremiumCard();

            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onRemoteConfigUpdated() {
        super.onRemoteConfigUpdated();

        // rateCard is null until onCreateView runs. After startup the flag can turn the card on or
        // off.
        if (rateCard != null && isAdded()) {
            rateCard.setVisibility(FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled") ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns the card found in the layout or, when a frameCard5 placeholder exists, a new card
     * inflated into it. The inner linear view is looked up only after addView so it is found
     * inside the inflated card; an earlier lookup would return null and setBackground would fail.
     */
    private CardView createLookupCard(View contentView, LayoutInflater inflater) {
        CardView cardLookup = (CardView)contentView.findViewById(R.id.cardLookup);
        FrameLayout frameCard5 = (FrameLayout)contentView.findViewById(R.id.frameCard5);

        if (frameCard5 != null) {
            cardLookup = (CardView)inflater.inflate(R.layout.card_lookup, frameCard5, false);

            frameCard5.addView(cardLookup);
        }

        LinearLayout linear = (LinearLayout)contentView.findViewById(R.id.linearLookupMain);

        linear.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        return cardLookup;
    }

    /**
     * Follows the same placeholder pattern as createLookupCard, using frameCard6 and the no-ads
     * layout, with the background step after addView.
     */
    private CardView createNoAdsCard(View contentView, LayoutInflater inflater) {
        CardView cardNoAds = (CardView)contentView.findViewById(R.id.cardNoAds);
        FrameLayout frameCard6 = (FrameLayout)contentView.findViewById(R.id.frameCard6);

        if (frameCard6 != null) {
            cardNoAds = (CardView)inflater.inflate(R.layout.card_no_ads, frameCard6, false);

            frameCard6.addView(cardNoAds);
        }

        LinearLayout linear = (LinearLayout)contentView.findViewById(R.id.linearNoAdsMain);

        linear.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        return cardNoAds;
    }

    /**
     * Follows the same placeholder pattern, using frameCard7 and the rate layout.
     */
    private CardView createRateCard(View contentView, LayoutInflater inflater) {
        CardView cardRate = (CardView)contentView.findViewById(R.id.cardRate);
        FrameLayout frameCard7 = (FrameLayout)contentView.findViewById(R.id.frameCard7);

        if (frameCard7 != null) {
            cardRate = (CardView)inflater.inflate(R.layout.card_rate, frameCard7, false);

            frameCard7.addView(cardRate);
        }

        LinearLayout linear = (LinearLayout)contentView.findViewById(R.id.linearRateMain);

        linear.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        return cardRate;
    }

    /**
     * Follows the same placeholder pattern, using frameCard8 and the invite-friends layout.
     */
    private CardView createInviteCard(View contentView, LayoutInflater inflater) {
        CardView cardInviteFriends = (CardView)contentView.findViewById(R.id.cardInviteFriends);
        FrameLayout frameCard8 = (FrameLayout)contentView.findViewById(R.id.frameCard8);

        if (frameCard8 != null) {
            cardInviteFriends =
                    (CardView)inflater.inflate(R.layout.card_invite_friends, frameCard8, false);

            frameCard8.addView(cardInviteFriends);
        }

        LinearLayout linear = (LinearLayout)contentView.findViewById(R.id.linearInviteFriendsMain);

        linear.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_background_wotd));

        return cardInviteFriends;
    }

    /**
     * Follows the same placeholder pattern with frameCard2, without the background step.
     */
    private CardView createRecentCard(View contentView, LayoutInflater inflater) {
        CardView cardRecent = (CardView)contentView.findViewById(R.id.cardRecent);
        FrameLayout frameCard2 = (FrameLayout)contentView.findViewById(R.id.frameCard2);

        if (frameCard2 != null) {
            cardRecent = (CardView)inflater.inflate(R.layout.card_recent, frameCard2, false);

            frameCard2.addView(cardRecent);
        }

        return cardRecent;
    }

    /**
     * Follows the same placeholder pattern with frameCard4. This method can only make the
     * translator card visible; when the translator is disabled, the card keeps the visibility set
     * in its layout.
     */
    private CardView createTranslatorCard(View contentView, LayoutInflater inflater) {
        CardView cardTranslator = (CardView)contentView.findViewById(R.id.cardTranslator);
        FrameLayout frameCard4 = (FrameLayout)contentView.findViewById(R.id.frameCard4);

        if (frameCard4 != null) {
            cardTranslator =
                    (CardView)inflater.inflate(R.layout.card_translator, frameCard4, false);

            frameCard4.addView(cardTranslator);
        }

        if (isTranslatorEnabled()) {
            cardTranslator.setVisibility(View.VISIBLE);
        }

        return cardTranslator;
    }

    /**
     * Follows the same placeholder pattern with frameCard1, without the background step.
     */
    private CardView createWotdCard(View contentView, LayoutInflater inflater) {
        CardView cardWotd = (CardView)contentView.findViewById(R.id.cardWotd);
        FrameLayout frameCard1 = (FrameLayout)contentView.findViewById(R.id.frameCard1);

        if (frameCard1 != null) {
            cardWotd = (CardView)inflater.inflate(R.layout.card_wotd, frameCard1, false);

            frameCard1.addView(cardWotd);
        }

        return cardWotd;
    }

    // Returns the frame that follows the current one; the last frame stays the last.
    private FrameLayout nextFrame(FrameLayout currentFrame, FrameLayout firstFrame,
                                  FrameLayout secondFrame, FrameLayout thirdFrame,
                                  FrameLayout fourthFrame, FrameLayout fiftFrame) {
        // Frames are compared by reference. A current frame that is none of the first four is
        // returned unchanged, so once the fifth frame is reached, further cards pile into it.
        if (currentFrame == firstFrame) {
            return secondFrame;
        }
        else if (currentFrame == secondFrame) {
            return thirdFrame;
        }
        else if (currentFrame == thirdFrame) {
            return fourthFrame;
        }
        else if (currentFrame == fourthFrame) {
            return fiftFrame;
        }
        else {
            return currentFrame;
        }
    }

    /**
     * Works only in multi-pane layouts. It clears frames 4 to 8 and refills them in a fixed order
     * with just the cards that apply, so shown cards sit in consecutive frames with no gaps.
     * Example: translator off, lookup on, offer off and rate on put lookup in frame 4, rate in
     * frame 5 and invite in frame 6, leaving frames 7 and 8 empty.
     */
    private void layoutCards() {
        if (isMultiPane()) {
            View view = getView();

            if (view != null) {
                FrameLayout frame4 = (FrameLayout) view.findViewById(R.id.frameCard4);
                FrameLayout frame5 = (FrameLayout) view.findViewById(R.id.frameCard5);
                FrameLayout frame7 = (FrameLayout) view.findViewById(R.id.frameCard7);
                FrameLayout frame8 = (FrameLayout) view.findViewById(R.id.frameCard8);
                FrameLayout frame6 = (FrameLayout) view.findViewById(R.id.frameCard6);

                // Clearing first detaches each card from its old frame. A view can have only one
                // parent, so addView below would throw if a card were still attached elsewhere.
                if (frame4 != null) {
                    frame4.removeAllViews();
                }

                if (frame5 != null) {
                    frame5.removeAllViews();
                }

                if (frame6 != null) {
                    frame6.removeAllViews();
                }

                if (frame7 != null) {
                    frame7.removeAllViews();
                }

                if (frame8 != null) {
                    frame8.removeAllViews();
                }

                // Frame 4 must exist in multi-pane layouts, because cards are added to it without
                // a null check. The five possible cards fit the five frames.
                FrameLayout currentFrame = frame4;

                if (isTranslatorEnabled()) {
                    currentFrame.addView(translatorCard);

                    currentFrame = nextFrame(currentFrame, frame4, frame5, frame6, frame7, frame8);
                }

                if (!MSDictApp.isLookupDisabled(getActivity()) && !MSDictApp.isLookupHidden(getActivity())) {
                    currentFrame.addView(lookupCard);

                    currentFrame = nextFrame(currentFrame, frame4, frame5, frame6, frame7, frame8);
                }

                if (OfferManager.shouldShowOfferNow(getActivity())) {
                    currentFrame.addView(noAdsCard);

                    currentFrame = nextFrame(currentFrame, frame4, frame5, frame6, frame7, frame8);
                }

                if (FirebaseRemoteConfig.getInstance().getBoolean("home_rate_enabled")) {
                    currentFrame.addView(rateCard);

                    currentFrame = nextFrame(currentFrame, frame4, frame5, frame6, frame7, frame8);
                }

                // In this layout the invite card is placed every time, in the first unused frame.
                currentFrame.addView(inviteCard);
            }
        }
    }

    /**
     * Each view is optional across layouts, so a listener is attached only where a view was found.
     * The no-ads card is wired in onCreateView, and the date text and the recent words container
     * get no listener.
     */
    private void setClickListeners() {
        if (wotdIcon != null) {
            wotdIcon.setOnClickListener(this);
        }

        if (wotdInfoButton != null) {
            wotdInfoButton.setOnClickListener(this);
        }

        if (wotdSoundButton != null) {
            wotdSoundButton.setOnClickListener(this);
        }

        if (wotdLabel != null) {
            wotdLabel.setOnClickListener(this);
        }

        if (wotdTitle != null) {
            wotdTitle.setOnClickListener(this);
        }

        if (wotdSubtitle != null) {
            wotdSubtitle.setOnClickListener(this);
        }

        if (wotdLeftButton != null) {
            wotdLeftButton.setOnClickListener(this);
        }

        if (wotdRightButton != null) {
            wotdRightButton.setOnClickListener(this);
        }

        if (recentIcon != null) {
            recentIcon.setOnClickListener(this);
        }

        if (recentLabel != null) {
            recentLabel.setOnClickListener(this);
        }

        if (recentSeeAll != null) {
            recentSeeAll.setOnClickListener(this);
        }

        if (lookupCard != null) {
            lookupCard.setOnClickListener(this);
        }

        if (translatorCard != null) {
            translatorCard.setOnClickListener(this);
        }

        if (premiumCard != null) {
            premiumCard.setOnClickListener(this);
        }

        if (goButton != null) {
            goButton.setOnClickListener(this);
        }

        if (inviteCard != null) {
            inviteCard.setOnClickListener(this);
        }

        if (rateCard != null) {
            rateCard.setOnClickListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.toolbar_home, menu);
    }

    /**
     * Runs after every invalidateOptionsMenu call, so the no-ads item appears or disappears as the
     * offer state changes.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (!OfferManager.shouldShowOfferNow(getActivity())) {
            menu.removeItem(R.id.menuNoAds);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // More dictionaries goes through the dictionary menu's listener when one is set and always
        // consumes the item. The no-ads item is consumed only when a NoAdsListener exists;
        // otherwise it falls through to super.
        if (id == R.id.menuMoreDictionaries) {
            if (dictionaryMenu != null && dictionaryMenu.getListener() != null) {
                dictionaryMenu.getListener().onMoreDictionaries();

                AnalyticsLogger.logSimpleEvent(getActivity(), "Home_Icon_More_Dicts");
            }

            return true;
        } else if (item.getItemId() == R.id.menuNoAds) {
            if (noAdsListener != null) {
                noAdsListener.onNoAdsClick();

                AnalyticsLogger.logSimpleEvent(getActivity(), "Home_Icon_No_Ads");

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onCreate. Null strings are stored as well, so onCreate
        // restores them as null.
        outState.putLong("date-millis", dateMillis);
        outState.putString("ad-unit-id", adUnitId);
        outState.putString("sound-url", soundUrl);
        outState.putString("wotd-url", wotdUrl);

        super.onSaveInstanceState(outState);
    }

    private boolean isTranslatorEnabled() {
        // True only when the remote translator flag is on and the user has either the full version
        // or translator access.
        return FirebaseRemoteConfig.getInstance().getBoolean("enabled_translator_card") &&
                (MSDictApp.isFullVersion(getActivity()) || MSDictApp.isTranslatorAllowed(getActivity()));
    }

    private void loadWotd(long dateMillis) {
        // Clearing wotdUrl first means any audio resolved before the new article arrives has no
        // base URL. showDate also empties the title and subtitle, which lets
        // WotdInfoCallback.onRequest use the URL as a fallback title only when no dictionary name
        // was set below.
        wotdUrl = null;

        showDate(dateMillis);

        updateNavButtons(dateMillis);

        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(dateMillis);

        // The callback sets the title to the dictionary path only when parseIndex returns an index
        // other than -1 and a path exists for it; in every case it then queues the article load.
        DailyArticle.showDailyArticleAt(new DailyArticle.ArticleCallback() {
            @Override
            public void onArticleReady(String url) {
                final DictionaryManager dm = DictionaryManager.getInstance(getActivity());
                int index = DictionaryManager.parseIndex(url);

                if (index != -1) {
                    String dictionaryName = DictionaryManager.getInstance(getActivity()).
                            getDictionaryPathAt(index);

                    if (dictionaryName != null) {
                        wotdTitle.setText(dictionaryName);
                    }
                }

                loadWotdInfo(url);
            }
        }, getActivity(), c);
    }

    private void openMarketForNoAds() {
        // Builds a store link for a fixed package with the referrer fields percent-encoded (%3D
        // for '=', %26 for '&'), so the whole referrer travels as one parameter value. The app
        // name is URL-encoded as the source, and if encoding throws, the raw referrer from
        // MSDictApp is used instead.
        String referrer = MSDictApp.getReferrer(getActivity());
        String appReferrer;

        try {
            appReferrer = URLEncoder.encode(getString(R.string.app_name), "utf-8");
        } catch (Exception e) {
            appReferrer = referrer;
        }

        Uri uri = Uri.parse("market://details?id=" +
                "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full" +
                "&referrer=utm_source%3D" + appReferrer + "%26utm_medium%3DDictInstallApps" +
                "%26utm_campaign%3DNoAds");
        final Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(uri);

        // startActivity throws when no app handles the market scheme; the error is only printed.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disables the forward arrow when the shown day plus one day lies after the current moment.
     * Example: a dateMillis equal to now gives tomorrow, which is after now, so the arrow is
     * disabled; a dateMillis one day earlier gives a moment just before now, so it is enabled. The
     * back arrow is never disabled.
     */
    private void updateNavButtons(long dateMillis) {
        Calendar today = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(dateMillis);
        currentDate.add(Calendar.DAY_OF_MONTH, 1);

        if (currentDate.after(today)) {
            wotdRightButton.setEnabled(false);
        } else {
            wotdRightButton.setEnabled(true);
        }
    }

    private void loadWotdInfo(String url) {
        // Stores the article URL before the info task is queued, so playAudio can resolve links
        // against it.
        wotdUrl = url;
        DictionaryManager.getInstance(getActivity()).enqueueTask(new WotdInfoCallback(url));
    }

    private void loadPremiumCards() {
        // Splits the remote value on '-', so "offline-ads-premium" gives three entries in that
        // order. An empty value leaves premiumCards null, and nextPremiumCard then returns its
        // input unchanged.
        String premium = FirebaseRemoteConfig.getInstance().getString("premium_cards");

        premiumCards = null;

        if (!TextUtils.isEmpty(premium)) {
            premiumCards = premium.split("-");
        }
    }

    private void loadRecentWords() {
        // Fills the recent card with up to ten of the newest history entries, joined by commas
        // into one bold line capped near 35 characters. With no history it shows a single label
        // instead. The progress bar is shown and hidden within this one synchronous call.
        recentProgress.setVisibility(View.VISIBLE);

        SearchHistory history = SearchHistory.getInstance(getActivity());
        int historySize = history.size();
        int maxLatestWordsToShow = 10;

        final int count = Math.min(historySize, maxLatestWordsToShow);
        String allWordsToShow = "";

        recentWordsLayout.removeAllViews();

        if (historySize > 0) {
            for (int i = 0; i < count; i++) {
                String title = history.get(i).getDisplayText();
                TextView textWord = new TextView(getActivity());

                textWord.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                        R.attr.color_background_wotd));
                textWord.setTextSize(22);
                textWord.setTextColor(DrawableStyles.getWordsTextColor(getActivity()));
                textWord.setTypeface(null, Typeface.BOLD);
                textWord.setMaxLines(1);

                // The separator goes only between words, so the last shown word has no trailing
                // comma.
                if (i < count - 1) {
                    title += ", ";
                }

                allWordsToShow += title;

                HtmlUtils.setHtmlText(textWord, title, HtmlUtils.SizeMode.Smaller);

                // The tag holds the entry's position, so the click handler opens that history
                // item.
                textWord.setTag(i);
                textWord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = (int)view.getTag();

                        ((MainActivity)getActivity()).showRecentFragment(
                                (Fragment) null, index);
                    }
                });

                recentWordsLayout.addView(textWord);

                // Shorten the last shown word so the whole line fits into 35 characters
                if (allWordsToShow.length() > 35) {
                    // Example: after "apple, banana, cherry, " (23 chars), the word "encyclopedia,
                    // " (14) makes 37. gapCount is 37 - 32 = 5 and substrPos is 14 - 5 = 9, giving
                    // "encyclope..." and a line of exactly 35 characters. A negative substrPos
                    // leaves the word as it is; either way the loop stops, so no later word is
                    // added.
                    String strDotDotDot = "...";
                    int wordChars = 35 - strDotDotDot.length();
                    int gapCount = allWordsToShow.length() - wordChars;
                    int substrPos = title.length() - gapCount;

                    if (substrPos >= 0) {
                        HtmlUtils.setHtmlText(textWord,
                                title.substring(0, substrPos) + strDotDotDot,
                                HtmlUtils.SizeMode.Smaller);
                    }

                    break;
                }
            }
        } else {
            // With an empty history the layout gets one plain label instead of word views.
            TextView label = new TextView(getActivity());

            label.setText("No recent words.");
            label.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                    R.attr.color_background_wotd));

            recentWordsLayout.addView(label);
        }

        recentProgress.setVisibility(View.GONE);
    }

    private void showDate(long dateMillis) {
        // Formats the day with the default locale's default date style. Title and subtitle are
        // emptied so the previous day's text does not linger while the new article loads.
        Calendar today = Calendar.getInstance();

        today.setTimeInMillis(dateMillis);

        java.text.DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        String date = dateFormat.format(today.getTime());

        wotdDate.setText(date);

        wotdTitle.setText("");
        wotdSubtitle.setText("");
    }

    private void showWordDayNote() {
        // An informational dialog about the word-of-the-day feature, closed by its single OK
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.word_day_note_dialog_title)
                .setMessage(R.string.word_day_note_dialog_text)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void openWotdArticle() {
        // Hands the shown day to MainActivity, which opens the full article; other hosts ignore
        // the tap.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showWordOfDay(dateMillis);
        }
    }

    public void playAudio(String url, ViewLoadingHelper.LoadingCallback audioSource) {
        // An empty link does nothing. The link is resolved against the current article URL, or
        // taken as it is when no article is loaded. In free mode, without an in-app or comics
        // purchase, the premium dialog opens instead of playback.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        DictUri baseUri = wotdUrl != null ? DictUri.parse(wotdUrl) : null;
        DictUri action = DictUri.parse(baseUri, url);

        DictionaryManager dm = DictionaryManager.getInstance(getActivity());

        boolean inAppPurchased = MSDictApp.isInAppPurchased(getActivity());
        boolean comicsPurchases = MSDictApp.isComicsPurchased(getActivity());

        if (dm.isFreeMode() && !inAppPurchased && !comicsPurchases) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showPremiumDialog("Article_Audio");
            }

            return;
        }

        // Drops the earlier audio task before queuing the new one, so repeated taps do not stack
        // requests.
        dm.dequeueTask(soundCallback);

        soundCallback = new AudioCallback(action.toString(), audioSource);
        dm.enqueueTask(soundCallback);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the stored fields and the first match wins; its
        // analytics label, if any, is logged once at the end. The upsell card logs through
        // logCurrentCardClick instead, and the info button logs nothing.
        if (view == null) {
            return;
        }

        String analyticsLabel = null;

        if (view == wotdTitle || view == wotdSubtitle ||
                view == wotdIcon || view == wotdLabel) {
            openWotdArticle();

            analyticsLabel = "Home_Card_WOTD_Open";
        } else if (view == wotdInfoButton) {
            showWordDayNote();
        } else if (view == wotdSoundButton) {
            playAudio(soundUrl, ViewLoadingHelper.beginLoading(getActivity(), view, wotdSoundProgress));

            analyticsLabel = "Home_Card_WOTD_Audio";
        } else if (view == wotdLeftButton) {
            shiftDate(-1);

            analyticsLabel = "Home_Card_WOTD_Go_Back";
        } else if (view == wotdRightButton) {
            shiftDate(1);

            analyticsLabel = "Home_Card_WOTD_Go_Forward";
        } else if (view == recentIcon || view == recentLabel || view == recentSeeAll) {
            ((MainActivity) getActivity()).showFragment((Fragment) this);

            analyticsLabel = "Home_Card_Recent_Word";
        } else if (view == premiumCard || view == goButton) {
            AnalyticsLogger.logCurrentCardClick(getActivity());

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showPremiumDialog("Home_Card");
            }
        } else if (view == lookupCard) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).searchEmpty();
            }

            analyticsLabel = "Home_Card_Lookup";
        } else if (view == translatorCard) {
            // Launches the installed translator app when a launch intent exists for it. Otherwise
            // openMarketForNoAds opens the store page, which links to this same package.
            final String translatorPackage = "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";

            if (AdPermissions.isPackageInstalled(getActivity(), translatorPackage)) {
                PackageManager pm = getActivity().getPackageManager();
                Intent launchTranslatorIntent = pm.getLaunchIntentForPackage(translatorPackage);

                if (launchTranslatorIntent != null) {
                    startActivity(launchTranslatorIntent);
                }
            } else {
                openMarketForNoAds();
            }

            analyticsLabel = "Home_Card_Translator";
        } else if (view == noAdsCard && noAdsListener != null) {
            noAdsListener.onNoAdsClick();

            analyticsLabel = "Home_Card_No_Ads";
        } else if (view == rateCard) {
            ((MainActivity)getActivity()).handleRateAction();

            analyticsLabel = "Home_Card_Rate";
        } else if (view == inviteCard) {
            ShareAppDialog.shareApp(getActivity());

            analyticsLabel = "Home_Card_Invite_Friends";
        }

        if (analyticsLabel != null) {
            AnalyticsLogger.logSimpleEvent(getActivity(), analyticsLabel);
        }
    }

    private void shiftDate(int dateShift) {
        // Moves the shown day by dateShift whole days, resets DailyArticle.seedOffset to 0 and
        // reloads. The forward arrow state set here from the old date is recomputed for the new
        // date by updateNavButtons inside loadWotd.
        Calendar today = Calendar.getInstance();
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(dateMillis);
        currentDate.add(Calendar.DAY_OF_MONTH, 1);

        if (currentDate.after(today)) {
            wotdRightButton.setEnabled(false);
        } else {
            wotdRightButton.setEnabled(true);
        }

        DailyArticle.seedOffset = 0;
        // One day is 86,400,000 ms. For a shift of 1 or -1 the int product fits, and it is widened
        // to long when added to dateMillis.
        dateMillis += dateShift * 24 * 60 * 60 * 1000;

        loadWotd(dateMillis);
    }

    @Override
    public void setBannerVisible(boolean show) {
        // Skipped when the fragment is detached. Otherwise the menu is rebuilt for the no-ads
        // item, the no-ads card follows the offer state, and in multi-pane the cards are laid out
        // again, which also adds or leaves out the no-ads card.
        if (!isAdded()) {
            return;
        }

        super.setBannerVisible(show);

        getActivity().invalidateOptionsMenu();

        boolean shouldShowOffer = OfferManager.shouldShowOfferNow(getActivity());

        if (noAdsCard != null) {
            noAdsCard.setVisibility(shouldShowOffer ? View.VISIBLE : View.GONE);
        }

        layoutCards();
    }

    private void updatePremiumCard() {
        // Shows or hides the upsell card. When the card is shown and a bulk promo is due, it
        // displays the discount promo; otherwise it shows a rotating card whose type and rotation
        // deadline persist in default shared preferences, and each type stays for at least 10
        // seconds.
        if (shouldShowPremiumCard()) {
            if (premiumCard != null) {
                premiumCard.setVisibility(View.VISIBLE);
            }

            if (Notificator.shouldShowBulkPromo(getActivity())) {
                discount.setVisibility(View.VISIBLE);
                showPromoCard();
            } else {
                discount.setVisibility(View.GONE);

                SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Without a stored card, rotation starts at offline; for full-version users it
                // starts at the first applicable card after offline.
                String nextCard = preferences.getString("next-premium-card",
                        defaultPremiumCard());

                // A thesaurus purchase forces the thesaurus card, and it is stored so the choice
                // persists.
                if (MSDictApp.isThesaurusPurchased(getActivity())) {
                    nextCard = "theusaurus";
                }

                long t0 = System.currentTimeMillis();
                long nextTime = preferences.getLong("next-premium-card-time", -1);

                // A stored value of -1 means no deadline yet. Setting the deadline 10 s ahead
                // keeps the first card instead of rotating at once.
                if (nextTime == -1) {
                    nextTime = t0 + 10 * 1000;
                }

                // Rotate to the next card once the current one has been shown long enough
                if (t0 > nextTime) {
                    // Example: with deadline T and the current time T + 15 s, the card advances
                    // and the new deadline becomes now + 10 s. At T - 3 s the same card is shown
                    // and T is kept.
                    nextTime = System.currentTimeMillis() + 10 * 1000;
                    nextCard = resolveCardType(nextCard);
                }

                // A type with no case here leaves the card with its previous look.
                switch (nextCard) {
                    case "offline": {
                        showOfflineCard();
                        break;
                    }
                    case "ads": {
                        showRemoveAdsCard();
                        break;
                    }
                    case "premium": {
                        showPremiumCard();
                        break;
                    }
                    case "audio": {
                        showAudioCard();
                        break;
                    }
                    case "theusaurus": {
                        showThesaurusCard();
                        break;
                    }
                    case "trial": {
                        showTrialCard();
                        break;
                    }
                }

                // Both values are written every time, so a rotation or the thesaurus override
                // persists; apply writes them asynchronously.
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("next-premium-card", nextCard);
                editor.putLong("next-premium-card-time", nextTime);
                editor.apply();
            }
        } else {
            if (premiumCard != null) {
                premiumCard.setVisibility(View.GONE);
            }
        }
    }

    private String defaultPremiumCard() {
        // For full-version users the start skips ahead from offline, because resolveCardType never
        // returns offline to them.
        return MSDictApp.isFullVersion(getActivity()) ? resolveCardType("offline") :
                "offline";
    }

    // Walks the configured card order and returns the first card that applies to the user
    private String resolveCardType(String cardType) {
        // A thesaurus purchase returns the thesaurus card before the configured order is
        // consulted.
        if (MSDictApp.isThesaurusPurchased(getActivity())) {
            return "theusaurus";
        }

        // Offline and premium both apply only to users without the full version. Ads needs the
        // user not to be ad-free, audio needs audio content not yet bought, and trial needs trial
        // days left.
        boolean showRemoveAdsCard = !MSDictApp.isAdFree(getActivity());
        boolean showPremiumCard = !MSDictApp.isFullVersion(getActivity());
        boolean showAudioCard = MSDictApp.hasAudio(getActivity()) && !MSDictApp.isAudioPurchased(getActivity());
        boolean showTrialCard = RegistrationManager.getInstance(getActivity()).getTrialDays() > 0;
        String nextCard = cardType;

        // Takes up to five steps through the configured order, starting after cardType, and
        // returns the first card that applies. Names without a case here, including theusaurus,
        // are skipped, and with premiumCards null the same card is checked five times. Example:
        // with order offline-ads-premium, a full version that is not ad-free, and a start at
        // offline, the first step gives ads, which is returned.
        for (int i = 0; i < 5; ++i) {
            nextCard = nextPremiumCard(nextCard);

            switch (nextCard) {
                case "offline": {
                    if (showPremiumCard) {
                        return nextCard;
                    }
                    break;
                }
                case "ads": {
                    if (showRemoveAdsCard) {
                        return nextCard;
                    }
                    break;
                }
                case "premium": {
                    if (showPremiumCard) {
                        return nextCard;
                    }
                    break;
                }
                case "audio": {
                    if (showAudioCard) {
                        return nextCard;
                    }
                    break;
                }
                case "trial": {
                    if (showTrialCard) {
                        return nextCard;
                    }
                    break;
                }
            }
        }

        // Returned when none of the five steps reached a card that applies.
        return "premium";
    }

    private String nextPremiumCard(String nextCard) {
        // Returns the entry after nextCard in the configured order, wrapping from the last entry
        // to the first. A name not in the list gives the first entry, since index stays -1.
        // Example with [offline, ads, premium]: ads gives premium, premium gives offline, audio
        // gives offline. A null list or null input returns the input.
        if (premiumCards != null && nextCard != null) {
            int index = -1;
            int i;

            for (i = 0; i < premiumCards.length; ++i) {
                if (nextCard.equals(premiumCards[i])) {
                    index = i;
                    break;
                }
            }

            if (index < premiumCards.length - 1) {
                return premiumCards[index + 1];
            }

            return premiumCards[0];
        }

        return nextCard;
    }

    private void showOfflineCard() {
        // Each show method restyles the same shared views with a background, icon, texts and
        // button colors. Only the first call after cardTracked is reset logs a card-shown event,
        // so later rotations in the same resume are not logged.
        premiumInside.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_home_offline_background));
        premiumIcon.setImageDrawable(DrawableStyles.getOfflineIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_offline_dictionary_title));
        premiumSubtitle.setText(getString(R.string.card_offline_dictionary_subtitle));
        goButton.setBackground(DrawableStyles.getOfflineButtonBackground(getActivity()));
        goButton.setTextColor(DrawableStyles.getOfflineButtonTextColor(getActivity()));

        if (!cardTracked) {
            AnalyticsLogger.logCardShown(getActivity(), "offline");

            cardTracked = true;
        }
    }

    private void showPremiumCard() {
        premiumInside.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_home_premium_background));
        premiumIcon.setImageDrawable(DrawableStyles.getPremiumIcon(getActivity()));

        // The title depends on free mode: the go-premium text in free mode, the full-version text
        // otherwise.
        if (DictionaryManager.getInstance(getActivity()).isFreeMode()) {
            premiumTitle.setText(getString(R.string.card_go_premium_title));
        } else {
            premiumTitle.setText(getString(R.string.label_banner_get_full));
        }

        premiumSubtitle.setText(getString(R.string.card_go_premium_subtitle));
        goButton.setBackground(DrawableStyles.getPremiumButtonBackground(getActivity()));
        goButton.setTextColor(DrawableStyles.getPremiumButtonTextColor(getActivity()));

        if (!cardTracked) {
            AnalyticsLogger.logCardShown(getActivity(), "premium");

            cardTracked = true;
        }
    }

    private void showPromoCard() {
        premiumInside.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_home_premium_background));
        premiumIcon.setImageDrawable(DrawableStyles.getPremiumIcon(getActivity()));

        if (DictionaryManager.getInstance(getActivity()).isFreeMode()) {
            premiumTitle.setText(getString(R.string.card_go_premium_title));
        } else {
            premiumTitle.setText(getString(R.string.label_banner_get_full));
        }

        // The promo looks like the premium card with a discount added. For a value such as 30, the
        // badge reads 30% and the subtitle starts with 30 followed by the discount text.
        String discountValue = DiscountPromo.getDiscountPercent(getActivity());
        String subtitle = discountValue + getString(R.string.card_go_premium_discount_subtitle);

        premiumSubtitle.setText(subtitle);
        discount.setText(discountValue + "%");
        goButton.setBackground(DrawableStyles.getPremiumButtonBackground(getActivity()));
        goButton.setTextColor(DrawableStyles.getPremiumButtonTextColor(getActivity()));

        if (!cardTracked) {
            AnalyticsLogger.logCardShown(getActivity(), "promo");

            cardTracked = true;
        }
    }

    private void showAudioCard() {
        // Audio upsell styling, logged under the name audio.
        premiumInside.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_home_audio_background));
        premiumIcon.setImageDrawable(DrawableStyles.getAudioIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_audio_title));
        premiumSubtitle.setText(getString(R.string.card_audio_subtitle));
        goButton.setBackground(DrawableStyles.getAudioButtonBackground(getActivity()));
        goButton.setTextColor(DrawableStyles.getAudioButtonTextColor(getActivity()));

        if (!cardTracked) {
            AnalyticsLogger.logCardShown(getActivity(), "audio");

            cardTracked = true;
        }
    }

    private void showRemoveAdsCard() {
        // Remove-ads styling, logged under the name ads.
        premiumInside.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_home_remove_ads_background));
        premiumIcon.setImageDrawable(DrawableStyles.getRemoveAdsIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_remove_ads_title));
        premiumSubtitle.setText(getString(R.string.card_remove_ads_subtitle));
        goButton.setBackground(DrawableStyles.getRemoveAdsButtonBackground(getActivity()));
        goButton.setTextColor(DrawableStyles.getRemoveAdsButtonTextColor(getActivity()));

        if (!cardTracked) {
            AnalyticsLogger.logCardShown(getActivity(), "ads");

            cardTracked = true;
        }
    }

    private void showThesaurusCard() {
        // Reuses the offline background and button style with the thesaurus icon and texts.
        premiumInside.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_home_offline_background));
        premiumIcon.setImageDrawable(DrawableStyles.getThesaurusIcon(getActivity()));
        premiumTitle.setText(getString(R.string.card_get_thesaurus_title));
        premiumSubtitle.setText(getString(R.string.card_get_thesaurus_subtitle));
        goButton.setBackground(DrawableStyles.getOfflineButtonBackground(getActivity()));
        goButton.setTextColor(DrawableStyles.getOfflineButtonTextColor(getActivity()));

        if (!cardTracked) {
            AnalyticsLogger.logCardShown(getActivity(), "theusaurus");

            cardTracked = true;
        }
    }

    private void showTrialCard() {
        premiumInside.setBackground(DrawableStyles.getRippleBackground(getActivity(),
                R.attr.color_home_audio_background));
        premiumIcon.setImageDrawable(DrawableStyles.getHomeTrialCard(getActivity()));
        premiumTitle.setText(getString(R.string.card_trial_title));

        String subtitle;
        // Formats the remaining trial days into the subtitle, or shows the no-trial text when none
        // remain. resolveCardType picks trial only while days remain, but a stored trial card is
        // still shown until the next rotation.
        int trialDays = RegistrationManager.getInstance(getContext()).getTrialDays();

        if (trialDays > 0) {
            subtitle = String.format(getString(R.string.card_trial_subtitle), trialDays);
        } else {
            subtitle = getString(R.string.label_about_no_trial);
        }

        premiumSubtitle.setText(subtitle);
        goButton.setBackground(DrawableStyles.getAudioButtonBackground2(getActivity()));
        goButton.setTextColor(DrawableStyles.getAudioButtonTextColor2(getActivity()));

        if (!cardTracked) {
            AnalyticsLogger.logCardShown(getActivity(), "trial");

            cardTracked = true;
        }
    }

    private boolean shouldShowPremiumCard() {
        // For thesaurus or full-version owners the card shows only when
        // BillingManager.checkPremium is true. Everyone else sees it unless they have an in-app or
        // comics purchase.
        boolean inAppPurchased = MSDictApp.isInAppPurchased(getActivity());
        boolean comicsPurchases = MSDictApp.isComicsPurchased(getActivity());
        boolean premium = BillingManager.checkPremium(getActivity());

        if (MSDictApp.isThesaurusPurchased(getActivity()) || MSDictApp.isFullVersion(getActivity())) {
            return premium;
        } else {
            return !inAppPurchased && !comicsPurchases;
        }
    }

    /**
     * Queued task for one audio link. It plays the returned stream through AudioPlayer and shows
     * an unsupported-format error dialog when play returns false.
     */
    private class AudioCallback extends ErrorHandlingCallback {
        private ViewLoadingHelper.LoadingCallback audioSource;

        AudioCallback(String requestString, ViewLoadingHelper.LoadingCallback audioSource) {
            super(requestString);

            this.audioSource = audioSource;
        }

        @Override
        protected Context getContext2() {
            return getActivity();
        }

        @Override
        public void onData(String url, int fileType, InputStream stream) {
            if (AudioPlayer.play(getContext2(), fileType, stream, audioSource)) {
                return;
            }

            String unsupportedString =
                    getContext2().getString(R.string.msg_unsupported_file_format);

            ErrorDialogs.showErrorDialog(getActivity(), unsupportedString, null);
        }
    }

    /**
     * Queued task for the word-of-the-day article. onRequest fills the card from the parsed markup
     * and picks the audio link, and onFinish stores the URL in title.
     */
    private class WotdInfoCallback extends ErrorHandlingCallback {
        String title;

        public WotdInfoCallback(String requestString) {
            super(requestString);
        }

        public void onStatusMessage(String message) {
        }

        @Override
        public void handleError2(Throwable ex) {
            super.handleError2(ex);
        }

        @Override
        protected Context getContext2() {
            return getActivity();
        }

        /**
         * Walks the nodes in order through getNextNode and returns the first link that passes
         * three tests: it comes from a node of the checked type, it belongs to the current
         * dictionary, and its query has a bare data token. It returns null when no node qualifies.
         * A link with no query part is skipped.
         */
        private String findDataUrl(MarkupNode node) {
            while (node != null) {
                if (node.getNodeType() == 7) {
                    boolean sameDictionary = matchesDictionary(node);
                    String foundUrl = node.getAttribute(1);

                    if (foundUrl != null && sameDictionary) {
                        // look for a 'data' parameter in the link's query
                        int p = foundUrl.indexOf("?");

                        if (p < 0) {
                            node = node.getNextNode();
                            continue;
                        }
                        String query = foundUrl.substring(p + 1);
                        StringTokenizer st = new StringTokenizer(query, "&");

                        while (st.hasMoreTokens()) {
                            String tk = st.nextToken();

                            // Only a bare data token matches. In "x?id=5&data" the second token
                            // matches, but "x?data=1" does not, because its token is data=1.
                            if ("data".equalsIgnoreCase(tk)) {
                                return foundUrl;
                            }
                        }
                    }
                }

                node = node.getNextNode();
            }

            return null;
        }

        private boolean matchesDictionary(MarkupNode n) {
            // Looks up the file of the dictionary whose key is the current name and compares it,
            // ignoring case, with the node's path attribute. A node without that attribute always
            // matches. If no dictionary has the current key, no non-empty path can match.
            String pathToMatch = n.findAttribute(3);
            final DictionaryInfo[] dictInfo =
                    DictionaryManager.getInstance(getContext2()).getDictionaries();
            final String dictKey = DictionaryManager.getInstance(getContext2()).getCurrentName();
            String dictionaryFile = "";

            for (DictionaryInfo idi : dictInfo) {
                if (idi.getKey().equals(dictKey)) {
                    dictionaryFile = idi.file;

                    break;
                }
            }

            if (!TextUtils.isEmpty(pathToMatch)) {
                return pathToMatch.equalsIgnoreCase(dictionaryFile);
            }

            return true;
        }

        @Override
        public void onRequest(String url, MarkupNode result, String htmlData) {
            // Falls back to the URL as title only when nothing set one earlier. Example: a
            // 30-character URL becomes its first 18 characters plus "...", 21 in all; URLs of 20
            // characters or fewer are kept whole.
            if (TextUtils.isEmpty(wotdTitle.getText())) {
                String text = url;

                if (text.length() > 20) {
                    text = text.substring(0, 18) + "...";
                }

                wotdTitle.setText(text);
            }

            // The subtitle comes from the second child of the root's first child, with empty img
            // elements stripped before the HTML is parsed.
            MarkupNode firstChild = result.getFirstChild();

            if (firstChild != null) {
                MarkupNode secondNode = firstChild.getNextSibling();
                String hackHtml = "";

                if (secondNode != null) {
                    hackHtml = secondNode.toString().replace("<img></img>", "");
                }

                Spanned tocText = Html.fromHtml(hackHtml);

                // Text starting with Table of contents: is skipped, so the subtitle stays empty as
                // showDate left it.
                if (!tocText.toString().startsWith("Table of contents:")) {
                    wotdSubtitle.setText(Html.fromHtml(hackHtml));
                }
            }

            // Stored on the fragment, so the sound button plays this link later.
            soundUrl = findDataUrl(result);

            RelativeLayout.LayoutParams params;
            float dpToPx;

            // With audio, the info button drops its alignment to the parent's right edge (addRule
            // with 0 removes the rule) and gets a 4 dp right margin beside the sound button.
            // Without audio, the sound button is hidden and the info button aligns to the right
            // edge with no margin.
            if (!TextUtils.isEmpty(soundUrl)) {
                wotdSoundButton.setVisibility(View.VISIBLE);

                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params =
                        (RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams();
                dpToPx = DisplayUtils.dpToPx(4);
            } else {
                wotdSoundButton.setVisibility(View.GONE);

                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                params =
                        (RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams();
                dpToPx = DisplayUtils.dpToPx(0);
            }

            params.rightMargin = (int) dpToPx;
        }

        @Override
        public void onFinish(String url) {
            // Keeps the finished request's URL in title.
            this.title = url;
        }
    }
}
