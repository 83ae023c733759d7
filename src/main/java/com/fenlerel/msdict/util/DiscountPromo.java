package com.fenlerel.msdict.util;

import android.content.Context;
import android.text.TextUtils;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.billing.SkuDetails;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The discount promos: the promo products (bulk promo from the remote config, personal promo
 * from the catalogue) and the discount shown for them, from the store prices.
 */
public class DiscountPromo {

    public static String getPersonalProductId(Context context) {
        return DictionaryManager.getInstance(context).getPersonalPromoSku();
    }

    /** The remote config's bulk promo product, or the catalogue's promo product when it says "auto". */
    public static String getBulkProductId(Context context) {
        String id = FirebaseRemoteConfig.getInstance().getString("bulk_notification_inapp");
        if (!TextUtils.isEmpty(id) && !id.equals("auto"))
            return id;
        return getPersonalProductId(context);
    }

    /** The percentage the promo price is below the regular price, or "" while the prices are unknown. */
    public static String getDiscountPercent(Context context) {
        DictionaryManager dm = DictionaryManager.getInstance(context);
        SkuDetails regular = BillingManager.getPurchase(dm.getDefaultDictionaryName());
        SkuDetails promo = BillingManager.getPurchase(dm.getSearchTitle(context));
        if (regular == null || promo == null || regular.getPriceMicros() <= 0)
            return "";
        long percent = Math.round(100.0 * (regular.getPriceMicros() - promo.getPriceMicros()) / regular.getPriceMicros());
        return String.valueOf(percent);
    }

    public static String getDiscountText(Context context, boolean upperCase) {
        String text = context.getString(AppResources.Strings.today_only) + " " + getDiscountPercent(context) + "% off!";
        return upperCase ? text.toUpperCase() : text;
    }
}
