/*
 * Manages the 10×10 word-game grid on top of TileView. It saves and restores tile stacks as
 * compact text, marks which empty bases a play may touch, and judges the tiles currently placed
 * from the tray. scoreRound is the main path: it applies placement rules in a fixed order, gathers
 * the words the tray tiles form into a hash keyed by tile positions, checks them against the word
 * list, and leaves its verdict in the public score, title, message, status and words fields for
 * the caller to read. The same hash then drives glowWords, which flashes each word green or red;
 * cancelGlowWords stops those flashes through the animator set kept on a word's first tile.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.text.WordUtils;

/**
 * Game rules here assume the grid set in initDefaults: ten rows, ten columns, and the four centre
 * cells (4,4), (4,5), (5,4) and (5,5).
 */
public class TileBoard extends TileView {

    /**
     * Result of the latest scoreRound: zero for a pass or an early rule failure, otherwise the
     * summed word scores plus any 20-point seven-tile bonus, including when the words turn out
     * invalid or the play is rejected as a plural.
     */
    public int score = 0;
    public int lastScore = 0;
    /**
     * Alert heading and body text that scoreRound leaves for the caller; on a rejected play,
     * message says why or lists the bad words in upper case.
     */
    public String title = "";
    public String message = "";
    /**
     * True only for a passed turn (empty tray) or a play whose words all check as valid; every
     * rejection leaves it false.
     */
    public boolean status = false;
    /**
     * Word strings from scoreRound's word hash, replaced with a new list on each call, so it is
     * empty after a pass or an early rejection.
     */
    public ArrayList<String> words = null;
    /**
     * Space-separated "WORD:score" pairs for an accepted play, e.g. "CAT:6 AT:4"; empty otherwise.
     */
    public String lastWordsPlayed = "";

    public Tile lastPointsTile = null;
    public Tile currentPointsTile = null;

    /**
     * Badges and the rank popup are created in initDefaults and redrawn from onLayout whenever the
     * view is laid out.
     */
    public ScoreBadge scoreBadge;
    public ScoreBadge lastScoreBadge;

