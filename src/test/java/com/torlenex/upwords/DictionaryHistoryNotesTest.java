/*
 * Checks dictionary lookups, move history and online-game notes by driving real games. start
 * prepares a returning player and waits for the word trie. playMyMove plays one of
 * SimpleAIEngine's moves and waits until the game has moved on. hamburger, shown and close open,
 * find and dismiss fragments on the activity's fragmentStack. onlineGame builds an online game
 * between two new users through random matching. The fields a and gm are set by start and used by
 * every helper, so start, direct or through onlineGame, must run first.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The dictionary, the move history and an online game's notes. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryHistoryNotesTest {

    private MainActivity a;
    private GlobalMonkey gm;

    private void start() throws Exception {
        AppHost.returningPlayer();
        a = AppHost.start();
        gm = GlobalMonkey.getSingleton();
        // Playing and word lookup rely on the dictionary trie, so nothing continues until
        // trieReady.
        AppHost.waitFor(() -> gm.wordList.trieReady);
    }

    /** Waits for my turn in the loaded game, then plays SimpleAIEngine's best move for me (dragged, Play, OK). */
    private Game playMyMove() {
        String trial = LanguageManager.getSingleton().getLocalizedString(R.string.free_trial_title);
        // The wait holds only when AppHost.ok finds nothing under the free-trial title, a game is
        // loaded, Play is enabled, no tiles are animating and the tray holds 7. The turn must also
        // be mine: onlineYourTurn online, currentPlayer 0 locally.
        assertTrue(AppHost.until(() -> !AppHost.ok(a, trial) && a.gameBoard.game != null && a.gameBoard.playButton.isEnabled() && gm.animTiles.isEmpty()
                && a.gameBoard.tileTray.getAllTrayTiles().size() == 7 && (a.gameBoard.game.online ? a.gameBoard.game.onlineYourTurn : a.gameBoard.game.currentPlayer == 0)));
        Game g = a.gameBoard.game;
        List<GameMove> moves = SimpleAIEngine.findAllMoves(a.gameBoard.tileBoard, g.getPlayer(0), g.tileBucket.getTileCount(), g.language);
        // The last move in findAllMoves' list is the one played; AppHost.place puts its tiles on
        // the board.
        AppHost.place(a, moves.get(moves.size() - 1));
        // moveID is saved before Play so the wait that follows can count the turns that passed.
        int move = g.moveID;
        a.gameBoard.playButton.performClick();
        AppHost.idle(500);
        assertTrue(AppHost.ok(a, LanguageManager.getSingleton().getLocalizedString(R.string.submit_game_move)));
        // a local game against the computer comes back to me after its move
        assertTrue(AppHost.until(() -> g.online ? g.moveID == move + 1 : g.moveID == move + 2 && a.gameBoard.playButton.isEnabled() && gm.animTiles.isEmpty()));
        AppHost.idle(1000);
        return g;
    }

    /**
     * Opens the board's menu and taps the row with the given view id, idling after each step so
     * the menu and the fragment it opens can appear.
     */
    private void hamburger(int group) {
        a.gameBoard.hamburgerButton.performClick();
        AppHost.idle(600);
        AppHost.tap(a, a.findViewById(group));
        AppHost.idle(700);
    }

    /**
     * First waits until some fragment of the type is added and has a view, then returns the
     * topmost added one by scanning fragmentStack from its end. The wait's result is not asserted,
     * so a miss surfaces as the AssertionError listing the stack.
     */
    private <T extends MyFragment> T shown(Class<T> type) {
        AppHost.until(() -> {
            for (MyFragment f : a.fragmentStack) if (type.isInstance(f) && f.isAdded() && f.getView() != null) return true;
            return false;
        });
        for (int i = a.fragmentStack.size() - 1; i >= 0; i--) {
            if (type.isInstance(a.fragmentStack.get(i)) && a.fragmentStack.get(i).isAdded()) return type.cast(a.fragmentStack.get(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + a.fragmentStack);
    }

    private static List<String> buttons(DictionaryFragment d) {
        List<String> out = new ArrayList<>();
        // Button texts in layout order, which the tests compare with the expected word order.
        for (int i = 0; i < d.buttonLayout.getChildCount(); i++) out.add(((Button) d.buttonLayout.getChildAt(i)).getText().toString());
        return out;
    }

    private static String url(DictionaryFragment d) {
        // The page shown is read as the last URL the Robolectric shadow of the WebView recorded as
        // loaded.
        return shadowOf(d.webView).getLastLoadedUrl();
    }

    private void close(MyFragment f) {
        f.getView().findViewById(R.id.closeButton).performClick();
        AppHost.idle(1000);
    }

    @Test
    public void dictionaryShowsTheWordsOfATileOrOfTheGame() throws Exception {
        start();
        gm.createBotMatch("Ash");
        Game g = playMyMove();
        // long press on a tile of the board: its words (across after down, as a history lists them newest first), the last one loaded
        Tile tile = a.gameBoard.tileBoard.getBoardTiles().get(0);
        // the finger on its square (a stacked tile is drawn raised, over the square above on this small screen)
        View square = a.gameBoard.tileBoard.mBaseArray[tile.row][tile.col];
        // The touch goes to the board square under the tile and is held for 1000, long enough for
        // a long press that opens the dictionary.
        AppHost.touch(a, square, square, 1000);
        DictionaryFragment d = shown(DictionaryFragment.class);
        List<String> words = new ArrayList<>();
        // Inserting at index 0 reverses the order wordsAtLocation gives, so the first button and
        // the loaded page belong to its last word.
        for (Object w : a.gameBoard.tileBoard.wordsAtLocation(tile.row, tile.col)) words.add(0, ((HashMap<String, String>) w).get("word"));
        assertEquals(words, buttons(d));
        assertEquals("https://www.merriam-webster.com/dictionary/" + words.get(0).toLowerCase(), url(d));
        close(d);
        // the hamburger's dictionary row: every word of the game's history, newest first; a tap loads that word
        hamburger(R.id.dictGroup);
        d = shown(DictionaryFragment.class);
        List<String> played = new ArrayList<>();
        // History is walked from newest to oldest, and an entry's "word" may hold several
        // space-separated words, all added in order.
        for (int i = g.gameHistory.size() - 1; i >= 0; i--) played.addAll(Arrays.asList(g.gameHistory.get(i).get("word").split(" ")));
        assertEquals(played, buttons(d));
        // The last button, the oldest word played, is clicked, and the page must switch to that
        // word.
        d.buttonLayout.getChildAt(played.size() - 1).performClick();
        assertEquals("https://www.merriam-webster.com/dictionary/" + played.get(played.size() - 1).toLowerCase(), url(d));
        close(d);
        // a Spanish game's words go to the RAE dictionary (letters only, encoded)
        HashMap<String, String> entry = new HashMap<>();
        entry.put("word", "NIÑO-S");
        // Language "es" sends the lookup to the Spanish dictionary: NIÑO-S loads as niños,
        // lowercased, with the hyphen dropped and Ñ percent-encoded as UTF-8.
        gm.displayDictionaryFragment(null, new ArrayList<>(Arrays.asList(entry)), "es");
        d = shown(DictionaryFragment.class);
        assertEquals("https://dle.rae.es/ni%C3%B1os?m=form", url(d));
    }

    /**
     * Flattens the history adapter's rows into strings: a title gives one entry, and a word gives
     * word plus score. A turn therefore reads as a header entry followed by its word entry.
     */
    private static List<String> rows(HistoryFragment h) {
        ListView list = h.getView().findViewById(R.id.historyList);
        List<String> out = new ArrayList<>();
        for (Object o : ((UpwordsListArrayAdapter) list.getAdapter()).values) {
            HashMap<String, String> row = (HashMap<String, String>) o;
            if (row.get("title") != null) out.add(row.get("title"));
            if (row.get("word") != null) out.add(row.get("word") + " " + row.get("score"));
        }
        return out;
    }

    @Test
    public void historyOfALocalGameListsEachTurn() throws Exception {
        start();
        gm.createBotMatch("Ash");
        Game g = playMyMove();
        // In a local game the last two history entries are my move and then Ash's reply.
        HashMap<String, String> mine = g.gameHistory.get(g.gameHistory.size() - 2), ash = g.gameHistory.get(g.gameHistory.size() - 1);
        hamburger(R.id.histGroup);
        HistoryFragment h = shown(HistoryFragment.class);
        // Newest turn first: Ash's header and word come before Player1's, and each header ends
        // with the score and pts.
        List<String> rows = rows(h);
        // the words as the history spells them (upper case, so a Qu tile reads QU)
        assertEquals(Arrays.asList("Ash " + ash.get("score") + "pts", ash.get("word").toUpperCase() + " " + ash.get("score"),
                "Player1 " + mine.get("score") + "pts", mine.get("word").toUpperCase() + " " + mine.get("score")), rows.subList(0, 4));
        // a tap on a row offers a new game to the opponent by name
        ListView list = h.getView().findViewById(R.id.historyList);
        // Tapping the row at position 2 must raise a dialog challenging Ash; every
        // MyDialogFragment on the stack that has a view is searched for that text.
        list.performItemClick(list.getChildAt(2), 2, 2);
        AppHost.idle(700);
        boolean offered = false;
        for (MyFragment f : a.fragmentStack) {
            offered |= f instanceof MyDialogFragment && f.getView() != null && AppHost.texts(f.getView()).contains("Challenge Ash to a game?");
        }
        assertTrue(offered);
    }

    private String randomGame() {
        AtomicReference<String> r = new AtomicReference<>();
        // Asks for a random match of kind 0 and returns the listener's result string. As
        // onlineGame expects, the first caller gets "cue" and the second gets the first player's
        // nick.
        RestMonkey.getSingleton().randomGame(0, new RestMonkeyListener() {
            public void randomGameComplete(String result) {
                r.set(result);
            }
        });
        assertTrue(AppHost.waitFor(() -> r.get() != null));
        return r.get();
    }

    /** Two new players meet through "pick my match"; the second one (me) opens the game from My Games. */
    private String onlineGame() throws Exception {
        start();
        HashMap<String, String> them = SocialHelp.signUp("op");
        String opponent = them.get("nick");
        SocialHelp.signIn(them);
        // The first new player is queued; the second, newly signed in, is matched with that player
        // and gets their nick back.
        assertEquals("cue", randomGame());
        SocialHelp.signIn(SocialHelp.signUp("me"));
        assertEquals(opponent, randomGame());
        ListView home = a.homeFragment.getView().findViewById(R.id.myList1);
        // Clicks the home row whose cellType is onlineMatchesCell, using the visible-child offset
        // to open the online games list.
        for (int i = 0; i < home.getCount(); i++) {
            if ("onlineMatchesCell".equals(((HashMap) ((UpwordsListArrayAdapter) home.getAdapter()).values.get(i)).get("cellType"))) {
                home.performItemClick(home.getChildAt(i - home.getFirstVisiblePosition()), i, i);
            }
        }
        AppHost.idle(1000);
        gm.refreshGames();
        // After a refresh exactly one game waits on my turn; clicking its cell must load it on the
        // board as an online game.
        assertTrue(AppHost.waitFor(() -> a.onlineGamesFragment.yourTurn != null && a.onlineGamesFragment.yourTurn.size() == 1));
        gm.getGamesFragment().gameCellClick((HashMap<String, String>) a.onlineGamesFragment.yourTurn.get(0));
        assertTrue(AppHost.waitFor(() -> a.gameBoard.game != null && a.gameBoard.game.online));
        return opponent;
    }

    @Test
    public void historyOfAnOnlineGameComesFromTheServer() throws Exception {
        onlineGame();
        Game g = playMyMove();
        hamburger(R.id.histGroup);
        HistoryFragment h = shown(HistoryFragment.class);
        // The online history is fetched from the server, so the wait is for its two rows: my
        // header and my word.
        assertTrue(AppHost.waitFor(() -> rows(h).size() == 2));
        // With only my move played, it is the first entry of gameHistory; both sides are
        // upper-cased because the server returns the word in capitals.
        HashMap<String, String> mine = g.gameHistory.get(0);
        // the word comes back from the server in capitals (a Qu tile as QU)
        assertEquals(Arrays.asList(g.getPlayer(0).name + " " + mine.get("score") + "pts", mine.get("word") + " " + mine.get("score")).toString().toUpperCase(),
                rows(h).toString().toUpperCase());
    }

    @Test
    public void notesOfAnOnlineGameAreKeptOnTheServer() throws Exception {
        onlineGame();
        AppHost.idle(2000);
        hamburger(R.id.notesGroup);
        NotesFragment n = shown(NotesFragment.class);
        assertEquals("", n.textBox.getText().toString());
        // The note is typed, and the fragment is closed and must leave the activity. Reopening
        // builds a new instance (again != n), so the text it shows was not kept in the old view.
        n.textBox.setText("keep the Qu for row 5");
        n.closeButton.performClick();
        AppHost.idle(1500);
        AppHost.waitFor(() -> !n.isAdded());
        hamburger(R.id.notesGroup);
        NotesFragment again = shown(NotesFragment.class);
        assertTrue(again != n);
        assertEquals("keep the Qu for row 5", again.textBox.getText().toString());
    }
}
