package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/**
 * Key handler of the "links enabled" mode: the centre key follows the selected link
 * or looks up the selected word.
 */
public class ImageDrawer extends DocKeyHandler {

    @Override
    public boolean handleKey(int keyCode, KeyEvent event, ArticleView av) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            av.followSelectedLink();
            return true;
        }
        return super.handleKey(keyCode, event, av);
    }
}
