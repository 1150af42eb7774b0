package com.torlenex.upwords;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

// -----------------------------------------------------------------------
//                          SCOREBADGE
// -----------------------------------------------------------------------
// This represents a Score-Badge in the UI, a view we can show, hide,
// attach to tiles, etc.
// -----------------------------------------------------------------------
public class ScoreBadge extends View {
    /**
     * show() sets mParent and mMyTile. hide() clears only the tile, so the parent is kept for the
     * next show().
     */
    public ViewGroup mParent = null;
    public Tile mMyTile = null;
    public int mValue = 0; // value I display
    protected Paint mPaint = new Paint();
    public int mBackgroundColor = 0xff0497d3;
    private GlobalMonkey gm = GlobalMonkey.getSingleton();
    
    // Default constructor
    public ScoreBadge(Context context) {
        super(context);
        // A badge stays GONE until show() is called with an attached tile and parent.
        setVisibility(GONE);
        setDrawingCacheEnabled(true);
    }

    // Constructor with color
    public ScoreBadge(Context context, int color) {
        super(context);
        mBackgroundColor = color;
        setVisibility(GONE);
        setDrawingCacheEnabled(true);
    }
    
    // removeParent()
    public boolean removeParent() {
        if (getParent() != null) {
            ViewGroup myGroup = (ViewGroup)getParent();
            myGroup.removeView(this);
            return true; // it hasd a proper parent, so I removed it
        }
        return false; // I didn't have a proper parent
    }

    // show()
    public void show(ViewGroup parent, Tile myTile, int value) {
        // Both parent and tile must already sit in a view hierarchy. Otherwise the call returns
        // and leaves the badge's previous state and value untouched.
        if (parent == null)
            return; // can't show myself right now
        if (myTile == null)
            return; // can't show myself right now
        if (parent.getParent() == null)
            return; // can't show myself right now
        if (myTile.getParent() == null)
            return; // can't show myself right now
        if (parent.getRootView() == null)
            return; // can't show myself right now
        if (myTile.getRootView() == null)
            return; // can't show myself right now
        
        mMyTile = myTile;
        mParent = parent;
        setVisibility(VISIBLE);

        mValue = value;
        redrawBadge();
    }
    
    // redrawBadge()
    public void redrawBadge() {
        // Requires show() to have set both tile and parent. The view is detached and re-added
        // because addView throws IllegalStateException for a child that already has a parent.
        if (mParent == null)
            return; // can't draw myself right now
        if (mMyTile == null)
            return; // can't draw myself right now

        // remove from the parent first, it is re-added below
        removeParent();
        int rm = gm.getRelativeLeft(mMyTile, mParent);
        int rs = gm.getRelativeLeft(mParent, mParent);
        // Offset is the tile position plus two thirds of the tile size, truncated to int. For
        // example, mTileSize 90 gives 90 - 30 = 60 px, placing the badge over the tile's
        // lower-right corner.
        setTranslationX(rm - rs + (int)mMyTile.mTileSize - (int)mMyTile.mTileSize / 3);

        rm = gm.getRelativeTop(mMyTile, mParent);
        rs = gm.getRelativeTop(mParent, mParent);
        setTranslationY(rm - rs + (int)mMyTile.mTileSize - (int)mMyTile.mTileSize / 3);
        // The badge is sized to half a tile, e.g. 45 px for a 90 px tile.
        setBottom((int)mMyTile.mTileSize / 2);
        setRight((int)mMyTile.mTileSize / 2);
        mParent.addView(this);
    }
    
    // hide()
    public void hide() {
        // The view stays attached to its parent. redrawBadge() returns early until show() supplies
        // a tile again.
        setVisibility(GONE);
        mMyTile = null;
    }

    // onDraw()
    @Override 
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // fill it
        mPaint.setAntiAlias(true);
        mPaint.setColor(mBackgroundColor);
        mPaint.setStyle(Paint.Style.FILL);
        // The inset is 10% of the height on every side and both axes use the height, so the circle
        // assumes the view is at least as wide as it is tall. For example, height 40 gives an oval
        // from 4 to 36.
        RectF oval = new RectF(getHeight() * 0.10f, getHeight() * 0.10f, getHeight() * 0.90f, getHeight() * 0.90f);
        canvas.drawOval(oval, mPaint);
                    
        // and draw a circle around it in white, with that same circle coordinate
        mPaint.setColor(0xffffffff);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 6.5% of the height, centred on the oval's edge, and reuses the same oval
        // as the fill.
        mPaint.setStrokeWidth((float)((float)getHeight() * 0.065f));
        canvas.drawOval(oval, mPaint);

        // and draw the characters
        mPaint.setColor(0xffffffff);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(Math.round((float)getHeight() * 0.470f));
        int xPos = (canvas.getWidth() / 2);
        // Ascent is negative, so subtracting half of (descent + ascent) drops the baseline to
        // centre the glyphs. For example, with ascent -14 and descent 4, the baseline is height/2
        // + 5.
        int yPos = (int)(canvas.getHeight() / 2 - (mPaint.descent() + mPaint.ascent()) / 2f); 
        canvas.drawText(""+mValue, xPos, yPos, mPaint);
    }
}