    /**
     * Runs anchor marking once so the bases show their start or anchor highlights as soon as the
     * board is built.
     */
    public TileBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setValidAnchorSpots();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Badges and the popup are redrawn after the parent lays out; each is null-checked so
        // layout still works if it hasn't been created yet.
        super.onLayout(changed, left, top, right, bottom);
        if(lastScoreBadge != null)
            lastScoreBadge.redrawBadge();
        if (scoreBadge != null)
            scoreBadge.redrawBadge();
        if(rankPopup != null)
            rankPopup.redrawPopup();
        if(rankBadge != null)
            rankBadge.redrawBadge();
    }

    protected void showPopup(){
        rankPopup.showRankPopUp();
    }

    /**
     * Looks up the vertical and horizontal words through the long-pressed cell and hands them to
     * the dictionary display; nothing happens when no tile was long-pressed.
     */
    protected void longPressAction()
    {
        if(mLongPressTile != null) {
            ArrayList words = wordsAtLocation(mLongPressTile.row, mLongPressTile.col);
            gm.displayDictionaryFragment(null, words, gm.getCurrentGameLanguage());
        }

    }

    /**
     * Fixes the grid at 10×10 with stacks up to five high; the centre cells used in
     * setValidAnchorSpots and scoreRound, and the single-digit coordinates in the text export, all
     * depend on this size.
     */
    protected void initDefaults(){
        mCols = 10;
        mRows = 10;
        mMaxStackHeight = 5;

        int[] attrs = {R.attr.boardColor,  R.attr.pointBadgeColor, R.attr.lastPointBadgeColor, R.attr.rankBadgeColor, R.attr.baseGlowColor};

        // Colours come from the app's base theme rather than from the view's own attributes; black
        // is the fallback for a missing attribute, and recycle returns the TypedArray for reuse,
        // so no reads may follow it.
        TypedArray ta = getContext().obtainStyledAttributes(R.style.AppBaseTheme, attrs);

        mColor = ta.getColor(0, Color.BLACK);
        int pointBadgeColor = ta.getColor(1, Color.BLACK);
        int lastPointBadgeColor = ta.getColor(2, Color.BLACK);
        int rankBadgeColor = ta.getColor(3, Color.BLACK);
        int baseGlowColor = ta.getColor(4, Color.BLACK);
        ta.recycle();
        setBackgroundColor(mColor);

        canZoom = true;
        scoreBadge = new ScoreBadge(getContext(), pointBadgeColor);
        lastScoreBadge = new ScoreBadge(getContext(), lastPointBadgeColor);
        rankPopup = new RankPopupView(getContext(), this);
        rankBadge = new RankBadge(getContext(), rankBadgeColor);

    }

    /**
     * Walks the grid column by column and, within each cell, through every tile in the stack,
     * writing one line per tile: row digit, column digit, tray flag, just-played flag, then the
     * letter. A tray tile on row 3, column 7 with letter Qu gives "3710Qu". Single digits suffice
     * because rows and columns run 0–9, and importTileBoardString relies on that fixed width.
     */
    protected String exportTileBoardString(){

        String tileBoardString = "";

        for (int col = 0; col < mCols; col++) {
            for (int row = 0; row < mRows; row++) {
                ArrayList<Tile> tiles = getTiles(row, col);
                for (int i = 0; i < tiles.size(); i++) {
                    Tile tile = tiles.get(i);
                    String letter = tile.letter;
                    tileBoardString += String.format("%d%d%d%d%s\n", tile.row, tile.col, bool2Int(tile.trayMember), bool2Int(tile.justPlayed), letter);
                }
            }
        }

        // Trimming drops the newline after the last tile, and an empty board exports as an empty
        // string.
        tileBoardString = tileBoardString.trim();
        return tileBoardString;

    }

    /**
     * Rebuilds the board from exportTileBoardString's format after erasing it. Tokens are split on
     * any whitespace, and a token shorter than five characters is skipped, so a blank or truncated
     * line adds no tile. Tiles are added in token order, which follows the export's
     * column-then-stack order.
     */
    protected void importTileBoardString(String tileBoardString){
        erase();
        tileBoardString = tileBoardString.trim();
        if(!tileBoardString.equals("")) {
            String[] tileStringArray = tileBoardString.split("\\s+");
            for(int i = 0; i < tileStringArray.length; i++){
                String s = tileStringArray[i];
                if(s.length() >= 5) {
                    int row = Integer.parseInt(s.substring(0, 1));
                    int col = Integer.parseInt(s.substring(1, 2));
                    String trayMember = s.substring(2, 3);
                    String justPlayed = s.substring(3, 4);
                    // capitalizeFully lowercases all but the first character, so "QU" becomes "Qu"
                    // and "a" becomes "A".
                    String letter = WordUtils.capitalizeFully(s.substring(4, s.length()));
                    Tile tile = new Tile(getContext(), letter);
                    // Only a "0" clears trayMember; any other flag leaves whatever value a new
                    // Tile starts with.
                    if (trayMember.equals("0"))
                        tile.trayMember = false;
                    // Each just-played tile becomes mLastPointsTile, so when several such tokens
                    // appear the last one read wins.
                    if (justPlayed.equals("1")) {
                        tile.justPlayed = true;
                        tile.invalidate();
                        mLastPointsTile = tile;
                    }
                    addTile(tile, row, col);
                }
            }
        }
    }

    /**
     * Flashes every empty base once, each with its own random brightness, start delay and speed. A
     * base fades in over its half-duration and back out over the same span once its delay has
     * passed. One animator, running from 0 to the longest base's total seconds, drives them all.
     * discoBases and discoBaseRandoms are parallel lists matched by index.
     */
    protected void discoBall(){
        // strobe the baseGlowColor on any empty bases.
        int[] attrs = {R.attr.baseGlowColor};
        TypedArray ta = getContext().obtainStyledAttributes(R.style.AppBaseTheme, attrs);
        int glowColor = ta.getColor(0, Color.BLACK);
        ta.recycle();
        final ArrayList<TileBase> discoBases = new ArrayList<>();
        final ArrayList<float[]> discoBaseRandoms = new ArrayList<>();
        for (int col = 0; col < mCols; col++) {
            for (int row = 0; row < mRows; row++) {
                Tile tile = getTopTile(row, col);
                if(tile == null){
                    TileBase base = getBaseAt(row, col);
                    base.glowColor = glowColor;
                    base.glowAlpha = 0f;
                    discoBases.add(base);
                    float[] randomFloats = new float[3];
                    // first component is the peak alpha for this base
                    randomFloats[0] = gm.fit((float)Math.random(), 0f, 1f, .1f, .5f);
                    // second component is the start time for this base
                    randomFloats[1] = gm.fit((float)Math.random(), 0f, 1f, 0f, .5f);
                    // third component is the fade-in-fade-out duration for this base
                    randomFloats[2] = gm.fit((float)Math.random(), 0f, 1f, .25f, 1.25f);
                    discoBaseRandoms.add(randomFloats);
                }
            }
        }

        // With no empty base there is nothing to strobe, and no animator is started, which also
        // avoids a zero-length animation.
        if(discoBases.isEmpty()) return;

        // One base's total time is its start plus two half-durations; start .3 and half-duration
        // 1.0 end at 2.3 s, and the largest such total sets the animator's span.
        float longestTimeInSeconds = 0;

        for(float[] randoms : discoBaseRandoms){
            float totalTimeSeconds = randoms[1] + randoms[2] * 2;
            longestTimeInSeconds = Math.max(longestTimeInSeconds, totalTimeSeconds);
        }

        // The animated value is read as elapsed seconds; it passes through ValueAnimator's default
        // easing, so it moves slower than wall time near both ends.
        ValueAnimator discoAnimator = ValueAnimator.ofFloat(0f, longestTimeInSeconds);
        discoAnimator.setDuration((long) (longestTimeInSeconds * 1000));
        discoAnimator.addUpdateListener(animation -> {
            float elapsedSeconds = (float)(animation.getAnimatedValue());
            for(int i = 0; i < discoBases.size(); i++){
                TileBase base = discoBases.get(i);
                float[] randoms = discoBaseRandoms.get(i);
                float maxAlpha = randoms[0];
                float startAfterTime = randoms[1];
                float halfDuration = randoms[2];
                float localElapsed = elapsedSeconds - startAfterTime;
                // Outside a base's window its alpha stays zero; inside, it rises linearly to the
                // peak and falls back. With peak .4 and half-duration 1.0, 0.5 s into the window
                // gives .2, and 1.5 s gives .2 again.
                if(localElapsed < 0 || localElapsed > halfDuration * 2){
                    base.glowAlpha = 0;
                } else if(localElapsed < halfDuration){
                    base.glowAlpha = maxAlpha * (localElapsed/halfDuration);
                } else {
                    base.glowAlpha = maxAlpha * (1 - ((localElapsed - halfDuration)/halfDuration));
                }
                base.invalidate();
            }
        });
        discoAnimator.addListener(new Animator.AnimatorListener(){

            @Override
            public void onAnimationCancel(Animator animator) {
                // Both cancel and end zero every base's glow so no base is left partly lit.
                for(TileBase base : discoBases){
                    base.glowAlpha = 0;
                    base.invalidate();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                for(TileBase base : discoBases){
                    base.glowAlpha = 0;
                    base.invalidate();
                }
            }

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        discoAnimator.start();
    }

    /**
     * Recomputes each base's covered and anchor flags from the top tiles. With highlighting on, an
     * empty base is an anchor when any of its four orthogonal neighbours holds a tile; diagonal
     * neighbours don't count, and the bounds checks keep edge cells from looking outside the grid.
     * With highlighting off, every anchor flag is cleared and only coverage is tracked.
     */
    protected void setValidAnchorSpots() {

        boolean highlightBases = true;

        // Highlighting stays on unless gm.activity is non-null and the baseHighlight preference is
        // false.
        if(gm.activity != null)
            highlightBases = gm.upwordsPrefs.getBoolean("baseHighlight", true);

        for (int col = 0; col < this.mCols; col++) {
            for (int row = 0; row < this.mRows; row++) {
                Tile tile = getTopTile(row, col);
                TileBase base = getBaseAt(row, col);
                // The old flags are kept so a base is invalidated only when its covered or anchor
                // state actually changes, rather than redrawing all hundred bases on every call.
                boolean originallyAnchored = base.anchorSpot;
                boolean originallyCovered = base.covered;
                base.anchorSpot = false;
                if(!highlightBases) {
                    base.covered = (tile != null);
                    if(base.covered != originallyCovered || base.anchorSpot != originallyAnchored) base.invalidate();
                } else {
                    if(tile == null) {
                        base.covered = false;
                        if ((col - 1) >= 0) {
                            Tile leftTile = getTopTile(row, col - 1);
                            if (leftTile != null) {
                                base.anchorSpot = true;
                            }
                        }
                        if ((col + 1) <= mCols - 1) {
                            Tile rightTile = getTopTile(row, col + 1);
                            if (rightTile != null) {
                                base.anchorSpot = true;
                            }
                        }
                        if ((row - 1) >= 0) {
                            Tile aboveTile = getTopTile(row - 1, col);
                            if (aboveTile != null) {
                                base.anchorSpot = true;
                            }
                        }
                        if ((row + 1) <= mRows - 1) {
                            Tile belowTile = getTopTile(row + 1, col);
                            if (belowTile != null) {
                                base.anchorSpot = true;
                            }
                        }
                    } else {
                        base.covered = true;
                    }
                    if(base.covered != originallyCovered || base.anchorSpot != originallyAnchored) base.invalidate();
                }
            }
        }
        // On the first play the four centre cells become anchors whatever the highlight setting,
        // since this block sits outside the highlight branch; each is invalidated only if it
        // wasn't already marked.
        if (isFirstPlay()) {
            // this is the first play. Mark the center four spots as anchor spots.
            TileBase center1 = getBaseAt(4, 4);
            if (!center1.anchorSpot) {
                center1.anchorSpot = true;
                center1.invalidate();
            }
            TileBase center2 = getBaseAt(4, 5);
            if (!center2.anchorSpot) {
                center2.anchorSpot = true;
                center2.invalidate();
            }
            TileBase center3 = getBaseAt(5, 4);
            if (!center3.anchorSpot) {
                center3.anchorSpot = true;
                center3.invalidate();
            }
            TileBase center4 = getBaseAt(5, 5);
            if (!center4.anchorSpot) {
                center4.anchorSpot = true;
                center4.invalidate();
            }
        }
    }

    /**
     * Returns the vertical and then the horizontal run of played tiles through (row, col), each
     * wrapped as a map under the key "word". Each scan first walks up (or left) to just past the
     * run's start, then collects letters forward until an empty cell. A run whose string is only
     * one character long is left out, so an isolated single-letter tile yields an empty list.
     */
    public ArrayList wordsAtLocation(int row, int col){

        ArrayList words = new ArrayList();

        int tempRow = row;
        while(getPlayedTile(tempRow, col) != null){
            tempRow--;
            // Stopping at -1 keeps the index from moving further off the board; the +1 below then
            // points back at the first tile of the run.
            if(tempRow == -1) break;
        }

        String word = "";
        tempRow = tempRow + 1;
        while(getPlayedTile(tempRow, col) != null){
            Tile tile = getPlayedTile(tempRow, col);
            word += tile.letter;
            tempRow++;
        }

        int tempCol = col;
        while(getPlayedTile(row, tempCol) != null){
            tempCol--;
            if(tempCol == -1) break;
        }

        String hWord = "";
        tempCol = tempCol + 1;
        while(getPlayedTile(row, tempCol) != null){
            Tile tile = getPlayedTile(row, tempCol);
            hWord += tile.letter;
            tempCol++;
        }
        if(word.length() > 1) {
            HashMap<String, String> anagramHash = new HashMap<>();
            anagramHash.put("word", word);
            words.add(anagramHash);
        }
        if(hWord.length() > 1) {
            HashMap<String, String> anagramHash = new HashMap<>();
            anagramHash.put("word", hWord);
            words.add(anagramHash);
        }
        return words;
    }

    /**
     * Judges the current tray tiles against these rules in order: pass, centre rule on the first
     * play, single row or column, no gaps, minimum length, connection to existing tiles, no
     * covering of a whole word, dictionary check, then plural rule. The first failing rule sets
     * title and message and returns with status false. testingWordGlow is passed through to
     * glowWords so the glow runs even when its enable checks fail.
     */
    public void scoreRound(boolean testingWordGlow){

        final ArrayList<Tile> trayTiles = getTrayTiles();
        score = 0;
        title = "";
        message = "";
        status = false;
        words = new ArrayList<String>();
        lastWordsPlayed = "";


        // No tray tiles means the player passed; this counts as a successful turn worth zero.
        if(trayTiles.size() == 0) {
            score = 0;
            title = LanguageManager.getSingleton().getLocalizedString(R.string.alert);
            message = LanguageManager.getSingleton().getLocalizedString(R.string.passed_turn_message);
            status = true;
            return;
        }

        // Makes sure at least one tile is on one of the center spots - first play only
        boolean isFirstPlay = isFirstPlay();

        // The first play needs a tray tile on one of the four centre cells.
        if(isFirstPlay) {
            boolean centersPlayedOnFirstPlay = false;
            for (int i = 0; i < trayTiles.size(); i++) {
                int col = trayTiles.get(i).col;
                int row = trayTiles.get(i).row;
                if ((col == 4 && row == 4) || (col == 5 && row == 4) || (col == 4 && row == 5) || (col == 5 && row == 5))
                    centersPlayedOnFirstPlay = true;
            }
            if (!centersPlayedOnFirstPlay) {
                title = LanguageManager.getSingleton().getLocalizedString(R.string.alert);
                message = LanguageManager.getSingleton().getLocalizedString(R.string.first_word_center_tile);
                return;
            }
        }

        // Check that played set of tiles are all in the same row or column

        boolean sameRow = true;
        boolean sameCol = true;

        // Every tile is compared with the first; a single tile keeps both sameRow and sameCol
        // true, so it always passes this check.
        for (int i = 1; i < trayTiles.size(); i++) {
            Tile tile0 = trayTiles.get(0);
            Tile tile = trayTiles.get(i);
            if (tile.row != tile0.row)
                sameRow = false;
            if (tile.col != tile0.col)
                sameCol = false;
        }
        if ((sameRow == false) && (sameCol == false)) {
            title = LanguageManager.getSingleton().getLocalizedString(R.string.alert);
            message = LanguageManager.getSingleton().getLocalizedString(R.string.same_row_column);
            return;
        }

        // Check for gaps - the whole word must be on the board

        Tile firstTrayTile = trayTiles.get(0);
        // The gap check walks from the first tray tile's column (or row) up to, but not including,
        // the last one's; an empty cell in that range rejects the play. A cell holding an existing
        // tile fills the gap, so a play may span board tiles. For a single tile, first and last
        // are the same tile, so the range is empty.
        Tile lastTrayTile = trayTiles.get(trayTiles.size() - 1);
        int i = firstTrayTile.row;
        int max = lastTrayTile.row;
        if(sameRow) {
            i = firstTrayTile.col;
            max = lastTrayTile.col;
        }
        for (; i < max; i++) {
            int numTiles;
            if (sameRow)
                numTiles = getNumTiles(firstTrayTile.row, i);
            else
                numTiles = getNumTiles(i, firstTrayTile.col);
            if (numTiles == 0) {
                title = LanguageManager.getSingleton().getLocalizedString(R.string.alert);
                message = LanguageManager.getSingleton().getLocalizedString(R.string.gap_in_word);
                return;
            }
        }

        // Handle crosswords
        //
        // Create a hash of words, keyed by "0:0:0:1:0:2:" concatenated row, col of the
        // tiles that make up the word. Each value of the hash is an arraylist that contains:
        // word (as an arraylist of tiles), word (as a string value), and score for that word (as an integer)

        HashMap<String, ArrayList> wordHash = new HashMap<String, ArrayList>();
        for(Tile t : trayTiles) {
            // for each tray tile - check for words formed going up and down vertically
            ArrayList<Tile> vTiles = new ArrayList<>();
            String vWord = "";
            // the key is a string of the tiles' row and col ints, separated by :
            String vWordKey = "";
            int vWordScore = 0;
            boolean vWordHasQu = false;
            int r = t.row;
            int c = t.col;
            //look up
            while(getNumTiles(r,t.col) != 0){
                r--;
                if(r == -1) break;
            }
            // r now sits one above the run (or at -1), so incrementing lands on the run's topmost
            // tile; the column scan below uses the same pattern.
            r++;
            //look down
            while(getNumTiles(r, t.col) != 0){
                Tile tile = getTopTile(r, t.col);
                vTiles.add(tile);
                vWordKey += tile.row + ":" + tile.col + ":";
                // A word's base score is the sum of its top tiles' stack heights; heights 2, 1 and
                // 3 score 6.
                vWordScore += tile.stackHeight;
                vWord += tile.letter;
                if(tile.letter.equalsIgnoreCase("Qu") || tile.letter.equalsIgnoreCase("Q"))
                    vWordHasQu = true;
                r++;
                // The edge breaks stop the downward scan after row 9, and the rightward scan below
                // after column 9.
                if(r == mRows) break;
            }
            // look left
            while(getNumTiles(t.row, c) != 0) {
                c--;
                if (c == -1) break;
            }
            c++;
            //look right
            ArrayList<Tile> hTiles = new ArrayList<>();
            String hWordKey = "";
            String hWord = "";
            int hWordScore = 0;
            boolean hWordHasQu = false;
            while(getNumTiles(t.row, c) != 0) {
                Tile tile = getTopTile(t.row, c);
                hTiles.add(tile);
                hWordKey += tile.row + ":" + tile.col + ":";
                hWordScore += tile.stackHeight;
                hWord += tile.letter;
                if(tile.letter.equalsIgnoreCase("Qu") || tile.letter.equalsIgnoreCase("Q"))
                    hWordHasQu = true;
                c += 1;
                if(c == mCols) break;
            }
            // Min length check
            if ((vTiles.size() == 1) && (hTiles.size() == 1)){
                title = LanguageManager.getSingleton().getLocalizedString(R.string.alert);
                message = LanguageManager.getSingleton().getLocalizedString(R.string.words_minimum_length);
                return;
            }
            // Quint check: a word made only of single-height tiles scores double
            if (vTiles.size() == vWordScore) {
                vWordScore = vWordScore * 2;
                if (vWordHasQu) vWordScore = vWordScore + 2;
            }
            if (hTiles.size() == hWordScore) {
                hWordScore = hWordScore * 2;
                if (hWordHasQu) hWordScore = hWordScore + 2;
            }
            // Only runs of two or more tiles become words. Each entry holds the tile list, the
            // word string and the score, in that order, and later code reads them by index 0, 1
            // and 2.
            if (vTiles.size() > 1) {
                ArrayList vArrayListValue = new ArrayList();
                vArrayListValue.add(vTiles);
                vArrayListValue.add(vWord);
                vArrayListValue.add(new Integer(vWordScore));
                wordHash.put(vWordKey, vArrayListValue);
            }
            if (hTiles.size() > 1) {
                ArrayList hArrayListValue = new ArrayList();

                hArrayListValue.add(hTiles);
                hArrayListValue.add(hWord);
                hArrayListValue.add(new Integer(hWordScore));
                wordHash.put(hWordKey, hArrayListValue);
            }
        }

        // Every word must connect to a tile already on the board.

        ArrayList valuesArrayList = new ArrayList(wordHash.values());

        // The connection and covering rules are skipped on the first play, which needs only the
        // centre cell.
        if(!isFirstPlay) {
            // i is reused from the gap check; from here on it is only a loop counter.
            for (i = 0; i < valuesArrayList.size(); i++) {
                ArrayList arrayListValue = (ArrayList) valuesArrayList.get(i);
                ArrayList wv = (ArrayList) arrayListValue.get(0);
                boolean connected = false;
                for (int j = 0; j < wv.size(); j++) {
                    Tile tile = (Tile) wv.get(j);
                    ArrayList adjacentTiles = getAdjacentTiles(tile.row, tile.col);
                    for (int k = 0; k < adjacentTiles.size(); k++) {
                        // One neighbour that isn't a tray tile is enough; setting k and j to their
                        // sizes ends both inner loops at once. A single unconnected word rejects
                        // the whole play.
                        if (!((Tile) adjacentTiles.get(k)).trayMember) {
                            connected = true;
                            k = adjacentTiles.size();
                            j = wv.size();
                        }
                    }
                }
                if (!connected) {
                    title = LanguageManager.getSingleton().getLocalizedString(R.string.alert);
                    message = LanguageManager.getSingleton().getLocalizedString(R.string.words_use_existing_tile);
                    return;
                }
            }

            // Handle existing word covered cases
            if (isExistingWordCovered(wordHash)) {
                title = LanguageManager.getSingleton().getLocalizedString(R.string.alert);
                message = LanguageManager.getSingleton().getLocalizedString(R.string.cant_cover_existing_word);
                return;
            }
        }

        //rebuild words array-list
        words.clear();

        // words is rebuilt from the hash, so each word appears once, in the hash's iteration
        // order.
        for(i = 0; i < valuesArrayList.size(); i++){
            ArrayList arrayListValue = (ArrayList) valuesArrayList.get(i);
            String wordString = (String)arrayListValue.get(1);
            words.add(wordString);
        }

        ArrayList<HashMap<String, String>> wordsArray = gm.wordList.checkWords(words, gm.getCurrentGameLanguage());

        ArrayList invalidWordsArray = new ArrayList();
        // playedPlural survives only if every checked word is flagged as plural and the play is
        // one unstacked S tile that ends every formed word, with no word having S as its
        // second-to-last letter.
        boolean playedPlural = true;

        // Each result's "valid" and "plural" values are read as strings, with "0" meaning false.
        for(i = 0; i < wordsArray.size(); i++){
            if(wordsArray.get(i).get("valid").equals("0"))
                invalidWordsArray.add(wordsArray.get(i).get("word"));
            if(wordsArray.get(i).get("plural").equals("0"))
                playedPlural = false;
        }
        if(playedPlural){
            // check trayTiles for word list
            ArrayList tiles = getTrayTiles();
            // only a single unstacked S tile counts as forming a plural
            if (tiles.size() == 1 && ((Tile) tiles.get(0)).letter.equalsIgnoreCase("S") && ((Tile) tiles.get(0)).stackHeight == 1) {
                // just one tile and it is an S
                // check each of the valuesArrayList arrays to see if they have an S at the end
                for(i = 0; i < valuesArrayList.size(); i++){
                    ArrayList arrayListValue = (ArrayList) valuesArrayList.get(i);
                    ArrayList wordTilesSet = (ArrayList)arrayListValue.get(0);
                    Tile tile = (Tile)wordTilesSet.get(wordTilesSet.size() - 1);
                    if(!(tile.trayMember && tile.letter.equalsIgnoreCase("S"))){
                        playedPlural = false;
                    }
                }
                // a checked word with an S before its last letter is not counted as a plural
                for(i = 0; i < wordsArray.size(); i++){
                    String word = wordsArray.get(i).get("word");
                    String secondToLastLetter = word.substring(word.length() - 2, word.length() - 1);
                    if(secondToLastLetter.equalsIgnoreCase("S"))
                        playedPlural = false;
                }
            } else {
                playedPlural = false;
            }
        }

        // A rejected plural still gets its would-be score, but status stays false, so the caller
        // sees a failed play.
        if (playedPlural){
            score = 0;
            for(i = 0; i < valuesArrayList.size(); i++){
                ArrayList arrayListValue = (ArrayList) valuesArrayList.get(i);
                score += (Integer)arrayListValue.get(2);
            }
            // The 20-point bonus applies only when exactly seven tray tiles were placed.
            if (trayTiles.size() == 7) {
                score = score + 20;
            }
            title = LanguageManager.getSingleton().getLocalizedString(R.string.alert);
            message = LanguageManager.getSingleton().getLocalizedString(R.string.cannot_form_plural);
            return;
        }

        // Invalid words still sum their scores into score while status stays false; the title
        // switches to the singular string when only one word is bad.
        if (invalidWordsArray.size() > 0) {
            score = 0;
            boolean forceGlow = testingWordGlow;
            // glowWords is posted so it runs after scoreRound returns. Here firstGlow is true, so
            // the flashes are staggered 600 ms apart; a valid play below flashes all its words
            // together.
            post(() -> {
                glowWords(wordHash, true, forceGlow);
            });

            String invalidWordsString = LanguageManager.getSingleton().getLocalizedString(R.string.invalid_words);

            if (invalidWordsArray.size() == 1) {
                invalidWordsString = LanguageManager.getSingleton().getLocalizedString(R.string.invalid_word);
            }
            String wordsList = "";
            for (String s : (ArrayList<String>)invalidWordsArray) {
                wordsList += s + " ";
            }

            title = invalidWordsString;
            message = wordsList.toUpperCase();
            for(i = 0; i < valuesArrayList.size(); i++){
                ArrayList arrayListValue = (ArrayList) valuesArrayList.get(i);
                score += (Integer)arrayListValue.get(2);
            }
            if (trayTiles.size() == 7) {
                score = score + 20;
            }
        } else {
            // An accepted play: message lists the words and then the total, and lastWordsPlayed
            // records each word with its own score.
            status = true;
            title = LanguageManager.getSingleton().getLocalizedString(R.string.you_played);
            message = "";
            words.clear();
            score = 0;
            for(i = 0; i < valuesArrayList.size(); i++){
                ArrayList arrayListValue = (ArrayList) valuesArrayList.get(i);
                String wordString = (String)arrayListValue.get(1);
                words.add(wordString);
                message += wordString + " ";
                score += (Integer)arrayListValue.get(2);
                lastWordsPlayed += wordString + ":" + arrayListValue.get(2) + " ";
            }
            lastWordsPlayed = lastWordsPlayed.trim();

            if (trayTiles.size() == 7) {
                score = score + 20;
            }
            message += "\n\nFor " + score + " Points";
            if (trayTiles.size() == 7) message += "\n\n20 bonus points for using all 7 tiles!";
            boolean forceGlow = testingWordGlow;
            post(() -> {
                    glowWords(wordHash, false, forceGlow);
            });
        }
    }

    // This method takes a hash of words (each keyed by a string of "row0:col0:row1:col1:", valued by the
    // word's tiles, a string (word) and an integer (score)) and returns true if there is any existing word covered.
    public boolean isExistingWordCovered(HashMap<String, ArrayList> wordHash){
        // Each word's tiles are walked as alternating segments: skip forward to the next stacked
        // tray tile, then count consecutive stacked tray tiles up to an unstacked tray tile. A
        // segment flags coverage when it has more than one stacked tray tile and no existing board
        // tile has been seen since the last unstacked tray tile. Three tray tiles stacked at
        // height 2 along a whole word are flagged; stacked, existing, stacked is not.
        boolean existingWordCovered = false;

        ArrayList valuesArrayList = new ArrayList(wordHash.values());

        for (ArrayList arrayListValue : (ArrayList<ArrayList>) valuesArrayList) {

            boolean existingTileInRun = false;
            int j = 0;
            int trayTilesInRow = 0;
            ArrayList wv = (ArrayList)arrayListValue.get(0);
            while (j != wv.size()) {
                existingTileInRun = false;

                // advance to the next stacked tray tile
                for (; j < wv.size(); j++) {
                    Tile tile1 = (Tile) wv.get(j);
                    if (!tile1.trayMember)
                        existingTileInRun = true;
                    if ((tile1.trayMember) && (tile1.stackHeight == 1))
                        existingTileInRun = false;
                    if ((tile1.trayMember) && (tile1.stackHeight > 1))
                        break;
                }
                if (j == wv.size())
                    existingTileInRun = true;
                trayTilesInRow = 0;

                // count the stacked tray tiles up to the next unstacked tray tile
                for (; j < wv.size(); j++) {
                    Tile tile1 = (Tile) wv.get(j);
                    if (!tile1.trayMember)
                        existingTileInRun = true;
                    if ((tile1.trayMember) && (tile1.stackHeight > 1))
                        trayTilesInRow++;
                    // The loop stops on the unstacked tray tile without consuming it, so the next
                    // outer pass starts from that tile and resets existingTileInRun; the outer
                    // loop ends once j reaches the list's size.
                    if ((tile1.stackHeight == 1) && (tile1.trayMember))
                        break;
                }
                if ((!existingTileInRun) && (trayTilesInRow > 1))
                    existingWordCovered = true;
            }
        }
        return existingWordCovered;
    }

    /**
     * Cancelling triggers each set's onAnimationCancel in glowWords, which clears that word's tile
     * backgrounds; tiles with no stored set are skipped.
     */
    public void cancelGlowWords(){
        ArrayList<Tile> boardTiles = getBoardTiles();
        for(int i = 0; i < boardTiles.size(); i++){
            Tile tile = boardTiles.get(i);
            if(tile.glowAnimSet != null) tile.glowAnimSet.cancel();
        }
    }

    // This takes a Hash of words arraylists and flashes their background based on whether they are
    // words in the dictionary.
    public void glowWords(HashMap<String, ArrayList> wordHash, boolean firstGlow, boolean forceGlow){
        // The tricky part here is that the hash is keyed by a string of tile positions, not words.

        if (!(forceGlow || gm.rc.hasWordGlow())) return;
        // Unless forceGlow is set, both the hasWordGlow and allowWordGlow checks must pass.
        if (!(gm.allowWordGlow() || forceGlow)) return;

        // Alpha values of 127 and 100 keep both the red and green tints semi-transparent.
        int invalidRedColor = Color.argb(127, 251, 36, 51);
        int validGreenColor = Color.argb(100, 50, 255, 28);

        // With firstGlow, each word starts 600 ms after the previous one, ordered by its index in
        // the hash; otherwise all words start at once.
        int millisecondsBetweenWords = 0;

        if (firstGlow)
            millisecondsBetweenWords = 600;

        ArrayList valuesArrayList = new ArrayList(wordHash.values());
        // since it's a hash of arraylists, valuesArrayList is an arraylist of arraylists!
        for(int i = 0; i < valuesArrayList.size(); i++){
            // and arraylistValue is an arraylist - of tiles, word (of tiles), score of word
            ArrayList arrayListValue = (ArrayList)valuesArrayList.get(i);
            ArrayList wordArrayList = (ArrayList)arrayListValue.get(0);
            String wordString = (String)arrayListValue.get(1);
            int wordColor = 0;
            // Validity is judged again here with isWordInTrie, using 2 as given, separately from
            // the checkWords result in scoreRound.
            if(gm.wordList.isWordInTrie(wordString, 2, gm.getCurrentGameLanguage())) {
                wordColor = validGreenColor;
            } else {
                wordColor = invalidRedColor;
            }
            final int color = wordColor;
            if(gm.animationsEnabled()) {
                // The highlight animates over 100 ms from 0, which is fully transparent, to the
                // word colour; ArgbEvaluator blends each channel separately, so the colour fades
                // smoothly instead of passing through unrelated integer values.
                ValueAnimator highlightAnim = ValueAnimator.ofInt(0, color);
                highlightAnim.setDuration(100);
                highlightAnim.setEvaluator(new ArgbEvaluator());
                highlightAnim.setStartDelay(i * millisecondsBetweenWords);
                highlightAnim.addUpdateListener(animation -> {
                    int highlightColor = (Integer)(animation.getAnimatedValue());
                    for(Tile tile : (ArrayList<Tile>)wordArrayList){
                        tile.setBackgroundColor(highlightColor);
                    }
                });

                ValueAnimator fadeOutAnim = ValueAnimator.ofInt(color, 0);
                fadeOutAnim.setDuration(500);
                fadeOutAnim.setEvaluator(new ArgbEvaluator());
                fadeOutAnim.addUpdateListener(animation -> {
                    int highlightColor = (Integer)(animation.getAnimatedValue());
                    for(Tile tile : (ArrayList<Tile>)wordArrayList){
                        tile.setBackgroundColor(highlightColor);
                    }
                });

                final AnimatorSet highlightFadeOutSet = new AnimatorSet();
                // play().before() starts the 500 ms fade-out only after the highlight finishes.
                highlightFadeOutSet.play(highlightAnim).before(fadeOutAnim);
                highlightFadeOutSet.addListener(new Animator.AnimatorListener() {
                    // Clears the highlight on the word's tiles if the glow is cancelled.
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        for(Tile tile : (ArrayList<Tile>)wordArrayList){
                            tile.setBackgroundColor(0);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // keep the set on the word's first tile so cancelGlowWords() can cancel it
                if(wordArrayList.size() > 0) {
                    Tile tile = (Tile) wordArrayList.get(0);
                    // Only the first tile holds the set, and a later word that starts on the same
                    // tile replaces it, so cancelGlowWords reaches only the set stored last.
                    tile.glowAnimSet = highlightFadeOutSet;
                }
                highlightFadeOutSet.start();
            } else {
                // Without animations, each tile shows the glow through showGlow, using the same
                // per-word delay.
                for(int j = 0; j < wordArrayList.size(); j++){
                    Tile tile = (Tile)wordArrayList.get(j);
                    tile.showGlow(color, i * millisecondsBetweenWords);
                }
            }
        }
    }
}
