package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Dialog that shows the best available move on a snapshot of the board.
 * The user can tap "Play Best Move" to animate the best play from the
 * tray onto the board (running the host's charge action the first time),
 * tap "Recall" to take that play back into the tray, and open the
 * dictionary for the words the play forms.
 *
 * <p>The dialog card is sized to 90% of the screen height.</p>
 */
public class BestPlayDialog extends Dialog {

    /* ─────────────────────────────────────────────────────────────
       Snapshot inputs — populated by the host activity before show(). */

    /** The game whose state was snapshotted. Read for its best-play-revealed flag. */
    public Game game = null;
    /** Board tilestring. */
    public String snapshotBoard = "";
    /** Tile tray tilestring. */
    public String snapshotTray = "";
    /** The best-play move to animate. Null makes the play button a no-op. */
    public GameMove bestMove = null;
    /** Pre-computed total score for the best play. */
    public int bestScore = 0;
    /**
     * Headline word of the best play. Listed first among the words
     * handed to the dictionary, and used on its own when no words can
     * be walked from the placed tiles.
     */
    public String bestWord = "";
    /** Score snapshot for the human player (left side of ScoreArea). */
    public int yourPreScore = 0;
    /** Score snapshot for the AI / other player (right side). */
    public int theirPreScore = 0;
    /** Not read by this dialog. */
    public int yourActualScore = 0;
    /** Name shown under the human-player column. */
    public String yourName = "";
    /** Name shown under the AI / other-player column. */
    public String theirName = "";

    /* ─────────────────────────────────────────────────────────────
       Live state. */

    /** View handles from the dialog layout. */
    private TileBoard   tileBoard;
    private TileTray    tray;
    private ScoreArea   scoreArea;
    private TextView    name1, score1, name2, score2;
    /** Footer labels: tiles left (left blank) and the current token count. */
    private TextView    tilesLeftText;
    private TextView    coinsLeftText;
    /**
     * "Cost" callout — visible only while the best play hasn't been
     * revealed yet; hidden via {@link android.view.View#GONE} once the
     * charge has fired.
     */
    private TextView    calloutCost;
    private Button      playBestMoveButton;
    private Button      closeButton;
    private Button      definitionButton;
    /**
     * {@link GlobalMonkey} handle used for relative-geometry queries,
     * sounds, tokens, orientation and tablet padding.
     */
    private final GlobalMonkey gm;

    public BestPlayDialog(Context ctx) {
        super(ctx);
        gm = GlobalMonkey.getSingleton();
    }
    public BestPlayDialog(Context ctx, int themeId) {
        super(ctx, themeId);
        gm = GlobalMonkey.getSingleton();
    }

    /** True once the chargeBlock has run, so it never runs twice for this dialog. */
    private boolean chargeFired = false;
    /** True while the best play is on the board; the play button then recalls it. */
    private boolean isPlayed = false;
    /** True while any placement animation is in flight; gates button taps. */
    private boolean animating = false;
    /**
     * When {@code true}, {@link #onStart} kicks off {@link #playBestMove}
     * once the dialog has been laid out. Cleared after firing.
     */
    public boolean autoPlaceOnShow = false;

    /** Per-tile placement records — used by {@link #recall},
     *  by {@link #onAllPlacementsLanded} to find the bottom-right placed tile, and
     *  by the Definition button's word walks. */
    private final List<PlacedTileInfo> placedInfos = new ArrayList<>();
    /** Live animators so onStop can cancel any in-flight animation. */
    private final List<AnimatorSet> runningAnimators = new ArrayList<>();
    /** justPlayed tiles we cleared from the snapshot board so they don't
     *  render as just played alongside the best play. Restored after a Recall. */
    private final List<Tile> snapshotJustPlayedTiles = new ArrayList<>();

    /* ─────────────────────────────────────────────────────────────
       Lifecycle. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.best_play_dialog);

        tileBoard   = findViewById(R.id.tileBoard);
        tray        = findViewById(R.id.tileTray);
        scoreArea   = findViewById(R.id.ScoreArea);
        name1       = findViewById(R.id.scoreName1);
        score1      = findViewById(R.id.scoreValue1);
        name2       = findViewById(R.id.scoreName2);
        score2      = findViewById(R.id.scoreValue2);
        tilesLeftText = findViewById(R.id.tilesLeft);
        coinsLeftText = findViewById(R.id.coinsLeft);
        calloutCost = findViewById(R.id.bestPlayCalloutCost);

        playBestMoveButton = findViewById(R.id.playBestMoveButton);
        closeButton        = findViewById(R.id.closeButton);
        definitionButton   = findViewById(R.id.definitionButton);

        LanguageManager lm = LanguageManager.getSingleton();
        String n1 = (yourName   != null && yourName.length()   > 0) ? yourName   : lm.getLocalizedString(R.string.player1);
        String n2 = (theirName  != null && theirName.length()  > 0) ? theirName  : lm.getLocalizedString(R.string.player2);
        scoreArea.setName(0, n1);
        scoreArea.setName(1, n2);

        // X button — pure dismiss, regardless of state.
        closeButton.setOnClickListener(v -> dismiss());
        // Tap-off-the-card: only dismisses when no animation is in flight.
        View scrim = findViewById(R.id.bestPlayScrim);
        if (scrim != null) {
            scrim.setOnClickListener(v -> { if (!animating) dismiss(); });
        }
        // Definition button — collects the words formed by the placed tiles
        // (falling back to bestWord) and opens the dictionary fragment with
        // a single entry holding all of them, space-separated.
        definitionButton.setOnClickListener(v -> {
            // Words must be collected before dismiss() below, because dismiss triggers onStop,
            // which clears placedInfos.
            ArrayList<String> words = wordsFormedByBestPlay();
            if (words.isEmpty() && bestWord != null && bestWord.length() > 0) {
                words.add(bestWord.toUpperCase());
            }
            if (words.isEmpty()) return;

            HashMap<String, String> op = new HashMap<>();
            op.put("word", TextUtils.join(" ", words));
            ArrayList ops = new ArrayList<>();
            ops.add(op);
            // Pull the current game id + language from the host's gameBoard.
            String gameId = (gm.activity.gameBoard != null && gm.activity.gameBoard.game != null)
                          ? gm.activity.gameBoard.game.gameID : null;
            String lang   = (gm.activity.gameBoard != null && gm.activity.gameBoard.game != null)
                          ? gm.activity.gameBoard.game.language : "en";

            // Dismiss the dialog before opening the fragment so the
            // fragment isn't stacked behind it. When the dictionary closes,
            // the host's gameBoard is asked to reopen the best-play dialog.
            dismiss();
            gm.displayDictionaryFragment(gameId, ops, lang,
                    () -> {
                // By the time the dictionary closes, the host activity may be gone or finishing.
                if (gm.activity == null || gm.activity.isFinishing()) return;
                if (gm.activity.gameBoard != null) gm.activity.gameBoard.reopenBestPlayAfterDictionary();
            });
        });
        playBestMoveButton.setOnClickListener(v -> {
            // Taps during any flight or the points bubble are ignored. isPlayed flips only after
            // the bubble finishes.
            if (animating) return;
            if (isPlayed) recall();
            else          playBestMove();
        });

        renderPreMoveFrame();
    }

    /**
     * Make the window fill the screen, size the inner card for the
     * current orientation, and attach a layout-change listener so a
     * rotation re-fits the card. Also starts the auto-placement when
     * {@link #autoPlaceOnShow} is set.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window w = getWindow();
        // With no window, both sizing and auto-placement are skipped.
        if (w == null) return;
        // Window covers the whole screen; the scrim View inside it
        // provides the backdrop and carries the tablet padding.
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        w.setGravity(Gravity.CENTER);
        // First pass : size the inner card for the current orientation.
        applySizingForOrientation();
        // Attach a layout-change listener once so the card tracks
        // later size changes (rotation, multi-window resize, etc.).
        attachRotationListener();
        // Auto-placement: deferred via post() so the board has been
        // laid out before tile positions are measured.
        if (autoPlaceOnShow) {
            // Cleared before posting, so a second onStart cannot queue another placement.
            autoPlaceOnShow = false;
            if (tileBoard != null) {
                tileBoard.post(() -> {
                    // Re-checked when the post runs, because a button tap may have started or
                    // finished a play in between.
                    if (!isPlayed && !animating) playBestMove();
                });
            }
        }
    }

    /** Tracks the last (width, height) we sized against so the layout
     *  listener only re-applies sizing when the geometry has actually
     *  changed. */
    private int lastSizedForW = 0, lastSizedForH = 0;
    /** One-shot guard so we only attach the layout-change listener once. */
    private boolean sizingListenerAttached = false;

    /**
     * Apply the per-orientation sizing rules to the inner root + tile
     * tray. The geometry gate at the top skips the work if dimensions
     * haven't changed.
     */
    private void applySizingForOrientation() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Sizing follows display width/height, not the orientation flag. The zero initial values
        // make the first call always apply.
        if (dm.widthPixels == lastSizedForW && dm.heightPixels == lastSizedForH) return;
        lastSizedForW = dm.widthPixels;
        lastSizedForH = dm.heightPixels;

        boolean portrait  = gm.isPortrait();
        int     splitPad = gm.tabletPadding;

        // Left inset on the scrim for the tablet padding.
        View scrim = findViewById(R.id.bestPlayScrim);
        // Only the left inset is set. The scrim's other paddings become 0.
        if (scrim != null) scrim.setPadding(splitPad, 0, 0, 0);

        // Inner card: width relative to the padding-reduced screen width,
        // height 90% of the screen height in every orientation.
        final View root = findViewById(R.id.bestPlayRoot);
        if (root == null) return;

        int   usableW = dm.widthPixels - splitPad;
        // For a 1080x2340 portrait screen with no tablet padding, the card is 1026x2106.
        int   board7r = (int) (dm.heightPixels * 0.9f);
        int   cardW, cardH;
        cardH = board7r;
        if (portrait) {
            cardW = (int) (usableW * 0.95f);
            // Portrait: tray keeps its aspect ratio.
            setTraySizing(R.id.tileTray, true, 0);
        } else {
            // Landscape: tray height is a tenth of what's left after a
            // fixed top allowance, but never below 24dp.
            final int TOP_REGION_DP    = 230;
            final int TAP_ROOM_DP      =  24;
            int   topRegionPx = (int) (TOP_REGION_DP  * dm.density);
            int tapRoomPx     = (int) (TAP_ROOM_DP    * dm.density);
            int maxTrayH      = cardH - topRegionPx;
            cardW = (int) (usableW * 0.98f);
            // For a 2340x1080 landscape screen at density 2.75, cardH is 972, the top allowance
            // 632 and maxTrayH 340. A tenth of that is 34, so the 66px floor wins. The floor also
            // covers a negative maxTrayH on short screens.
            int   slotPx      = Math.max(tapRoomPx, maxTrayH / 10);
            setTraySizing(R.id.tileTray, false, slotPx);
        }

        ViewGroup.LayoutParams rp = root.getLayoutParams();
        rp.width  = cardW;
        rp.height = cardH;
        root.setLayoutParams(rp);
    }

    /** Set the tile tray's height mode. {@code wrap=true} ⇒ 0dp height +
     *  dimensionRatio "H,7:1.28"; {@code wrap=false} ⇒ no ratio and a
     *  fixed height of {@code slotPx}. */
    private void setTraySizing(int trayId, boolean wrap, int slotPx) {
        View tray = findViewById(trayId);
        if (tray == null) return;
        ViewGroup.LayoutParams tp = tray.getLayoutParams();
        // Outside a ConstraintLayout the tray keeps whatever size the layout file gave it.
        if (!(tp instanceof ConstraintLayout.LayoutParams)) return;
        ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) tp;
        if (wrap) {
            // Height 0 with "H,7:1.28" makes the tray's height follow its width. A 700px-wide tray
            // is 128px tall.
            clp.dimensionRatio = "H,7:1.28";
            clp.height         = 0;
        } else {
            clp.dimensionRatio = null;
            clp.height         = slotPx;
        }
        tray.setLayoutParams(clp);
    }

    /** Attach a one-time layout-change listener that re-applies sizing
     *  whenever the window's geometry changes. */
    private void attachRotationListener() {
        if (sizingListenerAttached) return;
        // Use the scrim (which fills the full window) as the source
        // rather than the inner card, whose size this listener changes.
        View target = findViewById(R.id.bestPlayScrim);
        if (target == null) return;
        // The flag is set only once the scrim exists, so a later onStart can retry the attach.
        sizingListenerAttached = true;
        // Resizing the card makes the scrim lay out again and re-enter this listener. The
        // width/height gate in applySizingForOrientation stops that from looping.
        target.addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, oxr, ob) -> applySizingForOrientation());
    }

    @Override
    public void onStop() {
        // Tear down any pending animators and clear the snapshot
        // fields so a re-show starts from a clean slate.
        ArrayList<AnimatorSet> toCancel = new ArrayList<>(runningAnimators);
        runningAnimators.clear();
        for (AnimatorSet a : toCancel) {
            try { a.cancel(); } catch (Exception ignored) {}
        }
        placedInfos.clear();
        snapshotJustPlayedTiles.clear();
        // The host must repopulate bestMove, game and chargeBlock before showing this instance
        // again. chargeFired is not reset, so the charge never fires a second time for this
        // dialog.
        bestMove  = null;
        game      = null;
        chargeBlock = null;
        super.onStop();
    }

    /**
     * Set board, tray, scores, footer counters, and button states
     * from the snapshot fields. Called from {@link #onCreate} and
     * from {@link #recall} when there is nothing to animate back.
     */
    private void renderPreMoveFrame() {
        // A null snapshot renders as an empty board or tray.
        tileBoard.importTileBoardString(snapshotBoard == null ? "" : snapshotBoard);
        tileBoard.setValidAnchorSpots();
        // Hide any score badge left over on the board.
        tileBoard.scoreBadge.hide();
        tray.importTileTrayString(snapshotTray == null ? "" : snapshotTray);

        // Score and turn indicators (your turn = label 0).
        scoreArea.setScore(0, yourPreScore);
        scoreArea.setScore(1, theirPreScore);
        scoreArea.setTurn(0);

        // Footer counters — tiles left is blank, tokens come from GlobalMonkey.
        if (tilesLeftText != null) tilesLeftText.setText("");
        if (coinsLeftText != null) coinsLeftText.setText(String.valueOf(gm.getTokens()));
        if (calloutCost   != null) {
            // Hide the cost callout once the reveal has been paid for —
            // either in this dialog or already on the underlying game.
            boolean revealed = chargeFired
                            || (game != null && game.lastBestPlayRevealed);
            // The cost callout stays visible until the reveal is paid here or the game already
            // records it.
            calloutCost.setVisibility(revealed ? View.GONE : View.VISIBLE);
        }

        // Every path back to the pre-move frame leaves the play button in Play mode with
        // Definition disabled.
        isPlayed = false;
        definitionButton.setEnabled(false);
        definitionButton.setAlpha(0.5f);
        playBestMoveButton.setText(LanguageManager.getSingleton()
                .getLocalizedString(R.string.play_best_move));
    }

    /* ─────────────────────────────────────────────────────────────
       Action handlers. */

    /**
     * Charge action supplied by the host before show(). Run at most once,
     * on the first Play Best Move; a later recall does not refund it.
     */
    public Runnable chargeBlock = null;

    private void playBestMove() {
        if (bestMove == null) return;

        // chargeFired is set before running the block, so even a block that throws or re-enters
        // cannot charge twice.
        if (!chargeFired && chargeBlock != null) {
            chargeFired = true;
            chargeBlock.run();
            // Re-read the token count, since the charge block may have changed it.
            if (coinsLeftText != null) coinsLeftText.setText(String.valueOf(gm.getTokens()));
            if (calloutCost != null) calloutCost.setVisibility(View.GONE);
        }

        ArrayList<Tile>          tiles = bestMove.allTiles();
        ArrayList<ScoreMonkeySpot> spots = bestMove.allSpots();

        // Animate up to min(tiles, spots).
        int count = Math.min(tiles.size(), spots.size());
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.bestPlayRoot);
        if (rl == null) return;

        // Tray contents are captured before any tile leaves, so pickTrayTile matches against the
        // full tray.
        ArrayList<Tile> tray0 = tray.getAllTrayTiles();
        Set<Tile> usedTrayTiles = new HashSet<>();

        placedInfos.clear();
        snapshotJustPlayedTiles.clear();

        // Clear the just-played marking from the snapshot board's tiles
        // so only the best play reads as new. They are restored in
        // onAllRecalled.
        for (Tile t : tileBoard.getAllTopTiles()) {
            if (t != null && t.justPlayed) {
                snapshotJustPlayedTiles.add(t);
                t.justPlayed = false;
                t.invalidate();
            }
        }

        // Disable interactions while the tiles fly.
        animating = true;
        playBestMoveButton.setEnabled(false);

        int idx = 0;
        for (int i = 0; i < count; i++) {
            Tile mt = tiles.get(i);
            // Move tiles not marked trayMember are not flown.
            if (mt == null || !mt.trayMember) continue;
            ScoreMonkeySpot sp = spots.get(i);
            String letter = mt.letter;

            Tile tt = pickTrayTile(tray0, usedTrayTiles, letter);
            // idx still advances for a tile with no tray match, so the flights keep their stagger.
            // Completion fires when the last running flight lands.
            if (tt == null) { ++idx; continue; }
            usedTrayTiles.add(tt);

            PlacedTileInfo info = new PlacedTileInfo();
            info.tile           = tt;
            info.targetRow      = sp.row;
            info.targetCol      = sp.col;
            // Capture the tray column now, because the flight overwrites tile.col with the board
            // column.
            info.originalTrayCol = tt.col;
            info.letter         = letter;
            placedInfos.add(info);

            animateTileFromTrayToBoard(info, rl, idx);
            ++idx;
        }
        // No tray tile matched. isPlayed stays false, so the next tap tries to play again rather
        // than recall.
        if (placedInfos.isEmpty()) {
            // Nothing to animate — re-enable the button immediately.
            animating = false;
            playBestMoveButton.setEnabled(true);
        }
    }

    /**
     * Reverse of {@link #playBestMove}: animate every placed tile back to its
     * original tray slot and reset the score display.
     */
    private void recall() {
        // Nothing is on the board. Re-rendering restores the snapshot and resets the buttons.
        if (placedInfos.isEmpty()) {
            // Nothing placed — just snap back to the pre-move frame.
            renderPreMoveFrame();
            return;
        }
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.bestPlayRoot);
        if (rl == null) { renderPreMoveFrame(); return; }

        // Revert the score display right away; the tile flights
        // play out afterwards.
        scoreArea.setScore(0, yourPreScore);
        scoreArea.setTurn(0);
        tileBoard.score = 0;
        tileBoard.scoreBadge.hide();

        animating = true;
        playBestMoveButton.setEnabled(false);

        // Recall uses the same 100 ms stagger, so the last index lands last and triggers
        // onAllRecalled.
        int total = placedInfos.size();
        for (int i = 0; i < total; i++) {
            animateTileFromBoardToTray(placedInfos.get(i), rl, i, total);
        }

    }

    /* ─────────────────────────────────────────────────────────────
       Tile-flight animation helpers. */

    /** Single tile's flight from tray → board. When the last running
     *  flight lands, {@link #onAllPlacementsLanded}
     *  runs. */
    private void animateTileFromTrayToBoard(final PlacedTileInfo info, RelativeLayout rl,
                                            int idx) {
        final Tile tile = info.tile;
        long startDelay = idx * 100L;

        // The start position must be read while the tile is still in its tray cell. Reparenting it
        // first would change its relative position.
        float fromX = gm.getRelativeLeft(tile, rl);
        float fromY = gm.getRelativeTop(tile, rl);

        TileView lp = tile.lastParent;
        // Detach from the tray cell before re-adding to the dialog root. A view cannot have two
        // parents.
        if (tile.removeParent()) {
            if (lp != null) lp.mBaseArray[tile.row][tile.col].removeView(tile);
            tile.lastParent = null;
        }
        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                tile.mTileSize, tile.mTileSize);
        rParams.leftMargin = (int) fromX;
        rParams.topMargin  = (int) fromY;
        // The tile is placed on the card root at its current on-screen spot so it can fly across
        // both the tray and the board.
        rl.addView(tile, rParams);
        tile.trayMember = false;
        tile.justPlayed = true;
        tile.shadowLevel = 0;
        tile.stackHeight = 0;
        tile.showMaxHeightIndicator = false;
        // A hardware layer is used only for the flight and dropped on landing.
        tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        tile.buildLayer();

        tile.row = info.targetRow;
        tile.col = info.targetCol;
        // The target is measured from the board cell itself, so the board must already be laid
        // out. This is why auto-placement is posted.
        float toX = gm.getRelativeLeft(tileBoard.mBaseArray[info.targetRow][info.targetCol], rl);
        float toY = gm.getRelativeTop(tileBoard.mBaseArray[info.targetRow][info.targetCol], rl);

        AnimatorSet slide = new AnimatorSet();
        ObjectAnimator ox = ObjectAnimator.ofFloat(tile, "x", fromX, toX);
        ox.setInterpolator(new DecelerateInterpolator());
        ox.setDuration(400);
        ox.setStartDelay(startDelay);
        ox.setEvaluator(new FloatEvaluator());
        ObjectAnimator oy = ObjectAnimator.ofFloat(tile, "y", fromY, toY);
        oy.setInterpolator(new DecelerateInterpolator());
        oy.setDuration(400);
        oy.setStartDelay(startDelay);
        oy.setEvaluator(new FloatEvaluator());
        slide.playTogether(ox, oy);
        slide.addListener(new SimpleAnimListener() {
            private boolean cancelled = false;
            @Override public void onAnimationEnd(Animator animation) {
                runningAnimators.remove(slide);
                if (cancelled) return;
                if (tileBoard == null) return;
                // Leave the card root before the board adopts the tile.
                tile.removeParent();
                tileBoard.addTile(tile, info.targetRow, info.targetCol);
                tile.setLayerType(View.LAYER_TYPE_NONE, null);
                // Click-clack per landing tile.
                gm.playSound("click2");
                // After the last landing, show the score badge and fly
                // the points bubble to the score area.
                if (runningAnimators.isEmpty()) {
                    onAllPlacementsLanded();
                }
            }
            @Override public void onAnimationCancel(Animator animation) {
                cancelled = true;
                runningAnimators.remove(slide);
            }
        });
        runningAnimators.add(slide);
        slide.start();
    }

    /** Single tile's flight from board → tray (recall path). */
    private void animateTileFromBoardToTray(final PlacedTileInfo info, RelativeLayout rl,
                                            int idx, int totalMine) {
        final Tile tile = info.tile;
        long startDelay = idx * 100L;

        float fromX = gm.getRelativeLeft(tile, rl);
        float fromY = gm.getRelativeTop(tile, rl);
        // Keep the board cell before row/col are rewritten to the tray slot below. Both
        // redrawStack calls need it.
        int origRow = tile.row;
        int origCol = tile.col;

        TileView lp = tile.lastParent;
        if (tile.removeParent()) {
            // This still uses the board row/col, because they are only reassigned to the tray
            // further down.
            if (lp != null) lp.mBaseArray[tile.row][tile.col].removeView(tile);
            tile.lastParent = null;
        }
        // Both the vacated cell and the cell below it are redrawn once the tile is gone.
        tileBoard.redrawStack(origRow, origCol);
        tileBoard.redrawStack(origRow + 1, origCol);

        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                tile.mTileSize, tile.mTileSize);
        rParams.leftMargin = (int) fromX;
        rParams.topMargin  = (int) fromY;
        rl.addView(tile, rParams);
        tile.trayMember = true;
        tile.justPlayed = false;
        tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        tile.buildLayer();

        // The tray is a single row, so every tile returns to row 0 of its original column.
        tile.row = 0;
        tile.col = info.originalTrayCol;
        float toX = gm.getRelativeLeft(tray.mBaseArray[0][info.originalTrayCol], rl);
        float toY = gm.getRelativeTop(tray.mBaseArray[0][info.originalTrayCol], rl);

        AnimatorSet slide = new AnimatorSet();
        ObjectAnimator ox = ObjectAnimator.ofFloat(tile, "x", fromX, toX);
        ox.setInterpolator(new DecelerateInterpolator());
        ox.setDuration(400);
        ox.setStartDelay(startDelay);
        ox.setEvaluator(new FloatEvaluator());
        ObjectAnimator oy = ObjectAnimator.ofFloat(tile, "y", fromY, toY);
        oy.setInterpolator(new DecelerateInterpolator());
        oy.setDuration(400);
        oy.setStartDelay(startDelay);
        oy.setEvaluator(new FloatEvaluator());
        slide.playTogether(ox, oy);
        slide.addListener(new SimpleAnimListener() {
            private boolean cancelled = false;
            @Override public void onAnimationEnd(Animator animation) {
                runningAnimators.remove(slide);
                if (cancelled) return;
                if (tray == null) return;
                tile.removeParent();
                tray.addTile(tile, 0, info.originalTrayCol);
                tile.setLayerType(View.LAYER_TYPE_NONE, null);
                // Click-clack per recall, mirroring the forward flight.
                gm.playSound("click2");
                if (idx == totalMine - 1) {
                    onAllRecalled();
                }
            }
            @Override public void onAnimationCancel(Animator animation) {
                cancelled = true;
                runningAnimators.remove(slide);
            }
        });
        runningAnimators.add(slide);
        slide.start();
    }

    /* ─────────────────────────────────────────────────────────────
       Helpers. */

    /** First unused tray tile with the given letter (case-insensitive),
     *  used by playBestMove to pull the right tile off the dialog's tray. */
    private Tile pickTrayTile(ArrayList<Tile> allTiles, Set<Tile> used, String letter) {
        // A null letter never matches.
        if (letter == null) return null;
        for (Tile t : allTiles) {
            // Skipping used tiles lets repeated letters take distinct tray tiles. A move with two
            // E's takes the first two E's in tray order.
            if (t == null || t.letter == null || used.contains(t)) continue;
            if (t.letter.equalsIgnoreCase(letter)) return t;
        }
        return null;
    }

    /**
     * Runs once the last placed tile has landed. Shows the score badge
     * over the bottom-right placed tile, flies the points bubble to the
     * score area, then banks the new score and switches the play button
     * to Recall.
     */
    private void onAllPlacementsLanded() {
        // Every placed tile has landed by now, so the badge can anchor on the final board
        // position.
        tileBoard.score = bestScore;
        Tile br = bottomRightPlacedTile();
        // With no placed tile there is no badge, and firePointsForBestPlay calls back at once.
        if (br != null) tileBoard.scoreBadge.show(tileBoard, br, bestScore);

        firePointsForBestPlay(br, bestScore, () -> {
            // The score is set from the pre-play value, not added to the current one, so repeated
            // play/recall cycles don't accumulate.
            scoreArea.setScore(0, yourPreScore + bestScore);
            scoreArea.animateScoreCapsule(0, null);
            isPlayed = true;
            animating = false;
            playBestMoveButton.setEnabled(true);
            definitionButton.setEnabled(true);
            definitionButton.setAlpha(1.0f);
            playBestMoveButton.setText(LanguageManager.getSingleton()
                    .getLocalizedString(R.string.best_play_recall_button));
        });
    }

    /**
     * Plays the points bubble: it fades in while rising two tile heights
     * above the anchor tile, then flies to the player's score and fades
     * out. {@code onDone} runs when the bubble has been removed, or right
     * away when there is nothing to animate.
     */
    private void firePointsForBestPlay(Tile anchor, int pointValue, Runnable onDone) {
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.bestPlayRoot);
        // With nothing to show, onDone still runs, so the buttons and score are restored.
        if (rl == null || anchor == null || pointValue <= 0) {
            if (onDone != null) onDone.run();
            return;
        }

        TypedArray ta = getContext().obtainStyledAttributes(
                R.style.AppBaseTheme, new int[]{
                        R.attr.cellHeaderTextColor
                });
        // If the attribute is missing, the text falls back to opaque white.
        int  headerColor = ta.getColor(0, 0xFFFFFFFF);
        // The TypedArray must be recycled once the color is read.
        ta.recycle();

        final TextView bubble = new TextView(getContext());
        bubble.setBackgroundResource(R.drawable.bubble_shape);
        bubble.setText(String.valueOf(pointValue));
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        bubble.setTypeface(ResourcesCompat.getFont(getContext(), R.font.bulo_rounded_bold_italic));
        bubble.setPadding(40, 15, 40, 15);
        bubble.setTextColor(headerColor);
        bubble.setAlpha(0f);
        bubble.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        rl.addView(bubble);

        // START — near the anchor tile. PEAK — two tile heights above it.
        // END — the player's score value, in dialog-root coordinates.
        int startX = gm.getRelativeLeft(anchor, rl) - anchor.mTileSize / 4;
        int startY = gm.getRelativeTop (anchor, rl) - anchor.mTileSize / 4;
        // For a 120px tile whose top is at 800, the bubble starts at 770 and peaks at 530.
        int peakY  = startY - anchor.mTileSize*2;
        // The bubble's end point is taken from the player's score value view, score1.
        int endX   = gm.getRelativeLeft(score1, rl) - score1.getWidth()  / 4;
        int endY   = gm.getRelativeTop (score1, rl) - score1.getHeight() / 4;

        // The bubble sits at left/top 0 in the card root, so its translation equals the x/y
        // animated below.
        bubble.setTranslationX(startX);
        bubble.setTranslationY(startY);

        AccelerateDecelerateInterpolator riseInterp = new AccelerateDecelerateInterpolator();
        AccelerateInterpolator           flyInterp  = new AccelerateInterpolator();

        // Phase 1: rise to the peak while fading in.
        AnimatorSet riseSet = new AnimatorSet();
        ValueAnimator riseX = ObjectAnimator.ofFloat(bubble, "x", (float) startX, (float) startX);
        riseX.setDuration(500);
        riseX.setInterpolator(riseInterp);
        riseX.setEvaluator(new FloatEvaluator());
        ValueAnimator riseY = ObjectAnimator.ofFloat(bubble, "y", (float) startY, (float) peakY);
        riseY.setDuration(500);
        riseY.setInterpolator(riseInterp);
        riseY.setEvaluator(new FloatEvaluator());
        ValueAnimator riseAlpha = ObjectAnimator.ofFloat(bubble, "alpha", 0f, 1f);
        riseAlpha.setDuration(500);
        riseAlpha.setInterpolator(riseInterp);
        riseAlpha.setEvaluator(new FloatEvaluator());
        riseSet.playTogether(riseX, riseY, riseAlpha);

        // Phase 2: fly to the score while fading out.
        AnimatorSet flySet = new AnimatorSet();
        ValueAnimator flyX = ObjectAnimator.ofFloat(bubble, "x", (float) startX, (float) endX);
        flyX.setDuration(250);
        flyX.setStartDelay(50);
        flyX.setInterpolator(flyInterp);
        flyX.setEvaluator(new FloatEvaluator());
        ValueAnimator flyY = ObjectAnimator.ofFloat(bubble, "y", (float) peakY, (float) endY);
        flyY.setDuration(250);
        flyY.setStartDelay(50);
        flyY.setInterpolator(flyInterp);
        flyY.setEvaluator(new FloatEvaluator());
        ValueAnimator flyAlpha = ObjectAnimator.ofFloat(bubble, "alpha", 1f, 0f);
        flyAlpha.setDuration(250);
        flyAlpha.setStartDelay(50);
        flyAlpha.setInterpolator(flyInterp);
        flyAlpha.setEvaluator(new FloatEvaluator());
        flySet.playTogether(flyX, flyY, flyAlpha);

        final AnimatorSet pointsSet = new AnimatorSet();
        // The rise takes 500 ms, then a 50 ms pause and a 250 ms flight, for 800 ms in total.
        pointsSet.playSequentially(riseSet, flySet);
        pointsSet.addListener(new SimpleAnimListener() {
            private boolean cancelled = false;
            @Override public void onAnimationEnd(Animator animation) {
                runningAnimators.remove(pointsSet);
                if (bubble.getParent() instanceof ViewGroup) {
                    ((ViewGroup) bubble.getParent()).removeView(bubble);
                }
                if (onDone != null && !cancelled) onDone.run();
            }
            @Override public void onAnimationCancel(Animator animation) {
                cancelled = true;
                runningAnimators.remove(pointsSet);
                if (bubble.getParent() instanceof ViewGroup) {
                    ((ViewGroup) bubble.getParent()).removeView(bubble);
                }
            }
        });
        runningAnimators.add(pointsSet);
        pointsSet.start();
    }

    /** The placed tile with the greatest row, and within that row the greatest column. */
    private Tile bottomRightPlacedTile() {
        Tile best = null;
        PlacedTileInfo bestInfo = null;
        for (PlacedTileInfo pi : placedInfos) {
            if (pi == null || pi.tile == null) continue;
            // Row wins first, then column. Null entries are skipped, and an empty list yields
            // null.
            if (bestInfo == null || pi.targetRow > bestInfo.targetRow
                    || (pi.targetRow == bestInfo.targetRow && pi.targetCol > bestInfo.targetCol)) {
                best = pi.tile;
                bestInfo = pi;
            }
        }
        return best;
    }

    /**
     * Terminal callback for the recall animations. Returns the tiles
     * and buttons to their pre-play state.
     */
    private void onAllRecalled() {
        // Return the recalled tiles to their tray state.
        for (PlacedTileInfo info : placedInfos) {
            if (info.tile == null) continue;
            info.tile.trayMember = true;
            info.tile.justPlayed = false;
            // Alpha is restored in case a flight left the tile partly faded.
            info.tile.setAlpha(1f);
            info.tile.invalidate();
        }
        placedInfos.clear();

        // Re-mark the snapshot tiles we cleared of justPlayed at the
        // top of playBestMove so the board looks as it did before.
        for (Tile t : snapshotJustPlayedTiles) {
            // Tiles remembered from the snapshot are marked just played again, restoring the
            // pre-play look.
            if (t == null) continue;
            t.justPlayed = true;
            t.invalidate();
        }
        snapshotJustPlayedTiles.clear();

        isPlayed = false;
        animating = false;
        playBestMoveButton.setEnabled(true);
        definitionButton.setEnabled(false);
        definitionButton.setAlpha(0.5f);
        playBestMoveButton.setText(LanguageManager.getSingleton()
                .getLocalizedString(R.string.play_best_move));
    }

    /** One tile moved from the tray to the board by the best play. */
    private static class PlacedTileInfo {
        Tile    tile;
        int     targetRow;
        int     targetCol;
        int     originalTrayCol;
        String  letter;
    }

    /** No-op listener so callers can override only the events they care about. */
    private static abstract class SimpleAnimListener implements Animator.AnimatorListener {
        @Override public void onAnimationStart  (Animator animation) {}
        @Override public void onAnimationRepeat (Animator animation) {}
        @Override public void onAnimationCancel (Animator animation) {}
    }

    /* ─────────────────────────────────────────────────────────────
       Tilestring and word helpers. */

    /**
     * Clear the justPlayed marker from each whitespace-separated token of
     * a tilestring by setting its fourth character to {@code '0'}.
     * Tokens shorter than five characters are dropped; the result is
     * newline-separated.
     *
     * @param snapshot a tilestring
     * @return the same tilestring with the markers cleared
     */
    private static String stripJustPlayed(String snapshot) {
        if (snapshot == null) return "";
        String trimmed = snapshot.trim();
        if (trimmed.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        String[] lines = trimmed.split("\\s+");
        for (String ln : lines) {
            if (ln.length() < 5) continue;
            if (out.length() > 0) out.append('\n');
            out.append(ln.substring(0, 3)).append('0').append(ln.substring(4));
        }
        return out.toString();
    }

    /**
     * Collects every word formed by the placed tiles, across and down,
     * on the snapshot board overlaid with the placed letters.
     *
     * @return deduped list of words, starting with {@link #bestWord}
     *         when it is set. Empty if there is nothing to report.
     */
    private ArrayList<String> wordsFormedByBestPlay() {
        // Keys are "row,col" strings. Snapshot tokens give row and column as single characters, so
        // they must read like the integer-formatted keys of the placed tiles to line up.
        HashMap<String,String> grid = new HashMap<>();
        // Board letters before the play.
        String existing = snapshotBoard;
        if (existing != null) {
            for (String tok : existing.split("\\s+")) {
                if (tok.length() < 5) continue;
                // Token character 0 is taken as the row, character 1 as the column and character 4
                // as the letter. Tokens shorter than 5 characters are skipped.
                grid.put(tok.substring(0,1) + "," + tok.substring(1,2),
                         tok.substring(4,5).toUpperCase());
            }
        }
        // Placed tiles override the letters they were stacked on.
        for (PlacedTileInfo pi : placedInfos) {
            if (pi.letter == null || pi.letter.isEmpty()) continue;
            // A placed letter replaces whatever letter sat in that cell before the play.
            grid.put(pi.targetRow + "," + pi.targetCol, pi.letter.toUpperCase());
        }

        // Insertion order is kept and duplicates are dropped. bestWord leads, and a word formed by
        // several placed tiles appears once.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        if (bestWord != null && bestWord.length() > 0) {
            seen.add(bestWord.toUpperCase());
        }
        for (PlacedTileInfo pi : placedInfos) {
            int r = pi.targetRow, c = pi.targetCol;
            // Across — extend left and right over occupied cells.
            int left = c; while (grid.containsKey(r + "," + (left - 1))) --left;
            int right = c; while (grid.containsKey(r + "," + (right + 1))) ++right;
            // Runs of length 1 are not reported. A tile placed at (3,4) between filled (3,3) and
            // (3,5) yields one three-letter across word.
            if (right > left) {
                StringBuilder sb = new StringBuilder();
                // Every key in left..right is present, because the walks above only stepped onto
                // occupied cells.
                for (int i = left; i <= right; ++i) sb.append(grid.get(r + "," + i));
                seen.add(sb.toString());
            }
            // Down — extend up and down over occupied cells.
            int up = r; while (grid.containsKey((up - 1) + "," + c)) --up;
            int down = r; while (grid.containsKey((down + 1) + "," + c)) ++down;
            if (down > up) {
                StringBuilder sb = new StringBuilder();
                for (int i = up; i <= down; ++i) sb.append(grid.get(i + "," + c));
                seen.add(sb.toString());
            }
        }
        return new ArrayList<>(seen);
    }
}
