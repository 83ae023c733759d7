/*
 * Shows an offer to install another app, with the app-specific details supplied by the subclass
 * that createForApp picks: package id, icon and name. onCreateView looks up the views, fills them,
 * and builds the offer text from the app name and an ad-free day count read from Firebase Remote
 * Config. The download button opens a Google Play market link that carries referrer campaign
 * parameters. The close image dismisses the dialog. Inflation and window sizing come from
 * ResponsiveDialogFragment.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.e.DrawableStyles;

import java.net.URLEncoder;

public abstract class OfferAppDialog extends ResponsiveDialogFragment implements View.OnClickListener {
    public static final String CLASS_NAME = OfferAppDialog.class.getCanonicalName();

    /**
     * Maps an interstitial key to its offer subclass. A key that matches none of the five cases
     * returns null, so callers must check before showing it, and a null key throws
     * NullPointerException from the string switch.
     */
    public static OfferAppDialog createForApp(String interstitialName) {
        OfferAppDialog dialog = null;

        switch (interstitialName) {
            case "media":
                dialog = new MediaOfferDialog();
                break;
            case "office":
                dialog = new OfficeOfferDialog();
                break;
            case "file_commander":
                dialog = new FileCommanderOfferDialog();
                break;
            case "quick_pdf_scanner":
                dialog = new QuickPdfScannerOfferDialog();
                break;
            case "translator":
                dialog = new TranslatorOfferDialog();
                break;
        }
        return dialog;
    }

    private ImageView closeImage;
    private TextView downloadText;
    private ImageView appIcon;
    private TextView appNameText;
    private Button downloadButton;

    /**
     * Acts only when AdPermissions.isFullScreen() is true: it sets the close image's top margin to
     * 40 dp and the app name's to 20 dp by changing the params objects the views already hold. The
     * fields must already be assigned, which is why onCreateView calls this last.
     */
    private void adjustMargins(){
        if(AdPermissions.isFullScreen()){
            RelativeLayout.LayoutParams closeImgLayoutParams = (RelativeLayout.LayoutParams)closeImage.getLayoutParams();
            RelativeLayout.LayoutParams appNameTextLayoutParams = (RelativeLayout.LayoutParams)appNameText.getLayoutParams();

            closeImgLayoutParams.topMargin = (int)DisplayUtils.dpToPx(40.0F);
            appNameTextLayoutParams.topMargin = (int)DisplayUtils.dpToPx(20.0F);
        }
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.Layouts.offer_app_fragment;
    }

    /**
     * Subclass hooks: the package id used in the store URI, the icon drawable, and the localized
     * name used for both the title and the offer text.
     */
    protected abstract String getTargetPackage();
    protected abstract int getIconResId();
    protected abstract String getAppName();

    /**
     * The referrer is URL-encoded inside the market URI, so its = and & appear as %3D and %26. If
     * the app name encodes to My+Dict, the referrer decodes to
     * utm_source=My+Dict&utm_medium=DictInstallApps&utm_campaign=NoAds.
     */
    protected void openPlayStore() {
        String url;
        String utm_source = MSDictApp.getDictionaryDisplayName(getActivity());
        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            utm_source = URLEncoder.encode(getString(AppResources.Strings.app_name), "utf-8");
        } catch (Exception e) {
            // keep the dictionary name
        }

        url = "market://details?id=" + getTargetPackage() + "&referrer=" +
                "utm_source%3D" + utm_source + "%26utm_medium%3DDictInstallApps%26utm_campaign%3DNoAds";
        intent.setData(Uri.parse(url));

        // If starting the activity fails, for example because no app handles market: URIs, the
        // stack trace is only printed and the dialog stays as it is.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        closeImage = (ImageView) view.findViewById(AppResources.ViewIds.imageClose);
        downloadText = (TextView) view.findViewById(AppResources.ViewIds.textDownload);
        appIcon = (ImageView) view.findViewById(AppResources.ViewIds.imageIcon);
        appNameText = (TextView) view.findViewById(AppResources.ViewIds.textAppName);
        downloadButton = (Button) view.findViewById(AppResources.ViewIds.buttonDownload);
        // The remote value is read as a long and cast to int. It becomes the second format
        // argument of the offer string, after the app name.
        int adFreeDays = (int) FirebaseRemoteConfig.getInstance().getLong("ad_free_days_office");
        String appName = getAppName();
        String downloadString = String.format(getString(AppResources.Strings.offer), appName, adFreeDays);

        closeImage.setOnClickListener(this);
        downloadText.setText(downloadString);
        appIcon.setImageResource(getIconResId());
        appNameText.setText(appName);
        downloadButton.setBackground(DrawableStyles.getBuyButtonBackground(getActivity()));
        downloadButton.setOnClickListener(this);

        adjustMargins();

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == downloadButton) {
            openPlayStore();
        } else if (v == closeImage) {
            dismiss();
        }
    }
}
