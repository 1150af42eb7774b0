package com.torlenex.upwords;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Which AI-generated move to show the human at game end — and whether to show it at all.
 *
 * Heuristic:
 * <ul>
 *   <li>If the human's score already equals or beats the top AI move&rsquo;s score, tell them they
 *       found the best play.</li>
 *   <li>Otherwise, if the top AI move uses at most one tray tile, or every letter that move would
 *       need but the tray didn&rsquo;t have is among the bag&rsquo;s next {@link #BUCKET_TOP_N}
 *       letters, the move is still playable and is <em>not</em> shown. If any required letter is
 *       not in that window, or a target cell is already at the stack cap, the move <em>is</em>
 *       shown.</li>
 * </ul>
 *
 * The snapshot is built from {@code game.lastMoveBoardString} and {@code game.lastPreDrawTray}.
 * If the saved tray is missing we return {@link Outcome#NoSnapshot} rather than faking one.
 */
public class BestPlayReveal {

    public enum Outcome {
        /** No snapshot or no candidate move was available — do not surface anything. */
        NoSnapshot,
        /** Human already scored &ge; the best AI play; no reveal needed. */
        AlreadyFoundBest,
        /** The best play is still within reach of the human; do not reveal it. */
        StillPlayable,
        /** The best play should be shown to the human. */
        Reveal,
    }

    public static class Result {
        public Outcome outcome;
        public GameMove bestMove;   // null if NoSnapshot
        public String bestWord;     // pretty form e.g. "about"
        public int bestScore;
    }

    public interface Callback {
        /** Fires on the main thread. */
        void onResult(Result result);
    }

    /** How many next-bag slots we treat as &ldquo;still available&rdquo;. */
    private static final int BUCKET_TOP_N = 8;
    /** Maximum stack height of a board cell. */
    private static final int STACK_MAX = 5;

    /**
     * With a single thread, evaluations run one at a time in the order they were submitted.
     */
    private static final ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Kick off an async evaluation using the given game&rsquo;s saved pre-play snapshot. The
     *  callback fires on the main thread so callers can touch UI directly.
     *
     *  @param trayTilesAfterDraw tiles currently in the tray
     *  @param bucketNextLetters  next letters of the bag, in bag order; we only look at the top
     *                            {@link #BUCKET_TOP_N} of these when deciding whether a missing
     *                            letter is still available.
     *  @param humanTotalScore    the human&rsquo;s score to compare with the best play.
     */
    public static void evaluateForGame(final Context ctx, final Game game,
                                       final TileBoard currentBoard,
                                       final List<Tile> trayTilesAfterDraw,
                                       final List<String> bucketNextLetters,
                                       final int humanTotalScore,
                                       final Callback callback) {
        // Null fields count as empty. Only an empty tray aborts; an empty board string is still
        // evaluated.
        final String persistedBoardBefore = game.lastMoveBoardString == null
                ? "" : game.lastMoveBoardString;
        final String persistedTrayBefore = game.lastPreDrawTray == null
                ? "" : game.lastPreDrawTray;
        if (persistedTrayBefore.trim().isEmpty()) {
            // Even this early exit is posted, so the callback always runs on the main thread.
            Result r = new Result(); r.outcome = Outcome.NoSnapshot; deliver(callback, r);
            return;
        }
        // The board and tray are copied into a string and a list on the calling thread, so the
        // background task never reads the live objects.
        final String currentBoardStr = (currentBoard != null)
                ? currentBoard.exportTileBoardString() : "";
        final List<String> currentTrayLc = new ArrayList<>();
        if (trayTilesAfterDraw != null) {
            for (Tile t : trayTilesAfterDraw) {
                // Letters are lowercased to match the move letters compared in missingLettersFor.
                if (t == null || t.letter == null || t.letter.isEmpty()) continue;
                currentTrayLc.add(t.letter.toLowerCase());
            }
        }
        final SimpleAIEngine.Snapshot snap =
                SimpleAIEngine.prepareSnapshotFromStrings(ctx, persistedBoardBefore, persistedTrayBefore);

        // These values are read before the handoff and are fixed for the whole background run.
        final int tilesLeftForEnumeration = game.tileBucket.getTileCount();
        final String language = game.language;
        bgExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<GameMove> ranked = SimpleAIEngine.findAllMovesWithSnapshot(
                        snap, tilesLeftForEnumeration, language);
                GameMove best = null;
                String bestWord = null;
                // Highest score wins; ties are broken by rank bonus, direction, anchor position, then word.
                int bestScoreAfterRank = 0;
                for (GameMove m : ranked) {
                    int rank = SimpleAIMoveRanker.rankForScore(m.score, m.usedTrayTiles(), tilesLeftForEnumeration);
                    // Example: a rank of 30 for a score of 24 gives a delta of 6, and a higher
                    // delta wins a score tie.
                    int rankDelta = rank - m.score;
                    boolean take = false;
                    if (best == null) take = true;
                    else if (m.score > best.score) take = true;
                    else if (m.score == best.score) {
                        if (rankDelta > bestScoreAfterRank) take = true;
                        else if (rankDelta == bestScoreAfterRank) {
                            if (m.direction > best.direction) take = true;
                            else if (m.direction == best.direction) {
                                boolean anchorsTie = true;
                                // If either anchor is null, the anchors count as tied and the word
                                // comparison decides. Otherwise the lower row wins, then the lower
                                // column.
                                if (m.anchor != null && best.anchor != null) {
                                    if (m.anchor.row < best.anchor.row) { take = true; anchorsTie = false; }
                                    else if (m.anchor.row > best.anchor.row) anchorsTie = false;
                                    else if (m.anchor.col < best.anchor.col) { take = true; anchorsTie = false; }
                                    else if (m.anchor.col > best.anchor.col) anchorsTie = false;
                                }
                                if (anchorsTie) {
                                    String ws = m.wordStringWithBlanks(false);
                                    // The word that is greater ignoring case wins. A null word
                                    // never replaces a non-null one.
                                    if (bestWord == null || (ws != null && ws.compareToIgnoreCase(bestWord) > 0)) {
                                        take = true;
                                    }
                                }
                            }
                        }
                    }
                    if (take) {
                        best = m;
                        bestScoreAfterRank = rankDelta;
                        bestWord = m.wordStringWithBlanks(false);
                    }
                }

                Result result = new Result();
                // An empty move list is reported as NoSnapshot, the same as a missing tray.
                if (best == null) {
                    result.outcome = Outcome.NoSnapshot;
                    deliver(callback, result);
                    return;
                }
                result.bestMove = best;
                result.bestScore = best.score;
                result.bestWord = best.wordStringWithBlanks(false);

                // The human's score is compared with the raw score, not the rank. An equal score
                // counts as having found the best play.
                if (humanTotalScore >= best.score) {
                    result.outcome = Outcome.AlreadyFoundBest;
                    deliver(callback, result);
                    return;
                }

                // Count the tray tiles the best play uses.
                int trayNeeded = 0;
                for (Tile t : best.allTiles()) {
                    if (t != null && t.trayMember) trayNeeded++;
                }
                boolean show;
                // This covers both zero and one tray tile.
                if (trayNeeded <= 1) {
                    // Single-tile plays count as still playable.
                    show = false;
                } else {
                    List<String> missing = missingLettersFor(best, currentBoardStr, currentTrayLc);
                    if (missing == null) {
                        // A target cell is already at the stack cap; reveal the play.
                        show = true;
                    } else if (missing.isEmpty()) {
                        // The current tray already holds every needed letter.
                        show = false;
                    } else {
                        show = !missingLettersAllWithinBucketTopN(missing, bucketNextLetters, BUCKET_TOP_N);
                    }
                }

                result.outcome = show ? Outcome.Reveal : Outcome.StillPlayable;
                deliver(callback, result);
            }
        });
    }

    /**
     * Return the list of tray letters the move needed but the current board and tray don&rsquo;t
     * have (multiset diff between {@code currentTray} and the move&rsquo;s tray-consuming
     * cells). Returns {@code null} if a cell the move places on already has a stack count
     * &gt;= STACK_MAX.
     */
    private static List<String> missingLettersFor(GameMove move,
                                                   String currentBoardStr,
                                                   List<String> currentTray) {
        final Map<String, Integer> cellCountMap = new HashMap<>();
        final Map<String, String> cellLetterMap = new HashMap<>();
        if (currentBoardStr != null) {
            // Only tokens of 5 or more characters with '0' at index 2 are read. Row and column are
            // one digit each, and the letter starts at index 4. Every matching token adds one to
            // that cell's height, and the last token seen sets its letter.
            for (String token : currentBoardStr.trim().split("\\s+")) {
                if (token.length() < 5) continue;
                if (token.charAt(2) != '0') continue;
                int row, col;
                try { row = Integer.parseInt(token.substring(0, 1)); col = Integer.parseInt(token.substring(1, 2)); }
                catch (NumberFormatException e) { continue; }
                String letter = token.substring(4).toLowerCase();
                // A board q is compared as "qu".
                if (letter.equals("q")) letter = "qu";
                String key = row + "," + col;
                Integer c = cellCountMap.get(key);
                cellCountMap.put(key, (c == null ? 0 : c) + 1);
                cellLetterMap.put(key, letter);
            }
        }

        Map<String, Integer> trayCount = new HashMap<>();
        for (String l : currentTray) {
            Integer c = trayCount.get(l);
            trayCount.put(l, (c == null ? 0 : c) + 1);
        }

        List<String> missing = new ArrayList<>();
        ArrayList<Tile> tiles = move.allTiles();
        ArrayList<ScoreMonkeySpot> spots = move.allSpots();
        // Tiles and spots are paired by index, and any extra entries in the longer list are
        // ignored.
        int n = Math.min(tiles.size(), spots.size());
        for (int i = 0; i < n; i++) {
            Tile t = tiles.get(i);
            if (t == null || !t.trayMember) continue;
            ScoreMonkeySpot sp = spots.get(i);
            String letter = t.letter.toLowerCase();
            String key = sp.row + "," + sp.col;
            String existing = cellLetterMap.get(key);
            // If the cell already shows the same letter, no tray letter is consumed.
            if (existing != null && existing.equals(letter)) continue;
            Integer cc = cellCountMap.get(key);
            int cellHeight = (cc == null ? 0 : cc);
            // The height is the number of board tokens for that cell, so 5 or more returns null.
            if (cellHeight >= STACK_MAX) {
                // The move would stack onto a cell that is already at the cap.
                return null;
            }
            Integer tc = trayCount.get(letter);
            int available = (tc == null) ? 0 : tc;
            // This is a multiset count. With a tray of [e, e], a move needing three e's reports
            // one e missing.
            if (available > 0) {
                trayCount.put(letter, available - 1);
            } else {
                missing.add(letter);
            }
        }
        return missing;
    }

    /**
     * True if every missing-letter requirement can be satisfied by the top {@code topN} letters of
     * {@code bucketNextLetters} (with multiset counting). Returns false if any missing letter
     * isn&rsquo;t covered by that sub-multiset, or if there are no bucket letters at all.
     */
    private static boolean missingLettersAllWithinBucketTopN(List<String> missing,
                                                              List<String> bucketNextLetters,
                                                              int topN) {
        // Nothing missing is always covered, and missing letters with no bucket letters are never
        // covered.
        if (missing == null || missing.isEmpty()) return true;
        if (bucketNextLetters == null || bucketNextLetters.isEmpty()) return false;
        Map<String, Integer> need = new HashMap<>();
        for (String l : missing) {
            String lc = l.toLowerCase();
            Integer c = need.get(lc);
            need.put(lc, (c == null ? 0 : c) + 1);
        }
        // Example: with missing [s, s] and only one s in the first 8 bucket letters, need ends at
        // s=1, so the result is false.
        int limit = Math.min(bucketNextLetters.size(), topN);
        for (int i = 0; i < limit; i++) {
            String l = bucketNextLetters.get(i).toLowerCase();
            Integer c = need.get(l);
            if (c != null && c > 0) need.put(l, c - 1);
        }
        for (Integer c : need.values()) {
            if (c > 0) return false;
        }
        return true;
    }

    private static void deliver(final Callback cb, final Result r) {
        // The result is always posted, never called directly, even when deliver already runs on
        // the main thread.
        mainHandler.post(new Runnable() { @Override public void run() { cb.onResult(r); } });
    }
}
