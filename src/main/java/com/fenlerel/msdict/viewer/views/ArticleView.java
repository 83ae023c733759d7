/*
 * Displays a laid-out markup document in a custom View and hands layout, hit testing, selection
 * and painting to a TextEditor, which draws through a CanvasTextPainter. The view keeps its scroll
 * position in zoomed screen pixels, while the TextEditor works in unzoomed document units.
 * Conversions multiply or divide by zoom and round by adding 0.5, and onScrollChanged pushes each
 * new view position back into the editor. Touches go first to an optional pinch ZoomDetector and
 * then to a GestureDetector, whose listener selects a link or word on touch down and passes the
 * selection to the LinkListener once the double-tap timeout passes. Key presses go to the
 * KeyHandler chosen by setDrawMode.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.ZoomButtonsController;

import com.fenlerel.layout.FontMetrics;
import com.fenlerel.layout.FontProvider;
import com.fenlerel.layout.MarkupNode;
import com.fenlerel.layout.Rect2;
import com.fenlerel.layout.TextEditor;
import com.fenlerel.msdict.ViewLoadingHelper;
import com.fenlerel.msdict.viewer.ArticleFragment;
import com.fenlerel.msdict.viewer.BaseThemedActivity;

public class ArticleView extends View
{
    /**
     * The painter the TextEditor draws through. It holds a canvas only during onDraw, and
     * needsInvalidate tells callers whether a selection change needs a repaint.
     */
    private CanvasTextPainter graphicContext = new CanvasTextPainter(getContext());
    private TextEditor docView;
    private KeyHandler keyHandler;

    Scroller scroller;
    /**
     * Current zoom factor, clamped to 1.0..3.0 by zoomAt; screen pixels equal document units times
     * zoom.
     */
    float zoom = 1.0f;
    /**
     * setZoomEnabled(true) creates at most one of these two: the detector on ECLAIR and later, the
     * buttons on older systems.
     */
    ZoomButtonsController zoomButtons = null;
    ZoomDetector zoomDetector = null;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());
    private LinkListener linkListener;
    /**
     * When true, a tap on plain text (not a link) reports the tapped word through onLink;
     * setDrawMode sets it.
     */
    private boolean linkOnTap = true;
    private MarkupNode document = null;
    private ArticleFragment.ArticleProgressListener progressListener;

    class GestureListener implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
    {
        /**
         * Moves zoom toward endZoom by 0.25 per step and re-posts itself every 42 ms until it gets
         * there. The constructor runs the first step at once, so going from 1.0 to 2.0 takes four
         * steps: 1.25, 1.5, 1.75, 2.0.
         */
        class ZoomAnimator implements Runnable
        {
            float startZoom;
            float endZoom;
            float focusX;
            float focusY;

            ZoomAnimator(float startZoom, float endZoom, float focusX, float focusY)
            {
                this.startZoom = startZoom;
                this.endZoom = endZoom;
                this.focusX = focusX;
                this.focusY = focusY;

                run();
            }

            /**
             * Making start equal end causes the next posted run to return without zooming, which
             * stops the animation at the step it last reached.
             */
            void snapToTarget()
            {
                this.startZoom = this.endZoom;
            }

            public void run()
            {
                if(this.startZoom < this.endZoom)
                {
                    startZoom += 0.25f;
                    if(startZoom > endZoom)
                        startZoom = endZoom;
                }
                else if(this.startZoom > this.endZoom)
                {
                    startZoom -= 0.25f;
                    if(startZoom < endZoom)
                        startZoom = endZoom;
                }
                else
                    return;

                zoomAt(startZoom, focusX, focusY);
                // The final step has already applied endZoom, so nothing more is posted.
                if(startZoom != endZoom)
                    postDelayed(this, 42);
            }
        }

        Handler handler;
        ZoomAnimator zoomAnimation;
        final int tapMessage = 1;

        GestureListener()
        {
            // Runs when the delayed single-tap message fires, meaning no double tap removed it
            // within the timeout; only the tap message is expected here.
            handler = new Handler(new Handler.Callback()
            {
                public boolean handleMessage(Message msg)
                {
                    if(msg.what != tapMessage)
                        throw new RuntimeException("Unexpected message");
                    followSelectedLink();
                    return true;
                }
            });
        }

        /**
         * Turns screen coordinates into document units by dividing by zoom and adding the editor
         * scroll, then asks the editor for the text offset. A link span (non-null prefix) under it
         * is selected first, then any word span from selectionAt; otherwise the selection is
         * cleared. For example, a tap at (100, 50) at zoom 2 with editor scroll (0, 300) becomes
         * document point (50, 325).
         */
        public void handleTap(MotionEvent e)
        {
        	int x = (int)(e.getX() / zoom + 0.5);
            int y = (int)(e.getY() / zoom + 0.5);

            x += docView.scrollX();
            y += docView.scrollY();
            int offset = docView.offsetAt(x, y, true);
            // A negative offset means no text under the point, which falls through to clearing the
            // selection.
            if(offset >= 0)
            {
	            TextEditor.Span span = docView.spanAt(offset);
	            if(span != null && span.prefix != null)
	            {
	            	docView.setSelection(span.start + span.length, span.start, false);
	                 if(graphicContext.needsInvalidate())
	                    postInvalidate();
	                 return;
	            }

                TextEditor.Span selection = docView.selectionAt(offset);
                if(selection != null)
	            {
	            	docView.setSelection(selection.start + selection.length, selection.start, false);
	                 if(graphicContext.needsInvalidate())
	                    postInvalidate();
	                 return;
	            }
            }

            clearSelection();
        }

        /**
         * Animates the zoom between 1x and 2x around the tapped point.
         *
         * @param e the MotionEvent that triggered the double-tap
         *
         * @return true if the event is consumed, false if the event can continue to propagate.
         */
        public boolean onDoubleTap(MotionEvent e)
        {
            // Cancels the pending single-tap link follow, so a double tap only zooms.
            handler.removeMessages(tapMessage);
            clearSelection();
            // Double-tap zoom works only while zooming is enabled, but the tap is still consumed.
            if(zoomDetector == null &&
                    zoomButtons == null)
                return true;
            // Stops the previous animator; otherwise it would keep re-posting toward its own
            // target alongside the new one.
            if(zoomAnimation != null)
                zoomAnimation.snapToTarget();
            // Only an exact 1.0 zooms to 2.0; any other zoom, including a pinch value such as 1.7,
            // goes back to 1.0.
            float zoom = ArticleView.this.zoom == 1.0f ? 2.0f : 1.0f;
            zoomAnimation = new ZoomAnimator(ArticleView.this.zoom, zoom, e.getX(), e.getY());
            return true;
        }

        /**
         * Rather trivial implementation, but this method is required if one is to implement
         * the {@link android.view.GestureDetector.OnDoubleTapListener} interface.
         *
         * @param e the MotionEvent that triggered the double-tap
         *
         * @return true if the event is consumed, false if the event can continue to propagate.
         */
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return false;
        }

        /**
         * @param e1 The first down motion event that started the fling.
         * @param e2 The last move motion event that triggered the fling.
         * @param velocityX The velocity of this fling measured in pixels per second along the x axis.
         * @param velocityY The velocity of this fling measured in pixels per second along the y axis.
         *
         * @return true if the event is consumed, false if the event can continue to propagate.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
        	clearSelection();
            
            // Works in screen pixels. The velocities are negated because a downward fling moves
            // the content up, and scrollTo clamps each step again.
            scroller.fling(computeHorizontalScrollOffset(), computeVerticalScrollOffset(),
                    (int)-velocityX, (int)-velocityY, 0, computeHorizontalScrollRange(),
                    0, computeVerticalScrollRange());
            // Steps the scroller every 42 ms. onDown's forceFinished stops the loop, because
            // computeScrollOffset then returns false.
            final Runnable computeScroll = new Runnable()
            {
                public void run()
                {
                    if(scroller.computeScrollOffset())
                    {
                        scrollTo(scroller.getCurrX(), scroller.getCurrY());
                        postDelayed(this, 42); // poor man's animation callback with 24 FPS
                    }
                }
            };
            ArticleView.this.post(computeScroll);
            return true;
        }

        public boolean onDown(MotionEvent e)
        {
            scroller.forceFinished(true);
			clearSelection();

            if(zoomButtons != null)
            {
                // Zoom out stays enabled only while the zoomed content is wider than the visible
                // area.
                zoomButtons.setZoomOutEnabled(computeHorizontalScrollRange() > computeHorizontalScrollExtent());
                zoomButtons.setVisible(true);
            }
            // Selection happens on touch down so the highlight shows at once; following the link
            // waits for onSingleTapUp plus the double-tap timeout.
            handleTap(e);
            return true;
        }

        public void onLongPress(MotionEvent e)
        {
            // A long press during a pinch is ignored, so the pinch doesn't trigger a long click.
            if(zoomDetector != null &&
                    zoomDetector.isInProgress())
                return;

            ArticleView.this.performLongClick();
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
        	clearSelection();
        	
            // distanceX/Y are screen pixels; the overridden scrollBy adds them to the editor's
            // current scroll.
            ArticleView.this.scrollBy((int)distanceX, (int)distanceY);
            return true;
        }

        public void onShowPress(MotionEvent e)
        {
            // NOP
        }

        /**
         * Rather trivial implementation, but this method is required if one is to implement
         * the {@link android.view.GestureDetector.OnDoubleTapListener} interface.
         */
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return false;
        }

        /**
         * Notified of a tap event. Schedules following the selected link once
         * the double-tap timeout has passed without a second tap.
         */
        public boolean onSingleTapUp(MotionEvent e)
        {
            // onDoubleTap removes this message if a second tap arrives within the timeout.
            // Returning false leaves the event unconsumed.
            handler.sendEmptyMessageDelayed(tapMessage, ViewConfiguration.getDoubleTapTimeout());
            return false;
        }
    }

	public ArticleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	/**
	 * Clamps the new zoom, then shifts the scroll so the document point under the focus stays on
	 * the same screen spot. It resizes the editor viewport to the screen size divided by zoom and
	 * moves the selection end to the first visible offset. Example: zooming from 1 to 2 with focus
	 * x 100 and scrollX 0 gives nx = 2*100/1 - 100 = 100 and sx = 100, so document x 100 (now
	 * screen 200) shows at 200 - 100 = 100.
	 */
	protected void zoomAt(float newZoom, float focusX, float focusY)
	{
		if(newZoom < 1.0f)
			newZoom = 1.0f;
		else if(newZoom > 3.0f)
			newZoom = 3.0f;

		// calculate the offsets on screen coordinates
		// to which the scroll should be adjusted after the zoom
		// so that the view stays centered at the focus point
		float nx = newZoom * focusX / zoom - focusX;
		float ny = newZoom * focusY / zoom - focusY;

		// calculate scroll coordinates after the zoom
		double sx = getScrollX() * newZoom / zoom + nx;
		double sy = getScrollY() * newZoom / zoom + ny;

		zoom = newZoom;
		graphicContext.setZoom(zoom);
		// The viewport is given in document units: a 1080-pixel-wide unpadded view at zoom 2 shows
		// 540 units.
		docView.setScale((int)((getWidth() - getPaddingLeft() - getPaddingRight()) / zoom + 0.5),
				(int)((getHeight() - getPaddingTop() - getPaddingBottom()) / zoom + 0.5), false);

		scrollTo((int)(sx + 0.5), (int)(sy + 0.5));

		int offset = docView.firstVisibleOffset();

		docView.setSelectionEnd(offset, false);

		postInvalidate();
	}

	/**
	 * Scrolls the view so that the given text offset is visible.
	 * @param pageNumber the offset to jump to
	 */
	public void goToPage(int pageNumber)
	{
		docView.scrollToOffset(pageNumber);
        double sx = docView.scrollX() * zoom;
        double sy = docView.scrollY() * zoom;
		scrollTo((int)(sx + 0.5), (int)(sy + 0.5));
	}

	/**
	 * Unlike followSelectedLink, passes no loading callback.
	 */
	void dispatchLink(String href, String language)
	{
		if(linkListener != null)
			linkListener.onLinkDetail(href, language, null);
	}

	/**
	 * true selects ImageDrawer and word lookup on tap; false selects DocKeyHandler and disables
	 * word lookup.
	 */
	public void setDrawMode(boolean images)
	{
		if(images)
			this.keyHandler = new ImageDrawer();
		else
			this.keyHandler = new DocKeyHandler();

		linkOnTap = images;
	}

	/**
	 * With a non-empty selection, a link span at its start goes to onLinkDetail, along with its
	 * language attribute and a busy callback when the context is an Activity. Otherwise, when
	 * linkOnTap is set, the selected word goes to onLink. Returns true when the selection starts
	 * on a link span or, with linkOnTap, on a word span.
	 */
	boolean followSelectedLink()
	{
		if(linkListener == null)
			return false;

        if(docView.selectionLength() == 0)
            return false;

        int selStart = docView.selectionStart();
        
        TextEditor.Span s = docView.spanAt(selStart);
        if(s != null &&
                s.prefix != null) // link
        {
        	String language = docView.findAttribute(s.start, 3);
            if(getContext() instanceof Activity)
                linkListener.onLinkDetail(s.prefix, language,
                		ViewLoadingHelper.beginBusy((Activity)getContext(), this, progressListener));
            return true;
        }

        if(linkOnTap)
        {
            TextEditor.Span span = docView.selectionAt(selStart);
    		if(span != null)
    		{
                String word = docView.getText(span.start, span.length, false);
                
            	String language = docView.findAttribute(span.start, 3);
    			
                linkListener.onLink(word, language);
                return true;
    		}
        }
        
		return false;
	}

	/**
	 * The editor starts with empty bounds and is scaled to the window's visible frame until
	 * onSizeChanged supplies the real size. The default ImageDrawer matches the default linkOnTap
	 * of true.
	 */
	protected void init()
	{
        setFocusableInTouchMode(true);

        Rect2 bounds = new Rect2();
        bounds.setSize(0, 0);
        docView = new TextEditor(graphicContext, bounds, null, BaseThemedActivity.isDarkTheme(getContext()));

        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        docView.setScale(rect.width(), rect.height(), true);

        scroller = new Scroller(getContext());

        keyHandler = new ImageDrawer();
	}

	void dispatchWordLink(String href, String language)
	{
		if(linkOnTap &&
			linkListener != null)
			linkListener.onLink(href, language);
	}

	public void clearDocument()
	{
		document = null;
		docView.reset();
	}

	/**
	 * Scroll metrics are in screen pixels: extents are the padded view size, and offsets and
	 * ranges are editor values times zoom, rounded. scrollTo clamping, fling bounds and the zoom
	 * buttons all use them.
	 */
	@Override
	protected int computeHorizontalScrollExtent()
	{
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	@Override
	protected int computeHorizontalScrollOffset()
	{
		return (int)(docView.scrollX() * zoom + 0.5);
	}

	@Override
	protected int computeHorizontalScrollRange()
	{
		return (int)(docView.contentWidth() * zoom + 0.5);
	}

	@Override
	protected int computeVerticalScrollExtent()
	{
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	@Override
	protected int computeVerticalScrollOffset()
	{
		return (int)(docView.scrollY() * zoom + 0.5);
	}

	@Override
	protected int computeVerticalScrollRange()
	{
		return (int)(docView.contentHeight() * zoom + 0.5);
	}

	/**
	 * After reflow the editor's scroll may change, so the view scroll is resynchronised to it.
	 */
	public void relayout()
	{
		docView.reflow();
		double sx = docView.scrollX() * zoom;
        double sy = docView.scrollY() * zoom;
		scrollTo((int)(sx + 0.5), (int)(sy + 0.5));
        postInvalidate();
	}

	/**
	 * Collapses the selection to its end rather than removing it, keeping that position in the
	 * editor.
	 */
	public void clearSelection()
	{
		if(docView.selectionLength() > 0)
		{
			docView.setSelection(docView.selectionEnd(), docView.selectionEnd(), false);
		   	if(graphicContext.needsInvalidate())
		   		postInvalidate();
		}
	}

	/**
	 * Returns a text offset, not a page index; goToPage accepts the same value.
	 */
	public int getCurrentPage()
	{
		return docView.firstVisibleOffset();
	}
	
	public TextEditor getDocView()
	{
		return docView;
	}

	public int getDocumentHeightInPixels()
	{
		return docView.contentHeight();
	}

	public int getDocumentWidth()
	{
		return docView.contentWidth();
	}

	public int getDocumnetLength()
	{
		return docView.contentLength();
	}

	/**
	 * Language attribute at the selection start, or null when nothing is selected.
	 */
	public String getSelectedLanguage()
	{
		if(docView.selectionLength() > 0)
		{
			int selStart = docView.selectionStart();
			return docView.findAttribute(selStart, 3);
		}
		return null;
	}
	
	public String getSelectedLink()
	{
		if(docView.selectionLength() > 0)
		{
			int selStart = docView.selectionStart();
			TextEditor.Span span = docView.spanAt(selStart);
			// prefix is null for spans that are not links, so a selected plain word also yields
			// null.
			if(span != null)
				return span.prefix;
		}
		
        return null;
	}
	
	public String getSelectedText()
	{
		if(docView.selectionLength() > 0)
		{
			int selStart = docView.selectionStart();
			return docView.getText(selStart, docView.selectionLength(), false);
		}

		return null;
	}
	
	public String getText()
	{
		return docView.getText(0, docView.contentLength(), false);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		if(zoomButtons != null)
			zoomButtons.setVisible(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The canvas is already translated by the view scroll, so the clip rectangle adds the
		// scroll to the padding.
		int x = getPaddingLeft() + getScrollX();
		int y = getPaddingTop() + getScrollY();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		canvas.clipRect(x, y, x + width, y + height);

		// In dark theme the background is painted black by hand before the text.
		if(BaseThemedActivity.isDarkTheme(getContext()))
		{
			paint.setColor(Color.BLACK);
			canvas.drawRect(x, y, x + width, y + height, this.paint);
		}

		graphicContext.focused = isFocused();
		// The canvas is set only for the repaint and cleared right after, so the painter holds no
		// canvas outside onDraw.
		graphicContext.setCanvas(canvas);

		docView.repaint();
		graphicContext.setCanvas(null);

		invalidate(); // keep redrawing continuously
	}

	//---------------------------------------------------------------------
	// overrides
	//---------------------------------------------------------------------

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A key press stops any fling. A handled key may have moved the editor scroll, so the view
		// scroll is resynchronised.
		scroller.forceFinished(true);
		if(keyHandler.handleKey(keyCode, event, ArticleView.this))
		{
			double sx = docView.scrollX() * zoom;
	        double sy = docView.scrollY() * zoom;
			scrollTo((int)(sx + 0.5), (int)(sy + 0.5));

			if(graphicContext.needsInvalidate())
		   		postInvalidate();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	    /**
	     * Width comes from the spec, or from the content width when the spec is unspecified.
	     * Height comes from laying the document out in a throwaway TextEditor of that width,
	     * leaving the live editor's layout untouched. It is 0 without a document, capped for
	     * AT_MOST and replaced for EXACTLY.
	     */
	    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	    int w = MeasureSpec.getSize(widthMeasureSpec);
	    if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
	        w = docView.contentWidth();

	    int h = 0;
	    if(w > 0 &&
	            document != null)
	    {
	        Rect2 bounds = new Rect2();
	        bounds.setSize(w - getPaddingLeft() - getPaddingRight(), 0);
	    	TextEditor docView = new TextEditor(graphicContext, bounds, null, BaseThemedActivity.isDarkTheme(getContext()));
	    	docView.setZoom(bounds.width());
	    	if(document != null)
	    		docView.setDocument(document, false);

	        h = docView.contentHeight();
	    }

		if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
		    h = (h > MeasureSpec.getSize(heightMeasureSpec)) ? MeasureSpec.getSize(heightMeasureSpec) : h;
		else if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
		    h = MeasureSpec.getSize(heightMeasureSpec);

	    setMeasuredDimension(w, h);
	}

	/**
	 * Converts the new screen scroll to document units and passes it to the editor. scrollTo also
	 * calls this when the position is unchanged, so the editor always gets the latest values.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		int sx = (int)(l / zoom + 0.5);
		int sy = (int)(t / zoom + 0.5);
		docView.setViewportPosition(getPaddingLeft() + sx, getPaddingTop() + sy);
		docView.scrollLeft(sx);
		docView.scrollUp(sy);
	   	if(graphicContext.needsInvalidate())
	   		postInvalidate();
	}

	/**
	 * Zero or negative sizes are ignored. After padding is removed, the editor is scaled first to
	 * the full pixel size and then to the size divided by zoom, for example 1000x800 at zoom 2
	 * giving 500x400.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if(h <= 0 ||
				w <= 0)
			return;

		if(docView.selectionLength() == 0)
		{
			int offset = getCurrentPage();
			docView.setSelectionEnd(offset, false);
		}

		w -= getPaddingLeft() + getPaddingRight();
		h -= getPaddingTop() + getPaddingBottom();

		docView.setViewportPosition(getPaddingLeft(), getPaddingTop());
		docView.setScale(w, h, true);
		docView.setScale((int)(w / zoom + 0.5), (int)(h / zoom + 0.5), false);

		float scrollX = docView.scrollX();
		float scrollY = docView.scrollY();
        double sx = scrollX * zoom;
        double sy = scrollY * zoom;
		scrollTo((int)(sx + 0.5), (int)(sy + 0.5));
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While zoomed in, the grandparent ScrollView may not intercept touches, so this view
		// pans; at 1x the ScrollView scrolls instead.
		if(getParent().getParent() instanceof ScrollView)
			((ScrollView)getParent().getParent()).requestDisallowInterceptTouchEvent(zoom > 1.0f);
		// Taking focus on touch down lets later key presses reach onKeyDown.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			requestFocus();

		// The pinch detector sees events first; any it consumes never reach the gesture detector.
		if(zoomDetector != null &&
			zoomDetector.onTouchEvent(event))
			return true;

		if(gestureDetector.onTouchEvent(event))
			return true;

		return super.onTouchEvent(event);
	}

    /**
     * The base position is taken from the editor scroll, not getScrollX, so the delta applies to
     * the position the editor actually holds.
     */
    @Override
    public void scrollBy(int deltaX, int deltaY)
    {
        double sx = docView.scrollX() * zoom;
        double sy = docView.scrollY() * zoom;
		scrollTo((int)(sx + 0.5) + deltaX, (int)(sy + 0.5) + deltaY);
    }

    /**
     * Clamps to 0..range-extent, with the lower bound checked last so content smaller than the
     * view pins to 0. Example: range 2000, extent 1000, x 1500 gives 1000. An unchanged position
     * calls onScrollChanged directly, because View.scrollTo reports only changes.
     */
    @Override
    public void scrollTo(int x, int y)
    {
		if(computeHorizontalScrollExtent() + x > computeHorizontalScrollRange())
			x = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		if(x < 0)
			x = 0;
		if(computeVerticalScrollExtent() + y > computeVerticalScrollRange())
			y = computeVerticalScrollRange() - computeVerticalScrollExtent();
		if(y < 0)
			y = 0;

		if(x == getScrollX() &&
			y == getScrollY())
			onScrollChanged(x, y, x, y);
		else
			super.scrollTo(x, y);
    }

	/**
	 * Keeps the document for onMeasure, stops any fling, loads the document into the editor, and
	 * resets to zoom 1 at the top.
	 */
	public void setDocument(MarkupNode newDocument)
	{
		document = newDocument;

		scroller.forceFinished(true);

		docView.setDocument(newDocument);

		zoomAt(1.0f, 0, 0);
		scrollTo(0, 0);

		postInvalidate();
	}
	
	public void setGraphicContext(CanvasTextPainter graphicContext)
	{
		this.graphicContext = graphicContext;
	}

	public void setImageDrawer(CanvasDrawer canvasDrawer)
	{
		graphicContext.setImageDrawer(canvasDrawer);
	}
	
	public void setImageLoader(FontProvider fontProvider)
	{
		docView.setPaintParams(fontProvider);
	}
	
	public void setOnLinkListener(LinkListener l)
	{
		linkListener = l;
	}

	public void setProgressListener(ArticleFragment.ArticleProgressListener listener)
	{
		this.progressListener = listener;
	}

	/**
	 * Maps a size name or digit to a ratio and multiplies it by the system font scale; for
	 * example, "large" with fontScale 1.15 gives 1.61. Any other string throws. An unchanged ratio
	 * returns early; otherwise zoom is reset to 1 and the text is reflowed.
	 */
	public void setTextSize(String textSize)
	{
		float ratio;
		if("small".equals(textSize))
		{
			ratio = 0.8f;
		}
		else if("large".equals(textSize))
		{
			ratio = 1.4f;
		}
		else if("normal".equals(textSize))
		{
			ratio = 1.0f;
		}
		else if("0".equals(textSize))
			ratio = 0.4f;
		else if("1".equals(textSize))
			ratio = 0.6f;
		else if("2".equals(textSize))
			ratio = 0.8f;
		else if("3".equals(textSize))
			ratio = 1.0f;
		else if("4".equals(textSize))
			ratio = 1.2f;
		else if("5".equals(textSize))
			ratio = 1.4f;
		else if("6".equals(textSize))
			ratio = 2.0f;
		else
			throw new RuntimeException("Unsuported text size");

		ratio *= getResources().getConfiguration().fontScale;
		if(graphicContext.getTextScale() == ratio)
			return;

		graphicContext.setTextScale(ratio);
		// Reset any zoom levels
		zoom = 1.0f;
		graphicContext.setZoom(zoom);
		// Without a selection, mark the first visible offset
		if(docView.selectionLength() == 0)
		{
			int offset = getCurrentPage();
			docView.setSelectionEnd(offset, false);
		}

		docView.reflow();
	}

	public void setZoomEnabled(boolean enable)
	{
		// Enabling twice keeps the existing detector or buttons.
		if(enable)
		{
			if(zoomDetector != null)
				return; // already

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			{
				zoomDetector = new ZoomDetector();
				ZoomDetector.ScaleListener listener = new ZoomDetector.ScaleListener()
				{
					float startZoom;
					public void onScaleBegin(ZoomDetector detector)
					{
						startZoom = zoom;
					}
					
					public void onScale(ZoomDetector detector)
					{
						// Scales from the zoom at gesture start, so the detector's factor is taken
						// as cumulative for the whole pinch.
						float newZoom = startZoom * detector.getScaleFactor();
						ArticleView.this.zoomAt(newZoom, detector.getFocus().x, detector.getFocus().y);
					}
					
					public void onScaleEnd(ZoomDetector detector)
					{
						
					}
				};
				zoomDetector.setListener(listener);
				return;
			}

			if(zoomButtons != null)
				return; // already

			ZoomButtonsController.OnZoomListener listener = new ZoomButtonsController.OnZoomListener()
			{
				public void onVisibilityChanged(boolean visible)
				{
				}

				public void onZoom(boolean zoomIn)
				{
					float newZoom = ArticleView.this.zoom;
					// Zooming in multiplies by 1.25 and zooming out by 0.8, so one step each way
					// returns exactly: 1.0 to 1.25 and back to 1.0.
					newZoom = zoomIn ? newZoom + newZoom / 4.0f : newZoom - newZoom / 5.0f;
					ArticleView.this.zoomAt(newZoom, ArticleView.this.getWidth() / 2, ArticleView.this.getHeight() / 2);
					zoomButtons.setZoomOutEnabled(computeHorizontalScrollRange() > computeHorizontalScrollExtent());
					zoomButtons.setZoomInEnabled(ArticleView.this.zoom < 3.0f);
				}
			};
			
			zoomButtons = new ZoomButtonsController(this);

			zoomButtons.setOnZoomListener(listener);
			return;
		}

		// Disabling hides the buttons and drops both zoom sources.
		if(zoomButtons != null)
			zoomButtons.setVisible(false);
		zoomButtons = null;
		zoomDetector = null;
	}

    /**
     * onLink receives a plain word to look up; onLinkDetail receives a link target, with a loading
     * callback that may be null.
     */
    public interface LinkListener
    {
        void onLink(String word, String language);
        void onLinkDetail(String link, String language, ViewLoadingHelper.LoadingCallback loadingCallback);
    }

    public interface CanvasDrawer
    {
    	/**
    	 * Draws an inline image.
    	 */
        public void draw(Canvas canvas, Paint paint, int x, int y, FontMetrics metrics);
    }
}
