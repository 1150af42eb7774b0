/*
 * Keeps a round badge pinned to one tile of a TileBoard, starting hidden in both constructors.
 * show() checks its inputs and, for automatic calls, a stored preference, then remembers the board
 * and tile and calls redrawBadge(). redrawBadge() takes the view off its current parent, sizes it
 * from the tile and puts it back on the board at the tile's position. hide() makes it gone and
 * forgets the tile, so redrawBadge() does nothing until show() runs again. onDraw paints a filled
 * circle, a white ring and an icon bitmap.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

//===============================================================================================
//===============================================================================================
public class RankBadge extends View {

    // data
    public TileBoard tileBoard;
    public Tile mMyTile;

    // colors
    public int mBackgroundColor = 0xFF0497D3;
    protected Paint mPaint = new Paint();

    private GlobalMonkey gm = GlobalMonkey.getSingleton();

    //-------------------------------------------------------------------------
    public RankBadge(Context context) {
        super(context);
        setVisibility(View.GONE);
        setDrawingCacheEnabled(true);
    }
    //-------------------------------------------------------------------------
    public RankBadge(Context context, int color) {
        super(context);
        mBackgroundColor = color;
        setVisibility(View.GONE);
        setDrawingCacheEnabled(true);
    }

    //-------------------------------------------------------------------------
    public boolean removeParent() {
        // Android refuses to add a view that already has a parent, so redrawBadge() calls this
        // before re-adding the badge to the board.
        if(this.getParent() != null) {
            ((ViewGroup)this.getParent()).removeView(this);
            return true;
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------------------
    public void show(TileBoard board, Tile tile, boolean touched) {
        // test if we're good
        if(!touched && gm.activity != null) {
            // The preference is only consulted when show() was not triggered by a touch; a touch
            // always shows the badge. A missing key counts as on.
            boolean on = gm.upwordsPrefs.getBoolean("showRankBadge", true);
            if (!on) return;
        }
        if(board == null) return;
        if(tile == null) return;
        // Board and tile must both be attached, so the relative-position lookups in redrawBadge()
        // have a view hierarchy to measure against.
        if(board.getParent() == null) return;
        if(tile.getParent() == null) return;
        if(board.getRootView() == null) return;
        if(tile.getRootView() == null) return;

        // save data
        mMyTile = tile;
        tileBoard = board;

        this.setVisibility(View.VISIBLE);
        redrawBadge();
        // Only a touch also opens the board's popup; automatic shows just draw the badge.
        if(touched) tileBoard.showPopup();
    }

    //-----------------------------------------------------------------------------------------------------
    public void redrawBadge() {
        if(tileBoard == null || mMyTile == null) return;
        removeParent();
        // Worked example: a tile size of 100 gives a 70-pixel badge and off = 35, so the badge's
        // centre sits on the tile's top-left corner in board coordinates.
        int size = Math.round(mMyTile.mTileSize * 0.7f);
        float xpos = gm.getRelativeLeft(mMyTile, tileBoard);
        float ypos = gm.getRelativeTop(mMyTile, tileBoard);
        int off = size / 2;
        this.setTranslationX((int)xpos-off);
        this.setTranslationY((int)ypos-off);
        // Sets the bounds directly to size by size; the position comes from the translations
        // above, not from layout.
        setBottom(size);
        setRight(size);
        tileBoard.addView(this);
    }

    //-----------------------------------------------------------------------------------------------------
    public void hide() {
        setVisibility(View.GONE);
        // With the tile cleared, any later redrawBadge() returns at its first check.
        mMyTile = null;
    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setAntiAlias(true);

        // fill background
        mPaint.setColor(mBackgroundColor);
        mPaint.setStyle(Paint.Style.FILL);
        // The oval is inset 10% on each side and built from the height alone; this yields a circle
        // because redrawBadge() makes the view square.
        RectF rect = new RectF(getHeight()*0.1f,getHeight()*0.1f,getHeight()*0.9f,getHeight()*0.9f);
        canvas.drawOval(rect, mPaint);

        // draw stroke
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStyle(Paint.Style.STROKE);
        // The ring width scales with the badge: 6.5% of its height.
        mPaint.setStrokeWidth(getHeight() * 0.065f);
        canvas.drawOval(rect, mPaint);

        // text settings
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setTextAlign(Paint.Align.CENTER);
        int fontSize = Math.round(getHeight() * 0.47f);
        mPaint.setTextSize(fontSize);

        // get bitmap
        Bitmap bm = ((BitmapDrawable) getResources().getDrawable(R.drawable.rankbadge_icon)).getBitmap();
        RectF bigRect = new RectF(0, 0 , getWidth(), getHeight());
        canvas.drawBitmap(bm, null, bigRect, mPaint);
    }
}
