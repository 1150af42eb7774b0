/*
 * Finds and ranks computer moves for a word game played on a 10×10 board where tiles stack up to
 * five high. The board is copied into a buffer of cells, either from a TileView or from a location
 * string. Then every row and column is scanned for spans, and each span is filled recursively with
 * existing letters and tray letters, pruned by the shared word list's prefix checks. Finished
 * candidates pass word, cross-word, covering and plural checks. They are scored, de-duplicated,
 * ordered by SimpleAIMoveRanker and turned into GameMove objects. Each check briefly writes
 * placements into the cells' working fields and restores them before returning, so the original
 * fields stay the board's unchanged state throughout.
 */
package com.torlenex.upwords;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.text.WordUtils;

/**
 * All members are static; the only mutable state during a search is the SAIBoardBuffer passed down
 * through every helper, plus the result list.
 */
public class SimpleAIEngine
{
    // =========================================================================
    // Board Buffer Types
    // =========================================================================

    private static class SAICell
    {
        /**
         * The original fields are filled once when the buffer is built and are never written
         * during generation. The working fields equal them except while applyPlacements has a
         * candidate move written in, so checks that need the board with or without the move read
         * one set or the other.
         */
        int originalStackHeight;    // 0–5
        String originalTopLetter;   // lowercase, or null if empty
        int workingStackHeight;     // updated during simulation
        String workingTopLetter;    // updated during simulation
        /**
         * Read only by isSimplePlural, to require that the final S of a word came from the move
         * being judged.
         */
        boolean workingPlacedByMove; // true if placed tile is on top in working state
    }

    /**
     * Flat arrays indexed row*COLS+col; for example, row 3 column 7 is index 37.
     */
    private static class SAIBoardBuffer
    {
        SAICell[] cells;           // 100 cells: index = row*10+col
        /**
         * Holds only the top tile of each occupied cell; gameMoveFromScoredMove uses it to supply
         * Tile objects for letters the move does not place.
         */
        Tile[] existingTiles;      // 100 entries; non-null for each cell with a tile

        SAIBoardBuffer()
        {
            cells = new SAICell[100];
            for (int i = 0; i < 100; i++)
                cells[i] = new SAICell();
            existingTiles = new Tile[100];
        }

        /**
         * The bounds check is on the flat index only, so callers are expected to pass a row and
         * column already within the board.
         */
        Tile existingTileAt(int row, int col)
        {
            int idx = row * COLS + col;
            if (idx < 0 || idx >= existingTiles.length) return null;
            return existingTiles[idx];
        }

        void setExistingTile(Tile t, int row, int col)
        {
            int idx = row * COLS + col;
            if (idx >= 0 && idx < existingTiles.length)
                existingTiles[idx] = t;
        }
    }

    // =========================================================================
    // Scored Move Type
    // =========================================================================

    private static class SAIPlacement
    {
        /**
         * Absolute board coordinates of one tray tile dropped into a candidate word, together with
         * the lowercase letter it contributes ("qu" for a Qu tile).
         */
        int row;
        int col;
        String letterLower;  // from tray tile
        Tile trayTile;       // the actual tile object
    }

    private static class SAIScoredMove
    {
        /**
         * tryPlaceTiles walks a span forward and appends as it goes, which is what keeps this list
         * in ascending position order.
         */
        List<SAIPlacement> placements;  // in ascending position order
        int score;
        /**
         * Holds DIR_HORIZONTAL or DIR_VERTICAL; gameMoveFromScoredMove uses it to rebuild the main
         * word.
         */
        int direction;
    }

    // =========================================================================
    // Constants
    // =========================================================================

    private static final int ROWS = 10;
    /**
     * ROWS and COLS are equal, and scanLine relies on this: it uses ROWS for the number of lines
     * and COLS for the length of each line, in both directions.
     */
    private static final int COLS = 10;
    private static final int TRAY_SIZE = 7;
    /**
     * A cell already holding this many tiles can still lend its letter to a word but cannot take
     * another tile.
     */
    private static final int MAX_STACK_HEIGHT = 5;
    /**
     * Rows 4–5 and columns 4–5 give the four central squares that a move on an empty board must
     * cover.
     */
    private static final int CENTER_MIN = 4;
    private static final int CENTER_MAX = 5;

    /**
     * In horizontal mode the line index is the row and the position runs along the columns; in
     * vertical mode the reverse. positionRow and positionCol encode this mapping.
     */
    private static final int DIR_VERTICAL = 0;   // word reading top-to-bottom
    private static final int DIR_HORIZONTAL = 1;  // word reading left-to-right

    // =========================================================================
    // Public API
    // =========================================================================

    public static List<GameMove> findAllMoves(TileView board, com.torlenex.upwords.Player computerPlayer, int tilesLeft, String language)
    {
        // Null tray slots and tiles with no letter are dropped, because tryPlaceTiles lowercases
        // every remaining tile's letter.
        List<Tile> computerPlayerTileList = new ArrayList<>();
        for(Tile t : computerPlayer.tileTray)
        {
            if (t != null && t.letter != null && !t.letter.isEmpty())
            {
                computerPlayerTileList.add(t);
            }
        }

        // A new buffer is built on each call, so a search never sees state left by an earlier one.
        SAIBoardBuffer buffer = allocateBuffer(board);
        return generateAndRankAllMoves(buffer, computerPlayerTileList, tilesLeft, language);
    }

    public static GameMove findBestMove(TileView board, com.torlenex.upwords.Player computerPlayer, int tilesLeft, float difficulty, String language)
    {
        // NOTE: difficulty selects a position in the ranked move list: zero picks
        // the first move, one picks the last.
        List<GameMove> bestMoves = findAllMoves(board, computerPlayer, tilesLeft, language);
        if(bestMoves == null || bestMoves.isEmpty())
        {
            return null;
        }

        // Worked example: with 10 ranked moves and difficulty 0.5, ceil(5.0) = 5, which is
        // decremented to index 4, the fifth move. Difficulty 1.0 gives 10, then 9, the last move.
        int index = (int)Math.ceil(bestMoves.size() * difficulty);
        if(index > 0)
        {
            index--;
        }
        // Keeps the index in range when difficulty is above one.
        if(index >= bestMoves.size())
        {
            index = bestMoves.size() - 1;
        }
        return bestMoves.get(index);
    }

