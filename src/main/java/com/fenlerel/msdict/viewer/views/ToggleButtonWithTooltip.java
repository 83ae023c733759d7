/*
 * Toggle button with a single label, which also becomes its tooltip text and content description.
 * A foreground drawable is painted either over the whole view or, once the button has a label,
 * over border strips and over one of two halves that D-pad up and down switch between. init reads
 * the custom and standard attributes, onLayout derives the halves and strips from the new size,
 * and onDraw paints them. When the measured width exceeds android:minWidth, onMeasure rewrites the
 * label once onto two lines at whitespace near its middle and flags the write as internal, so
 * setText keeps the tooltip. Tooltip text is carried through instance state in a Bundle.
 */
package com.fenlerel.msdict.viewer.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ToggleButton;

import com.fenlerel.msdict.viewer.AppResources;

import java.lang.reflect.Array;
import java.util.Locale;

public class ToggleButtonWithTooltip extends ToggleButton {
    protected Context context;
    protected Drawable foreground;
    protected int tooltipId = -1;
    protected boolean hasTooltip = false;
    protected CharSequence tooltipText;
    private float density;
    private boolean splitDone = false;
    private boolean textSetInternally = false;
    /**
     * Alpha applied to textColors in applyTextColor; with 0xFF the colors are passed on fully
     * opaque.
     */
    private int textAlpha = 0xFF;
    /**
     * Set near the end of init; until then applyTextColor leaves the text color alone.
     */
    boolean ready = false;
    private ColorStateList textColors;
    private Rect topRect;
    private Rect bottomRect;
    private Paint separatorPaint;
    private int separatorPadding;
    private int separatorY;
    private int selectionWidth;
    private Rect[] separatorRects;
    private int minWidthValue;
    /**
     * True when the top half is the highlighted action and false for the bottom half; onDraw reads
     * it and D-pad up and down change it.
     */
    private boolean firstActionSelected = true;
    /**
     * Becomes true once non-empty text is set, and it enables the split drawing in onDraw and the
     * D-pad handling in onKeyDown.
     */
    private boolean hasText = false;

    public ToggleButtonWithTooltip(Context context) {
        super(context);
        init(context, null);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToggleButtonWithTooltip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Calls the superclass directly, so reapplying the color does not re-enter the overridden
     * setTextColor methods.
     */
    private void applyTextColor() {
        if (this.textColors != null && ready) {
            super.setTextColor(this.textColors.withAlpha(this.textAlpha));
        }
    }

    @SuppressWarnings("deprecation")
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.MSTwoRowsToolbar);
        tooltipId = a.getResourceId(AppResources.Styleables.MSTwoRowsToolbar_mstrt_tooltipId, -1);

        // Set unconditionally, so the width check in onMeasure depends only on the minimum width
        // and splitDone.
        hasTooltip = true;

