/*
 * Keeps all billing state in static fields and drives the store helper for the app. initialize
 * creates the BillingHelper and waits for setup. It then queries the owned inventory, retrying
 * without details on failure, caches SkuDetails per sku and hands the inventory to
 * handleInventory, which sets the premium flags, resolves a purchase label and calls onLoaded.
 * startPurchaseFlow and its wrappers pick a sku per PurchaseType, swapping in promo and referrer
 * skus, then launch a one-time or subscription flow whose success sets premium and calls
 * onPurchased. initialize must run first, since the purchase methods use iabHelper without a null
 * check.
 */
package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.DiscountPromo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.monetization.AnalyticsLogger;

import java.util.HashMap;
import java.util.List;

public class BillingManager {

	/**
	 * In-memory premium flag. Any owned purchase or successful purchase flow sets it true, and a
	 * loaded inventory that owns nothing sets it false. While it is false, isNotPremium and
	 * checkPremium fill it from the "isPremium" and "isSubscribed" billing preferences.
	 */
	private static boolean premium;
	/**
	 * Kept as the negation of premium by isNotPremium and checkPremium; handleInventory refreshes
	 * it through checkPremium.
	 */
	private static boolean notPremium;
	/**
	 * Created by initialize; every purchase method dereferences it, so none may run before
	 * initialize.
	 */
	private static BillingHelper iabHelper;
	private static String currentSku;
	/**
	 * currentSku and currentPurchase are filled only when the first inventory query returns
	 * details for the sku captured as ref in initialize; the retry path leaves them unchanged.
	 */
	private static SkuDetails currentPurchase; 
	private static String referrer; 
	/**
	 * Reset to false by initialize and set true in handleInventory; shouldShowUpsell returns false
	 * until then.
	 */
	private static boolean inventoryLoaded;

	/**
	 * Rebuilt from scratch by each cacheOwnedPurchases call; null until the first inventory
	 * arrives, so the two lookups below return null before that.
	 */
	private static HashMap<String, SkuDetails> purchasesBySku;

	// Used to select the product to buy
	public static enum PurchaseType {
        /**
         * Each subscription value maps to one regular/promo sku pair in startPurchaseFlow; OneTime
         * uses the single sku from getSearchTitle.
         */
        OneTime, SubscriptionYearly20, SubscriptionMonthChargedYearly, SubscriptionYearly, SubscriptionQuarterly, SubscriptionMonthly
    }
	
	public static interface BillingCallback {
		// Used with initialize, give information to the caller about the inventory
		void onLoaded(String activeSku);
		// Used with purchase*, as a callback from the purchase flow
		void onPurchased(String subscriptionPeriod); 
	}

	public static SkuDetails getCurrentPurchase(){
		return currentPurchase;
	}
	
	/**
	 * Returns price for subscription/IAP 
	 * @param sku Id of the purchase 
	 * @return Price for the sku purchase. Null is returned if the sku is not in the cache
	 */
	public static String getSkuPrice(String sku){
		if(purchasesBySku != null && purchasesBySku.containsKey(sku))
			return purchasesBySku.get(sku).getPrice();
		
		return null;
	}
	
	// Returns the cached details for the given sku, or null if there are none
	static public SkuDetails getPurchase(String sku) {
		if (purchasesBySku != null && purchasesBySku.containsKey(sku))
			return purchasesBySku.get(sku);
		else 
			return null;	
	}
	
	public static String getCurrentSku()
	{
		return currentSku;
	}

	/**
	 * Replaces the last dot-separated part of the sku with "cliq" when the stored referrer contains "cliq".
	 * @return skuNormal by default, or the cliq-specific sku. 
	 */
	private static String adjustSkuForReferrer (Activity activity, String skuNormal) { 
		SharedPreferences prefs = MSDictApp.getBillingPreferences (activity);
		String referrer = prefs.getString ("referrer", null);
		
		// Substring match, so any referrer containing "cliq" qualifies; lastIndexOf > 0 leaves
		// skus without a dot, or with only a leading one, unchanged. Example: "a.b.yearly" becomes
		// "a.b.cliq".
		if (referrer != null && referrer.contains ("cliq") && skuNormal.lastIndexOf ('.') > 0) {
			skuNormal = skuNormal.substring (0, skuNormal.lastIndexOf ('.'));
			skuNormal += ".cliq";
		}
		
		return skuNormal;
	}
	
	private static void prepare(Context context) {
	}
	
