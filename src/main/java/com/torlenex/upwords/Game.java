/*
 * Holds the full state of one word game: board text, tile bucket, players, turn index, flags and
 * word history. A game starts with initGameWithNumPlayers, which fills the bucket, creates players
 * and deals their trays, or is rebuilt from a string map through importDataMap. bundleDataToMap
 * writes the same state back to that map. Turn helpers move currentPlayer around the players list
 * with wrap-around. isGameOver and validateGame read the shared bucket, board and trays to decide
 * when play ends and whether every tile is still accounted for.
 */
package com.torlenex.upwords;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class Game {
    public Context context = null;

    /**
     * Board as text with one placed tile per line; getNumTilesPlayed counts these lines and
     * validateGame reads tile letters from the fifth character onward.
     */
    public String tileBoard = "";
    public TileBucket tileBucket = new TileBucket();
    public String gameID = UUID.randomUUID().toString();
    public String lastPlayerAction = "";
    public String lastWordsPlayed = "";
    public String lastWordsPlayedExtra = "";
    /**
     * validateGame reads its reference tile sets from tileBucket, not from this field, vowels or
     * es_letters.
     */
    public String letters = "J Qu V X Z K K W W Y Y B B B F F F G G G H H H P P P C C C C D D D D D L L L L L M M M M M N N N N N R R R R R T T T T T U U U U U S S S S S S A A A A A A A I I I I I I I O O O O O O O E E E E E E E E";
    public String vowels = "A E I O U";
    public String es_letters = "A A A A A A A A A B B B B B C C C C C Ch D D D D E E E E E E E F F F F G G G H H I I I I I I I J J K L L L Ll M M M N N N Ñ O O O O O O O O O P P P Qu R R R Rr S S S S T T T T U U U U U U U V V V W X Y Z";
    /**
     * Takes the language active when the object is built; initGameWithNumPlayers and importDataMap
     * replace it.
     */
    public String language = LanguageManager.getSingleton().currentLanguage();
    public int moveID = 1;
    public int passTurnCount = 0;
    public int lastPointsRecieved = 0;
    public ArrayList<Player> players = new ArrayList<Player>();
    /**
     * Index into players of whoever is to move; the turn helpers keep it within 0 to
     * players.size() - 1.
     */
    public int currentPlayer = 0;
    public int tilesPlayed = 0;
    public boolean recipientAccepted = false;
    public boolean gameFinished = false;
    public boolean opponentBlocked = false;
    public boolean online = true;
    public boolean botMatch = false;
    public boolean hintUsed = false;  //flag to check to see if hint feature has been used once in this game
    public boolean rankUsed = false;
    public boolean rankedMatch = true;
    public boolean onlineYourTurn = false;
    public boolean sevenTileBonus = false;
    public boolean chatWaiting = false;
    public boolean rewindUsed = false;
    public String lastPreDrawTray = "";
    public String lastMoveBoardString = "";  //used for rewinding
    public boolean lastBestPlayRevealed = false;  //to check if last best play has been revealed
    public boolean trialUpgrade = false;
    public boolean computerChallenge = false;


    /**
     * Each entry is one string-keyed map; gameHistory entries use the keys word, score and you, as
     * written by addHistoryWord.
     */
    public ArrayList<HashMap<String, String>> replayScript = new ArrayList<HashMap<String, String>>();  // replay data from other player
    public ArrayList<HashMap<String, String>> gameHistory = new ArrayList<HashMap<String, String>>();  // word history

    public GlobalMonkey gm;

    public Game(Context aContext) {
        context = aContext;
        gm = GlobalMonkey.getSingleton();

    }


    //inializer to set up board for first play
    public void initGameWithNumPlayers(int numPlayers, String lang) {
        // Clears the board text, but gameHistory, flags and scores are left as they were.
        tileBoard = "";


        language = lang;

        // The bucket is refilled before players are created so the deal at the end has tiles to
        // draw from.
        tileBucket.initBucket(lang);

        players.clear();
        //add desired number of players to game.
        for (int x = 0; x < numPlayers; x++) {
            Player newPlayer = new Player();
            // The name is built from the index followed by a literal 1, so index 0 gives
            // "Player01" and index 1 gives "Player11".
            newPlayer.name = "Player" + x + "1";
            players.add(newPlayer);
        }

        gameID = UUID.randomUUID().toString();

        //randomly flag about 5% of games for a trial upgrade
        if (Math.random() <= 0.05) trialUpgrade = true;
        else trialUpgrade = false;

        drawTilesForAllPlayers();
    }


    //method to draw tiles for provided player
    public void drawTilesForPlayer(Player aPlayer) {
        // Only null slots are filled, so tiles already in the tray stay in place and the tray
        // never grows beyond its existing size.
        for (int x = 0; x < aPlayer.tileTray.size(); x++) {
            if (aPlayer.tileTray.get(x) == null) {
                Tile nextTile = tileBucket.getNextTile();
                if (nextTile != null) {
                    aPlayer.tileTray.set(x, nextTile);
                } else {
                    // When the bucket is empty the slot stays null and the message is printed once
                    // for each empty slot.
                    gm.print("No more Tiles!");
                }
            }
        }
    }

    //helper method to draw tiles for current player
    public void drawTilesForCurrentPlayer() {
        drawTilesForPlayer(getPlayer(currentPlayer));
    }


    //fill the empty tray slots of every player
    public void drawTilesForAllPlayers() {
        for (Player player : players) {
            drawTilesForPlayer(player);
        }
    }

    //helper method to set random play at first
    public void randomizeCurrentPlayer() {
        // nextInt(2) returns only 0 or 1, so with more than two players the later ones are never
        // chosen to start.
        currentPlayer = new Random().nextInt(2);
    }

    //helper method to get current player
    public Player getCurrentPlayer() {
        return getPlayer(currentPlayer);
    }


    public Player getPlayer(int index) {
        // Indices at or past the end give null rather than an exception; a negative index still
        // reaches players.get and throws.
        if (players.size() > index) {
            return players.get(index);
        } else return null;
    }

    public Player getNextPlayer() {
        int nextIndex = currentPlayer + 1;
        // Wraps past the last player, e.g. with two players and currentPlayer 1 the next player is
        // index 0.
        if (nextIndex > players.size() - 1) {
            nextIndex = 0;
        }

        return players.get(nextIndex);
    }

    public Player getPreviousPlayer() {

        int previousIndex = currentPlayer - 1;
        // Wraps before the first player, e.g. with currentPlayer 0 and three players the previous
        // player is index 2.
        if (previousIndex < 0) {
            previousIndex = players.size() - 1;
        }
        return players.get(previousIndex);
    }

    public void nextPlayer() {
        //move to next player
        currentPlayer += 1;

        //check if we are over player limit
        if (currentPlayer > players.size() - 1) {
            currentPlayer = 0;
        }
    }

    public int getNumPlayers() {
        return players.size();
    }

    public boolean isCurrentPlayerHuman() {
        return !getCurrentPlayer().computerPlayer;
    }

    public boolean isNextPlayerHuman() {
        return !getNextPlayer().computerPlayer;
    }

    public boolean isPrevPlayerHuman() {
        return !getPreviousPlayer().computerPlayer;
    }

    public int numComputerPlayers() {
        int numComps = 0;

        for (Player player : players) {
            if (player.computerPlayer) numComps += 1;
        }

        return numComps;
    }

    public int numHumanPlayers() {
        int numHumans = 0;

        for (Player player : players) {
            if (!player.computerPlayer) numHumans += 1;
        }

        return numHumans;
    }

    public boolean isGameOver() {
        if (gameFinished) {
            return true;
        }

        // The game ends on an emptied tray only once the bucket has no tiles left to refill it.
        if (tileBucket.tiles.size() == 0) {
            for (Player player : players) {
                if (player.numTilesLeft() == 0) {
                    return true;
                }
            }
        }
        for (Player player : players) {
            if (player.resigned) {
                return true;
            }
        }
        // Ends when the pass count exceeds the number of players, e.g. with two players a count of
        // 3.
        if (passTurnCount > players.size()) return true;

        return false;
    }

    public int getNumTilesPlayed() {
        if (!tileBoard.trim().equals("")) {
            // Also stores the count in tilesPlayed, so calling this keeps that field in step with
            // the board text.
            tilesPlayed = gm.split(tileBoard.trim(), "\n").size();
        } else tilesPlayed = 0;
        return tilesPlayed;
    }


    public void addHistoryWord() {
        HashMap<String, String> hash = new HashMap<String, String>();
        // When an action was recorded but no words were played, the entry is marked with a leading
        // star, e.g. action "X" is stored as "*X".
        if (!lastPlayerAction.trim().isEmpty() && lastWordsPlayed.trim().isEmpty()) {
            hash.put("word", "*" + lastPlayerAction);
        } else hash.put("word", lastWordsPlayed);

        hash.put("score", "" + lastPointsRecieved);
        // Records whether player index 0 was current, stored as the text "True" or "False".
        hash.put("you", (currentPlayer == 0 ? "True" : "False"));

        gameHistory.add(hash);

    }

    public String historyToString() {
        String data = "";
        for (HashMap<String, String> hash : gameHistory) {
            // Each entry becomes "!word:score:you", e.g. word CAT, score 12 and player 0 give
            // "!CAT:12:True".
            data += "!" + hash.get("word") + ":" + hash.get("score") + ":" + hash.get("you");
        }

        return data;
    }

    public void stringToHistory(String data) {
        gameHistory.clear();

        // Text with no colon at all yields an empty history. Splitting on "!" leaves an empty
        // first piece, which the blank check skips.
        if (data.contains(":")) {
            for (String hash_data : data.split("!")) {
                if (!hash_data.trim().equalsIgnoreCase("")) {
                    String[] values = hash_data.split(":");

                    // A piece with fewer than three colon-separated fields is dropped. A word
                    // containing ":" shifts its fields, so score and you would read the wrong
                    // parts.
                    if (values.length >= 3) {
                        HashMap<String, String> hash = new HashMap<String, String>();
                        hash.put("word", values[0]);
                        hash.put("score", values[1]);
                        hash.put("you", values[2]);

                        gameHistory.add(hash);
                    }
                }
            }
        }
    }


    //method to convert game object to a dictionary
    public Map<String, String> bundleDataToMap() {
        Map<String, String> tileDataMap = new HashMap<String, String>();

        tileDataMap.put("tileBoard", tileBoard);
        tileDataMap.put("tileBucket", this.tileBucket.exportTileSting());
        tileDataMap.put("gameID", this.gameID);
        tileDataMap.put("lastPlayerAction", lastPlayerAction);
        tileDataMap.put("lastWordsPlayed", lastWordsPlayed);
        tileDataMap.put("lastWordsPlayedExtra", lastWordsPlayedExtra);
        tileDataMap.put("language", language);
        tileDataMap.put("moveID", String.valueOf(moveID));
        tileDataMap.put("passTurnCount", String.valueOf(passTurnCount));
        tileDataMap.put("lastPointsRecieved", String.valueOf(lastPointsRecieved));
        tileDataMap.put("currentPlayer", String.valueOf(currentPlayer));
        tileDataMap.put("recipientAccepted", String.valueOf(recipientAccepted));
        tileDataMap.put("gameFinished", String.valueOf(gameFinished));
        tileDataMap.put("botMatch", String.valueOf(botMatch));
        tileDataMap.put("online", String.valueOf(online));
        tileDataMap.put("numPlayers", String.valueOf(players.size()));
        tileDataMap.put("hintUsed", String.valueOf(hintUsed));
        tileDataMap.put("rewindUsed", String.valueOf(rewindUsed));
        tileDataMap.put("rankUsed", String.valueOf(rankUsed));
        tileDataMap.put("lastPreDrawTray", (lastPreDrawTray == null) ? "" : lastPreDrawTray);
        tileDataMap.put("lastMoveBoardString", (lastMoveBoardString == null) ? "" : lastMoveBoardString);
        tileDataMap.put("lastBestPlayRevealed", String.valueOf(lastBestPlayRevealed));
        tileDataMap.put("trialUpgrade", String.valueOf(trialUpgrade));
        tileDataMap.put("rankedMatch", String.valueOf(rankedMatch));
        // Recomputed from the board text here rather than read from tilesPlayed, so the stored
        // count matches the board.
        tileDataMap.put("tilesPlayed", String.valueOf(getNumTilesPlayed()));
        tileDataMap.put("gameHistory", String.valueOf(historyToString()));

        int playerNum = 0;
        for (Player player : players) {

            if (player.computerPlayer) {
                // These keys carry no player prefix, so when several computer players match a
                // nickname the last one written remains; importDataMap does not read them back.
                for (HashMap<String, String> hash : gm.computerOpponents) {
                    if (hash.get("nick").equalsIgnoreCase(player.name)) {
                        tileDataMap.put("image", hash.get("image"));
                        tileDataMap.put("nick", hash.get("nick"));
                    }
                }
            }

            tileDataMap.put("player" + playerNum + "_name", String.valueOf(player.name));
            tileDataMap.put("player" + playerNum + "_tileTray", String.valueOf(player.exportTileString()));
            tileDataMap.put("player" + playerNum + "_computerLevel", String.valueOf(player.computerLevel));
            tileDataMap.put("player" + playerNum + "_computerSkill", String.valueOf(player.computerSkill));
            tileDataMap.put("player" + playerNum + "_computerPlayer", String.valueOf(player.computerPlayer));
            tileDataMap.put("player" + playerNum + "_resigned", String.valueOf(player.resigned));

            tileDataMap.put("player" + playerNum + "_score", String.valueOf(player.score));
            playerNum += 1;
        }


        return tileDataMap;
    }


    //used when initializing with dictionary
    public void importDataMap(Map<String, String> tileDataMap) {

        // An empty map changes nothing and numPlayers below becomes 0, so no players are added.
        if (tileDataMap.size() > 0) {
            this.tileBoard = tileDataMap.get("tileBoard");
            // Each value comes straight from the map; absent text keys set these fields to null.
            this.tileBucket.importTileString(tileDataMap.get("tileBucket"));
            this.gameID = tileDataMap.get("gameID");
            this.lastPlayerAction = tileDataMap.get("lastPlayerAction");
            this.lastWordsPlayed = tileDataMap.get("lastWordsPlayed");
            this.lastWordsPlayedExtra = tileDataMap.get("lastWordsPlayedExtra");

            if (tileDataMap.get("language") != null) this.language = tileDataMap.get("language");
            else this.language = "en";

            // Integer.parseInt throws NumberFormatException on a missing or non-numeric value, so
            // these keys must be present, unlike the boolean keys below, where
            // Boolean.parseBoolean turns a missing value into false.
            this.moveID = Integer.parseInt(tileDataMap.get("moveID"));
            this.passTurnCount = Integer.parseInt(tileDataMap.get("passTurnCount"));
            this.lastPointsRecieved = Integer.parseInt(tileDataMap.get("lastPointsRecieved"));
            this.currentPlayer = Integer.parseInt(tileDataMap.get("currentPlayer"));
            this.recipientAccepted = Boolean.parseBoolean(tileDataMap.get("recipientAccepted"));
            this.gameFinished = Boolean.parseBoolean(tileDataMap.get("gameFinished"));
            this.botMatch = Boolean.parseBoolean(tileDataMap.get("botMatch"));
            this.online = Boolean.parseBoolean(tileDataMap.get("online"));
            this.hintUsed = Boolean.parseBoolean(tileDataMap.get("hintUsed"));
            this.rewindUsed = Boolean.parseBoolean(tileDataMap.get("rewindUsed"));
            this.rankUsed = Boolean.parseBoolean(tileDataMap.get("rankUsed"));
            this.lastPreDrawTray = (tileDataMap.get("lastPreDrawTray") == null) ? "" : tileDataMap.get("lastPreDrawTray");
            this.lastMoveBoardString = (tileDataMap.get("lastMoveBoardString") == null) ? "" : tileDataMap.get("lastMoveBoardString");
            this.lastBestPlayRevealed = (tileDataMap.get("lastBestPlayRevealed") != null && Boolean.parseBoolean(tileDataMap.get("lastBestPlayRevealed")));
            this.trialUpgrade = Boolean.parseBoolean(tileDataMap.get("trialUpgrade"));
            this.rankedMatch = Boolean.parseBoolean(tileDataMap.get("rankedMatch"));

            //restore the word history if present
            if (tileDataMap.get("gameHistory") != null) {
                this.stringToHistory(tileDataMap.get("gameHistory"));
            }
            //recount the tiles on the board
            this.getNumTilesPlayed();

        }


        // Players are appended to the existing list, so callers wanting only the imported players
        // start from an empty players list.
        int numPlayers = (tileDataMap.size() > 0) ? Integer.parseInt(tileDataMap.get("numPlayers")) : 0;

        for (int x = 0; x < numPlayers; x++) {
            Player player = new Player();


            player.name = tileDataMap.get("player" + x + "_name");
            player.importTileString(tileDataMap.get("player" + x + "_tileTray"));
            player.computerLevel = Integer.parseInt(tileDataMap.get("player" + x + "_computerLevel"));
            // computerSkill is optional; when absent the Player keeps its own default.
            if (tileDataMap.get("player" + x + "_computerSkill") != null)
                player.computerSkill = Float.parseFloat(tileDataMap.get("player" + x + "_computerSkill"));
            player.score = Integer.parseInt(tileDataMap.get("player" + x + "_score"));
            player.computerPlayer = Boolean.parseBoolean(tileDataMap.get("player" + x + "_computerPlayer"));
            player.resigned = Boolean.parseBoolean(tileDataMap.get("player" + x + "_resigned"));
            players.add(player);
        }
    }

    /*
    Collects every tile in the bucket, on the board and in the trays and checks that,
    sorted, they match the original tile set (standard or Spanish).
    returns false if they match neither
     */
    public boolean validateGame() {
        // A finished game is reported valid without counting tiles.
        if (gameFinished) return true;

        String letterStr = tileBucket.letters.toUpperCase().trim();
        if (language.equalsIgnoreCase("es")) {
            // Spanish games use the es_letters_v2 set as the main reference. The es_letters set
            // below is always built as a second reference, and a match with either one passes.
            letterStr = tileBucket.es_letters_v2.toUpperCase().trim();
        }

        String letterStrEs = tileBucket.es_letters.toUpperCase().trim();


        ArrayList<String> origList = new ArrayList<String>(gm.split(letterStr, " "));
        ArrayList<String> origCopy = new ArrayList<String>(origList);
        Collections.sort(origCopy, String.CASE_INSENSITIVE_ORDER);
        ArrayList<String> origListEs = new ArrayList<String>(gm.split(letterStrEs, " "));
        ArrayList<String> origCopyEs = new ArrayList<String>(origListEs);
        Collections.sort(origCopyEs, String.CASE_INSENSITIVE_ORDER);

        //make one huge string of all the tiles active in the game
        String allTiles = tileBucket.exportTileSting().toUpperCase() + " ";

        //add the letters on the board:
        for (String row : gm.split(tileBoard, "\n")) {
            // Rows shorter than five characters carry no letters; longer rows contribute
            // everything from index 4 onward.
            if (row.length() < 5) continue;
            allTiles += row.substring(4, row.length()).toUpperCase() + " ";
        }

        for (Player player : players) {
            // A tray whose export is a single space holds no tiles and is skipped.
            if (player.exportTileString().toUpperCase().equals(" ")) continue;
            allTiles += player.exportTileString().toUpperCase() + " ";
        }

        //trim white space and split by whitespace
        allTiles = allTiles.trim();
        // Splitting on runs of whitespace stops the extra separators added above from producing
        // empty entries.
        ArrayList<String> finalList = new ArrayList<String>(gm.split(allTiles, "\\s+"));

        ArrayList<String> compareList = new ArrayList<String>(finalList);
        Collections.sort(compareList, String.CASE_INSENSITIVE_ORDER);

        // Only the main reference length is checked, so the Spanish comparison below assumes the
        // same count.
        if (compareList.size() != origList.size()) return false;

        if (compareList.size() != origCopy.size()) return false;

        boolean mismaches = false;
        // Both lists are uppercased and sorted the same way, so equal multisets of tiles give
        // equal elements at each index, e.g. bucket A plus tray B against reference B A both sort
        // to A B.
        for (int x = 0; x < compareList.size(); x++) {
            if (!compareList.get(x).equals(origCopy.get(x))) {
                mismaches = true;
            }
        }
        boolean esMismatches = false;
        for (int y = 0; y < compareList.size(); y++) {
            if (!compareList.get(y).equals(origCopyEs.get(y))
            ) {
                esMismatches = true;
            }
        }

        // The game fails only when the tiles differ from both reference sets.
        if (mismaches && esMismatches) return false;

        return true;
    }
}
