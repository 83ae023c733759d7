/*
 * Supplies images as font entries for ArticleView. findFont() loads a named icon from resources at
 * once, or queues a "?"-prefixed picture for loading from the dictionary. ImageTask later stores
 * the decoded picture, and draw() paints whatever bitmap the entry holds.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Display;

import com.fenlerel.layout.FontMetrics;
import com.fenlerel.layout.FontProvider;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.ErrorHandlingCallback;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;

/**
 * Loads the inline images of a page outside an article (the About page): the named icons
 * from the app's drawables and "?data" pictures from the dictionary, scaled to fit the display width.
 */
public class ArticleImageLoader implements FontProvider, ArticleView.CanvasDrawer {

    private final Activity activity;
    private final int maxWidth;
    /**
     * Keyed by the image id as passed to findFont, including any leading "?".
     */
    private final MemoryCache imageCache = new MemoryCache();

    public ArticleImageLoader(Activity activity, Display display) {
        this.activity = activity;
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The display's width in pixels is the widest a stored image may be.
        maxWidth = metrics.widthPixels;
    }

    /**
     * Runs on the dictionary's task queue and fills the placeholder entry that findFont created
     * for its id.
     */
    class ImageTask extends ErrorHandlingCallback {
        final String id;

        ImageTask(String id) {
            super(id);
            this.id = id;
        }

        @Override
        public void onData(String name, int type, InputStream istr) {
            Bitmap bm = BitmapFactory.decodeStream(istr);
            if (bm != null)
                put(id, bm, true);
        }

        @Override
        protected Context getContext2() {
            return activity;
        }
    }

    void put(String id, Bitmap bm, boolean update) {
        // Images wider than the display are scaled down with their aspect kept, e.g. 1600x900 at
        // maxWidth 1080 becomes 1080x607.
        if (bm.getWidth() > maxWidth && maxWidth > 0)
            bm = Bitmap.createScaledBitmap(bm, maxWidth, bm.getHeight() * maxWidth / bm.getWidth(), true);
        // The byte size is counted after scaling.
        int size = bm.getRowBytes() * bm.getHeight();
        if (update)
            imageCache.update(id, bm, bm.getWidth(), bm.getHeight(), size);
        else
            imageCache.put(id, new CacheItem(bm, bm.getWidth(), bm.getHeight(), size, null));
    }

    /**
     * Returns 0 for any id without a built-in icon.
     */
    static int iconFor(String id) {
        if (id.equals("A"))
            return AppResources.DrawableResources.a;
        if (id.equals("E"))
            return AppResources.DrawableResources.e;
        if (id.equals("I"))
            return AppResources.DrawableResources.i;
        if (id.equals("AUK"))
            return AppResources.DrawableResources.auk;
        if (id.equals("AUS"))
            return AppResources.DrawableResources.aus;
        if (id.equals("Play"))
            return AppResources.DrawableResources.dict_icons_66;
        return 0;
    }

    @Override
    public FontMetrics findFont(String id) {
        if (!imageCache.containsKey(id)) {
            if (id.length() > 1 && id.charAt(0) == '?') {
                // The placeholder stops later calls from queueing the same picture again; the name
                // passed to it has the "?" stripped.
                imageCache.put(id, new CacheItem(id.substring(1)));
                DictionaryManager.getInstance(activity).enqueueTask(new ImageTask(id));
            } else if (iconFor(id) != 0) {
                Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), iconFor(id));
                if (bm != null)
                    put(id, bm, false);
            }
        }
        return imageCache.get(id);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, FontMetrics metrics) {
        // Every entry findFont returns is a CacheItem; a placeholder has no bitmap yet, so nothing
        // is drawn.
        Bitmap bitmap = (Bitmap) ((CacheItem) metrics).getObject();
        if (bitmap != null)
            canvas.drawBitmap(bitmap, x, y, paint);
    }
}
