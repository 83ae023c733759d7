/*
 * Supplies the media app offer's target package id, icon drawable and localized name;
 * OfferAppDialog uses them for the offer layout, the offer text and the store link.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.view.View;

import com.fenlerel.msdict.viewer.AppResources;

public class MediaOfferDialog extends OfferAppDialog implements View.OnClickListener{
    @Override
    protected String getTargetPackage() {
        return "com.fenlerel.ubreader_west";
    }

    @Override
    protected int getIconResId() {
        return AppResources.DrawableResources.ic_media;
    }

    @Override
    protected String getAppName() {
        return getString(AppResources.Strings.app_name_media);
    }
}
