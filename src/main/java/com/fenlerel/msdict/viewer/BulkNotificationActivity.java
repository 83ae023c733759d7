/*
 * Shows a premium offer page in a WebView, with a buy button that starts the billing flow. The
 * page comes from a remote-config URL, which is first resolved through redirects, or else from
 * HTML passed in the intent. The inner WebViewClient feeds page and error events into onPageLoaded
 * and showNetworkError, which share lastFailedUrl, colorsLoaded and the error text view to switch
 * between page, progress and error states. A loaded page whose URL fragment has the host colors
 * recolors the status bar and toolbar text. A purchase, a billing result handled by the helper,
 * and back navigation each open MainActivity and finish this screen.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.e.DrawableStyles;
import com.fenlerel.tls.TLS12SocketFactory;

import java.net.URL;

/**
 * As a RedirectCallback it receives the final URL from TLS12SocketFactory.followRedirects through
 * onRedirectResolved.
 */
public class BulkNotificationActivity extends BaseBillingActivity implements View.OnClickListener, TLS12SocketFactory.RedirectCallback {
    private Toolbar toolbar;
    private WebView webView;
    private String targetUrl;
    private Button buyButton;

    protected boolean showErrorOnWarning;
    /**
     * Set by showNetworkError; onPageLoaded keeps the error text visible when this same URL
     * finishes loading, then resets the field to null.
     */
    protected String lastFailedUrl;
    protected TextView errorText;
    protected ProgressBar progressBar;

    /**
     * Set once a colors fragment has been applied; from then on showNetworkError returns at once,
     * so errors no longer blank the page.
     */
    private boolean colorsLoaded;

