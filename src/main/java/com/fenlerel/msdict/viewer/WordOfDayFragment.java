/*
 * Hosts a day-by-day pager of daily articles covering the 365 days that end today. progress maps a
 * page position to a timestamp, and positionForTime maps one back. The adapter builds one
 * ArticleDayFragment per position from that timestamp. Each time the visible page changes, it
 * updates selectedTime and the date label. It also either takes that page's URL at once or
 * registers this fragment as its listener until the URL arrives. The arrows move one page within
 * bounds, and selectedTime is saved under "date" and restored in onCreate.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenlerel.monetization.SmartNativeAd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WordOfDayFragment extends ArticlePagerFragment implements ArticleDayFragment.ArticleListener {

    private LinearLayout toolbarContainer;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
    private ImageView shareButton;
    private TextView dateText;

    private ImageView previousArrow;
    private ImageView nextArrow;
    private long selectedTime;

    private class DayPagerAdapter extends ArticlePagerAdapter {
        private DayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Position 364 is today and position 0 is 364 days earlier.
            return 365;
        }

        @Override
        public Fragment getItem(int position) {
            ArticleDayFragment fragment = ArticleDayFragment.newInstance(progress(position));
            fragment.setProgressListener(WordOfDayFragment.this);
            return fragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The body runs only when the primary page actually changes, so repeated calls for the
            // same page do no work.
            if (getCurrentFragment() != object) {
                super.setPrimaryItem(container, position, object);
                selectedTime = progress(position);
                if (getCurrentFragment() instanceof ArticleDayFragment) {
                    ArticleDayFragment day = (ArticleDayFragment) getCurrentFragment();
                    String url = day.getArticleUrl();
                    WordOfDayFragment listener = null;
                    // A page that already has its URL provides it now, and its listener is
                    // cleared. Otherwise this fragment is registered, so articleChanged receives
                    // the URL when it is ready.
                    if (!TextUtils.isEmpty(url)) {
                        currentUrl = url;
                        listener = null;
                    } else
                        listener = WordOfDayFragment.this;
                    day.playSound(listener);
                }
                updateDateLabel(selectedTime);
            }
        }
    }

    /**
     * Counts back whole days from now. For example, position 362 gives now minus 2 × 86,400,000
     * ms. The int product 364×24×3600 fits before the final long multiply.
     */
    private long progress(int position) {
        long todayMS = Calendar.getInstance().getTimeInMillis();
        return todayMS - (364 - position) * 24 * 3600 * 1000L;
    }

    public static WordOfDayFragment newInstance(long time) {
        Bundle arguments = new Bundle();
        arguments.putLong("date", time);
        WordOfDayFragment fragment = new WordOfDayFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private int positionForTime(long time) {
        long todayMS = Calendar.getInstance().getTimeInMillis();
        // The inverse of progress, with truncating division. A time 1.5 days ago gives 364 − 1 =
        // 363. Times older than 364 days give negative positions, and future times give positions
        // above 364.
        int adapterPosition = (int) (364 - (todayMS - time) / (24 * 3600000L));
        return adapterPosition;
    }

    private void updateDateLabel(long progress) {
        Calendar now = Calendar.getInstance();
        Calendar date = (Calendar) now.clone();
        date.setTimeInMillis(progress);
        // The date is formatted as "dd MMMM yyyy" with US month names.
        dateText.setText(dateFormat.format(date.getTime()));
        date.add(Calendar.DAY_OF_MONTH, 1);
        // The next arrow is disabled when the shown date plus one day lies after now. For today's
        // page this always holds.
        if (date.after(now))
            nextArrow.setEnabled(false);
        else
            nextArrow.setEnabled(true);
    }

    /**
     * Shows the note dialog, which the OK button dismisses.
     */
    private void showFontSizePopup() {
        new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.Strings.word_day_note_dialog_title)
                .setMessage(AppResources.Strings.word_day_note_dialog_text)
                .setPositiveButton(AppResources.Strings.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void articleChanged(String url, ArticleFragment fragment) {
        // Only the current page may set currentUrl; reports from other pages are ignored.
        if (fragment == pagerAdapter.getCurrentFragment())
            currentUrl = url;
    }

    @Override
    protected View getToolbarView() {
        View cancelLink = super.getToolbarView();
        // Multi-pane layouts use this fragment's own toolbar container instead of the inherited
        // view.
        if (isMultiPane())
            return toolbarContainer;
        return cancelLink;
    }

    @Override
    protected void onPause2() {
        super.onPause2();
        // Sends arrow clicks to onClick. It is called from onCreateView once the arrow views
        // exist.
        previousArrow.setOnClickListener(this);
        nextArrow.setOnClickListener(this);
    }

    @Override
    public void setupMainScreen() {
        super.setupMainScreen();
        ((MainActivity) getActivity()).hideOfflineMode();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).setTitle(AppResources.Strings.label_word_day);
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        // Reuses the activity's title-right image as this screen's button; onStop hides it again.
        shareButton = ((MainActivity) getActivity()).getTitleRightImageView();
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The share button opens the dialog and also reaches super.onClick, since it matches
        // neither arrow.
        if (view == shareButton) {
            showFontSizePopup();
        }
        if (view == previousArrow) {
            // The bounds 0 and 364 match the adapter's 365 pages.
            if (position <= 0)
                return;
            articlePager.setCurrentItem(position - 1);
        } else if (view == nextArrow) {
            if (position >= 364)
                return;
            articlePager.setCurrentItem(position + 1);
        } else
            super.onClick(view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // On first creation the selected time defaults to now unless the arguments supply a
            // date.
            selectedTime = Calendar.getInstance().getTimeInMillis();
            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("date"))
                selectedTime = arguments.getLong("date");
            initialLoad = true;
        } else if (savedInstanceState.containsKey("date"))
            selectedTime = savedInstanceState.getLong("date");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.Layouts.pager_wotd, container, false);
        toolbarContainer = root.findViewById(AppResources.ViewIds.linearToolbarContainer);
        toolbar = root.findViewById(AppResources.ViewIds.toolbar_article);
        dateText = root.findViewById(AppResources.ViewIds.textWotdDate);
        previousArrow = root.findViewById(AppResources.ViewIds.imageArrowLeft);
        nextArrow = root.findViewById(AppResources.ViewIds.imageArrowRight);
        titleView = root.findViewById(AppResources.ViewIds.title);
        audioIcon = root.findViewById(AppResources.ViewIds.icon_audio);
        audioProgress = root.findViewById(AppResources.ViewIds.imageAudioProgress);
        shareFab = getActivity().findViewById(AppResources.ViewIds.fabShare);
        swipeHint = root.findViewById(AppResources.ViewIds.textSwipe);
        loadProgress = root.findViewById(AppResources.ViewIds.progressLoadArticle);
        articlePager = root.findViewById(AppResources.ViewIds.pagerArticle);
        setNativeAd((SmartNativeAd) root.findViewById(AppResources.ViewIds.smartNativeAd));

        onPause2();
        ((MainActivity) getActivity()).clearToolbarMenu();
        setHasOptionsMenu(false);
        pagerAdapter = new DayPagerAdapter(getChildFragmentManager());
        articlePager.addOnPageChangeListener(this);
        articlePager.setAdapter(pagerAdapter);
        // Opens the page for the selected time. On first load onPageSelected is called directly,
        // so position is set before any arrow click.
        articlePager.setCurrentItem(positionForTime(selectedTime));
        if (initialLoad) {
            onPageSelected(positionForTime(selectedTime));
            initialLoad = false;
        }
        return root;
    }

    @Override
    public void onPageSelected(int page) {
        // Records the page that the arrow buttons step from.
        position = page;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because onStop hides the share button.
        setupMainScreen();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate restores.
        outState.putLong("date", selectedTime);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (shareButton != null)
            shareButton.setVisibility(View.GONE);
    }
}
