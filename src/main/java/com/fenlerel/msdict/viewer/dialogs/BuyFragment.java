/*
 * Shows the purchase dialog. It picks a layout from the app edition and mode, binds whichever
 * optional views that layout has, and fills in price and promo text once the billing price arrives
 * from a background thread. onCreate sets premiumVariant and needsUpgrade from store and access
 * checks, then builds a layout listener and a dismiss listener. onCreateView inflates and wires
 * the views. Each onResume refreshes the trial text, may dismiss when premium is already owned,
 * applies promo styling and starts loadPrice. On dismiss, the host activity may be finished when
 * access is missing and the trial is over, and a close event is logged unless buy was tapped.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.DiscountPromo;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.BaseBillingActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.e.DrawableStyles;
import com.fenlerel.prompts.PromptHelper;

public class BuyFragment extends DialogFragment implements View.OnClickListener
{
	public static final String TAG = BuyFragment.class.getCanonicalName();

	/**
	 * Built in onCreate, attached to the inflated root in onCreateView and removed in onStop; it
	 * re-sizes the dialog window only when the root's bounds actually change.
	 */
	private View.OnLayoutChangeListener layoutListener;
	/**
	 * Called from onDismiss after the framework's own handling; onCreate always installs one that
	 * may finish the host activity, so a later setDismissListener call replaces that behaviour.
	 */
	private DialogInterface.OnDismissListener dismissListener;
	/**
	 * True in paid mode or for the editions checked in onCreate; it selects the buy_fragment
	 * layout, skips the redeem, no-ads and trial-text setup, and makes shouldFinishActivity return
	 * false.
	 */
	private boolean premiumVariant;
	/**
	 * Set only when the store is open and the access check fails; forwarded to the redeem dialog.
	 */
	private boolean needsUpgrade;
	/**
	 * Taken from the "comes-from" argument and embedded in analytics event names; it stays null
	 * when the argument is absent.
	 */
	private String comesFrom;
	/**
	 * Reset in onCreateView and set by a buy tap; while true, onDismiss skips the close event.
	 */
	private boolean clicked;
	private boolean hasNotification;
	/**
	 * Both singletons are fetched once in onCreate and later read by hideNoAds and getTrialText.
	 */
	private DictionaryManager settings;
	private RegistrationManager priceInfo;

	/**
	 * Looked up in onCreateView; layouts differ, so most may be null and are checked, but
	 * priceProgress, buyButton and topView are used without checks, so every layout must provide
	 * them.
	 */
	private RelativeLayout topLayout;
	private TextView titleView;
	private TextView discountView;
	private ProgressBar priceProgress;
	private Button buyButton;
	private ImageView closeButton;

	private ImageView offlineIcon;
	private ImageView supportIcon;
	private ImageView noAdsIcon;
	private ImageView audioIcon;
	private TextView supportLabel;
	private TextView trialDaysView;
	private TextView redeemView;
	private View noAdsSection;
	private View audioSection;

	private TextView topView;

	/**
	 * For example, comesFrom "Menu" gives "Buy_Screen_Menu_Click".
	 */
	public static String clickEventName(String comesFrom)
	{
		return "Buy_Screen_" + comesFrom + "_Click";
	}

	public static String closeEventName(String comesFrom)
	{
		return "Buy_Screen_" + comesFrom + "_Close";
	}

	/**
	 * All three conditions must hold; daysLeft 0 already counts as expired.
	 */
	private boolean isTrialExpired(int daysLeft)
	{
		return DictionaryManager.getInstance(getActivity()).isOfflineSupported()
			&& MSDictApp.isWordnetTrial(getActivity()) && daysLeft <= 0;
	}

	/**
	 * Edition checks run in this order and the first match wins, so premiumVariant only decides
	 * the layout when none of the four edition checks match.
	 */
	private int getLayoutId()
	{
		if (MSDictApp.isCollins(getContext()))
			return AppResources.Layouts.go_premium_collins;
		else if (MSDictApp.isWordnetTrial(getContext()))
			return AppResources.Layouts.go_premium_wordnet_trial;
		else if (MSDictApp.isAmericanHeritageFree(getContext()))
			return AppResources.Layouts.go_premium_ah_free;
		else if (MSDictApp.isAmericanHeritagePlus(getContext()))
			return AppResources.Layouts.go_premium_ah_plus;
		else if (premiumVariant)
			return AppResources.Layouts.buy_fragment;
		else
			return AppResources.Layouts.get_full;
	}

	/**
	 * Builds HTML with the regular price for the default dictionary followed by skuPrice in bold
	 * colour, then strikes through the first price.length() characters, e.g. "$9.99" gives a
	 * strike over 0..5; if the regular price is null the button text is left as it was.
	 */
	private void showStrikedPrice(String skuPrice)
	{
		String price = BillingManager.getSkuPrice(DictionaryManager.getInstance(getActivity()).getDefaultDictionaryName());
		if (price != null)
		{
			Spanned html = Html.fromHtml(price + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + skuPrice + "</font></b>");
			// SPANNABLE makes getText return a SpannableString, which the cast on the next line
			// relies on.
			buyButton.setText(html, TextView.BufferType.SPANNABLE);
			((SpannableString)buyButton.getText()).setSpan(new StrikethroughSpan(), 0, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Positive trial days are formatted into the trial string (7 gives the 7-day text); zero or
	 * negative days give the no-trial string.
	 */
	private String getTrialText()
	{

		int trialDays;
		trialDays = priceInfo.getTrialDays();
		if (trialDays > 0)
			return String.format(getString(AppResources.Strings.label_about_trial_period), trialDays);
		else
			return getString(AppResources.Strings.label_about_no_trial);
	}

	private void hideNoAds()
	{
		// Hides the section only when no version is set and the layout has the section.
		if (settings.getVersion() == null && noAdsSection != null)
			noAdsSection.setVisibility(View.GONE);
	}

	private void hideAudio()
	{
		if (audioSection != null)
			audioSection.setVisibility(View.GONE);
	}

	/**
	 * Resource flag that chooses between resizeDialog and applyWindowLayout in the layout
	 * listener.
	 */
	private boolean isMultiPane()
	{
		return getResources().getBoolean(
			AppResources.Bools.multi_pane_layout);
	}

	private void loadPrice()
	{
		// INVISIBLE keeps the button's space in the layout while the spinner runs.
		priceProgress.setVisibility(View.VISIBLE);
		buyButton.setVisibility(View.INVISIBLE);
		// A new worker thread is started on every onResume; it prepares a Looper before calling
		// BillingManager.initialize.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Looper.prepare();

				if (getActivity() != null)
				{
					BillingManager.initialize(getActivity(), new BillingManager.BillingCallback() {
						public void onLoaded(final String mskuPrice)
						{
							// Views must be touched on the UI thread, so the result is posted
							// there, and only while an activity is attached and the fragment is
							// added.
							if (getActivity() != null && BuyFragment.this.isAdded())
							{
								getActivity().runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// Checked again because the fragment may be removed
										// between posting and running; the host activity still
										// gets onLoaded when it implements the callback.
										if (BuyFragment.this.isAdded())
											onPriceLoaded();

										if (getActivity() instanceof BillingManager.BillingCallback)
											((BillingManager.BillingCallback)getActivity()).onLoaded(mskuPrice);
									}
								});
							}
						}

						public void onPurchased(String skuPurchased)
						{
						}
					});

				}
			}
		}).start();
	}

	private void setRedeemListener()
	{
		if (redeemView != null)
			redeemView.setOnClickListener(this);
	}

	/**
	 * Used when no promo is active for one edition: plain premium title and the styled tick icon
	 * on each feature row that exists.
	 */
	private void applyPremiumIcons()
	{
		if (titleView != null)
			titleView.setText(getString(AppResources.Strings.label_go_premium));

		if (offlineIcon != null)
			offlineIcon.setImageDrawable(DrawableStyles.getBuyTickIcon(getActivity()));

		if (supportIcon != null)
			supportIcon.setImageDrawable(DrawableStyles.getBuyTickIcon(getActivity()));

		if (noAdsIcon != null)
			noAdsIcon.setImageDrawable(DrawableStyles.getBuyTickIcon(getActivity()));

		if (audioIcon != null)
			audioIcon.setImageDrawable(DrawableStyles.getBuyTickIcon(getActivity()));
	}

	private void onPriceLoaded()
	{
		priceProgress.setVisibility(View.GONE);
		buyButton.setVisibility(View.VISIBLE);
		// With a promo the discount label is shown and its text comes from onResume; without one
		// the label is hidden and the button gets the normal buy background.
		if (Notificator.shouldShowBulkPromo(getActivity()))
		{
			// set in onResume()
			if (discountView != null)
				discountView.setVisibility(View.VISIBLE);
		}
		else
		{
			if (discountView != null)
				discountView.setVisibility(View.GONE);
			buyButton.setBackground(DrawableStyles.getBuyButtonBackground(getActivity()));
		}

		String text = getString(AppResources.Strings.label_go_premium);
		// The current SKU string is used as the display price; when it is null the button shows
		// only the go-premium label.
		String price = BillingManager.getCurrentSku();
		if (price != null)
		{
			if (Notificator.shouldShowBulkPromo(getActivity()))
			{
				// For example, a 30 percent discount gives "TODAY ONLY 30% OFF", and the button
				// then shows the struck regular price plus this price.
				String title = "TODAY ONLY " + DiscountPromo.getDiscountPercent(getActivity()) + "% OFF";
				topView.setText(title);
				topView.setVisibility(View.VISIBLE);

				showStrikedPrice(price);
			}
			else
			{
				text = String.format(getString(AppResources.Strings.only), price);
				buyButton.setText(text, TextView.BufferType.SPANNABLE);

				// keep the discount label hidden
				topView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			buyButton.setText(text);
		}

		// The click listener is attached only here, so buy taps do nothing until the price load
		// finishes.
		buyButton.setOnClickListener(this);
	}

	/**
	 * False for premiumVariant or when no dictionary is current. Otherwise true when access fails
	 * with trialDays at or below 0, or when isTrialExpired holds. For example, failed access with
	 * 3 days left gives false on both clauses, so the activity stays open. The locals shadow the
	 * fields and read fresh singletons.
	 */
	private boolean shouldFinishActivity()
	{
		RegistrationManager priceInfo;
		DictionaryManager settings;

		if (premiumVariant)
			return false;

		priceInfo = RegistrationManager.getInstance(getActivity());
		settings = DictionaryManager.getInstance(getActivity());
		if (settings.getCurrentName() != null)
		{
			int daysLeft;

			daysLeft = priceInfo.getTrialDays();
			return (!priceInfo.checkAccess(settings.getMinIndex(), settings.getMaxIndex()) && daysLeft <= 0) || isTrialExpired(daysLeft);
		}

		return false;
	}

	private void updatePlaceholder()
	{
	}

	private void applyTickIcons()
	{
		if (titleView != null)
		{
			// One trailing "!" is removed, e.g. "Save 30%!" becomes "Save 30%".
			String title = DiscountPromo.getDiscountText(getActivity(), false);
			if (title.endsWith("!"))
				title = title.substring(0, title.length() - 1);
			titleView.setText(title);
		}

		if (offlineIcon != null)
			offlineIcon.setImageResource(AppResources.DrawableResources.orange1_buy_tick);

		if (supportIcon != null)
			supportIcon.setImageResource(AppResources.DrawableResources.orange1_buy_tick);

		if (noAdsIcon != null)
			noAdsIcon.setImageResource(AppResources.DrawableResources.orange1_buy_tick);

		if (audioIcon != null)
			audioIcon.setImageResource(AppResources.DrawableResources.orange1_buy_tick);
	}

	private void applyDiscountPrice()
	{
		if (titleView != null)
		{
			// Same title trimming as applyTickIcons; the discount label becomes a red today-only
			// text, and onPriceLoaded makes it visible.
			String title = DiscountPromo.getDiscountText(getActivity(), false);
			if (title.endsWith("!"))
				title = title.substring(0, title.length() - 1);
			titleView.setText(title);
		}

		if (discountView != null)
		{
			discountView.setText(getString(AppResources.Strings.today_only));
			discountView.setTextColor(getResources().getColor(AppResources.ThemeColors.color_red_1));
		}
	}

	/**
	 * Auto sizes dialog
	 */
	public void resizeDialog()
	{
		// Width is capped at 400dp and height at 650dp (600 for one edition), falling back to
		// MATCH_PARENT on smaller screens. For example, at density 2 on an 800x700dp screen the
		// window becomes 800x1300px. A NullPointerException, such as from a missing dialog, is
		// swallowed and leaves the window unchanged.
		int maxHeight = 650;

		try
		{
			if (MSDictApp.isAmericanHeritagePlus(getActivity()))
				maxHeight = 600;

			Configuration config = getResources().getConfiguration();
			float scale = getResources().getDisplayMetrics().density;
			int dialogWidthInPx = config.screenWidthDp > 400 ? Math.round(400 * scale) : ViewGroup.LayoutParams.MATCH_PARENT;
			int dialogHeightInPx = config.screenHeightDp > maxHeight ? Math.round(maxHeight * scale) : ViewGroup.LayoutParams.MATCH_PARENT;

			getDialog().getWindow().setLayout(
				dialogWidthInPx, dialogHeightInPx);
		}
		catch (NullPointerException e)
		{
		}
	}

	public void setDismissListener(DialogInterface.OnDismissListener dismissListener)
	{
		// Replaces the listener installed in onCreate instead of adding to it.
		this.dismissListener = dismissListener;
	}

	/**
	 * Positions dialog at the bottom of parent activity, full width, full height
	 */
	public void applyWindowLayout()
	{
		// In full-screen mode the window fills the parent and the close button gets a 24dp top
		// margin; this assumes its parent is a RelativeLayout. Otherwise the size is the screen's
		// dp size times density, e.g. 360dp at 3.0 gives 1080px. A NullPointerException, for
		// example from a null close button, is swallowed.
		try
		{
			if (AdPermissions.isFullScreen())
			{
				getDialog().getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				getDialog().getWindow().setGravity(Gravity.BOTTOM);

				// offset the close button from the top
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
				params.setMargins(0, (int)DisplayUtils.dpToPx(24.0F), 0, 0);
				closeButton.setLayoutParams(params);
			}
			else
			{
				Configuration config = getResources().getConfiguration();
				float scale = getResources().getDisplayMetrics().density;
				int dialogWidthInPx = Math.round(config.screenWidthDp * scale);
				int dialogHeightInPx = Math.round(config.screenHeightDp * scale);

				getDialog().getWindow().setLayout(
					dialogWidthInPx, dialogHeightInPx);
				getDialog().getWindow().setGravity(Gravity.BOTTOM);
			}
		}
		catch (NullPointerException e)
		{
		}
	}

	@Override
	public void onClick(View v)
	{
		// Buy marks clicked, logs the click event and starts the purchase through the host; a host
		// that does not implement BillingCallback gets an IllegalStateException. Redeem acts only
		// when the host is MainActivity.
		if (v == buyButton)
		{
			clicked = true;
			AnalyticsLogger.logSimpleEvent(getActivity(), clickEventName(comesFrom));
			if (getActivity() instanceof BillingManager.BillingCallback)
				((BaseBillingActivity)getActivity()).purchaseOneTime();
			else
				throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
		}
		else if (v == closeButton)
		{
			dismiss();
		}
		else if (v == redeemView && getActivity() instanceof MainActivity)
			((MainActivity)getActivity()).showRedeemDialog(needsUpgrade);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null && getArguments().containsKey("comes-from"))
			comesFrom = getArguments().getString("comes-from");

		// The null checks keep the singletons from being fetched again if onCreate runs on an
		// instance that already holds them.
		if (settings == null)
			settings = DictionaryManager.getInstance(getContext());

		if (priceInfo == null)
			priceInfo = RegistrationManager.getInstance(getContext());

		if (settings.isStoreOpen())
		{
			needsUpgrade = false;

			premiumVariant = DictionaryManager.getInstance(getContext()).isPaidMode() ||
				MSDictApp.isAmericanHeritagePlus(getContext());

			// The access check covers the current min..max index range; failing it marks the user
			// as needing an upgrade.
			if (!priceInfo.checkAccess(settings.getMinIndex(), settings.getMaxIndex()))
				needsUpgrade = true;
		}
		else if (MSDictApp.isLicensedEdition(getActivity()) || MSDictApp.isCollins(getActivity()) ||
			MSDictApp.isBundledEdition(getActivity()) || MSDictApp.isAmericanHeritageFree(getActivity()) ||
			MSDictApp.isPartnerEdition(getActivity()))
			premiumVariant = true;

		layoutListener = new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom,
				int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				// Returns early when bounds are unchanged, so a layout pass that moves nothing
				// does not re-apply the window size.
				if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom)
					return;
				if (isMultiPane())
					resizeDialog();
				else
					applyWindowLayout();
			}
		};

		setDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface di)
			{
				// isAdded is checked because getActivity is needed to finish the host.
				if (shouldFinishActivity() && BuyFragment.this.isAdded())
					getActivity().finish();
			}
		});

		hasNotification = Notificator.shouldShowBulkPromo(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// An empty full-size RelativeLayout serves as the initial content; DialogFragment later
		// puts the view from onCreateView into this dialog. The transparent background lets the
		// layout draw its own.
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout depends on getLayoutId, so any lookup below may return null when that layout
		// lacks the id.
		View layout = inflater.inflate(getLayoutId(), container, false);

		topLayout = (RelativeLayout)layout.findViewById(AppResources.ViewIds.relativeTop);
		titleView = (TextView)layout.findViewById(AppResources.ViewIds.title);
		discountView = (TextView)layout.findViewById(AppResources.ViewIds.textDiscount);
		priceProgress = (ProgressBar)layout.findViewById(AppResources.ViewIds.progressPrice);
		buyButton = (Button)layout.findViewById(AppResources.ViewIds.buy_button);
		closeButton = (ImageView)layout.findViewById(AppResources.ViewIds.imageClose);
		offlineIcon = (ImageView)layout.findViewById(AppResources.ViewIds.icon_offline);
		supportIcon = (ImageView)layout.findViewById(AppResources.ViewIds.icon_support);
		noAdsIcon = (ImageView)layout.findViewById(AppResources.ViewIds.icon_noads);
		audioIcon = (ImageView)layout.findViewById(AppResources.ViewIds.icon_audio);
		supportLabel = (TextView)layout.findViewById(AppResources.ViewIds.label_support);
		trialDaysView = (TextView)layout.findViewById(AppResources.ViewIds.trial_days);
		redeemView = (TextView)layout.findViewById(AppResources.ViewIds.redeem_code);
		noAdsSection = layout.findViewById(AppResources.ViewIds.section_noads);
		audioSection = layout.findViewById(AppResources.ViewIds.section_audio);
		topView = (TextView)layout.findViewById(AppResources.ViewIds.top);
		clicked = false;

		if (closeButton != null)
			closeButton.setOnClickListener(this);

		if (!premiumVariant)
		{
			setRedeemListener();

			hideNoAds();
		}

		// Audio is hidden when the app does not support it or has it turned off.
		if (!MSDictApp.supportsAudio(getActivity()) || MSDictApp.isAudioDisabled(getActivity()))
			hideAudio();

		if (MSDictApp.isAmericanHeritageFree(getActivity()))
		{
			if (supportLabel != null)
				supportLabel.setText(getString(AppResources.Strings.label_thesaurus));
		}

		// Keeps the window size following the layout, for example after rotation.
		layout.addOnLayoutChangeListener(layoutListener);

		return layout;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Order: framework dismissal, then the custom listener (which may finish the activity),
		// then the close event, then the prompt if it was not shown before.
		super.onDismiss(dialog);

		if (dismissListener != null)
			dismissListener.onDismiss(dialog);

		if (!clicked)
			AnalyticsLogger.logSimpleEvent(getActivity(), closeEventName(comesFrom));

		if (!PromptHelper.wasShown(getActivity()))
			PromptHelper.show(getActivity());
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Refreshed on every resume so the remaining trial days stay current.
		if (!premiumVariant && trialDaysView != null)
			trialDaysView.setText(getTrialText());

		// Already premium: close the buy page instead of showing it.
		if ((MSDictApp.isStoreEdition(getActivity()) || MSDictApp.isLegacyEdition(getActivity())) &&
			!MSDictApp.isWordnetTrial(getActivity()) &&
			BillingManager.checkPremium(getActivity()))
		{
			// Returns before loadPrice so no price is requested for a user who already owns
			// premium.
			dismiss();
			return;
		}

		// Promo styling depends on the edition; otherwise one edition gets the plain premium
		// icons.
		if (Notificator.shouldShowBulkPromo(getActivity()))
		{
			if (MSDictApp.isAmericanHeritageFree(getActivity()))
				applyTickIcons();
			else if (MSDictApp.isCollins(getActivity()))
				applyDiscountPrice();
			else
				updatePlaceholder();
		}
		else if (MSDictApp.isAmericanHeritageFree(getActivity()))
		{
			applyPremiumIcons();
		}

		// Runs on every resume, so each return to the dialog reloads the price.
		loadPrice();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Detaches the listener from the current view; onCreateView attaches it again to any newly
		// inflated view.
		if (getView() != null && layoutListener != null)
			getView().removeOnLayoutChangeListener(layoutListener);
	}
}