    @TargetApi(21)
    private void applyNavigationBarColor (int color)
    {
        // The runtime check is what guards setNavigationBarColor, which exists only from API 21;
        // @TargetApi only silences the lint warning.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            if (window != null)
                window.setNavigationBarColor(color);
        }
    }

    @TargetApi(21)
    private void applyStatusBarColor (int color)
    {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            if (window != null)
                window.setStatusBarColor(color);
        }
    }

    /**
     * onCreate enables zoom only when this returns true; it is always true here.
     */
    protected boolean applyStoredTheme () {
        return true;
    }

    /**
     * Runs at the start of every page load and only hides any error text; it does not touch the
     * navigation bar.
     */
    public void applyNavigationBar (String url)
    {
        if (errorText != null)
            errorText.setVisibility(View.GONE);
    }

    /**
     * Routes WebView page, error and navigation events into the activity's own methods.
     */
    private class BulkWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished (WebView view, String url) {
            onPageLoaded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
            onPageLoadStarted();
            applyNavigationBar(url);
            super.onPageStarted(view, url, favicon);
        }

        @TargetApi(23)
        @Override
        public void onReceivedError (final WebView view, WebResourceRequest request, WebResourceError error) {
            String url = null;
            if (request != null)
                if (request.getUrl()!= null)
                    url = request.getUrl().toString();
            showNetworkError(error == null ? -1 : error.getErrorCode(), error != null ? error.getDescription().toString() : null, url);
        }

        @Override
        public void onReceivedError (final WebView view, int errorCode, String description, String failingUrl) {
            showNetworkError (errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            String message = null;
            String url = null;
            int statusCode = -1;

            // Status code and reason phrase are read only on API 21+, otherwise they stay -1 and
            // null.
            if (errorResponse != null && Build.VERSION.SDK_INT >= 21) {
                statusCode = errorResponse.getStatusCode();
                message = errorResponse.getReasonPhrase();
            }
            // Any failure while reading the request URL, such as a null request, is swallowed and
            // leaves url null.
            try {
                if (Build.VERSION.SDK_INT >= 21)
                    url = request.getUrl().toString();
            }
            catch (Exception e) {}

            showNetworkError(statusCode, message, url);

            super.onReceivedHttpError (view, request, errorResponse);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse res = super.shouldInterceptRequest(view, url);
            return res;
        }

        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error)
        {
            // The failure is reported first; super then applies the default WebViewClient
            // handling, which cancels the load.
            showNetworkError(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "SSL error", error.getUrl());
            super.onReceivedSslError (view, handler, error);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
        {
            String url = request.getUrl().toString();
            // handleUrlLoading gets the first say; only when it returns false does the default
            // decide.
            boolean result = handleUrlLoading(view, url);
            if (!result)
                result = super.shouldOverrideUrlLoading(view, request);
            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = handleUrlLoading(view, url);
            if (!result)
                result = super.shouldOverrideUrlLoading(view, url);
            return result;
        }
    }

    @Override
    public void onRedirectResolved (java.lang.String result)
    {
        try
        {
            // The callback can arrive after onDestroy has nulled webView or while finishing, so
            // the load is skipped in those cases; any other failure is swallowed.
            if (webView == null || isFinishing())
                return;
            webView.loadUrl (result);
        }
        catch (Throwable e) {
        }
    }

    /**
     * The remote-config URL wins; when it is empty the html_to_load extra is loaded as data, and
     * when both are empty nothing loads.
     */
    protected void loadInitialContent ()
    {
        String url = fetchTargetScreen();
        if (!TextUtils.isEmpty(url))
            TLS12SocketFactory.followRedirects(url, this);
        else {
            String s;
            s = getIntent().getStringExtra("html_to_load");
            if (!TextUtils.isEmpty(s))
                webView.loadData(s, "text/html", "UTF-8");
        }
    }

    public void onPageLoaded(String url) {
        if (isFinishing())
            return;
        // about:blank is what clearWebView loads after an error, so finishing it must not clear
        // the error state.
        if ("about:blank".equals(url))
            return;
        // With no network the error message set by showNetworkError stays on screen.
        if (!AdPermissions.isNetworkAvailable(this))
            return;
        if (progressBar != null)
            hideProgressBar();
        if (lastFailedUrl == null || !lastFailedUrl.equals(url)) {
            if (errorText != null)
                errorText.setVisibility(View.GONE);
        }
        lastFailedUrl = null;

        URL u1;
        try {
            // A URL that java.net.URL cannot parse ends processing here, so no colors are applied.
            u1 = new URL(url);
        }
        catch (Throwable e) {
            return;
        }

        // getRef gives the text after '#', or null when there is none.
        String refUrl = u1.getRef();

        if (refUrl == null)
            return;

        Uri uri;

        try {
            uri = Uri.parse(refUrl);
        }
        catch (Throwable e) {
            return;
        }

        String host = uri.getHost();

        // A "colors" fragment carries the status bar and toolbar text colors as hex values
        if ("colors".equals(host)) {
            // Example: fragment "//colors?statusBar=1a2b3c&toolbarTextColor=ffffff" parses with
            // host colors, so statusBar becomes 0xff1a2b3c and the toolbar text turns opaque
            // white.
            colorsLoaded = true;
            applyHexColors(uri.getQueryParameter("statusBar"), uri.getQueryParameter("toolbarTextColor"));
        }
    }

    /**
     * Each value is parsed as base-16; -1 marks a failed parse and skips that color. OR-ing
     * 0xff000000 forces full alpha. An 8-digit value such as "ffffffff" overflows Integer.valueOf,
     * throws, and is skipped.
     */
    private void applyHexColors (String statusBar, String toolbarTextColor)
    {
        if (!TextUtils.isEmpty(statusBar))
        {
            int color = -1;
            try {
                color = Integer.valueOf(statusBar, 16);}
            catch (Exception e) {}
            if (color != -1)
                applyStatusBarColor(color | 0xff000000);
        }
        if (!TextUtils.isEmpty(toolbarTextColor))
        {
            int color = -1;
            try {
                color = Integer.valueOf(toolbarTextColor, 16);}
            catch (Exception e) {}
            if (color != -1)
                applyToolbarTextColor(color | 0xff000000);
        }
    }

    private void applyToolbarTextColor (int color)
    {
        // Requires setupToolbar to have run, since toolbar is used without a null check.
        toolbar.setTitleTextColor(color);
        tintNavigationIcon(color);
    }

    private void tintNavigationIcon (int color)
    {
        Drawable navIcon = toolbar.getNavigationIcon();
        if (navIcon != null) {
            // MULTIPLY scales each icon pixel by the color, so a white icon takes the color
            // exactly.
            navIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * A null action starts MainActivity with no action; finishing removes this screen from the
     * back stack.
     */
    private void launchMainActivity (String startAction)
    {
        Intent startActivity = new Intent(this, MainActivity.class);
        if (startAction != null)
            startActivity.setAction(startAction);
        startActivity(startActivity);
        finish();
    }

    private void clearWebView ()
    {
        if (webView != null) {
            // clearView is used below API 18; later versions load about:blank instead, which
            // onPageLoaded ignores.
            if (Build.VERSION.SDK_INT < 18)
                webView.clearView();
            else
                webView.loadUrl("about:blank");
        }
    }

    /**
     * Loads targetUrl directly, without resolving redirects as the first load does; it is called
     * when the error text is tapped and from onResume while the error is visible.
     */
    protected void reloadPage (){
        errorText.setVisibility(View.GONE);
        showProgressBar();
        webView.loadUrl(targetUrl);
    }

    /**
     * Always returns false, so the WebView loads every link itself; it only makes the WebView
     * visible.
     */
    public boolean handleUrlLoading (WebView view, String url) {
        webView.setVisibility(View.VISIBLE);
        return false;
    }

    private String fetchTargetScreen ()
    {
        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Firebase returns an empty string when the key has no value, which sends
        // loadInitialContent to its HTML fallback.
        return mFirebaseRemoteConfig.getString("bulk_notification_target_screen");
    }

    public void onPageLoadStarted ()
    {}

    public void showNetworkError(int errorCode, String message, String url)
    {
        // An error is shown only when the network is unavailable and no colors fragment has been
        // applied; HTTP and SSL errors with a working network are ignored, and the error code and
        // message are never displayed.
        if (colorsLoaded || AdPermissions.isNetworkAvailable(this))
            return;
        String errorMessage = getResources().getString(AppResources.Strings.msg_network_unavailable_title);

        if (errorText != null)
        {
            errorText.setText(errorMessage);
            errorText.setVisibility(View.VISIBLE);
        }
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        // Recorded so that onPageLoaded for the same URL keeps the message.
        lastFailedUrl = url;
        clearWebView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4101 goes to the inherited handlePurchaseResult; any other result goes to
        // the billing helper, and if it handles the result the main screen opens. Exceptions from
        // the helper are ignored.
        if (requestCode == 4101) {
            handlePurchaseResult (resultCode, data);
        }
        else {
            try {
                if (BillingManager.getIabHelper().handleActivityResult(requestCode, resultCode, data))
                    launchMainScreen();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always leaves through MainActivity instead of returning to the previous screen.
        launchMainScreen();
    }

    @Override
    public void onClick(View v) {
        if (v == buyButton)
            startBillingFlow();
    }

    @Override
    protected void onBillingUnavailable ()
    {
    }

    @Override
    protected void onPurchaseCanceled ()
    {
    }

    @Override
    protected void onPurchaseFailed ()
    {
    }

    @Override
    protected void onInventoryFailed ()
    {
    }

    @Override
    protected void onPurchasePending ()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Single-pane devices are locked to portrait, using the sensor for either portrait
        // direction.
        if (!isMultiPaneLayout())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(AppResources.Layouts.bulk_notification_activity);

        toolbar = findViewById(AppResources.ViewIds.toolbar);

        webView = (WebView)findViewById(AppResources.ViewIds.webView);
        progressBar = (ProgressBar)findViewById(AppResources.ViewIds.webview_progress_bar);
        errorText = (TextView)findViewById(AppResources.ViewIds.webview_error_text);

        buyButton = (Button)findViewById(AppResources.ViewIds.buttonBuy);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        if (applyStoredTheme()) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }

        // The client is installed before loadInitialContent so that the first load's events reach
        // it.
        webView.setWebViewClient(new BulkWebViewClient());

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // TEXT_AUTOSIZING exists only from API 19.
        settings.setLayoutAlgorithm (Build.VERSION.SDK_INT >= 19? WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING : WebSettings.LayoutAlgorithm.NORMAL);

        if (shouldShowProgressBar())
            showProgressBar();

        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadPage();
            }
        });

        showErrorOnWarning = getIntent().getBooleanExtra("show_error_on_warning", false);

        // Content is loaded only on a fresh start; after recreation the WebView's saved history
        // and page are restored instead.
        if (savedInstanceState == null)
            loadInitialContent();
        else
            webView.restoreState(savedInstanceState);

        // Read after the first load, and used later only by reloadPage.
        targetUrl = fetchTargetScreen();

        setupToolbar();
    }

    private void setupToolbar ()
    {
        // Fixed 56dp toolbar with a transparent background, drawn over the web content.
        final int toolbarHeight = (int)DisplayUtils.dpToPx(56.0F);
        toolbar.setMinimumHeight(toolbarHeight);
        toolbar.getLayoutParams().height = toolbarHeight;
        toolbar.requestLayout();
        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        ((RelativeLayout.LayoutParams)webView.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);

        // Tapping anywhere on the toolbar acts as back.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // System bar colors are set only in multi-pane layouts; failures such as a missing
                // color are ignored.
                if (isMultiPaneLayout()) {
                    applyStatusBarColor(getResources().getColor(AppResources.ThemeColors.color_grey_18));
                    applyNavigationBarColor(getResources().getColor(android.R.color.black));
                }
            } catch (Exception e) {
            }
        }
    }

    public boolean isMultiPaneLayout() {
        return getResources().getBoolean(AppResources.Bools.multi_pane_layout);
    }

    private void launchMainScreen ()
    {
        launchMainActivity(null);
    }

    @Override
    public void onDestroy() {
        // Nulling webView makes a late onRedirectResolved skip its load.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses WebView processing along with the activity.
        webView.onPause();
    }

    @Override
    public void onPurchased(String sku)
    {
        super.onPurchased(sku);
        // After a purchase the user is taken to the main screen.
        launchMainScreen();
    }

    private boolean hideProgressBar()
    {
        // Returns true only when this call changed the visibility.
        boolean result = false;
        if (progressBar != null && progressBar.getVisibility() != View.GONE)
        {
            progressBar.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    @Override
    protected void onResume() {
        webView.onResume();
        // Retrying here shows the error again through showNetworkError while the network is still
        // down.
        if (errorText.getVisibility() == View.VISIBLE)
            reloadPage();
        // The buy button is refreshed only once billing inventory is loaded; onLoaded covers the
        // case where it loads later.
        if (BillingManager.getInventoryLoaded())
            updateBuyButton();
        super.onResume();
    }

    @Override
    public void onLoaded (String ownedSKU) {
        super.onLoaded(ownedSKU);
        updateBuyButton();
    }

    /**
     * With a current SKU and a price, the text is the price struck through, then the SKU in bold
     * yellow. For example, price "$4.99" gives a strikethrough over characters 0 to 5. When there
     * is a SKU but no price, the text is left as it was.
     */
    private void updateBuyButton ()
    {
        if (buyButton == null)
            return;
        buyButton.setOnClickListener(this);
        buyButton.setBackground(DrawableStyles.getBuyButtonBackground(this));
        buyButton.setVisibility(View.VISIBLE);

        String s = getString(AppResources.Strings.label_go_premium);
        String currentSku = BillingManager.getCurrentSku();
        if (currentSku != null)
        {
            String price = BillingManager.getSkuPrice (DictionaryManager.getInstance(this).getDefaultDictionaryName());
            if (price != null)
            {
                Spanned htmlText = Html.fromHtml(price + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + currentSku + "</font></b>");
                buyButton.setText(htmlText, TextView.BufferType.SPANNABLE);
                ((Spannable)buyButton.getText()).setSpan(new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
        }
        else
            buyButton.setText(s);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can call restoreState after recreation.
        webView.saveState(outState);
    }

    private boolean showProgressBar()
    {
        boolean result = false;
        // Does nothing unless the intent asked for a progress bar; returns true only when this
        // call made it visible.
        if (shouldShowProgressBar()) {
            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
            {
                progressBar.setVisibility(View.VISIBLE);
                result = true;
            }
        }
        return result;
    }
    protected boolean shouldShowProgressBar()
    {
        // Defaults to false when the extra is absent.
        return getIntent().getBooleanExtra("show_progress_bar", false);
    }

    @Override
    protected boolean shouldAutoRegister ()
    {
        return true;
    }

    @Override
    protected void updateUi ()
    {
        // Billing state changes refresh the buy button.
        updateBuyButton();
    }

    @Override
    protected void onSubscriptionChanged ()
    {
    }

    @Override
    protected void onSubscribed ()
    {
    }

    @Override
    protected void onSubscriptionActive ()
    {
    }

    @Override
    protected void onPurchasesCleared ()
    {
    }

    @Override
    protected boolean isPremiumScreen ()
    {
        return true;
    }
}