    // =========================================================================
    // Snapshot Support
    //
    // prepareSnapshotFromStrings  — builds a board buffer and tray from strings;
    //   Context is used to construct Tile objects.  No TileView reference.
    //
    // findAllMovesWithSnapshot    — generates moves from a prepared Snapshot.
    //
    // findAllMovesFromSnapshot    — one-shot convenience wrapper; avoids
    //   TileView entirely.
    // =========================================================================

    public static class Snapshot
    {
        /**
         * Generation only touches working fields and restores them after each check, so the same
         * Snapshot can be searched more than once.
         */
        final SAIBoardBuffer buffer;      // board state built from the location string
        final List<Tile>    tray;         // tray tile objects

        Snapshot(SAIBoardBuffer buffer, List<Tile> tray)
        {
            this.buffer = buffer;
            this.tray = tray;
        }
    }

    /**
     * Build a self-contained Snapshot from a board location string and a tray
     * string.  Uses Context to create Tile objects.  The returned Snapshot can
     * be used with findAllMovesWithSnapshot().
     *
     * @param context        Android context (used to construct Tile objects)
     * @param locationString board tiles string
     * @param trayString     whitespace-separated tile letters, '-' = empty slot
     */
    public static Snapshot prepareSnapshotFromStrings(Context context,
                                                      String locationString,
                                                      String trayString)
    {
        // The tray and board are parsed independently, and neither reads a view; a null or blank
        // string yields an empty tray or an empty board.
        List<Tile> tray = parseSnapshotTray(context, trayString);
        SAIBoardBuffer buffer = allocateBufferFromString(context, locationString);
        return new Snapshot(buffer, tray);
    }

    /**
     * Generate and rank all moves from a previously-prepared Snapshot.
     * Touches neither TileView nor Context directly.
     */
    public static List<GameMove> findAllMovesWithSnapshot(Snapshot snap,
                                                           int tilesLeft,
                                                           String language)
    {
        // A missing snapshot gives an empty list instead of an exception. A null tray is not
        // checked here.
        if (snap == null || snap.buffer == null)
            return new ArrayList<>();
        return generateAndRankAllMoves(snap.buffer, snap.tray, tilesLeft, language);
    }

    /**
     * Convenience one-shot: prepares a snapshot AND generates moves in one
     * call.
     *
     * @param context        Android context (used to construct Tile objects)
     * @param locationString board tiles string
     * @param trayString     whitespace-separated tile letters, '-' = empty slot
     * @param tilesLeft      tiles remaining in bag
     * @param language       game language code
     */
    public static List<GameMove> findAllMovesFromSnapshot(Context context,
                                                          String locationString,
                                                          String trayString,
                                                          int tilesLeft,
                                                          String language)
    {
        return findAllMovesWithSnapshot(
            prepareSnapshotFromStrings(context, locationString, trayString),
            tilesLeft, language);
    }

    /**
     * Build a List<Tile> tray from a whitespace-separated tray string.
     * Each token other than '-' becomes a Tile; "q" becomes "Qu".
     */
    public static List<Tile> parseSnapshotTray(Context context, String trayString)
    {
        List<Tile> result = new ArrayList<>();
        if (trayString == null) return result;
        // A string of only whitespace trims to empty and returns no tiles, rather than splitting
        // into a single empty token.
        trayString = trayString.trim();
        if (trayString.isEmpty()) return result;

        for (String token : trayString.split("\\s+"))
        {
            if (token == null || token.equals("-")) continue;
            String letter;
            // Example: "q" or "Q" becomes "Qu", and "e" becomes "E" through capitalizeFully, which
            // uppercases the first letter and lowercases the rest.
            if (token.equalsIgnoreCase("q"))
                letter = "Qu";
            else
                letter = WordUtils.capitalizeFully(token);
            result.add(new Tile(context, letter));
        }
        return result;
    }

    // =========================================================================
    // Private Helpers — Buffer Allocation
    // =========================================================================

    /**
     * Allocate a SAIBoardBuffer from a location string.
     * Tiles are created with trayMember=false (board tiles); they are only
     * stored in existingTiles[] for reference by gameMoveFromScoredMove().
     */
    private static SAIBoardBuffer allocateBufferFromString(Context context, String locationString)
    {
        SAIBoardBuffer buffer = new SAIBoardBuffer();

        // Temporary grids collect per-cell counts and top letters first, because several tokens
        // may name the same cell.
        int[][] stackHeights = new int[ROWS][COLS];
        String[][] topLetters = new String[ROWS][COLS];
        Tile[][] tilesGrid = new Tile[ROWS][COLS];

        if (locationString != null && !locationString.trim().isEmpty())
        {
            locationString = locationString.trim();
            for (String location : locationString.split("\\s+"))
            {
                // A token needs at least five characters: a row digit, a column digit, a third
                // character that must be '0', a fourth character that is not read, and the letter
                // from the fifth character on.
                if (location == null || location.length() < 5) continue;

                int r, c;
                try
                {
                    // Row and column are single digits, so only positions 0–9 can be named; a
                    // non-digit makes the token be skipped.
                    r = Integer.parseInt(location.substring(0, 1));
                    c = Integer.parseInt(location.substring(1, 2));
                }
                catch (NumberFormatException e) { continue; }
                if (r < 0 || r >= ROWS || c < 0 || c >= COLS) continue;

                // Only entries whose third character is '0' are taken
                if (location.charAt(2) != '0') continue;

                // Example: a token "4500e" yields row 4, column 5 and letter "e"; "q" is widened
                // to "qu" so it matches the lowercase letters used elsewhere.
                String letter = location.substring(4);
                String letterLower = letter.toLowerCase();
                if (letterLower.equals("q")) letterLower = "qu";

                // Each accepted token for a cell adds one to its height, and the last token for
                // that cell sets its top letter, so token order decides which letter is on top.
                stackHeights[r][c]++;
                topLetters[r][c] = letterLower;

                // Board tile
                String upperLetter = letter.equalsIgnoreCase("q") ? "Qu"
                    : WordUtils.capitalizeFully(letter);
                Tile t = new Tile(context, upperLetter);
                t.trayMember = false;
                // Only the most recent Tile for a cell is kept, matching the top letter recorded
                // above.
                tilesGrid[r][c] = t;
            }
        }

        // Both original and working fields start with the same values, so the working state begins
        // in step with the board.
        for (int r = 0; r < ROWS; r++)
        {
            for (int c = 0; c < COLS; c++)
            {
                SAICell cell = buffer.cells[r * COLS + c];
                cell.originalStackHeight = stackHeights[r][c];
                cell.workingStackHeight = stackHeights[r][c];
                cell.originalTopLetter = topLetters[r][c];
                cell.workingTopLetter = topLetters[r][c];
                cell.workingPlacedByMove = false;

                Tile t = tilesGrid[r][c];
                if (t != null)
                    buffer.setExistingTile(t, r, c);
            }
        }

        return buffer;
    }

