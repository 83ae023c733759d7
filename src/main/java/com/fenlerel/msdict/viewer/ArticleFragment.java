/*
 * Shows one dictionary article at a time in an ArticleView and handles moving between articles.
 * The nested ArticleController keeps the history stack, the single loader task it has queued on
 * DictionaryManager, and a per-article image cache. It loads documents through DocumentLoader,
 * images through ImageLoader and audio or data streams through FileStreamLoader, and it receives
 * link taps from the view. FragmentArticleController adds fragment concerns on top of it:
 * refreshing the menu and action mode, finding the sound link, sizing the view inside a
 * ScrollView, inserting an ad, and routing word and search links to MainActivity. The fragment
 * creates the controller in onCreateView and drops it in onDestroyView, carries history through
 * the instance-state Bundle, and listens for preference changes only between onStart and onStop.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.fenlerel.layout.FontMetrics;
import com.fenlerel.layout.FontProvider;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.layout.StyleProps;
import com.fenlerel.monetization.AnalyticsLogger;
import com.fenlerel.msdict.AudioPlayer;
import com.fenlerel.msdict.ViewLoadingHelper;
import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.locate.DictLocation;
import com.fenlerel.msdict.locate.DictLocationParser;
import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.locate.DictUri;
import com.fenlerel.msdict.index.storage.WirelessRecordSource;
import com.fenlerel.msdict.util.AdEligibility;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;
import com.fenlerel.msdict.viewer.e.DrawableStyles;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * The class also serves as a SeekBar listener: moving a seek bar wired to it writes the new size
 * into the TextSize preference and re-lays out the article.
 */
