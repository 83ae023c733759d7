/*
 * Shows details about one dictionary, either as an AlertDialog built in onCreateDialog or as a
 * pane embedded in MainActivity built in onCreateView. Both paths first check that the requested
 * dictionary is the one DictionaryManager has open. If it is, loadDictionaryInfo copies its
 * header, content and ids into fields. If not, a DictionaryReloader is queued to do that later and
 * redraw. buildDocument then assembles a markup tree of name, title, registration status and
 * content and hands it to the ArticleView. In dialog form with the registration prompt set,
 * Register opens a key-entry dialog and Buy opens the product page; a valid key refreshes the
 * status text and disables both buttons.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.msdict.activation.AppConfig;
import com.fenlerel.msdict.activation.RegistrationKeyDialog;
import com.fenlerel.msdict.activation.RegistrationVerifier;
import com.fenlerel.msdict.activation.TextInputDialog;
import com.fenlerel.msdict.activation.VoucherVerifier;
import com.fenlerel.msdict.engine.DictFormatException;
import com.fenlerel.msdict.ViewLoadingHelper;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.DictionaryManager2;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Locale;

/**
 * Implements RegistrationVerifier.Callback so a verifier started from the key dialog reports back
 * through onRegistrationResult and reaches the activity through getHostActivity.
 */
public class AboutDictionaryFragment extends DialogFragment implements RegistrationVerifier.Callback {

    /**
     * Cached copy of the "dictionaryId" argument; getDictionaryId refreshes it on every call.
     */
    private String dictionaryId;
    /**
     * Assigned in onCreateDialog or onCreateView, or lazily by DictionaryReloader; buildDocument
     * and onRegistrationResult require it to be set.
     */
    ArticleView articleView;
    /**
     * Header and data streams taken from DictionaryManager in loadDictionaryInfo; buildDocument
     * attaches them into its tree, and setTextColor walks from contentNode.
     */
    MarkupNode titleNode;
    MarkupNode contentNode;
    /**
     * Captured once in onCreate from the AppConfig singleton; showRegistrationDialog uses it to
     * skip prompting when already registered.
     */
    AppConfig licenseManager;
    /**
     * These four ints are copied from DictionaryManager by loadDictionaryInfo. productCode and
     * siteId decide access in getRegistrationStatus. productId and siteId are URL defaults in
     * buildProductUrl. licenseType seeds AppConfig.init.
     */
    int productId;
    String dictionaryName;
    int productCode;
    int siteId;
    int licenseType;
    /**
     * Non-null only while the key-entry dialog is open; every callback of that dialog resets it to
     * null.
     */
    RegistrationKeyDialog registrationDialog = null;
    VoucherVerifier pendingTask = null;
    ProgressDialog progressDialog = null;
    /**
     * Text node for the registration status line, created by buildDocument; onRegistrationResult
     * updates its text in place instead of rebuilding the whole document.
     */
    MarkupNode aboutNode = null;

    /**
     * Resolves one theme attribute to a colour, falling back to 0xFF0000 when the attribute yields
     * no colour. The TypedArray is recycled before returning because obtainStyledAttributes hands
     * out a pooled object.
     */
    static int resolveColorAttr(Context ctx, int resId) {
        final int[] attrs = new int[]{resId};
        final TypedArray ta = ctx.getTheme().obtainStyledAttributes(attrs);
        final int color = ta.getColor(ta.getIndex(0), 0xFF0000);
        ta.recycle();
        return color;
    }

    /**
     * The flags travel in the argument Bundle so they survive the fragment being recreated.
     * "registrationPrompt" decides whether onCreateDialog adds the Register and Buy buttons.
     */
    static AboutDictionaryFragment newInstance(String dictionaryId,
            boolean showRegistration) {
        AboutDictionaryFragment f = new AboutDictionaryFragment();

        Bundle args = new Bundle();
        args.putString("dictionaryId", dictionaryId);
        args.putBoolean("registrationPrompt", showRegistration);
        f.setArguments(args);

        return f;
    }

    /**
     * Prefers the live argument value and falls back to the cached field when there are no
     * arguments; it can return null if neither was set.
     */
    private String getDictionaryId() {
        if (getArguments() != null) {
            this.dictionaryId = getArguments().getString("dictionaryId");
        }
        return dictionaryId;
    }

    /**
     * Returns false when detached, because the resource lookup needs an activity.
     */
    private boolean isMultiPane() {
        if (getActivity() == null) {
            return false;
        }

        Resources res = getActivity().getResources();
        return res.getBoolean(AppResources.Bools.multi_pane_layout);
    }