    private static SAIBoardBuffer allocateBuffer(TileView board)
    {
        SAIBoardBuffer buffer = new SAIBoardBuffer();

        for (int r = 0; r < ROWS; r++)
        {
            for (int c = 0; c < COLS; c++)
            {
                SAICell cell = buffer.cells[r * COLS + c];
                // The stack height comes from the view even when no top tile is available. In that
                // case the cell keeps its height but has a null letter, and
                // wordStringFromPositions then skips it.
                int numTiles = board.getNumTiles(r, c);
                cell.originalStackHeight = numTiles;
                cell.workingStackHeight = numTiles;

                if (numTiles > 0)
                {
                    // Only the top tile is stored, since only the visible letter counts toward
                    // words.
                    Tile topTile = board.getTopTile(r, c);
                    if (topTile != null)
                    {
                        cell.originalTopLetter = topTile.letter.toLowerCase();
                        cell.workingTopLetter = topTile.letter.toLowerCase();
                        buffer.setExistingTile(topTile, r, c);
                    }
                    else
                    {
                        cell.originalTopLetter = null;
                        cell.workingTopLetter = null;
                    }
                }
                else
                {
                    cell.originalTopLetter = null;
                    cell.workingTopLetter = null;
                }

                cell.workingPlacedByMove = false;
            }
        }

        return buffer;
    }

    // =========================================================================
    // Private Helpers — Move Generation
    // =========================================================================

    private static List<GameMove> generateAndRankAllMoves(SAIBoardBuffer buffer, List<Tile> trayTiles, int tilesLeft, String language)
    {
        // Emptiness is judged on original heights. It switches connectivity from "touch an
        // existing tile" to "cover a centre square".
        SAICell[] cells = buffer.cells;

        // Determine board emptiness
        boolean empty = true;
        for (int i = 0; i < ROWS * COLS; i++)
        {
            if (cells[i].originalStackHeight > 0)
            {
                empty = false;
                break;
            }
        }

        // Collect all raw scored candidate moves from all directions and lines
        List<SAIScoredMove> allScoredMoves = new ArrayList<>();

        for (int pass = 0; pass < 2; pass++)
        {
            // Translate the pass into a horizontal (1) or vertical (0) direction for scanLine().
            int direction = (pass == 0) ? DIR_HORIZONTAL : DIR_VERTICAL;

            for (int lineIndex = 0; lineIndex < ROWS; lineIndex++)
                scanLine(buffer, lineIndex, direction, trayTiles, empty, language, allScoredMoves);
        }

        // De-duplicate by placement signature; keep the higher-scoring duplicate.
        Map<String, SAIScoredMove> moveMap = new HashMap<>();
        // A move of one tile can be found both in the horizontal and the vertical pass, and it
        // scores the same either way since the main word and the cross word swap roles. If scores
        // are equal, the first one found is kept, because only a strictly higher score replaces
        // it.
        for (SAIScoredMove scored : allScoredMoves)
        {
            String sig = placementSignature(scored.placements);
            SAIScoredMove existing = moveMap.get(sig);
            if (existing == null || scored.score > existing.score)
                moveMap.put(sig, scored);
        }

        // HashMap order is unspecified, so the sort below is what makes the output order
        // repeatable.
        List<SAIScoredMove> ranked = new ArrayList<>(moveMap.values());

        // Sort ascending by rank bucket, then alphabetically by placement
        // signature for deterministic, reproducible ordering.
        Collections.sort(ranked, new Comparator<SAIScoredMove>()
        {
            @Override
            public int compare(SAIScoredMove a, SAIScoredMove b)
            {
                // The rank is computed afresh on every comparison from the score, the placed tray
                // tiles and the bag count; ascending order puts smaller rank values first.
                int rankA = SimpleAIMoveRanker.rankForScore(a.score, trayTilesFromPlacements(a.placements), tilesLeft);
                int rankB = SimpleAIMoveRanker.rankForScore(b.score, trayTilesFromPlacements(b.placements), tilesLeft);
                if (rankA != rankB)
                    return Integer.compare(rankA, rankB);
                // Lexicographic tie-breaker: smaller signature first
                return placementSignature(a.placements).compareTo(placementSignature(b.placements));
            }
        });

        // Convert to GameMove
        List<GameMove> result = new ArrayList<>(ranked.size());
        for (SAIScoredMove scored : ranked)
        {
            // Conversion applies and then unapplies each move in turn, so it depends on the buffer
            // being back in its original state after generation.
            GameMove move = gameMoveFromScoredMove(scored, buffer, language, tilesLeft);
            if (move != null)
                result.add(move);
        }

        return result;
    }

