/*
 * Renders dictionary articles into bitmaps wrapped in RemoteViews and delivers them to three kinds
 * of consumer. These are the FeaturedWordsWidget home screen widget, apps that start the service
 * with ACTION_SEARCH and a result PendingIntent, and clients bound through a Messenger. Every
 * request becomes an ErrorHandlingCallback subclass queued on the shared DictionaryManager. When
 * the article document arrives, onRequest draws it with renderArticle and hands the views to
 * updateWidget, PendingIntent.send or a Messenger reply. Preview sizes are converted from dp to
 * pixels in onCreate and copied into each callback when it is built.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.layout.MarkupNode;
import com.fenlerel.layout.Point2;
import com.fenlerel.layout.Rect2;
import com.fenlerel.layout.TextEditor;
import com.fenlerel.msdict.locate.DictLocationWriter;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;
import com.fenlerel.msdict.viewer.f.DailyArticle;
import com.fenlerel.msdict.viewer.views.CanvasTextPainter;

public class ArticlePreviewService extends Service
{
    static boolean enabled = true;

    /**
     * These hold dp values until onCreate converts them in place to pixels; every callback built
     * afterwards reads the pixel values.
     */
    int previewWidth = 320;
    int previewHeight = 120;

    Messenger messenger;

    @Override
    public void onCreate()
    {
        super.onCreate();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The conversion uses the display density, so at density 2.0 the defaults become 640 by
        // 240 pixels; the int cast drops any fraction.
        previewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                       previewWidth,
                                                       metrics);
        previewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                        previewHeight,
                                                        metrics);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        messenger = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // The recognized actions return without stopping the service; the RandomWordCallback or
        // SearchResultCallback they enqueue calls stopSelf(startId) from createDecoder. Any other
        // action stops this start id at once.
        if (intent.getAction().equals("com.fenlerel.msdict.WORD_OF_THE_DAY"))
        {
            // The word of the day button was clicked

            showWordOfTheDay(startId);
            return START_NOT_STICKY;
        }
        else if (intent.getAction().equals("com.fenlerel.msdict.RANDOM_WORD"))
        {
            // The random word button was clicked

            showRandomWord(startId);
            return START_NOT_STICKY;
        }
        else if (intent.getAction().equals(Intent.ACTION_SEARCH))
        {
            // Another app requested a preview

            Bundle b = intent.getExtras();

            String querryWord = b.getString(SearchManager.QUERY);
            String dictionaryName = b.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");

            // Text colour falls back to magenta when the caller sends none. PreviewRenderView uses
            // the same tint for both text and links.
            int tintColor = b.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);

            DictLocationWriter writer = new DictLocationWriter();
            writer.setMethod((byte) 2);
            writer.setText(querryWord);
            String searchText = writer.toString();
            // With the dictionary id 'en' this becomes 'en?' followed by the writer's encoded
            // location for the word.
            String query = dictionaryName + "?" + searchText;

            PendingIntent pendingIntent = b.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT");
            String remoteViewsKey = b.getString("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY");

            // The caller may choose the extra name the views come back under; otherwise the fixed
            // ROMOTE_VIEWS key, spelled exactly as written, is used.
            if (remoteViewsKey == null) {
                remoteViewsKey = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";
            }

            // This optional bundle is echoed back: SearchResultCallback.sendViews copies its
            // extras into the fill-in intent next to the views.
            Bundle resultBundle = b.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_BUNDLE");

            SearchResultCallback callback = new SearchResultCallback(startId, pendingIntent,
                    remoteViewsKey, resultBundle, query, tintColor);
            // enqueueTask queues the lookup; the outcome comes back through the callback's
            // overrides, not through a return value.
            DictionaryManager.getInstance(this).enqueueTask(callback);

            return START_NOT_STICKY;
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The Messenger is created lazily on the first bind and reused, so every bound client
        // talks to the same RequestHandler.
        if (messenger == null)
        {
            messenger = new Messenger(new RequestHandler());
        }

        return messenger.getBinder();
    }

    private void showWordOfTheDay(final int startId)
    {
        DailyArticle.showDailyArticle(new DailyArticle.ArticleCallback()
                                      {
                                          @Override
                                          public void onArticleReady(String textLocation)
                                          {
                                              // An empty or null article location shows the error
                                              // message in the widget instead of queuing a lookup.
                                              if (TextUtils.isEmpty(textLocation))
                                              {
                                                  showErrorView();
                                              }
                                              else
                                              {
                                                  RandomWordCallback c = new RandomWordCallback(startId,
                                                                                                textLocation);
                                                  DictionaryManager.getInstance(ArticlePreviewService.this).enqueueTask(c);
                                              }
                                          }
                                      },
                                      ArticlePreviewService.this);
    }

    private void showRandomWord(final int startId)
    {
        // The location from showDailyArticleWithFlag is queued directly, with false passed as the
        // flag argument.
        DailyArticle.showDailyArticleWithFlag(new DailyArticle.ArticleCallback()
                                              {

                                                  @Override
                                                  public void onArticleReady(String textLocation)
                                                  {
                                                      RandomWordCallback c = new RandomWordCallback(startId,
                                                                                                    textLocation);
                                                      DictionaryManager.getInstance(ArticlePreviewService.this).enqueueTask(c);

                                                  }
                                              },
                                              ArticlePreviewService.this, false);
    }


    /**
     * Created in onBind, so it handles client messages on the main thread's looper.
     */
    class RequestHandler extends Handler
    {

        @Override
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                // Only what == 0 is a preview request. Its data bundle holds the query extras, and
                // replyTo is the Messenger that receives the views.
                case 0:
                    handleRequest(message.getData(), message.replyTo);
                    break;
                default:
                    super.handleMessage(message);
            }
        }

        void handleRequest(Bundle extras, Messenger client)
        {
            String dictionaryName = extras.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
            String querryWord = extras.getString(SearchManager.QUERY);
            DictLocationWriter writer = new DictLocationWriter();
            writer.setText(querryWord);
            writer.setMethod((byte) 2);
            // Keys are matched exactly as written, including PREFERRED_HEGHT. Missing sizes fall
            // back to the service's pixel defaults, so sizes sent by a client are taken as pixels,
            // not dp.
            int pHeight = extras.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_HEGHT", previewHeight);
            int pWidth = extras.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_WIDTH", previewWidth);
            int tintColor = extras.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);

            // querryWord is reused here to hold the full '<dictionary id>?<location>' query.
            querryWord = dictionaryName + "?" + writer.toString();
            MessengerCallback mcb = new MessengerCallback(client, querryWord);
            mcb.setPreviewHeight(pHeight);
            mcb.setPreviewWidth(pWidth);
            mcb.setTextColor(tintColor);

            DictionaryManager.getInstance(ArticlePreviewService.this).enqueueTask(mcb);
        }
    }

    /**
     * Article view that draws in a single tint color on a transparent background.
     */
    static class PreviewRenderView extends CanvasTextPainter
    {
        /**
         * Text and links both take tintColor over a transparent background, so only the tint shows
         * on top of whatever the client draws behind the image.
         */
        public PreviewRenderView(Context context, int tintColor)
        {
            super(context);
            textColor = tintColor;
            linkColor = tintColor;
            backgroundColor = Color.TRANSPARENT;
        }

        /**
         * This override and the three below are no-ops, so rendering into an off-screen bitmap
         * never tries to scroll or highlight.
         */
        @Override
        public void scrollToOffset(long offset)
        {
            // Intentionally empty
        }

        @Override
        public void highlightOffset(long offset)
        {
            // Intentionally empty
        }

        @Override
        public void scrollToAndHighlight(long offset)
        {
            // Intentionally empty
        }

        @Override
        public void restartScroller()
        {
            // Intentionally empty
        }
    }

    /**
     * Renders an article into the home screen widget.
     */
    class RandomWordCallback extends ErrorHandlingCallback
    {
        /**
         * The start id from onStartCommand, so that only this start request is stopped.
         */
        int startId;

        RandomWordCallback(int startId, String query)
        {
            super(query);
            this.startId = startId;
        }

        @Override
        public void createDecoder()
        {
            // Per the Service rules, stopSelf(startId) stops the service only if startId is still
            // the most recent start id.
            super.createDecoder();
            stopSelf(startId);
        }

        @Override
        protected Context getContext2()
        {
            return ArticlePreviewService.this;
        }

        @Override
        public void handleError2(Throwable t)
        {
            showErrorView();
        }

        @Override
        public void onAbort()
        {
            // While the article is loading, the widget shows the loading label with the image
            // hidden. Its content tap opens MainActivity with no query.
            super.onAbort();

            RemoteViews views = new RemoteViews(getPackageName(),
                                                AppResources.Layouts.app_widget);

            views.setViewVisibility(AppResources.ViewIds.text, View.VISIBLE);
            views.setViewVisibility(AppResources.ViewIds.image, View.GONE);

            views.setTextViewText(AppResources.ViewIds.text,
                                  getResources().getString(AppResources.Strings.label_loading));

            updateWidget(views, null);

        }

        @Override
        public void onRequest(String query, MarkupNode document, String buildQuery)
        {
            RemoteViews views = new RemoteViews(getPackageName(),
                                                AppResources.Layouts.app_widget);

            Context context = ArticlePreviewService.this;
            // A plain CanvasTextPainter keeps its default colours, unlike the tinted
            // PreviewRenderView used for previews sent to other apps.
            CanvasTextPainter articleView = new CanvasTextPainter(context);

            Bitmap bitmap = renderArticle(articleView,
                                          document,
                                          previewWidth,
                                          previewHeight);
            views.setViewVisibility(AppResources.ViewIds.text, View.GONE);
            views.setViewVisibility(AppResources.ViewIds.image, View.VISIBLE);
            views.setImageViewBitmap(AppResources.ViewIds.image, bitmap);

            // buildQuery becomes the data URI of the content tap, so tapping the widget opens this
            // article in MainActivity.
            updateWidget(views, buildQuery);
        }
    }

    /**
     * Draws the document into a new width by height bitmap and returns it. TextEditor lays out the
     * text in rectangle r, using the app's dark-theme flag and a zoom equal to the width. When the
     * content is taller than the bitmap, r is cut to end at the y position of the last visible
     * offset, so drawing stops there while the bitmap keeps its full height.
     */
    Bitmap renderArticle(CanvasTextPainter articleView,
                         MarkupNode document,
                         int width,
                         int height)
    {
        Bitmap bitmap;
        // ARGB_4444 keeps an alpha channel, which the transparent preview background needs, at two
        // bytes per pixel; 640 by 240 pixels takes 307,200 bytes.
        bitmap = Bitmap.createBitmap(width,
                                     height,
                                     Bitmap.Config.ARGB_4444);
        Rect2 r = new Rect2(0, 0, width, height);
        TextEditor te = new TextEditor(articleView,
                                       r,
                                       null,
                                       BaseThemedActivity.isDarkTheme(getApplication()));
        te.setZoom(width);
        te.setDocument(document);

        // adjust the height
        if (te.contentHeight() > height)
        {
            Point2 pt = te.getPointAt(te.lastVisibleOffset());
            r.setSize(r.width(), pt.y);
        }

        // The painter must receive the canvas before updateViewport, which performs the drawing
        // into the bitmap.
        Canvas canvas = new Canvas(bitmap);
        articleView.setCanvas(canvas);
        te.updateViewport(r);
        return bitmap;
    }

    /**
     * Returns a tap action that opens MainActivity with ACTION_VIEW, carrying query as the data
     * URI when it is non-null. These PendingIntents all use request code 0, but intents that
     * differ in data are not equal, so each distinct query gets its own PendingIntent.
     */
    PendingIntent createContentIntent(String query)
    {
        Intent i = null;
        if (query != null)
        {
            i = new Intent(Intent.ACTION_VIEW,
                           Uri.parse(query),
                           getApplicationContext(),
                           MainActivity.class);
        }
        else
            i = new Intent(Intent.ACTION_VIEW,
                           null,
                           getApplicationContext(),
                           MainActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Runs the activity as a separate task
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                                                     0,
                                                     i,
                                                     PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }

    /**
     * Sets all four click targets every time, because updateAppWidget with a ComponentName
     * replaces the whole view set of every FeaturedWordsWidget instance. The random_word and
     * word_of_the_day targets come back into this service's onStartCommand, and the search target
     * opens MainActivity with the LOCATE action.
     */
    void updateWidget(RemoteViews views, String query)
    {
        // Add the intent
        Intent intent = new Intent("com.fenlerel.msdict.RANDOM_WORD",
                                   null,
                                   getApplicationContext(),
                                   ArticlePreviewService.class);

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(),
                                                               0,
                                                               intent,
                                                               PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(AppResources.ViewIds.random_word, pendingIntent);

        // Add the intent
        intent = new Intent("com.fenlerel.msdict.intent.action.LOCATE",
                            null,
                            getApplicationContext(),
                            MainActivity.class);

        pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                                                  0,
                                                  intent,
                                                  PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(AppResources.ViewIds.search, pendingIntent);

        // Add the intent
        intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY",
                            null,
                            getApplicationContext(),
                            ArticlePreviewService.class);

        pendingIntent = PendingIntent.getService(getApplicationContext(),
                                                 0,
                                                 intent,
                                                 PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(AppResources.ViewIds.word_of_the_day, pendingIntent);

        // Add the intent
        views.setOnClickPendingIntent(AppResources.ViewIds.content, createContentIntent(query));

        ComponentName cm = new ComponentName(getApplicationContext(),
                                             FeaturedWordsWidget.class);

        AppWidgetManager am = AppWidgetManager.getInstance(getApplicationContext());
        am.updateAppWidget(cm, views);
    }

    /**
     * Builds the widget's error state: the text view shows the preview-error label, the image is
     * hidden, and the content tap opens MainActivity with no query.
     */
    private void showErrorView()
    {
        RemoteViews views = new RemoteViews(getPackageName(),
                                            AppResources.Layouts.app_widget);

        views.setViewVisibility(AppResources.ViewIds.text, View.VISIBLE);
        views.setViewVisibility(AppResources.ViewIds.image, View.GONE);

        views.setTextViewText(AppResources.ViewIds.text,
                              getResources().getString(AppResources.Strings.label_preview_error));

        updateWidget(views, null);
    }

    /**
     * Answers one Messenger preview request by sending back article_preview RemoteViews: the
     * rendered article, a not-found text or an error text. sendViews then asks the service to
     * stop. Size and colour start from the service's pixel defaults and magenta, and handleRequest
     * overwrites them through the setters before enqueuing.
     */
    class MessengerCallback extends ErrorHandlingCallback
    {
        /**
         * Set by onFinish and shown in quotes by findFont.
         */
        String query;
        Messenger replyTo;
        int previewWidth = ArticlePreviewService.this.previewWidth;
        int previewHeight = ArticlePreviewService.this.previewHeight;
        int textColor = Color.MAGENTA;

        MessengerCallback(Messenger replyTo, String dbQuery)
        {
            super(dbQuery);
            this.replyTo = replyTo;
        }

        @Override
        protected Context getContext2()
        {
            return ArticlePreviewService.this;
        }

        @Override
        public void handleError2(Throwable t)
        {
            RemoteViews views = new RemoteViews(getPackageName(),
                                                AppResources.Layouts.article_preview);
            views.setViewVisibility(AppResources.ViewIds.text, View.VISIBLE);
            views.setViewVisibility(AppResources.ViewIds.image, View.GONE);
            views.setTextColor(AppResources.ViewIds.text, textColor);
            String text = getResources().getString(AppResources.Strings.label_preview_error);
            views.setTextViewText(AppResources.ViewIds.text,
                                  text);

            sendViews(views);
        }

        @Override
        public void findFont(String query)
        {
            RemoteViews views = new RemoteViews(getPackageName(),
                                                AppResources.Layouts.article_preview);
            views.setViewVisibility(AppResources.ViewIds.text, View.VISIBLE);
            views.setViewVisibility(AppResources.ViewIds.image, View.GONE);
            views.setTextColor(AppResources.ViewIds.text, textColor);
            String text = getResources().getString(AppResources.Strings.word_not_found,
                                                   "\"" + this.query + "\"");
            views.setTextViewText(AppResources.ViewIds.text,
                                  text);

            sendViews(views);
        }

        @Override
        public void onRequest(String query, MarkupNode document, String buildQuery)
        {
            RemoteViews views = new RemoteViews(getPackageName(),
                                                AppResources.Layouts.article_preview);

            views.setViewVisibility(AppResources.ViewIds.text, View.GONE);
            views.setViewVisibility(AppResources.ViewIds.image, View.VISIBLE);

            // Draw the article in the requested text color
            CanvasTextPainter articleView = new PreviewRenderView(ArticlePreviewService.this, textColor);

            // Uses the size requested by the client, so this bitmap can differ in size from the
            // widget preview.
            Bitmap bitmap = renderArticle(articleView, document, previewWidth, previewHeight);

            views.setImageViewBitmap(AppResources.ViewIds.image, bitmap);

            // Tapping the preview opens MainActivity on this article's buildQuery.
            views.setOnClickPendingIntent(AppResources.ViewIds.article_preview, createContentIntent(buildQuery));

            sendViews(views);
        }

        public void setPreviewWidth(int previewWidth)
        {
            this.previewWidth = previewWidth;
        }

        public void setPreviewHeight(int previewHeight)
        {
            this.previewHeight = previewHeight;
        }

        public void setTextColor(int textColor)
        {
            this.textColor = textColor;
        }

        /**
         * The views always go back under the fixed ROMOTE_VIEWS key. A RemoteException, such as
         * one from a client that has gone away, is only logged. stopSelf() without a start id then
         * stops the service no matter which start requests are still pending.
         */
        void sendViews(RemoteViews views)
        {
            Message msg = Message.obtain();

            Bundle extras = new Bundle();
            extras.putParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS", views);

            msg.setData(extras);

            try
            {
                replyTo.send(msg);
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }

            stopSelf();
        }

        @Override
        public void onFinish(String query)
        {
            this.query = query;
        }
    }

    /**
     * Serves one ACTION_SEARCH start request. Its result goes back through the caller's
     * PendingIntent instead of a Messenger. The service is stopped by start id from createDecoder,
     * not after sending.
     */
    class SearchResultCallback extends ErrorHandlingCallback
    {
        boolean hasResult = false;

        /**
         * Copied from the service's pixel sizes when the callback is built; nothing in this class
         * changes them afterwards.
         */
        int width = previewWidth;

        int height = previewHeight;

        int textColor;

        String query;

        PendingIntent pendingIntent;

        Bundle resultBundle;

        final String resultKey;

        int startId;

        SearchResultCallback(int startId, PendingIntent pendingIntent, String resultKey, Bundle resultBundle, String query, int tintColor)
        {
            super(query);
            this.startId = startId;
            this.pendingIntent = pendingIntent;
            this.resultKey = resultKey;
            this.resultBundle = resultBundle;
            this.textColor = tintColor;
        }

        @Override
        public void createDecoder()
        {
            super.createDecoder();
            stopSelf(startId);
        }

        @Override
        protected Context getContext2()
        {
            return ArticlePreviewService.this;
        }

        @Override
        public void onFinish(String query)
        {
            this.query = query;
        }

        @Override
        public void handleError2(Throwable t)
        {
            RemoteViews views = new RemoteViews(getPackageName(),
                                                AppResources.Layouts.article_preview);
            views.setViewVisibility(AppResources.ViewIds.text, View.VISIBLE);
            views.setViewVisibility(AppResources.ViewIds.image, View.GONE);
            views.setTextColor(AppResources.ViewIds.text, textColor);
            String text = getResources().getString(AppResources.Strings.label_preview_error);
            views.setTextViewText(AppResources.ViewIds.text,
                                  text);

            sendViews(views);
        }

        @Override
        public void findFont(String query)
        {
            RemoteViews views = new RemoteViews(getPackageName(),
                                                AppResources.Layouts.article_preview);
            views.setViewVisibility(AppResources.ViewIds.text, View.VISIBLE);
            views.setViewVisibility(AppResources.ViewIds.image, View.GONE);
            views.setTextColor(AppResources.ViewIds.text, textColor);
            // As in MessengerCallback, the quoted word comes from the query stored by onFinish.
            String text = getResources().getString(AppResources.Strings.word_not_found,
                                                   "\"" + this.query + "\"");
            views.setTextViewText(AppResources.ViewIds.text,
                                  text);

            sendViews(views);
        }

        @Override
        public void onRequest(String query, MarkupNode document, String buildQuery)
        {
            RemoteViews views = new RemoteViews(getPackageName(),
                                                AppResources.Layouts.article_preview);

            views.setViewVisibility(AppResources.ViewIds.text, View.GONE);
            views.setViewVisibility(AppResources.ViewIds.image, View.VISIBLE);

            // Draw the article in the requested text color
            CanvasTextPainter articleView = new PreviewRenderView(ArticlePreviewService.this, textColor);

            Bitmap bitmap = renderArticle(articleView, document, width, height);

            views.setImageViewBitmap(AppResources.ViewIds.image, bitmap);

            views.setOnClickPendingIntent(AppResources.ViewIds.article_preview, createContentIntent(buildQuery));

            sendViews(views);
        }

        void sendViews(RemoteViews views)
        {
            try
            {
                // The fill-in intent carries the caller's resultBundle extras plus the views under
                // resultKey. It is passed to send together with result code 0.
                Intent fillInIntent = new Intent();
                if (resultBundle != null)
                {
                    fillInIntent.putExtras(resultBundle);
                }
                fillInIntent.putExtra(resultKey, views);
                pendingIntent.send(ArticlePreviewService.this, 0, fillInIntent);
            }
            catch (PendingIntent.CanceledException e)
            {
                // If the caller's PendingIntent has been cancelled, the views are dropped and only
                // the stack trace is printed.
                e.printStackTrace();
            }
        }

    }

}