        Drawable d = a.getDrawable(AppResources.Styleables.MSTwoRowsToolbar_mstrt_foreground);
        a.recycle();
        if (d != null) {
            setForeground(d);
        }
        // android:minWidth is read on its own and kept in minWidthValue; when absent it is 0,
        // which disables the label split in onMeasure.
        a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.minWidth });
        minWidthValue = a.getDimensionPixelSize(0, 0);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, AppResources.Styleables.AppCompatTextView);

        boolean allCaps = a.getBoolean(AppResources.Styleables.AppCompatTextView_textAllCaps, false);
        a.recycle();

        // textAllCaps from the AppCompat attributes is applied through AllCapsTransformation, so
        // the stored text keeps its case.
        if (allCaps) {
            setTransformationMethod(new AllCapsTransformation(this.getContext()));
        }
        this.density = dm.density;
        ready = true;

        topRect = new Rect();
        bottomRect = new Rect();

        separatorPaint = new Paint();
        separatorPaint.setDither(true);
        separatorPaint.setStrokeWidth(1);
        separatorPaint.setColor(getResources().getColor(AppResources.ThemeColors.mstrt_item_separator_color));

        // One rectangle each for the top, bottom, right and left edge strips, filled in by
        // onLayout.
        separatorRects = new Rect[4];
        for (int i = 0; i < separatorRects.length; i++) {
            separatorRects[i] = new Rect();
        }

        separatorPadding = getResources().getDimensionPixelSize(AppResources.Dimens.mstrt_item_selection_padding_left_right);
    }

    /**
     * The foreground takes on the same drawable state as the button, and the view is redrawn each
     * time that state changes.
     */
    @Override
    protected void drawableStateChanged() {
        if (this.foreground != null) {
            this.foreground.setState(getDrawableState());
        }
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    public int getMinWidth() {
        return minWidthValue;
    }

    /**
     * Scratch rectangles reused by every onDraw call instead of allocating new ones.
     */
    private Rect drawingRect = new Rect();
    private Rect tempRect = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getDrawingRect(drawingRect);
        if (this.foreground != null) {
            // With a label, a separator line is drawn at separatorY and the foreground is painted
            // in each of the four edge strips, then over whichever half is selected. Without a
            // label it covers the whole drawing rect.
            if (hasText) {
                canvas.drawLine(drawingRect.left + separatorPadding, drawingRect.top + separatorY, drawingRect.left + selectionWidth, drawingRect.top + separatorY, separatorPaint);
                tempRect.set(separatorRects[0]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                this.foreground.setBounds(tempRect);
                this.foreground.draw(canvas);

                tempRect.set(separatorRects[1]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                this.foreground.setBounds(tempRect);
                this.foreground.draw(canvas);

                tempRect.set(separatorRects[2]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                this.foreground.setBounds(tempRect);
                this.foreground.draw(canvas);

                tempRect.set(separatorRects[3]);
                tempRect.inset(drawingRect.left, drawingRect.top);
                this.foreground.setBounds(tempRect);
                this.foreground.draw(canvas);

                tempRect.set(firstActionSelected ? topRect : bottomRect);
                tempRect.inset(drawingRect.left, drawingRect.top);
                this.foreground.setBounds(tempRect);
            } else {
                this.foreground.setBounds(drawingRect);
            }
            this.foreground.draw(canvas);
        }



    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without focus or without a label, the keys behave as for a plain ToggleButton.
        if (!isFocused() || !hasText) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                // Up and down are consumed only when they change the selected half; pressing again
                // in the same direction is left to the superclass.
                if (!firstActionSelected ) {
                    firstActionSelected = true;
                    invalidate();
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (firstActionSelected) {
                    firstActionSelected = false;
                    invalidate();
                    return true;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        float w = right - left;
        float h = bottom - top;

        // The separator line starts separatorPadding in from the left in onDraw and ends here,
        // separatorPadding short of the right edge.
        selectionWidth = (int) (w - separatorPadding);

        // The split sits at 54% of the height: for a 100 px tall button separatorY is 54, topRect
        // covers rows 0 to 54 and bottomRect 54 to 100.
        separatorY = (int) (h * 0.54F);
        topRect.set(0, 0, (int) w, separatorY);
        bottomRect.set(0, separatorY, (int) w, (int) h);

        // Edge strips are a 1 px row at the top and bottom, plus columns over the right and left
        // padding, each one pixel narrower than that padding.
        separatorRects[0].set(0, 0, getWidth(), 1);
        separatorRects[1].set(0, (int) h - 1, (int) w, (int) h);
        separatorRects[2].set((int) w - this.getPaddingRight() + 1, 0, (int) w, (int) h);
        separatorRects[3].set(0, 0, this.getPaddingLeft() - 1, (int) h);
    }

    @Override
    @SuppressWarnings({ "deprecation", "unchecked" })
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Too wide: split the label onto two lines at the whitespace nearest its middle
        if (getMinWidth() > 0 && getMeasuredWidth() > getMinWidth() && !splitDone && hasTooltip) {
            // Set before any early return, so each text gets at most one split attempt; setText
            // from outside resets it.
            splitDone = true;
            CharSequence text = getText();
            if (text == null) {
                return;
            }
            int len = text.length();
            if (len == 0) {
                return;
            }
            // k scans rightward from the middle and n leftward, with k checked first at each step.
            // For a 10-character label with a space at index 4, k is 5 and n is 4, so the first
            // step keeps the four characters before the space and the five after it, and the space
            // becomes a line break.
            int k = len / 2;
            int n = (len - 1) / 2;
            // While the builder ignores watchers, lookups for TextWatcher spans return none, so
            // appending the old text's pieces notifies no watcher.
            NoWatcherSpannable split = new NoWatcherSpannable();
            // The scan stops when n reaches 0 or k reaches len - 3, so whitespace at index 0 or in
            // the last three characters is never used. If no whitespace qualifies, the text stays
            // on one line.
            while (n > 0 && k < len - 3) {
                if (Character.isWhitespace(text.charAt(k))) {
                    split.append(text.subSequence(0, k));
                    split.append(System.getProperty("line.separator"));
                    split.append(text.subSequence(k + 1, len));
                    // Watchers become visible again before the text is handed to TextView.
                    split.setIgnoreWatchers(false);
                    // Marks this setText as internal, so the tooltip keeps the original one-line
                    // label and splitDone is not reset.
                    textSetInternally = true;
                    super.setText(split);
                    break;
                } else if (Character.isWhitespace(text.charAt(n))) {
                    split.append(text.subSequence(0, n));
                    split.append(System.getProperty("line.separator"));
                    split.append(text.subSequence(n + 1, len));
                    split.setIgnoreWatchers(false);
                    textSetInternally = true;
                    super.setText(split);
                    break;
                }
                k++;
                n--;
            }
            // Measures again so the reported size reflects the two-line label, or the unchanged
            // one when no split happened.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Reads the Bundle written by onSaveInstanceState, whose keys must match these. If
        // anything throws, the rest of the restore is skipped silently.
        if (state instanceof Bundle) {
            try {
                Bundle b = (Bundle) state;
                super.onRestoreInstanceState(b.getParcelable("instanceState"));
                tooltipText = b.getCharSequence("toottipText");
            } catch (Exception e) {
                // do nothing
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable result;
        try {
            Bundle b = new Bundle();
            b.putParcelable("instanceState", super.onSaveInstanceState());
            b.putCharSequence("toottipText", tooltipText);
            result = b;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    @Override
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackground(Drawable background) {
        // setBackground exists only from API 16, so earlier releases use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackgroundDrawable(background);
        } else {
            super.setBackground(background);
        }
    }

    /**
     * Chooses which half is selected; it does not invalidate, so the change shows at the next
     * redraw.
     */
    public void setFirstActionPerformed(boolean firstActionPerformed) {
        this.firstActionSelected = firstActionPerformed;
    }

    @Override
    public void setForeground(Drawable foreground) {
        this.foreground = foreground;
        postInvalidate();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Non-empty text turns on the split drawing and key handling; empty or null text leaves
        // hasText as it was.
        if (text != null && text.length() != 0) {
            hasText = true;
        }
        // Text coming from outside becomes the tooltip and content description and lets onMeasure
        // split it again; the two-line text set by onMeasure skips this.
        if (!textSetInternally) {
            this.setTooltipText(text);
            splitDone = false;
        }
        super.setText(text, type);
        // On and off texts are cleared through the superclass because the overrides below ignore
        // them; ToggleButton would otherwise show them in place of the label when the checked
        // state changes.
        super.setTextOff(null);
        super.setTextOn(null);
        // Reset here so only the single call flagged by onMeasure counts as internal.
        textSetInternally = false;
    }

    @Override
    public void setTextColor(int color) {
        // The list actually in use is cached from getTextColors and reapplied with textAlpha.
        super.setTextColor(color);
        this.textColors = this.getTextColors();
        applyTextColor();
    }

    @Override
    public void setTextColor(ColorStateList colors) {
        super.setTextColor(colors);
        this.textColors = this.getTextColors();
        applyTextColor();
    }

    /**
     * Ignored so that on and off labels are cleared only through setText, leaving one label for
     * both states.
     */
    @Override
    public void setTextOff(CharSequence textOff) {
    }

    @Override
    public void setTextOn(CharSequence textOn) {
    }

    /**
     * Stores the text for toString and instance state and exposes it as the content description;
     * the superclass tooltip is not set.
     */
    @Override
    public void setTooltipText(CharSequence text) {
        this.tooltipText = text;
        super.setContentDescription(text);
    }

    /**
     * Upper-cases text in the configuration locale read at construction while keeping
     * per-character styling.
     */
    public static class AllCapsTransformation implements TransformationMethod {
        private final Locale locale;

        public AllCapsTransformation(Context context) {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            locale = configuration.locale;
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            // Each character's CharacterStyle spans are recorded by index and reapplied at the
            // same index of the upper-cased copy, one character wide each. A style covering five
            // characters therefore becomes five one-character spans.
            if (source instanceof Spannable) {
                Spannable sp = (Spannable) source;
                @SuppressWarnings("unchecked")
                CharacterStyle styleSpans[][] = new CharacterStyle[sp.length()][];
                for (int i = 0; i < sp.length(); i++) {
                    styleSpans[i] = sp.getSpans(i, i + 1, CharacterStyle.class);
                }
                SpannableStringBuilder newSource = new SpannableStringBuilder(source.toString().toUpperCase(locale));
                for (int i = 0; i < styleSpans.length; i++) {
                    CharacterStyle spans[] = styleSpans[i];
                    for (CharacterStyle style : spans) {
                        if (style != null) {
                            newSource.setSpan(style, i, i + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
                return newSource;
            }
            // Plain text is upper-cased as a String, and null stays null.
            return source == null ? null : source.toString().toUpperCase(locale);
        }

        @Override
        public void onFocusChanged(View arg0, CharSequence arg1, boolean arg2, int arg3, Rect arg4) {
        }
    }

    /**
     * SpannableStringBuilder that can hide TextWatcher spans from getSpans; it starts out hiding
     * them.
     */
    public class NoWatcherSpannable extends SpannableStringBuilder {
        private boolean ignoreWatchers = true;

        public void setIgnoreWatchers(boolean ignoreWatchers) {
            this.ignoreWatchers = ignoreWatchers;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T[] getSpans(int paramInt1, int paramInt2, Class<T> paramClass) {

            // Only TextWatcher lookups are affected; every other span type is returned as usual.
            if (this.ignoreWatchers && TextWatcher.class.isAssignableFrom(paramClass)) {
                return (T[]) Array.newInstance(paramClass, 0);
            } else {
                return super.getSpans(paramInt1, paramInt2, paramClass);
            }
        }
    }

    /**
     * Gives the hash code, the current text and the tooltip text in parentheses, for example
     * "12345: Save (Save)".
     */
    @Override
    public String toString() {
        return new StringBuilder().append(this.hashCode()).append(": ").append(getText()).append(" (").append(tooltipText).append(")").toString();
    }
}
