/*
 * A small stand-in for the SlidingMenu library (jfeinstein10, com.jeremyfeinstein.slidingmenu.lib), which no
 * registry here serves. Written from this app's calls only (MainActivity, GameBoard, TileView,
 * DictionaryFragment, ComposeHelpers.kt): a left menu and a right (secondary) menu under the content; showing
 * one moves the content aside by the menu's width, as the library does, with no sliding animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Extends FrameLayout, where the library's SlidingMenu is a RelativeLayout hosting its own above
 * and behind views; this stub also lacks the library's RIGHT mode and OnOpenListener.
 */
public class SlidingMenu extends FrameLayout {

    /** Mode: only the left menu. */
    public static final int LEFT = 0;
    /** Mode: the left menu and the secondary (right) menu. */
    public static final int LEFT_RIGHT = 2;

    /** Touch mode: a swipe opens a menu only when it starts at the screen edge. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** Touch mode: a swipe anywhere on the content opens a menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** Touch mode: a swipe never opens a menu. */
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = 2;

    // width of the edge strip where a swipe may start in TOUCHMODE_MARGIN
    private static final int MARGIN_DP = 48;

    private View mContent;
    private View mMenu;
    private View mSecondaryMenu;

    private int mMode = LEFT;
    private int mShowing = SHOWING_CONTENT;

    // the last of setBehindWidth / setBehindOffset decides the menu width
    private int mBehindWidth = -1;
    private int mBehindOffset = 0;

    private boolean mSlidingEnabled = true;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;

    private Drawable mShadowDrawable;
    private Drawable mSecondaryShadowDrawable;
    private int mShadowWidth;

    private OnOpenedListener mOpenedListener;
    private OnCloseListener mCloseListener;
    private OnClosedListener mClosedListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mTracking;
    private boolean mTapCloses;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The content (the activity's own layout); SlidingActivity sets it. */
    public void setContent(View view, ViewGroup.LayoutParams params) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = view;
        // above the menus, below any view added to the SlidingMenu later
        int index = (mMenu != null ? 1 : 0) + (mSecondaryMenu != null ? 1 : 0);
        addView(view, index, params);
    }