    private static List<Tile> trayTilesFromPlacements(List<SAIPlacement> placements)
    {
        List<Tile> trayTiles = new ArrayList<>(placements.size());
        for (SAIPlacement placement : placements)
            trayTiles.add(placement.trayTile);
        return trayTiles;
    }

    // --- Position helpers (direction-aware) ---

    private static int positionRow(int lineIndex, int positionIndex, int direction)
    {
        return (direction == DIR_HORIZONTAL) ? lineIndex : positionIndex;
    }

    private static int positionCol(int lineIndex, int positionIndex, int direction)
    {
        return (direction == DIR_HORIZONTAL) ? positionIndex : lineIndex;
    }

    // --- Line Scanning ---

    private static void scanLine(SAIBoardBuffer buffer, int lineIndex, int direction,
                                  List<Tile> trayTiles, boolean boardIsEmpty,
                                  String language,
                                  List<SAIScoredMove> allScoredMoves)
    {
        SAICell[] cells = buffer.cells;

        // The cells of the current line are resolved once, so the span loops below index by
        // position instead of by direction.
        int[] lineRows = new int[COLS];
        int[] lineCols = new int[COLS];
        SAICell[] lineCells = new SAICell[COLS];
        for (int i = 0; i < COLS; i++)
        {
            lineRows[i] = positionRow(lineIndex, i, direction);
            lineCols[i] = positionCol(lineIndex, i, direction);
            lineCells[i] = cellAt(cells, lineRows[i], lineCols[i]);
        }

        // Every span of at least two cells is tried, so each line offers up to 45 start/end pairs.
        for (int startPos = 0; startPos < COLS; startPos++)
        {
            // A span is rejected if the cell just before it or just after it already holds a tile,
            // because the word would then run on past the span. This guarantees the span is the
            // whole main word.
            for (int endPos = startPos + 1; endPos < COLS; endPos++)
            {
                // (a) Endpoint validation
                if (startPos > 0 && lineCells[startPos - 1].originalStackHeight > 0) continue;
                if (endPos < COLS - 1 && lineCells[endPos + 1].originalStackHeight > 0) continue;

                // (b) Connectivity check (has existing tiles in zone)
                if (boardIsEmpty)
                {
                    // On an empty board a span has nothing to connect to, so it must instead
                    // include one of the four centre squares.
                    boolean hasCenter = false;
                    for (int pos = startPos; pos <= endPos; pos++)
                    {
                        if (positionIsCenter(lineRows[pos], lineCols[pos]))
                        {
                            hasCenter = true;
                            break;
                        }
                    }
                    if (!hasCenter) continue;
                }
                else
                {
                    // Otherwise the span must contain an existing tile, or sit next to one across
                    // the line, so that any move it yields touches the current board.
                    boolean hasConnection = false;
                    for (int pos = startPos; pos <= endPos; pos++)
                    {
                        if (lineCells[pos].originalStackHeight > 0)
                        {
                            hasConnection = true;
                            break;
                        }
                        if (hasPerpendicularNeighbor(lineRows[pos], lineCols[pos], direction, buffer))
                        {
                            hasConnection = true;
                            break;
                        }
                    }
                    if (!hasConnection) continue;
                }

                // (c) Stack height check: at least one empty cell OR one cell with height < MAX
                boolean hasPlaceable = false;
                // If every cell in the span is already at full height, no tile could be placed, so
                // the recursion is skipped.
                for (int pos = startPos; pos <= endPos; pos++)
                {
                    int h = lineCells[pos].originalStackHeight;
                    if (h == 0 || h < MAX_STACK_HEIGHT)
                    {
                        hasPlaceable = true;
                        break;
                    }
                }
                if (!hasPlaceable) continue;

                // Run constrained recursive placement
                tryPlaceTiles(buffer, startPos, endPos, lineIndex, direction,
                    0, "", trayTiles, new ArrayList<SAIPlacement>(), boardIsEmpty, language, allScoredMoves);
            }
        }
    }

    private static boolean hasPerpendicularNeighbor(int row, int col, int direction, SAIBoardBuffer buffer)
    {
        SAICell[] cells = buffer.cells;
        // Check perpendicular neighbors: for horizontal direction, check
        // vertical neighbors (up/down); for vertical direction, check
        // horizontal neighbors (left/right).
        int dr = (direction == DIR_HORIZONTAL) ? 1 : 0;
        int dc = (direction == DIR_HORIZONTAL) ? 0 : 1;
        for (int sign : new int[]{1, -1})
        {
            // For a horizontal line dr is 1, so the cells directly above and below are checked;
            // for a vertical line, the cells to the left and right. Neighbours off the board are
            // ignored.
            int nr = row + dr * sign;
            int nc = col + dc * sign;
            if (nr >= 0 && nr < ROWS && nc >= 0 && nc < COLS)
            {
                if (cellAt(cells, nr, nc).originalStackHeight > 0)
                    return true;
            }
        }
        return false;
    }

    // --- Constrained Recursive Placement ---

