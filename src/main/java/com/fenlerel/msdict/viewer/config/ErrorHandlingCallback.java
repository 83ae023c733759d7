/*
 * Gives transfer callbacks empty handlers for every event and a recovery policy for load errors in
 * handleError2. DictionaryException, DictFormatException and a RuntimeException with one of two
 * exact messages clear the dictionary cache, mark the cache version and reset bookmarks, then open
 * the main activity with the cache-index action. Other errors trigger one reload of the dictionary
 * by name. Once that retry is used up, or for a StorageException, the error is shown in a dialog.
 * Subclasses supply the Context through getContext2, which may return null.
 */
package com.fenlerel.msdict.viewer.config;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenlerel.f.dictionary.StorageException;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.msdict.engine.DictFormatException;
import com.fenlerel.msdict.index.DictionaryException;
import com.fenlerel.msdict.viewer.BookmarkUtils;
import com.fenlerel.msdict.viewer.ErrorDialogs;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;

/**
 * Base callback providing higher level error handling when loading dictionaries.
 */
public abstract class ErrorHandlingCallback implements TransferCallback {

    protected final String dictName;

    protected ErrorHandlingCallback next;

    /**
     * One reload is allowed per callback instance. It is decremented only when a reload is
     * actually requested.
     */
    private int retryCount = 1;

    public ErrorHandlingCallback(String dictName) {
        super();
        this.dictName = dictName;
    }

    @Override
    public void onProgress(final int index) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onBytes(final long received, final long total) {
    }
    
    @Override
    public void onCancel() {
    }
    
    @Override
    public void onAbort() {
    }

    @Override
    public void onFinish(final String lemma) {
    }

    @Override
    public void findFont(final String query) {
    }

    @Override
    public void onPause2() {
    }

    @Override
    public void createDecoder() {
    }

    @Override
    public void onRequest(final String word, final MarkupNode root, final String filter) {
    }

    @Override
    public void onData(final String name, final int size, final InputStream in) {
    }
    
    public void handleError2(Throwable ex) {
        // Only the two message strings are matched, exactly and case-sensitively; other
        // RuntimeExceptions take the retry path.
        boolean mustCacheIndex = (ex instanceof DictionaryException)
                || (ex instanceof DictFormatException) || (ex instanceof RuntimeException
                        && ("misplaced data".equals(((RuntimeException) ex).getMessage()) 
                                || "Unexpected".equals(((RuntimeException) ex).getMessage())));

        if (mustCacheIndex) {
            try {
                DictionaryManager.clearCache(getContext2());
            } catch (Exception e) {
                e.printStackTrace();
            }
            DictionaryManager.markCacheVersion(getContext2());
            if (getContext2() != null) {
                // Reset the bookmarks
                BookmarkUtils.resetNodes(getContext2());
            }
            onLoadEnd();
        } else {
            if (retryCount > 0 && !(ex instanceof StorageException)) { // audio fails again on its own thread, after this task ended
                if (getContext2() != null) {
                    retryCount--;
                    DictionaryManager.getInstance(getContext2()).store.reloadDictionary(dictName);
                } else {
                    Log.w("Operation", "handleError().getContext() was null");
                    return;
                }
            } else {
                ex.printStackTrace();
                ErrorDialogs.showException(getContext2(), ex);
            }
        }
    }

    /** Opens the <code>Activity</code> with the option for caching the index. */
    private void onLoadEnd() {
        if (getContext2() != null) {
            Intent activity = new Intent(getContext2(), MainActivity.class);
            activity.setAction("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG");
            getContext2().startActivity(activity);

        } else {
            Log.w("Operation", "showCacheIndexDialog().getContext() was null");
        }
    }

    protected abstract Context getContext2();

    public String getDictName() {
        return dictName;
    }
}
