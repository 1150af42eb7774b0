/*
 * Tests GlobalMonkey's local-game store and its token spending under Robolectric. The first test
 * saves a game and reads it back, then deletes it. It then fills the store through saved() with
 * one in-progress game and twelve finished games, each with its own saved date, so the listing
 * order and pruning can be checked against known ages. The second test adds and spends tokens
 * through the ledger, waits each time for its pending operations to drain, and then compares the
 * server's balance and the board's coin label with GlobalMonkey's count.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** GlobalMonkey's local-game store and token spending, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class GlobalMonkeyStoreTest {

    /**
     * Saves a fresh two-player game, then overwrites the "date" field in its stored JSON (seconds,
     * kept as a string) with the given value. The key must already be present, so this only works
     * after saveLocalGame has stored the game under "localGame_" plus its gameID.
     */
    private static Game saved(MainActivity a, boolean finished, long date) throws Exception {
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        Game game = new Game(a);
        game.initGameWithNumPlayers(2, "en");
        game.gameFinished = finished;
        gm.saveLocalGame(game);
        // stored games carry the time they were saved; give each its own
        String key = "localGame_" + game.gameID;
        // The stored string is parsed, its date is replaced, and the result is written back with
        // apply, which later reads of upwordsPrefs already see.
        JSONObject json = new JSONObject(gm.upwordsPrefs.getString(key, null)).put("date", String.valueOf(date));
        gm.upwordsPrefsEditor.putString(key, json.toString()).apply();
        return game;
    }

    @Test
    public void localGamesRoundTripNewestFirstAndPruneKeepsTenFinishedAndAllInProgress() throws Exception {
        MainActivity a = AppHost.start();
        GlobalMonkey gm = GlobalMonkey.getSingleton();

        Game game = new Game(a);
        game.initGameWithNumPlayers(3, "en");
        game.getPlayer(1).name = "Bea";
        game.getPlayer(2).score = 12;
        game.moveID = 4;
        gm.saveLocalGame(game);
        // Rebuilding from the stored string must keep the player count, names, scores, each tray,
        // the tile bucket and the moveID.
        Game back = gm.getlocalGame(game.gameID);
        assertEquals(3, back.getNumPlayers());
        assertEquals("Bea", back.getPlayer(1).name);
        assertEquals(12, back.getPlayer(2).score);
        assertEquals(game.getPlayer(0).exportTileString(), back.getPlayer(0).exportTileString());
        assertEquals(game.tileBucket.exportTileSting(), back.tileBucket.exportTileSting());
        assertEquals(4, back.moveID);
        gm.deleteLocalGame(game.gameID);
        // Once the game is deleted, looking it up gives null instead of a stale copy.
        assertNull(gm.getlocalGame(game.gameID));

        // Dates are in seconds. The finished games are 0, 60, …, 660 seconds old, so
        // finished.get(0) is the newest. The in-progress game is 100000 seconds old, older than
        // all of them.
        long now = System.currentTimeMillis() / 1000L;
        Game inProgress = saved(a, false, now - 100000);
        List<String> finished = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            finished.add(saved(a, true, now - 60L * i).gameID);
        }
        // There are 13 entries: the game deleted above is gone, leaving 1 in progress plus 12
        // finished. Being the oldest, the in-progress game sorts last, at index 12.
        List<HashMap<String, String>> listed = gm.getLocalGames();
        assertEquals(13, listed.size());
        assertEquals(finished.get(0), listed.get(0).get("gameID"));
        assertEquals(inProgress.gameID, listed.get(12).get("gameID"));

        // Pruning keeps the ten newest finished games (finished.get(0)..get(9)) and every
        // in-progress game, which makes 11 entries. The in-progress game moves to index 10, and it
        // is the only active one.
        gm.pruneOldLocalGames();
        listed = gm.getLocalGames();
        assertEquals(11, listed.size());
        assertEquals(finished.get(9), listed.get(9).get("gameID"));
        assertEquals(inProgress.gameID, listed.get(10).get("gameID"));
        assertEquals(1, gm.getActiveLocalGames());
    }

    @Test
    public void tokensAreSpentOnlyWhenCoveredAndTheServerBalanceFollows() throws Exception {
        MainActivity a = AppHost.start();
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        // start is the balance after any migration or welcome grant has been applied, so the sums
        // below are relative to it.
        int start = MoneySteps.settledTokens(a);

        // the ledger answers on the network's threads: each step is read once it has settled
        gm.addTokens(3);
        assertTrue(AppHost.waitFor(() -> TokenLedger.pendingOps().isEmpty() && gm.getTokens() == start + 3));
        // start + 4 is one more than the balance of start + 3, so no operation is queued and the
        // balance is unchanged. That is why this step is checked at once, without waiting.
        gm.useTokens(start + 4);
        assertTrue(TokenLedger.pendingOps().isEmpty());
        assertEquals(start + 3, gm.getTokens());
        // 2 is covered, so the balance goes from start + 3 to start + 1 once the ledger settles.
        gm.useTokens(2);
        assertTrue(AppHost.waitFor(() -> TokenLedger.pendingOps().isEmpty() && gm.getTokens() == start + 1));

        // the server holds the same balance, and the board's count shows it
        int[] server = {-1};
        // -1 marks that no reply has arrived yet; the wait below ends as soon as the callback
        // stores a balance of zero or more.
        RestMonkey.getSingleton().fetchRCBalance(new RestMonkeyListener() {
            @Override
            public void fetchRCBalanceComplete(boolean success, int balance) {
                server[0] = balance;
            }
        });
        assertTrue(AppHost.waitFor(() -> server[0] >= 0));
        assertEquals(start + 1, server[0]);
        assertEquals(start + 1, gm.getTokens());
        // Gives the main looper time to refresh the coin label before it is read.
        AppHost.idle(200);
        assertEquals(String.valueOf(start + 1), a.gameBoard.coinsLeft.getText().toString());
    }
}
