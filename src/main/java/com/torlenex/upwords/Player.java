/*
 * Holds one player's state: score, name, resignation flag, computer settings and a tile tray list.
 * The tray is at least seven slots long, with null marking an empty slot. It can be filled from a
 * TileTray or from a space-separated letter string. exportTileString and importTileString convert
 * between the list and the string.
 */
package com.torlenex.upwords;

import java.util.ArrayList;

public class Player {
    public int score;
    public String name;
    public ArrayList<Tile> tileTray;
    public boolean resigned;
    public boolean computerPlayer;
    public int computerLevel;
    public float computerSkill;

    public GlobalMonkey gm;

    public Player() {
        score = 0;
        name = "Player1";
        tileTray = new ArrayList<>();
        resigned = false;
        computerPlayer = false;
        computerLevel = 2;
        computerSkill = -1.0f;
        gm = GlobalMonkey.getSingleton();

        //initialize to size 7
        tileTray.clear();
        for(int i=0; i<7; i++) {
            tileTray.add(null);
        }
    }

    public float computerSkill() {
        // Any positive computerSkill overrides the level table; the constructor's -1 means use the
        // table. Example: skill -1 with level 2 returns 0.95. A level outside 0 to 3 throws an
        // index exception.
        if(computerSkill > 0.0f) {
            return computerSkill;
        } else {
            float[] s = {0.55f, 0.85f, 0.95f, 1.0f};
            return s[computerLevel];
        }
    }

    // computes number of tiles left in the players tray
    public int numTilesLeft() {
        int count=0;
        for(Tile t : this.tileTray) {
            // isInstance is false for null, so empty slots are not counted.
            if(Tile.class.isInstance(t)) {
                count++;
            }
        }
        return count;
    }

    public  void setTilesFromTray(TileTray tray) {
        tileTray.clear();

        // Tiles are read column by column, and each top tile is added even when it is null. The
        // list is not padded, so its size is exactly mCols times mRows.
        for(int col=0; col < tray.mCols; col++) {
            for(int row=0; row < tray.mRows; row++) {
                final Tile topTile = tray.getTopTile(row, col);
                tileTray.add(topTile);
            }
        }
    }

    public void rebuildTileTray() {
        // A round trip through a string drops the nulls, packs the tiles to the front, pads back
        // to seven and builds new Tile objects.
        importTileString(exportTileString());
    }

    // Clears tileTray and then creates a new tileTray based on a space separated String input
    public void importTileString(String tiles) {
        tileTray.clear();

        String tString=tiles.trim().toUpperCase();
        String parts[] = gm.split(tString, " ").toArray(new String[0]);
        for(String tile: parts) {
            if(tile.equalsIgnoreCase("")) {
                continue;
            }

            Tile t = new Tile(gm.activity, tile);
            // Both "Q" and "QU" become "Qu", so a tile string holds the same letter either way.
            if(t.letter.equals("Q") || t.letter.equals("QU")) {
                t.letter = "Qu";
            }

            tileTray.add(t);
        }

        // fill tile trays back up to size of 7
        while(tileTray.size()<7) {
            tileTray.add(null);
        }
    }

    public String exportTileString() {
        String result="";

        ArrayList<Tile> trayCopy = new ArrayList<Tile>(tileTray);
        for(Tile t: trayCopy) {
            // Empty slots are skipped and the trailing space is trimmed, so [A, null, Qu] exports
            // as "A Qu".
            if(t != null) {
                result += t.letter + " ";
            }
        }
        result = result.trim();
        return result;
    }

}
