package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

/**
 * Keyboard / D-pad handling strategy of an ArticleView.
 */
public interface KeyHandler {
    boolean handleKey(int keyCode, KeyEvent event, ArticleView av);
}
