/*
 * Builds theme-dependent drawables and colors for the viewer's screens as static helpers that take
 * the current Activity. Most getters pass a theme attribute id from AppResources.PreferenceColors
 * to resolveDrawable or resolveColor. Those two look the attribute up in the activity's theme and
 * load the resource it points to. Button backgrounds are GradientDrawables with rounded corners,
 * either put in StateListDrawables with a pressed color or passed through RippleSupport for a
 * touch highlight. A null activity yields null drawables, 0 colors or uncolored shapes instead of
 * an exception, except where a method dereferences the activity directly.
 */
package com.fenlerel.msdict.viewer.e;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.TypedValue;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.AppResources;
import com.fenlerel.msdict.viewer.BaseThemedActivity;

public class DrawableStyles {

    /**
     * Loads a fixed drawable resource id directly instead of going through the theme, so the card
     * looks the same in every theme. It also dereferences the activity, so a null activity throws
     * NullPointerException here.
     */
    public static Drawable getHomeTrialCard(Activity activity) {
        return activity.getResources().getDrawable(AppResources.DrawableResources.home_trial_card);
    }

    /**
     * Rounded background with corner radius 5 that switches between the normal and pressed
     * buy-button theme colors through createPressableBackground.
     */
    public static StateListDrawable getBuyButtonBackground(Activity activity) {
        return DrawableStyles.createPressableBackground(
                activity,
                AppResources.PreferenceColors.color_buy_button,
                AppResources.PreferenceColors.color_buy_button_pressed);
    }