	/**
	 * Maps the owned purchases to a fixed label. Each known sku is looked up in the inventory, and
	 * every purchase in the list reassigns the label, so the last purchase in list order decides:
	 * [normal, yearly] gives INAPP_ID_YEARLY, [yearly, unknown] gives INAPP_OTHER. Each unmatched
	 * purchase also logs an "in_app" analytics event.
	 */
	private static String resolveSku(Context context, Inventory inventory, List<Purchase> allPurchases) {
		DictionaryManager dict = DictionaryManager.getInstance(context);
		
		Purchase monthly = inventory.getPurchase(dict.getDictionaryNameN());
		Purchase quarterly = inventory.getPurchase(dict.getDictionaryNameO());
		Purchase yearly = inventory.getPurchase(dict.getDictionaryNameK());
		Purchase monthlyYearly = inventory.getPurchase(dict.getDictionaryNameL());
		Purchase monthlyYearly20 = inventory.getPurchase(dict.getDictionaryNameM());

		Purchase monthlyPromo = inventory.getPurchase(dict.getDictionaryNameS());
		Purchase quarterlyPromo = inventory.getPurchase(dict.getDictionaryNameT());
		Purchase yearlyPromo = inventory.getPurchase(dict.getDictionaryNameP());
		Purchase monthlyYearlyPromo = inventory.getPurchase(dict.getDictionaryNameQ());
		Purchase monthlyYearly20Promo = inventory.getPurchase(dict.getDictionaryNameR());
		
		Purchase personalPromo = inventory.getPurchase(DiscountPromo.getPersonalProductId(context));
		Purchase bulkPromo = inventory.getPurchase(DiscountPromo.getBulkProductId(context));

		Purchase normal = inventory.getPurchase(dict.getDefaultDictionaryName());

		// Returned unchanged only for an empty list.
		String resultSku = "INAPP_NONE";

		for (Purchase purch : allPurchases) {
			// Candidates with no lookup result are skipped; when a purchase matches several
			// candidates, the earliest branch in this chain wins.
			if (monthly != null && purch.getSku().equals (monthly.getSku()))
				resultSku = "INAPP_ID_MONTHLY";
			else if (quarterly != null && purch.getSku().equals (quarterly.getSku()))
				resultSku = "INAPP_ID_QUARTERLY";
			else if (yearly != null && purch.getSku().equals (yearly.getSku()))
				resultSku = "INAPP_ID_YEARLY";
			else if (monthlyYearly != null && purch.getSku().equals (monthlyYearly.getSku()))
				resultSku = "INAPP_ID_MONTHLY_YEARLY";
			else if (monthlyYearly20 != null && purch.getSku().equals (monthlyYearly20.getSku()))
				resultSku = "INAPP_ID_MONTHLY_YEARLY_20";
		
			else if (monthlyPromo != null && purch.getSku().equals (monthlyPromo.getSku()))
				resultSku = "INAPP_ID_MONTHLY_PROMO";
			else if (quarterlyPromo != null && purch.getSku().equals (quarterlyPromo.getSku()))
				resultSku = "INAPP_ID_QUARTERLY_PROMO";
			else if (yearlyPromo != null && purch.getSku().equals (yearlyPromo.getSku()))
				resultSku = "INAPP_ID_YEARLY_PROMO";
			else if (monthlyYearlyPromo != null && purch.getSku().equals (monthlyYearlyPromo.getSku()))
				resultSku = "INAPP_ID_MONTHLY_YEARLY_PROMO";
			else if (monthlyYearly20Promo != null && purch.getSku().equals (monthlyYearly20Promo.getSku()))
				resultSku = "INAPP_ID_MONTHLY_YEARLY_20_PROMO";
			
			else if (personalPromo != null && purch.getSku().equals(personalPromo.getSku())) 
				resultSku = "INAPP_ID_PERSONAL_PROMO";

			else if (bulkPromo != null && purch.getSku().equals(bulkPromo.getSku())) 
				resultSku = "INAPP_ID_BULK_PROMO";
			
			else if (normal != null && purch.getSku().equals(normal.getSku())) 
				resultSku = "INAPP_ID_NORMAL";
			else {
				AnalyticsLogger.logSimpleEvent (context, "in_app");
				resultSku = "INAPP_OTHER";
			}
		}
		
		return resultSku;
	}

