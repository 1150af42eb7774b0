package com.torlenex.upwords;

import java.util.ArrayList;

// -----------------------------------------------------------------------
//                          SCOREMONKEYSPOT
// -----------------------------------------------------------------------
// Class to hold an ScoreOpenSpot, to keep track of its row/col,
// its cross-check words, if it's an achor-word, and the board tiles on it
// -----------------------------------------------------------------------
public class ScoreMonkeySpot {
    int row, col; // row/col of spot in play grid
    ArrayList<String> horzCrossCheck = new ArrayList<>(); // horzontal cross-check letters
    ArrayList<String> vertCrossCheck = new ArrayList<>(); // vertical cross-check letters
    boolean anchorSpot; // true if I have cross-check tiles around me
    ArrayList<Tile> tiles = new ArrayList<>();  // tile 0 is on bottom, tile N is on top
    public GlobalMonkey gm = GlobalMonkey.getSingleton();

    /**
     * Cross-check lists are replaced with copies, so later edits never touch the base's lists.
     * tiles keeps the non-null, non-tray tiles in the order getAllTiles returns them, bottom
     * first.
     */
    public void initSpotWithBase(TileBase theBase) {
        horzCrossCheck.clear();
        vertCrossCheck.clear();
        tiles.clear();
        row = theBase.mRow;
        col = theBase.mCol;
        
        // adding to a copy so we don't mess with the original
        horzCrossCheck = new ArrayList<>(theBase.horzCrossCheck);
        vertCrossCheck = new ArrayList<>(theBase.vertCrossCheck);
        
        // add all the tiles
        ArrayList<Tile> allTiles = theBase.getAllTiles();
        for (Tile tile : allTiles) {
        	if (tile != null && !tile.trayMember)
        		tiles.add(tile);
        }
    }

    // getTopTile() - top most tile, or null
    public Tile getTopTile() {
        // Returns null for an empty spot.
        if (tiles.size() > 0)
            return tiles.get(tiles.size() - 1);
        else
            return null;
    }

    // getNumTiles()
    public int getNumTiles() {
        return tiles.size();
    }
}