    private static void tryPlaceTiles(SAIBoardBuffer buffer, int startPos, int endPos,
                                       int lineIndex, int direction, int currentPos, String wordSoFar,
                                       List<Tile> remaining, List<SAIPlacement> placements,
                                       boolean boardIsEmpty, String language,
                                       List<SAIScoredMove> allScoredMoves)
    {
        SAICell[] cells = buffer.cells;
        int cellPos = startPos + currentPos;
        // One shared word list supplies the word, prefix and bad-word checks for every step.
        WordList wordList = GlobalMonkey.getSingleton().wordList;

        // Recursion ends once every position from startPos to endPos has contributed a letter. A
        // span cell that is empty and gets no fitting tile never reaches here, because that branch
        // simply stops.
        if (currentPos >= endPos - startPos + 1)
        {
            // (a) Word validation — at least 2 letters, in word list, not bad
            if (placements.isEmpty() || wordSoFar.length() < 2) return;
            // At least one tray tile is required: a span made only of existing letters is not a
            // move, even if it spells a word.
            if (!wordList.isWordInTrie(wordSoFar, 2, language)) return;
            if (wordList.isBadWord(wordSoFar)) return;

            // (b) Board emptiness constraint
            if (boardIsEmpty)
            {
                // Verify the span includes a center square
                boolean centerCovered = false;
                // This repeats scanLine's centre test for the finished span before the costlier
                // cross-word checks.
                for (int pos = startPos; pos <= endPos; pos++)
                {
                    int row = positionRow(lineIndex, pos, direction);
                    int col = positionCol(lineIndex, pos, direction);
                    if (positionIsCenter(row, col))
                    {
                        centerCovered = true;
                        break;
                    }
                }
                if (!centerCovered) return;
            }

            // (c) Cross-word validation
            if (!allCrossWordsValid(placements, direction, buffer, language)) return;

            // (d) Covering rule
            if (violatesCoveringRule(placements, direction, lineIndex, startPos, endPos, buffer)) return;

            // (e) Plural rule
            if (violatesPluralRule(placements, direction, buffer, language)) return;

            // placements is copied because the existing-letter branch keeps passing the same list
            // object down the recursion.
            SAIScoredMove scored = new SAIScoredMove();
            scored.placements = new ArrayList<>(placements);
            // The move is scored only after it has passed every rule above.
            scored.score = scoreMove(placements, direction, lineIndex, startPos, endPos, buffer);
            scored.direction = direction;
            allScoredMoves.add(scored);
            return;
        }

        int row = positionRow(lineIndex, cellPos, direction);
        int col = positionCol(lineIndex, cellPos, direction);
        SAICell cell = cellAt(cells, row, col);

        // Existing tile: the word may continue through it
        String existingLetter = cell.originalTopLetter;
        // First branch: leave the cell as it is and read its top letter. This works even when the
        // stack is full, so a word can run through a height-5 cell.
        if (existingLetter != null)
        {
            String newWord = wordSoFar + existingLetter;

            // Prefix pruning cuts a branch as soon as no word in the list begins with the letters
            // so far.
            if (wordList.isPrefixValid(newWord, language))
            {
                tryPlaceTiles(buffer, startPos, endPos, lineIndex, direction,
                    currentPos + 1, newWord, remaining, placements, boardIsEmpty, language, allScoredMoves);
            }
        }

        // Empty or under-max: try each unique letter from remaining tray tiles
        if (cell.originalStackHeight < MAX_STACK_HEIGHT)
        {
            // Second branch: put a tray tile on top of the cell, whether the cell is empty or
            // holds a stack below full height.
            Set<String> triedLetters = new HashSet<>();
            for (int ti = 0; ti < remaining.size(); ti++)
            {
                Tile tile = remaining.get(ti);
                String letterLower = tile.letter.toLowerCase();

                // Unique letter dedup
                if (triedLetters.contains(letterLower)) continue;
                // With two "e" tiles in the tray, only the first is tried at this cell, since both
                // lead to the same words; the second stays in the remaining list for later cells.
                triedLetters.add(letterLower);

                // Same letter as existing top tile check
                if (cell.originalTopLetter != null && cell.originalTopLetter.equals(letterLower)) continue;

                // A tile whose letter matches the cell's current top letter was skipped just
                // above, so stacking never leaves the letter unchanged.
                String newWord = wordSoFar + letterLower;

                if (wordList.isPrefixValid(newWord, language))
                {
                    // Build new remaining list without this tile (removed by index)
                    List<Tile> newRemaining = new ArrayList<>(remaining);
                    // newRemaining is an exact copy of remaining, so index ti points to the same
                    // tile. Removing by index takes out this one tile even if another tile has the
                    // same letter.
                    newRemaining.remove(ti);

                    // Build new placements
                    SAIPlacement sp = new SAIPlacement();
                    sp.row = row;
                    sp.col = col;
                    sp.trayTile = tile;
                    sp.letterLower = letterLower;

                    // New lists are built for each choice, so sibling branches never see each
                    // other's tiles.
                    List<SAIPlacement> newPlacements = new ArrayList<>(placements);
                    newPlacements.add(sp);

                    tryPlaceTiles(buffer, startPos, endPos, lineIndex, direction,
                        currentPos + 1, newWord, newRemaining, newPlacements, boardIsEmpty, language, allScoredMoves);
                }
            }
        }
    }

    // --- Cross-Word Validation ---

    private static boolean allCrossWordsValid(List<SAIPlacement> placements, int mainDirection, SAIBoardBuffer buffer, String language)
    {
        // Apply placements to working state
        applyPlacements(placements, buffer);

        // Cross-words run at right angles to the main word, through each placed tile, and are read
        // from working state so that they include the new letters.
        int crossDirection = (mainDirection == DIR_HORIZONTAL) ? DIR_VERTICAL : DIR_HORIZONTAL;
        WordList wordList = GlobalMonkey.getSingleton().wordList;
        boolean valid = true;

        for (SAIPlacement sp : placements)
        {
            // wordPositionsAt returns null when the tile has no neighbour in that direction, so an
            // isolated placement adds no cross-word.
            int[] positions = wordPositionsAt(sp.row, sp.col, crossDirection, buffer);
            if (positions == null) continue; // length 1 — not a cross-word

            String crossWord = wordStringFromPositions(positions, buffer);
            if (!wordList.isWordInTrie(crossWord, 2, language) || wordList.isBadWord(crossWord))
            {
                valid = false;
                break;
            }
        }

        // The restore runs after the loop, including after an early break, so the buffer is never
        // left holding the move.
        unapplyPlacements(placements, buffer);
        return valid;
    }

    // --- Scoring ---

