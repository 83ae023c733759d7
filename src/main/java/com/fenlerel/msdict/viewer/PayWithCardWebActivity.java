/*
 * Hosts a card-payment web page in a WebView and turns what the page reports into an activity
 * result for the caller. onCreate builds the payment URL from the current in-app product, user id,
 * stored nonce and dictionary label. It then loads the page, or restores WebView state, and starts
 * a watchdog thread. PageClient and ProgressChromeClient forward page events to onPageLoaded and
 * onLoadError. onPageLoaded reads commands from the fragment of each finished URL: colors, dialog,
 * request and result. Each exit path (back press, result page, network failure) sets a
 * RESPONSE_CODE extra with RESULT_OK and finishes; only the success path adds a PurchaseResult.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.billing.InAppProduct;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.activation.AdPermissions;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.tls.TLS12SocketFactory;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PayWithCardWebActivity extends BaseThemedActivity implements TLS12SocketFactory.RedirectCallback {
    private WebView webView;
    protected TextView errorText;
    protected ProgressBar progressBar;
    private Toolbar toolbar;
    /**
     * Set once the "Error" analytics event is sent, so it is sent at most once per activity
     * instance, whether the error comes from handleError or from a result without a transaction
     * id.
     */
    private boolean errorLogged;
    private String paymentUrl;
    /**
     * URL whose load failed while the network was down. onPageLoaded keeps the error text visible
     * when that same URL finishes, and clears the field on every finished page that gets past its
     * early checks.
     */
    protected String failingUrl;
    private TimeoutThread timeoutThread;
    /**
     * Shared by two events: set after "Page_Loaded" or "Time_Out_Page" is logged. Once either is
     * logged, neither is logged again.
     */
    private boolean pageTimeoutLogged;
    private boolean paymentTimeoutLogged;
    /**
     * Becomes true when the page sends its colors command. From then on onLoadError shows no
     * message and does not finish.
     */
    private boolean colorsReceived;
    /**
     * True while the page reports a CVV dialog. Back then navigates inside the WebView instead of
     * cancelling. Each finished page resets it before the dialog command can set it again.
     */
    private boolean inCvvDialog;
    protected boolean showErrorOnWarning;

    /**
     * Pattern for the createTime parameter of a result page, a space-separated date and time.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTransparentStatusBar();

        super.onCreate(savedInstanceState);
        if (!isMultiPane()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(AppResources.Layouts.activity_pay_with_card);
        this.toolbar = (Toolbar) this.findViewById(AppResources.ViewIds.toolbar);
        webView = (WebView) findViewById(AppResources.ViewIds.webView);
        progressBar = (ProgressBar) findViewById(AppResources.ViewIds.webview_progress_bar);
        errorText = (TextView) findViewById(AppResources.ViewIds.webview_error_text);
        setupWebView();

        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPage();
            }
        });
        showErrorOnWarning = getIntent().getBooleanExtra("show_error_on_warning", false);

        // On a fresh start the page goes through loadPaymentPage and the redirect resolver. After
        // recreation the saved WebView history is restored instead, so the payment page is not
        // requested again.
        if (savedInstanceState == null)
            loadPaymentPage();
        else
            webView.restoreState(savedInstanceState);

        // Built after loading because reloadPage uses this field. On a fresh start the URL is
        // therefore built twice.
        paymentUrl = buildPaymentUrl();

        pageTimeoutLogged = false;
        errorLogged = false;
        paymentTimeoutLogged = false;

        setupToolbar();

        // The watchdog starts right after the first load is issued. Its clock starts when run()
        // begins, not when the page begins loading.
        timeoutThread = new TimeoutThread();
        timeoutThread.start();
    }

    @Override
    public void onBackPressed() {
        // During the CVV dialog, back only steps back in WebView history. If there is no history,
        // the press does nothing and the activity stays open.
        if (inCvvDialog) {
            if (webView != null && webView.canGoBack())
                webView.goBack();
        }
        else {
            // A user cancel still returns RESULT_OK. The caller tells outcomes apart by
            // RESPONSE_CODE, here 1.
            AnalyticsLogger.logPaymentCardShown(this, "Cancelled");
            Intent intent = new Intent();
            intent.putExtra("RESPONSE_CODE", 1);
            setResult(Activity.RESULT_OK, intent);

            finish();
        }
    }

    private void setupToolbar() {
        int minHeight = (int)DisplayUtils.dpToPx(56.0f);

        toolbar.setMinimumHeight(minHeight);
        toolbar.getLayoutParams().height = minHeight;
        toolbar.requestLayout();

        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        // Clearing the BELOW rule (subject 0 removes it) lets the WebView extend under the
        // transparent toolbar instead of starting beneath it.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.webView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, 0);

        toolbar.setNavigationIcon(AppResources.DrawableResources.abc_ic_ab_back_material);
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(AppResources.ThemeColors.color_grey_17), PorterDuff.Mode.MULTIPLY);
        // The listener is set on the whole toolbar, not only on the navigation icon, so a tap
        // anywhere on the bar behaves like the back button, including the CVV-dialog case.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Any exception from the multi-pane bar colouring is swallowed, so styling can never
            // stop the toolbar setup.
            try {
                if (this.isMultiPane()) {
                    setStatusBarColor(getResources().getColor(AppResources.ThemeColors.color_grey_18));
                    setNavigationBarColor(getResources().getColor(android.R.color.black));
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    public boolean isMultiPane() {
        return getResources().getBoolean(AppResources.Bools.multi_pane_layout);
    }

    @Override
    public void onDestroy() {
        // The field is set to null so that a redirect resolved after destruction is dropped by the
        // null check in onRedirectResolved.
        if (this.webView != null) {
            webView.destroy();
            webView = null;
        }
        if (timeoutThread != null) {
            // stopThread ends the loop at its next check, and interrupt cuts the current 2-second
            // sleep short, so the thread exits promptly.
            timeoutThread.stopThread();
            timeoutThread.interrupt();
            timeoutThread = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        webView.onResume();
        // If an offline error was showing when the user left, returning to the activity retries
        // the payment URL automatically.
        if (errorText.getVisibility() == TextView.VISIBLE)
            reloadPage();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript is required by the page, and page commands only reach the app through
        // fragment changes that end in onPageFinished.
        webSettings.setJavaScriptEnabled(true);
        if (supportsZoom()) {
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }
        webView.setWebViewClient(new PageClient());

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING : WebSettings.LayoutAlgorithm.NORMAL);

        // The progress bar and ProgressChromeClient exist only when the show_progress_bar extra is
        // true. Without them, the watchdog is cancelled only through onLoadError.
        if (shouldShowProgressBar()) {
            showProgressBarIfLoading();
            webView.setWebChromeClient(new ProgressChromeClient());
        }
    }

    protected boolean supportsZoom() {
        return true;
    }

    protected void loadPaymentPage() {
        String url = buildPaymentUrl();
        if (!TextUtils.isEmpty(url)) {
            // A non-empty URL is not loaded directly. It is handed to the redirect resolver with
            // this activity as RedirectCallback, and onRedirectResolved later loads the URL it
            // reports.
            TLS12SocketFactory.followRedirects(url, this);
        }
        else {
            // If the URL is empty, the page falls back to inline HTML passed in the html_to_load
            // extra. If both are empty, nothing is loaded.
            String htmlToLoad = getIntent().getStringExtra("html_to_load");
            if (!TextUtils.isEmpty(htmlToLoad))
                webView.loadData(htmlToLoad, "text/html", "UTF-8");
        }
    }

    private String buildPaymentUrl() {
        String url = getString(AppResources.Strings.payment_url_card);

        String amount;
        String currency;
        InAppProduct purchaseManager = BillingManager.getCurrentPurchase();
        if (purchaseManager != null) {
            // The price is converted from micros to units as a float. For example, 1990000 micros
            // becomes 1.99 and gives "?amount=1.99". With no current purchase, amount and currency
            // are sent empty.
            amount = "?amount=" + (((float) purchaseManager.getPriceMicros()) / 1000000.0f);
            currency = "&currency=" + purchaseManager.getCurrency();
        }
        else {
            amount = "?amount=";
            currency = "&currency=";
        }
        AppConfig.getInstance(this);
        String userId = "&id=" + AppConfig.getInstance().getUserId();
        String nonce = getNonceParam();
        String productId = "&inapp=" + (purchaseManager != null ? purchaseManager.getProductId() : "");
        // Spaces are removed from the dictionary label, so a label with spaces is sent as one word
        // without encoding.
        String appName = "&name=" + DictionaryManager.getInstance(this).getSourceLabel().replace(" ", "");

        // Parameter order is fixed: amount first because it carries the "?", then currency, lang,
        // id, nonce (which may be absent), inapp and name. parseTransaction later reads inapp back
        // from this URL.
        String result = url + amount + currency + "&lang=en" + userId + nonce + productId + appName;

        return result;
    }

    private String getNonceParam() {
        // The nonce is the one saved by a previous "request" page command. With none saved, the
        // method returns an empty string and no nonce key appears in the URL.
        String nonce = PreferenceManager.getDefaultSharedPreferences(this).getString("nonce", "");
        if (!TextUtils.isEmpty(nonce)) {
            try {
                // URL-encoded before appending, so a stored value such as "a b" becomes
                // "&nonce=a+b". If encoding throws, the parameter is dropped.
                nonce = URLEncoder.encode(nonce, "UTF-8");
            } catch (Throwable throwable) {
                nonce = "";
            }
        }
        return !TextUtils.isEmpty(nonce) ? "&nonce=" + nonce : nonce;
    }

    protected boolean shouldShowProgressBar() {
        return getIntent().getBooleanExtra("show_progress_bar", false);
    }

    public void onPageStart() {
    }

    public void onPageLoaded(String url) {
        // Finished pages are ignored when the activity is closing, when it is about:blank (the
        // page clearWebView loads), or when there is no network. In the last case the progress bar
        // and error text stay as they are.
        if (isFinishing())
            return;
        if ("about:blank".equals(url))
            return;
        if (!AdPermissions.isNetworkAvailable(this))
            return;

        if (progressBar != null) {
            hideProgressBar();
        }
        // The error text stays visible when the page that just finished is the one that failed
        // offline. Any other finished page hides it.
        if ((failingUrl == null || !failingUrl.equals(url)) && errorText != null)
            errorText.setVisibility(View.GONE);
        failingUrl = null;
        inCvvDialog = false;
        if (!pageTimeoutLogged) {
            AnalyticsLogger.logPaymentCardShown(this, "Page_Loaded");
            pageTimeoutLogged = true;
        }

        URL parsedUrl = null;

        try {
            parsedUrl = new URL(url);
        } catch (Throwable e) {
            // Ignore
        }

        if (parsedUrl == null)
            return;

        // Commands travel in the URL fragment, which is parsed as a URI. Its host picks the branch
        // and its query holds the arguments, so the fragment needs an authority part. A URL
        // without a fragment matches no branch.
        String ref = parsedUrl.getRef();

        Uri resultUri = null;
        try {
            resultUri = Uri.parse(ref);
        } catch (Throwable e) {
            // Ignore
        }

        if (resultUri == null)
            return;

        String host = resultUri.getHost();
        if ("colors".equals(host)) {
            // Load and apply colors
            colorsReceived = true;
            String statusBar = resultUri.getQueryParameter("statusBar");
            String toolbarTextColor = resultUri.getQueryParameter("toolbarTextColor");
            applyColors(statusBar, toolbarTextColor);
        }
        else if ("dialog".equals(host)) {
            String dialogType = resultUri.getQueryParameter("type");
            if ("cvv".equals(dialogType)) {
                // A fixed opaque grey tint marks the navigation icon while the CVV dialog is open.
                tintNavigationIcon(0xFF808080);
                inCvvDialog = true;
            }
        }
        else if ("request".equals(host)) {
            String nonce = resultUri.getQueryParameter("nonce");
            if (!TextUtils.isEmpty(nonce)) {
                SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor e = s.edit();
                // The saved nonce is picked up by getNonceParam the next time the payment URL is
                // built.
                e.putString("nonce", nonce);
                e.apply();
            }
        }
        else if ("result".equals(host)) {
            // Any error parameter stops here without setting a result, so the activity stays on
            // the page.
            if (handleError(resultUri))
                return;

            Intent intent = new Intent();
            // A result without a transactionId yields null and is reported with response code 6.
            // Success uses code 0 and attaches the PurchaseResult.
            PurchaseResult purchaseResult = parseTransaction(resultUri, url);
            if (purchaseResult != null) {
                AnalyticsLogger.logPaymentCardShown(this, "Successful");
                intent.putExtra("RESPONSE_CODE", 0);
                intent.putExtra("INAPP_PURCHASE_DATA", purchaseResult);
            }
            else {
                if (!errorLogged) {
                    AnalyticsLogger.logPaymentCardShown(this, "Error");
                    errorLogged = true;
                }
                intent.putExtra("RESPONSE_CODE", 6);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }


    protected void onPageProgress() {
    }

    private boolean handleError(Uri resultUri) {
        if (resultUri == null)
            return false;
        String errorType = resultUri.getQueryParameter("error");
        // payment and client errors share the "Error" event and its once-only flag with
        // onPageLoaded. timeout has its own once-only event. Any other non-empty value is treated
        // as an error but not logged.
        if ("payment".equals(errorType) || "client".equals(errorType)) {
            if (!errorLogged) {
                AnalyticsLogger.logPaymentCardShown(this, "Error");
                errorLogged = true;
            }
            return true;
        }
        else if ("timeout".equals(errorType)) {
            if (!paymentTimeoutLogged) {
                AnalyticsLogger.logPaymentCardShown(this, "Time_Out_Payment");
                paymentTimeoutLogged = true;
            }
            return true;
        }
        else if (errorType != null && !errorType.isEmpty())
            return true;
        else
            return false;
    }

    private PurchaseResult parseTransaction(Uri resultUri, String url) {
        if (resultUri == null)
            return null;
        String transactionId = resultUri.getQueryParameter("transactionId");
        String createTime = resultUri.getQueryParameter("createTime");
        // transactionId alone decides success. createTime may be missing, in which case
        // purchaseDate stays null.
        if (transactionId == null)
            return null;
        PurchaseResult result = new PurchaseResult();
        result.purchaseDate = parseCreateTime(createTime);
        result.transactionId = transactionId;
        Uri parsedUrl = null;
        try {
            parsedUrl = Uri.parse(url);
        } catch (Throwable e) {
            // Ignore
        }
        // The product id comes from the inapp parameter of the loaded page URL, not from the
        // fragment. A page that drops that query parameter gives a null productId.
        result.productId = parsedUrl != null ? parsedUrl.getQueryParameter("inapp") : null;
        return result;
    }

    /**
     * Serializable so it can travel as the INAPP_PURCHASE_DATA extra of the result intent.
     */
    public static class PurchaseResult implements Serializable {
        public Date purchaseDate;
        public String productId;
        public String transactionId;
    }

    private Date parseCreateTime(String createTime) {
        if (createTime == null) {
            return null;
        }
        try {
            // A value that does not match the pattern makes parse throw, and the current time is
            // returned instead of null.
            return dateFormat.parse(createTime);
        } catch (Throwable t) {
            // Unparsable time: fall back to the current date
        }
        return new Date();
    }

    public boolean showWebView(WebView webView, String url) {
        // Show webview when page is about to load
        this.webView.setVisibility(View.VISIBLE);

        // Returning false leaves navigation to the WebView, so every link loads in place; the only
        // side effect is making the view visible.
        return false;
    }

    private void setNavigationBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            if (w != null) {
                w.setNavigationBarColor(color);
            }
        }
    }

    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            if (w != null) {
                w.setStatusBarColor(color);
            }
        }
    }

    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            if (w != null) {
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }
    }

    private void applyColors(String statusBarColor, String toolbarTextColor) {
        if (!TextUtils.isEmpty(statusBarColor)) {
            // -1 marks "not parsed". Hex text that overflows an int, such as eight digits above
            // 7FFFFFFF, throws and is skipped, as is a literal "-1".
            int color = -1;
            try {
                color = Integer.valueOf(statusBarColor, 16);
            } catch (Exception e) {
                // Ignore
            }
            if (color != -1) {
                // The low 24 bits are kept and alpha is forced to opaque. For example, "1A2B3C"
                // becomes 0xFF1A2B3C, and "801A2B3C" also becomes 0xFF1A2B3C.
                color = color & 0xFFFFFF | 0xFF000000;
                setStatusBarColor(color);
            }
        }

        if (!TextUtils.isEmpty(toolbarTextColor)) {
            int color = -1;
            try {
                color = Integer.valueOf(toolbarTextColor, 16);
            } catch (Exception e) {
                // Ignore
            }
            if (color != -1) {
                color = color & 0xFFFFFF | 0xFF000000;
                setToolbarTextColor(color);
            }
        }
    }

    private void setToolbarTextColor(int color) {
        toolbar.setTitleTextColor(color);
        tintNavigationIcon(color);
    }

    private void tintNavigationIcon(int color) {
        Drawable drawable = toolbar.getNavigationIcon();
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Only sets the stop flag; the thread ends at its next loop check without being interrupted.
     */
    protected void cancelTimeout() {
        if (timeoutThread != null)
            timeoutThread.stopThread();
    }

    protected void reloadPage() {
        errorText.setVisibility(View.GONE);
        showProgressBarIfLoading();
        // Retries load paymentUrl directly and do not go through the redirect resolver used for
        // the first load.
        webView.loadUrl(paymentUrl);
    }

    private boolean showProgressBarIfLoading() {
        if (shouldShowProgressBar() && progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    private boolean hideProgressBar() {
        if (progressBar != null && progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public void hideErrorText(String url) {
        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks console messages as handled, so page console output is not
            // passed on to the default handler.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Completion at 100% hides the bar and stops the watchdog, so a page that reaches full
            // progress never triggers the timeout path.
            if (newProgress < 100) {
                showProgressBarIfLoading();
                onPageProgress();
            }
            else {
                hideProgressBar();
                cancelTimeout();
            }
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = showWebView(view, url);
            // Both overloads end in the default client, which returns false here, so the WebView
            // keeps handling the URL itself.
            if (!result)
                result = super.shouldOverrideUrlLoading(view, url);
            return result;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean result = showWebView(view, request.getUrl().toString());
            if (!result)
                result = super.shouldOverrideUrlLoading(view, request);
            return result;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            onPageStart();

            // Every page start hides the error text. onPageLoaded later decides whether a failed
            // URL shows it again.
            hideErrorText(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onPageLoaded(url);
            super.onPageFinished(view, url);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onLoadError(errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            String failURL = null;
            if (req != null && req.getUrl() != null)
                failURL = req.getUrl().toString();
            // A missing error object is reported as code -1 with no description.
            onLoadError(rerr == null ? -1 : rerr.getErrorCode(), rerr != null ? rerr.getDescription().toString() : null, failURL);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse response) {
            int code = -1;
            String desc = null;
            // The status code and reason phrase are read only from API level 21 up. Below that the
            // error goes on as -1 with no description or URL.
            if (response != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                code = response.getStatusCode();
                desc = response.getReasonPhrase();
            }
            String failURL = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    failURL = req.getUrl().toString();
            } catch (Exception e) {
                // Ignore
            }
            onLoadError(code, desc, failURL);
            super.onReceivedHttpError(view, req, response);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // -11 is passed as this handler's own code for SSL failures. super then applies the
            // default SSL handling of WebViewClient, which cancels the load.
            onLoadError(-11, "SSL error", error.getUrl());
            super.onReceivedSslError(view, handler, error);
        }
    }

    public void onLoadError(int errorCode, String description, String failingUrl) {
        // Any load error stops the watchdog, so a later timeout cannot report a second failure.
        if (timeoutThread != null)
            timeoutThread.stopThread();

        // Once the page has sent its colors, the payment card page is shown: ignore errors
        if (!colorsReceived && !AdPermissions.isNetworkAvailable(this)) {
            // No network, show message
            String msg = getResources().getString(AppResources.Strings.msg_network_unavailable_title);
            if (errorText != null) {
                errorText.setText(msg);
                errorText.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            this.failingUrl = failingUrl;
            clearWebView();
        }
        else if (!colorsReceived) {
            // -100 comes only from the watchdog. It is logged as a page timeout once, and then the
            // activity finishes like any other pre-colors error, with response code 50.
            if (errorCode == -100 && !pageTimeoutLogged) {
                AnalyticsLogger.logPaymentCardShown(this, "Time_Out_Page");
                pageTimeoutLogged = true;
            }
            finishWithNetworkError();
        }
    }

    private void clearWebView() {
        if (webView != null) {
            // Below API 18 the view is cleared in place; from 18 up about:blank is loaded, which
            // onPageLoaded ignores.
            if (Build.VERSION.SDK_INT < 18) {
                webView.clearView();
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    private void finishWithNetworkError() {
        Intent intent = new Intent();
        intent.putExtra("RESPONSE_CODE", 50);
        PayWithCardWebActivity.this.setResult(Activity.RESULT_OK, intent);

        PayWithCardWebActivity.this.finish();
    }

    private class TimeoutThread extends Thread {
        /**
         * Volatile because the UI thread sets the stop flag and resets startTime while this thread
         * reads them.
         */
        private volatile boolean stopped = false;
        private volatile long startTime;
        private int timeoutSeconds;

        public TimeoutThread() {
            // The timeout in seconds is read from remote config once, when the thread is created,
            // and narrowed to int.
            timeoutSeconds = (int)FirebaseRemoteConfig.getInstance().getLong("web_checkout_timeout");
        }

        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            while (!stopped && !isInterrupted()) {
                try {
                    // startTime is copied once per pass so the zero check and the elapsed-time
                    // check see the same value. For example, with 30 seconds the timeout fires
                    // once more than 30000 ms have passed. Because the check runs every 2 s, it
                    // can fire up to about 2 s late.
                    long startTime = this.startTime;
                    if (startTime != 0 && System.currentTimeMillis() - startTime > timeoutSeconds * 1000L)
                        notifyTimeout();
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }

        private void notifyTimeout() {
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // startTime is reset before onLoadError runs. Later passes see 0 and never
                        // fire again, even though the loop keeps running until stopped.
                        resetStart();
                        onLoadError(-100, null, null);
                    }
                });
            }
        }

        private void resetStart() {
            startTime = 0;
        }

        private void stopThread() {
            stopped = true;
        }

        @Override
        public void interrupt() {
            // Any throwable from interrupting is swallowed, so onDestroy always goes on to finish
            // its teardown.
            try {
                super.interrupt();
            } catch (Throwable e) {
                // Ignore
            }
        }
    }

    @Override
    public void onRedirectResolved(String url) {
        // The resolver can call back after onDestroy has set webView to null or while the activity
        // is finishing. Such late calls are dropped.
        if (webView == null || isFinishing()) {
            return;
        }
        try {
            webView.loadUrl(url);
        } catch (Throwable t) {
            // Ignore
        }
    }
}
