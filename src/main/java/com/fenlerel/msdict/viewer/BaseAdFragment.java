/*
 * Base for fragments that show a banner view and a native ad. It tracks whether banners should be
 * visible in showBanner, which persists across recreation through the saved state, and re-applies
 * it on resume, on task completion and on purchase changes. updateBanner loads banners when
 * showing and shows the native ad when not, except in ArticleFragment. It also hides the native ad
 * whenever native ads are disallowed. onDestroy releases both ad objects.
 */
package com.fenlerel.msdict.viewer;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

/**
 *	A class that implements base functionality for showing and hiding banners
 */
public abstract class BaseAdFragment extends Fragment implements MSDictApp.Task2, RegistrationManager.RegistrationCallback {
	protected SmartNativeAd nativeAd;
	private boolean showBanner;
	/**
	 * Remembered so an ad assigned later through setNativeAd receives the same listener.
	 */
	private SmartNativeAd.SmartNativeAdListener adListener;
	protected SmartAdBanner bannerView;

	public void setAdListener(SmartNativeAd.SmartNativeAdListener adListener) {
		this.adListener = adListener;

		if( nativeAd != null ) {
			nativeAd.setSmartNativeAdListener(adListener);
		}
	}

	protected void setNativeAd(SmartNativeAd ad) {
		this.nativeAd = ad;
		// Re-applies the stored listener, so the listener and the ad can be set in either order.
		setAdListener(this.adListener);
	}

	public void setBannerVisible(boolean show) {
		updateBanner(show, true);
	}

	/**
	 * The ArticleFragment check skips loading and showing entirely for that subclass. The
	 * useNativeAds check applies to every subclass. For example, show=false with
	 * useNativeAds=false first shows the native ad and then hides it again.
	 */
	public void updateBanner(boolean show, boolean useNativeAds) {
		showBanner = show;
		if( !(this instanceof ArticleFragment)) {
			if( bannerView != null && show ) {
				bannerView.loadBanners(getActivity());
			}
			if( nativeAd != null && !show ) {
				nativeAd.showAd(getActivity());
			}
		}
		if( !useNativeAds && nativeAd != null ) {
			nativeAd.hideAd();
		}
	}

	protected boolean isMultiPane() {
		Resources res = getResources();
		return res.getBoolean(AppResources.Bools.multi_pane_layout);
	}

	protected void setupMainScreen() {
		((MainActivity)getActivity()).setToolbarTitleVisible(false);
		((MainActivity)getActivity()).clearToolbarMenu();
		((MainActivity)getActivity()).setupSearchView();
	}

	@Override
	public void onDone() {
		// Re-applies the current visibility once the MSDictApp task completes.
		setBannerVisible(showBanner);
	}

	@Override
	public void onFailed() {

	}

	@Override
	public void execute() {
	}

	/** Called by the host when the purchases have changed: the banners follow the new state. */
	public void onPurchasesUpdated() {
		if (isAdded())
			setBannerVisible(showBanner);
	}

	/** Called by the host when the remote configuration has been fetched. */
	public void onRemoteConfigUpdated() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without saved state, for example on first creation, banners default to visible.
		if( savedInstanceState != null && savedInstanceState.containsKey("KEY_SHOW_BANNER")) {
			showBanner = savedInstanceState.getBoolean("KEY_SHOW_BANNER");
		} else {
			showBanner = true;
		}
	}

	@Override
	public void onDestroy() {
		if( bannerView != null ) {
			bannerView.destroyAds();
		}
		if( nativeAd != null ) {
			nativeAd.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		setBannerVisible(showBanner);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("KEY_SHOW_BANNER", showBanner);
	}
}
