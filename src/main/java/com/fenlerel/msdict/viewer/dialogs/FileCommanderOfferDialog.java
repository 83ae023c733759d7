/*
 * Supplies the file-manager offer's three specifics, its target package id, icon drawable and
 * localized name, which OfferAppDialog places in the shared offer layout and store link.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.view.View;

import com.fenlerel.msdict.viewer.AppResources;

public class FileCommanderOfferDialog extends OfferAppDialog implements View.OnClickListener{
    @Override
    protected String getTargetPackage() {
        return "com.fenlerel.fileman";
    }

    @Override
    protected int getIconResId() {
        return AppResources.DrawableResources.ic_file_commander;
    }

    @Override
    protected String getAppName() {
        return getString(AppResources.Strings.app_name_fc);
    }
}
