/*
 * Shows the license text and holds back the rest of the app until the user ticks the accept box
 * and presses accept, after which acceptance is stored in this activity's private preferences. On
 * later launches the stored value makes onCreate go straight to launchApp, which picks the screen
 * to open from the launching intent's action and finishes this activity. The text goes into one of
 * two text views depending on the dark theme, and onResume shows only that one, along with a
 * publisher image for known embedded dictionaries.
 */
package com.fenlerel.msdict.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.viewer.AppResources.Bools;
import com.fenlerel.msdict.viewer.AppResources.DrawableResources;
import com.fenlerel.msdict.viewer.AppResources.Layouts;
import com.fenlerel.msdict.viewer.AppResources.Strings;
import com.fenlerel.msdict.viewer.AppResources.Styles;
import com.fenlerel.msdict.viewer.AppResources.ViewIds;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.e.DrawableStyles;

public class EulaActivity extends BaseThemedActivity {

    private TextView dictNameView;
    private RelativeLayout publisherLayout;
    private ImageView publisherImage;
    private TextView eulaText;
    private TextView eulaDarkText;
    private CheckBox acceptCheckBox;
    private Button acceptButton;
    private ProgressDialog progressDlg;

    /**
     * Reads the stored acceptance value from this activity's private preferences; 0, the default,
     * means not yet accepted, and the accept button writes 1.
     */
    private int applyStoredTheme() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int eulaTheme = prefs.getInt("eula", 0);
        return eulaTheme;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content area to white.
        View root = getWindow().getDecorView();
        root.setBackgroundResource(android.R.color.white);

        setContentView(Layouts.activity_eula);

        // Initialize member variables.
        dictNameView = (TextView) findViewById(ViewIds.textDictName);
        publisherLayout = (RelativeLayout) findViewById(ViewIds.relativeBy);
        publisherImage = (ImageView) findViewById(ViewIds.imagePublisher);
        eulaText = (TextView) findViewById(ViewIds.textEula);
        eulaDarkText = (TextView) findViewById(ViewIds.textEulaDark);
        acceptCheckBox = (CheckBox) findViewById(ViewIds.checkAccept);
        acceptButton = (Button) findViewById(ViewIds.buttonAccept);

        // Update ui elements.
        dictNameView.setText("the " + getString(Strings.app_full_name));

        showEulaText();
        setupCheckBox();
        setupAcceptButton();

        // Checked only when there is no saved state; isMultiPane reads a boolean resource, so the
        // result follows the device configuration.
        if ((savedInstanceState == null) && !isMultiPane()) {
            // Force portrait, unless in multi-pane.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Start the app right away if the EULA was already accepted.
        if (isEulaAccepted()) {
            // The EULA views are still built first; launchApp then covers them with a progress
            // dialog and finishes the activity.
            launchApp();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog launchApp shows, since the activity finishes while that dialog is
        // still on screen.
        if (progressDlg != null) {
            progressDlg.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The publisher image is shown only for embedded dictionary keys listed in
        // supportsEulaImage, choosing the dark or light drawable by theme; any other key hides the
        // whole publisher row.
        if (publisherImage != null) {
            if (EulaActivity.supportsEulaImage(MSDictApp.getEmbeddedDictId(this))) {
                int eulaImageId = BaseThemedActivity.isDarkTheme(this) ?
                        DrawableResources.redesign_eula_dark : DrawableResources.redesign_eula;
                publisherImage.setImageResource(eulaImageId);
            } else {
                publisherLayout.setVisibility(View.GONE);
            }
        }

        // Exactly one of the two text views is visible: the dark one under the dark theme, the
        // plain one otherwise, matching the view showEulaText filled.
        eulaDarkText.setVisibility(BaseThemedActivity.isDarkTheme(this) ? View.VISIBLE : View.GONE);
        eulaText.setVisibility(eulaDarkText.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (publisherImage != null) {
            // Drops the image while the activity is not visible; onResume sets it again.
            publisherImage.setImageBitmap(null);
        }
    }

    public boolean isMultiPane() {
        return getResources().getBoolean(Bools.multi_pane_layout);
    }

    private static boolean supportsEulaImage(final String dictionaryKey) {
        // Keys are lower-cased first, so the match ignores case.
        switch (dictionaryKey.toLowerCase()) {
            case "collins":
            case "catalana":
            case "elsevier":
            case "houghtonmifflinharcourt":
            case "lippincott":
            case "mcgrawhill":
            case "oxford":
            case "vox":
            case "webster":
            case "wordnet":
            case "pons":
                return true;
            default:
                // no known publisher image
                return false;
        }
    }

    private void setupAcceptButton() {
        acceptButton.setBackground(DrawableStyles.getBuyButtonBackground(this));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click checks the box again, so acceptance is stored only while it is ticked.
                if (acceptCheckBox.isChecked()) {
                    // persist acceptance
                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("eula", 1);
                    editor.apply();

                    // start the app
                    launchApp();
                }
            }
        });
    }

    private void setupCheckBox() {
        acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Keeps the accept button enabled only while the box is ticked.
                acceptButton.setEnabled(isChecked);
            }
        });
    }

    private void showEulaText() {
        final String text = getString(Strings.eula);
        // Only one view gets the HTML text; LinkMovementMethod makes the links in it clickable.
        if (BaseThemedActivity.isDarkTheme(this)) {
            eulaDarkText.setText(Html.fromHtml(text));
            eulaDarkText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            eulaText.setText(Html.fromHtml(text));
            eulaText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private boolean isEulaAccepted() {
        final int eulaTheme = applyStoredTheme();
        return eulaTheme != 0;
    }

    private void launchApp() {
        // Disabling the button keeps a second tap from launching again while the dialog is up.
        acceptButton.setEnabled(false);

        progressDlg = new ProgressDialog(
                this,
                Styles.TransparentProgress
        );
        progressDlg.setCancelable(false);
        progressDlg.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDlg.show();

        // Start MainActivity (could start SpeechSearch or OCR activities).
        Intent intent;
        Class<?> target = MainActivity.class;

        // CAM and MIC open the camera OCR and speech search screens; DICT, WIDGET, ACTION_LOCATE,
        // any other action or none open MainActivity.
        String action = getIntent().getAction();
        if (action != null) {
            if (action.equals("DICT") || action.equals("WIDGET")) {
                target = MainActivity.class;
            } else if (action.equals("CAM")) {
                target = OcrCaptureActivity.class;
            } else if (action.equals("MIC")) {
                target = SpeechSearchActivity.class;
            } else if (action.equals("ACTION_LOCATE")) {
                target = MainActivity.class;
            }
        }
        // The new intent carries none of the incoming intent's action or extras; its only action
        // is REMOVE_ADS, set when ads are not removed.
        intent = new Intent(this, target);
        if (!RemoveAdsDialog.isAdsRemoved(this)) {
            intent.setAction("com.fenlerel.msdict.intent.action.REMOVE_ADS");
        }
        startActivity(intent);
        // Finishing removes this screen, so back navigation from the launched screen does not
        // return to the EULA.
        finish();
    }

}
