/*
 * Generates and scores candidate plays for a stacking word game, working on its own grid of spots
 * built from a TileBoard and one player's tray. A search runs in a fixed order: crossCheckAllSpots
 * fills each spot's per-direction letter sets, validAnchorSpots flags the spots a play may pass
 * through, collectValidPrefixWithMove builds backwards from each anchor, and
 * collectValidSuffixWithMove extends forward, adding whole words to wordCandidates.
 * validateGameMove then applies each candidate to the grid, scores it and rejects illegal ones.
 * The survivors are deduplicated by SSIG, sorted and handed to a ScoreMonkeyListener. Dictionary
 * lookups go through the GlobalMonkey singleton's wordList.
 */
package com.torlenex.upwords;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ScoreMonkey {

    /**
     * Copied from the TileBoard in initWithTileBoardAndPlayerTray; rows and cols bound the scans,
     * and maxStackingHeight decides which partly filled stacks become anchors.
     */
    int rows, cols, maxStackingHeight;
    /**
     * Indexed [row][col]; each spot holds its tile stack, its two cross-check sets and its anchor
     * flag. validateGameMove pushes tray tiles onto these stacks and clearMoves pops them.
     */
    public ScoreMonkeySpot tileBaseArray[][];
    public String language = "en";
    public GlobalMonkey gm;

    /**
     * After init this is the player's own tileTray list, not a copy, so a search sees the tray as
     * it is at call time.
     */
    ArrayList<Tile> trayTiles = new ArrayList<>();
    /**
     * Complete words from one search; cleared at the start of each find method.
     */
    ArrayList<GameMove> wordCandidates = new ArrayList<>();
    ArrayList<GameMove> validWords = new ArrayList<>();
    public TileBoard tileBoard = null;
    public TileTray tileTray = null;
    int tilesLeft;

    public ScoreMonkey() {
        gm = GlobalMonkey.getSingleton();
    }

    /**
     * Must run before any search: sets the board size, builds one spot per board base, records the
     * language and binds the player's tray.
     */
    public void initWithTileBoardAndPlayerTray(TileBoard board, Player p, String language) {
        this.language = language;
        tileBoard = board;
        rows = tileBoard.mRows;
        cols = tileBoard.mCols;
        maxStackingHeight = tileBoard.mMaxStackHeight;
        tileBaseArray = new ScoreMonkeySpot[rows][cols];
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                ScoreMonkeySpot ss = new ScoreMonkeySpot();
                ss.initSpotWithBase(board.getBaseAt(i, j));
                tileBaseArray[i][j] = ss;
            }
        }
        trayTiles = p.tileTray;
    }

    /**
     * Undoes the move validateGameMove applied last. Any spot whose top tile is a tray tile loses
     * only its last tile, so a spot is expected to carry at most one tray tile.
     */
    public void clearMoves() {
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                ScoreMonkeySpot ss = tileBaseArray[i][j];
                Tile t = ss.getTopTile();
                if (t != null) {
                    if (t.trayMember == true) {
                        ss.tiles.remove(ss.tiles.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Returns the top tile, or null instead of throwing for negative indices or ones past
     * tileBaseArray.length - 1.
     */
    public Tile getTile(int row, int col) {
        if (row < 0) return null;
        if (col < 0) return null;
        if (row > tileBaseArray.length - 1) return null;
        if (col > tileBaseArray.length - 1) return null;
        return tileBaseArray[row][col].getTopTile();
    }

    /**
     * Column by column; validAnchorSpots and validateGameMove only test whether the result is
     * empty, to detect an empty board.
     */
    public ArrayList<Tile> getAllTopTiles() {
        ArrayList<Tile> tiles = new ArrayList<>();
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                Tile t = getTile(i,j);
                if (t != null) {
                    tiles.add(t);
                }
            }
        }
        return tiles;
    }

    /**
     * Each neighbour lookup gives null at a board edge or when the neighbouring spot is empty.
     */
    public Tile getAdjacentTileAbove(int row, int col) {
        int x = row - 1;
        if (x <= -1) return null;
        if (col <= -1) return null;
        return tileBaseArray[x][col].getTopTile();
    }

    public Tile getAdjacentTileBelow(int row, int col) {
        int x = row + 1;
        if (x >= rows) return null;
        return tileBaseArray[x][col].getTopTile();
    }

    public Tile getAdjacentTileToLeft(int row, int col) {
        int x = col - 1;
        if (x <= -1) return null;
        return tileBaseArray[row][x].getTopTile();
    }

    public Tile getAdjacentTileToRight(int row, int col) {
        int x = col + 1;
        if (x >= cols) return null;
        return tileBaseArray[row][x].getTopTile();
    }

    /**
     * Occupied neighbours in the order above, left, right, below; validAnchorSpots only uses the
     * count.
     */
    public ArrayList<Tile> getAdjacentTiles(int row, int col) {
        ArrayList<Tile> tiles = new ArrayList<>();
        Tile a = getAdjacentTileAbove(row, col);
        if (a != null) tiles.add(a);
        a = getAdjacentTileToLeft(row, col);
        if (a != null) tiles.add(a);
        a = getAdjacentTileToRight(row, col);
        if (a != null) tiles.add(a);
        a = getAdjacentTileBelow(row, col);
        if (a != null) tiles.add(a);
        return tiles;
    }

    // Ranks moves by rankMove(), then by word string, then by SSIG
    public void findAllPlaysWithBlock(ScoreMonkeyListener listener) {
        // Reports every distinct legal play in rank order, or an empty list. The steps must keep
        // this order: cross-checks feed the anchor choice, anchor flags bound the prefixes, and
        // validation mutates the grid.
        wordCandidates.clear();
        validWords = new ArrayList<>();
        ArrayList<GameMove> prefixMoves = new ArrayList<>();
        crossCheckAllSpots();
        ArrayList<ScoreMonkeySpot> anchors = validAnchorSpots();
        for (ScoreMonkeySpot ss : anchors) {
            // Direction 0 steps through rows (a vertical word), direction 1 through columns; the
            // anchor is appended as the prefix's last spot.
            ArrayList<ScoreMonkeySpot> prefix = getPrefix(ss.row, ss.col, 0);
            prefix.add(ss);
            // This local gm is a GameMove and hides the GlobalMonkey field of the same name inside
            // this loop.
            GameMove gm = new GameMove();
            gm.tilesLeft = tilesLeft;
            gm.direction = 0;
            gm.initMoveWithPrefixSpotsAndTiles(prefix, null, language);
            prefixMoves = collectValidPrefixWithMove(gm, prefixMoves, trayTiles, prefix.size());
            prefix = getPrefix(ss.row, ss.col, 1);
            prefix.add(ss);
            gm = new GameMove();
            gm.tilesLeft = tilesLeft;
            gm.direction = 1;
            gm.initMoveWithPrefixSpotsAndTiles(prefix, null, language);
            prefixMoves = collectValidPrefixWithMove(gm, prefixMoves, trayTiles, prefix.size());
        }
        for (GameMove m : prefixMoves) {
            // Each prefix move is extended to the board edge; the prefix alone is checked first,
            // since it can already be a whole word.
            ArrayList<ScoreMonkeySpot> suffix = getSuffix(m.anchor.row, m.anchor.col, m.direction);
            m.initMoveWithSuffixSpotsAndTiles(suffix, null, language);
            if (m.isWordValid()) {
                wordCandidates.add(m);
            }
            collectValidSuffixWithMove(m, 0, suffix.size());
        }
        // Each call clears the previous move, applies this one and stores its score; the last
        // candidate checked stays applied on the grid.
        for (GameMove m : wordCandidates) {
            boolean allAdjacentValid = validateGameMove(m);
            if (allAdjacentValid) {
                validWords.add(m);
            }
        }
        if (validWords.size() == 0) {
            listener.findAllPlaysComplete(new ArrayList<>());
            return;
        }
        // Moves sharing an SSIG collapse to one, the last inserted winning; HashMap order is
        // unspecified, so the sort below breaks every tie.
        HashMap<String, GameMove> dups = new HashMap<>();
        for (GameMove m : validWords) {
            dups.put(m.getSsig(), m);
        }
        validWords.clear();
        Collection<GameMove> uniqueWords = dups.values();
        validWords.addAll(uniqueWords);
        // Ascending rankMove(), then word text, then SSIG, which is unique after deduplication, so
        // the order is total and repeatable.
        Collections.sort(validWords, new Comparator<GameMove>() {
            @Override
            public int compare(GameMove lhs, GameMove rhs) {
                int compare = Integer.compare(lhs.rankMove(), rhs.rankMove());
                if (compare != 0) {
                    return compare;
                }
                // If equal, fall back to alphabetical ordering of word strings
                String lstr = lhs.wordStringWithBlanks(false);
                String rstr = rhs.wordStringWithBlanks(false);
                compare = lstr.compareTo(rstr);
                if (compare != 0) {
                    return compare;
                }
                // If all else fails, fall back to comparing SSIG values (deterministic)
                String lssig = lhs.getSsig();
                String rssig = rhs.getSsig();
                return lssig.compareTo(rssig);
            }
        });

        listener.findAllPlaysComplete(validWords);
    }

    // Older variant: ranks moves by score, highest first
    public void findAllPlaysWithBlock_old(ScoreMonkeyListener listener) {
        // Same search as findAllPlaysWithBlock without the empty shortcut: an empty list is still
        // sorted and passed on.
        wordCandidates.clear();
        validWords = new ArrayList<>();
        ArrayList<GameMove> prefixMoves = new ArrayList<>();
        crossCheckAllSpots();
        ArrayList<ScoreMonkeySpot> anchors = validAnchorSpots();
        for (ScoreMonkeySpot ss : anchors) {
            ArrayList<ScoreMonkeySpot> prefix = getPrefix(ss.row, ss.col, 0);
            prefix.add(ss);
            GameMove gm = new GameMove();
            gm.tilesLeft = tilesLeft;
            gm.direction = 0;
            gm.initMoveWithPrefixSpotsAndTiles(prefix, null, language);
            prefixMoves = collectValidPrefixWithMove(gm, prefixMoves, trayTiles, prefix.size());
            prefix = getPrefix(ss.row, ss.col, 1);
            prefix.add(ss);
            gm = new GameMove();
            gm.tilesLeft = tilesLeft;
            gm.direction = 1;
            gm.initMoveWithPrefixSpotsAndTiles(prefix, null, language);
            prefixMoves = collectValidPrefixWithMove(gm, prefixMoves, trayTiles, prefix.size());
        }
        for (GameMove m : prefixMoves) {
            ArrayList<ScoreMonkeySpot> suffix = getSuffix(m.anchor.row, m.anchor.col, m.direction);
            m.initMoveWithSuffixSpotsAndTiles(suffix, null, language);
            if (m.isWordValid()) {
                wordCandidates.add(m);
            }
            collectValidSuffixWithMove(m, 0, suffix.size());
        }
        for (GameMove m : wordCandidates) {
            boolean allAdjacentValid = validateGameMove(m);
            if (allAdjacentValid) {
                validWords.add(m);
            }
        }
        HashMap<String, GameMove> dups = new HashMap<>();
        for (GameMove m : validWords) {
            dups.put(m.getSsig(), m);
        }
        validWords.clear();
        Collection<GameMove> uniqueWords = dups.values();
        validWords.addAll(uniqueWords);
        Collections.sort(validWords, new Comparator<GameMove>() {
            @Override
            public int compare(GameMove lhs, GameMove rhs) {
                // Descending by stored score: 12 sorts before 9; equal scores keep no defined
                // order.
                return rhs.score - lhs.score;
            }
        });
        listener.findAllPlaysComplete(validWords);
    }

    /**
     * Find a play by picking a position in the ranked list of moves.
     * @param percentile A value from 0.0 to 1.0 selecting the position in the ranked list;
     *                   0.0 picks the first move and 1.0 the last.
     */
    public void findBestPlay(float percentile, ScoreMonkeyListener listener) {
        // Same search and three-key order as findAllPlaysWithBlock, but reports one move; with no
        // legal play the listener gets null.
        wordCandidates.clear();
        validWords = new ArrayList<>();
        ArrayList<GameMove> prefixMoves = new ArrayList<>();
        crossCheckAllSpots();
        ArrayList<ScoreMonkeySpot> anchors = validAnchorSpots();
        for (ScoreMonkeySpot ss : anchors) {
            ArrayList<ScoreMonkeySpot> prefix = getPrefix(ss.row, ss.col, 0);
            prefix.add(ss);
            GameMove gm = new GameMove();
            gm.tilesLeft = tilesLeft;
            gm.direction = 0;
            gm.initMoveWithPrefixSpotsAndTiles(prefix, null, language);
            prefixMoves = collectValidPrefixWithMove(gm, prefixMoves, trayTiles, prefix.size());
            prefix = getPrefix(ss.row, ss.col, 1);
            prefix.add(ss);
            gm = new GameMove();
            gm.tilesLeft = tilesLeft;
            gm.direction = 1;
            gm.initMoveWithPrefixSpotsAndTiles(prefix, null, language);
            prefixMoves = collectValidPrefixWithMove(gm, prefixMoves, trayTiles, prefix.size());
        }
        for (GameMove m : prefixMoves) {
            ArrayList<ScoreMonkeySpot> suffix = getSuffix(m.anchor.row, m.anchor.col, m.direction);
            m.initMoveWithSuffixSpotsAndTiles(suffix, null, language);
            if (m.isWordValid()) {
                wordCandidates.add(m);
            }
            collectValidSuffixWithMove(m, 0, suffix.size());
        }
        for (GameMove m : wordCandidates) {
            boolean allAdjacentValid = validateGameMove(m);
            if (allAdjacentValid) {
                validWords.add(m);
            }
        }
        if (validWords.size() == 0) {
            listener.findBestPlayComplete(null);
            return;
        }
        HashMap<String, GameMove> dups = new HashMap<>();
        for (GameMove m : validWords) {
            dups.put(m.getSsig(), m);
        }
        validWords.clear();
        Collection<GameMove> uniqueWords = dups.values();
        validWords.addAll(uniqueWords);
        Collections.sort(validWords, new Comparator<GameMove>() {
            @Override
            public int compare(GameMove lhs, GameMove rhs) {
                int compare = lhs.rankMove() - rhs.rankMove();
                if (compare != 0) {
                    return compare;
                }
                // If equal, fall back to alphabetical ordering of word strings
                String lstr = lhs.wordStringWithBlanks(false);
                String rstr = rhs.wordStringWithBlanks(false);
                compare = lstr.compareTo(rstr);
                if (compare != 0) {
                    return compare;
                }
                // If all else fails, fall back to comparing SSIG values (deterministic)
                String lssig = lhs.getSsig();
                String rssig = rhs.getSsig();
                return lssig.compareTo(rssig);
            }
        });
        int size = validWords.size();
        // 10 moves at 0.25 give ceil(2.5) - 1 = 2; 0.0 gives -1, clamped to 0 below, and 1.0 gives
        // 9, the last move.
        int index = (int) (Math.ceil(size * percentile) - 1) ;
        if (index >= size) {
            index = size - 1;
        }
        if (index < 0) {
            index = 0;
        }
        listener.findBestPlayComplete(validWords.get(index));
    }

    // check each adjacent word
    public boolean validateGameMove(GameMove g) {
        // Always start from the primary word
        clearMoves();
        // Read after clearMoves and before applyMove, so an empty grid means the opening play,
        // which skips the covered-word rule.
        boolean isFirstPlay = getAllTopTiles().size() > 0 ? false : true;
        // The move stays on the grid after return, accepted or not, until the next clearMoves.
        g.applyMove();
        int currRow = g.anchor.row;
        int currCol = g.anchor.col;
        ArrayList<ArrayList<ScoreMonkeySpot>> allWords = new ArrayList<>();
        // getWord gives null for an empty anchor or a lone tile, rejecting the move before
        // scoring.
        ArrayList<ScoreMonkeySpot> a = getWord(currRow, currCol, g.direction);
        // early exit
        if (a == null) {
            return false;
        } else {
            allWords.add(a);
        }
        // Score the primary word and the cross word through each placed tray tile
        String loopWord = "";
        // ls sums stack heights along the primary word; the local trayTiles hides the field.
        int ls = 0;
        int score = 0;
        int trayTiles = 0;
        boolean allPlacedOnFloors = true;
        boolean containsQ = false;
        for (ScoreMonkeySpot ss : a) {
            loopWord += ss.getTopTile().letter;
            ls += ss.tiles.size();
            if (ss.tiles.size() > 1) allPlacedOnFloors = false;
            if (ss.getTopTile().letter.toLowerCase().equalsIgnoreCase("qu")) containsQ = true;
            int stackHeight = ss.tiles.size();
            // Only tray tiles inside the primary word spawn cross words, read in the other
            // direction; a one-tile cross word is null and adds nothing.
            if (ss.getTopTile().trayMember) {
                ArrayList<ScoreMonkeySpot> secondaryWord = getWord(ss.row, ss.col, 1 - g.direction);
                if (secondaryWord != null) {
                    allWords.add(secondaryWord);
                    boolean allCrossWordsOnFloors = true;
                    int crossScore = 0;
                    int multiplier = 0;
                    boolean crossHasQ = false;
                    for (ScoreMonkeySpot cc : secondaryWord) {
                        if (cc.tiles.size() > 1) allCrossWordsOnFloors = false;
                        if (cc.getTopTile().letter.toLowerCase().equalsIgnoreCase("qu")) crossHasQ = true;
                        multiplier += cc.tiles.size();
                    }
                    // A cross word entirely on single-height spots scores twice its length, plus 2
                    // with a Qu tile; multiplier is zeroed so the height sum is not added again.
                    if (allCrossWordsOnFloors) {
                        crossScore += multiplier * 2;
                        if (crossHasQ) {
                            crossScore += 2;
                        }
                        multiplier = 0;
                    }
                    score += crossScore + multiplier;
                }
                trayTiles++;
            }
        }
        // Three floor-level tiles score 3 * 2 = 6, or 8 with a Qu; heights 2, 1, 1 score just
        // their sum, 4. Seven tray tiles in the primary word add 20.
        if (allPlacedOnFloors) {
            score += ls * 2;
            if (containsQ) {
                score += 2;
            }
        } else {
            score += ls;
        }
        if (trayTiles == 7) {
            score += 20;
        }
        g.score = score;
        // Reject the move if any formed word covers an existing word
        if (!isFirstPlay) {
            // Every word formed, primary and cross, is tested; one covering an existing word
            // rejects the whole move.
            for (int q = 0; q < allWords.size(); ++q) {
                a = allWords.get(q);
                if (isExistingWordCovered(a)) {
                    return false;
                }
            }
        }
        // can't place a single S to form a plural
        boolean isPlural = g.usedSpots().size() == 1 && ((ScoreMonkeySpot) g.usedSpots().get(0)).getTopTile().letter.equalsIgnoreCase("S") && ((ScoreMonkeySpot) g.usedSpots().get(0)).getNumTiles() == 1 ? true : false;
        // A move placing one floor-level S is rejected only if every word it forms ends with that
        // S and each stem without it is a dictionary word not ending in S. S after CAT, forming no
        // other word, gives stem CAT and is rejected.
        if (isPlural) {
            for (int q = 0; q < allWords.size(); ++q) {
                a = allWords.get(q);
                // A word whose last tile is not the placed S clears the flag.
                Tile t = a.get(a.size() - 1).getTopTile();
                if (t.letter.equalsIgnoreCase("S") && t.trayMember == true) {
                    String w = getWordStringFromSpotArray(a);
                    w = w.substring(0, w.length() - 1);
                    boolean valid = gm.wordList.isWordInTrie(w, 2, language);
                    if (!valid) {
                        isPlural = false;
                    }
                    String last = w.substring(w.length() - 1);
                    if (last.equalsIgnoreCase("S")) {
                        isPlural = false;
                    }
                } else {
                    isPlural = false;
                }
            }
        }
        if (isPlural) {
            return false;
        }
        // Don't allow plays where no tray tiles are played
        return trayTiles > 0 ? true : false;
    }

    // If a word contains any tray tiles in stacks > 1,
    // make sure that at least one solo tray tile is also placed in the same move
    public boolean isExistingWordCovered(ArrayList<ScoreMonkeySpot> w) {
        String wordStr = "";
        for (int i=0; i<w.size(); ++i) {
            wordStr += w.get(i).getTopTile().letter;
        }
        // True when the top tiles hold a run of two or more stacked tray tiles with no board tile
        // showing in that run or since the last floor-level tray tile before it. Two stacked tray
        // tiles side by side are covered; with a board tile just before them they are not.
        boolean foundSolo = false;
        int i = 0;
        int multiTrays = 0;
        // Each pass handles one run: the first loop finds the next stacked tray tile, the second
        // counts them until a floor-level tray tile.
        while (i != w.size()) {
            // scan until the first stacked tray tile
            foundSolo = false;
            for (; i < w.size(); ++i) {
                ScoreMonkeySpot s = w.get(i);
                Tile t = s.getTopTile();
                if (t.trayMember == false) {
                    foundSolo = true;
                }
                // A solo tray tile clears the flag
                if (t.trayMember == true && s.tiles.size() == 1) {
                    foundSolo = false;
                }
                if (t.trayMember && s.tiles.size() > 1) {
                    break;
                }
            }
            if (i == w.size()) {
                foundSolo = true;
            }
            multiTrays = 0;
            // count stacked tray tiles until hitting a solo tray tile
            for (; i < w.size(); ++i) {
                ScoreMonkeySpot s = w.get(i);
                Tile t = s.getTopTile();
                if (t.trayMember == false) {
                    foundSolo = true;
                }
                if (t.trayMember == true && s.tiles.size() > 1) {
                    ++multiTrays;
                }
                // Breaks without advancing i, so the next pass starts on this floor-level tile and
                // resets foundSolo.
                if (s.tiles.size() == 1 && t.trayMember == true) {
                    break;
                }
            }
            if (foundSolo == false && multiTrays > 1) {
                return true;
            }
        }
        return foundSolo == false && multiTrays > 1 ? true : false;
    }

    // Compute the cross-check letter sets for every spot
    public void crossCheckAllSpots() {
        // qu stands in for q as one tile; each spot costs 52 crossCheckWord calls per search.
        String crossCheckLetters[] = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","qu","r","s","t","u","v","w","x","y","z"};
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                ScoreMonkeySpot ss = tileBaseArray[i][j];
                ss.horzCrossCheck.clear();
                ss.vertCrossCheck.clear();
                for (int k = 0; k < 26; k++) {
                    String s = crossCheckLetters[k];
                    // Direction 0 scans the column, filling vertCrossCheck; direction 1 scans the
                    // row.
                    boolean validX = crossCheckWord(i, j, s, 0);
                    if (validX) {
                        ss.vertCrossCheck.add(s);
                    }
                    validX = crossCheckWord(i, j, s, 1);
                    if (validX) {
                        ss.horzCrossCheck.add(s);
                    }
                }
            }
        }
    }

    // Evaluate a word for a single letter at a single spot
    // Return "true" if the letter stands alone or forms a valid word there
    public boolean crossCheckWord(int row, int col, String letter, int direction) {
        // Builds the word through (row, col) in one direction as if the spot showed letter, which
        // replaces any tile it covers, and checks it in the dictionary; with no neighbour in that
        // direction any letter passes.
        letter = letter.toUpperCase();
        int rs = 1, cs = 0, tiles = 0;
        if (direction != 0) {
            rs = 0;
            cs = 1;
        }
        // A spot already holding this letter or at max height can't take it
        Tile t = tileBaseArray[row][col].getTopTile();
        if (t != null) {
            if (t.letter.toUpperCase().equalsIgnoreCase(letter)) {
                return false;
            }
            if (t.showMaxHeightIndicator) {
                return false;
            }
        }
        // Walks back while tiles are present, stopping at an empty spot or the edge.
        int imin = -rs;
        int jmin = -cs;
        while (true) {
            Tile tt = getTile(row + imin, col + jmin);
            if (tt == null) {
                break;
            }
            imin -= rs;
            jmin -= cs;
            if (row + imin < 0 || col + jmin < 0) {
                break;
            }
        }
        imin += rs;
        jmin += cs;
        Tile tt = getTile(row + imin, col + jmin);
        String forWord = "";
        while (true) {
            // The spot itself may be empty, so null ends the word only away from offset 0.
            if (tt == null && (imin != 0 || jmin != 0)) {
                break;
            }
            ++tiles;
            if (imin == 0 && jmin == 0) {
                forWord += letter;
            } else {
                forWord += tt.letter;
            }
            imin += rs;
            jmin += cs;
            if (row + imin >= rows) {
                break;
            }
            if (col + jmin >= cols) {
                break;
            }
            tt = getTile(row + imin, col + jmin);
        }
        if (tiles == 1) {
            return true;
        }
        // Vertical check with C above, T below and letter a gives CAT for the lookup.
        boolean result = gm.wordList.isWordInTrie(forWord,2, language);
        return result;
    }

    // Identify spots where moves can be made
    public ArrayList<ScoreMonkeySpot> validAnchorSpots() {
        // If nothing has been played yet, the centre spots are the anchor spots.
        ArrayList<ScoreMonkeySpot> beginning = new ArrayList<>();
        // Needs crossCheckAllSpots first and sets the anchorSpot flags getPrefix and
        // collectValidPrefixWithMove read. On an empty grid it returns the four centre spots
        // without touching any flags.
        ArrayList<Tile> allTiles = getAllTopTiles();
        if (allTiles.size() == 0) {
            beginning.add(this.tileBaseArray[4][4]);
            beginning.add(this.tileBaseArray[5][4]);
            beginning.add(this.tileBaseArray[4][5]);
            beginning.add(this.tileBaseArray[5][5]);
            return beginning;
        }
        for (int j = 0; j < cols; j++) {
            for (int i = 0; i < rows; i++) {
                ScoreMonkeySpot ss = tileBaseArray[i][j];
                ss.anchorSpot = false;
                if (ss.horzCrossCheck.size() == 0) {
                    if (ss.vertCrossCheck.size() == 0) {
                        continue;
                    }
                }

                // A partly filled stack is an anchor spot; otherwise the spot needs an adjacent tile
                if (ss.getNumTiles() > 0 && ss.getNumTiles() < maxStackingHeight) {
                    ss.anchorSpot = true;
                    beginning.add(ss);
                } else {
                    int adjacentTilesCount = getAdjacentTiles(i, j).size();
                    if (adjacentTilesCount > 0) {
                        ss.anchorSpot = true;
                        beginning.add(ss);
                    }
                }
            }
        }
        return beginning;
    }

    // Collect the spots before a spot, stopping at an empty spot once an anchor spot has been reached
    public ArrayList<ScoreMonkeySpot> getPrefix(int row, int col, int direction) {
        // Walks back from the spot before (row, col), inserting at the front so the list reads in
        // board order; empty spots are taken until an anchor is met, then the first empty spot
        // ends it. Direction 1, anchor at column 5, empty column 4, empty anchor at column 3 gives
        // [column 4].
        ArrayList<ScoreMonkeySpot> a = new ArrayList<>();
        int rs = 1, cs = 0;
        if (direction != 0) {
            rs = 0;
            cs = 1;
        }
        int imin = -rs;
        int jmin = -cs;
        if (row + imin < 0 || col + jmin < 0) {
            return a;
        }
        boolean anchorSpotFound = false;
        while (true) {
            ScoreMonkeySpot ss = tileBaseArray[row + imin][col + jmin];
            if (ss.anchorSpot) {
                anchorSpotFound = true;
            }
            if (anchorSpotFound == true) {
                if (ss.getTopTile() == null) break;
            }
            a.add(0,ss);
            imin -= rs;
            jmin -= cs;
            if (row + imin < 0 || col + jmin < 0) {
                break;
            }
        }
        return a;
    }

    // Get all tiles after the initial spot until the edge of the board
    public ArrayList<ScoreMonkeySpot> getSuffix(int row, int col, int direction) {
        // Every spot after (row, col) up to index 9, empty or not; a spot at index 9 gets an empty
        // list.
        ArrayList<ScoreMonkeySpot> a = new ArrayList<>();
        int rs = 1, cs = 0;
        if (direction != 0) {
            rs = 0;
            cs = 1;
        }
        int imax = rs;
        int jmax = cs;
        if (row + imax > 9 || col + jmax > 9) {
            return a;
        }
        while (true) {
            ScoreMonkeySpot ss = tileBaseArray[row + imax][col + jmax];
            a.add(ss);
            imax += rs;
            jmax += cs;
            if (row + imax > 9 || col + jmax > 9) {
                break;
            }
        }
        return a;
    }

    public String getWordStringFromSpotArray(ArrayList<ScoreMonkeySpot> spots) {
        String w = "";
        for (ScoreMonkeySpot s : spots) {
            w += s.getTopTile().letter;
        }
        return w;
    }

    public ArrayList<ScoreMonkeySpot> getWord(int row, int col, int direction) {
        // Maximal run of occupied spots through (row, col), in board order, or null when the spot
        // is empty or the run is a single tile.
        ArrayList<ScoreMonkeySpot> a = new ArrayList<>();
        int rs = 1, cs = 0;
        if (direction != 0) {
            rs = 0;
            cs = 1;
        }
        if (tileBaseArray[row][col].getTopTile() == null) {
            return null;
        }
        int imin = 0;
        int jmin = 0;
        while (true) {
            ScoreMonkeySpot ss = null;
            if (row + imin >= 0 && col + jmin >= 0) {
                ss = tileBaseArray[row + imin][col + jmin];
            }
            if (ss == null || ss.getTopTile() == null) {
                break;
            }
            if (row + imin < 0 || col + jmin < 0) {
                break;
            }
            imin -= rs;
            jmin -= cs;
        }
        imin += rs;
        jmin += cs;
        while (true) {
            ScoreMonkeySpot ss = tileBaseArray[row + imin][col + jmin];
            if (ss.getTopTile() == null) {
                break;
            }
            a.add(ss);
            imin += rs;
            jmin += cs;
            if (row + imin > 9 || col + jmin > 9) {
                break;
            }
        }
        if (a.size() == 1) {
            return null;
        }
        return a;
    }

    // Prefix moves intersect with the anchor square and build backwards using the available tiles.
    // They provide the partial moves that are the starting points for the suffix moves.
    public ArrayList<GameMove> collectValidPrefixWithMove(GameMove move, ArrayList<GameMove> prefixMoves, ArrayList<Tile> availableTiles, int remainingPrefixSize) {
        // Recurses backwards from the anchor: prefixSpots[remainingPrefixSize - 1] is the next
        // spot to decide. Each branch keeps that spot's tile or places one tray tile on it,
        // recording the move when isPrefixValid holds.
        if (remainingPrefixSize <= 0) {
            return prefixMoves;
        }
        ScoreMonkeySpot toExamine = move.prefixSpots.get(remainingPrefixSize-1);
        // stop condition: we are already at the anchor square (moving backwards)
        if (move.prefixSpots.size() != remainingPrefixSize && toExamine.anchorSpot) {
            return prefixMoves;
        }
        // Append an existing tile to the end of prefix
        if (toExamine.getTopTile() != null) {
            // Keeps the board tile, recording the copy with a snapshot of the unused tray tiles.
            GameMove newMove = new GameMove();
            newMove.initMoveWithMove(move);
            boolean valid = newMove.isPrefixValid();
            if (valid) {
                newMove.trayTiles = new ArrayList<>(availableTiles);
                prefixMoves.add(newMove);
            }
            collectValidPrefixWithMove(newMove, prefixMoves, availableTiles, remainingPrefixSize-1);
        }
        // Try placing an available tile just before the word spot
        for (int i = 0; i < availableTiles.size(); ++i) {
            Tile t = availableTiles.get(i);
            if (t == null) {
                continue;
            }
            GameMove newMove = new GameMove();
            newMove.initMoveWithMove(move);
            boolean success = newMove.placeTrayTileAtPrefixSpot(t, remainingPrefixSize - 1);
            if (success) {
                newMove.trayTiles = new ArrayList<>(availableTiles);
                // remove(Object) drops the first equal element; duplicate tray letters are each
                // tried, giving repeat moves later merged by SSIG.
                newMove.trayTiles.remove(t);
                boolean valid = newMove.isPrefixValid();
                if (valid) {
                    prefixMoves.add(newMove);
                }
                collectValidPrefixWithMove(newMove, prefixMoves, newMove.trayTiles, remainingPrefixSize - 1);
            }
        }
        return prefixMoves;
    }

    // Suffix moves extend a prefix move forward from the anchor square using the remaining tray tiles.
    public void collectValidSuffixWithMove(GameMove move, int remainingSuffixSize, int suffixSize) {
        // Extends a move forward from index 0; whole words go straight into wordCandidates and
        // only moves passing isPartialWordValid grow further. Empty spots have no skip branch, so
        // placed tiles form one contiguous run.
        if (remainingSuffixSize >= suffixSize) {
            return;
        }
        ScoreMonkeySpot toExamine = move.suffixSpots.get(remainingSuffixSize);
        // Keep an existing board tile and continue with the next spot
        if (toExamine.getTopTile() != null && toExamine.getTopTile().trayMember == false) {
            // A board tile is kept without recording a word; placements below may still stack on
            // it.
            collectValidSuffixWithMove(move, remainingSuffixSize + 1, suffixSize);
        }
        // Try each tray tile at this spot
        for (Tile trayTile : move.trayTiles) {
            if (trayTile == null) {
                continue;
            }
            // Each remaining tray tile is tried on a fresh GameMove, so sibling branches share no
            // placements.
            GameMove newMove = new GameMove();
            newMove.initMoveWithMove(move);
            boolean success = newMove.placeTrayTileAtSuffixSpot(trayTile, remainingSuffixSize);
            if (success) {
                // A new list per branch keeps move.trayTiles intact for the loop.
                ArrayList<Tile> remainingTrayTiles = new ArrayList<>(move.trayTiles);
                remainingTrayTiles.remove(trayTile);
                newMove.trayTiles = remainingTrayTiles;
                boolean valid = newMove.isWordValid();
                if (valid) {
                    wordCandidates.add(newMove);
                }
                valid = newMove.isPartialWordValid();
                if (valid) {
                    collectValidSuffixWithMove(newMove, remainingSuffixSize + 1, suffixSize);
                }
            }
        }
    }


}
