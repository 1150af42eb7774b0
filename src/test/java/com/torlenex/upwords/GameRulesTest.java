/*
 * Exercises TileBoard's scoring and stacking rules and the dealing, swapping, game-end and turn
 * rules of Game and TileBucket without playing through the UI. score loads a board from a token
 * string, scores it, and returns status, score and then either the words or the failure message.
 * This lets each rule be checked with a single string compare. One board is reused, and each case
 * imports its own layout.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules the pass-and-play jobs rest on, on the app's own board (TileBoard) and game (Game, TileBucket). */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /** Board tokens: row, column, placed this turn (1) or before (0), 0, letter. */
    private static String score(TileBoard b, String board) {
        b.importTileBoardString(board);
        b.scoreRound(false);
        // For example, "4410C 4510A 4610T" puts a new C, A and T on row 4, columns 4 to 6, giving
        // "true 6 [CAT]"; a rejected board gives false, its score and the message.
        return b.status + " " + b.score + " " + (b.status ? b.words : b.message);
    }

    @Test
    public void wordsScoreByStackHeightWithTheFirstMoveOnTheCentreAndNoWordCovered() throws Exception {
        MainActivity a = AppHost.start();
        // Scoring checks words against the trie, so it must be ready before the first case.
        assertTrue(AppHost.waitFor(() -> GlobalMonkey.getSingleton().wordList.trieReady));
        TileBoard b = a.tileBoard;
        LanguageManager lm = LanguageManager.getSingleton();

        // all on the first level: 2 a tile, Qu 2 more, all seven tiles 20 more
        assertEquals("true 6 [CAT]", score(b, "4410C 4510A 4610T"));
        assertEquals("true 8 [QuIT]", score(b, "5310Qu 5410I 5510T"));
        // Seven tiles at 2 each make 14, and using all seven adds 20: 34.
        assertEquals("true 34 [STRANGE]", score(b, "4210S 4310T 4410R 4510A 4610N 4710G 4810E"));
        // the first word must cover a centre square; single letters and unknown words don't score
        assertEquals("false 0 " + lm.getLocalizedString(R.string.first_word_center_tile), score(b, "0010C 0110A 0210T"));
        assertEquals("false 0 " + lm.getLocalizedString(R.string.words_minimum_length), score(b, "4410C"));
        // The unknown word CTA is rejected, yet its 6 points are still reported, with the word
        // itself as the message.
        assertEquals("false 6 CTA ", score(b, "4410C 4510T 4610A"));
        // stacked: each tile counts its height, no doubling
        assertEquals("true 4 [HAT]", score(b, "4400C 4500A 4600T 4410H"));
        // a new word may not lie wholly on an old one; and it must touch an old tile
        assertEquals("false 0 " + lm.getLocalizedString(R.string.cant_cover_existing_word),
                score(b, "4400C 4500A 4600T 5500T 4410D 4510O 4610G"));
        // The new AT at row 0 touches no old tile, so it is refused.
        assertEquals("false 0 " + lm.getLocalizedString(R.string.words_use_existing_tile), score(b, "4400C 4500A 4600T 0010A 0110T"));
        // no tile placed: a pass
        assertEquals("true 0 []", score(b, "4400C 4500A 4600T"));

        // stacks: at most five, never the same letter twice in a row, never on a tile placed this turn
        b.importTileBoardString("");
        // Five different letters are stacked on (0,0), each marked trayMember false; a sixth, F,
        // is refused, the count stays 5 and the top tile shows the max-height indicator.
        for (String l : "A B C D E".split(" ")) {
            Tile t = new Tile(a, l);
            t.trayMember = false;
            assertTrue(b.addTile(t, 0, 0));
        }
        assertFalse(b.addTile(new Tile(a, "F"), 0, 0));
        assertEquals(5, b.getNumTiles(0, 0));
        assertTrue(b.getTopTile(0, 0).showMaxHeightIndicator);
        // An old A sits at (1,1) and a new B at (2,2). Another A on (1,1) is refused for repeating
        // the letter, and C on (2,2) is refused for landing on a tile from this turn. C on (1,1)
        // is accepted at height 2.
        b.importTileBoardString("1100A 2210B");
        assertFalse(b.addTile(new Tile(a, "A"), 1, 1));
        assertFalse(b.addTile(new Tile(a, "C"), 2, 2));
        assertTrue(b.addTile(new Tile(a, "C"), 1, 1));
        assertEquals(2, b.getTopTile(1, 1).stackHeight);
    }

    @Test
    public void theBagDealsSevenEachAndTheGameEndsWhenBagAndATrayAreEmptyOrAllPassed() throws Exception {
        MainActivity a = AppHost.start();
        Game g = new Game(a);
        g.initGameWithNumPlayers(4, "en");
        // Four players each get 7, so 28 leave the 100-tile bag and 72 remain; the Spanish
        // two-player bag keeps 86 after dealing 14.
        assertEquals(100 - 28, g.tileBucket.getTileCount());
        for (Player p : g.players) {
            assertEquals(7, p.numTilesLeft());
        }
        assertTrue(g.validateGame());
        Game es = new Game(a);
        es.initGameWithNumPlayers(2, "es");
        assertEquals(86, es.tileBucket.getTileCount());
        assertTrue(es.validateGame());
        es.tileBucket.tiles.remove(0);
        // Removing a single tile from the bag is enough to make validateGame fail.
        assertFalse(es.validateGame());

        // played tiles are replaced from the bag
        Player p0 = g.getCurrentPlayer();
        p0.tileTray.set(1, null);
        p0.tileTray.set(4, null);
        // Two emptied tray slots are refilled from the bag: 72 − 2 = 70.
        g.drawTilesForCurrentPlayer();
        assertEquals(7, p0.numTilesLeft());
        assertEquals(70, g.tileBucket.getTileCount());
        // a swap gives another letter and keeps the count
        Tile given = p0.tileTray.get(0);
        // swapTile puts the given tile into the bag, making 71, and returns a different letter;
        // the test expects getNextTile to return that same tile afterwards.
        Tile got = g.tileBucket.swapTile(given);
        assertNotEquals(given.letter, got.letter);
        assertTrue(g.tileBucket.tiles.contains(given));
        assertEquals(71, g.tileBucket.getTileCount());
        assertEquals(got, g.tileBucket.getNextTile());

        // end of game
        assertFalse(g.isGameOver());
        g.tileBucket.clearAllTiles();
        // An empty bag alone does not end the game. Drawing then leaves player 2's empty slot
        // null, and only once all seven slots are null is the game over.
        assertFalse(g.isGameOver());
        g.getPlayer(2).tileTray.set(3, null);
        g.drawTilesForPlayer(g.getPlayer(2));
        assertNull(g.getPlayer(2).tileTray.get(3));
        assertFalse(g.isGameOver());
        for (int i = 0; i < 7; i++) {
            g.getPlayer(2).tileTray.set(i, null);
        }
        assertTrue(g.isGameOver());

        Game passes = new Game(a);
        passes.initGameWithNumPlayers(2, "en");
        // In a two-player game two passes in a row do not end it, three do, and a resignation ends
        // it too.
        passes.passTurnCount = 2;
        assertFalse(passes.isGameOver());
        passes.passTurnCount = 3;
        assertTrue(passes.isGameOver());
        passes.passTurnCount = 0;
        passes.getPlayer(1).resigned = true;
        assertTrue(passes.isGameOver());

        // turns go round
        assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(passes.currentPlayer, next(passes), next(passes)));
    }

    /**
     * Advances the turn and returns the new current player. Arrays.asList evaluates its arguments
     * left to right, so from player 0 the sequence reads 0, 1, 0.
     */
    private static int next(Game g) {
        g.nextPlayer();
        return g.currentPlayer;
    }
}
