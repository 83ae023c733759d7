/*
 * Fills in the translator offer with three values: the package id the store link targets, the icon
 * drawable, and the localized name that OfferAppDialog shows in its title and offer text.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.view.View;

import com.fenlerel.msdict.viewer.AppResources;

public class TranslatorOfferDialog extends OfferAppDialog implements View.OnClickListener{
    @Override
    protected String getTargetPackage() {
        return "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";
    }

    @Override
    protected int getIconResId() {
        return AppResources.DrawableResources.ic_translator;
    }

    @Override
    protected String getAppName() {
        return getString(AppResources.Strings.app_name_translator);
    }
}