    private static int scoreMove(List<SAIPlacement> placements, int mainDirection, int lineIndex, int startPos, int endPos, SAIBoardBuffer buffer)
    {
        // Apply placements to working state
        applyPlacements(placements, buffer);

        // Scores are summed over the main word and every cross-word, each scored by
        // scoreWordPositions.
        int total = 0;

        // Main word
        SAIPlacement first = placements.get(0);
        // The cells just beyond the span were checked to be empty, so the main run through the
        // first placement is exactly the span.
        int[] mainPositions = wordPositionsAt(first.row, first.col, mainDirection, buffer);
        if (mainPositions != null)
            total += scoreWordPositions(mainPositions, buffer);

        // Cross-words
        int crossDirection = (mainDirection == DIR_HORIZONTAL) ? DIR_VERTICAL : DIR_HORIZONTAL;
        // Each cross-word is counted in full, including its existing letters, so a tile that forms
        // words in both directions scores twice.
        for (SAIPlacement sp : placements)
        {
            int[] crossPositions = wordPositionsAt(sp.row, sp.col, crossDirection, buffer);
            if (crossPositions == null) continue; // length 1
            total += scoreWordPositions(crossPositions, buffer);
        }

        // All 7 tiles bonus
        if (placements.size() == TRAY_SIZE)
            total += 20;

        // The restore happens before returning, so each later check sees the original board again.
        unapplyPlacements(placements, buffer);
        return total;
    }

    private static int scoreWordPositions(int[] positions, SAIBoardBuffer buffer)
    {
        SAICell[] cells = buffer.cells;
        // Positions come as flattened row/column pairs, so the letter count is half the array
        // length.
        int count = posCount(positions);
        int baseScore = 0;
        boolean allStackHeight1 = true;
        boolean hasQu = false;

        for (int i = 0; i < count; i++)
        {
            int r = posRow(positions, i);
            int c = posCol(positions, i);
            SAICell cell = cellAt(cells, r, c);
            // Each cell is worth its working stack height, which already includes any tile placed
            // by the move.
            baseScore += cell.workingStackHeight;
            if (cell.workingStackHeight > 1)
                allStackHeight1 = false;
            if (cell.workingTopLetter != null && cell.workingTopLetter.equals("qu"))
                hasQu = true;
        }

        int score = baseScore;
        // Worked example: "cat" on three empty cells gives 1+1+1 = 3, doubled to 6. "quit" on
        // fresh cells has heights 1,1,1 and a Qu, so 3*2+2 = 8. "hat" with h stacked on a tile
        // gives 2+1+1 = 4, not doubled.
        if (allStackHeight1)
        {
            score *= 2;
            if (hasQu)
                score += 2;
        }

        return score;
    }

    // --- Covering Rule ---

    private static boolean violatesCoveringRule(List<SAIPlacement> placements, int mainDirection, int lineIndex, int startPos, int endPos, SAIBoardBuffer buffer)
    {
        // Apply placements to working state
        applyPlacements(placements, buffer);

        // Build set of covered cells
        Set<String> coveredCells = new HashSet<>();
        // Cells are keyed as "row,col" strings, which is also the format isWordCovered looks up.
        for (SAIPlacement sp : placements)
            coveredCells.add(sp.row + "," + sp.col);

        boolean violation = false;

        // Check main-direction word
        SAIPlacement first = placements.get(0);
        // The main word is checked first; cross-words are checked only if it passes.
        int[] mainPositions = wordPositionsAt(first.row, first.col, mainDirection, buffer);
        if (mainPositions != null)
        {
            if (isWordCovered(mainPositions, coveredCells, buffer))
                violation = true;
        }

        // Check each cross-direction word (only if main word isn't already a violation)
        if (!violation)
        {
            // Each cross-word through a placed tile goes through the same covering test as the
            // main word.
            int crossDirection = (mainDirection == DIR_HORIZONTAL) ? DIR_VERTICAL : DIR_HORIZONTAL;
            for (SAIPlacement sp : placements)
            {
                int[] crossPositions = wordPositionsAt(sp.row, sp.col, crossDirection, buffer);
                if (crossPositions == null) continue;

                if (isWordCovered(crossPositions, coveredCells, buffer))
                {
                    violation = true;
                    break;
                }
            }
        }

        unapplyPlacements(placements, buffer);
        return violation;
    }

    private static boolean isWordCovered(int[] positions, Set<String> coveredCells, SAIBoardBuffer buffer)
    {
        SAICell[] cells = buffer.cells;
        int count = posCount(positions);

        // Splits the word into stretches that end at a tile placed on an empty cell. It reports
        // coverage when some stretch has at least two tiles stacked onto existing ones and no
        // untouched existing tile since the previous fresh placement. Example: existing "cat"
        // fully overlaid to "dog" is covered; overlaying only "ca" to make "hot" leaves t
        // untouched, so it is not.
        int i = 0;
        while (i < count)
        {
            // Advance to the first placed tile that sits on a pre-existing tile,
            // noting whether an uncovered pre-existing tile interrupts the span
            boolean interrupted = false;
            // Every cell of a word is either an existing tile or a placement, so only three of the
            // four cases below can occur.
            for (; i < count; i++)
            {
                int row = posRow(positions, i);
                int col = posCol(positions, i);
                SAICell cell = cellAt(cells, row, col);
                boolean isCovered = coveredCells.contains(row + "," + col);
                boolean isExisting = cell.originalStackHeight > 0;

                if (isExisting && !isCovered)
                    interrupted = true;
                if (!isExisting && isCovered)
                    interrupted = false;
                if (isExisting && isCovered)
                    break;
            }

            // Count consecutive covering placements until a placement on an empty cell
            int coverCount = 0;
            // If no stacked placement remains, interrupted is forced true, so a word with no
            // stacked tiles never counts as covered.
            if (i >= count)
                interrupted = true;
            // An untouched existing tile inside the stretch marks it interrupted but does not stop
            // the count; only a placement on an empty cell ends the stretch.
            for (; i < count; i++)
            {
                int row = posRow(positions, i);
                int col = posCol(positions, i);
                SAICell cell = cellAt(cells, row, col);
                boolean isCovered = coveredCells.contains(row + "," + col);
                boolean isExisting = cell.originalStackHeight > 0;

                if (isExisting && !isCovered)
                    interrupted = true;
                if (isExisting && isCovered)
                    coverCount++;
                if (!isExisting && isCovered)
                    break;
            }

            // An uninterrupted span with 2 or more covering placements
            if (!interrupted && coverCount > 1)
                return true;
        }

        return false;
    }

