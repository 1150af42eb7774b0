/*
 * Shows a rack of tiles as a one-row, seven-column TileView in which each column holds at most one
 * tile. addTile keeps every placement in that row and moves a tile to the leftmost empty column
 * when its target is taken. freeTraySpot empties a column by sliding neighbours toward the first
 * gap. drawTilesFromPlayer fills empty columns from a player's tray with a fly-in animation. Both
 * lift tiles onto the GameBoard while they move and add them back to the tray when the animation
 * ends, and importTileTrayString and exportTileString convert the tray to and from a letter
 * string.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class TileTray extends TileView {

    public MyDrawTilesListener myListener;
    /**
     * Slide animations started by freeTraySpot that have not finished yet; it rises once per moved
     * tile and falls in each onAnimationEnd.
     */
    private int trayAnimCount = 0;

    public TileTray(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fixes the grid at one row by seven columns with a stack height of one. It reads both tray
     * colours from the AppBaseTheme style, falling back to black when an attribute is absent.
     */
    @Override
    protected void initDefaults() {
        mCols = 7;
        mRows = 1;
        mMaxStackHeight = 1;
        showStackHeight = false;
        mTopBorderSize = 0;
        mBorderScale = .25f;
        int[] array = { R.attr.trayColor, R.attr.trayBaseColor };
        TypedArray a = getContext().obtainStyledAttributes(R.style.AppBaseTheme, array);
        mColor = a.getColor(0, Color.BLACK);
        mTrayBaseColor = a.getColor(1, Color.BLACK);
        a.recycle();
        setBackgroundColor(mColor);
        isTray = true;
    }

    @Override
    protected boolean addTile(Tile tile, int row, int col) {
        // Out-of-range columns are clamped, so col 9 becomes 6 and col -2 becomes 0; row 0 is used
        // whatever row is passed.
        if (col >= mCols) col = mCols - 1;
        if (col < 0) col = 0;

        // An occupied column sends the tile to the leftmost empty one instead; with all seven
        // filled nothing is added and false is returned.
        if (getNumTiles(0, col) > 0) {
            if (findFreeSpot() == null) {
                return false;
            } else {
                col = findFreeSpot();
            }
        }
        return super.addTile(tile, 0, col);
    }

    // Go from left to right to find the first
    // free spot
    public Integer findFreeSpot() {
        int i;
        for (i = 0; i < mCols; i++) {
            if (getNumTiles(0, i) == 0) {
                return i;
            }
        }
        return null;
    }

    public ArrayList<Integer> findAllFreeSpots() {
        ArrayList<Integer> fs = new ArrayList<Integer>();
        for (int i = 0; i < mCols; i++) {
            if (getNumTiles(0, i) == 0) {
                fs.add(i);
            }
        }
        return fs;
    }

    /**
     * Frees column colSpot by shifting each tile between it and the leftmost empty column one step
     * toward that gap. With column 1 empty and colSpot 4, tiles at 2, 3 and 4 move to 1, 2 and 3.
     * With column 5 as the first gap and colSpot 1, tiles at 4, 3, 2 and 1 move to 5, 4, 3 and 2.
     */
    public void freeTraySpot(int colSpot) {
        int i;
        // An empty target needs no shifting, and with more than two slides still running the call
        // does nothing; because the count rises per tile, one call that moves three tiles blocks
        // the next until one finishes.
        if (getNumTiles(0, colSpot) == 0) return;
        if (trayAnimCount > 2) return;

        int openSpot = -1;
        for (i = 0; i < mCols; i++) {
            if (getNumTiles(0, i) == 0) {
                openSpot = i;
                break;
            }
        }
        if (openSpot == -1) return;

        final GameBoard gameBoard = gm.activity.gameBoard;

        // Slide the tiles between the open spot and colSpot one step to the left
        if (openSpot < colSpot) {
            boolean notPlayed = true;
            // Each moved tile is detached at once but re-added only when its animation ends, so a
            // column read later in the loop still holds its original tile.
            for (int m = openSpot + 1; m <= colSpot; m++) {
                final Tile at = getTopTile(0, m);
                if (at == null) continue;

                int newCol = m - 1;
                // Start and end x and the start y are taken relative to gameBoard because the tile
                // is drawn there during the slide; y is then corrected by gameBoard.myYOffset.
                float oX = gm.getRelativeLeft(mBaseArray[0][at.col], gameBoard);
                float y0 = gm.getRelativeTop(mBaseArray[0][at.col], gameBoard);
                float nX = gm.getRelativeLeft(mBaseArray[0][newCol], gameBoard);

                mBaseArray[0][at.col].removeView(at);
                // col is set to the destination before the move, and the end listener relies on it
                // to re-add the tile to the right column.
                at.row = 0;
                at.col = newCol;
                gameBoard.addView(at, new RelativeLayout.LayoutParams(at.mTileSize, at.mTileSize));
                at.setX(oX);
                at.setY(y0 - gameBoard.myYOffset);

                trayAnimCount++;
                ValueAnimator anim = ObjectAnimator.ofFloat(at, "x",
                        oX, nX);
                anim.setDuration(120);

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        gameBoard.removeView(at);
                        at.setTranslationX(0);
                        at.setTranslationY(0);
                        at.setX(0);
                        at.setY(0);
                        // Returns the tile to the tray grid; if that column is taken by then,
                        // addTile sends it to the leftmost free one.
                        addTile(at, 0, at.col);
                        trayAnimCount--;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                anim.start();
                redrawStack(0, m);
                // The click plays once per call, not once per moved tile.
                if (notPlayed) {
                    gm.playSound("click2");
                    notPlayed = false;
                }
            }
        }

        // Slide the tiles between colSpot and the open spot one step to the right
        if (openSpot > colSpot) {
            boolean notPlayed = true;
            for (int m = openSpot - 1; m >= colSpot; m--) {
                final Tile at = getTopTile(0, m);
                if (at == null) continue;

                final int origCol = at.col;
                int newCol = m + 1;

                float oX = gm.getRelativeLeft(mBaseArray[0][at.col], gameBoard);
                float y0 = gm.getRelativeTop(mBaseArray[0][at.col], gameBoard);
                float nX = gm.getRelativeLeft(mBaseArray[0][newCol], gameBoard);

                mBaseArray[0][at.col].removeView(at);
                at.row = 0;
                at.col = newCol;
                gameBoard.addView(at, new RelativeLayout.LayoutParams(at.mTileSize, at.mTileSize));
                at.setX(oX);
                at.setY(y0 - gameBoard.myYOffset);

                trayAnimCount++;
                ValueAnimator anim = ObjectAnimator.ofFloat(at, "x",
                        oX, nX);
                anim.setDuration(120);

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        gameBoard.removeView(at);
                        at.setTranslationX(0);
                        at.setTranslationY(0);
                        at.setX(0);
                        at.setY(0);
                        addTile(at, 0, at.col);
                        trayAnimCount--;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                anim.start();
                redrawStack(0, origCol);
                if (notPlayed) {
                    gm.playSound("click2");
                    notPlayed = false;
                }
            }
        }
    }

    /**
     * Animates tiles from player.tileTray, looked up by column index, into every empty tray
     * column, and calls listener.done once gm.animTiles has emptied. Computer players skip the
     * animation and are done at once.
     */
    public void drawTilesFromPlayer(final Player player, final MyDrawTilesListener listener) {
        // skip animation when computer player
        if (player.computerPlayer) {
            if (listener != null) listener.done();
            return;
        }

        // A no-arg Handler posts to the calling thread's looper, so this runs on a later pass of
        // that loop rather than inside this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                for (int c0 = 0; c0 < mCols; c0++) {
                    if (getNumTiles(0, c0) == 0) {
                        Tile at = player.tileTray.get(c0);
                        if (at != null) {
                            gm.animTiles.add(at);
                            final int index = c0;

                            at.trayMember = true;
                            // The tile is first added to its tray cell so its final position can
                            // be read, then detached and put on gameBoard for the animation.
                            addTile(at, 0, c0);
                            at.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            try {
                                at.buildLayer();
                            } catch (Exception e) {
                            }
                            mBaseArray[at.row + 1][at.col].mShadLev = 0.0f;

                            float nX = gm.getRelativeLeft(at, gameBoard);
                            float nY = gm.getRelativeTop(at, gameBoard);
                            // Start state: six times larger, fully transparent and shifted down by
                            // a third of the board height, so the tile shrinks and rises into its
                            // slot while fading in.
                            at.setScaleX(6.0f);
                            at.setScaleY(6.0f);
                            at.setTranslationX(nX);
                            at.setTranslationY(nY + gameBoard.getHeight() / 3);
                            at.setPivotX(at.getWidth() / 2);
                            at.setPivotY(at.getHeight() / 2);
                            at.setAlpha(0.0f);
                            at.removeParent();
                            gameBoard.addView(at);

                            AnimatorSet as = new AnimatorSet();

                            ValueAnimator anim1 = ObjectAnimator.ofFloat(at, "alpha",
                                    0, 1);
                            anim1.setInterpolator(new DecelerateInterpolator());
                            anim1.setDuration(500);
                            // After a one-second pause each column starts 100 ms later than the
                            // one to its left, so column 3 starts at 1000 + 3 * 100 = 1300 ms;
                            // every part lasts 500 ms.
                            anim1.setStartDelay(1000 + (index * 100));
                            FloatEvaluator eval1 = new FloatEvaluator();
                            anim1.setEvaluator(eval1);

                            ValueAnimator anim2 = ValueAnimator.ofFloat(at.getScaleX(), 1);
                            anim2.setInterpolator(new DecelerateInterpolator());
                            anim2.setDuration(500);
                            anim2.setStartDelay(1000 + (index * 100));
                            anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    // Scale is applied to whatever tile is now at this index in
                                    // player.tileTray, and the size check skips the update when
                                    // the list has become shorter.
                                    Float value = (Float) animation.getAnimatedValue();
                                    Tile tile = null;
                                    if (player.tileTray.size() > index) {
                                        tile = player.tileTray.get(index);
                                    }
                                    if (tile != null) {
                                        tile.setScaleX(value);
                                        tile.setScaleY(value);
                                    }
                                }
                            });

                            ValueAnimator anim3 = ObjectAnimator.ofFloat(at, "y",
                                    at.getTranslationY(), nY);
                            anim3.setInterpolator(new DecelerateInterpolator());
                            anim3.setDuration(500);
                            anim3.setStartDelay(1000 + (index * 100));
                            FloatEvaluator eval = new FloatEvaluator();
                            anim3.setEvaluator(eval);

                            as.playTogether(anim1, anim3, anim2);
                            as.start();
                            as.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    gm.print("ANIM was Canceled!! shouldn't happen int 'drawTilesFromPlayer''");
                                    if (listener != null) listener.done();
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The tile goes back into the tray at its recorded row and
                                    // column and leaves gm.animTiles; the listener fires only if
                                    // gm.animTiles is empty after that removal.
                                    if (player.tileTray.get(index) != null) {
                                        addTile(player.tileTray.get(index),
                                                player.tileTray.get(index).row,
                                                player.tileTray.get(index).col);
                                        gm.animTiles.remove(player.tileTray.get(index));
                                        gm.playSound("click2");
                                    }
                                    if (gm.animTiles.size() == 0) {
                                        if (listener != null) listener.done();
                                    }
                                    if (player.tileTray.get(index) != null) {
                                        player.tileTray.get(index).setLayerType(View.LAYER_TYPE_NONE, null);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }
                            });
                            as.start();
                        }
                    }
                }

                // If no tile was queued, no end callback will run, so with gm.animTiles empty the
                // listener is called here.
                if (gm.animTiles.size() == 0) {
                    if (listener != null) listener.done();
                }
            }
        }, 0);
    }

    /**
     * Top tile of each column from left to right, leaving out empty columns.
     */
    public ArrayList<Tile> getAllTrayTiles() {
        ArrayList<Tile> tiles = new ArrayList<Tile>();
        for (int i = 0; i < mCols; i++) {
            Tile t = getTopTile(0, i);
            if (t != null) {
                tiles.add(t);
            }
        }
        return tiles;
    }

    /**
     * Empty columns leave no marker, so a tray holding A, a gap and B exports as "A B".
     */
    public String exportTileString() {
        String tileStr = "";
        for (Tile tile : getAllTrayTiles()) {
            if (tile != null) {
                tileStr += tile.letter + " ";
            }
        }
        return tileStr.trim();
    }

    /**
     * Rebuilds the tray from whitespace-separated entries, each placed at the column matching its
     * position. A "-" leaves its column empty but still counts, so "A - B" puts A in column 0 and
     * B in column 2. A lone "q" becomes "Qu", and a blank string leaves the tray erased.
     */
    protected void importTileTrayString(String trayStr) {
        erase();
        trayStr = trayStr.trim();
        if (trayStr.equals("")) return;
        String[] names = trayStr.split("\\s+");
        for (int i = 0; i < names.length; i++) {
            String letter = names[i];
            if (letter.equalsIgnoreCase("-")) continue;
            if (letter.equalsIgnoreCase("q")) letter = "Qu";
            Tile t = new Tile(this.getContext(), letter);
            t.trayMember = true;
            addTile(t, 0, i);
        }
    }
}