	/**
	 * Success sets premium in memory only and reports "one-time"; when closeActivity is set, the
	 * activity is finished on failure as well.
	 */
	private static void launchPurchase(final Activity activity, String sku, final boolean closeActivity, final BillingCallback callback){
		iabHelper.launchPurchaseFlow(activity, sku, 10001, new BillingHelper.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(BillingResult result, Purchase info) {
				if (result.isSuccess()) {
					// update info properly for the purchase
					premium = true;
					if(callback != null)
						callback.onPurchased("one-time");
				}

				if (closeActivity)
					activity.finish();
			}
		});
	}
	
	private static void launchSubscription(final Activity activity, String sku, final boolean closeActivity, final BillingCallback callback, final String kind) {
		// When subscriptions are not supported nothing is launched, so neither the callback nor
		// finish runs.
		if(iabHelper.subscriptionsSupported()){
			iabHelper.launchSubscriptionPurchaseFlow(activity, sku, 10001, new BillingHelper.OnPurchaseFinishedListener() {	
				@Override
				public void onPurchaseFinished(BillingResult result, Purchase info) {			
					if (result.isSuccess()) {
						// update info properly for the purchase
						premium = true;	
						if(callback != null)
							callback.onPurchased(kind);
					}
						
					if (closeActivity)
						activity.finish();
				}
			});
		}
	}
	
	public static void startPurchaseFlow(final Activity activity, final boolean closeActivity, final BillingCallback callback, PurchaseType type) {

		// Runs before the switch, on every path including the default one that launches nothing.
		iabHelper.endAsyncOperation();
		
		String sku = "";
		String kind = "";
		DictionaryManager dict = DictionaryManager.getInstance (activity);
		switch (type) {
			case OneTime:		
				// OneTime uses the same getSearchTitle value that initialize captures as ref,
				// adjusted for a cliq referrer, and returns here since it goes through
				// launchPurchase instead of launchSubscription.
				sku = dict.getSearchTitle(activity);
				sku = adjustSkuForReferrer (activity, sku); 
				launchPurchase(activity, sku, closeActivity, callback);
				return;
			case SubscriptionYearly:
				// Each subscription case takes the promo sku while shouldShowBulkPromo is true,
				// otherwise the regular one. The pairs match those resolveSku recognizes:
				// getDictionaryNameP or K here, T or O quarterly, S or N monthly, Q or L
				// month-charged-yearly, R or M yearly20.
				boolean yearlyPromo = Notificator.shouldShowBulkPromo(activity);
				sku = yearlyPromo? dict.getDictionaryNameP() : dict.getDictionaryNameK();
				sku = adjustSkuForReferrer (activity, sku);
				// The yearly, quarterly and monthly cases report "subscription-triple" to
				// onPurchased; the two month-charged-yearly kinds report "subscription".
				kind = "subscription-triple";
				break;
			case SubscriptionQuarterly:
				boolean quarterlyPromo = Notificator.shouldShowBulkPromo(activity);
				sku = quarterlyPromo? dict.getDictionaryNameT() : dict.getDictionaryNameO();
				sku = adjustSkuForReferrer (activity, sku);
				kind = "subscription-triple";
				break;
			case SubscriptionMonthly:
				boolean monthlyPromo = Notificator.shouldShowBulkPromo(activity);
				sku = monthlyPromo? dict.getDictionaryNameS() : dict.getDictionaryNameN();
				sku = adjustSkuForReferrer (activity, sku);
				kind = "subscription-triple";
				break;
			case SubscriptionMonthChargedYearly:
				boolean monthlyYearlyPromo = Notificator.shouldShowBulkPromo(activity);
				sku = monthlyYearlyPromo? dict.getDictionaryNameQ() : dict.getDictionaryNameL();
				sku = adjustSkuForReferrer (activity, sku);
				kind = "subscription";
				break;
			case SubscriptionYearly20:
				boolean monthlyYearly20Promo = Notificator.shouldShowBulkPromo(activity);
				sku = monthlyYearly20Promo? dict.getDictionaryNameR() : dict.getDictionaryNameM();
				sku = adjustSkuForReferrer (activity, sku);
				kind = "subscription";

				break;
			// All six enum values have cases; this branch launches nothing.
			default:
				return;
		}
		launchSubscription(activity, sku, closeActivity, callback, kind);
		
	}

	// Simple purchase method. Just a wrapper over purchaseOfType for a one-time purchase
	public static void purchase(Activity act, boolean finishWhenDone, BillingCallback callback){
		purchaseOfType(act, finishWhenDone, callback, PurchaseType.OneTime);
	}

	// Simple purchase method. Just a wrapper over startPurchaseFlow
	public static void purchaseOfType (	final Activity act,
										final boolean finishWhenDone,
										final BillingCallback callback,
										PurchaseType type) {
		startPurchaseFlow(act, finishWhenDone, callback, type);
	}
	
	/**
	 * Sets up the billing helper and loads the inventory of owned purchases.
	 */
	public static void initialize(final Context ctx, final BillingCallback callback) {
		// Cleared first, so shouldShowUpsell stays false until this run's inventory is handled.
		inventoryLoaded = false;

		prepare(ctx);
		
		DictionaryManager dict = DictionaryManager.getInstance(ctx);
		String dictPublicKey = dict.getDictionaryNameU();	
		// ref is captured for the listeners below and also stored in the static referrer field; a
		// null value skips the inventory query entirely.
		final String ref = referrer = dict.getSearchTitle (ctx);
		
		// Each call replaces any earlier helper.
		iabHelper = new BillingHelper(ctx, dictPublicKey);
		iabHelper.enableDebugLogging(true);

		iabHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				// Setup failure ends the chain: inventoryLoaded stays false and onLoaded is never
				// called.
				if (!result.isSuccess())
					return;
				
				if (iabHelper == null)
					return;			
				
				// The sku list is both what is queried and the set of keys cacheOwnedPurchases may
				// store.
				final List<String> subs = dict.getDictionaryList(ctx);
				
				// The query is also skipped, again without calling onLoaded, while another async
				// operation is running or setup is not marked done.
				if(ref != null && !iabHelper.isAsyncInProgress() && iabHelper.setupDone)
					iabHelper.queryInventoryAsync(true, subs, new BillingHelper.OnInventoryLoadedListener() {
	
						@Override
						public void onInventoryLoaded(BillingResult result, Inventory inventory) {
							// Have we been disposed of in the meantime? If so, quit.
			                if (iabHelper == null) return;
			
							// The retry ignores its own failure silently and, unlike the first
							// path, does not set currentSku or currentPurchase.
							if(result.isFailure() && !iabHelper.isAsyncInProgress() && iabHelper.setupDone) {
								// Retry without querying the details
								iabHelper.queryInventoryAsync(false, subs, new BillingHelper.OnInventoryLoadedListener() {
									@Override
									public void onInventoryLoaded(BillingResult result, Inventory inventory) {
										if(result.isFailure())
											return;
										cacheOwnedPurchases(subs, inventory);
										handleInventory(ctx, inventory, callback);
									}
								});
								return;
							}
							
							// A successful result with a null inventory leaves everything as is
							// and calls no callback.
							if(inventory != null) {
								cacheOwnedPurchases(subs, inventory);
								
								final SkuDetails curHer = inventory.getSkuDetails(ref);
								
								if(curHer != null){
									currentSku = curHer.getPrice(); 
									currentPurchase = curHer;
								}
								
								handleInventory(ctx, inventory, callback);
							}
						}
					});
			}
		});
	}
	
	/**
	 * Handles the given inventory.
	 * Sets premium flags
	 * Determines the resulting sku based on the last purchase from the list 
	 * Performs callback
	 * @param ctx
	 * @param inventory
	 * @param callback
	 */
	private static void handleInventory(Context ctx, Inventory inventory, BillingCallback callback){
		// Marked loaded first, even when the inventory is null.
		inventoryLoaded = true;
		
		DictionaryManager dict = DictionaryManager.getInstance(ctx);
		
		String resultSku = "INAPP_NONE"; // critical default value

		if (inventory != null) {
			List<Purchase> allPurchases = inventory.getAllPurchases();
			
			// Any owned purchase makes the user premium; an empty list clears the flag, and a null
			// inventory leaves it untouched.
			if (! allPurchases.isEmpty()) {
					premium = true;
					resultSku = resolveSku(ctx, inventory, allPurchases);

			} else {
				premium = false;
			}
		}
            
		// The flag is persisted only when the app records the user as neither premium nor
		// subscribed and the label is not a subscription, so a recorded premium or subscribed user
		// is never downgraded here. Example: INAPP_ID_NORMAL for such a user stores true;
		// INAPP_ID_YEARLY stores nothing.
		if (!MSDictApp.isPremiumUser(ctx) && !isSubscriptionSku(resultSku) && !MSDictApp.isSubscribedUser(ctx))
			MSDictApp.setPremium(premium, ctx);
	
		// notPremium is refreshed only when the dictionary has a search title.
		if(dict.getSearchTitle (ctx) != null)
			notPremium = !checkPremium(ctx);
		
		if(callback != null)
			callback.onLoaded(resultSku); 
	}
	
	/**
	 * Creates a map of the sku details found in the inventory for the given sku list.
	 * @param subs
	 * @param inventory inventory
	 */
	private static void cacheOwnedPurchases (List<String> subs, Inventory inventory){
		// Null input keeps the previous cache; otherwise the cache is replaced and holds only skus
		// the inventory has details for.
		if(subs  == null || inventory == null)
			return;
		
		purchasesBySku = new HashMap<String, SkuDetails>();
		
		for(String sub : subs){
			final SkuDetails purch = inventory.getSkuDetails(sub); 

			if(purch != null)
				purchasesBySku.put(sub, purch);
		}	
	}
    
	/**
	 * Sets the in-memory flag only; nothing is persisted.
	 */
	public static void setPremium(boolean pr){
		premium = pr;
	}
	
	// Refreshes the premium flag from the preferences and returns true if the user is not premium
	public static boolean isNotPremium (Context ctx)
	{
		// The preferences are read only while premium is false, so once true the flag is never
		// cleared here. With a null context the result is just the negation of the current flag.
		if(!premium && ctx != null)
			premium = MSDictApp.getBillingPreferences(ctx).getBoolean("isPremium", false) ;

		if(!premium && ctx != null)
			premium = MSDictApp.getBillingPreferences(ctx).getBoolean("isSubscribed", false) ;

		notPremium = !premium;
		
		return notPremium;
	}
	

	public static void setInventoryLoaded(boolean val){
		inventoryLoaded = val;
	}
	
	public static boolean checkPremium(Context ctx) {

		// An early true leaves premium and notPremium untouched; otherwise the same preference
		// fallback as isNotPremium applies.
		if(MSDictApp.isPremiumUser(ctx) || MSDictApp.isSubscribedUser(ctx))
			return true;
		
		if(ctx != null && !premium){
			premium = MSDictApp.getBillingPreferences(ctx).getBoolean("isPremium", false) ; //Persisted premium value
		}
		
		if(!premium && ctx != null)
			premium = MSDictApp.getBillingPreferences(ctx).getBoolean("isSubscribed", false) ;
		
		notPremium = !premium;
		
		return premium;
	}
	
	public static boolean getInventoryLoaded(){
		return inventoryLoaded;
	}
	
	// Returns true if the inventory is loaded, the store is open and either access to the
	// dictionary range is missing or the WordNet build is used without premium
	public static boolean shouldShowUpsell(Context ctx){
		// Example: once loaded with the store open, a WordNet build without premium gives true
		// even with access; any other build gives true only when checkAccess fails for the
		// dictionary's index range.
		if(!getInventoryLoaded())
			return false;
		
		DictionaryManager dict = DictionaryManager.getInstance(ctx);
		
		if (!dict.isStoreOpen())
			return false;
		
		boolean noAccess = !RegistrationManager.getInstance(ctx).checkAccess(dict.getMinIndex(), dict.getMaxIndex());
		
		return (MSDictApp.isWordNet(ctx) && !checkPremium(ctx)) ? true : noAccess;
	}
	
	/**
	 * Checks if the given sku is a one-time or a subscription sku.
	 * 
	 * @param sku
	 *            SKU of the current purchase
	 * @return true if the given SKU relates to a subscription purchase, false
	 *         otherwise
	 */
	public static boolean isSubscriptionSku(String sku) {
		// A null sku throws NullPointerException, as any switch on a null String does. Labels not
		// listed give false, like the last five listed ones.
		switch (sku) {
		case "INAPP_ID_YEARLY":
		case "INAPP_ID_MONTHLY_YEARLY":
		case "INAPP_ID_MONTHLY_YEARLY_20":
		case "INAPP_ID_MONTHLY":
		case "INAPP_ID_QUARTERLY":
		case "INAPP_ID_MONTHLY_PROMO":
		case "INAPP_ID_QUARTERLY_PROMO":
		case "INAPP_ID_YEARLY_PROMO":
		case "INAPP_ID_MONTHLY_YEARLY_PROMO":
		case "INAPP_ID_MONTHLY_YEARLY_20_PROMO":
			return true;
		case "INAPP_ID_PERSONAL_PROMO":
		case "INAPP_ID_BULK_PROMO":
		case "INAPP_ID_NORMAL":
		case "INAPP_NONE":
		case "INAPP_OTHER":
			return false;
		default:
			return false;
		}
	}
	
	/**
	 * Null until initialize has run.
	 */
	public static BillingHelper getIabHelper(){
		return iabHelper;
	}
}
