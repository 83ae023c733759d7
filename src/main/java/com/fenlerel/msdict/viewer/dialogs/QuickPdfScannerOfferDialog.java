package com.fenlerel.msdict.viewer.dialogs;

import android.view.View;

import com.fenlerel.msdict.viewer.AppResources;

/**
 * Offer entry for the "quick_pdf_scanner" key. It supplies the package, icon and name for the base
 * dialog.
 */
public class QuickPdfScannerOfferDialog extends OfferAppDialog implements View.OnClickListener{
    @Override
    protected String getTargetPackage() {
        return "com.fenlerel.mobiscanner";
    }

    @Override
    protected int getIconResId() {
        return AppResources.DrawableResources.ic_qpdfs;
    }

    @Override
    protected String getAppName() {
        return getString(AppResources.Strings.app_name_qpdfs);
    }
}