@SuppressLint("NewApi")
public class ArticleFragment extends BaseAdFragment implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Null before onCreateView and after onDestroyView, so public methods check it before use;
	 * loadArticle falls back to the fragment arguments while it is null.
	 */
	protected ArticleController controller;
	/**
	 * Has the same lifetime as controller: assigned in onCreateView, released and cleared in
	 * onDestroyView.
	 */
	protected ArticleView articleView;
	/**
	 * Comes from the saved "article-url" entry or from the arguments, and onCreateView opens it.
	 * Favorites and the recent list key on it. Once the controller exists, loadArticle does not
	 * change it.
	 */
	protected String articleUrl;
	/**
	 * Set when saveRecent could not store an entry because the URL or title was still empty; the
	 * controller's findFont callback retries saveRecent while this is true.
	 */
	protected boolean needsSave;
	/**
	 * Receives the findFont notifications that the callbacks installed in onCreateView forward.
	 */
	protected ArticleController.ArticleCallbacks articleCallbacks;

	/**
	 * The first matching data link of the shown document, as chosen by findDataUrl. It is stored
	 * under "sound-url" across recreation and replayed by playSound.
	 */
	private String soundUrl;

	private Intent speechIntent;

	/**
	 * Must be set before the first long click, because onLongClick calls it to open the contextual
	 * bar.
	 */
	private ActionModeStarter actionModeStarter;
	/**
	 * Non-null only while the contextual action bar is open. onDestroyActionMode sets it back to
	 * null.
	 */
	private ActionMode actionMode = null;

	/**
	 * Non-null while a refresher is posted and has not yet run, so a burst of preference changes
	 * leads to only one menu rebuild.
	 */
	private OptionsMenuRefresher pendingRefresh;

	/**
	 * When articleUrl is null, onCreateView shows this document, with pendingUrl as its current
	 * URL, instead of queuing a load.
	 */
	private MarkupNode pendingDocument;
	private String pendingUrl;

     /**
      * Told when a word lookup starts and ends, so the host can show progress. It is also passed
      * to the ArticleView in onCreateView.
      */
     protected ArticleProgressListener progressListener;
	 private SoundUrlListener soundListener;
	 private FontSizeListener fontSizeListener;

    /**
     * An inner class, so it uses the fragment's actionMode and progressListener directly; the
     * fragment field reaches fragment-only methods such as setSoundUrl.
     */
    protected class FragmentArticleController extends ArticleController {
		ArticleFragment fragment;

		public FragmentArticleController(ArticleView view,
				ArticleFragment f, Bundle saved) {
			super(view, saved);
			fragment = f;
		}

		/**
		 * Drops the first dictName.length() characters and returns the text between "?txt=" and
		 * the next "#" or the end. For example, url "en?txt=cat#b" with dictName "en" gives "cat".
		 * The result is null when either argument is null, when url is not longer than dictName,
		 * or when "?txt=" is missing.
		 */
		private String extractTxtParam(String url, String dictName) {
			String param = null;
			if(url != null && dictName != null) {
				if(url.length() > dictName.length()) {
					int index = -1;
					param = url.substring(dictName.length());
					index = param.indexOf("?txt=");
					if(index != -1) {
						index += "?txt=".length();
						// A missing "#" means the parameter runs to the end of the string.
						int lastIndex = param.indexOf("#", index);
						param = param.substring(index, lastIndex == -1 ? param.length() : lastIndex);
					} else {
						param = null;
					}
				}
			}
			return param;
		}

		/**
		 * Returns the integer after "?idx=" in the part that follows dictName, or -1. Everything
		 * after "?idx=" must parse as one integer. So "en?idx=42" gives 42, but "en?idx=42&x"
		 * gives -1, as does any url without "?idx=".
		 */
		private int extractIdx(String url, String dictName) {
			int ret = -1;
			String param = null;
			if(url != null && dictName != null) {
				if(url.length() > dictName.length()) {
					int index = -1;
					param = url.substring(dictName.length());
					index = param.indexOf("?idx=");
					if(index != -1) {
						index += "?idx=".length();
						param = param.substring(index);
						try {
							ret = Integer.parseInt(param);
						} catch (NumberFormatException ignore) {
							ret = -1;
						}
					} else {
						ret = -1;
					}
				}
			}
			return ret;
		}


		/**
		 * Builds "<dictName>?<location>" for a word lookup and queues a WordLoadCallback for it
		 * rather than replacing the shown article. The callback later hands the result to
		 * MainActivity, with dictName as the anchor.
		 */
		private void openRelatedWord(String word, String dictName) {
			DictLocationWriter writer = new DictLocationWriter();
			writer.setText(word);
			writer.setMethod((byte) 2);
			String url = "?" + writer.toString();
			if (dictName != null)
				url = dictName + url;
			WordLoadCallback loader = new WordLoadCallback(url, dictName);
			DictionaryManager man = DictionaryManager.getInstance(articleView.getContext());
			man.enqueueTask(loader);
		}
		
		/**
		 * Runs after the base class has put the document into the view. A view height of 0 at this
		 * point means the view has not been laid out yet, which the ScrollView branch uses to
		 * reopen the history entry once the real height is known.
		 */
		@Override
		void showDocument(MarkupNode doc,boolean replaceHistory) {
			super.showDocument(doc,replaceHistory);
			boolean measure = articleView.getHeight() == 0;
			// Refreshes the action bar items so their enabled state matches the new document.
			if(actionMode != null)
				actionMode.invalidate();

            // When the fragment is detached, only the document swap done above takes effect; menu,
            // sound, scrolling and ad work are skipped.
            if (getActivity() == null)
                return;

            getActivity().invalidateOptionsMenu();
			// The sound URL is recomputed for each document, so the play control can follow the
			// current article, including becoming null.
			String dataUrl = findDataUrl(doc);
			fragment.setSoundUrl(dataUrl);
			fragment.onArticleUrl(getCurrentUrl());

			// Inside a ScrollView the view is given the full document height, so the ScrollView
			// scrolls instead of the view paging. The scroll resets to the top for each new
			// document.
			if (articleView.getParent().getParent() instanceof ScrollView) {
				ScrollView scroll = (ScrollView) articleView.getParent().getParent();
				scroll.scrollTo(0,0);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  articleView.getDocumentHeightInPixels());
				articleView.setLayoutParams(params);
				articleView.invalidate();
				// The first show before layout had no height to work with, so the history entry is
				// reopened with restorePosition true to reach its saved position.
				if(measure) {
					String url = getHistoryUrl();
					if(url != null) {
						openArticle(url, true);
					}
				}
			}

			// The ad slot exists only in the layout with ads, so findViewById returns null for the
			// ad-free layout and this block does nothing.
			if (fragment != null && fragment.getView() != null) {
				ViewGroup adLayout = (ViewGroup)fragment.getView().findViewById(AppResources.ViewIds.native_ad);
				DictionaryManager dictionaryManager = DictionaryManager.getInstance(getContext2());
				if(adLayout != null && AdManager.canShowAds(getContext2())) {
					adLayout.removeAllViews();
					if (dictionaryManager.getLanguage()!=null) {
						// Sizes are converted to dp before the ad view is created. A slot that has
						// not been measured yet gives an ad width of 0.
						int adWidth = (int) DisplayUtils.pxToDp(adLayout.getMeasuredWidth());
						float height = getActivity().getResources().getDimension(AppResources.Dimens.listAdHeight);
						height = (int)DisplayUtils.pxToDp(height);
						adLayout.addView(AdManager.getInstance().createAdView(getContext2(), adWidth, (int) height));
					}
				}
			}
		}

		/**
		 * Handles a tapped plain word. It logs the tap, signals load start, closes the action bar,
		 * resolves the dictionary and queues a lookup through openRelatedWord. An empty or null
		 * dictionaryId selects the current dictionary. An id that matches no dictionary leaves
		 * dictName null, and nothing is queued.
		 */
		@Override
		public void onLink(String word, String dictionaryId) {
			AnalyticsLogger.logSimpleEvent(getActivity(), "Article_Open_Word");
             if (progressListener!=null)
                 progressListener.onLoadStart();
			if (actionMode != null) actionMode.finish();
			String dictName = null;
			if(dictionaryId != null && !dictionaryId.equals("")) {
				DictionaryManager man = DictionaryManager.getInstance(articleView.getContext());
				DictionaryInfo info = man.getDictionary((String) null, dictionaryId);
				if (info != null) {
					dictName = info.getKey();
					// An enabled dictionary in paid mode needs a premium or subscribed user;
					// otherwise the premium dialog replaces the lookup.
					if(info.isEnabled() && man.isPaidMode() && !MSDictApp.isPremiumUser(getActivity()) && !MSDictApp.isSubscribedUser(getActivity())) {
						if(getActivity() instanceof MainActivity)
							((MainActivity) getActivity()).showPremiumDialog("Article_Popup");
						return;
					}
				}
			}
			else dictName = DictionaryManager.getInstance(getActivity()).getCurrentName();

			if(word != null && dictName != null) {
				openRelatedWord(word, dictName);
			}
		}

		/**
		 * Resolves the link against the current history URL. Links with no scheme or with "msdict"
		 * are handled in the app: in-page anchors, audio, data streams and other lookups. Any
		 * other scheme goes to an ACTION_VIEW intent.
		 */
		@Override
		public void onLinkDetail(String link, String dictionaryId,ViewLoadingHelper.LoadingCallback callback) {
			AnalyticsLogger.logSimpleEvent(getActivity(), "Article_Open_Word");
			if(actionMode != null) actionMode.finish();
			articleView.clearSelection();
			String dictName = null;
			saveScrollPosition();
			DictUri parent = null;
			if(getHistoryUrl() != null) {
				parent = DictUri.parse(getHistoryUrl());
			}
			DictUri url = DictUri.parse(parent, link);
			if((url.getScheme() == null) ||url.getScheme().equalsIgnoreCase("msdict")) {
				// A link into the section already shown is cut down to its "#fragment", or to a
				// bare "#", so it becomes a jump inside the loaded document and not a reload.
				if(matchesSection(parent, url)) {
					if(url.getFragment() != null) {
						link = link.substring(link.indexOf('#'), link.length());
					} else{
						link = "#";
					}
				}

				DictionaryManager man = DictionaryManager.getInstance(getActivity());
				ErrorHandlingCallback callback2 = null;
				// The anchor is looked up as written first, then again after
				// DictLocationParser.decodeText. If both lookups miss, the tap does nothing.
				if(link.startsWith("#")) {
					link = link.substring(1);
					int pos = articleView.getDocView().offsetOfLink(link);
					if (pos < 0){
						try {
							link = DictLocationParser.decodeText(link);
							pos = articleView.getDocView().offsetOfLink(link);
						} catch (Exception ignore) {}
					}
					if(pos < 0) return;
					int prevPosition = articleView.getCurrentPage();

					// In the ScrollView layout the page change alone does not move the visible
					// area, so the ScrollView is scrolled to the anchor's y position.
					articleView.goToPage(pos);
					if (articleView.getParent().getParent() instanceof ScrollView) // the view is as tall as its text: its ScrollView scrolls
						((ScrollView) articleView.getParent().getParent()).scrollTo(0, articleView.getDocView().getPointAt(pos).y);

					// A history entry is added only when the jump changed the page, and only when
					// there is a recorded current entry, so a tap that leaves the view where it
					// was adds nothing.
					if (articleView.getCurrentPage() != prevPosition) {
						if(getHistoryUrl() != null) {
							history.push(url.toString());
						}
					}
				} else {
					// Any pending loader is cancelled first. The audio request is queued as a
					// plain ErrorHandlingCallback, so its data handling is whatever the base class
					// does.
					if(DictLocation.isAudio(link)) {
						man.dequeueTask(currentLoader);
						callback2 = new ErrorHandlingCallback(url.toString()) {
							@Override
							protected Context getContext2() {
								return FragmentArticleController.this.getContext2();
							}
						};
					} else if (DictLocation.isData(link)) {
                        AnalyticsLogger.logEvent2(getActivity(), "Article_Audio", "From_Article");
                        final boolean isUnlimitedUser = MSDictApp.isRegisteredUser(getActivity());
                        boolean isSubscribed = MSDictApp.isSubscribedUser(getActivity());

                        // In paid mode, data links play only for registered or subscribed users;
                        // everyone else sees the premium dialog.
                        if (man.isPaidMode() && !isUnlimitedUser && !isSubscribed) {
							if(getActivity() instanceof MainActivity)
                            	((MainActivity)getActivity()).showPremiumDialog("Article_Audio");
                            return;
                        }
                        // FileStreamLoader passes the stream to AudioPlayer, along with the
                        // caller's LoadingCallback, which may be null.
                        man.dequeueTask(currentLoader);
                        callback2 = new FileStreamLoader(url.toString(), callback);
                    } else{
						if (progressListener!=null){
							progressListener.onLoadStart();
						}
						String word = url.toString();
						if (dictionaryId!=null && !dictionaryId.isEmpty()) {
							DictionaryInfo info = man.getDictionary((String) null, dictionaryId);
							if (info != null) {
								dictName = info.getKey();
								if(info.isEnabled() && man.isPaidMode() && !MSDictApp.isPremiumUser(getActivity()) && !MSDictApp.isSubscribedUser(getActivity())) {
									if(getActivity() instanceof MainActivity)
										((MainActivity) getActivity()).showPremiumDialog("Article_Popup");
									return;
								}
							}
						} else {
							dictName = DictionaryManager.getInstance(getActivity()).getCurrentName();
						}

						// In MainActivity, an "?idx=" number opens that entry. A location of type
						// 1 opens a search result from the whole URL. Anything else opens a search
						// for the "?txt=" text, with a URL built from the dictionary name and the
						// query part of the link.
						if(getActivity() instanceof MainActivity) {
							DictLocation location = DictLocation.parse(url.getQuery());
							int index = extractIdx(word, dictName);
							if(index != -1) {
								((MainActivity) getActivity()).openWordIfDownloaded(index, dictName);
								return ;
							}
							if(location != null && location.getType() == 1) {
								((MainActivity) getActivity()).showSearchResult(null, dictName , word);
								return ;
							}
							String txt = extractTxtParam(word, dictName);
							String txtParam = dictName + DictionaryManager.getQueryPart(word);
							((MainActivity) getActivity()).showSearchResult(txt, dictName, txtParam);
							return ;
						}

						// Without MainActivity the link replaces the article in this view, as the
						// base controller does.
						super.openUrl(word);
						return;
					}
					// Stored so that the next audio, data or article load can dequeue it before
					// queuing its own task.
					currentLoader = callback2;
					man.enqueueTask(currentLoader);
				}
			} else {
				// Progress ends here because no in-app load follows. A missing handler for the
				// scheme is only printed.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
                if (progressListener!=null){
                    progressListener.onLoadEnd();
                }
			}
		}

	}

	/**
	 * Applies a new TextSize to the view. It is registered in onStart and unregistered in onStop,
	 * so changes made while stopped are picked up by onStart's own read. The default is "normal".
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			if("TextSize".equals(key)) {
				String textSize = preferences.getString("TextSize", "normal");
				articleView.setTextSize(textSize);
			}
		}
	};

	// refreshes the options menu once the watched preferences change
	private SharedPreferences.OnSharedPreferenceChangeListener refreshListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences preferences, String key) {
			// getView() is null once the view is destroyed. The pendingRefresh check keeps a
			// second Runnable from being posted before the first one runs.
			if (getView() != null && pendingRefresh == null) {
				pendingRefresh = new OptionsMenuRefresher();
				getView().post(pendingRefresh);
			}
		}
	};

	/**
	 * The URL travels in the arguments under "article-url", which onCreate reads when there is no
	 * saved state.
	 */
	public static ArticleFragment newInstance(String url) {
		final ArticleFragment f = new ArticleFragment();

		Bundle args = new Bundle();
		args.putString("article-url", url);

		f.setArguments(args);

		return f;
	}

	/**
	 * Recursively destroy views to free up bitmap resources faster
	 */
	private void releaseView(View v) {
		// Detaching the background drawable's callback keeps the drawable from holding a reference
		// back to the view.
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}

		if (v instanceof ImageView) {
			((ImageView) v).setImageBitmap(null);
		}

		// Children are released before removeAllViews, recursing to the depth of the view tree.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				releaseView(((ViewGroup) v).getChildAt(i));
			}
			((ViewGroup) v).removeAllViews();
		}
	}
	
	private void onArticleUrl(String url) {
	}

	/**
	 * Rewrites a "variants" URL into a direct "open&idx=" URL using the offset the current
	 * DocumentLoader reported. For example, "en?variants&w" with offset 5 becomes "en?open&idx=5".
	 * It returns null when the URL has no "variants" or the offset is -1, which covers both no
	 * DocumentLoader and no progress yet.
	 */
	private String buildOpenUrl(String url) {
		int id = controller.getOffset();
		int pos = url.indexOf("variants");
		String newUrl = null;
		if(id != -1 && pos != -1) {
			newUrl = url.substring(0, pos);
			newUrl += "open&idx=" + id;
		}
		return newUrl;
	}

    /**
     * The touch listener hides the soft keyboard and returns false, so taps still reach the view's
     * own handling. A view keeps only one touch listener, so calling this after attachLongClick,
     * as onCreateView does, replaces the listener set there.
     */
    private void attachClickListeners() {
        if (articleView!=null){
            articleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
            articleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					View view = getActivity().getCurrentFocus();

					if (view != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
                    return false;
                }
            });
        }
    }
	
	/**
	 * The stored title is getArticleTitle(), the controller's current URL, with " (dictionary
	 * title)" appended when there is more than one dictionary. If the URL or title is still empty,
	 * the save is postponed by setting needsSave.
	 */
	public void saveRecent()
	{
		if (TextUtils.isEmpty(articleUrl) || TextUtils.isEmpty(getArticleTitle())) {
			needsSave = true;
			return;
		}
		
		SearchHistory sh = SearchHistory.getInstance(articleView.getContext());
        if (controller!=null && controller.currentTitle!=null)
		    sh.add(articleUrl, getArticleTitle()+ " ("+controller.currentTitle+")");
        else
            sh.add(articleUrl, getArticleTitle());
		sh.save(articleView.getContext());

		needsSave = false;
	}
	
	/**
	 * Recolors the item by replacing its title with a span covering the whole text.
	 */
	protected void tintMenuItem(MenuItem menuItem, int fromcolor) {
        SpannableString spanString = new SpannableString(menuItem.getTitle());
        spanString.setSpan(new ForegroundColorSpan(fromcolor), 0, spanString.length(), 0);
        menuItem.setTitle(spanString);
    }



    /**
     * Goes through onLinkDetail, so playback gets the same paid-mode check and loader cancelling
     * as tapping the sound link. The event is logged even when there is no sound URL.
     */
    public void playSound(ViewLoadingHelper.LoadingCallback loadingCallback){
		if (soundUrl !=null){
			controller.onLinkDetail(soundUrl, articleView.getSelectedLanguage(),loadingCallback);
		}
		AnalyticsLogger.logEvent2(getActivity(), "Article_Audio", "From_Toolbar");
	}


	public void setActionModeStarter(ActionModeStarter actionModeStarter){
		this.actionModeStarter = actionModeStarter;
	}

	public void setArticleCallbacks(ArticleController.ArticleCallbacks articleCallbacks) {
		this.articleCallbacks = articleCallbacks;
	}

	/**
	 * Stores the listener that onOptionsItemSelected calls for the font-size item.
	 */
	public void setAdListener(FontSizeListener fontSizeListener){
		this.fontSizeListener = fontSizeListener;
	}

    public void setProgressListener(ArticleProgressListener progressListener) {
        this.progressListener = progressListener;
    }

	public void setSoundListener(SoundUrlListener soundListener){
		this.soundListener = soundListener;
	}

	/**
	 * "open" follows the selected link when there is one, and otherwise looks up the selected text
	 * as a word in the selected language. Both copy actions write to the clipboard. Unknown ids
	 * return false so other handlers can take them.
	 */
	public boolean handleMenuAction(int id) {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);;
		
		if (id == AppResources.ViewIds.open) {
			if (actionMode != null) actionMode.finish();
			if(articleView.getSelectedLink() != null)
				controller.onLinkDetail(articleView.getSelectedLink(), articleView.getSelectedLanguage(), null);
			else
				controller.onLink(articleView.getSelectedText(), articleView.getSelectedLanguage());

			return true;
		} else if (id == AppResources.ViewIds.copy_all) {
			clipboard.setText(articleView.getText());
			return true;
		} else if (id == AppResources.ViewIds.copy) {
			clipboard.setText(articleView.getSelectedText());
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * The same ActionMode.Callback is reused for every long click. A second long click while the
	 * bar is open only re-prepares the bar and does not open another one.
	 */
	void attachLongClick() {
		articleView.setOnLongClickListener(new View.OnLongClickListener() {

			ActionMode.Callback callback = new ActionMode.Callback() {

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					actionMode = null;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					mode.getMenuInflater().inflate(AppResources.Menus.article_context, menu);
					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					// The bar is closed before the action runs; onDestroyActionMode then clears
					// actionMode.
					if (actionMode != null)
						actionMode.finish();

					return handleMenuAction(item.getItemId());
				}

				// Open and Copy need a selection. Open is also disabled while a dictionary update
				// is available.
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					if (articleView != null) {
						String selected = articleView.getSelectedText();
						MenuItem open = menu.findItem(AppResources.ViewIds.open);
						open.setEnabled(selected != null);

						// disable open while a dictionary update is available
						if (DictionaryManager.getInstance(articleView.getContext()).isUpdateAvailable()) {
							open.setEnabled(false);
						}

						MenuItem copy = menu.findItem(AppResources.ViewIds.copy);
						copy.setEnabled(selected != null);
					}

					return true;
				}
			};

			public boolean onLongClick(View v) {
				if (actionMode != null) {
					actionMode.invalidate();
				} else {
					actionMode = actionModeStarter.startActionMode(callback);
				}
				return true;
			}
		});
		articleView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				// On touch down the invalidate is posted, so it runs after the view has handled
				// this event and updated its selection. Returning false leaves the event to the
				// view.
				if (actionMode != null && event.getAction() == MotionEvent.ACTION_DOWN) {
					v.post(new Runnable() {

						@Override
						public void run() {
							if (actionMode != null) {
                                actionMode.invalidate();
                            }
						}
					});
				}
				return false;
			}
		});
	}

	/**
	 * Before onCreateView builds the controller, the URL is kept under the argument key; after
	 * that it is opened right away.
	 */
	public void loadArticle(String url) {
		if (controller == null) {
			if (getArguments() == null) {
				setArguments(new Bundle());
			}
			
			getArguments().putString("article-url", url);
		} else {
			controller.openUrl(url);
		}
	}

    /**
     * The listener is told even when the URL is null, so it can hide a play control when a
     * document has no sound.
     */
    public void setSoundUrl(String url){
		soundUrl = url;
        if (soundListener!=null){
            soundListener.onFinish(url);
        }
	}
	
	public boolean canGoBack()
	{
		if(controller == null) return false;
		return this.controller.canGoBack();
	}

    /**
     * The controller's URL is set only when a loader reports a non-empty query or a finished load,
     * so this stays false while a load is still pending.
     */
    public boolean hasArticle(){
        return controller!=null && !TextUtils.isEmpty(controller.getCurrentUrl());
    }
	
	/**
	 * Looks for a bookmark with the URL first, then with its "open&idx=" form. If either is found,
	 * it is removed and the method returns false. Otherwise it adds a bookmark titled with the
	 * current URL, plus the dictionary title when known, and returns true. Nothing is added while
	 * the controller has no current URL.
	 */
	protected boolean addOrRemoveFavorite(String url) {
		TreeNode bookmarks = BookmarkUtils.getBookmarks(getActivity());
		TreeNode node = bookmarks.findByValue(url);
		if (node == null && controller != null && buildOpenUrl(url) != null)
			node = bookmarks.findByValue(buildOpenUrl(url));
		
		if (node != null) {
			node.detach();
			BookmarkUtils.saveBookmarks(getActivity());
			return false;
		} else if(controller.currentUrl != null){
			String title;
            if (controller.currentTitle != null)
                title = controller.getCurrentUrl() + " (" + controller.currentTitle + ")";
            else
                title = controller.getCurrentUrl();

			bookmarks.addEntry(title, url);
			BookmarkUtils.saveBookmarks(getActivity());
			return true;
		}
		
		return false;
	}

	public String getSoundUrl(){
		return this.soundUrl;
	}

	/**
	 * Returns the controller's current URL, which DocumentLoader.onRequest sets to the looked-up
	 * query, or "" when there is no view.
	 */
	public String getArticleTitle() {
		return controller != null ? controller.getCurrentUrl() : "";
	}

	public String getArticleUrl(){
		return articleUrl;
	}

	public void goBack(){
		if (controller!=null){
			controller.goBackInHistory();
		}
	}
	
	/**
	 * Checks both the direct "open&idx=" form and the raw URL, so a bookmark saved under either
	 * form counts.
	 */
	public boolean isFavorite() {
		TreeNode bookmarks = null;
		String url = null;
		if(controller != null && articleUrl != null) {
			bookmarks = BookmarkUtils.getBookmarks(getActivity());
			url = buildOpenUrl(articleUrl);
			String url2 =  null;
			if(url == null){
				url = articleUrl;
			} else {
				url2 = articleUrl;
			}
			TreeNode node  = bookmarks.findByValue(url);
			TreeNode node2 = null;
			if(url2 != null)
				node2= bookmarks.findByValue(url2);

			if(node != null || node2 != null) {
				return true;
			}
			else
				return false;
		} else {
			return false;
        }
	}
	
	public boolean toggleFavorite() {
		return addOrRemoveFavorite(articleUrl);
	}
	
	/**
	 * The shared text is the title, an app credit with a store link formatted from the package
	 * name, and then the full article text.
	 */
	void shareArticle() {
		if(articleView != null) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
	
			String title = getArticleTitle();
			if(title != null)
				share.putExtra(Intent.EXTRA_SUBJECT, title);
			String packetName = getActivity().getPackageName();
			String link = String.format(getString(AppResources.Strings.link_google_play), packetName);
			share.putExtra(Intent.EXTRA_TEXT, title + "\ndefinition from\n" + getString(AppResources.Strings.app_full_name)  + " - " + link  + " \n\n"+ articleView.getText());
	                           
			startActivity(Intent.createChooser(share, getString(AppResources.Strings.share_word)));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return handleMenuAction(item.getItemId());
	}

	/**
	 * Saved state takes priority over the arguments; "sound-url" is restored only from saved
	 * state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speechIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if (savedInstanceState != null && savedInstanceState.containsKey("article-url")) {
			articleUrl = savedInstanceState.getString("article-url");

			if (savedInstanceState.containsKey("sound-url")) {
				soundUrl = savedInstanceState.getString("sound-url");
			}
		} else if (getArguments() != null && getArguments().containsKey("article-url")) {
			articleUrl = getArguments().getString("article-url");
		}
	}

	/**
	 * v must be an ArticleView. A selection gives open and copy items with the selection as
	 * header; otherwise the current URL is the header. "Copy all" appears only for a non-empty
	 * document.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ArticleView av = (ArticleView) v;
		String selected = av.getSelectedText();

		if (selected != null) {
			menu.setHeaderTitle(selected);
			menu.add(0, AppResources.ViewIds.open, 0, AppResources.Strings.menu_open_article);
			menu.add(0, AppResources.ViewIds.copy, 0, AppResources.Strings.menu_copy);
		} else if (controller.getCurrentUrl() != null) {
			menu.setHeaderTitle(controller.getCurrentUrl());
		}

		if (av.getDocumnetLength() > 0) {
			menu.add(0, AppResources.ViewIds.copy_all, 0, AppResources.Strings.menu_copy_all);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(AppResources.Menus.toolbar_article, menu);
	}
	
	/**
	 * The ad layout is used only when ads may show and the store size is known. The controller
	 * gets savedInstanceState, so restored history queues its current entry during construction. A
	 * non-null articleUrl then starts another load, and showArticle dequeues the earlier one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		if(AdManager.canShowAds(getActivity()) && DictionaryManager.getInstance(getActivity()).getStoreSize() != null )
			v = inflater.inflate(AppResources.Layouts.article, container, false);
		else
			v = inflater.inflate(AppResources.Layouts.article_no_ad, container, false);

		articleView = (ArticleView) v.findViewById(AppResources.ViewIds.article);
        articleView.setProgressListener(progressListener);
		
		controller = new FragmentArticleController(articleView, this, savedInstanceState);
        // createDecoder is how the base controller asks for the premium dialog; this cast requires
        // the host to be MainActivity.
        controller.setCallbacks(new ArticleController.ArticleCallbacks() {
            @Override
            public void createDecoder() {
                ((MainActivity)getActivity()).showPremiumDialog("Article_Popup");
            }

            // Called when a newly recorded article arrives. This is the point where a postponed
            // saveRecent can succeed, because the controller's URL is now set.
            @Override
            public void findFont(String font) {
                if (isAdded()){
                    if (needsSave)
                        saveRecent();

					if (articleCallbacks!=null){
						articleCallbacks.findFont(font);
					}
                }
            }
        });
		
		
		articleView.setZoomEnabled(true);


		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String textSize = sp.getString("TextSize", "normal");
		articleView.setTextSize(textSize);

		attachLongClick();
		attachClickListeners();
		// Re-announces a sound URL restored in onCreate, so the listener matches it before any new
		// document arrives.
		setSoundUrl(soundUrl);

		if (articleUrl != null) {
			controller.openUrl(articleUrl);
		}
		else if(pendingDocument != null)
		{
			controller.onFinish(pendingUrl);
			controller.showDocument(pendingDocument, false);
		}
		return v;
	}

	/**
	 * The view tree is released and both fields are cleared so the controller and its cache can be
	 * collected; onSaveInstanceState and the public methods check for this null state.
	 */
	@Override
	public void onDestroyView() {
		releaseView(articleView);
		articleView = null;
		controller = null;
		if(actionMode!=null){
			actionMode.finish();
		}
		
		super.onDestroyView();
	}

	/**
	 * Search is checked on its own and is not part of the else-chain below, and super is always
	 * called afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId() == AppResources.ViewIds.menuSearch){
			((MainActivity)getActivity()).showEmptySearch(true);
		}

		if(item.getItemId() == AppResources.ViewIds.menuShare){
			shareArticle();
		} else if(item.getItemId() == AppResources.ViewIds.menuFavorites) {
			toggleFavorite();
		} else if(item.getItemId() == AppResources.ViewIds.menuFontSize) {
			if(fontSizeListener != null)
				fontSizeListener.getContext2();
		}

		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Share is removed whenever "circle_share" is true, which is also the default. Favorites and
	 * share are removed when there is no article. Both icons follow the current favorite state and
	 * the static font-popup flag.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem favorites = menu.findItem(AppResources.ViewIds.menuFavorites);
		MenuItem font = menu.findItem(AppResources.ViewIds.menuFontSize);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp.getBoolean("circle_share", true)) {
			menu.removeItem(AppResources.ViewIds.menuShare);
		}
		
		if(hasArticle()) {
			favorites.setIcon(isFavorite() ? DrawableStyles.getArticleStarActive(getActivity()) : DrawableStyles.getArticleStarInactive(getActivity()));
		} else {
			menu.removeItem(AppResources.ViewIds.menuFavorites);
			menu.removeItem(AppResources.ViewIds.menuShare);
		}
		font.setIcon(ArticlePagerFragment.fontPopupShowing?DrawableStyles.getArticleTextActive(getActivity()):DrawableStyles.getArticleTextInactive(getActivity()));
	}
	
	/**
	 * Stores the numeric progress as a string; for example 3 becomes "3", replacing values like
	 * "normal". The synchronous commit also fires preferenceListener while it is registered.
	 * Inside a ScrollView the view is resized and the history entry reopened to keep the reading
	 * position.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	   String textSize = Integer.valueOf(progress).toString();
	   SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	   SharedPreferences.Editor editor = sp.edit();
	   editor.putString("TextSize", textSize);
	   editor.commit();
	   articleView.setTextSize(textSize);
	   articleView.invalidate();
	   boolean isChild = articleView.getParent().getParent() instanceof ScrollView;
		if (isChild) {
			articleView.setMinimumHeight(articleView.getDocumentHeightInPixels());
			articleView.relayout();

			if (controller.getHistoryUrl() != null) {
				controller.openArticle(controller.getHistoryUrl(),true);
			}

		}
	}

	/**
	 * The controller's history goes in first; the two fragment URLs are written even when they are
	 * null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (controller != null) {
			controller.saveState(outState);
		}

		outState.putString("article-url", articleUrl);
		outState.putString("sound-url", soundUrl);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Re-reads TextSize because changes made while stopped were not received. This runs after
	 * onCreateView, so articleView is set here.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sp.registerOnSharedPreferenceChangeListener(preferenceListener);
		String textSize = sp.getString("TextSize", "normal");
		articleView.setTextSize(textSize);

		SharedPreferences bm_preferences = MSDictApp.getBookmarkPreferences(getActivity());
		bm_preferences.registerOnSharedPreferenceChangeListener(refreshListener);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStop() {
		super.onStop();
	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sp.unregisterOnSharedPreferenceChangeListener(preferenceListener);

		SharedPreferences bm_preferences = MSDictApp.getBookmarkPreferences(getActivity());
		bm_preferences.unregisterOnSharedPreferenceChangeListener(refreshListener);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	/**
	 * onLoadStart is called when a lookup or external link begins, and onLoadEnd when the result,
	 * an error or the external intent is done.
	 */
	public interface ArticleProgressListener{
		void onLoadStart();
		void onLoadEnd();
	}

	public interface SoundUrlListener {
		public void onFinish(String url);
	}

    public interface ResultListener {
        void onResult(String word, String linkuri, boolean withName);
    }

	public interface FontSizeListener {
		void getContext2();
	}

	public interface ActionModeStarter {
		ActionMode startActionMode(ActionMode.Callback callback);
	}

	/**
	 * Serves as the view's image provider (findFont and draw) and its link handler. All loads go
	 * through DictionaryManager tasks, and at most one article, audio or data loader is current at
	 * a time.
	 */
	public static class ArticleController implements FontProvider, ArticleView.CanvasDrawer, ArticleView.LinkListener {

		public interface ArticleCallbacks {
			public void createDecoder();
            public void findFont(String word);
		}

		/**
		 * Set after construction, so history restored in the constructor loads before any
		 * callbacks exist.
		 */
		private ArticleCallbacks callbacks;

		/**
		 * True while an ImageLoader is queued, so only one image loads at a time;
		 * ImageLoader.createDecoder clears it.
		 */
		private boolean loadPending = false;
		/**
		 * Reset to null when a new article starts loading and set when the loader reports its
		 * query or title.
		 */
		protected String currentUrl = null;

		protected ErrorHandlingCallback currentLoader;
		
		protected ArticleView articleView;
		/**
		 * Each entry holds a URL and a scroll offset; saveState and the constructor store and
		 * restore them in the Bundle.
		 */
		NavHistory history = new NavHistory();
		
		/**
		 * True while the article being loaded is not yet recorded in history; getHistoryUrl then
		 * returns null. DocumentLoader.onRequest clears it when it pushes the new entry.
		 */
		private boolean noHistory = true;
		/**
		 * Recreated by initCache for every article, so images never carry over between documents.
		 */
		private MemoryCache imageCache;
        public String currentTitle=null;
		/**
		 * Restores history from "history-size", "article-url"+i and "article-offset"+i, the keys
		 * saveState writes. Each restored URL is pushed before its offset is set, so the offset
		 * lands on that entry. The newest entry is then reloaded.
		 */
		public ArticleController(ArticleView av, Bundle saved) {
			articleView = av;
			articleView.setImageLoader(this);
			articleView.setImageDrawer(this);
			articleView.setOnLinkListener(this);
			
			// check if we have history state
			if (saved != null) {
				int hlen = saved.getInt("history-size", 0);
				
				for (int i = 0; i < hlen; i++) {
					String u = saved.getString("article-url" + i);
					history.push(u);
					
					int pos = saved.getInt("article-offset" + i);
					history.setScrollPosition(pos);
				}
				
				if (history.size() > 0){
					noHistory = false;
					showArticle(history.currentUrl(), false, false);
				}
			}
		}

		/**
		 * The node's language attribute is compared, ignoring case, with the file field of the
		 * current dictionary. An empty attribute matches any dictionary. If the current dictionary
		 * is not in the list, no non-empty attribute matches.
		 */
		private boolean matchesLanguage(MarkupNode audioNode)
		{
			String language = audioNode.findAttribute(3);

			String currentName = DictionaryManager.getInstance(getContext2()).getCurrentName();
			DictionaryInfo[] dicts = DictionaryManager.getInstance(getContext2()).getDictionaries();
			String bcp47Id = "";

			for (DictionaryInfo dict : dicts ) {
				if (dict.getKey ().equals (currentName)) {
					bcp47Id = dict.file;
					break;
				}
			}

			if ( TextUtils .isEmpty(language) ) {
				return true;
			}

			return language.equalsIgnoreCase(bcp47Id);
		}

		/**
		 * The size passed to CacheItem is rowBytes times height; for example, a 40x40 bitmap with
		 * 160 row bytes counts as 6400 bytes.
		 */
		private CacheItem getPlaceholder(int res) {
			Bitmap b = BitmapFactory.decodeResource(articleView.getResources(), res);
			return new CacheItem(b, b.getWidth(), b.getHeight(), b.getRowBytes() * b.getHeight(), null);
		}

		/**
		 * Queued by showArticle. onFinish records the title, onProgress the offset, findFont
		 * builds a "not found" page, onRequest shows the document and records history, and
		 * handleError2 shows an error page.
		 */
		class DocumentLoader extends ErrorHandlingCallback {

			String word;
			boolean replaceHistory = false;
			/**
			 * Stays -1 until onProgress runs; buildOpenUrl treats -1 as "no offset".
			 */
			int fragmentOffset = -1;
			
			public DocumentLoader(String string, boolean replaceHistory) {
				super(string);
				this.replaceHistory = replaceHistory;
			}
			
			@Override
			public void onProgress(int pos) {
				fragmentOffset = pos;
			}
			
			/**
			 * Builds a not-found page. The document message is used when onFinish never supplied a
			 * word, and the word message when it did.
			 */
			@Override
			public void findFont(String info)
			{
				if (articleView == null) return;

				MarkupNode doc = buildPage();
				String msg;
				if (word == null)
					msg = articleView.getResources().getString(AppResources.Strings.document_not_found);
				else
					msg = articleView.getResources().getString(AppResources.Strings.word_not_found);

				MarkupNode para = doc.appendNewChild(1);
				// A "%s" in the message is split around the word: the text before it, the word in
				// its own styled node, and the text after it. For example, "No %s found" gives "No
				// ", the word, " found"; i + 2 skips the two placeholder characters.
				int i = msg.indexOf("%s");
				if (i >= 0)
				{
					msg.substring(0, i);
					para.setText(msg.substring(0, i));

					para = doc.appendNewChild(3);
					StyleProps style = new StyleProps();
					style.lineSpacing = 0L;
					style.bitFlags = 2;
					style.flags = 576;
					para.setStyle(style);
					para.appendNewChild(1).setText(word);

					para = doc.appendNewChild(1);
					para.setText(msg.substring(i + 2));
				}
				else
				{
					para.setText(msg);
				}

				showDocument(doc, replaceHistory);
			}

			/**
			 * Called with a loaded document. It updates the title and current URL, then either
			 * revisits the current history entry or records a new one, and finally moves to the
			 * right offset.
			 */
			@Override
			public void onRequest(String query, MarkupNode doc, String requested)
			{
				if (query != null && query.length() > 0)
				{
					DictionaryManager manager = DictionaryManager.getInstance(getContext2());
					String name = null;
					// The dictionary title goes into currentTitle only when more than one
					// dictionary exists; otherwise it becomes null.
					if(manager.getDictionaries().length>1){
						for (DictionaryInfo info : manager.getDictionaries() )
						{
							String id = info.getKey();
							if(id.equals(manager.getCurrentName()))
								name = info.getTitle();
						}
					}

					currentTitle = name;
					currentUrl = query;
				}

				int pos;
				// A request equal to the current history URL, such as going back or restoring, is
				// shown without a new push and scrolled to its saved offset if that is above 0.
				if (requested.equals(getHistoryUrl()))
				{
					showDocument(doc, replaceHistory);
					pos = history.currentScrollPosition();
					if (pos <= 0)
						return;
				}
				else
				{
					// A new article is pushed before it is shown, so the callbacks and the history
					// agree on which entry is current.
					noHistory = false;
					if (callbacks!=null){
						callbacks.findFont(query);
					}
					history.push(requested);
					showDocument(doc, replaceHistory);
					String link = DictUri.parse(requested).getFragment();
					if (link == null)
						return;

					// Looks up the URL's "#fragment" in the new document, first as written and
					// then decoded. An offset of 0 or below leaves the view at the top.
					pos = articleView.getDocView().offsetOfLink(link);
					if (pos < 0)
					{
						try
						{
							link = DictLocationParser.decodeText(link);
							pos = articleView.getDocView().offsetOfLink(link);
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}
					if (pos <= 0)
						return;
					System.out.println("Moving to fragment offset: "+pos);
				}
				articleView.goToPage(pos);
			}

			@Override
			public void handleError2(Throwable e)
			{
				// A download failure shows a page whose link points at the current history URL, so
				// a tap can retry the load. Any other error clears the document. Both then fall
				// through to the base error handling.
				if (articleView != null && WirelessRecordSource.DownloadException.class.isInstance(e))
				{
					MarkupNode doc = buildPage();
					doc.appendNewChild(1);

					MarkupNode span = doc.appendNewChild(12);
					MarkupNode link = span.appendNewChild(7);

					StyleProps props = new StyleProps();
					props.underline = 1;
					props.lineSpacing = 0xFF0000FF;
					props.flags = 8704;
					link.setStyle(props);

					link.setAttribute(1, getHistoryUrl());
					link.appendNewChild(1);

					showDocument(doc, replaceHistory);
				}
				else
				{
					showDocument(null, false);
				}

				super.handleError2(e);
			}
			
			@Override
			protected Context getContext2() {
				return ArticleController.this.getContext2();
			}

			@Override
			public void onFinish(String title) {
				word = title;
			}

			/**
			 * Gives every generated page the same base style on a root node of type 0.
			 */
			MarkupNode buildPage() {
				StyleProps style = new StyleProps();
				style.bold = 12;
				style.italic = 12;
				style.strikeout = 12;
				style.leftMargin = 12;
				style.lineSpacing = 0x808080L;
				style.flags = 514;
				MarkupNode doc = MarkupNode.create(0);
				doc.setStyle(style);
				return doc;
			}

			public int getOffset() {
				return fragmentOffset;
			}
		}

		/**
		 * Loads one image into imageCache and redraws around it. loadPending keeps it the only
		 * image load queued.
		 */
		class ImageLoader extends ErrorHandlingCallback {

			ImageLoader(String id) {
				super(id);
			}

			@Override
			public void createDecoder() {
				loadPending = false;
			}
			
			/**
			 * A decode that runs out of memory shows a warning, releases the view tree and asks
			 * for garbage collection, leaving the cache entry unloaded.
			 */
			@Override
			public void onData(String id, int type, InputStream istr) {
				Bitmap bm = null;
				try {
					bm = BitmapFactory.decodeStream(istr);
					try {
						istr.close();
					} catch (Exception ignore) {
					}
				} catch (OutOfMemoryError e) {
					if(bm!=null)
						bm.recycle();
					Toast.makeText(articleView.getContext(), "Your app is low on virtual memory and might crash. Please restart app.", Toast.LENGTH_LONG).show();
					releaseView(articleView);
					java.lang.System.gc();
					return;
				}

				if (bm == null)
					return;
				// The key is rebuilt as "?" plus the query of the reported id, the same form
				// loadIcon uses for its keys, so the update replaces the placeholder.
				id = "?" + DictUri.parse(id).getQuery();

				imageCache.update(id, bm, bm.getWidth(), bm.getHeight(), bm.getRowBytes() * bm.getHeight());

				// The first visible offset is read before relayout, because the new image size can
				// move text, and then restored.
				int pos = articleView.getDocView().firstVisibleOffset();
				articleView.relayout();
				articleView.goToPage(pos);
			}

			private void releaseView(View v) {
				if (v.getBackground() != null) {
					v.getBackground().setCallback(null);
				}

				if (v instanceof ImageView) {
					((ImageView) v).setImageBitmap(null);
				}

				if (v instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
						releaseView(((ViewGroup) v).getChildAt(i));
					}
					((ViewGroup) v).removeAllViews();
				}
			}

			@Override
			protected Context getContext2() {
				return ArticleController.this.getContext2();
			}
		}
		
		/**
		 * Hands the stream to AudioPlayer; when play returns false, it shows an unsupported-format
		 * dialog.
		 */
		class FileStreamLoader extends ErrorHandlingCallback {
			private ViewLoadingHelper.LoadingCallback callback;

			FileStreamLoader(String id, ViewLoadingHelper.LoadingCallback callback) {
				super(id);
				this.callback = callback;
			}

			@Override
			public void onData(String id, int type, InputStream istr) {
				if(!AudioPlayer.play(getContext2(), type, istr, callback)) {
					String msg = getContext2().getString(AppResources.Strings.msg_unsupported_file_format);
					ErrorDialogs.showErrorDialog(articleView.getContext(), msg , null);
				}
			}

			@Override
			protected Context getContext2() {
				return ArticleController.this.getContext2();
			}
		}

		/**
		 * Starts a non-forced load for the id, then returns whatever the cache holds: a loaded
		 * image, an unloaded placeholder item, or null for ids loadIcon does not know.
		 */
		@Override
		public FontMetrics findFont(String word) {
			loadIcon(word, false);
			return imageCache.get(word);
		}

		public String getCurrentUrl() {
			return currentUrl;
		}
		
		/**
		 * Walks the document with getNextNode and returns the full link of the first type-7 node
		 * that matches the language and whose query contains a bare "data" token, ignoring case.
		 * For example, "x?data&id=5" matches, but "x?data=1" does not because its token is
		 * "data=1".
		 */
		public String findDataUrl(MarkupNode doc) {
			String url = null;
			for (MarkupNode node = doc; node != null; node = node.getNextNode()) {
				if (node.getNodeType() != 7)  {
					continue;
				}

				boolean match=matchesLanguage ( node );
				url = node.getAttribute(1);

				if (url == null || !match) {
					continue;
				}

				int pos = url.indexOf("?");

				if (pos < 0) {
					continue;
				}

				url = url.substring(pos + 1);
				StringTokenizer parser = new StringTokenizer(url, "&");
				String first_token = "data";
				while (parser.hasMoreTokens()) {
					String token = parser.nextToken();
					if (first_token.equalsIgnoreCase(token)) {
						return node.getAttribute(1);
					}
				}
			}

			return null;
		}

		/**
		 * metrics must be a CacheItem from this cache. Drawing an unloaded named item forces its
		 * load, and nothing is drawn until a bitmap exists.
		 */
		@Override
		public void draw(Canvas canvas, Paint paint, int x, int y, FontMetrics metrics) {
			CacheItem item = (CacheItem) metrics;
			if (!item.isLoaded() && item.getName() != null) {
				loadIcon("?" + item.getName(), true);
			}

			Bitmap bitmap = (Bitmap) item.getObject();
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, x, y, paint);
			}
		}

		/**
		 * The scroll offset is saved first so it goes into the Bundle. Forward entries are
		 * dropped, so only the path up to the current entry is restored.
		 */
		public void saveState(Bundle b) {
			saveScrollPosition();

			history.truncateForward();

			b.putInt("history-size", history.size());

			for (int i = 0; i < history.size(); i++) {
				b.putString("article-url" + i, history.getUrl(i));
				b.putInt("article-offset" + i, history.getScrollPosition(i));
			}
		}

		/**
		 * Drawing mode is switched off while a dictionary update is available. A null doc clears
		 * the view.
		 */
		void showDocument(MarkupNode doc, boolean replaceHistory) {
			articleView.setDrawMode(!DictionaryManager.getInstance(articleView.getContext()).isUpdateAvailable());
			articleView.setDocument(doc);
		}

		public void setCallbacks(ArticleCallbacks callbacks) { this.callbacks = callbacks; }

		/**
		 * Handles a word link by building "<dictionary>?<location>" and replacing the current
		 * article. A known dictionary that fails the paid-mode check asks the callbacks for the
		 * premium dialog instead.
		 */
		@Override
		public void onLink(String word, String dictName) {
			articleView.clearSelection();
			saveScrollPosition();
			String dictionaryName = null;
			if(dictName != null) {
				DictionaryManager man = DictionaryManager.getInstance(articleView.getContext());
				DictionaryInfo info = man.getDictionary((String) null, dictName);
				if (info != null) {
					dictionaryName = info.getKey();
					if(info.isEnabled() && man.isPaidMode() && (!MSDictApp.isPremiumUser(getContext2()) || !MSDictApp.isSubscribedUser(getContext2()))) {
						if(callbacks != null)
							callbacks.createDecoder();
						return ;
					}
				}
			}
			else dictionaryName = DictionaryManager.getInstance(articleView.getContext()).getCurrentName();

			DictLocationWriter writer = new DictLocationWriter();
			writer.setText(word);
			writer.setMethod((byte) 2);
			String url = "?" + writer.toString();

			if (dictionaryName != null)
				url = dictionaryName + url;

			openUrl(url);
		}

		/**
		 * Same routing as the fragment's version, except that in-page jumps do not scroll a
		 * ScrollView and ordinary links open directly in this view.
		 */
		@Override
		public void onLinkDetail(String link, String dictionaryId, ViewLoadingHelper.LoadingCallback callback) {
			articleView.clearSelection();
			saveScrollPosition();

			DictUri parent = null;
			if(getHistoryUrl() != null)
				parent = DictUri.parse(getHistoryUrl());
			
			DictUri url = DictUri.parse(parent, link);
			if((url.getScheme() == null ) || url.getScheme().equalsIgnoreCase("msdict")) {
				if(matchesSection(parent, url)) {
					if(url.getFragment() != null) {
						link = link.substring(link.indexOf('#'), link.length());
					} else{
						link = "#";
					}
				}

				DictionaryManager man = DictionaryManager.getInstance(articleView.getContext());
				ErrorHandlingCallback callback2 = null;
				// Jumps within the loaded document use the anchor offset, retrying with the
				// decoded anchor, and return when it is not found.
				if (link.startsWith("#")) {
					link = link.substring(1);
					int pos = articleView.getDocView().offsetOfLink(link);
					if (pos < 0) {
						try {
							link = DictLocationParser.decodeText(link);
							pos = articleView.getDocView().offsetOfLink(link);
						} catch (Exception ignore) {
						}
					}

					if(pos < 0) return;
					int prevPosition = articleView.getCurrentPage();

					articleView.goToPage(pos);

					// As in the fragment's version, only a jump that changes the page adds a
					// history entry.
					if (articleView.getCurrentPage() != prevPosition) {
						if(getHistoryUrl() != null) {
							history.push(url.toString());
						}
					}

				} else {
					if(DictLocation.isAudio(link)) {
						man.dequeueTask(currentLoader);
						callback2 = new ErrorHandlingCallback(url.toString()) {
							@Override
							protected Context getContext2() {
								return ArticleController.this.getContext2();
							}
						};
					} else if (DictLocation.isData(link)) {
						AnalyticsLogger.logEvent2(getContext2(), "Article_Audio", "From_Article");
						final boolean isUnlimitedUser = MSDictApp.isRegisteredUser(articleView.getContext());
						boolean isSubscribed = MSDictApp.isSubscribedUser(articleView.getContext());

						if (man.isPaidMode() && !isUnlimitedUser & !isSubscribed) {
							if(articleView.getContext() instanceof MainActivity)
								((MainActivity)articleView.getContext()).showPremiumDialog("Article_Audio");
							return;
						}
                    man.dequeueTask(currentLoader);
                    callback2 = new FileStreamLoader(url.toString(), callback);
                } else {
						openUrl(url.toString());
						return;
					}
					// Becomes the loader that the next showArticle or audio or data request
					// dequeues.
					currentLoader = callback2;
					man.enqueueTask(currentLoader);
				}
				
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
				try {
					articleView.getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Cancels the previous loader, clears the current URL and the view, and starts a new image
		 * cache before queuing the DocumentLoader. restorePosition is passed to the loader's
		 * replaceHistory argument.
		 */
		protected void showArticle(String url, boolean saveCurrent, boolean restorePosition) {
			if (saveCurrent) {
				saveScrollPosition();
			}

			DictionaryManager man = DictionaryManager.getInstance(articleView.getContext());
			man.dequeueTask(currentLoader);

			// Cleared so hasArticle and the menus treat the article as absent until the new one
			// reports in.
			currentUrl = null;
			currentLoader = new DocumentLoader(url, restorePosition);
			articleView.clearDocument();
			initCache();
			man.enqueueTask(currentLoader);	
		}
		
		/**
		 * Does nothing for an id that is already loaded. "?" ids that parse to type 2 get a
		 * placeholder entry and, when no other image is loading, an ImageLoader. Other ids load
		 * one of the built-in drawables.
		 */
		void loadIcon(String id, boolean force) {	
			if (imageCache.containsKey(id)) {
				CacheItem item = (CacheItem) imageCache.get(id);
				if (item != null && item.isLoaded()) {
					return;
				}
			}

			if (id.length() > 1 && id.charAt(0) == '?') {
				DictLocationParser parser = new DictLocationParser();
				if (parser.parseFields(id.substring(1))) {
					if (parser.getType() == 2) {
						ensureMissingImage();

						if (imageCache.get(id) == null) {
							CacheItem item = new CacheItem(id.substring(1));
							imageCache.put(id, item);
						}

						// An image is loaded when forced by draw or while the cache still has
						// room. So once the cache is full, only images that are actually drawn get
						// loaded.
						force |= !imageCache.isFull();
						if (!loadPending && force) {
							loadPending = true;
							DictionaryManager.getInstance(articleView.getContext()).enqueueTask(new ImageLoader(id));
						}
					}
				}
				return;
			}

			// These fixed ids map to bundled drawables that are decoded at once and stored as
			// loaded items; unlisted ids store nothing.
			if (id.equals("A")) {
				CacheItem item = getPlaceholder(AppResources.DrawableResources.a);
				imageCache.put(id, item);
			} else if (id.equals("E")) {
				CacheItem item = getPlaceholder(AppResources.DrawableResources.e);
				imageCache.put(id, item);
			} else if (id.equals("I")) {
				CacheItem item = getPlaceholder(AppResources.DrawableResources.i);
				imageCache.put(id, item);
			} else if (id.equals("AUK")) {
				CacheItem item = getPlaceholder(AppResources.DrawableResources.auk);
				imageCache.put(id, item);
			} else if (id.equals("AUS")) {
				CacheItem item = getPlaceholder(AppResources.DrawableResources.aus);
				imageCache.put(id, item);
			} else if (id.equals("Play")){
				CacheItem item = getPlaceholder(AppResources.DrawableResources.dict_icons_66);
				imageCache.put(id, item);
			} 
		}

		/**
		 * The shared missing-image bitmap is decoded once, the first time an image placeholder is
		 * needed.
		 */
		private void ensureMissingImage() {
			if (CacheItem.getShared() == null) {
				Bitmap bitmap = BitmapFactory.decodeResource(articleView.getResources(), AppResources.DrawableResources.missing_image);
				CacheItem.setShared(bitmap, bitmap.getWidth(), bitmap.getHeight());
			}
		}

		/**
		 * Fields the link does not specify count as matching, and those it does specify must equal
		 * the current ones, ignoring case. So a link with only "#b" matches any current URL, while
		 * a null current URL never matches.
		 */
		boolean matchesSection(DictUri current, DictUri link) {
			if(current == null) return false;

			if(link.getScheme() != null) {
				if(!link.getScheme().equalsIgnoreCase(current.getScheme()))
					return false;
			}

			if(link.getPath() != null) {
				if(!link.getPath().equalsIgnoreCase(current.getPath()))
					return false;
			}

			if(link.getQuery() != null) {
				if(!link.getQuery().equalsIgnoreCase(current.getQuery()))
					return false;
			}

			return true;
		}

		public Context getContext2()
		{
			return articleView.getContext();
		}

		public void onFinish(String url) {
			currentUrl = url;
		}

		/**
		 * When no dictionary is downloaded and AdEligibility says no, a normal open only runs the
		 * network and storage check; restoring a position bypasses this check.
		 */
		public void openArticle(String url, boolean restorePosition) {
			if (!MainActivity.isDictionaryDownloaded(articleView.getContext())&& !AdEligibility.isEligible(articleView.getContext())  && !restorePosition) {
				ErrorDialogs.checkNetworkAndStorage(articleView.getContext(), (DialogInterface.OnClickListener) null);
				return;
			}

			// Marks the coming load as unrecorded, so its onRequest pushes a new history entry.
			noHistory = true;
			showArticle(url, true, restorePosition);
		}

		boolean isSameLink(String url1, String url2) {
			DictUri u1 = DictUri.parse(url1);
			DictUri u2 = DictUri.parse(u1, url2);
			return matchesSection(u1, u2);
		}

		/**
		 * The budget is eight bytes per screen pixel; a 1080x1920 screen gives 1080 * 1920 * 8 =
		 * 16,588,800 bytes.
		 */
		void initCache(){
			DisplayMetrics dm = articleView.getResources().getDisplayMetrics();
			int maxImageCacheMemory = ((int)(dm.heightPixels * dm.widthPixels * 8));
			imageCache = new MemoryCache(maxImageCacheMemory);
		}
		
		
		/**
		 * Always a normal open with no position restore, so it is subject to the download check in
		 * openArticle.
		 */
		public void openUrl(String link) {
			openArticle(link, false);
		}

		/**
		 * Reports the DocumentLoader's last progress offset, or -1 while the current loader is an
		 * audio or data task or there is none.
		 */
		public int getOffset() {
			if(currentLoader instanceof DocumentLoader) {
				return ((DocumentLoader)currentLoader).getOffset();
			}
			return -1;
		}

		/**
		 * Writes the view's first visible offset into the current history entry; it does nothing
		 * with empty history or after the view is gone.
		 */
		void saveScrollPosition() {
			if (history.size() > 0 && articleView != null) {
				history.setScrollPosition(articleView.getDocView().firstVisibleOffset());
			}
		}


		/**
		 * Null while the article being loaded is not recorded yet, which also makes link
		 * resolution in onLinkDetail use no parent.
		 */
		String getHistoryUrl() {
			if (noHistory) {
				return null;
			} else {
				return history.currentUrl();
			}
		}

		/**
		 * While a new article is unrecorded, any history at all counts as somewhere to return to.
		 */
		public boolean canGoBack() {
			if (noHistory) {
				return history.size() > 0;
			} else {
				return history.canGoBack();
			}
		}

		/**
		 * With recorded history, it saves the offset and steps back one entry. With an unrecorded
		 * article, it returns to the last recorded entry without stepping.
		 */
		public void goBackInHistory() {
			if (!noHistory) {
				saveScrollPosition();
				
				if (!history.canGoBack()) {
					return;
				}
				
				// If the previous entry is the same article, the step only scrolls to its saved
				// offset and does not reload.
				String url = history.currentUrl();
				history.goBack();

				// same article: only scroll to the stored position
				if (isSameLink(url, history.currentUrl())) {
					articleView.goToPage(history.currentScrollPosition());
					return;
				}
			} else 
			{
				if (history.size() == 0) {
					return;
				}
			}
			
			// Reloads the entry now current; DocumentLoader sees it equals the history URL and
			// restores the offset without pushing.
			noHistory = false;
			showArticle(history.currentUrl(), false, false);
		}
	}

	/**
	 * Posted by refreshListener; pendingRefresh is cleared first so a later change can post again.
	 */
	private class OptionsMenuRefresher implements Runnable {

		@Override
		public void run() {
			pendingRefresh = null;
            if (getActivity()==null)
                return;
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Runs a word lookup queued by openRelatedWord and passes the result to MainActivity instead
	 * of showing it here. anchor holds the dictionary name.
	 */
	private class WordLoadCallback extends ErrorHandlingCallback {
		private String anchor;
		private String loadedTitle;
		private int fragmentIndex;
		private boolean linkNavigation = false;

		private WordLoadCallback(String url, String anchor) {
			super(url);
			this.anchor = anchor;
		}

		@Override
		public void onProgress(int pos) {
			fragmentIndex = pos;
		}

		/**
		 * Chooses direct navigation when exactly one of the two counts is 1 and the other is 0:
		 * (1, 0) and (0, 1) give true, while (2, 0) or (1, 1) give false.
		 */
		@Override
		public void onBytes(long totalTexts, long documentReaders) {
			linkNavigation = (totalTexts == 1 && documentReaders == 0) || (totalTexts == 0 && documentReaders == 1);
		}

		@Override
		public void findFont(String info) {
			if(progressListener!=null){
				progressListener.onLoadEnd();
			}
			if(getActivity() instanceof MainActivity) {
				((MainActivity)getActivity()).showSingleWordResult(info);
			}
		}

		/**
		 * After base handling, it ends progress and shows either the entry at the reported index
		 * in the anchor dictionary or a single-word result for the requested URL.
		 */
		@Override
		public void onRequest(String query, MarkupNode doc, String requested) {
			super.onRequest(query, doc, requested);
			if(progressListener!=null){
				progressListener.onLoadEnd();
			}
			if(getActivity() instanceof MainActivity) {
				if (linkNavigation)
					((MainActivity) getActivity()).showWordAt(fragmentIndex, anchor);
				else
					((MainActivity) getActivity()).showSingleWordResult(requested);
			}

		}

		/**
		 * Only ends progress; the base error handling is not called here.
		 */
		@Override
		public void handleError2(Throwable error) {
			if(progressListener!=null){
				progressListener.onLoadEnd();
			}
		}

		/**
		 * Returns the host activity, which is null once the fragment is detached.
		 */
		@Override
		protected Context getContext2() {
			return getActivity();
		}

		@Override
		public void onFinish(String title) {
			loadedTitle = title;
		}

	}
}
