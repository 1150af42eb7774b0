/*
 * Plays pass-and-play games through the app's own views and touches on a phone-sized screen. Each
 * test starts the activity with start, opens a game through the home menu and the Compose
 * PassPlayUI sheet, and steps turns with beginTurn. Moves are made as finger events dispatched to
 * the activity window. Results are checked against the Game model, the score views and the local
 * games kept by GlobalMonkey. The helpers in the lower half serve all tests: banner taps look for
 * a title inside a container, row clicks go by the data maps behind the adapters, and the sheet is
 * reached through its semantics tree. Most steps end in AppHost.idle so the app's handlers and
 * animations run before the next check.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Pass-and-play from the home menu, playing, resuming, deleting, the move tools.
 * A phone-sized screen, so the PassPlayUI sheet's Start button lies within its 70% peek.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class PassAndPlayJobsTest {

    /**
     * Toggles on a third player in the sheet and checks the game it creates: three local players
     * with default names, their score capsules, and the first player's tray.
     */
    @Test
    public void passAndPlayStartsFromTheSheetWithTheSwitchedOnPlayers() throws Exception {
        MainActivity a = start();
        Dialog sheet = openPassPlaySheet(a);
        // the third name's switch, then Start
        SemanticsNode root = semantics(sheet);
        List<SemanticsNode> switches = new ArrayList<>();
        // Only the player switches carry a toggleable state, so they are found by that property
        // rather than by position in the layout.
        collect(root, n -> n.getConfig().contains(SemanticsProperties.INSTANCE.getToggleableState()), switches);
        assertEquals(4, switches.size());
        // A switch needs a full down and up to toggle; index 2 is the third player.
        touch(sheet, switches.get(2), MotionEvent.ACTION_DOWN);
        touch(sheet, switches.get(2), MotionEvent.ACTION_UP);
        touch(sheet, findText(semantics(sheet), "Start Game"), MotionEvent.ACTION_DOWN);
        AppHost.idle(3000);

        assertFalse(sheet.isShowing());
        assertFalse(a.getSlidingMenu().isMenuShowing());
        Game g = a.gameBoard.game;
        assertEquals(3, g.getNumPlayers());
        assertFalse(g.online);
        assertEquals("Player1 Player2 Player3", g.getPlayer(0).name + " " + g.getPlayer(1).name + " " + g.getPlayer(2).name);
        assertEquals("Player3", ((TextView) a.findViewById(R.id.scoreName3)).getText().toString());
        assertTrue(a.findViewById(R.id.scoreCapsule3).isShown());
        assertFalse(a.findViewById(R.id.scoreCapsule4).isShown());
        // Three players hold 3 × 7 = 21 tiles, leaving 79. With 83 after a two-player play and 86
        // after a swap, the tests' counts all imply a 100-tile set.
        assertEquals("79 tiles left", a.tilesLeft.getText().toString());
        // The new game is saved at the head of the local games list under its own ID.
        assertTrue(GlobalMonkey.getSingleton().getLocalGames().get(0).get("gameID").equals(g.gameID));

        beginTurn(a, "Pass to Player1", null);
        assertEquals(7, a.tileTray.getAllTrayTiles().size());
        // The tray on screen must show exactly the tiles the model holds for Player1.
        assertEquals(g.getPlayer(0).exportTileString(), a.tileTray.exportTileString());
    }

    /** Tiles dropped on the board through GameBoard's own touch handling are scored. */
    @Test
    public void aWordIsScoredPlayedAndTheTurnPassesAndEndsInPasses() throws Exception {
        MainActivity a = start();
        // deal sets the letters after the hand-off card shows, so the tray view drawn after Start
        // Next Turn already holds C, A and T.
        Game g = startGame(a);
        beginTurn(a, "Pass to Player1", "C A T");
        drag(a, trayTile(a, "C"), a.tileBoard.mBaseArray[4][4]);
        drag(a, trayTile(a, "A"), a.tileBoard.mBaseArray[4][5]);
        drag(a, trayTile(a, "T"), a.tileBoard.mBaseArray[4][6]);
        assertEquals(6, a.tileBoard.score);
        assertTrue(a.tileBoard.scoreBadge.isShown());

        a.findViewById(R.id.buttonPlay).performClick();
        ok(a.gameBoard, "Submit Play");
        // The hand-off card for the next player carries the last move's summary.
        until(a, "Pass to Player2\nPlayer1 played  CAT  For 6 Points");
        assertEquals("6", ((TextView) a.findViewById(R.id.scoreValue1)).getText().toString());
        assertEquals("83 tiles left", a.tilesLeft.getText().toString());
        // Three tiles were played and three drawn, so the tray is back to 7 and the bag drops from
        // 86 to 83.
        assertEquals(7, g.getPlayer(0).numTilesLeft());
        HashMap<String, String> stored = GlobalMonkey.getSingleton().getLocalGames().get(0);
        assertEquals("6", stored.get("player0_score"));
        // The stored index is zero-based, so "1" is Player2.
        assertEquals("1", stored.get("currentPlayer"));
        // One line per placed tile, in the order they were dropped at row 4, columns 4 to 6.
        assertEquals("4401C\n4501A\n4601T", stored.get("tileBoard"));

        // Player2: CATD is no word; its banner shows and nothing is played
        beginTurn(a, "Pass to Player2", "D");
        drag(a, trayTile(a, "D"), a.tileBoard.mBaseArray[4][7]);
        a.findViewById(R.id.buttonPlay).performClick();
        AppHost.idle(500);
        assertTrue(AppHost.texts(a.gameBoard).contains("Invalid Word\nCATD"));
        // An invalid word leaves the move count and the current player where they were.
        assertEquals(2, g.moveID);
        assertEquals(1, g.currentPlayer);

        // with no tile on the board Play passes; passes beyond the number of players end the game
        a.findViewById(R.id.buttonRecall).performClick();
        AppHost.idle(1500);
        pass(a);
        beginTurn(a, "Pass to Player1", null);
        pass(a);
        beginTurn(a, "Pass to Player2", null);
        pass(a);
        until(a, "Player1 wins!");
        assertTrue(g.gameFinished);
        // 5 points off for each tile left
        assertEquals(6 - 35, g.getPlayer(0).score);
        assertEquals(-35, g.getPlayer(1).score);
        assertEquals("true", GlobalMonkey.getSingleton().getLocalGames().get(0).get("gameFinished"));
    }

    @Test
    public void myGamesListsTheGameAndTappingItLoadsTheBoardAsItWas() throws Exception {
        MainActivity a = start();
        Game first = startGame(a);
        beginTurn(a, "Pass to Player1", "C A T");
        drag(a, trayTile(a, "C"), a.tileBoard.mBaseArray[5][4]);
        drag(a, trayTile(a, "A"), a.tileBoard.mBaseArray[5][5]);
        drag(a, trayTile(a, "T"), a.tileBoard.mBaseArray[5][6]);
        a.findViewById(R.id.buttonPlay).performClick();
        ok(a.gameBoard, "Submit Play");
        until(a, "Pass to Player2");
        beginTurn(a, "Pass to Player2", null);
        // another game on the board, then back to the first through the list
        startGame(a);
        beginTurn(a, "Pass to Player1", null);
        // The second game must begin with an empty board, so that the tiles found later can only
        // come from reloading.
        assertTrue(a.tileBoard.getBoardTiles().isEmpty());

        a.toggleMenu(null);
        AppHost.idle(1000);
        RecyclerView list = a.onlineGamesFragment.getView().findViewById(R.id.gamesList);
        List<String> rows = rowTexts(list);
        // Rows are matched by their joined texts; rowTexts returns "" for rows it could not bind,
        // so indexOf still gives an adapter position.
        int label = rows.indexOf("Offline Matches");
        assertTrue(rows.toString(), label >= 0);
        // The game's own row is expected two rows below the section label.
        assertEquals("Pass & Play just now", rows.get(label + 2));
        clickRecyclerRow(list, "gameID", first.gameID);
        AppHost.idle(3000);

        Game loaded = a.gameBoard.game;
        assertNotNull(loaded);
        assertEquals(first.gameID, loaded.gameID);
        assertEquals("C", a.tileBoard.getTopTile(5, 4).letter);
        assertEquals("T", a.tileBoard.getTopTile(5, 6).letter);
        assertEquals("6", ((TextView) a.findViewById(R.id.scoreValue1)).getText().toString());
        // Comparing the bag's exported tiles proves the bag was saved and restored whole, not just
        // the board.
        assertEquals(first.tileBucket.exportTileSting(), loaded.tileBucket.exportTileSting());
        beginTurn(a, "Pass to Player2", null);
        assertEquals(first.getPlayer(1).exportTileString(), a.tileTray.exportTileString());
    }

    @Test
    public void aLocalGameIsDeletedFromTheHamburgerAndFromItsRowMenu() throws Exception {
        MainActivity a = start();
        // the hamburger's Delete on the board deletes the local game here, not on the server
        Game h = startGame(a);
        beginTurn(a, "Pass to Player1", null);
        a.findViewById(R.id.buttonHamburger).performClick();
        AppHost.idle(1000);
        assertEquals("Delete", ((TextView) a.findViewById(R.id.resignTitle)).getText().toString());
        // The Delete item is reached by raw touches on the group's centre, sent through the
        // activity window.
        int[] resign = centre(a.findViewById(R.id.resignGroup));
        long down = SystemClock.uptimeMillis();
        send(a, down, MotionEvent.ACTION_DOWN, resign);
        send(a, down, MotionEvent.ACTION_UP, resign);
        ok(a.gameBoard, "Alert");
        // After OK the stored game is gone and the board and tray are cleared.
        assertNull(GlobalMonkey.getSingleton().getlocalGame(h.gameID));
        assertNull(a.gameBoard.game);
        assertTrue(a.tileTray.getAllTrayTiles().isEmpty());

        // My Games: the row's menu, Delete Game, OK
        Game g = startGame(a);
        a.toggleMenu(null);
        AppHost.idle(1000);
        RecyclerView list = a.onlineGamesFragment.getView().findViewById(R.id.gamesList);
        rowView(list, "gameID", g.gameID).findViewById(R.id.overflow).performClick();
        AppHost.idle(1000);
        ViewGroup left = a.findViewById(R.id.leftFragmentContainer);
        View delete = null;
        // Several fragments may hold a Button1; the last shown one wins, which is the newest menu.
        for (int i = 0; i < left.getChildCount(); i++) {
            View b = left.getChildAt(i).findViewById(R.id.Button1);
            delete = b != null && b.isShown() ? b : delete;
        }
        assertEquals("Delete Game", ((TextView) delete).getText().toString());
        delete.performClick();
        ok(left, "Alert");
        assertTrue(GlobalMonkey.getSingleton().getLocalGames().isEmpty());
        // With no local game left, the Offline Matches section leaves the list.
        assertFalse(rowTexts(list).contains("Offline Matches"));
    }

    @Test
    public void moveToolsRecallShuffleZoomSwapAndTheLastMoveSummary() throws Exception {
        MainActivity a = start();
        Game g = startGame(a);
        beginTurn(a, "Pass to Player1", null);
        // Sorted, because Recall and Shuffle may put the same letters back in another order.
        String tray = sorted(a.tileTray.exportTileString());
        drag(a, a.tileTray.getAllTrayTiles().get(0), a.tileBoard.mBaseArray[4][4]);
        drag(a, a.tileTray.getAllTrayTiles().get(0), a.tileBoard.mBaseArray[4][5]);
        // The two dropped tiles are counted as tray tiles sitting on the board.
        assertEquals(2, a.tileBoard.getTrayTiles().size());
        Button recall = a.findViewById(R.id.buttonRecall);
        assertEquals("Recall", recall.getText().toString());
        recall.performClick();
        AppHost.idle(1500);
        assertEquals(0, a.tileBoard.getTrayTiles().size());
        assertEquals(tray, sorted(a.tileTray.exportTileString()));
        // The same button reads Shuffle once no tile lies on the board.
        assertEquals("Shuffle", recall.getText().toString());
        recall.performClick();
        AppHost.idle(1500);
        assertEquals(tray, sorted(a.tileTray.exportTileString()));
        assertEquals(7, a.tileTray.getAllTrayTiles().size());

        // double tap zooms the board; the zoom steps on each drawn frame
        doubleTap(a, a.tileBoard.mBaseArray[2][2]);
        frames(a.tileBoard);
        // The scale reaches 1.5 only after frames have been drawn, because the zoom advances per
        // draw.
        assertEquals(1.5f, a.tileBoard.scaleFactor, 0.001f);
        doubleTap(a, a.tileBoard.mBaseArray[2][2]);
        frames(a.tileBoard);
        assertEquals(1f, a.tileBoard.scaleFactor, 0.001f);

        // swap: pick a tray tile, confirm; the bag keeps its count and the turn passes
        a.findViewById(R.id.swapActionButton).performClick();
        AppHost.idle(1000);
        Tile picked = (Tile) a.tileTray.getAllTrayTiles().get(3);
        long down = SystemClock.uptimeMillis();
        send(a, down, MotionEvent.ACTION_DOWN, centre(picked));
        send(a, down, MotionEvent.ACTION_UP, centre(picked));
        AppHost.idle(700);
        // Touching a tray tile in swap mode raises a confirmation naming its letter in upper case.
        assertTrue(AppHost.texts(a.gameBoard).contains("Swap your " + picked.letter.toUpperCase() + " tile?"));
        ok(a.gameBoard, "Alert");
        until(a, "Pass to Player2");
        assertEquals("swap", g.lastPlayerAction);
        assertEquals(1, g.currentPlayer);
        // The picked tile goes into the bag and a new one comes out, so the count stays at 100 −
        // 14 = 86.
        assertEquals(86, g.tileBucket.getTileCount());
        assertTrue(g.tileBucket.tiles.contains(picked));

        // the logo shows the last move's summary
        beginTurn(a, "Pass to Player2", null);
        int[] logo = centre(a.findViewById(R.id.logo2016));
        down = SystemClock.uptimeMillis();
        send(a, down, MotionEvent.ACTION_DOWN, logo);
        send(a, down, MotionEvent.ACTION_UP, logo);
        AppHost.idle(1000);
        // Tapping the logo shows a summary of the previous player's action, here the swap.
        assertTrue(AppHost.texts(a.gameBoard), AppHost.texts(a.gameBoard).contains("Player1 swapped"));
    }

    // ---- the user's steps

    static MainActivity start() throws Exception {
        // a returning player: no onboarding over the board
        RuntimeEnvironment.getApplication().getSharedPreferences("UpWordsPreferences", 0).edit()
                .putBoolean("firstLaunch", false).apply();
        // tiles still flying when an earlier test ended would hold up loadGame in this one
        GlobalMonkey.getSingleton().animTiles.clear();
        // The preference write and the animTiles clear above must come before the activity starts,
        // because the board reads both as it opens.
        MainActivity a = AppHost.start();
        // Tests wait for the word list's trie, since word checks and scoring depend on it.
        AppHost.waitFor(() -> GlobalMonkey.getSingleton().wordList.trieReady);
        return a;
    }

    /** Home -> My Games -> create game -> (Offline) pass-and-play row: the PassPlayUI sheet. */
    static Dialog openPassPlaySheet(MainActivity a) {
        // The home list lives in the sliding menu, so the menu is opened only when it is closed;
        // toggling an open menu would close it.
        if (!a.getSlidingMenu().isMenuShowing()) {
            a.toggleMenu(null);
        }
        clickRow(a, HomeFragment.class, R.id.myList1, "onlineMatchesCell");
        AppHost.idle(1000);
        clickRecyclerRow(a.onlineGamesFragment.getView().findViewById(R.id.gamesList), "cellType", "createGameCell");
        AppHost.idle(1000);
        clickRow(a, CreateGameFragment.class, R.id.createGameList, "passPlayCell");
        AppHost.idle(1500);
        // The sheet is the most recent dialog Robolectric recorded.
        return ShadowDialog.getLatestDialog();
    }

    /** A two-player game with the sheet's default names. */
    static Game startGame(MainActivity a) {
        // The previous game is kept to prove that Start made a new Game rather than leaving the
        // old one on the board.
        Game before = a.gameBoard.game;
        Dialog sheet = openPassPlaySheet(a);
        // Start Game reacts to the down event alone here.
        touch(sheet, findText(semantics(sheet), "Start Game"), MotionEvent.ACTION_DOWN);
        AppHost.idle(3000);
        assertNotNull(a.gameBoard.game);
        assertNotSame(before, a.gameBoard.game);
        return a.gameBoard.game;
    }

    /** The hand-off card's Start Next Turn; letters, if given, are dealt to the player first. */
    static void beginTurn(MainActivity a, String card, String letters) {
        // A Free Trial banner may cover the board; tap returns false when none shows, and that
        // result is ignored.
        tap(a.gameBoard, "Free Trial", R.id.ButtonOK);
        if (letters != null) {
            // Dealt while the hand-off card still hides the tray, so the tray seen after Start is
            // already the dealt one.
            deal(a.gameBoard.game, a.gameBoard.game.getCurrentPlayer(), letters);
        }
        until(a, card);
        ok(a.gameBoard, card);
        AppHost.idle(2500);
        // A notification popup may follow the turn start; it is cancelled so it covers no tiles.
        if (a.findViewById(R.id.popupNotification).isShown()) {
            a.findViewById(R.id.popupCancel).performClick();
            AppHost.idle(500);
        }
    }

    static void pass(MainActivity a) {
        a.findViewById(R.id.buttonPlay).performClick();
        // With no tile on the board, Play asks to pass; the banner's OK confirms.
        ok(a.gameBoard, "Pass Turn");
        AppHost.idle(1500);
    }

    /** Swaps tiles between the bag and the player's tray so that the tray holds the letters (the tile set stays whole). */
    static void deal(Game g, Player p, String letters) {
        // One wanted letter per space-separated word; duplicates stay, so "A A" asks for two A
        // tiles.
        ArrayList<String> want = new ArrayList<>(Arrays.asList(letters.split(" ")));
        ArrayList<Tile> keep = new ArrayList<>();
        for (Tile t : p.tileTray) {
            // First pass: tray tiles already holding a wanted letter are kept, and each one
            // consumes a single entry from want.
            if (t != null && want.remove(t.letter)) {
                keep.add(t);
            }
        }
        for (int i = 0; i < p.tileTray.size() && !want.isEmpty(); i++) {
            Tile t = p.tileTray.get(i);
            int j = 0;
            // Scans the bag for the first tile with the next wanted letter, skipping null slots
            // and tiles already kept.
            while (t != null && !keep.contains(t) && j < g.tileBucket.tiles.size() && !g.tileBucket.tiles.get(j).letter.equals(want.get(0))) {
                j++;
            }
            if (t != null && !keep.contains(t) && j < g.tileBucket.tiles.size()) {
                // List.set returns the old element, so this one line swaps the bag tile into the
                // tray and the tray tile into the bag; both sizes stay the same. For example, with
                // "C X …" and want C A T, C is kept and X trades places with the bag's first A.
                p.tileTray.set(i, g.tileBucket.tiles.set(j, t));
                keep.add(p.tileTray.get(i));
                want.remove(0);
            }
        }
        // When the bag lacks a letter its slot is skipped and the letter stays wanted, so the test
        // fails here listing what was left.
        assertTrue("could not deal " + want, want.isEmpty());
    }

    static Tile trayTile(MainActivity a, String letter) {
        for (Tile t : a.tileTray.getAllTrayTiles()) {
            if (t.letter.equals(letter)) {
                return t;
            }
        }
        // The message shows the tray's letters, so a failed deal is easy to see.
        throw new AssertionError("no " + letter + " in " + a.tileTray.exportTileString());
    }

    static String sorted(String letters) {
        String[] l = letters.split(" ");
        // "T C A" becomes "A C T", so trays holding the same letters compare equal.
        Arrays.sort(l);
        return String.join(" ", l);
    }

    // ---- views and touches

    /** Taps a button of the banner with the given title in the container; false when none shows. */
    static boolean tap(ViewGroup container, String title, int button) {
        AppHost.idle(700);
        // Scans from the last child, the one drawn on top, so the newest banner with this title is
        // tapped first.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View b = container.getChildAt(i);
            TextView name = b.findViewById(R.id.name);
            View click = b.findViewById(button);
            // The title must be shown and the button enabled; a hidden or disabled banner is
            // passed over.
            if (name != null && name.isShown() && click != null && click.isEnabled() && name.getText().toString().equals(title)) {
                click.performClick();
                AppHost.idle(1500);
                return true;
            }
        }
        return false;
    }

    static void ok(ViewGroup container, String title) {
        assertTrue("no banner " + title + " in " + AppHost.texts(container), tap(container, title, R.id.ButtonOK));
    }

    static void clickRow(MainActivity a, Class<?> fragment, int listId, String cellType) {
        ListView lv = null;
        for (MyFragment m : a.fragmentStack) {
            // Keeps the last matching entry, so the newest fragment of that type supplies the
            // list.
            lv = fragment.isInstance(m) && m.getView() != null ? m.getView().findViewById(listId) : lv;
        }
        UpwordsListArrayAdapter ad = (UpwordsListArrayAdapter) lv.getAdapter();
        for (int i = 0; i < ad.values.size(); i++) {
            if (cellType.equals(((HashMap<?, ?>) ad.values.get(i)).get("cellType"))) {
                // The row's view comes fresh from the adapter, so rows that are off screen can be
                // clicked too; the position is also passed as the item id.
                lv.performItemClick(ad.getView(i, null, lv), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + cellType);
    }

    static View rowView(RecyclerView list, String key, String value) {
        GameAdapter ad = (GameAdapter) list.getAdapter();
        for (int i = 0; i < ad.values.size(); i++) {
            if (value.equals(((HashMap<?, ?>) ad.values.get(i)).get(key))) {
                list.scrollToPosition(i);
                // Scrolling and idling let RecyclerView bind a holder for the row before it is
                // fetched.
                AppHost.idle(200);
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + key + "=" + value);
    }

    static void clickRecyclerRow(RecyclerView list, String key, String value) {
        rowView(list, key, value).performClick();
    }

    /** Each row's visible texts, joined. */
    static List<String> rowTexts(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppHost.idle(100);
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // Line breaks become spaces, so a row reads as one string such as "Pass & Play just
            // now".
            rows.add(h == null ? "" : AppHost.texts(h.itemView).trim().replace('\n', ' '));
        }
        return rows;
    }

    /** Drags with a finger from one view's centre to another's, through the activity's window. */
    static void drag(MainActivity a, View from, View to) {
        int[] f = centre(from);
        int[] t = centre(to);
        long down = SystemClock.uptimeMillis();
        send(a, down, MotionEvent.ACTION_DOWN, f);
        // All events share one down time, so they form a single gesture, and the midpoint move
        // makes it a drag. From (100, 700) to (180, 300) the finger passes (140, 500).
        send(a, down, MotionEvent.ACTION_MOVE, new int[] {(f[0] + t[0]) / 2, (f[1] + t[1]) / 2});
        send(a, down, MotionEvent.ACTION_MOVE, t);
        send(a, down, MotionEvent.ACTION_UP, t);
        AppHost.idle(300);
    }

    static void doubleTap(MainActivity a, View v) {
        for (int i = 0; i < 2; i++) {
            // Each tap is its own gesture with a fresh down time; the taps are only send's 50 ms
            // pauses apart.
            long down = SystemClock.uptimeMillis();
            send(a, down, MotionEvent.ACTION_DOWN, centre(v));
            send(a, down, MotionEvent.ACTION_UP, centre(v));
        }
    }

    /** Draws a few frames of the view (Robolectric draws none by itself). */
    static void frames(View v) {
        // The canvas is sized to the view; eight draws give the zoom enough frames to reach its
        // target.
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 8; i++) {
            v.draw(c);
        }
    }

    /** Lets the app run until the board shows the text (at most 20 s of its clock). */
    static void until(MainActivity a, String text) {
        // 100 rounds of 200 ms give the app at most 20 s of its clock; the loop stops as soon as
        // the text shows.
        for (int i = 0; i < 100 && !AppHost.texts(a.gameBoard).contains(text); i++) {
            AppHost.idle(200);
        }
        // On failure the message is everything the board shows.
        assertTrue(AppHost.texts(a.gameBoard), AppHost.texts(a.gameBoard).contains(text));
    }

    static int[] centre(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        // Screen coordinates of the centre, rounded down: a 50×30 view at (40, 120) gives (65,
        // 135).
        return new int[] {loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2};
    }

    static void send(MainActivity a, long down, int action, int[] xy) {
        // The event time is now while the down time is shared, as a real finger's events would be.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[0], xy[1], 0);
        a.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatched; the short idle lets handlers posted
        // from the touch run.
        e.recycle();
        AppHost.idle(50);
    }

    // ---- the Compose sheet

    static SemanticsNode semantics(Dialog sheet) {
        ComposeView cv = find(sheet.getWindow().getDecorView(), ComposeView.class);
        // The ComposeView's first child is its Compose root, which exposes the semantics tree of
        // the sheet.
        return ((RootForTest) cv.getChildAt(0)).getSemanticsOwner().getRootSemanticsNode();
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            // Depth-first, checking the view itself before its children, so the first match in
            // that order is returned.
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T c = find(((ViewGroup) v).getChildAt(i), type);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * Walks the whole tree, parent before children, so matches come out in tree order.
     */
    static void collect(SemanticsNode n, java.util.function.Predicate<SemanticsNode> p, List<SemanticsNode> out) {
        if (p.test(n)) {
            out.add(n);
        }
        for (SemanticsNode c : n.getChildren()) {
            collect(c, p, out);
        }
    }

    static SemanticsNode findText(SemanticsNode root, String text) {
        List<SemanticsNode> found = new ArrayList<>();
        // The Text property holds a list, whose string form wraps the text in brackets, so "Start
        // Game" matches "[Start Game]"; nodes without text give "null" and never match.
        collect(root, n -> String.valueOf(n.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null)).equals("[" + text + "]"), found);
        assertFalse("no " + text, found.isEmpty());
        return found.get(0);
    }

    /** A finger on the node's centre, through the sheet's window. */
    static void touch(Dialog sheet, SemanticsNode n, int action) {
        // Window bounds fit the sheet's own window, since the event is dispatched to the dialog
        // and not to the activity.
        androidx.compose.ui.geometry.Rect r = n.getBoundsInWindow();
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, so each call starts a fresh touch at the node's
        // centre.
        MotionEvent e = MotionEvent.obtain(now, now, action, (r.getLeft() + r.getRight()) / 2, (r.getTop() + r.getBottom()) / 2, 0);
        sheet.dispatchTouchEvent(e);
        e.recycle();
        AppHost.idle(200);
    }
}