    /** The left (behind) menu; SlidingActivity.setBehindContentView sets it. */
    public void setMenu(View view) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        updateViews();
    }

    public void setSecondaryMenu(int res) {
        View view = inflate(getContext(), res, null);
        if (mSecondaryMenu != null) {
            removeView(mSecondaryMenu);
        }
        mSecondaryMenu = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        updateViews();
    }

    public void setMode(int mode) {
        // Any int is taken here, where the library throws IllegalStateException for a mode other
        // than LEFT, RIGHT or LEFT_RIGHT.
        mMode = mode;
        // a secondary menu that is open when the mode drops it is closed
        if (mMode == LEFT && mShowing == SHOWING_SECONDARY) {
            showContent();
        }
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        requestLayout();
    }

    /** The menu leaves this many pixels of the content in view. */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        mBehindWidth = -1;
        requestLayout();
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadowDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    public void setShadowWidth(int width) {
        mShadowWidth = width;
        invalidate();
    }

    /**
     * The library darkens a menu by this degree while it slides, in proportion to how far it is still closed.
     * Here a menu is only ever fully open or closed, where that darkening is nil, so nothing is drawn.
     */
    public void setFadeDegree(float degree) {
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    /** True while either menu is open (as in the library). */
    public boolean isMenuShowing() {
        return mShowing != SHOWING_CONTENT;
    }

    public boolean isSecondaryMenuShowing() {
        return mShowing == SHOWING_SECONDARY;
    }

    public void showMenu() {
        open(SHOWING_MENU);
    }

    public void showSecondaryMenu() {
        if (mMode == LEFT_RIGHT) {
            open(SHOWING_SECONDARY);
        }
    }

    /**
     * The library calls OnCloseListener when closing starts and OnClosedListener when it ends;
     * here both run at once, one before and one after the state change, and OnOpenedListener in
     * open likewise runs at once rather than after an opening animation.
     */
    public void showContent() {
        if (mShowing == SHOWING_CONTENT) {
            return;
        }
        if (mCloseListener != null) {
            mCloseListener.onClose();
        }
        mShowing = SHOWING_CONTENT;
        updateViews();
        if (mClosedListener != null) {
            mClosedListener.onClosed();
        }
    }

    /** Closes an open menu, or opens the left one. */
    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void open(int which) {
        if (mShowing == which) {
            return;
        }
        mShowing = which;
        updateViews();
        if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    private void updateViews() {
        if (mMenu != null) {
            mMenu.setVisibility(mShowing == SHOWING_MENU ? VISIBLE : INVISIBLE);
        }
        if (mSecondaryMenu != null) {
            mSecondaryMenu.setVisibility(mShowing == SHOWING_SECONDARY ? VISIBLE : INVISIBLE);
        }
        placeContent();
        requestLayout();
        invalidate();
    }

    // the content moves right by the left menu's width, or left by the right menu's width
    private void placeContent() {
        if (mContent == null) {
            return;
        }
        if (mShowing == SHOWING_MENU && mMenu != null) {
            mContent.setTranslationX(mMenu.getWidth());
        } else if (mShowing == SHOWING_SECONDARY && mSecondaryMenu != null) {
            mContent.setTranslationX(-mSecondaryMenu.getWidth());
        } else {
            mContent.setTranslationX(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int behind = mBehindWidth >= 0 ? mBehindWidth : width - mBehindOffset;
        behind = Math.max(0, Math.min(behind, width));
        if (mMenu != null) {
            mMenu.getLayoutParams().width = behind;
        }
        if (mSecondaryMenu != null) {
            mSecondaryMenu.getLayoutParams().width = behind;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeContent();
    }

    // the shadow lies on the menu along the content's edge
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == mContent && mShadowWidth > 0) {
            int edge;
            if (mShowing == SHOWING_MENU && mShadowDrawable != null) {
                edge = Math.round(mContent.getLeft() + mContent.getTranslationX());
                mShadowDrawable.setBounds(edge - mShadowWidth, mContent.getTop(), edge, mContent.getBottom());
                mShadowDrawable.draw(canvas);
            } else if (mShowing == SHOWING_SECONDARY && mSecondaryShadowDrawable != null) {
                edge = Math.round(mContent.getRight() + mContent.getTranslationX());
                mSecondaryShadowDrawable.setBounds(edge, mContent.getTop(), edge + mShadowWidth, mContent.getBottom());
                mSecondaryShadowDrawable.draw(canvas);
            }
        }
        return result;
    }

    // Swipes: with sliding enabled, a horizontal swipe on the content opens the menu on that side, or closes
    // the open menu; a tap on the part of the content still in view closes the open menu.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean taken = handleTouch(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return mTracking || mTapCloses;
        }
        return taken || mTracking || mTapCloses;
    }

    private boolean handleTouch(MotionEvent ev) {
        if (!mSlidingEnabled) {
            mTracking = false;
            mTapCloses = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                if (mShowing == SHOWING_CONTENT) {
                    mTracking = swipeMayStartAt(mDownX);
                    mTapCloses = false;
                } else {
                    mTracking = onContentInView(mDownX);
                    mTapCloses = mTracking;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    return false;
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // Unlike the library, where the content follows the finger and the drag distance
                // and speed at release decide the result, one move past the touch slop opens or
                // closes a menu at once.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    mTracking = false;
                    mTapCloses = false;
                    swipe(dx);
                    return true;
                }
                if (Math.abs(dy) > mTouchSlop) {
                    mTracking = false;
                    mTapCloses = false;
                }
                return false;
            case MotionEvent.ACTION_UP:
                mTracking = false;
                if (mTapCloses) {
                    mTapCloses = false;
                    showContent();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_POINTER_DOWN: // a second finger: a pinch, not a swipe or tap
            case MotionEvent.ACTION_CANCEL:
                mTracking = false;
                mTapCloses = false;
                return false;
        }
        return false;
    }

    private boolean swipeMayStartAt(float x) {
        if (mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        if (mTouchModeAbove == TOUCHMODE_MARGIN) {
            float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
            return x <= margin || (mMode == LEFT_RIGHT && x >= getWidth() - margin);
        }
        return false;
    }

    private boolean onContentInView(float x) {
        if (mShowing == SHOWING_MENU && mMenu != null) {
            return x >= mMenu.getWidth();
        }
        if (mShowing == SHOWING_SECONDARY && mSecondaryMenu != null) {
            return x < getWidth() - mSecondaryMenu.getWidth();
        }
        return false;
    }

    private void swipe(float dx) {
        if (mShowing == SHOWING_CONTENT) {
            if (dx > 0) {
                showMenu();
            } else {
                showSecondaryMenu();
            }
        } else if ((mShowing == SHOWING_MENU && dx < 0) || (mShowing == SHOWING_SECONDARY && dx > 0)) {
            showContent();
        }
    }
}
