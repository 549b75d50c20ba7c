/*
 * Shows the sections supplied by an adapter as a horizontal strip of TPSectionView children,
 * keeping the current section and its two neighbours attached, and lets the user pan, fling,
 * pinch-zoom and tap them. Touches reach a GestureDetector and a ScaleGestureDetector; onScroll,
 * onScale and the Scroller animation stepped by run() only add to the pending offsets mXScroll and
 * mYScroll and call propagateLayout. onLayout then applies those offsets, clamps the current
 * child, moves mCurrent when a neighbour crosses mid-screen, and places the neighbours. A viewer
 * can sit inside another viewer's section (element non-null), in which case gestures it cannot
 * use, layout requests and touch-up handling go to the outer viewer, while taps and hit tests walk
 * down into inner viewers with accumulated offsets. Once movement stops, onSettle is posted and
 * asks the current section to draw high-resolution content for the visible rectangle.
 */
package com.welvovel.tabletplanet.widgetviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.welvovel.ios.CGRect;
import com.welvovel.ios.CGSize;
import com.welvovel.ios.NSLog;
import com.welvovel.tabletplanet.baseobjects.TabletPlanetLayoutElement;
import com.welvovel.tabletplanet.views.TPLayoutElementAudio;
import com.welvovel.tabletplanet.views.TPLayoutElementButtonView;
import com.welvovel.tabletplanet.views.TPLayoutElementViewInterface;
import com.welvovel.tabletplanet.views.TPSectionView;
import com.welvovel.tabletplanet.views.TPlayoutElementEmbeddedVideoView;
import com.welvovel.tpviewer.core.DataStore;

import java.util.LinkedList;

/**
 * Also implements Runnable: run() is posted repeatedly to step mScroller, so every startScroll or
 * fling in this class is followed by post(this).
 */
