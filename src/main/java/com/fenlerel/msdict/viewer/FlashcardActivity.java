/*
 * Runs a flashcard quiz in which each card shows a question face and flips to reveal the
 * dictionary article. onCreate builds a session from the SOURCE extra: a bookmark node, the search
 * history, or 20 random entries. setupViews wires the layout and calls refreshCard, which matches
 * the visible face to the cursor's marked flag and queues a DocumentLoader to fetch the article.
 * Menu items move through the session, flip the card, or end the test and show the answer counts.
 * The animating flag, kept by FlipListener, blocks a new flip while one is running.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.layout.MarkupNode;
import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;
import com.fenlerel.msdict.viewer.history.AbstractHistory;
import com.fenlerel.msdict.viewer.history.ArticleIndex;
import com.fenlerel.msdict.viewer.history.FlipAnimation;
import com.fenlerel.msdict.viewer.history.HistoryCursor;
import com.fenlerel.msdict.viewer.history.ListHistory;
import com.fenlerel.msdict.viewer.history.RandomHistory;
import com.fenlerel.msdict.viewer.history.TreeHistory;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.util.Assert;

public class FlashcardActivity extends AppCompatActivity {

  /**
   * Runs through DictionaryManager's task queue for the current headword. It fills the article
   * view and, when the session has no definition, replaces the loading label set by refreshCard
   * with the word itself.
   */
  private class DocumentLoader extends ErrorHandlingCallback {
    DocumentLoader(String titleStr) {
      super(titleStr);
    }
    
    @Override
    public void onRequest(String word, MarkupNode document, String dictionary) {
      articleView.setDocument(document);
      // Draw mode is turned on only when DictionaryManager reports that no update is available.
      articleView.setDrawMode(!DictionaryManager.getInstance(getContext2()).isUpdateAvailable());
      if (session.getDefinition() != null) {
        // the question already shows the definition
        return;
      }
      
      questionView.setText(word);
    }
    @Override
    protected Context getContext2() { return FlashcardActivity.this; }
  }

  /**
   * Drives the two halves of a flip. The first half turns from 0 to plus or minus 90 degrees with
   * showBack true. At its end the faces are swapped and the second half turns from minus or plus
   * 90 back to 0, with showBack false so the chain stops. For example, when the article is hidden,
   * the card turns 0 to 90, then the article shows and turns -90 to 0.
   */
  private class FlipListener implements Animation.AnimationListener {
    private boolean showBack;

    FlipListener(boolean showBack) {
      this.showBack = showBack;
    }
    
    @Override
    public void onAnimationEnd(Animation animation) {
      // The flag is cleared at the end of each half, and onAnimationStart sets it again when the
      // second half begins.
      animating = false;
      if (showBack) {
        if (articleView.getVisibility() == View.GONE) {
          questionView.setVisibility(View.GONE);
          articleView.setVisibility(View.VISIBLE);
          startFlipAnimation(-90f, 0f, new FlipListener(false));
        } else {
          articleView.setVisibility(View.GONE);
          questionView.setVisibility(View.VISIBLE);
          startFlipAnimation(90f, 0f, new FlipListener(false));
        }
      }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
    
    @Override
    public void onAnimationStart(Animation animation) {
      animating = true;
    }
  }

  /**
   * Stays null until createSession returns a session or the queued callback builds the random one,
   * which is why the menu handlers check for null.
   */
  private AbstractHistory session;
  private ArticleView articleView;
  private TextView questionView;
  private boolean animating = false;
  
  /**
   * Maps source to a session. Values below getCount() pick a bookmark node, a value equal to
   * getCount() picks the search history when it is available, and any other value gives a random
   * session. For example, with a count of 3, sources 0 to 2 are bookmark nodes, 3 is the history,
   * and 4 is random. Returns null while the random session is built asynchronously.
   */
  private AbstractHistory createSession(ArticleIndex articleIndex, int source) {
    final int bookmarksIndex = articleIndex.getCount();

    AbstractHistory session;
    if (source < bookmarksIndex) {
      TreeNode index = articleIndex.findNode(source, BookmarkUtils.getBookmarks(this));
      // The chosen node must exist and hold at least one entry, since its entry count sizes the
      // session.
      Assert.assertTrue(index != null && index.countEntries() > 0);
      session = new TreeHistory(index.countEntries(), false, index);

    } else if (source == articleIndex.getCount() && articleIndex.isAvailable()) {
      SearchHistory history = SearchHistory.getInstance(this);
      Assert.assertTrue(history.size() > 0);
      session = new ListHistory(history.size(), false, history);

    } else {
      final int size = 20;
      final DictionaryManager dm = DictionaryManager.getInstance(this);
      String currentName = dm.getCurrentName();
      // With no current dictionary, the random session can't be built yet. A task is queued under
      // the first dictionary's key, and its createDecoder assigns the session and calls
      // setupViews. Returning null makes onCreate skip setupViews.
      if (currentName == null) {
        ErrorHandlingCallback cb =
            new ErrorHandlingCallback(
                dm.getDictionaries()[0].getKey()) {
              @Override
              protected Context getContext2() {
                return FlashcardActivity.this;
              }

              @Override
              public void createDecoder() {
                FlashcardActivity.this.session = new RandomHistory(size, dm.getStoreVersion(), dm.getCurrentName());
                setupViews();
              }
            };
        dm.enqueueTask(cb);
        return null;
      }
      session = new RandomHistory(size, dm.getStoreVersion(), dm.getCurrentName());
    }

    return session;
  }

  /**
   * The marked flag records which face the flip leads to: true when turning toward the article and
   * false when turning back to the question. The answer buttons update at once, before the
   * animation finishes.
   */
  private void flipCard() {
    if (animating) {
      return;
    }

    int startDegrees;
    int endDegrees;
    if (articleView.getVisibility() == View.GONE) {
      startDegrees = 0;
      endDegrees = 90;
      startFlipAnimation(startDegrees, endDegrees, new FlipListener(true));
      session.getCursor().setMarked(true);
    } else {
      startDegrees = 0;
      endDegrees = -90;
      startFlipAnimation(startDegrees, endDegrees, new FlipListener(true));
      session.getCursor().setMarked(false);
    }
    updateAnswerButtons(true);
  }

  /**
   * Rotates around the centre of flashcard_view for 1000 ms per half. setFillAfter keeps the final
   * frame, so the card stays edge-on at 90 degrees until the second half starts.
   */
  private void startFlipAnimation(float startDegrees, float endDegrees, Animation.AnimationListener listener) {
    final View hoverView = findViewById(AppResources.ViewIds.flashcard_view);
    final float centerX = hoverView.getWidth() / 2.0f;
    final float centerY = hoverView.getHeight() / 2.0f;
    FlipAnimation anim = new FlipAnimation(startDegrees, endDegrees, centerX, centerY);

    anim.setDuration(1000);
    anim.setInterpolator(new LinearInterpolator());
    anim.setFillAfter(true);
    if (listener != null) {
      anim.setAnimationListener(listener);
    }
    hoverView.startAnimation(anim);
  }

  /**
   * @param show to show or to hide answer buttons
   */
  private void updateAnswerButtons(boolean show) {
    // When show is false, visibility is left untouched. The radio group is still synced to the
    // card's status while marked: positive checks yes, negative checks no, and neither clears the
    // group.
    HistoryCursor cursor = session.getCursor();

    if (show) {
      int vis = cursor.isMarked() ? View.VISIBLE : View.GONE;
      findViewById(AppResources.ViewIds.is_answer_correct_lbl).setVisibility(vis);
      findViewById(AppResources.ViewIds.yes_radio_btn).setVisibility(vis);
      findViewById(AppResources.ViewIds.no_radio_btn).setVisibility(vis);
    }
    
    if (cursor.isMarked()) {
      RadioGroup group = (RadioGroup) findViewById(AppResources.ViewIds.yes_no_group);

      int id;
      if (cursor.isPositive()) {
        id = AppResources.ViewIds.yes_radio_btn;
      } else if (cursor.isNegative()) {
        id = AppResources.ViewIds.no_radio_btn;
      } else {
        group.clearCheck();
        return;
      }

      group.check(id);
    }
  }
  
  /**
   * ok is true only when the article is visible exactly when the card is marked and the two views
   * differ in visibility. Otherwise the correct face is forced. For example, moving to an unmarked
   * card while the article shows gives ok false, so the question is shown and the buttons are
   * hidden.
   */
  private void refreshCard() {
    Assert.assertTrue(session != null);
    
    boolean ok = session.getCursor().isMarked() == (articleView.getVisibility() == View.VISIBLE);
    ok = ok && questionView.getVisibility() != articleView.getVisibility();
    if (!ok) {
      if (session.getCursor().isMarked()) {
        questionView.setVisibility(View.GONE);
        if (articleView.getVisibility() == View.GONE) {
          articleView.setVisibility(View.VISIBLE);
        }
      } else {
        articleView.setVisibility(View.GONE);
        if (questionView.getVisibility() == View.GONE) {
          questionView.setVisibility(View.VISIBLE);
        }
      }
    }
    
    // Button visibility is reset only when the faces had to be corrected. When they already
    // matched, only the check state is refreshed.
    updateAnswerButtons(!ok);

    String definition = session.getDefinition();
    if (definition == null) {
      definition = getResources().getString(AppResources.Strings.label_loading);
    }
    questionView.setText(definition);

    DictionaryManager dm = DictionaryManager.getInstance(this);
    DocumentLoader cb = new DocumentLoader(session.getHeadword());
    dm.enqueueTask(cb);
  }
  
  /**
   * Called from onCreate, from the asynchronous session callback and after a configuration change.
   * Each call inflates a fresh layout, so the view fields are reassigned every time before
   * refreshCard.
   */
  private void setupViews() {
    setContentView(AppResources.Layouts.flashcard);
    articleView = (ArticleView) findViewById(AppResources.ViewIds.article);
    questionView = (TextView) findViewById(AppResources.ViewIds.question_view);

    ((TextView) findViewById(AppResources.ViewIds.is_answer_correct_lbl))
        .setText(AppResources.Strings.is_answer_correct_lbl);

    ((RadioButton) findViewById(AppResources.ViewIds.yes_radio_btn))
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Records the current card as answered correctly; the no button below records it as
            // wrong.
            session.getCursor().setStatus(true);
          }
        });

    ((RadioButton) findViewById(AppResources.ViewIds.no_radio_btn))
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            session.getCursor().setStatus(false);
          }
        });
    
    refreshCard();
  }

  /**
   * The dialog receives the session size and the positive and negative counts from the cursor.
   */
  private void endTest() {
    HistoryCursor cursor = session.getCursor();
    int count = cursor.getSize();
    int positive = cursor.countPositive();
    int negative = cursor.countNegative();
    TestResultsDialogFragment.newInstance(null, count, positive, negative)
        .show(getSupportFragmentManager(), null);
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Stops any flip on the old layout before setupViews replaces it.
    findViewById(AppResources.ViewIds.flashcard_view).clearAnimation();
    setupViews();
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    
    String titleStr = getIntent().getStringExtra("TITLE");
    // A missing SOURCE defaults to 0, which createSession treats as the first bookmark node
    // whenever the index count is above zero.
    int source = getIntent().getIntExtra("SOURCE", 0);
    setTitle(titleStr);

    TreeNode bookmarksIndex = BookmarkUtils.getBookmarks(this);
    SearchHistory searchHistory = SearchHistory.getInstance(this);
    ArticleIndex articleIndex = new ArticleIndex(bookmarksIndex, searchHistory);
    session = createSession(articleIndex, source);
    if (session != null)
      setupViews();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(AppResources.Menus.flashcard_activity, menu);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Until a session exists, every item falls through to the superclass.
    if (session == null) {
      return super.onOptionsItemSelected(item);
    }
    if (itemId == AppResources.ViewIds.menu_previous_card) {
      if (session.hasPrevious()) {
        session.movePrevious();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          // force call to onPrepareOptionsMenu
          invalidateOptionsMenu();
        }
        refreshCard();
      }
      return true;
    }
    
    if (itemId == AppResources.ViewIds.menu_next_card) {
      if (session.hasNext()) {
        session.moveNext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          // force call to onPrepareOptionsMenu
          invalidateOptionsMenu();
        }
        refreshCard();
      }
      return true;
    }
    
    if (itemId == AppResources.ViewIds.menu_flip_card) {
      flipCard();
      return true;
    }
    
    if (itemId == AppResources.ViewIds.menu_end_test) {
      endTest();
      return true;
    }
    
    // delegate event to parent class
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Previous and next are enabled according to the session position. Before a session exists,
    // the items keep their inflated state.
    if (session != null) {
      menu.findItem(AppResources.ViewIds.menu_previous_card).setEnabled(session.hasPrevious());
      menu.findItem(AppResources.ViewIds.menu_next_card).setEnabled(session.hasNext());
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

}