    // --- Plural Rule ---

    private static boolean violatesPluralRule(List<SAIPlacement> placements, int mainDirection, SAIBoardBuffer buffer, String language)
    {
        SAICell[] cells = buffer.cells;

        // Only applies to single-tile placements
        if (placements.size() != 1) return false;

        // Only a single placed S on an empty cell can break this rule, so every other move returns
        // false before the board is touched.
        SAIPlacement sp = placements.get(0);
        String playedLetterUpper = sp.letterLower.toUpperCase();

        // Only violates if the tile is the letter S
        if (!playedLetterUpper.equals("S")) return false;

        // Not if played on an existing square
        if (cellAt(cells, sp.row, sp.col).originalStackHeight > 0) return false;

        // Apply placement
        applyPlacements(placements, buffer);

        // Check if word (main then cross) is a "simple plural"
        boolean mainIsPlural;
        // The main word is read with the S applied, so its last letter can be the new tile.
        int[] mainPositions = wordPositionsAt(sp.row, sp.col, mainDirection, buffer);
        if (mainPositions != null)
            mainIsPlural = isSimplePlural(mainPositions, buffer, language);
        else
            mainIsPlural = true; // no word extension

        if (!mainIsPlural)
        {
            unapplyPlacements(placements, buffer);
            return false;
        }

        int crossDirection = (mainDirection == DIR_HORIZONTAL) ? DIR_VERTICAL : DIR_HORIZONTAL;
        // The cross-word, if there is one, must also be a simple plural; if any word formed is
        // not, the S is allowed.
        int[] crossPositions = wordPositionsAt(sp.row, sp.col, crossDirection, buffer);
        if (crossPositions != null)
        {
            if (!isSimplePlural(crossPositions, buffer, language))
            {
                unapplyPlacements(placements, buffer);
                return false;
            }
        }

        // Both main and cross are simple plurals — violation
        unapplyPlacements(placements, buffer);
        // Example: adding S to an existing "cat" as its only new word gives "cats", a simple
        // plural, so the move is rejected.
        return true;
    }

    private static boolean isSimplePlural(int[] positions, SAIBoardBuffer buffer, String language)
    {
        SAICell[] cells = buffer.cells;
        int count = posCount(positions);
        // Guards the count-1 lookup below against an empty array, though wordPositionsAt never
        // returns fewer than two cells.
        if (count == 0) return false;

        // Check last position: must have workingTopLetter = "s" (case-insensitive)
        int lastRow = posRow(positions, count - 1);
        int lastCol = posCol(positions, count - 1);
        SAICell lastCell = cellAt(cells, lastRow, lastCol);
        // The S must be the last letter; an S placed in front of a word, as in "scat", is never a
        // simple plural.
        if (lastCell.workingTopLetter == null || !lastCell.workingTopLetter.toUpperCase().equals("S"))
            return false;

        // Must have been placed by the move
        if (!lastCell.workingPlacedByMove) return false;

        // Get full word string
        String fullWord = wordStringFromPositions(positions, buffer);
        // Lengths count characters, so a "qu" cell counts as two letters.
        if (fullWord.length() < 3) return false; // word-without-s must be at least 2 chars

        // Example: "cats" gives the stem "cat", which must be a listed word. "buss" gives "bus",
        // which ends in s and so is not treated as a simple plural.
        String wordWithoutS = fullWord.substring(0, fullWord.length() - 1);
        if (wordWithoutS.length() < 2) return false;

        // Check word-without-s is in trie
        if (!GlobalMonkey.getSingleton().wordList.isWordInTrie(wordWithoutS, 2, language)) return false;

        // Word-without-s must not end with 's'
        if (wordWithoutS.endsWith("s")) return false;

        return true;
    }

    // =========================================================================
    // Private Helpers — Scored Move Conversion
    // =========================================================================

