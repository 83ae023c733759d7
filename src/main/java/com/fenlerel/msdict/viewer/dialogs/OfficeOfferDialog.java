package com.fenlerel.msdict.viewer.dialogs;

import com.fenlerel.msdict.viewer.AppResources;

/**
 * Offer entry for the "office" key. Its package, icon and name fill the base dialog.
 */
public class OfficeOfferDialog extends OfferAppDialog {
    @Override
    protected String getTargetPackage() {
        return "com.fenlerel.office";
    }

    @Override
    protected int getIconResId() {
        return AppResources.DrawableResources.ic_office;
    }

    @Override
    protected String getAppName() {
        return getString(AppResources.Strings.app_name_office);
    }
}