    /**
     * Enabled views show the active arrow and all others the inactive one. The empty state set
     * must be added last: a StateListDrawable uses the first entry whose states match, and an
     * empty set matches everything, so adding it first would hide the enabled entry.
     */
    public static StateListDrawable getLeftArrowBackground(Activity activity) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_enabled},
                resolveDrawable(activity, AppResources.PreferenceColors.left_active));
        bg.addState(new int[]{},
                resolveDrawable(activity, AppResources.PreferenceColors.left_inactive));
        return bg;
    }

    /**
     * Square-cornered (radius 0) normal/pressed background, and null when the activity is null, as
     * createRoundedStateBackground returns.
     */
    public static StateListDrawable getOxfordMoreDictionariesBackground(Activity activity) {
        return DrawableStyles.createStateBackground(
                activity,
                AppResources.PreferenceColors.color_oxford_more_dictionaries,
                AppResources.PreferenceColors.color_oxford_more_dictionaries_pressed);
    }

    public static StateListDrawable getOxfordDictionaryBackground(Activity activity) {
        return DrawableStyles.createStateBackground(
                activity,
                AppResources.PreferenceColors.color_oxford_dictionary,
                AppResources.PreferenceColors.color_oxford_dictionary_pressed);
    }

    /**
     * Same arrangement as the left arrow: right_active while enabled, right_inactive otherwise,
     * with the catch-all entry last.
     */
    public static StateListDrawable getRightArrowBackground(Activity activity) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_enabled},
                resolveDrawable(activity, AppResources.PreferenceColors.right_active));
        bg.addState(new int[]{},
                resolveDrawable(activity, AppResources.PreferenceColors.right_inactive));
        return bg;
    }

    /**
     * Delegates to BaseThemedActivity.resolveAttrData for the platform colorPrimaryDark attribute
     * of the activity's theme.
     */
    public static int getStatusBarColor(Activity activity) {
        return BaseThemedActivity.resolveAttrData(activity, android.R.attr.colorPrimaryDark);
    }

    public static Drawable getSearchIcon(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.search);
    }

    public static Drawable getArticleStarActive(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.article_star_active);
    }

    /**
     * colorRes is a theme attribute id, not a color value. It fills a GradientDrawable with corner
     * radius 2, and RippleSupport.wrapWithRipple then adds the touch feedback on top of that
     * drawable.
     */
    public static Drawable getRippleBackground(Activity activity, int colorRes) {
        Drawable dr = createRoundedBackground(activity, colorRes, 2);
        return RippleSupport.wrapWithRipple(colorRes, dr);
    }

    /**
     * Gives a view a light gray touch highlight: a RippleDrawable on API 21 and newer, and a
     * StateListDrawable on older platforms where RippleDrawable is not available.
     */
    public static class RippleSupport {
        /**
         * Builds the ripple mask, which clips the ripple to this shape. All eight radii (an x and
         * a y for each of the four corners) are 3, in raw pixels, because RoundRectShape does no
         * density conversion. The paint color is set from the int passed in.
         */
        private static Drawable createRoundedShape(int colorRes) {
            float r = 3;
            float[] outerR = new float[]{r, r, r, r, r, r, r, r};

            RoundRectShape rr = new RoundRectShape(outerR, null, null);
            ShapeDrawable sd = new ShapeDrawable(rr);
            sd.getPaint().setColor(colorRes);
            return sd;
        }

        /**
         * On API 21 and newer, dr is drawn normally as the ripple content and a light gray ripple
         * appears on touch, clipped to the rounded mask.
         */
        public static Drawable wrapWithRipple(int colorRes, Drawable dr) {
            if (Build.VERSION.SDK_INT >= 21) {
                return new RippleDrawable(ColorStateList.valueOf(Color.LTGRAY), dr, createRoundedShape(colorRes));
            } else {
                return createStateFallback(dr);
            }
        }

        /**
         * Light gray replaces dr while the view is pressed, focused or activated, and one
         * ColorDrawable instance serves all three states. The empty catch-all set comes last so
         * those three are checked first.
         */
        private static StateListDrawable createStateFallback(Drawable dr) {
            StateListDrawable d = new StateListDrawable();
            ColorDrawable dd = new ColorDrawable(Color.LTGRAY);
            d.addState(new int[]{android.R.attr.state_pressed}, dd);
            d.addState(new int[]{android.R.attr.state_focused}, dd);
            d.addState(new int[]{android.R.attr.state_activated}, dd);
            d.addState(new int[]{}, dr);
            return d;
        }
    }

    /**
     * r goes through DisplayUtils.dpToPx before it becomes the corner radius. With a null
     * activity, an empty GradientDrawable with neither radius nor color is returned, not null.
     */
    public static Drawable createRoundedBackground(Activity activity, int colorRes, int r) {
        GradientDrawable dd = new GradientDrawable();
        if (activity != null) {
            dd.setCornerRadius(DisplayUtils.dpToPx(r));
            dd.setColor(resolveColor(activity, colorRes));
        }
        return dd;
    }

    /**
     * Uses two GradientDrawables because each state needs its own fill color, and both get the
     * same converted radius. The pressed entry precedes the catch-all default. Unlike
     * createRoundedBackground, a null activity makes this return null.
     */
    public static StateListDrawable createRoundedStateBackground(Activity activity, int colorRes, int colorResPressed, int r) {
        StateListDrawable dd = null;
        if (activity != null) {
            GradientDrawable ddOff = new GradientDrawable();
            GradientDrawable ddOn = new GradientDrawable();
            ddOff.setCornerRadius(DisplayUtils.dpToPx(r));
            ddOn.setCornerRadius(DisplayUtils.dpToPx(r));
            ddOff.setColor(resolveColor(activity, colorRes));
            ddOn.setColor(resolveColor(activity, colorResPressed));
            dd = new StateListDrawable();
            dd.addState(new int[]{android.R.attr.state_pressed}, ddOn);
            dd.addState(new int[]{}, ddOff);
        }
        return dd;
    }

    public static Drawable getArticleStarInactive(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.article_star_inactive);
    }

    /**
     * Each case pairs the highlighted icon for state_selected with the plain icon as the fallback,
     * both resolved from the theme, so the drawer shows the active icon only on the selected item.
     */
    public static StateListDrawable getDrawerIcon(Activity activity, int menuItemMode) {
        StateListDrawable dr = new StateListDrawable();
        // selected and default icon for each drawer menu item id; other ids get no states
        switch (menuItemMode) {
            case 101: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_dictionary_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_dictionary));
                break;
            }
            case 102: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_special_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_special));
                break;
            }
            case 301: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_wotd_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_wotd));
                break;
            }
            case 201: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_recent_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_recent));
                break;
            }
            case 202: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_favorites_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_favorites));
                break;
            }
            case 402: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_invite_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_invite));
                break;
            }
            case 501: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_settings_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_settings));
                break;
            }
            case 502: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_help_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_help));
                break;
            }
            case 503: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_about_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_about));
                break;
            }
            case 104: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_go_premium_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_go_premium));
                break;
            }
            case 100: {
                dr.addState(new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_home_active));
                dr.addState(new int[]{},
                        resolveDrawable(activity, AppResources.PreferenceColors.drawer_home));
                break;
            }
        }
        return dr;
    }

    /**
     * off is the normal color attribute and on the pressed one; a radius of 0 gives square
     * corners.
     */
    public static StateListDrawable createStateBackground(Activity activity, int off, int on) {
        return createRoundedStateBackground(activity, off, on, 0);
    }

    /**
     * A two-step lookup. resolveAttribute with resolveRefs true follows the theme attribute to its
     * final value and records its resource id in tv.resourceId, and getColor then loads that color
     * resource. The attribute must therefore lead to a color resource and not a literal color. A
     * null activity gives 0, a fully transparent color.
     */
    private static int resolveColor(Activity activity, int resId) {
        int col = 0;
        if (activity != null) {
            TypedValue tv = new TypedValue();
            activity.getTheme().resolveAttribute(resId, tv, true);
            col = activity.getResources().getColor(tv.resourceId);
        }
        return col;
    }

    /**
     * Same two-step lookup as resolveColor, but loads the drawable at the resolved resource id;
     * null when the activity is null.
     */
    private static Drawable resolveDrawable(Activity activity, int resId) {
        Drawable dr = null;
        if (activity != null) {
            TypedValue tv = new TypedValue();
            activity.getTheme().resolveAttribute(resId, tv, true);
            dr = activity.getResources().getDrawable(tv.resourceId);
        }
        return dr;
    }

    public static Drawable getArticleStarInactiveWotd(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.article_star_inactive_wotd);
    }

    /**
     * Same as createStateBackground but with corner radius 5 instead of square corners.
     */
    public static StateListDrawable createPressableBackground(Activity activity, int colorUp, int colorDown) {
        return createRoundedStateBackground(activity, colorUp, colorDown, 5);
    }

    public static Drawable getArticleTextActive(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.article_text_active);
    }

    public static Drawable getArticleTextInactive(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.article_text_inactive);
    }

    public static Drawable getBuyTickIcon(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.buy_tick);
    }

    public static int getArticleFontSeekColor(Activity activity) {
        return resolveColor(activity, AppResources.PreferenceColors.color_article_font_seek);
    }

    public static int getDrawerTextColor(Activity activity) {
        return resolveColor(activity, AppResources.PreferenceColors.color_drawer_text);
    }

    public static int getDrawerTextSelectedColor(Activity activity) {
        return resolveColor(activity, AppResources.PreferenceColors.color_drawer_text_selected);
    }

    public static int getRemoveAdsButtonTextColor(Activity activity) {
        return resolveColor(activity, AppResources.PreferenceColors.color_home_remove_ads_button_text);
    }

    public static int getAudioButtonTextColor(Activity activity) {
        return resolveColor(activity, AppResources.PreferenceColors.color_home_audio_button_text);
    }

    public static int getOfflineButtonTextColor(Activity activity) {
        return resolveColor(activity, AppResources.PreferenceColors.color_home_offline_button_text);
    }

    public static int getPremiumButtonTextColor(Activity activity) {
        return resolveColor(activity, AppResources.PreferenceColors.color_home_premium_button_text);
    }

    /**
     * Resolves the same attribute as getAudioButtonTextColor, so both return the same color.
     */
    public static int getAudioButtonTextColor2(Activity activity) {
        return resolveColor(activity, AppResources.PreferenceColors.color_home_audio_button_text);
    }

    public static int getWordsTextColor(Activity activity) {
        return resolveColor(activity, AppResources.PreferenceColors.color_home_words_text);
    }

    /**
     * Unlike resolveColor, reads tv.data, the value the attribute resolves to, instead of loading
     * tv.resourceId, so it also works when the theme supplies a color value directly. A null
     * activity gives 0.
     */
    public static int getRecentTextColor(Activity activity) {
        int col = 0;
        if (activity != null) {
            TypedValue tv = new TypedValue();
            activity.getTheme().resolveAttribute(AppResources.PreferenceColors.color_text_recent, tv, true);
            col = tv.data;
        }
        return col;
    }

    /**
     * Ripple background from the home audio button color attribute. getAudioButtonBackground2
     * builds an identical, separate drawable.
     */
    public static Drawable getAudioButtonBackground(Activity activity) {
        return getRippleBackground(activity, AppResources.PreferenceColors.color_home_audio_button);
    }

    public static Drawable getAudioIcon(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.home_audio_icon);
    }

    public static Drawable getOfflineButtonBackground(Activity activity) {
        return getRippleBackground(activity, AppResources.PreferenceColors.color_home_offline_button);
    }

    public static Drawable getOfflineIcon(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.home_offline_icon);
    }

    /**
     * Each call builds a new drawable, so views do not share one background and its pressed state.
     */
    public static Drawable getPremiumButtonBackground(Activity activity) {
        return getRippleBackground(activity, AppResources.PreferenceColors.color_home_premium_button);
    }

    public static Drawable getPremiumIcon(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.home_premium_icon);
    }

    public static Drawable getRemoveAdsButtonBackground(Activity activity) {
        return getRippleBackground(activity, AppResources.PreferenceColors.color_home_remove_ads_button);
    }

    public static Drawable getRemoveAdsIcon(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.home_remove_ads_icon);
    }

    public static Drawable getThesaurusIcon(Activity activity) {
        return resolveDrawable(activity, AppResources.PreferenceColors.home_thesaurus_icon);
    }

    /**
     * Same attribute and construction as getAudioButtonBackground, returning a new drawable each
     * call.
     */
    public static Drawable getAudioButtonBackground2(Activity activity) {
        return getRippleBackground(activity, AppResources.PreferenceColors.color_home_audio_button);
    }
}