    private static String placementSignature(List<SAIPlacement> placements)
    {
        // Sort a copy of the placements by position for stable ordering.
        List<SAIPlacement> sorted = new ArrayList<>(placements);
        // Placements are ordered by row, then column, so the same tiles reached in any order give
        // the same signature.
        Collections.sort(sorted, new Comparator<SAIPlacement>()
        {
            @Override
            public int compare(SAIPlacement a, SAIPlacement b)
            {
                if (a.row != b.row) return Integer.compare(a.row, b.row);
                if (a.col != b.col) return Integer.compare(a.col, b.col);
                return 0;
            }
        });

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sorted.size(); i++)
        {
            SAIPlacement sp = sorted.get(i);
            // Only the LETTER identifies which tile occupies which position.
            if (i > 0) sb.append("|");
            // Example: two tiles at (4,3) and (4,4) give "c@4,3|a@4,4".
            sb.append(sp.letterLower).append("@").append(sp.row).append(",").append(sp.col);
        }
        return sb.toString();
    }

    private static GameMove gameMoveFromScoredMove(SAIScoredMove scored, SAIBoardBuffer buffer, String language, int tilesLeft)
    {
        // Apply placements to get the full word
        applyPlacements(scored.placements, buffer);

        SAIPlacement first = scored.placements.get(0);
        // The main word is rebuilt from working state in the move's own direction, so it includes
        // both placed and existing letters.
        int[] positions = wordPositionsAt(first.row, first.col, scored.direction, buffer);

        GameMove move = new GameMove();
        move.direction = scored.direction;
        move.score = scored.score;
        move.tilesLeft = tilesLeft;
        move.language = language;

        ArrayList<ScoreMonkeySpot> fullWord = new ArrayList<>();
        ArrayList<Tile> fullTiles = new ArrayList<>();

        if (positions != null)
        {
            // Build a lookup for quick tile identification
            Map<String, Tile> placedTileMap = new HashMap<>();
            // Maps "row,col" to the tray tile placed there, so each cell of the word can be told
            // apart as new or existing.
            for (SAIPlacement sp : scored.placements)
                placedTileMap.put(sp.row + "," + sp.col, sp.trayTile);

            int count = posCount(positions);
            for (int i = 0; i < count; i++)
            {
                int r = posRow(positions, i);
                int c = posCol(positions, i);

                ScoreMonkeySpot spot = new ScoreMonkeySpot();
                spot.row = r;
                spot.col = c;
                fullWord.add(spot);

                // Cells without a placement take the stored top tile, so fullTiles lines up
                // one-to-one with fullWord.
                Tile tile = placedTileMap.get(r + "," + c);
                if (tile != null)
                    fullTiles.add(tile);
                else
                    fullTiles.add(buffer.existingTileAt(r, c));
            }

            // Determine anchor
            for (ScoreMonkeySpot spot : fullWord)
            {
                // The anchor is the first placed tile in reading order along the word.
                if (placedTileMap.containsKey(spot.row + "," + spot.col))
                {
                    move.anchor = spot;
                    break;
                }
            }
        }

        // The whole word goes into the prefix lists and the suffix lists stay empty.
        move.prefixSpots = fullWord;
        move.prefixTiles = fullTiles;
        move.suffixSpots = new ArrayList<>();
        move.suffixTiles = new ArrayList<>();

        // The restore returns the buffer to its original state before the next move is converted.
        unapplyPlacements(scored.placements, buffer);
        return move;
    }

    // =========================================================================
    // Private Helpers — Misc Utilities
    // =========================================================================

    private static boolean positionIsCenter(int row, int col)
    {
        return (row >= CENTER_MIN && row <= CENTER_MAX && col >= CENTER_MIN && col <= CENTER_MAX);
    }

    private static SAICell cellAt(SAICell[] cells, int row, int col)
    {
        // There is no bounds check here; every caller passes a row and column already inside 0–9.
        return cells[row * COLS + col];
    }

    private static void applyPlacements(List<SAIPlacement> placements, SAIBoardBuffer buffer)
    {
        SAICell[] cells = buffer.cells;
        for (SAIPlacement sp : placements)
        {
            SAICell cell = cellAt(cells, sp.row, sp.col);
            // The height is set from the original rather than increased, so applying the same
            // placements twice gives the same state, and unapply always returns it exactly.
            cell.workingStackHeight = cell.originalStackHeight + 1;
            cell.workingTopLetter = sp.letterLower;
            cell.workingPlacedByMove = true;
        }
    }

    private static void unapplyPlacements(List<SAIPlacement> placements, SAIBoardBuffer buffer)
    {
        SAICell[] cells = buffer.cells;
        for (SAIPlacement sp : placements)
        {
            SAICell cell = cellAt(cells, sp.row, sp.col);
            // The working fields are reset from the original ones, which undoes one apply of the
            // same placements.
            cell.workingStackHeight = cell.originalStackHeight;
            cell.workingTopLetter = cell.originalTopLetter;
            cell.workingPlacedByMove = false;
        }
    }

    private static int[] wordPositionsAt(int row, int col, int direction, SAIBoardBuffer buffer)
    {
        SAICell[] cells = buffer.cells;
        SAICell cell = cellAt(cells, row, col);
        // A cell with nothing on it, after the move is applied, starts no word.
        if (cell.workingStackHeight == 0) return null;

        // Back up to start of word using working state
        int startRow = row;
        int startCol = col;

        // A horizontal word steps along columns (dc = 1) and a vertical word steps along rows (dr
        // = 1), matching positionRow and positionCol.
        int dr = (direction == DIR_HORIZONTAL) ? 0 : 1;
        int dc = (direction == DIR_HORIZONTAL) ? 1 : 0;

        // Back up to start
        while (true)
        {
            // The scan walks backward while the previous cell is on the board and occupied, to
            // find where the word starts.
            int nr = startRow - dr;
            int nc = startCol - dc;
            if (nr >= 0 && nr < ROWS && nc >= 0 && nc < COLS && cellAt(cells, nr, nc).workingStackHeight > 0)
            {
                startRow = nr;
                startCol = nc;
            }
            else break;
        }

        // Forward to collect positions
        List<int[]> posList = new ArrayList<>();
        int curRow = startRow;
        int curCol = startCol;

        // From the start it collects cells forward until an empty cell or the board edge.
        while (curRow >= 0 && curRow < ROWS && curCol >= 0 && curCol < COLS)
        {
            SAICell curCell = cellAt(cells, curRow, curCol);
            if (curCell.workingStackHeight <= 0) break;
            posList.add(new int[]{curRow, curCol});
            curRow += dr;
            curCol += dc;
        }

        // A single letter is not a word, so callers treat null as "no word in this direction".
        if (posList.size() < 2) return null;

        // The layout is row0, col0, row1, col1, …; posCount, posRow and posCol read it. For
        // example, a word at (2,3) and (2,4) becomes [2,3,2,4].
        int[] result = new int[posList.size() * 2];
        for (int i = 0; i < posList.size(); i++)
        {
            result[i * 2] = posList.get(i)[0];
            result[i * 2 + 1] = posList.get(i)[1];
        }
        return result;
    }

    private static int posCount(int[] positions)
    {
        return positions.length / 2;
    }

    private static int posRow(int[] positions, int index)
    {
        return positions[index * 2];
    }

    private static int posCol(int[] positions, int index)
    {
        return positions[index * 2 + 1];
    }

    private static String wordStringFromPositions(int[] positions, SAIBoardBuffer buffer)
    {
        SAICell[] cells = buffer.cells;
        StringBuilder sb = new StringBuilder();
        int count = posCount(positions);
        for (int i = 0; i < count; i++)
        {
            SAICell cell = cellAt(cells, posRow(positions, i), posCol(positions, i));
            // A cell with a height but no known letter adds nothing, which can make the string
            // shorter than the number of positions.
            if (cell.workingTopLetter != null)
                sb.append(cell.workingTopLetter);
        }
        return sb.toString();
    }
}