    /**
     * Shared by the dialog and the embedded path. It picks a layout, switching to an alternate one
     * when the package name contains a specific substring. It configures the ArticleView with one
     * ArticleImageLoader acting as both image loader and image drawer. Plain links are ignored,
     * and only link details open a browser.
     */
    View createAboutView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context dialogContext = MSDictApp.wrapForDialog(getActivity());
        int layout = AppResources.Layouts.about_dict;

        if (dialogContext.getPackageName().contains("oxford.minibulgarian")) {
            layout = AppResources.Layouts.about_oxford_minibg_dict;
        }

        View root = inflater.inflate(layout, container, false);


        ArticleView av = (ArticleView) root
                .findViewById(AppResources.ViewIds.about_dict);
        av.setDrawMode(false);
        ArticleImageLoader imageLoader = new ArticleImageLoader(
                getActivity(), getActivity().getWindowManager().getDefaultDisplay());
        av.setImageLoader(imageLoader);
        av.setImageDrawer(imageLoader);
        av.setOnLinkListener(new ArticleView.LinkListener() {
            @Override
            public void onLink(String node, String url) {
                // Do nothing
            }

            @Override
            public void onLinkDetail(String field, String data,
                    ViewLoadingHelper.LoadingCallback detail) {
                if (field != null && field.startsWith("www."))
                    field = "http://" + field;

                // With no app able to handle the URI, ActivityNotFoundException is caught and
                // printed, so the tap silently does nothing instead of crashing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(field)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        return root;
    }

    /**
     * Follows getNextNode from contentNode until null. For every node of type 7 that has attribute
     * 1 and a style, it writes the value into the style's lineSpacing field. That is the same
     * field buildDocument fills under PROP_COLOR for the root colour.
     */
    void setTextColor(int color) {
        MarkupNode node = contentNode;

        while (node != null) {
            if (node.getNodeType() == 7 &&
                    node.getAttribute(1) != null) {
                StyleProps style = node.getStyle();
                if (style != null) {
                    style.lineSpacing = color;
                }
            }
            node = node.getNextNode();
        }
    }

    /**
     * Needs loadDictionaryInfo to have set dictionaryName, titleNode and contentNode, and
     * articleView to be assigned. Children are appended in this order: a centred tab holding the
     * dictionary name, the styled title, a type-10 node, a centred paragraph holding the status
     * text, another type-10 node, the content, and a final type-10 node.
     */
    void buildDocument(Context ctx) throws DictFormatException {
        MarkupNode docNode = MarkupNode.create(0);

        MarkupNode tabNode = docNode.appendNewChild(12);

        StyleProps tps = StyleProps.createDefault();
        final int ALIGN_CENTER = 2;
        tps.tabAlign = ALIGN_CENTER;
        final int PROP_XREF = 0x00000004;
        tps.flags = PROP_XREF;
        tabNode.setStyle(tps);

        MarkupNode textNode = tabNode.appendNewChild(13);
        // The dictionary name goes into attribute 4 of a type-13 child under the centred tab node.
        textNode.setAttribute(4, this.dictionaryName);

        StyleProps ps = StyleProps.createDefault();
        final int PROP_ATTRIBUTES = 0x00000040;
        final int PROP_DECORATIONS = 0x00000002;
        final int PROP_LEFT_INDENT = 0x00000002;
        ps.bitFlags = 2;
        ps.tabAlign = ALIGN_CENTER;
        final int ITALIC_ENABLED = 2;
        final int BOLD_ENABLED = 2;
        final int STRIKEOUT_ENABLED = 2;
        ps.italic = ITALIC_ENABLED;
        ps.bold = BOLD_ENABLED;
        ps.strikeout = STRIKEOUT_ENABLED;
        ps.leftMargin = PROP_LEFT_INDENT;
        ps.flags = PROP_ATTRIBUTES | PROP_DECORATIONS | PROP_XREF;

        // appendChild returns the attached node, and the title style is set on that returned node.
        MarkupNode child = docNode.appendChild(this.titleNode);
        child.setStyle(ps);

        docNode.appendNewChild(10);
        StyleProps paraStyle = StyleProps.createDefault();
        paraStyle.tabAlign = ALIGN_CENTER;
        paraStyle.flags = PROP_XREF;
        MarkupNode aboutParagraphNode = docNode.appendNewChild(2);
        aboutParagraphNode.setStyle(paraStyle);
        // The status text node is kept in a field so onRegistrationResult can change its text
        // later.
        aboutNode = aboutParagraphNode.appendNewChild(1);

        aboutNode.setText(getRegistrationStatus());

        docNode.appendNewChild(10);

        // A fresh default style is used here, so the content gets only the decoration flag and not
        // the centring or cross-reference flags of the title style.
        ps = StyleProps.createDefault();

        ps.italic = ITALIC_ENABLED;
        ps.bold = BOLD_ENABLED;
        ps.leftMargin = PROP_LEFT_INDENT;
        ps.strikeout = STRIKEOUT_ENABLED;
        ps.flags = PROP_DECORATIONS;

        docNode.appendChild(this.contentNode).setStyle(ps);

        docNode.appendNewChild(10);
        ps = StyleProps.createDefault();
        final long WHITE = 0x00ffffffL;
        final boolean isDarkTheme = BaseThemedActivity.isDarkTheme(getActivity());

        // The root colour value is first derived from white through invertColor for the current
        // theme. In a light theme it is overwritten below with the theme's secondary text colour.
        ps.lineSpacing = BaseThemedActivity.invertColor(isDarkTheme, WHITE);
        final int PROP_COLOR = 0x00000200;
        ps.flags = PROP_COLOR;

        docNode.setStyle(ps);

        if (!isDarkTheme) {
            docNode.getStyle().lineSpacing = resolveColorAttr(ctx, android.R.attr.textColorSecondary);
        }
        // The document is installed before setTextColor runs, and setTextColor then edits styles
        // of content nodes that are already in the tree.
        articleView.setDocument(docNode);
        setTextColor(resolveColorAttr(ctx, android.R.attr.textColorLink));
    }


    @Override
    public void onRegistrationResult(boolean valid) {
        // Invalid results are ignored, which leaves the dialog and status unchanged.
        if (valid) {
            aboutNode.setText(getRegistrationStatus());
            // relayout is required because the status line's length changes while the tree stays
            // the same.
            articleView.relayout();

            // getDialog is null when the fragment is embedded, so the button updates happen only
            // in dialog form.
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                Button registerBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (registerBtn != null) {
                    registerBtn.setEnabled(false);
                }
                Button storeBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (storeBtn != null) {
                    storeBtn.setEnabled(false);
                }
            }

            ((MainHost) getActivity()).restoreMainLayout();
        }
    }

    /**
     * Reads the flag without a null check, so the fragment must have been created with arguments,
     * as newInstance does.
     */
    boolean isRegistrationPrompt() {
        Bundle args = getArguments();

        return args.getBoolean("registrationPrompt");
    }

    public static interface MainHost {
        public void restoreMainLayout();
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * Runs on every resume but only changes the activity in the single-pane embedded case. It
     * hides the search view and language bar and shows the "about" title. It reserves a right
     * toolbar margin of 72 dp converted to pixels.
     */
    protected void setupMainLayout() {
        if (isMultiPane() || getDialog() != null) return;

        ((MainActivity) getActivity()).hideOfflineMode();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarRightMargin((int) DisplayUtils.dpToPx(72.0F));
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        ((MainActivity) getActivity()).setTitle(AppResources.Strings.drawer_about);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    /**
     * Product and site ids default to the fields but are replaced by DictionaryManager's store
     * state when it exists. The registration id, device name and manufacturer are appended.
     * Locale.US keeps the %d values in ASCII digits whatever the device language. The %6$s and
     * %7$s positions map to the sixth and seventh arguments, which are the device and
     * manufacturer.
     */
    protected String buildProductUrl() {
        final String urlTemplate = "http://www.vendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s";
        final byte VERSION_NUMBER = 7;
        final String PLATFORM = "Android";

        int pid = productId;
        int sid = siteId;

        com.fenlerel.msdict.viewer.config.DictionaryManager dm =
                com.fenlerel.msdict.viewer.config.DictionaryManager.getInstance(getActivity());
        DictionaryManager2.ProductInfo dm2Info = dm.getStoreState();

        if (dm2Info != null) {
            pid = dm2Info.getProductId();
            sid = dm2Info.getSiteId();
        }

        String regId = com.fenlerel.msdict.viewer.config.RegistrationManager.getRegistrationId(getActivity());

        return String.format(Locale.US, urlTemplate,
                pid, VERSION_NUMBER, sid, PLATFORM, regId,
                getDeviceName(), getManufacturer()
        );
    }

    /**
     * Reads the static Build.DEVICE through reflection, so the target object is null. Any
     * Throwable, including a missing field, yields "Unknown".
     */
    String getDeviceName() {
        try {
            java.lang.reflect.Field field = Build.class.getField("DEVICE");
            String deviceName = (String) field.get(null);
            return deviceName;
        } catch (Throwable e) {
        }
        return "Unknown";
    }

    /**
     * Same reflective lookup as getDeviceName, applied to Build.MANUFACTURER, with the same
     * "Unknown" fallback.
     */
    String getManufacturer() {
        try {
            java.lang.reflect.Field field = Build.class.getField("MANUFACTURER");
            String deviceName = (String) field.get(null);
            return deviceName;
        } catch (Throwable e) {
        }
        return "Unknown";
    }

    void openProductPage() {
        String url = buildProductUrl();

        Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Does nothing when AppConfig already reports a registration. Otherwise it opens a
     * RegistrationKeyDialog whose validator accepts only keys that pass AppConfig.isValidKey.
     * Entering a key starts a RegistrationVerifier whose result returns to onRegistrationResult.
     */
    void showRegistrationDialog() {
        if (licenseManager.isRegistered()) { return; }

        TextInputDialog.DialogCallback key = new TextInputDialog.DialogCallback() {

            @Override
            public void onTextEntered(int id, String text) {
                // The label view is looked up before the field is cleared, because its window
                // token is what hideSoftInputFromWindow needs to close the keyboard.
                View v = AboutDictionaryFragment.this.registrationDialog
                        .findViewById(AppResources.ViewIds.text_input_label);
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                AboutDictionaryFragment.this.registrationDialog = null;

                RegistrationVerifier verifier = new RegistrationVerifier(
                        AboutDictionaryFragment.this);

                verifier.verify(text);
            }

            @Override
            public void onCancel(int arg0) {
                View v = AboutDictionaryFragment.this.registrationDialog
                        .findViewById(AppResources.ViewIds.text_input_label);
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                AboutDictionaryFragment.this.registrationDialog = null;

            }

            @Override
            public void onDismiss(int arg0) {
                AboutDictionaryFragment.this.registrationDialog = null;
            }
        };
        // The validator delegates acceptance to AppConfig.isValidKey; rejected input is paired
        // with the reg_code_not_valid string.
        TextInputDialog.InputValidator validator = new TextInputDialog.InputValidator() {

            @Override
            public String getErrorMessage() {
                return getActivity().getString(
                        AppResources.Strings.reg_code_not_valid);
            }

            @Override
            public boolean isValid(int id, String text) {
                if (AppConfig.isValidKey(text)) {
                    return true;
                }

                return false;
            }

        };
        this.registrationDialog =
                new RegistrationKeyDialog(getActivity(), 0, key, validator);

        this.registrationDialog.show();
    }

    /**
     * Returns an empty string in paid mode. A WordNet build counts as registered through
     * BillingManager premium; any other build counts through access for productCode and siteId. An
     * unregistered user with, for example, 5 trial days left gets the trial label formatted with
     * 5. With 0 or fewer days left they get the no-trial label. Every path reaching the final
     * getString has set resId, so the initial -1 is never used.
     */
    String getRegistrationStatus() {
        com.fenlerel.msdict.viewer.config.RegistrationManager rm = com.fenlerel.msdict.viewer.config.RegistrationManager.getInstance(getActivity());
        int resId = -1;

        if (DictionaryManager.getInstance(getActivity()).isPaidMode()) {
            return "";
        }

        if ((MSDictApp.isWordNet(getActivity()) && BillingManager.checkPremium(getActivity()))
                || (!MSDictApp.isWordNet(getActivity()) && rm.checkAccess(productCode, siteId))) {
            resId = AppResources.Strings.label_about_registered_product;
        } else {
            int trialDays = rm.getTrialDays();

            if (trialDays > 0) {
                String s = getString(AppResources.Strings.label_about_trial_period);
                s = String.format(s, trialDays);
                return s;
            } else {
                resId = AppResources.Strings.label_about_no_trial;
            }
        }

        return getString(resId);
    }

    /**
     * Copies the current dictionary's ids, streams and name into fields. The first caller in the
     * process also initialises the AppConfig singleton; later calls leave the existing config
     * untouched.
     */
    void loadDictionaryInfo() throws DictFormatException {
        final DictionaryManager dm = DictionaryManager.getInstance(getActivity());

        this.productId = dm.getCurrentIndex();
        this.productCode = dm.getMinIndex();
        this.siteId = dm.getMaxIndex();
        this.licenseType = dm.getCacheLimit();
        this.titleNode = dm.getHeaderStream();
        this.contentNode = dm.getDataStream();
        this.dictionaryName = dm.getSourceName();
        // set license information
        if (AppConfig.getInstance() == null) {
            int code = this.productCode;
            int sid = this.siteId;
            // The store state, when present, overrides the product code and site id used for
            // licensing. The values are cast to short, so anything beyond 16 bits is truncated.
            DictionaryManager2.ProductInfo info = dm.getStoreState();
            if (info != null) {
                code = info.getProductId();
                sid = info.getSiteId();
            }
            AppConfig.init(getActivity(), (short) this.licenseType,
                    (short) code,
                    (short) sid,
                    (short) 7
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captures the singleton as it exists at creation. loadDictionaryInfo may only initialise
        // AppConfig after this point.
        this.licenseManager = AppConfig.getInstance();
    }


    /**
     * Queued on DictionaryManager when the requested dictionary is not the open one. In
     * createDecoder it rebuilds the about content once the manager has switched. It gives up if
     * the manager has moved to a different dictionary or the fragment has been detached.
     */
    class DictionaryReloader extends com.fenlerel.msdict.viewer.config.ErrorHandlingCallback {
        DictionaryReloader(String dictId) {
            super(dictId);
        }

        /**
         * Supplies the host activity to the base callback.
         */
        @Override
        protected Context getContext2() {
            return AboutDictionaryFragment.this.getActivity();
        }

        @Override
        public void createDecoder() {

            com.fenlerel.msdict.viewer.config.DictionaryManager dm =
                    com.fenlerel.msdict.viewer.config.DictionaryManager.getInstance(getActivity());

            final String currentDictionaryId = getDictionaryId();

            if (!currentDictionaryId.equals(dm.getCurrentName())) {
                return;
            }

            if (!AboutDictionaryFragment.this.isAdded()) {
                return;
            }

            try {
                loadDictionaryInfo();
            } catch (DictFormatException e) {
                handleError2(e);
            }

            // In dialog form the placeholder "loading" dialog is dismissed and the fragment is
            // shown again, so onCreateDialog runs anew against the now-open dictionary. The
            // embedded view is instead rebuilt in place.
            if (getDialog() != null) {
                dismiss();
                show(getFragmentManager(), "AboutDictionaryFragment");
            } else {
                if (articleView == null) {
                    articleView = (ArticleView) getView()
                            .findViewById(AppResources.ViewIds.about_dict);
                }
                try {
                    buildDocument(getActivity());
                    articleView.relayout();
                    articleView.setBackgroundColor(0xFFFFFFFF);
                } catch (DictFormatException e) {
                    e.printStackTrace();
                }
            }


        }

    }

    /**
     * When the dictionary is not open yet, it returns a "loading" dialog with only Close and
     * queues a DictionaryReloader that later re-shows the fragment. A load or build error produces
     * a dialog with Close. Otherwise it inflates the about view and fills in the version text and
     * site link.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = MSDictApp.wrapForDialog(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        com.fenlerel.msdict.viewer.config.DictionaryManager dictMgr =
                com.fenlerel.msdict.viewer.config.DictionaryManager.getInstance(getActivity());
        if (!getDictionaryId().equals(dictMgr.getCurrentName())) {
            com.fenlerel.msdict.viewer.config.ErrorHandlingCallback handler = new DictionaryReloader(getDictionaryId());

            dictMgr.enqueueTask(handler);
            builder.setTitle(AppResources.Strings.label_loading);
            builder.setNeutralButton(AppResources.Strings.btn_close, null);
            return builder.create();
        } else {

            try {
                loadDictionaryInfo();
            } catch (DictFormatException e) {
                e.printStackTrace();
                builder.setMessage(e.getMessage());
                builder.setNeutralButton(AppResources.Strings.btn_close, null);
                return builder.create();
            }
        }

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View mainView = createAboutView(inflater, null, savedInstanceState);

        articleView = (ArticleView) mainView
                .findViewById(AppResources.ViewIds.about_dict);
        articleView.setDrawMode(false);

        String verName = "";

        // If the package cannot be found, the version stays an empty string.
        try {
            verName = getActivity().getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv = (TextView) mainView.findViewById(AppResources.ViewIds.version);

        // Packages whose name contains the special substring keep the layout's own version text.
        if (!ctx.getPackageName().contains("oxford.minibulgarian")) {
            final String aboutText = getString(AppResources.Strings.label_version) + " " + verName;
            tv.setText(aboutText);
        }

        tv = (TextView) mainView
                .findViewById(AppResources.ViewIds.fenlerel_site);

        // The site link is hidden when no base URLs are configured.
        if (DictionaryConstants.baseUrls == null) {
            tv.setVisibility(View.GONE);
        }

        builder.setView(mainView);

        try {
            buildDocument(ctx);
        } catch (DictFormatException e) {
            e.printStackTrace();
            builder.setNeutralButton(AppResources.Strings.btn_close, null);
            return builder.create();
        }

        if (isRegistrationPrompt()) {
            // Both buttons get null listeners here and real ones in onShow. AlertDialog closes
            // itself after a builder-assigned listener fires, whereas replacing the button's
            // View.OnClickListener after show keeps the dialog open for the key entry or store
            // visit.
            builder.setPositiveButton(AppResources.Strings.btn_register, null);
           builder.setNeutralButton(AppResources.Strings.btn_buy, null);

            DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            };
            builder.setNegativeButton(AppResources.Strings.btn_close, cancel);

            // create the AlertDialog object and return it
            AlertDialog dlg = builder.create();

            DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    View.OnClickListener onBuyClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openProductPage();
                        }
                    };
                    AlertDialog dialog = (AlertDialog) dialogInterface;
                    Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (button != null) {
                        button.setOnClickListener(onBuyClickListener);
                    }
                    View.OnClickListener onRegister = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showRegistrationDialog();
                        }
                    };

                    button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (button != null) {
                        button.setOnClickListener(onRegister);
                    }
                }
            };
            dlg.setOnShowListener(onShowListener);
            return dlg;
        } else {
            builder.setNeutralButton(AppResources.Strings.btn_close, null);
            return builder.create();
        }
    }

    /**
     * In dialog form the view comes from onCreateDialog, so the superclass result is returned
     * unchanged. Embedded, it clears the container, hides the search view in multi-pane mode and
     * clears the toolbar menu. It then builds the same about view and loads or queues the
     * dictionary exactly as the dialog path does.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // Assumes a non-null container, which holds when the fragment is embedded in a layout.
        container.removeAllViews();

        View searchView = getActivity().findViewById(AppResources.ViewIds.search_view);
        if (searchView != null && isMultiPane()) {
            searchView.setVisibility(View.GONE);
        }
        setHasOptionsMenu(false);
        ((MainActivity) getActivity()).clearToolbarMenu();

        View mainView = createAboutView(inflater, null, savedInstanceState);

        articleView = (ArticleView) mainView
                .findViewById(AppResources.ViewIds.about_dict);
        articleView.setDrawMode(false);

        final DictionaryManager dm = DictionaryManager.getInstance(getActivity());

        if (getDictionaryId() != null && !getDictionaryId().equals(dm.getCurrentName())) {
            dm.enqueueTask(new DictionaryReloader(getDictionaryId()));
        } else {
            try {
                loadDictionaryInfo();
            } catch (DictFormatException e) {
                e.printStackTrace();
            }
        }

        // Catches any Exception rather than only DictFormatException. A failed build then still
        // returns the view, and a queued DictionaryReloader can build the document later.
        try {
            buildDocument(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Context ctx = MSDictApp.wrapForDialog(getActivity());

        String verName = "";

        try {
            verName = getActivity().getPackageManager().getPackageInfo(
                    ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tv = (TextView) mainView.findViewById(AppResources.ViewIds.version);

        if (!ctx.getPackageName().contains("oxford.minibulgarian")) {
            final String aboutText = getString(AppResources.Strings.label_version) + " " + verName;
            tv.setText(aboutText);
        }

        tv = (TextView) mainView
                .findViewById(AppResources.ViewIds.fenlerel_site);

        if (DictionaryConstants.baseUrls == null) {
            tv.setVisibility(View.GONE);
        }

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setupMainLayout();
    }

    /**
     * Together with onCreateView, which hides the search view in multi-pane mode, this hides it in
     * single-pane mode, so the search view is hidden in both layouts.
     */
    @Override
    public void onStart() {
        super.onStart();

        View searchView = getActivity().findViewById(
                AppResources.ViewIds.search_view);
        if (searchView != null && !isMultiPane()) {
            searchView.setVisibility(View.GONE);
        }
    }

}
