package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class ProductUrlBuilder {

    /** URL of the user guide of the dictionary (catalogue attribute "userguide"). */
    public static String buildUrl(Context context) {
        return DictionaryManager.getInstance(context).getDictionaryNameY();
    }
}
