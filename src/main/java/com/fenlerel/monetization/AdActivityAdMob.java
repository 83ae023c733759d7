/*
 * Shows a native AdMob ad, taken from NativeAdHolder, full screen when the user opens an ad
 * notification. onCreate reads the notification type from the intent extras and picks either the
 * content-ad or the app-install-ad layout. The matching populate method binds the ad's assets to
 * that layout's views and hands the ad to its view last. The activity closes itself when the
 * extras or the held ad are missing, when a close icon is tapped, or as soon as it is paused.
 */
package com.fenlerel.monetization;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.fenlerel.msdict.viewer.AppResources;

import java.util.List;

public class AdActivityAdMob extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsLogger.logNotificationOpen(this, "com.fenlerel.msdict.intent.action.AD");
        // Without extras, or without the type key, there is nothing to show, so the activity
        // finishes at once.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.containsKey("AD_NOTIFICATION_TYPE")) {
            int type = extras.getInt("AD_NOTIFICATION_TYPE");
            // A type of 301 selects the content ad; any other value falls through to the install
            // ad.
            if (type == 301) {
                this.showContentAd();
            } else {
                this.showInstallAd();
            }
        } else {
            this.finish();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means the ad is shown once: leaving the screen discards it rather
        // than keeping it in the back stack.
        this.finish();
    }

    private void showContentAd() {
        // The ad must already have been loaded and stored in the shared holder; a null here means
        // no content ad is ready.
        NativeContentAd nativeContentAd = NativeAdHolder.getInstance().getAdMobContentAd();
        if (nativeContentAd != null) {
            this.setContentView(AppResources.Layouts.ad_activity_ad_mob_content);
            // The close icon is wired to this activity's onClick, which matches it by id.
            this.findViewById(AppResources.ViewIds.ad_content_image_close).setOnClickListener(this);
            NativeContentAdView adView = (NativeContentAdView)this.findViewById(AppResources.ViewIds.native_ad_layout);
            this.populateContentAdView(nativeContentAd, adView);
        } else {
            this.finish();
        }

    }

    /**
     * Each asset view is registered on the ad view first, so the getters below return those same
     * views when the text is set. setNativeAd runs last, after every registered view has its
     * content.
     */
    private void populateContentAdView(NativeContentAd ad, NativeContentAdView adView) {
        adView.setHeadlineView(adView.findViewById(AppResources.ViewIds.ad_content_text_headline));
        adView.setImageView(adView.findViewById(AppResources.ViewIds.ad_content_image_primary));
        adView.setBodyView(adView.findViewById(AppResources.ViewIds.ad_content_text_body));
        adView.setCallToActionView(adView.findViewById(AppResources.ViewIds.ad_content_button));
        adView.setAdvertiserView(adView.findViewById(AppResources.ViewIds.ad_content_text_advertiser));
        ((TextView)adView.getHeadlineView()).setText(ad.getHeadline());
        ((TextView)adView.getBodyView()).setText(ad.getBody());
        ((TextView)adView.getCallToActionView()).setText(ad.getCallToAction());
        ((TextView)adView.getAdvertiserView()).setText(ad.getAdvertiser());
        // The content view gets only the first image. The image view is made visible (0 is
        // View.VISIBLE) only when at least one image exists; otherwise it keeps the layout's own
        // visibility.
        List images = ad.getImages();
        if (images.size() > 0) {
            ((ImageView)adView.getImageView()).setImageDrawable(((com.google.android.gms.ads.formats.NativeAd.Image)images.get(0)).getDrawable());
            adView.getImageView().setVisibility(0);
        }

        adView.setNativeAd(ad);
    }

    private void showInstallAd() {
        // Same flow as showContentAd, with the install-ad layout and its own close icon.
        NativeAppInstallAd nativeAppInstallAd = NativeAdHolder.getInstance().getAdMobInstallAd();
        if (nativeAppInstallAd != null) {
            this.setContentView(AppResources.Layouts.ad_activity_ad_mob_install);
            this.findViewById(AppResources.ViewIds.ad_install_image_close).setOnClickListener(this);
            NativeAppInstallAdView nativeAppInstallAdView = (NativeAppInstallAdView)this.findViewById(AppResources.ViewIds.ad_install_native);
            this.populateAppInstallAdView(nativeAppInstallAd, nativeAppInstallAdView);
        } else {
            this.finish();
        }

    }

    /**
     * Looks up each asset view directly, fills it, and only then registers the views and the ad on
     * adView.
     */
    private void populateAppInstallAdView(NativeAppInstallAd installAd, NativeAppInstallAdView adView) {
        com.google.android.gms.ads.formats.NativeAd.Image image = null;
        TextView headlineView = (TextView)adView.findViewById(AppResources.ViewIds.ad_install_text_headline);
        ImageView imageView = (ImageView)adView.findViewById(AppResources.ViewIds.ad_install_image_primary);
        TextView bodyView = (TextView)adView.findViewById(AppResources.ViewIds.ad_install_text_body);
        ImageView iconView = (ImageView)adView.findViewById(AppResources.ViewIds.ad_install_image_icon);
        Button callToActionView = (Button)adView.findViewById(AppResources.ViewIds.ad_install_button);
        TextView priceView = (TextView)adView.findViewById(AppResources.ViewIds.ad_install_text_price);
        RatingBar ratingBar = (RatingBar)adView.findViewById(AppResources.ViewIds.ad_install_rating);
        List images = installAd.getImages();
        // The primary image is the first ad image when there is one; otherwise the app icon is
        // used in its place.
        if (images != null && images.size() > 0) {
            image = (com.google.android.gms.ads.formats.NativeAd.Image)images.get(0);
        } else {
            image = installAd.getIcon();
        }

        headlineView.setText(installAd.getHeadline());
        imageView.setImageDrawable(image.getDrawable());
        bodyView.setText(installAd.getBody());
        iconView.setImageDrawable(installAd.getIcon().getDrawable());
        callToActionView.setText(installAd.getCallToAction());
        CharSequence price = installAd.getPrice();
        // A null price leaves the price view as the layout set it. An empty price shows the "free"
        // string in upper case, and any other price is shown as given.
        if (price != null) {
            priceView.setText(price.length() > 0?price:this.getString(AppResources.Strings.free).toUpperCase());
        }

        // The rating is converted through its string form to a float. With no rating the bar is
        // hidden with INVISIBLE (4), which still keeps its space in the layout.
        if (installAd.getStarRating() != null) {
            ratingBar.setVisibility(0);
            ratingBar.setRating(Float.valueOf(installAd.getStarRating().toString()).floatValue());
        } else {
            ratingBar.setVisibility(4);
        }

        adView.setHeadlineView(headlineView);
        adView.setImageView(imageView);
        adView.setBodyView(bodyView);
        adView.setIconView(iconView);
        adView.setCallToActionView(callToActionView);
        adView.setPriceView(priceView);
        adView.setStarRatingView(ratingBar);
        adView.setNativeAd(installAd);
    }

    @Override
    public void onClick(View view) {
        // Both close icons share this listener, and only one of the two layouts is ever inflated.
        if (view.getId() == AppResources.ViewIds.ad_install_image_close || view.getId() == AppResources.ViewIds.ad_content_image_close) {
            this.finish();
        }

    }
}
