package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.core.models.Size;
import nl.dionsegijn.konfetti.xml.KonfettiView;
import nl.dionsegijn.konfetti.xml.image.ImageUtil;

/**
 * This root layout holds the tile board, the tray, the menu and the confetti view. While a tile is
 * animating between them, it is a direct child of this layout.
 */
public class GameBoard extends RelativeLayout implements View.OnTouchListener {

    private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();                                                                                                       // can use these over and over
    private static final AccelerateDecelerateInterpolator ACCELERATE_DECELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    public GlobalMonkey gm = GlobalMonkey.getSingleton();
    public TileBoard tileBoard;                     // our game board object(s) //
    public TileTray tileTray;
    public ConstraintLayout hamburgerMenu;
    public KonfettiView viewKonfetti;
    /**
     * Every view change in this class runs through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());        // for running runnables on the main thread

    public int myYOffset = 0;
    public Game game = null;

    public void hamburgerAction() {

        // With no game running, the menu toggle goes to the activity instead of this animation.
        if (game == null) {
            gm.activity.toggleMenu(null);
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                float startHeight = hamburgerMenu.getMeasuredHeight();
                float alphaStart = 0.0f;
                float endHeight = 0.0f;
                float alphaEnd = 1.0f;


                // A visible menu is hidden by fading out and sliding down by its own height. A
                // hidden menu slides up from that offset while it fades in.
                if (hamburgerMenu.getAlpha() > 0.0f) {
                    alphaStart = 1.0f;
                    alphaEnd = 0.0f;
                    endHeight = hamburgerMenu.getMeasuredHeight();
                    startHeight = 0.0f;
                }

                // The menu is made visible before animating so a fade-in can be seen. The end
                // callback sets it to GONE if it finished fully transparent.
                hamburgerMenu.setVisibility(VISIBLE);
                AnimatorSet hamburgerAnimation = new AnimatorSet();

                ValueAnimator fadeAnim = ObjectAnimator.ofFloat(hamburgerMenu, "alpha", alphaStart, alphaEnd);
                ValueAnimator heightAnim = ObjectAnimator.ofFloat(hamburgerMenu, "translationY", startHeight, endHeight);

                fadeAnim.setDuration(250);
                fadeAnim.setEvaluator(new FloatEvaluator());
                fadeAnim.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);

                heightAnim.setDuration(250);
                heightAnim.setEvaluator(new FloatEvaluator());
                heightAnim.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);

                hamburgerAnimation.playTogether(fadeAnim, heightAnim);
                hamburgerAnimation.start();
                hamburgerAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (hamburgerMenu.getAlpha() <= 0.0f)
                            hamburgerMenu.setVisibility(GONE);
                        else hamburgerMenu.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

            }
        });
    }

    public void recallAction() {
        // Both calls post to the main handler, so the limbo tiles are always recalled before the
        // board tiles.
        recallLimboTiles();
        recallTiles();
    }

    public void showRewindDialogAfterDelay(float delay) {
        if (game == null) return;

        // There is nothing to rewind without a replay script, so a two-second alert banner is
        // shown instead of the dialog.
        if (null == game.replayScript || game.replayScript.size() == 0) {
            gm.banner("center",
                    LanguageManager.getSingleton().getLocalizedString(R.string.alert),
                    LanguageManager.getSingleton().getLocalizedString(R.string.rewind_not_available),
                    false, false, 0.0f, 2.0f, 0, null);
            return;
        }

        RewindDialog rewindDialog = new RewindDialog(gm.activity);

        // A transparent inset background removes the default window frame, so only the dialog's
        // own layout is drawn.
        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable noBackground = new InsetDrawable(transparent, 0);
        rewindDialog.getWindow().setBackgroundDrawable(noBackground);

        rewindDialog.game = game;

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewindDialog.show();
            }
        }, (long) (1000 * delay));
    }

    public void showConfetti() {

        viewKonfetti = gm.activity.findViewById(R.id.viewKonfetti);

        // The emitter runs for 5 seconds at 100 pieces per second, about 500 pieces in all. Each
        // piece lives 3 seconds.
        EmitterConfig emitterConfig = new Emitter(5, TimeUnit.SECONDS).perSecond(100);
        Drawable getDrawable = ContextCompat.getDrawable(gm.activity, R.drawable.blue_grad_v4);
        Shape.DrawableShape drawableShape = ImageUtil.loadDrawable(getDrawable, true, true);

        viewKonfetti.start(
                new PartyFactory(emitterConfig)
                        .colors(Arrays.asList(Color.rgb(220, 165, 165), Color.rgb(146, 173, 173), Color.rgb(216, 246, 200),
                                Color.rgb(202, 54, 45), Color.rgb(254, 241, 81), Color.rgb(156, 252, 247),
                                Color.rgb(240, 157, 61), Color.rgb(200, 252, 100), Color.rgb(162, 90, 90)))
                        .angle(270)
                        .spread(90)
                        .setSpeedBetween(1f, 3f)
                        .fadeOutEnabled(true)
                        .timeToLive(3000)
                        .shapes(new Shape.Rectangle(0.2f), drawableShape)
                        .sizes(new Size(12, 5f, 0.2f), new Size(8, 5f, 0.2f), new Size(14, 5f, 0.2f))
                        .position(new Position.Relative(0.0, 0.0).between(new Position.Relative(1.0, 0.0)))
                        .build()
        );
    }

    public void placeGameMoveTilesOnBoard(GameMove move, GameMoveListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Tile> trayTiles = move.allTiles();
                final ArrayList<ScoreMonkeySpot> boardTiles = move.allSpots();

                // An empty move finishes at once when there is a listener. Without a listener it
                // falls through, the loop does nothing, and the method ends.
                if (trayTiles.size() == 0)
                    if (listener != null) {
                        listener.done();
                        return;
                    }

                // Tiles are paired with spots by index. If there are more tiles than spots, the
                // move is not animated, but the listener is still told it is done.
                if (trayTiles.size() > boardTiles.size()) {
                    if (listener != null) listener.done();
                    return;
                }

                for (int tilesIndex = 0; tilesIndex < trayTiles.size(); tilesIndex++) {
                    Tile tile = trayTiles.get(tilesIndex);
                    ScoreMonkeySpot spot = boardTiles.get(tilesIndex);

                    // Null tiles and tiles that are not tray members keep their index but are not
                    // moved, so their spot goes unused.
                    if (null == tile) continue;
                    if (!tile.trayMember) continue;
                    if (boardTiles.size() <= 0) continue;

                    gm.animTiles.add(tile);

                    // The start position is taken while the tile is still in its old parent. The
                    // tile is then re-added to this layout at that spot, so it can fly across both
                    // the tray and the board.
                    float startX = gm.getRelativeLeft(tile, GameBoard.this);
                    float startY = gm.getRelativeTop(tile, GameBoard.this);
                    // The tiles are staggered 100 ms apart and each flight takes 400 ms. For
                    // example, three tiles land at 400, 500 and 600 ms.
                    long startDelay = (long) tilesIndex * 100;

                    int size = Math.round(tileBoard.mTileSize);

                    final TileView parentView = tile.lastParent;
                    if (tile.removeParent()) {
                        if (parentView != null) parentView.mBaseArray[tile.row][tile.col].removeView(tile);
                        tile.lastParent = null;
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tile.mTileSize, tile.mTileSize);
                    params.leftMargin = (int) startX;
                    // Every tile re-added to this layout has myYOffset subtracted from its top
                    // margin, so it lines up with where it sat before.
                    params.topMargin = (int) startY - GameBoard.this.myYOffset;
                    GameBoard.this.addView(tile, params);

                    int startRow = tile.row;
                    int startCol = tile.col;

                    // The old tray cell and the cell below it are redrawn so the stack and the
                    // shadow it cast update after the tile leaves.
                    tileTray.redrawStack(startRow, startCol);
                    tileTray.redrawStack(startRow + 1, startCol);

                    // The target row and column are set before the animation starts because the
                    // end callback reads them back to place the tile on the board.
                    tile.row = spot.row;
                    tile.col = spot.col;
                    tile.shadowLevel = 0;
                    tile.stackHeight = 0;
                    tile.showMaxHeightIndicator = false;

                    // The hardware layer is used only for the flight. It is dropped in the end
                    // callback.
                    tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    tile.buildLayer();

                    float endX = gm.getRelativeLeft(tileBoard.mBaseArray[spot.row][spot.col], GameBoard.this);
                    float endY = gm.getRelativeTop(tileBoard.mBaseArray[spot.row][spot.col], GameBoard.this);

                    AnimatorSet tileAnimation = new AnimatorSet();
                    ValueAnimator fadeAnim = ObjectAnimator.ofFloat(tile, "x", startX, endX);
                    fadeAnim.setDuration(400); // 400
                    fadeAnim.setStartDelay(startDelay);
                    fadeAnim.setEvaluator(new FloatEvaluator());

                    ValueAnimator heightAnim = ObjectAnimator.ofFloat(tile, "y", startY, endY);
                    heightAnim.setDuration(400); // 400
                    heightAnim.setStartDelay(startDelay);
                    heightAnim.setEvaluator(new FloatEvaluator());

                    tileAnimation.playTogether(fadeAnim, heightAnim);
                    tileAnimation.start();

                    int index = tilesIndex;

                    tileAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            tileBoard.addTile(trayTiles.get(index), trayTiles.get(index).row, trayTiles.get(index).col);
                            gm.animTiles.remove(trayTiles.get(index));

                            // gm.animTiles is shared by every tile animation. The listener fires
                            // only when the last in-flight tile lands, and the tile that lands
                            // last becomes the current points tile.
                            if (gm.animTiles.size() == 0) {
                                tileBoard.currentPointsTile = trayTiles.get(index);
                                if (listener != null) listener.done();
                            }

                            gm.playSound("click2");
                            updateGameUI();
                            trayTiles.get(index).setLayerType(View.LAYER_TYPE_NONE, null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                }

                // This catches the case where every tile was skipped above, so nothing was
                // animated and no end callback will ever call the listener.
                if (gm.animTiles.size() == 0)
                    if (listener != null) listener.done();
            }
        });
    }

    // TILE ANIMATIONS //

    public void clearTilesWithAnim(int time, MyDrawTilesListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                float rotation;
                int startDelay = time * 1000;

                // An empty tray reports done at once. The loop below then has nothing to animate.
                if (tileTray.getAllTrayTiles().size() == 0)
                    if (listener != null) listener.done();

                final ArrayList<Tile> tiles = tileTray.getAllTrayTiles();

                int index = 0;
                for (Tile tile : tiles) {
                    gm.animTiles.add(tile);
                    rotation = gm.randomInt(-120, 120);
                    // The time argument is in seconds. The tiles are staggered by 100 ms each,
                    // after an extra fixed second. For example, with time 2 the third tile (index
                    // 2) starts at 2000 + 1000 + 200 = 3200 ms.
                    long delay = (startDelay + 1000) + (index * 100);

                    tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    if (tile.isAttachedToWindow()) tile.buildLayer();

                    float startX = gm.getRelativeLeft(tile, GameBoard.this);
                    float startY = gm.getRelativeTop(tile, GameBoard.this);
                    int size = Math.round(tileTray.mTileSize);

                    final TileView parentView = tile.lastParent;
                    if (tile.removeParent())
                        parentView.mBaseArray[tile.row][tile.col].removeView(tile);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);

                    params.leftMargin = (int) startX;
                    params.topMargin = (int) startY - GameBoard.this.myYOffset;
                    GameBoard.this.addView(tile, params);

                    AnimatorSet tileAnimation = new AnimatorSet();

                    ValueAnimator fadeAnim = ObjectAnimator.ofFloat(tile, "alpha", 1.0f, 0.0f);
                    fadeAnim.setInterpolator(ACCELERATE_INTERPOLATOR);
                    fadeAnim.setDuration(500);
                    fadeAnim.setStartDelay(delay);
                    fadeAnim.setEvaluator(new FloatEvaluator());

                    // Each tile falls by two tile sizes while it fades out and spins by a random
                    // angle between -120 and 120 degrees.
                    ValueAnimator heightAnim = ObjectAnimator.ofFloat(tile, "y", startY, startY + (size * 2));
                    heightAnim.setInterpolator(ACCELERATE_INTERPOLATOR);
                    heightAnim.setDuration(500);
                    heightAnim.setStartDelay(delay);
                    heightAnim.setEvaluator(new FloatEvaluator());

                    ValueAnimator rotateAnim = ObjectAnimator.ofFloat(tile, "rotation", 0, rotation);
                    rotateAnim.setInterpolator(ACCELERATE_INTERPOLATOR);
                    rotateAnim.setDuration(500);
                    rotateAnim.setStartDelay(delay);
                    rotateAnim.setEvaluator(new FloatEvaluator());

                    // The three animators have no ordering between them, so they run together with
                    // the same delay.
                    tileAnimation.play(rotateAnim);
                    tileAnimation.play(heightAnim);
                    tileAnimation.play(fadeAnim);

                    int i = index;
                    tileAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                            // clear the shadow below the tile once its animation begins
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Tile tile = tiles.get(i);
                                    tileTray.mBaseArray[tile.row + 1][tile.col].mShadLev = 0;
                                    tileTray.mBaseArray[tile.row + 1][tile.col].invalidate();
                                }
                            }, delay);

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                            gm.animTiles.remove(tiles.get(i));

                            if (gm.animTiles.size() == 0) {
                                // The tray is erased only once the last falling tile has finished.
                                tileTray.erase();
                                if (listener != null) listener.done();
                            }

                            tiles.get(i).setLayerType(View.LAYER_TYPE_NONE, null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });

                    tileAnimation.start();
                    index++;
                }
            }
        });
    }

    public void recallTiles() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tileBoard.cancelGlowWords();
                tileBoard.scoreBadge.hide();
                tileBoard.rankBadge.hide();
                tileBoard.currentPointsTile = null;
                boolean zoomed = tileBoard.scaleFactor > 1.0f;
                tileBoard.resetZoom(true);

                long delay = zoomed ? 100 : 0;

                // If the board was zoomed, this waits 100 ms for the zoom reset to take effect
                // before reading tile positions. Otherwise the positions would be in zoomed
                // coordinates.
                mainHandler.postDelayed(() -> {
                    final ArrayList<Tile> trayTiles = tileBoard.getTrayTiles();
                    final ArrayList<Integer> emptySpots = tileTray.findAllFreeSpots();

                    // If there are not enough free tray spots for all the tiles, the recall is
                    // dropped silently and the tiles stay on the board.
                    if (trayTiles.size() > emptySpots.size()) return;

                    int size = Math.round(tileBoard.mTileSize);

                    // All start positions are captured before any tile is detached. Once a tile
                    // leaves its parent, its on-screen position can no longer be read.
                    float[] xPositions = new float[trayTiles.size()];
                    float[] yPositions = new float[trayTiles.size()];

                    for (int i = 0; i < trayTiles.size(); i++) {
                        xPositions[i] = gm.getRelativeLeft(trayTiles.get(i), GameBoard.this);
                        yPositions[i] = gm.getRelativeTop(trayTiles.get(i), GameBoard.this);
                    }

                    for (int i = 0; i < trayTiles.size(); i++) {
                        Tile tile = trayTiles.get(i);

                        final TileView parentView = tile.lastParent;
                        if (tile.removeParent())
                            parentView.mBaseArray[tile.row][tile.col].removeView(tile);

                        tileBoard.redrawStack(tile.row, tile.col);
                        tileBoard.redrawStack(tile.row + 1, tile.col);
                    }

                    // The UI is refreshed once, after every tile has left the board and before any
                    // flight starts.
                    updateGameUI();

                    for (int i = 0; i < trayTiles.size(); i++) {
                        Tile tile = trayTiles.get(i);
                        Integer emptySpot = emptySpots.get(i);

                        if (emptySpots.size() > 0) {
                            float startX = xPositions[i];
                            float startY = yPositions[i];
                            long startDelay = i * 100;

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                            params.leftMargin = (int) startX;
                            params.topMargin = (int) startY - GameBoard.this.myYOffset;
                            GameBoard.this.addView(tile, params);

                            // Recalled tiles always go to row 0 of the tray, filling the free
                            // columns in the order findAllFreeSpots returned them.
                            tile.row = 0;
                            tile.col = emptySpot;
                            tile.shadowLevel = 0;
                            tile.stackHeight = 0;
                            tile.showMaxHeightIndicator = false;

                            tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            tile.buildLayer();

                            float endX = gm.getRelativeLeft(tileTray.mBaseArray[0][emptySpot], GameBoard.this);
                            float endY = gm.getRelativeTop(tileTray.mBaseArray[0][emptySpot], GameBoard.this);

                            AnimatorSet tileAnimation = new AnimatorSet();
                            ValueAnimator fadeAnim = ObjectAnimator.ofFloat(tile, "x", startX, endX);
                            fadeAnim.setDuration(100);
                            fadeAnim.setStartDelay(startDelay);
                            fadeAnim.setEvaluator(new FloatEvaluator());

                            ValueAnimator heightAnim = ObjectAnimator.ofFloat(tile, "y", startY, endY);
                            heightAnim.setDuration(100);
                            heightAnim.setStartDelay(startDelay);
                            heightAnim.setEvaluator(new FloatEvaluator());

                            tileAnimation.playTogether(fadeAnim, heightAnim);
                            tileAnimation.start();

                            tileAnimation.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    tileTray.addTile(tile, 0, tile.col);
                                    tile.setLayerType(View.LAYER_TYPE_NONE, null);

                                    gm.playSound("click2");
                                    updateGameUI();
                                    // The tray is saved after each tile lands, so a recall of n
                                    // tiles saves n times.
                                    saveOnlineTileTray();
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                        }
                    }
                }, delay);
            }
        });
    }

    public void recallLimboTiles() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tileBoard.cancelGlowWords();
                tileBoard.currentPointsTile = null;

                final ArrayList<Tile> trayTiles = getLimboTiles();
                final ArrayList<Integer> emptySpots = tileTray.findAllFreeSpots();

                if (trayTiles.size() > emptySpots.size()) return;

                for (int i = 0; i < trayTiles.size(); i++) {
                    Tile tile = trayTiles.get(i);
                    Integer emptySpot = emptySpots.get(i);
                    if (emptySpots.size() > 0) {

                        float startX = gm.getRelativeLeft(tile, GameBoard.this);
                        float startY = gm.getRelativeTop(tile, GameBoard.this);
                        // The extra 100 ms puts the first limbo tile's start after zero. For
                        // example, tiles land at 200, 300 and 400 ms.
                        long startDelay = i * 100 + 100;

                        int size = Math.round(tileBoard.mTileSize);

                        final TileView parentView = tile.lastParent;
                        if (tile.removeParent())
                            parentView.mBaseArray[tile.row][tile.col].removeView(tile);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                        params.leftMargin = (int) startX;
                        params.topMargin = (int) startY - GameBoard.this.myYOffset;
                        GameBoard.this.addView(tile, params);

                        int startRow = tile.row;
                        int startCol = tile.col;

                        tileBoard.redrawStack(startRow, startCol);
                        tileBoard.redrawStack(startRow + 1, startCol);

                        tile.row = 0;
                        tile.col = emptySpot;
                        tile.shadowLevel = 0;
                        tile.stackHeight = 0;
                        tile.showMaxHeightIndicator = false;

                        tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        tile.buildLayer();

                        float endX = gm.getRelativeLeft(tileTray.mBaseArray[0][emptySpot], GameBoard.this);
                        float endY = gm.getRelativeTop(tileTray.mBaseArray[0][emptySpot], GameBoard.this);

                        AnimatorSet tileAnimation = new AnimatorSet();
                        ValueAnimator fadeAnim = ObjectAnimator.ofFloat(tile, "x", startX, endX);
                        fadeAnim.setDuration(100);
                        fadeAnim.setStartDelay(startDelay);
                        fadeAnim.setEvaluator(new FloatEvaluator());

                        ValueAnimator heightAnim = ObjectAnimator.ofFloat(tile, "y", startY, endY);
                        heightAnim.setDuration(100);
                        heightAnim.setStartDelay(startDelay);
                        heightAnim.setEvaluator(new FloatEvaluator());

                        tileAnimation.playTogether(fadeAnim, heightAnim);
                        tileAnimation.start();

                        tileAnimation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                tileTray.addTile(tile, 0, tile.col);
                                tile.setLayerType(View.LAYER_TYPE_NONE, null);

                                gm.playSound("click2");
                                updateGameUI();
                                saveOnlineTileTray();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                    }
                }

                // The badges are hidden and the zoom is reset only after every limbo tile has been
                // re-added to this layout with its start position.
                tileBoard.scoreBadge.hide();
                tileBoard.rankBadge.hide();
                tileBoard.resetZoom(true);
            }
        });
    }
}
