/*
 * Shows a popup beside the tile that carries the current points and rates the tiles placed this
 * turn against a list of possible moves. showRankPopUp() refuses with a banner when there is no
 * game, it is not the player's turn, the game is over, the board is not ready or no tiles were
 * placed; otherwise it resets the rank fields and scales and fades the view in. upworthyness()
 * unlocks ranking for the game, spending one token the first time. It then computes the rank and
 * runs a one-second animation whose progress value onDraw uses to fill a ten-bar meter.
 * rankAction() toggles between hiding the popup and unlocking it. showRankPopUp2() and
 * upworthyness2() drive the same display with fixed numbers.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

//===============================================================================================
//===============================================================================================
public class RankPopupView extends View {

    // data
    public TileBoard tileBoard;
    public Tile mMyTile;
    private Game game;

    // colors
    public int mBackgroundColor = 0xFFFF97D3;
    protected Paint mPaint = new Paint();
    /**
     * Starting edge length for the bounds set in the constructors; redrawPopup() replaces it with
     * a size derived from the tile.
     */
    public int popupSize = 10;
    /**
     * Fraction of distinct move scores at or below the board's score, from 0 to 1; onDraw
     * multiplies it by progress to decide how many bars are filled.
     */
    public float myRank = -1;
    /**
     * Number of listed moves (duplicates included) that score more than the current placement.
     */
    public int betterPlays = -1;
    /**
     * False means ranking is locked for this game; onDraw then dims the popup and shows the token
     * cost instead of the result.
     */
    public boolean showData = false;
    /**
     * Runs from 0 to 1 during the rank animation, so the bars fill gradually instead of all at
     * once.
     */
    private float progress = 0;

    private GlobalMonkey gm = GlobalMonkey.getSingleton();
    private RestMonkey rm = RestMonkey.getSingleton();

    //-------------------------------------------------------------------------
    public RankPopupView(Context context, RelativeLayout overlayLayout) {
        super(context);

        setDrawingCacheEnabled(true);

        // get colors from theme
        int[] attrsArray = new int[] { R.attr.rankPopupColor };
        // The colour comes from the app theme's rankPopupColor attribute, with red as the fallback
        // if the attribute is missing.
        TypedArray ta = getContext().obtainStyledAttributes(R.style.AppBaseTheme, attrsArray);
        mBackgroundColor = ta.getColor(0, Color.RED); // 0 = index of rankPopupColor in attrsArray
        ta.recycle();

        // add it!
        overlayLayout.addView(this);
        // This constructor never sets tileBoard, so redrawPopup() returns early until a caller
        // assigns it.
        setClickable(false);
        setBottom(popupSize);
        setRight(popupSize);
        // The popup starts INVISIBLE rather than GONE because hide() tests for INVISIBLE to know
        // that it is already hidden.
        setVisibility(View.INVISIBLE);
    }
    //-------------------------------------------------------------------------
    public RankPopupView(Context context, TileBoard board) {
        super(context);

        setDrawingCacheEnabled(true);

        // get colors from theme
        int[] attrsArray = new int[] { R.attr.rankPopupColor };
        TypedArray ta = getContext().obtainStyledAttributes(R.style.AppBaseTheme, attrsArray);
        mBackgroundColor = ta.getColor(0, Color.RED); // 0 = index of rankPopupColor in attrsArray
        ta.recycle();

        // save data
        tileBoard = board;

        // add it!
        board.addView(this);
        setClickable(false);
        setBottom(popupSize);
        setRight(popupSize);
        setVisibility(View.INVISIBLE);
    }

    //-----------------------------------------------------------------------------------------------------
    public void showRankPopUp() {
        // The tile comes from the activity's game board, not from the tileBoard field; without a
        // points tile there is nothing to anchor to and the call does nothing.
        mMyTile = gm.activity.gameBoard.tileBoard.currentPointsTile;
        if(mMyTile == null) return;

        // save game for procedural check
        game = gm.activity.gameBoard.game;
        if(game == null) {
            gm.banner("CENTER", "Alert", "You must first load up a game", false, false, 0, 3, 0, null);
            return;
        }

        // is this your turn?
        if(game.online && !game.onlineYourTurn) {
            gm.banner("CENTER", "Alert", "It's not your turn", false, false, 0, 3, 0, null);
            return;
        }

        // is this game over?
        if(game.gameFinished) {
            gm.banner("CENTER", "Alert", "This game is over", false, false, 0, 3, 0, null);
            return;
        }

        // board not ready? show its message
        if(!tileBoard.status) {
            gm.banner("CENTER", tileBoard.title, tileBoard.message, false, false, 0, 5, 0, null);
            return;
        }

        // did the user play any tiles?
        List<Tile> trayTiles = tileBoard.getTrayTiles();
        // An empty tray list means there is no placement to rank, so the popup stays closed and
        // the banner explains why.
        if(trayTiles.size() == 0) {
            gm.banner("CENTER", "Alert", "No tiles played. Place tiles and check how they rank before you commit your turn.", false,false, 0, 7, 0, null);
            return;
        }

        // reset
        myRank = 0;
        // Clears results left from an earlier move; showData follows whether this game has already
        // paid for ranking.
        betterPlays = 0;
        progress = 0.0f;
        showData = game.rankUsed;

        AnimatorSet scaleSet = new AnimatorSet();
        // Scale and alpha both go from 0 to 1 over 150 ms with overshoot tension 1.25, so the
        // popup briefly grows past full size before settling.
        final ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0, 1f);
        scaleAnimator.setDuration(150);
        scaleAnimator.setInterpolator(new OvershootInterpolator(1.25f));
        final RankPopupView popup = this;
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                popup.setScaleY(value);
                popup.setScaleX(value);
            }
        });
        final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 1f);
        alphaAnimator.setDuration(150);
        alphaAnimator.setInterpolator(new OvershootInterpolator(1.25f));
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                popup.setAlpha(value);
            }
        });
        this.setVisibility(View.VISIBLE);
        scaleSet.play(scaleAnimator).with(alphaAnimator);
        scaleSet.start();
        // If ranking is already unlocked, upworthyness() below recomputes the rank without
        // charging a token; redrawPopup() then places the popup next to the tile.
        gm.playSound("popup");


        // upworthyness test
        if(showData) upworthyness();

        // force redraw
        redrawPopup();
    }

    //-----------------------------------------------------------------------------------------------------
    public void showRankPopUp2(Tile _tile, CardView _cardView) {
        gm.print("showRankPopUp2");

        mMyTile = _tile;
        if(mMyTile == null) return;

        // Uses fixed figures (rank 0.8, ten better plays) and skips all game checks; it never
        // calls redrawPopup(), so the popup keeps whatever position it already has.
        myRank = .8f;
        betterPlays = 10;
        progress = 0.0f;
        showData = true;

        AnimatorSet scaleSet = new AnimatorSet();
        final ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0, 1f);
        scaleAnimator.setDuration(150);
        scaleAnimator.setInterpolator(new OvershootInterpolator(1.25f));
        final RankPopupView popup = this;
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                popup.setScaleY(value);
                popup.setScaleX(value);
            }
        });
        final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0, 1f);
        alphaAnimator.setDuration(150);
        alphaAnimator.setInterpolator(new OvershootInterpolator(1.25f));
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                popup.setAlpha(value);
            }
        });
        this.setVisibility(View.VISIBLE);
        scaleSet.play(scaleAnimator).with(alphaAnimator);
        scaleSet.start();
        // upworthyness2() below returns at once unless game was set by an earlier showRankPopUp().
        gm.playSound("popup");


        // upworthyness test
        upworthyness2();
    }

    //-----------------------------------------------------------------------------------------------------
    public void rankAction() {
        // A tap on an unlocked popup closes it; a tap on a locked one tries to unlock and rank.
        if(showData) hide();
        else upworthyness();
    }

    //-----------------------------------------------------------------------------------------------------
    public void upworthyness() {

        // first time?
        boolean removeTokens=false;
        // Ranking is paid once per game: with no tokens the store offer opens and showData stays
        // false; otherwise one token is spent and the flag is saved, remotely for online games and
        // locally otherwise.
        if(!game.rankUsed) {
            // offer purchase screen?
            if(gm.getTokens() <= 0) {
                showOutOfTokensStoreOffer();
                return;
            }
            gm.useTokens(1);
            game.rankUsed = true;
            if(game.online) rm.setRankUsed(game, new RestMonkeyListener() {
                @Override
                public void setRankUsedComplete(Boolean success) {
                }
            });
            else gm.activity.gameBoard.saveLocalGame();
            // Marks that a token was spent on this call, so the coin sound plays only then.
            removeTokens = true;
        }
        showData = game.rankUsed;

        // Tally board score
        tileBoard.scoreRound(false);

        // list all possible plays
        List<GameMove> allGameMoves = gm.activity.gameBoard.allPossibleMoves;

        // test to make sure the properties match currentMoveID
        if(allGameMoves == null) return;
        // The move list must belong to the current game and move number; otherwise it describes
        // another position and no rank is computed.
        if(gm.activity.gameBoard.allPossibleMoveID != gm.activity.gameBoard.game.moveID || gm.activity.gameBoard.allPossibleGameID != gm.activity.gameBoard.game.gameID) {
            gm.print("Game moves out of sync!");
            return;
        }

        // look for better plays
        int betterPlays = 0;
        // Every listed move counts here, so two moves with the same higher score add two.
        for(int i=allGameMoves.size()-1; i>=0; i--) {
            GameMove move = allGameMoves.get(i);
            if(move.score > tileBoard.score) betterPlays++;
        }

        // find objective score
        // keep one move per score value
        HashMap<String, GameMove> gameMoveMap = new HashMap<String, GameMove>();
        // Keying by the score's text keeps only the last move seen for each score, so each
        // distinct score value counts once toward the rank.
        for(int i=0; i<allGameMoves.size(); i++) {
            GameMove move = allGameMoves.get(i);
            gameMoveMap.put(move.score + "", move);
        }
        // Counts the distinct scores that the current placement matches or beats.
        int ourPlays=0;
        Iterator<GameMove> it = gameMoveMap.values().iterator();
        while(it.hasNext()) {
            GameMove move = it.next();
            if(move.score<=tileBoard.score) ourPlays++;
        }

        // compute rank
        int numPlays = gameMoveMap.values().size();
        // Worked example: scores 10, 10, 15, 20, 30 against a board score of 20 give betterPlays =
        // 1; the distinct scores are 10, 15, 20 and 30, three of them at or below 20, so myRank =
        // 3/4 = 0.75.
        this.betterPlays = betterPlays;
        myRank = (float)ourPlays / (float)numPlays;
        progress = 0.0f;

        // Progress eases from 0 to 1 over one second, invalidating every frame so onDraw fills the
        // bars progressively.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
            public void onAnimationEnd() {
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                // Only a rank above 0.95, checked after the fill finishes, earns the bonus sound
                // and confetti.
                if(myRank > .95) {
                    gm.playSound("bonusEarned");
                    gm.activity.gameBoard.showConfetti();
                }
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(valueAnimator);
        set.start();
        if(removeTokens) gm.playSound("coin2");
    }
    private void showOutOfTokensStoreOffer() {
        // The Yes button opens the store only if token packages and the store fragment are both
        // loaded; otherwise a second banner says the storefront is not available.
        final LanguageManager lm = LanguageManager.getSingleton();
        MyDialogFragment alert = gm.banner("center", lm.getLocalizedString(R.string.info), lm.getLocalizedString(R.string.out_of_tokens_message), false, true, 0, 0, 2, new MyDialogListener() {
            public void ok(String s) {
                // offer 'Store' purchase
                if(gm.rc.tokenPackages != null && gm.activity.storeFragment != null) {
                    gm.activity.pushDialogFragment(gm.activity.storeFragment, "global");
                } else {
                    MyDialogFragment alert = gm.banner("left", lm.getLocalizedString(R.string.alert), lm.getLocalizedString(R.string.storefront_not_loaded), R.drawable.info_icon, false, true, 0, 0, 1, null);
                    alert.hideSpinner = true;
                }
            }
            public void cancel(String s) {
            }
            public void onDialogHidden() {
            }
        });
        // The button titles are set on the dialog object returned by the banner call.
        alert.okButtonTitle = lm.getLocalizedString(R.string.yes);
        alert.cancelButtonTitle = lm.getLocalizedString(R.string.no_thanks);
    }

    //-----------------------------------------------------------------------------------------------------
    public void upworthyness2() {
        if(game == null) return;

        // do they have enough tokens?
        int userTokens = gm.getTokens();
        // Goes on if the player has tokens or the game is already unlocked, but never spends a
        // token or sets rankUsed.
        if(userTokens <= 0 && !game.rankUsed) return;

        showData = true;
        betterPlays = 10;
        // These fixed values mirror showRankPopUp2(); with 0.8 the bonus check at the end of the
        // animation cannot pass.
        myRank = .8f;
        progress = 0.0f;

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
            public void onAnimationEnd() {
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }
            @Override
            public void onAnimationEnd(Animator animator) {
                if(myRank > .95) {
                    gm.playSound("bonusEarned");
                }
            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(valueAnimator);
        set.start();
    }

    //-----------------------------------------------------------------------------------------------------
    public void redrawPopup() {
        if(tileBoard==null) return;
        if(mMyTile == null) return;
        if(getVisibility() != View.VISIBLE) return;

        // Worked example: a tile size of 40 gives size 80, so the popup is 140 wide and 80 high.
        int size = Math.round(mMyTile.mTileSize * 2);
        float w = 1.75f * size;
        float h = 1.0f * size;
        float xpos = gm.getRelativeLeft(mMyTile, tileBoard);
        float ypos = gm.getRelativeTop(mMyTile, tileBoard);
        // Tiles in columns above 6 get the popup to their left, so it extends away from the right
        // edge. Rows 0 and 1 drop it below the tile's top, and all other rows lift it above.
        float xoff = mMyTile.col - 6 > 0 ? -w : 0;
        float yoff = mMyTile.row <= 1 ? 0 : -h;
        xpos += xoff;
        ypos += yoff;
        this.setTranslationX(xpos);
        this.setTranslationY(ypos);
        this.setBottom((int)h);
        this.setRight((int)w);

        // Raises the popup above views added to the board later, such as tiles.
        this.bringToFront();
    }

    //-----------------------------------------------------------------------------------------------------
    public void hide() {
        // Skips a second fade when the popup is already hidden.
        if(getVisibility() == View.INVISIBLE) return;
        // Do animation
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(200);
        final RankPopupView popup = this;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                popup.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The fade runs 200 ms and only then sets INVISIBLE, so the popup stays VISIBLE during the
        // fade.
        this.startAnimation(anim);

        // The tile is cleared at once, so redrawPopup() does nothing while the fade runs.
        mMyTile = null;
    }

    //-----------------------------------------------------------------------------------------------------
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setAntiAlias(true);

        // The corner radius is 10% of the height; the same radius shapes the background, the clip,
        // the border and the locked overlay.
        float radius = Math.round(getHeight()*0.1f);

        // fill background
        mPaint.setColor(mBackgroundColor);
        mPaint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(0,0,canvas.getWidth(),canvas.getHeight());
        canvas.drawRoundRect(rect, radius, radius, mPaint);

        // draw watermark
        Drawable drawable=getResources().getDrawable(R.drawable.tray_spot_mask2);
        Bitmap watermark = ((BitmapDrawable)drawable).getBitmap();

        // Apply the mask
        {
            Path path = new Path();
            RectF mRect = new RectF(0, 0, getWidth(), getHeight());
            path.addRoundRect(mRect, radius, radius, Path.Direction.CW);
            // Clipping to the rounded outline stops the watermark's square corners from showing;
            // the clip stays in force for everything drawn after it in this pass.
            canvas.clipPath(path);

            watermark.setHasAlpha(true);
            canvas.drawBitmap(watermark, null, rect, mPaint);
            // SRC_OVER is ordinary alpha blending, so later drawing with mPaint composites
            // normally.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        }

        // draw stroke
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Math.round(canvas.getHeight()*0.02f));
        canvas.drawRoundRect(rect, radius, radius, mPaint);

        // show word "Rank"
        LanguageManager lm = LanguageManager.getSingleton();
        String word = lm.getLocalizedString(R.string.word_rank);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(Math.round(getHeight()*0.2f));
        // The line height of the title font serves as the title's baseline and also lifts the bars
        // clear of the bottom text.
        float h = textPaint.descent() - textPaint.ascent();
        float textHeight = h;

        // loop through squares and fill...
        for(int i=0; i<10; i++) {
            // get size of square for this pass
            int n = i + 1;
            // Bar i uses n² (1, 4, ..., 100), so the squared index is passed to gm.fit with the
            // range 1 to 100 and 10% to 50% of the height.
            int base = n * n;
            float sqSize = gm.fit(base, 1, 100, getHeight()*0.1f, getHeight()*0.5f);

            // calc bounds for square
            float boxSize = getWidth() * 0.055f;
            // The bottom edge is ypos + sqSize = 0.9·height − round(0.75·textHeight) for every
            // bar, so all ten bars stand on one baseline.
            float ypos = getHeight()*0.5f-sqSize + getHeight()*0.4f - Math.round(textHeight*0.75);
            float boxSep = getWidth()*0.085f;
            // Centres the row of ten bars. Worked example: width 200 gives boxSep 17, boxSize 11
            // and xpos 18, so the bar centres run from 23.5 to 176.5, symmetric about 100.
            float xpos = (getWidth() - 9.0f * boxSep) / 2.0f - boxSize/2.0f;
            RectF boxRect = new RectF(xpos+i*boxSep, ypos, xpos+i*boxSep+boxSize, ypos+sqSize);

            // set color
            if(myRank < .1f) myRank = .1f;
            // myRank is raised to at least 0.1 on the line above, which changes the field itself.
            // Each bar turns dark red once myRank·progress exceeds a threshold taken from its
            // index; otherwise it stays translucent white.
            if(showData) {
                float r = myRank * progress;
                float b = gm.fit(i, 0, 9, 0, 0.98f);
                if(r<=b) mPaint.setColor(Color.argb(Math.round(255*0.4f), 255, 255, 255));
                else mPaint.setColor(Color.argb(255, 128, 0, 0));
            } else {
                mPaint.setColor(Color.argb(Math.round(255*0.4f), 255, 255, 255));
            }

            // draw square
            mPaint.setStyle(Paint.Style.FILL);
            radius = boxSize * 0.5f;
            canvas.drawRoundRect(boxRect, radius, radius, mPaint);
        }

        // if locked, create transparency overlay
        if(!showData) {
            // The locked state darkens the whole popup with black at alpha 50 of 255.
            mPaint.setColor(Color.BLACK);
            mPaint.setAlpha(50);
            mPaint.setStyle(Paint.Style.FILL);
            rect = new RectF(0,0,canvas.getWidth(),canvas.getHeight());
            radius = Math.round(getHeight()*0.1f);
            canvas.drawRoundRect(rect, radius, radius, mPaint);
        }

        // draw big word "rank"
        canvas.drawText(word, canvas.getWidth()/2, textHeight, textPaint);

        // cost
        String text = "Higher Scoring Plays: " + betterPlays;
        // The locked state shows the one-token cost in place of the count of better plays.
        if(!showData) text = "Tap to Rank: 1 x  ";

        // draw text
        TextPaint textPaintSmall = new TextPaint();
        textPaintSmall.setColor(Color.WHITE);
        textPaintSmall.setTextAlign(Paint.Align.CENTER);
        textPaintSmall.setTypeface(Typeface.DEFAULT_BOLD);
        if(!showData) textPaintSmall.setTextSize(Math.round(getHeight()*0.15f));
        else textPaintSmall.setTextSize(Math.round(getHeight()*0.12f));
        // The width of the title word, not of the bottom text, decides where the token icon goes.
        float textWidth = textPaintSmall.measureText(word);
        h = textPaintSmall.descent() - textPaintSmall.ascent();
        // The baseline goes half a line height up, less the descent, plus 6 more pixels, so the
        // text sits just above the bottom edge.
        float inc = Math.round(h/2.0f - textPaintSmall.descent());
        float offset = 6;
        canvas.drawText(text, canvas.getWidth()/2, canvas.getHeight() - inc - offset,textPaintSmall);

        // draw token icon
        if(!showData) {
            // The icon is 1.65 line heights tall and is drawn 28 pixels past the right end of the
            // measured title width.
            h = (h * 1.65f);
            Bitmap tokenBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.bitcoin_menuitem)).getBitmap();
            float ypos = canvas.getHeight() - inc - offset - h * 0.7f;
            float xposToEnd = canvas.getWidth()/2 - textWidth / 2.0f + textWidth;
            xposToEnd += 28;
            float sep = Math.round(textWidth*0.045);
            canvas.drawBitmap(tokenBitmap, null, new RectF(xposToEnd-sep, ypos, xposToEnd+h, ypos + h), null);
        }
    }
}