public class WidgetViewer extends AdapterView<Adapter> implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, Runnable,
        TPLayoutElementViewInterface {

    /**
     * Spacing in pixels between neighbouring sections; onLayout also uses half of it (10) in the
     * mid-screen switch test.
     */
    private static final int GAP = 20;
    private static final int FLING_MARGIN = 100;
    /**
     * Direction codes returned by directionOfTravel; onFling acts only on MOVING_LEFT and
     * MOVING_RIGHT.
     */
    private static final int MOVING_DIAGONALLY = 0;
    private static final int MOVING_LEFT = 1;
    private static final int MOVING_RIGHT = 2;
    private static final int MOVING_UP = 3;
    private static final int MOVING_DOWN = 4;
    /**
     * Bounds for mScale in onScale; the single-argument constructor replaces them with the reader
     * scale and twice that.
     */
    private float minScale = 1.0f;
    private float maxScale = 2.0f;

    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private final Scroller mScroller;
    private Adapter mAdapter;
    /**
     * Adapter index of the section on screen, also the key of its view in mChildViews.
     */
    private int mCurrent = 0;
    /**
     * Offset handed to goToOffset on the first layout of a top-level viewer, and only when greater
     * than zero.
     */
    private float mStartOffset = 0.0f;
    /**
     * Attached section views keyed by adapter index; onLayout keeps only the keys mCurrent - 1
     * through mCurrent + 1.
     */
    private final SparseArray<TPSectionView> mChildViews = new SparseArray<TPSectionView>(
            3);
    private final LinkedList<TPSectionView> mViewCache = null;
    private boolean mUserInteracting; // Whether the user is interacting
    /**
     * Set by setDisplayedViewIndex so the next onLayout drops every child but the current one and
     * zeroes the pending offsets.
     */
    private boolean mResetLayout;
    /**
     * True between onScaleBegin and onScaleEnd.
     */
    private boolean mScaling;
    /**
     * Set by onScaleBegin so pointer jitter during a pinch does not pan; cleared in handleTouchUp.
     */
    private boolean mScrollDisabled;
    /**
     * Pending offsets in pixels added by onScroll, onScale and run(); onLayout adds them to the
     * current child's position and then zeroes them.
     */
    private int mXScroll;
    private int mYScroll;
    /**
     * Last scroller position read by run(); each animation starts at (0, 0), so these are reset to
     * 0 first and run() adds only the change since the previous frame.
     */
    private int mScrollerLastX;
    private int mScrollerLastY;
    /**
     * Zoom factor applied to children in measureView and onLayout.
     */
    private float mScale = 1.0f;
    /**
     * Clamp range for this view's height when a top-level viewer is pinched.
     */
    public int maxHeight = 0;
    public int minHeight = 0;
    /**
     * Start position in unscaled units, multiplied by mScale when a nested viewer first places its
     * child.
     */
    private CGSize initialOffset = null;
    /**
     * True while a fling animates; postRefresh and handleTouchUp skip settling while it is set,
     * and run() clears it once the scroller finishes with the user not touching.
     */
    private boolean flying = false;
    /**
     * Per-axis panning switches; canScroll reports false for a disabled axis, which makes nested
     * viewers pass the gesture outward.
     */
    public boolean scrollHorizontal = true;
    public boolean scrollVertical = true;
    /**
     * Layout element of a nested viewer; null for the top-level viewer, and many branches below
     * choose their path on this.
     */
    private TabletPlanetLayoutElement element = null;
    private boolean useCache = false;
    /**
     * Stays true until the first layout of a top-level viewer, which applies mStartOffset, settles
     * and centres the section.
     */
    private boolean starting = true;
    private boolean verbose = false;
    /**
     * Registered for two actions in onAttachedToWindow; the "message" extra carries a section ID.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message = intent.getStringExtra("message");

            if (action != null) {

                if (action.equals("RRRefreshSectionHQ")) {
                    TPSectionView v = mChildViews.get(mCurrent);
                    if (message != null && v != null
                            && v.getSection().getId().equals(message)) {
                    }
                } else if (action.equals("RRWidgetGoToSection")) {
                    // goToSection posts the switch, so it runs on the UI thread after the
                    // broadcast returns.
                    goToSection(message);
                } else {
                    if (verbose) {
                        NSLog.log(this, "unknow action");
                    }
                }

            }
        }
    };
    /**
     * When true, the tap and hit-test paths log the offsets they pass to inner viewers.
     */
    private boolean debugTouch = false;

    /**
     * Only this constructor reads the reader scale; with scale 1.5 minScale and mScale become 1.5
     * and maxScale 3.0, while the XML constructors keep 1.0 and 2.0.
     */
    public WidgetViewer(final Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mScroller = new Scroller(context);

        float scale = DataStore.shared().getScaleForReader();
        minScale = scale;
        mScale = scale;
        maxScale = 2.0f * scale;
        if (verbose) {
            NSLog.log(this, "scaling to:" + scale);
        }
    }

    public WidgetViewer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mScroller = new Scroller(context);
    }

    public WidgetViewer(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mScroller = new Scroller(context);
    }

    public boolean isStarting() {
        return starting;
    }

    public void setStarting(final boolean starting) {
        this.starting = starting;
    }

    /**
     * Read by onMoveToChild and onLayout, and only when element is non-null.
     */
    public void setInitialOffset(final CGSize offset) {
        this.initialOffset = offset;
    }

    /**
     * Forwards to the current section only; neighbours are not told.
     */
    public void onStop() {
        TPSectionView v = mChildViews.get(mCurrent);
        if (v != null) {
            v.onStop();
        }
    }

    public void onResume() {
        TPSectionView v = mChildViews.get(mCurrent);
        if (v != null) {
            v.onResume();
        }
    }

    /**
     * One receiver is registered under two filters; the single unregisterReceiver in
     * onDetachedFromWindow removes both.
     */
    @Override
    protected void onAttachedToWindow() {
        LocalBroadcastManager.getInstance(DataStore.shared().getAppContext())
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("RRRefreshSectionHQ"));
        LocalBroadcastManager.getInstance(DataStore.shared().getAppContext())
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("RRWidgetGoToSection"));

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(DataStore.shared().getAppContext())
                .unregisterReceiver(mMessageReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Clears the current section's draw rect, requests layout and posts a settle so
     * high-resolution content is redrawn for the visible rect.
     */
    public void refreshDraw() {
        TPSectionView v = mChildViews.get(mCurrent);
        if (v != null) {
            v.resetDrawRect();
            propagateLayout();
            postSettle(v);
        }
    }

    /**
     * Stores the target without laying out; onLayout reads mStartOffset only while starting, so
     * this has effect before the first layout. Unknown IDs (index below 0) are ignored, and the
     * adapter must be a WidgetAdapter.
     */
    public void prepareForSection(final String sectionID, final float offset) {
        final int index = ((WidgetAdapter) mAdapter)
                .indexForSectionID(sectionID);
        if (index >= 0) {
            mCurrent = index;
            mStartOffset = offset;
        }
    }

    public void goToSection(final String sectionID) {
        post(new Runnable() {
            @Override
            public void run() {
                goToSectionPrimitive(sectionID);
            }
        });
    }

    /**
     * Does nothing for unknown IDs or for the section already shown.
     */
    public void goToSectionPrimitive(final String sectionID) {
        final int index = ((WidgetAdapter) mAdapter)
                .indexForSectionID(sectionID);
        if (index >= 0 && index != mCurrent) {
            setDisplayedViewIndex(index);
        }
    }

    public String getSelectedSectionID() {
        final TPSectionView v = mChildViews.get(mCurrent);
        if (v != null) {
            return v.getSection().getId();
        }
        return null;
    }

    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    /**
     * Out-of-range indices are ignored. The old child is uncentred, the new one is created if
     * needed and centred, and mResetLayout makes the next onLayout rebuild the strip around it.
     */
    public void setDisplayedViewIndex(final int index) {
        if (index >= 0 && index < mAdapter.getCount()) {
            onMoveOffChild(mCurrent);
            mCurrent = index;
            onMoveToChild(index);
            mResetLayout = true;
            propagateLayout();
        }
    }

    /**
     * Acts only when the neighbour is already attached; slideViewOntoScreen animates the
     * correction that brings it within bounds.
     */
    public void moveToNext() {
        final View v = mChildViews.get(mCurrent + 1);
        if (v != null) {
            slideViewOntoScreen(v);
        }
    }

    public void moveToPrevious() {
        final View v = mChildViews.get(mCurrent - 1);
        if (v != null) {
            slideViewOntoScreen(v);
        }
    }

    /**
     * Returns a step of about 90% of the screen, adjusted so the remaining distance max splits
     * into near-even steps and never more than max. With screen 1000 and max 1860, advance is 900,
     * leftover 60 over 2 steps is 30, within 50, so each step becomes 930.
     */
    private int smartAdvanceAmount(final int screenHeight, final int max) {
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        final int advance = (int) (screenHeight * 0.9 + 0.5);
        // When max is below advance, steps is 0 and the float divisions give infinity, both tests
        // fail and leftOver becomes 0; the final check then returns max.
        int leftOver = max % advance;
        final int steps = max / advance;

        if (leftOver != 0) {
            // A small remainder is spread across the steps by lengthening each one.
            if (((float) leftOver / steps) <= screenHeight * 0.05) {
                leftOver = (int) (((float) leftOver / steps) + 0.5);
            } else {
                // Otherwise each step is shortened so the distance is covered by one step more, if
                // the shortening is within 10% of the screen.
                leftOver = advance - leftOver;
                if (((float) leftOver / steps) <= screenHeight * 0.1) {
                    leftOver = -(int) (((float) leftOver / steps) + 0.5);
                } else {
                    leftOver = 0;
                }
            }
        }

        if (advance + leftOver > max) {
            return max;
        } else {
            return advance + leftOver;
        }
    }

    // Scrolls forward within the current view, or on to the next view;
    // does nothing if there is no next view
    public void smartMoveForwards() {
        final View v = mChildViews.get(mCurrent);
        if (v != null) {
            final int screenWidth = getWidth();
            final int screenHeight = getHeight();
            // Distance still pending in a running animation; the new move is measured from where
            // that animation would end, and that remainder is carried into the new scroll because
            // the restarted scroller drops it.
            final int currentScrollerPosX = mScroller.getFinalX()
                    - mScroller.getCurrX();
            final int currentScrollerPosY = mScroller.getFinalY()
                    - mScroller.getCurrY();
            // How far the view's origin lies left of and above the screen, counting pending
            // offsets.
            final int xpos = -(v.getLeft() + mXScroll + currentScrollerPosX);
            final int ypos = -(v.getTop() + mYScroll + currentScrollerPosY);
            // leftToRight is the distance from the view's top to the screen bottom, and
            // leftToBottom from its left to the screen's right edge.
            final int leftToRight = screenHeight + ypos;
            final int leftToBottom = screenWidth + xpos;
            final int amountToScrollY;
            final int amountToScrollX;

            // The bottom of the view is on screen, so the move goes to another column or to the
            // next view instead of down.
            if (leftToRight >= v.getMeasuredHeight()) {
                // If one more screen width would pass the view's right edge, the move goes to the
                // next view.
                if (leftToBottom + screenWidth > v.getMeasuredWidth()) {
                    final View nextView = mChildViews.get(mCurrent + 1);
                    if (nextView == null) {
                        return;
                    }

                    final int nextviewXPos = -(nextView.getLeft()
                            + mXScroll + currentScrollerPosX);
                    final int nextviewYPos = -(nextView.getTop() + mYScroll + currentScrollerPosY);
                    final int widthNextView = nextView.getMeasuredWidth();
                    final int heightNextView = nextView.getMeasuredHeight();
                    // A next view shorter than the screen is centred vertically: height 600 on a
                    // 1000 screen gives -200.
                    if (heightNextView < screenHeight) {
                        amountToScrollY = (heightNextView - screenHeight) >> 1;
                    } else {
                        amountToScrollY = 0;
                    }

                    if (widthNextView < screenWidth) {
                        amountToScrollX = (widthNextView - screenWidth) >> 1;
                    } else {

                        // A wider next view keeps the current column offset unless that would pass
                        // its right edge, in which case it is aligned to that edge.
                        amountToScrollX = leftToBottom % screenWidth
                                + screenWidth > widthNextView ? widthNextView
                                - screenWidth : leftToBottom % screenWidth;
                    }
                    mScrollerLastY = 0;
                    mScrollerLastX = 0;
                    // The deltas work out so the next view ends with its left at -amountToScrollX
                    // and its top at -amountToScrollY; an amount of -200 puts its top 200 pixels
                    // down.
                    mScroller.startScroll(0, 0, currentScrollerPosX
                            - (amountToScrollX - nextviewXPos),
                            currentScrollerPosY
                                    - (amountToScrollY - nextviewYPos), 400);
                    post(this);
                } else { // move to next page
                    // Moves one screen width right and back up so the view's top meets the screen
                    // top.
                    final int amountToScrollX2 = screenWidth;
                    final int amountToScrollY2 = screenHeight - leftToRight;
                    mScrollerLastY = 0;
                    mScrollerLastX = 0;
                    mScroller.startScroll(0, 0, currentScrollerPosX
                            - amountToScrollX2, currentScrollerPosY
                            - amountToScrollY2, 400);
                    post(this);
                }
            } else { // small jump
                // Advances by a smart step of the height still below the screen.
                amountToScrollY = smartAdvanceAmount(screenHeight, v
                        .getMeasuredHeight() - leftToRight);

                mScrollerLastY = 0;
                mScrollerLastX = 0;
                mScroller
                        .startScroll(0, 0, currentScrollerPosX,
                                currentScrollerPosY - amountToScrollY, 400);
                post(this);
            }
        }
    }

    // Scrolls backwards within the current view, or on to the previous view;
    // does nothing if there is no previous view
    public void smartMoveBackwards() {
        final View v = mChildViews.get(mCurrent);
        if (v != null) {
            final int screenWidth = getWidth();
            final int screenHeight = getHeight();
            final int currentScrollerPosX = mScroller.getFinalX()
                    - mScroller.getCurrX();
            final int currentScrollerPosY = mScroller.getFinalY()
                    - mScroller.getCurrY();
            final int xpos = -(v.getLeft() + mXScroll + currentScrollerPosX);
            final int ypos = -(v.getTop() + mYScroll + currentScrollerPosY);
            final int topToTop = ypos;
            final int amountToScrollY;
            final int amountToScrollX;

            // The view's top is on screen, so the move goes to a previous column or the previous
            // view instead of up.
            if (topToTop <= 0) {
                // Within the first screen width the move goes to the previous view.
                if (xpos < screenWidth) { // go to previous page
                    final View nextView = mChildViews.get(mCurrent - 1);
                    if (nextView == null) {
                        return;
                    }
                    final int widthNextView = nextView.getMeasuredWidth();
                    final int heightNextView = nextView.getMeasuredHeight();
                    if (heightNextView < screenHeight) {
                        amountToScrollY = (heightNextView - screenHeight) >> 1;
                    } else {
                        amountToScrollY = 0;
                    }

                    final int nextviewXPos = -(nextView.getLeft() + mXScroll + currentScrollerPosX);
                    final int nextviewYPos = -(nextView.getTop() + mYScroll + currentScrollerPosY);

                    if (widthNextView < screenWidth) {
                        amountToScrollX = (widthNextView - screenWidth) >> 1;
                    } else {
                        // Starts from the current column offset, clamps it to the right edge, then
                        // moves to the last full column; width 3000, screen 1000, xpos 500 gives
                        // 1500.
                        int temp = 0;

                        if (xpos > 0) {
                            temp = xpos % screenWidth;
                        }
                        temp = temp + screenWidth > widthNextView ? widthNextView
                                - screenWidth : temp;

                        while (temp + (screenWidth * 2) < widthNextView) {
                            temp += screenWidth;
                        }
                        amountToScrollX = temp;

                    }

                    mScrollerLastY = 0;
                    mScrollerLastX = 0;
                    // When the previous view is at least a screen tall, the vertical delta leaves
                    // its bottom at the screen bottom.
                    mScroller.startScroll(0, 0, currentScrollerPosX
                            - (amountToScrollX - nextviewXPos),
                            currentScrollerPosY
                                    - (amountToScrollY - (nextviewYPos - heightNextView + screenHeight)),
                            400);
                    post(this);
                } else {
                    // Otherwise moves one column left and aims at the bottom of that column.
                    amountToScrollX = -screenWidth;
                    amountToScrollY = v.getMeasuredHeight() - screenHeight
                            + ypos;
                    mScrollerLastY = 0;
                    mScrollerLastX = 0;
                    mScroller.startScroll(0, 0, currentScrollerPosX
                            - amountToScrollX, currentScrollerPosY
                            - amountToScrollY, 400);
                    post(this);

                }
            } else { // scroll inner
                amountToScrollX = 0;
                // Scrolls up by a smart step of the distance above the screen top.
                amountToScrollY = -smartAdvanceAmount(screenHeight, topToTop);
                mScrollerLastY = 0;
                mScrollerLastX = 0;
                mScroller
                        .startScroll(0, 0, currentScrollerPosX
                                - amountToScrollX, currentScrollerPosY
                                - amountToScrollY, 400);
                post(this);
            }
        }
    }

    /**
     * Runs the onChildSetup hook again for each attached child.
     */
    public void resetupChildren() {
        for (int i = 0; i < mChildViews.size(); i++) {
            onChildSetup(mChildViews.keyAt(i), mChildViews.valueAt(i));
        }
    }

    /**
     * Visits only the attached children, at most the current section and its two neighbours.
     */
    public void applyToChildren(final ViewMapper mapper) {
        for (int i = 0; i < mChildViews.size(); i++) {
            mapper.applyToView(mChildViews.valueAt(i));
        }
    }

    /**
     * Hook with an empty body, run for each child created by getOrCreateChild.
     */
    protected void onChildSetup(final int i, final View v) {
    }

    /**
     * Creates the child if needed; a nested viewer places it at initialOffset times mScale, and
     * onCenterSection receives true only in a top-level viewer.
     */
    protected void onMoveToChild(final int i) {
        final TPSectionView v = getOrCreateChild(i);
        if (v != null) {
            if (element != null && initialOffset != null) {
                v.setTop((int) (initialOffset.height * mScale));
                v.setLeft((int) (initialOffset.width * mScale));
            }
            v.onCenterSection(element == null);
        }
    }

    /**
     * Indices with no attached child are skipped, so callers may pass mCurrent - 1 or mCurrent + 1
     * freely.
     */
    protected void onMoveOffChild(final int i) {
        final TPSectionView v = getView(i);
        if (v != null) {
            v.onUncenterSection();
        }
    }

    /**
     * A null visible rect, returned when a nested viewer is off screen, skips high-resolution
     * drawing.
     */
    protected void onSettle(final TPSectionView v) {
        final CGRect visibleRect = getVisibleRect();
        if (visibleRect != null && v != null) {
            v.drawHiResChilds(visibleRect);
        }
    }

    /**
     * For a top-level viewer the whole view is visible. For a nested one, its frame in the
     * enclosing section's coordinates is intersected with the part of that section the outer
     * viewer shows, found recursively, and shifted into this viewer's coordinates. Returns null
     * when they do not overlap or an exception is thrown.
     */
    public CGRect getVisibleRect() {
        CGRect rect = null;
        try {

            if (element == null) {
                rect = new CGRect(0, 0, getWidth(), getHeight());
            } else {
                // has a parent!

                final TPSectionView vp = (TPSectionView) getParent();

                if (vp != null && vp.getParent() != null
                        && vp.getParent() instanceof WidgetViewer) {
                    final WidgetViewer wp = (WidgetViewer) vp.getParent();
                    final CGRect visibleParentRect = wp.getVisibleRect();
                    rect = new CGRect(getLeft(), getTop(), getWidth(),
                            getHeight());
                    // The outer viewer's visible area expressed in the section's coordinates,
                    // since the section is offset by its left and top.
                    CGRect parentCoords = new CGRect(-vp.getLeft(),
                            -vp.getTop(), visibleParentRect.width,
                            visibleParentRect.height);

                    if (rect.intersect(parentCoords)) {
                        // point in focus in!
                        rect.x = rect.x - getLeft();
                        rect.y = rect.y - getTop();

                    } else {
                        rect = null; // out of screen!
                    }

                }
            }
        } catch (Exception e) {
            rect = null;
        }
        return rect;
    }

    protected void onUnsettle(final View v) {
    }

    protected void onNotInUse(final View v) {
    }

    protected void onScaleChild(final View v, final Float mScale) {
        ((TPSectionView) v).setScale(this.mScale);
    }

    /**
     * Returns null for indices that are not attached.
     */
    public TPSectionView getView(final int i) {
        return mChildViews.get(i);
    }

    public View getDisplayedView() {
        return mChildViews.get(mCurrent);
    }

    /**
     * Each frame adds the scroller's change since the last frame to the pending offsets and
     * reposts itself; at x 40 with last 25, mXScroll grows by 15. Once finished with no finger
     * down, it settles the current child and clears flying.
     */
    public void run() {
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            final int x = mScroller.getCurrX();
            final int y = mScroller.getCurrY();
            mXScroll += x - mScrollerLastX;
            mYScroll += y - mScrollerLastY;
            mScrollerLastX = x;
            mScrollerLastY = y;

            propagateLayout();
            post(this);
        } else if (!mUserInteracting) {
            // We've settled, ensure we are tidily oriented
            final View v = mChildViews.get(mCurrent);
            if (v != null) {
                postSettle(v);
            }
            flying = false;
        }
    }

    /**
     * Stops any running animation so a touch catches the content where it is, and tells the
     * section.
     */
    @Override
    public boolean onDown(final MotionEvent e) {
        final TPSectionView v = mChildViews.get(mCurrent);
        mScroller.forceFinished(true);
        flying = false;
        v.propagateTouchDown();
        return true;
    }

    /**
     * A nested viewer that cannot scroll further forwards the fling to the outer viewer;
     * velocities are negated for canScroll because scroll distances have the opposite sign to
     * velocity. The viewer still processes the fling itself.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2,
            final float velocityX, final float velocityY) {
        {
            // The parent is the enclosing section, and its parent the outer viewer.
            final ViewParent parent = getParent().getParent();
            if (parent != null && parent instanceof WidgetViewer
                    && !canScroll(-velocityX, -velocityY)) {
                flying = true;
                final WidgetViewer viewer = (WidgetViewer) parent;
                viewer.onFling(null, null, velocityX, velocityY);
            }
        }

        final TPSectionView v = mChildViews.get(mCurrent);
        if (v != null) {
            flying = true;
            final Rect bounds = getScrollBounds(v);
            final int directionOfTravel;

            // When onScroll has locked the gesture horizontally, only the sign of velocityX
            // counts.
            if (blockHorizontal) {
                if (velocityX > 0) {
                    directionOfTravel = MOVING_RIGHT;
                } else {
                    directionOfTravel = MOVING_LEFT;
                }
            } else {
                directionOfTravel = directionOfTravel(velocityX, velocityY);
            }
            switch (directionOfTravel) {
                case MOVING_LEFT:
                    // Swipes to the next section only when the current one's right edge is already
                    // on screen, the gesture is not locked vertically and the neighbour is
                    // attached.
                    if (bounds.left >= 0 && !blockVertical) {
                        final View vl = mChildViews.get(mCurrent + 1);
                        if (vl != null) {
                            slideViewOntoScreen(vl);
                            return true;
                        }
                    }
                    break;
                case MOVING_RIGHT:
                    if (bounds.right <= 0 && !blockVertical) {
                        final View vr = mChildViews.get(mCurrent - 1);
                        if (vr != null) {
                            slideViewOntoScreen(vr);
                            return true;
                        }
                    }
                    break;
            }

            // The fling starts at (0, 0), so run() must count from zero.
            mScrollerLastX = mScrollerLastY = 0;


            final Rect expandedBounds = new Rect(bounds);
            expandedBounds.inset(-FLING_MARGIN, -FLING_MARGIN);
            // Page-scroll sections snap to pages. With page 1024 and top 1500, screenBegin is
            // 1.465 and 547 pixels of page 1 remain; on a 1000-pixel screen a page boundary is
            // visible, so it goes to page 1, or to page 2 if velocityY is -700 or less.
            if (v.getSection().isPageScroll()) {
                int top = -v.getTop();
                int pageHeight = Math.round(getPageHeight());
                float screenBegin = top / (float) pageHeight;
                int sbint = (int) screenBegin;
                float pageEndFromSB = 1 + sbint - screenBegin;
                int heightOnScreen = (int) (pageHeight * pageEndFromSB);

                int finalHeight = Math.min(heightOnScreen, this.getHeight());
                if (finalHeight < this.getHeight()) {

                    this.mScroller.forceFinished(true);

                    if (velocityY > -700) {
                        goToPage(sbint, bounds.right);
                    } else {
                        goToPage(sbint + 1, bounds.right);
                    }

                    this.flying = false;
                    return true;
                } else {
                    // When the screen lies inside one page, the fling is limited to the rest of
                    // that page above and below.
                    int restaBottom = pageHeight
                            - (top - (sbint * pageHeight) + this.getHeight());
                    int restaTop = top - (sbint * pageHeight);

                    mScroller.fling(0, 0, (int) velocityX, (int) velocityY,
                            bounds.left, bounds.right,
                            -(restaBottom), restaTop);
                    post(this);
                }
            } else {
                // A nested horizontal viewer limits leftward travel to what the child still has:
                // child 1500, viewer 1000, left -200 gives a bound of -300.
                if (scrollHorizontal && element != null) {
                    int maxScroll = v.getWidth() - getWidth();

                    int currentScroll = maxScroll + v.getLeft();

                    if (currentScroll < 0) {
                        currentScroll = 0;
                    }

                    // Reverse direction

                    currentScroll = -currentScroll;
                    bounds.left = currentScroll;
                }

                mScroller.fling(0, 0, (int) velocityX, (int) velocityY,
                        bounds.left, bounds.right, bounds.top, bounds.bottom);

                post(this);
            }
            return true;
        }
        return false;
    }

    private float getPageHeight() {
        int orientation = getResources().getConfiguration().orientation;
        float pageHeight;
        // Pages are 768 tall and 1024 wide in landscape and swapped otherwise, times mScale.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageHeight = 768 * mScale;
        } else {
            pageHeight = 1024 * mScale;
        }
        return pageHeight;
    }

    /**
     * Width counterpart of getPageHeight, also scaled by mScale.
     */
    private float getPageWidth() {
        int orientation = getResources().getConfiguration().orientation;
        float pageWidth;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pageWidth = 1024 * mScale;
        } else {
            pageWidth = 768 * mScale;
        }
        return pageWidth;
    }

    /**
     * Rounds to the nearest page, where onFling truncates.
     */
    private void snapToCurrentPage() {
        final TPSectionView v = mChildViews.get(mCurrent);
        final Rect bounds = getScrollBounds(v);

        if (v != null) {
            int top = -v.getTop();
            int pageHeight = Math.round(getPageHeight());
            float screenBegin = top / (float) pageHeight;
            int sbint = Math.round(screenBegin);
            goToPage(sbint, bounds.right);

        }
    }

    /**
     * Negative pages clamp to 0. A page that would run past the section's end is replaced by a top
     * of pageHeight minus total height: total 2500, page 1024, page 2 gives -1476 instead of
     * -2048.
     */
    private void goToPage(int i, int hCorr) {
        mScrollerLastX = mScrollerLastY = 0;
        mYScroll = 0;
        mScrollerLastY = 0;
        mScrollerLastX = 0;

        if (i < 0) {
            i = 0;
        }

        final TPSectionView v = mChildViews.get(mCurrent);
        Point corr = getCorrection(getScrollBounds(v));

        float pageHeight = getPageHeight();
        float pageWidth = getPageWidth();

        int destY = -Math.round(i * pageHeight);
        int totalHeight = v.getHeight();

        int diff;
        if (pageHeight - destY > totalHeight && i > 0) {
            int heightSection = totalHeight - Math.round(i * pageHeight);
            destY = -Math.round((i - 1) * pageHeight) - heightSection;
        }
        diff = destY - v.getTop();

        // When the page is wider than the viewer the horizontal part is the clamp correction,
        // otherwise the caller's hCorr.
        mScroller.startScroll(0, 0, pageWidth > this.getWidth() ? corr.x : hCorr,
                diff, 400);

        post(this);
    }

    /**
     * The context must be a TabletPlanetActivity.
     */
    @Override
    public void onLongPress(final MotionEvent e) {

        TabletPlanetActivity act = (TabletPlanetActivity) getContext();
        act.showHideToolbar();

    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent e) {
        return onSingleTapConfirmedPrimitive(e, 0, 0);
    }

    /**
     * Hit-tests the current section; video, audio and button elements get onClick and the toolbar
     * toggles only when they do not handle it. Inner viewers are entered with the offset raised by
     * their frame times mScale, plus this section's left and top for scrollView types. Because
     * this method always returns true, only the innermost viewer toggles the toolbar.
     */
    public boolean onSingleTapConfirmedPrimitive(MotionEvent e, float xOffset, float yOffset) {
        TPSectionView v = mChildViews.get(mCurrent);
        TPLayoutElementViewInterface subView = v.hitTest(e, xOffset, yOffset);

        if (subView != null
                && subView instanceof TPlayoutElementEmbeddedVideoView) {
            TPlayoutElementEmbeddedVideoView videoPlayer = (TPlayoutElementEmbeddedVideoView) subView;
            boolean handled = videoPlayer.onClick();
            if (!handled) {
                TabletPlanetActivity act = (TabletPlanetActivity) getContext();
                act.showHideToolbar();
            }

        } else if (subView != null && subView instanceof TPLayoutElementAudio) {
            TPLayoutElementAudio audioPlayer = (TPLayoutElementAudio) subView;
            boolean handled = audioPlayer.onClick();
            if (!handled) {
                TabletPlanetActivity act = (TabletPlanetActivity) getContext();
                act.showHideToolbar();
            }

        } else if (subView != null
                && subView instanceof TPLayoutElementButtonView) {
            TPLayoutElementButtonView audioPlayer = (TPLayoutElementButtonView) subView;
            boolean handled = audioPlayer.onClick();
            if (!handled) {
                TabletPlanetActivity act = (TabletPlanetActivity) getContext();
                act.showHideToolbar();
            }
        } else if (subView != null && subView instanceof WidgetViewer) {

            boolean scrollType = false;
            if (subView.getLayoutElement() != null
                    && subView.getLayoutElement().getType()
                    .equals("scrollView")) {
                scrollType = true;
            }

            float myOffsetX = ((WidgetViewer) subView).element.getFrame().x * mScale;
            float myOffsetY = ((WidgetViewer) subView).element.getFrame().y * mScale;

            if (scrollType) {
                if (debugTouch) {
                    NSLog.log(this, "v:{" + v.getLeft() + "," + v.getTop()
                            + "} s:{" + myOffsetX + "," + myOffsetY + "}");
                }
                myOffsetX += v.getLeft();
                myOffsetY += v.getTop();
            }

            boolean handled = ((WidgetViewer) subView)
                    .onSingleTapConfirmedPrimitive(e, xOffset + myOffsetX, yOffset
                            + myOffsetY);

            if (!handled) {
                TabletPlanetActivity act = (TabletPlanetActivity) getContext();
                act.showHideToolbar();
            }
        } else {
            TabletPlanetActivity act = (TabletPlanetActivity) getContext();
            act.showHideToolbar();
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(final MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent e) {
        return false;
    }

    /**
     * Compares the larger axis and reports false when the content is at that edge; with top 0 and
     * distanceY -5 it returns false. Positive distances mean moving toward the bottom or right
     * end.
     */
    public boolean canScroll(final float distanceX, final float distanceY) {
        final TPSectionView v = mChildViews.get(mCurrent);
        if (Math.abs(distanceY) > Math.abs(distanceX)) { // vertical scroll
            if (!scrollVertical) {
                return false;
            } else {
                final int top = v.getTop();
                final int height = getHeight();
                final int vHeight = v.getHeight();
                final int maxScroll = vHeight - height;
                if ((distanceY < 0 && top >= 0)
                        || (distanceY > 0 && Math.abs(top) >= Math.abs(maxScroll))) {
                    return false;
                }
            }

        } else {

            if (!scrollHorizontal) {
                return false;
            } else {
                final int left = v.getLeft();
                final int width = getWidth();
                final int vWidth = v.getWidth();
                final int maxScroll = vWidth - width;
                if ((distanceX < 0 && left >= 0)
                        || (distanceX > 0 && Math.abs(left) >= Math.abs(maxScroll))) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Axis lock for the current gesture: blockVertical means vertical panning is applied. All
     * these fields are reset in handleTouchUp.
     */
    public boolean blockVertical = false;
    public boolean blockHorizontal = false;
    public boolean forceHorizontal = false;
    public boolean forceVertical = false;
    public boolean sendEvent = true;
    public float lastValueX = 0;
    public float lastValueY = 0;
    /**
     * Never assigned elsewhere in this class, so onTouchEvent always runs its DOWN and UP
     * handling.
     */
    private boolean softmoving = true;

    /**
     * Clears the current section's high-resolution state before it moves; onSettle draws it again.
     */
    public void resetHQ() {
        TPSectionView v = mChildViews.get(mCurrent);
        if (v != null) {
            v.resetHQ();
        }
    }

    /**
     * A nested viewer that cannot scroll passes the distances outward. At minimum scale with both
     * axes enabled, the first scroll locks the dominant axis for the gesture; when zoomed or
     * single-axis, each enabled axis pans. Always returns true.
     */
    @Override
    public boolean
    onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {

        {
            final ViewParent parent = getParent().getParent();
            if (parent != null && parent instanceof WidgetViewer
                    && !canScroll(distanceX, distanceY)) {
                final WidgetViewer viewer = (WidgetViewer) parent;
                viewer.onScroll(null, null, distanceX, distanceY);
            } else {
                TPSectionView v = mChildViews.get(mCurrent);
                v.updatePosition();

                if (!mScrollDisabled) {
                    if (scrollHorizontal && scrollVertical && mScale == minScale) {

                        // scroll
                        if (!blockVertical && !blockHorizontal) {
                            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                                blockVertical = true;
                                blockHorizontal = false;
                            } else if (Math.abs(distanceY) < Math
                                    .abs(distanceX)) {
                                blockHorizontal = true;
                                blockVertical = false;
                            }

                        }

                        if (blockVertical && !forceHorizontal) {
                            mYScroll -= distanceY; // scroll
                        }

                        if (blockHorizontal && !forceVertical) {
                            mXScroll -= distanceX;
                        }

                    } else {
                        if (scrollHorizontal && !forceVertical) {
                            mXScroll -= distanceX;
                        }

                        if (scrollVertical && !forceHorizontal) {
                            mYScroll -= distanceY;
                        }
                    }
                    resetHQ();
                    propagateLayout();
                }
            }
            return true;
        }

    }

    /**
     * Walks up through section and viewer pairs and requests layout on the outermost viewer, so an
     * outer layout positions the nested content.
     */
    private void propagateLayout() {
        final ViewParent pa = getParent();

        if (pa != null && pa instanceof TPSectionView) {

            final ViewParent pp = pa.getParent();
            if (pp != null && pp instanceof WidgetViewer) {
                final WidgetViewer wp = (WidgetViewer) pp;
                wp.propagateLayout();
            } else {
                requestLayout();
            }
        } else {
            requestLayout();
        }

    }

    /**
     * Returns the innermost nested viewer under the touch, or null when the touch hits none.
     */
    public WidgetViewer complexHitTest(final MotionEvent e) {
        return complexHitTestPrimitive(e, 0, 0);
    }

    public WidgetViewer complexHitTestPrimitive(final MotionEvent e, final float xOffset,
                                                final float yOffset) {

        final TPSectionView v = mChildViews.get(mCurrent);
        TPLayoutElementViewInterface subView = v.hitTest(e, xOffset, yOffset);

        if (subView != null && subView instanceof WidgetViewer) {
            boolean scrollType = false;
            if (subView.getLayoutElement() != null
                    && subView.getLayoutElement().getType()
                    .equals("scrollView")) {
                scrollType = true;
            }

            float myOffsetX = ((WidgetViewer) subView).element.getFrame().x * mScale;
            float myOffsetY = ((WidgetViewer) subView).element.getFrame().y * mScale;

            if (scrollType) {
                if (debugTouch) {
                    NSLog.log(this, "v:{" + v.getLeft() + "," + v.getTop()
                            + "} s:{" + myOffsetX + "," + myOffsetY + "}");
                }
                myOffsetX += v.getLeft();
                myOffsetY += v.getTop();
            }

            WidgetViewer deep = ((WidgetViewer) subView)
                    .complexHitTestPrimitive(e, xOffset + myOffsetX, yOffset + myOffsetY);
            if (deep == null) {
                return (WidgetViewer) subView;
            } else {
                return deep;
            }
        } else {
            return null;
        }

    }

    @Override
    public void onShowPress(final MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        return false;
    }

    /**
     * Clears pending offsets and disables panning for the pinch.
     */
    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        mScaling = true;
        mYScroll = 0;
        mXScroll = 0;
        mScrollDisabled = true; // no scroll for eventual jitter
        resetHQ();
        TPSectionView v = mChildViews.get(mCurrent);

        v.onScaleBegin(detector);
        return true;
    }

    /**
     * Clamps the new scale, so factor is the real ratio; at maxScale 2.0 a further 1.1 gives
     * factor 1.
     */
    @Override
    public boolean onScale(final ScaleGestureDetector sgd) {
        float previousScale = mScale;
        float min_scale = minScale;
        float max_scale = maxScale;

        mScale = Math.min(Math.max(mScale * sgd.getScaleFactor(), min_scale),
                max_scale);
        float factor = mScale / previousScale;

        TPSectionView v = mChildViews.get(mCurrent);

        if (v != null) {

            if (element == null) {

                // Top-level only: height scales with the pinch within minHeight and maxHeight, and
                // the replacement FrameLayout params assume a FrameLayout parent.
                int previousHeight = getHeight();
                int previousWidth = getWidth();

                int finalHeight = (int) (previousHeight * factor);
                finalHeight = Math.min(finalHeight, this.maxHeight);
                finalHeight = Math.max(finalHeight, this.minHeight);
                if (finalHeight != previousHeight) {
                    setLayoutParams(new FrameLayout.LayoutParams(previousWidth, finalHeight,
                            Gravity.CENTER));
                }

                // Keeps the point under the focus still: focus 500, origin 100, factor 1.2 gives
                // xScroll 400 and moves the origin by -80 to 20, and 20 + 480 = 500.
                int xScroll = ((int) sgd.getFocusX() - (v.getLeft() + mXScroll));
                int yScroll = ((int) sgd.getFocusY() - (v.getTop() + mYScroll));

                mXScroll += xScroll - xScroll * factor;
                mYScroll += yScroll - yScroll * factor;
            }

            propagateLayout();
        }

        v.onScale(sgd);

        return true;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector sgd) {
        TPSectionView v = mChildViews.get(mCurrent);

        v.onScaleEnd(sgd);
        mScaling = false;

    }

    /**
     * While flying the settle is skipped; run() settles when the fling ends.
     */
    public void postRefresh() {
        if (!flying) {
            final TPSectionView v = mChildViews.get(mCurrent);
            if (v != null) {

                postSettle(v);
            }
        }
    }

    /**
     * Two-finger touches are always taken for pinching; otherwise only touches on a button element
     * are taken, so the tap reaches onSingleTapConfirmed and the button's onClick, and the rest go
     * to the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = true;
        int pointerCount = event.getPointerCount();

        if (pointerCount <= 1 || pointerCount >= 3) {


            final TPSectionView v = mChildViews.get(mCurrent);
            TPLayoutElementViewInterface subView = v.hitTest(event, 0, 0);


            if (subView != null && subView instanceof TPLayoutElementButtonView) {
                result = true;
            } else {
                result = false;
            }
        }


        return result;
    }

    /**
     * The pinch detector runs only for exactly two pointers in a top-level viewer; returning true
     * keeps the gesture here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int pointerCount = event.getPointerCount();

        if (pointerCount > 1 && pointerCount < 3 && element == null) {
            mScaleGestureDetector.onTouchEvent(event);
        }
        final TPSectionView v = mChildViews.get(mCurrent);
        if (mScaling || !mGestureDetector.onTouchEvent(event) || softmoving) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mUserInteracting = true;

                    propagateLayout();
                    break;
                case MotionEvent.ACTION_UP:
                    handleTouchUp(v);

                    v.propagateTouchUp();
                    break;
            }
        }

        return true;
    }

    /**
     * Called by an inner viewer so the outer one resets with it.
     */
    public void handleTouchUp() {
        final TPSectionView v = mChildViews.get(mCurrent);

        handleTouchUp(v);
    }

    /**
     * Resets the outer viewer first, then this viewer's gesture flags. When idle, page-scroll
     * sections whose bottom is above the screen bottom slide into bounds, ones with a page
     * boundary on screen snap to a page, and others slide into bounds.
     */
    public void handleTouchUp(TPSectionView v) {


        ViewParent parent = getParent().getParent();
        if (parent != null && parent instanceof WidgetViewer) {
            WidgetViewer viewer = (WidgetViewer) parent;
            viewer.handleTouchUp();
        }

        forceVertical = false;
        forceHorizontal = false;

        mUserInteracting = false;
        mScrollDisabled = false;

        blockVertical = false;
        blockHorizontal = false;
        sendEvent = true;
        lastValueY = 0;
        lastValueX = 0;

        if (v != null) {

            if (v != null) {
                if (mScroller.isFinished() && !flying) {
                    if (v.getSection().isPageScroll()) {
                        if (this.getHeight() - v.getTop() > v.getHeight()) {
                            slideViewOntoScreen(v);
                        } else {
                            int top = -v.getTop();
                            int pageHeight = Math.round(getPageHeight());
                            float screenBegin = top / (float) pageHeight;
                            int sbint = (int) screenBegin;
                            float pageEndFromSB = 1 + sbint - screenBegin;
                            int heightOnScreen = (int) (pageHeight * pageEndFromSB);

                            int finalHeight = Math.min(heightOnScreen, this.getHeight());
                            if (finalHeight < this.getHeight()) {
                                snapToCurrentPage();
                            } else {
                                slideViewOntoScreen(v);
                            }
                        }
                    } else {
                        slideViewOntoScreen(v);
                    }
                }

                if (mScroller.isFinished() && !flying) {
                    postSettle(v);
                }

            }

            propagateLayout();
        }
    }

    /**
     * Re-measures every attached child to fit this viewer scaled by mScale.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int n = getChildCount();

        for (int i = 0; i < n; i++) {
            measureView(getChildAt(i));
        }
    }

    /**
     * Applies pending offsets to the current child, switches sections at mid-screen, drops far
     * children, clamps the current child and places its neighbours.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, final int r,
                            final int b) {

        super.onLayout(changed, l, t, r, b);

        TPSectionView cv = mChildViews.get(mCurrent);
        if (cv != null && element == null) {

            cv.updatePosition();
        }

        if (!mResetLayout) {

            if (cv != null) {
                final Point cvOffset = subScreenSizeOffset(cv);

                // If the current child's right edge, with centring offset, half gap and pending
                // scroll, is left of mid-screen, the next section becomes current; width 1000 with
                // an edge at 480 switches.
                if (cv.getLeft() + cv.getMeasuredWidth() + cvOffset.x + GAP / 2
                        + mXScroll < this.getWidth() / 2
                        && mCurrent + 1 < mAdapter.getCount()) {
                    // The unsettle and run() are posted so they take effect after this pass.
                    postUnsettle(cv);
                    post(this);
                    onMoveOffChild(mCurrent);
                    mCurrent++;
                    onMoveToChild(mCurrent);
                }

                // Mirror test: a left edge past mid-screen makes the previous section current.
                if (cv.getLeft() - cvOffset.x - GAP / 2 + mXScroll >= this
                        .getWidth() / 2 && mCurrent > 0) {
                    postUnsettle(cv);
                    post(this);
                    onMoveOffChild(mCurrent);
                    mCurrent--;
                    onMoveToChild(mCurrent);

                }

            }

            // Remove unrelated views and store reusables in the
            // cache
            final int numChildren = mChildViews.size();

            // Keys are copied first because removing from the SparseArray shifts the positions
            // being looped over.
            final int[] childIndices = new int[numChildren];
            for (int i = 0; i < numChildren; i++) {
                childIndices[i] = mChildViews.keyAt(i);
            }

            for (int i = 0; i < numChildren; i++) {
                final int ai = childIndices[i];
                // removes non visible views
                if (ai < mCurrent - 1 || ai > mCurrent + 1) {
                    final TPSectionView v = mChildViews.get(ai);
                    onNotInUse(v);
                    if (useCache) {
                        mViewCache.add(v);
                    }
                    removeViewInLayout(v);
                    mChildViews.remove(ai);
                }
            }

        } else { // reset.. remove all views.
            // Reset path: only the current child survives and pending offsets are dropped.
            mResetLayout = false;
            mYScroll = mXScroll = 0;
            TPSectionView saveCurrentView = null;
            final int numChildren = mChildViews.size();
            for (int i = 0; i < numChildren; i++) {
                final int check = mChildViews.keyAt(i);
                final TPSectionView v = mChildViews.valueAt(i);
                if (check == mCurrent) {
                    saveCurrentView = v;
                } else {

                    onNotInUse(v);
                    if (useCache) {
                        mViewCache.add(v);
                    }
                    removeViewInLayout(v);
                }
            }
            mChildViews.clear();
            if (saveCurrentView != null) {
                mChildViews.append(mCurrent, saveCurrentView);
            }
            post(this);
        }

        // Position the displayed child
        boolean notPresent = mChildViews.get(mCurrent) == null;
        // A new top-level child starts at its centring offset; an existing one moves by the
        // pending offsets.
        cv = getOrCreateChild(mCurrent);
        final Point cvOffset = subScreenSizeOffset(cv);
        if (element == null) {
            if (notPresent) {
                l = cvOffset.x;
                t = cvOffset.y;
            } else {
                l = cv.getLeft() + mXScroll;
                t = cv.getTop() + mYScroll;
            }
        } else {
            l = cv.getLeft() + mXScroll;
            t = cv.getTop() + mYScroll;

            // first load with offset
            if (notPresent && element != null && initialOffset != null) {
                l += initialOffset.width * mScale;
                t += initialOffset.height * mScale;
            }

        }
        // Offsets are consumed here, so run() and onScroll only add new movement.
        mXScroll = mYScroll = 0;
        int right, bottom;
        right = l + cv.getMeasuredWidth();
        bottom = t + cv.getMeasuredHeight();

        // When idle the child is clamped on both axes; during interaction only vertically, and
        // only when it fits the height, so short sections stay centred while panned.
        if (!mUserInteracting && mScroller.isFinished()) {
            final Point corr = getCorrection(getScrollBounds(l, t, right,
                    bottom));
            right += corr.x;
            l += corr.x;
            t += corr.y;
            bottom += corr.y;
        } else if (cv.getMeasuredHeight() <= this.getHeight()) {
            final Point corr = getCorrection(getScrollBounds(l, t, right,
                    bottom));
            t += corr.y;
            bottom += corr.y;
        }

        float prevScale = cv.getScale();
        cv.setScale(mScale);
        // set the new size
        if (element != null && prevScale != mScale) {

            // When a nested viewer's scale changes, the top scales too: -100 at 1.0 to 1.5 becomes
            // -150.
            int newTop = Math.round(t * (mScale / prevScale));
            int diff = newTop - t;
            t += diff;
            bottom += diff;
        }

        cv.layout(l, t, right, bottom);
        // Neighbours are created if missing and placed at top 0, separated by GAP plus both
        // centring offsets.
        if (mCurrent > 0) {
            final TPSectionView lv = getOrCreateChild(mCurrent - 1);
            lv.setScale(mScale);
            final Point leftOffset = subScreenSizeOffset(lv);
            final int gap = leftOffset.x + GAP + cvOffset.x;
            lv.layout(l - lv.getMeasuredWidth() - gap, 0, l - gap, lv.getMeasuredHeight());
        }
        if (mCurrent + 1 < mAdapter.getCount()) {
            final TPSectionView rv = getOrCreateChild(mCurrent + 1);
            rv.setScale(mScale);
            final Point rightOffset = subScreenSizeOffset(rv);
            final int gap = cvOffset.x + GAP + rightOffset.x;
            rv.layout(right + gap, 0, rv.getMeasuredWidth() + right + gap,
                    rv.getMeasuredHeight());
        }

        invalidate();

        // First layout of a top-level viewer: apply the start offset, settle and centre.
        if (isStarting() && element == null) {
            setStarting(false);

            final TPSectionView first = mChildViews.get(mCurrent);
            if (mStartOffset > 0) {
                first.goToOffset(mStartOffset, getPageHeight());
            }
            postSettle(first);
            onMoveToChild(mCurrent);
        }
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * AdapterView method that always throws here.
     */
    public View getSelectedView() {
        throw new UnsupportedOperationException("no soportado");
    }

    /**
     * Drops every child; the next layout recreates them from the new adapter. mCurrent is kept.
     */
    public void setAdapter(final Adapter adapter) {
        mAdapter = adapter;
        mChildViews.clear();
        removeAllViewsInLayout();
        propagateLayout();
    }

    public void setSelection(final int index) {
        throw new UnsupportedOperationException("no soportado");
    }

    private View getCached() {
        if (!useCache || mViewCache.size() == 0) {
            return null;
        } else {
            return mViewCache.removeFirst();
        }
    }

    /**
     * The adapter must return TPSectionView instances; new views are added, measured and passed to
     * the hooks.
     */
    private TPSectionView getOrCreateChild(final int i) {
        TPSectionView v = mChildViews.get(i);
        if (v == null) {

            v = (TPSectionView) mAdapter.getView(i, getCached(), this);
            v.setScale(mScale);
            addAndMeasureChild(i, v);
            onChildSetup(i, v);
            onScaleChild(v, mScale);
        }
        return v;
    }

    private void addAndMeasureChild(final int i, final View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
        }
        // addViewInLayout adds without requesting another layout, as this runs inside onLayout.
        addViewInLayout(v, 0, params, true);
        mChildViews.append(i, (TPSectionView) v);

        measureView(v);
    }

    /**
     * First measures with unspecified specs for the natural size, then fits it to the viewer
     * keeping proportions and multiplies by mScale: 768x1024 in 1536x1024 gives scale 1, and with
     * mScale 1.5 the result is 1152x1536.
     */
    private void measureView(final View v) {

        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        float scaleW = getWidth() / (float) v.getMeasuredWidth();
        float scaleH = getHeight() / (float) v.getMeasuredHeight();
        float scale = Math.min(scaleW, scaleH);

        v.measure(MeasureSpec.EXACTLY
                | (int) (v.getMeasuredWidth() * scale * mScale),
                MeasureSpec.EXACTLY
                        | (int) (v.getMeasuredHeight() * scale * mScale));
    }

    /**
     * Range of shifts that keeps content covering the screen: xmin is width minus right, xmax
     * minus left. When content is smaller, min exceeds max and a top-level viewer collapses both
     * to their midpoint, which centres it; a nested viewer fixes xmin at 0.
     */
    private Rect getScrollBounds(final int left, final int top, final int right,
                                 final int bottom) {
        int xmin = this.getWidth() - right;
        int xmax = -left;
        int ymin = this.getHeight() - bottom;
        int ymax = -top;

        if (element == null) {
            if (xmin > xmax) {
                xmin = xmax = (xmin + xmax) / 2;
            }
            if (ymin > ymax)
                ymin = ymax = (ymin + ymax) / 2;
        } else {
            xmin = 0;
        }

        return new Rect(xmin, ymin, xmax, ymax);
    }

    private Rect getScrollBounds(final View v) {
        return getScrollBounds(
                v.getLeft() + mXScroll,
                v.getTop() + mYScroll,
                v.getLeft() + v.getMeasuredWidth() + mXScroll,
                v.getTop() + v.getMeasuredHeight() + mYScroll
        );
    }

    /**
     * Clamps 0 into each range, giving the shift that brings content into bounds; a wide child
     * with left 50 has xmax -50, so the shift is -50.
     */
    private Point getCorrection(final Rect bounds) {
        return new Point(Math.min(Math.max(0, bounds.left), bounds.right), Math.min(Math.max(0, bounds.top), bounds.bottom));
    }

    /**
     * Deferred so the settle sees the finished layout.
     */
    private void postSettle(final View v) {
        post(new Runnable() {
            public void run() {
                onSettle((TPSectionView) v);
            }
        });
    }

    private void postUnsettle(final View v) {
        post(
                new Runnable() {
                    public void run() {
                        onUnsettle(v);
                    }
                }
        );
    }

    /**
     * Animates the correction over 400 milliseconds; does nothing when the view is already in
     * bounds.
     */
    private void slideViewOntoScreen(final View v) {
        final Point corr = getCorrection(getScrollBounds(v));
        if (corr.x != 0 || corr.y != 0) {
            mScrollerLastX = mScrollerLastY = 0;
            mScroller.startScroll(0, 0, corr.x, corr.y, 400);
            post(this);
        }
    }

    /**
     * Half the spare space on each axis, 0 when the child is larger.
     */
    private Point subScreenSizeOffset(final View v) {
        return new Point(Math.max((getWidth() - v.getMeasuredWidth()) / 2, 0),
                Math.max((getHeight() - v.getMeasuredHeight()) / 2, 0));
    }

    /**
     * An axis must exceed twice the other to count: vx 300 and vy 100 give MOVING_RIGHT.
     */
    private static int directionOfTravel(final float vx, final float vy) {
        if (Math.abs(vx) > 2 * Math.abs(vy)) {
            return (vx > 0) ? MOVING_RIGHT : MOVING_LEFT;
        } else if (Math.abs(vy) > 2 * Math.abs(vx)) {
            return (vy > 0) ? MOVING_DOWN : MOVING_UP;
        } else {
            return MOVING_DIAGONALLY;
        }
    }

    /**
     * The interface methods from here have empty bodies or return null or false, except the layout
     * element accessors and the centring methods.
     */
    public void setLayerID(String id) {

    }

    public String getLayerID() {
        return null;
    }

    public void setDebug(boolean value) {

    }

    public void setViewBackground(String background) {

    }

    public String getViewBackground() {
        return null;
    }

    public void setVisibleAtLaunch(boolean value) {

    }

    public boolean getVisibleAtLaunch() {
        return false;
    }

    /**
     * A non-null element marks this viewer as nested.
     */
    public TabletPlanetLayoutElement getLayoutElement() {
        return element;
    }

    public void setLayoutElement(TabletPlanetLayoutElement element) {
        this.element = element;
    }

    public String getLayoutDescription() {

        return null;
    }

    /**
     * Centres the child at index 0, not mCurrent.
     */
    public void onCenter() {
        onMoveToChild(0);

    }

    public void onUnCenter() {
        onMoveOffChild(0);

    }

    public void removing() {

    }

    public void inScreen() {

    }

    public void outScreen() {

    }

    /**
     * Callback used by applyToChildren for each attached child.
     */
    abstract static class ViewMapper {
        abstract void applyToView(View v);
    }

    /**
     * Uncentres the current section and both neighbours; missing ones are skipped.
     */
    public void cleanUp() {
        onMoveOffChild(mCurrent);
        onMoveOffChild(mCurrent + 1);
        onMoveOffChild(mCurrent - 1);
    }

}
