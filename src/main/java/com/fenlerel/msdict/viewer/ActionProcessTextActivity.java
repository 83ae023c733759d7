/*
 * Handles text the user selected in another app and shares with this activity, looking it up in
 * the first dictionary or the first two, then hands off to MainActivity and closes. onCreate reads
 * the selected text and passes it to processSelectedText, which calls searchInDictionary to check
 * one or both dictionaries. It then starts either a search in the dictionary that had the word or
 * the main search. The DictionaryManager singleton is shared state: each check may reset its store
 * and load a different dictionary, so the list order is read again after the checks.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class ActionProcessTextActivity extends BaseThemedActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The activity has no screen of its own, so finish() runs whether or not any text arrived;
        // empty or missing text starts nothing.
        if (getIntent().hasExtra("android.intent.extra.PROCESS_TEXT"))
        {
            CharSequence text = getIntent().getCharSequenceExtra("android.intent.extra.PROCESS_TEXT");
            if (!TextUtils.isEmpty(text))
                processSelectedText(text.toString());
        }

        finish();
    }

    /**
     * Looks the text up in the first two dictionaries and opens the first one that has it,
     * otherwise opens the main search with the text.
     *
     * @param text the selected text
     */
    private void processSelectedText(String text)
    {
        DictionaryManager mgr = DictionaryManager.getInstance(this);
        // The first key is saved before any check, because a check may reload the store and change
        // which dictionary sits at index 0.
        String initialPreferredDictKey = mgr.getDictionaries()[0].getKey();

        if (mgr.getDictionaries().length == 1)
        {
            if (searchInDictionary(0, text))
            {
                startDictionarySearch(initialPreferredDictKey, text);
                return;
            }
        }
        else
        {
            String dictKey = null;
            boolean searchPreferred = searchInDictionary(0, text);
            boolean searchRevert = searchInDictionary(1, text);
            boolean preferredChanged = !mgr.getDictionaries()[0].getKey().equals(initialPreferredDictKey);

            // Example: the first key starts as A and becomes B after the checks. If the index-1
            // check found the word, A is chosen; if B was unchanged, A is chosen only when the
            // index-0 check found it.
            if ((!preferredChanged && searchPreferred) || (preferredChanged && searchRevert))
                dictKey = initialPreferredDictKey;
            else if (searchPreferred)
                dictKey = mgr.getDictionaries()[0].getKey();
            else if (searchRevert)
                dictKey = mgr.getDictionaries()[1].getKey();

            // A null key means neither check succeeded, so control falls through to the main
            // search.
            if (dictKey != null)
            {
                startDictionarySearch(dictKey, text);
                return;
            }
        }

        // if we didn't launch a search in a particular dictionary, we go to MAIN search with the word
        openMainSearch(text);
    }

    /**
     * Example: key "en" and writer output "x" give the URI "en?x", which MainActivity receives as
     * the intent data.
     */
    private void startDictionarySearch(String dictionaryId, String text)
    {
        DictLocationWriter writer = new DictLocationWriter();
        writer.setText(text);
        writer.setMethod((byte) 2);
        String searchText = writer.toString();
        String query = dictionaryId + "?" + searchText;

        Intent i = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse(query), this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Runs the activity as a separate task
        i.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        startActivity(i);
    }

    /**
     * Returns true only when the dictionary at the given index ends up loaded as the current
     * store, its store is open and loaded, and isDictionaryLoaded accepts the text.
     */
    private boolean searchInDictionary(int dictionaryCode, String text)
    {
        DictionaryManager mgr = DictionaryManager.getInstance(this);
        DictionaryInfo dictToSearch = mgr.getDictionaries()[dictionaryCode];

        if (dictToSearch.isEnabled() && !MSDictApp.isPremiumUser(this) && !MSDictApp.isSubscribedUser(this))
        {
            return false;
        }

        // The dictionary is reloaded only when it is not already current, so checking the same
        // index twice keeps the open store.
        if (!dictToSearch.getKey().equals(mgr.getCurrentName()))
        {
            mgr.resetStore();
            mgr.loadDictionaryAt(dictionaryCode);
        }

        // check if dictionary is open and ready for search
        if (!mgr.isStoreOpen() || !mgr.isStoreLoaded())
            return false;

        return mgr.isDictionaryLoaded(text);
    }

    /**
     * This is the fallback when no dictionary check succeeded; it sends the text as a standard
     * search query.
     */
    private void openMainSearch(String text)
    {
        Intent i = new Intent(this, MainActivity.class);
        i.setAction(Intent.ACTION_SEARCH);
        i.putExtra(SearchManager.QUERY, text);
        i.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        i.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Runs the activity as a separate task
        startActivity(i);
    }
}
