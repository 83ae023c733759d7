/*
 * Works as a pass-through that re-issues three intent actions to MainActivity and then closes
 * itself. DICTIONARY_SEARCH and OPEN_DICTIONARY are forwarded with their original data URI, and
 * ACTION_SEARCH is forwarded with its SearchManager.QUERY extra. Each forwarded intent carries
 * CLEAR_TOP, so an existing MainActivity in the task is brought back with the activities above it
 * closed.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

public class ArticleActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Open the main activity, then finish this one

        Intent i = null;
        Intent intent = getIntent();
        if (intent.getAction().equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH"))
        {
            i = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH",
                           intent.getData(),
                           this,
                           MainActivity.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else if (intent.getAction().equals("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY"))
        {
            i = new Intent("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY",
                           intent.getData(),
                           this,
                           MainActivity.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else if (getIntent().getAction().equals(Intent.ACTION_SEARCH))
        {
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            i = new Intent(Intent.ACTION_SEARCH,
                           null,
                           this,
                           MainActivity.class);

            i.putExtra(SearchManager.QUERY, query);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only the search path also adds NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // For any other action i stays null: nothing is started and finish() is not called here.
        if (i != null)
        {
            startActivity(i);
            finish();
        }
    }
}
