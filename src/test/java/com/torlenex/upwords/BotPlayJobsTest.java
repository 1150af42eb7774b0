/*
 * Drives MainActivity under Robolectric through games against the computer: starting a bot match
 * from My Games, waiting for the word list, and the token-priced hint, rank and best-play
 * features, then checks SimpleAIEngine's move rules and its skill-based pick directly. Each test
 * first calls start or AppHost.start, which sets the fields a and gm that every helper reads.
 * myTurn must then be reached before moves() or AppHost.place, because it waits until the board's
 * own move search is valid. Expected results are recomputed from SimpleAIEngine and
 * SimpleAIMoveRanker and compared with what the board shows and with how gm's token count moves.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.recyclerview.widget.RecyclerView;

import com.torlenex.upwords.server.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** A game against the computer, hint, rank and best play; and the AI rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BotPlayJobsTest {

    /**
     * The activity under test, set by start or AppHost.start; every helper reads it, so one of
     * those must run first.
     */
    private MainActivity a;
    /**
     * The GlobalMonkey singleton, fetched only after the activity has started.
     */
    private GlobalMonkey gm;

    /** A returning player; with tokens, one who claims a promo code first. */
    private void start(int promoTokens) throws Exception {
        AppHost.returningPlayer();
        Intent in = new Intent(Intent.ACTION_MAIN);
        if (promoTokens > 0) {
            // nanoTime makes each call register a new code, so no earlier run's redeemed code is
            // reused.
            String code = "BOT" + System.nanoTime();
            AppHost.server();
            GameServerStandIn.addRedeemCode(code, "token", "" + promoTokens);
            in = AppHost.link("https://tile-server.example/redeem?code=" + code);
        }
        // With tokens the app opens on the redeem link, which is what brings up the Claim prompt
        // confirmed below.
        a = AppHost.start(in);
        gm = GlobalMonkey.getSingleton();
        // The computer opponent and the move search both need the trie, so nothing proceeds until
        // it is ready.
        AppHost.waitFor(() -> gm.wordList.trieReady);
        if (promoTokens > 0) {
            // Read after start, so the later check counts only what the claim adds.
            int before = gm.getTokens();
            assertTrue(AppHost.waitFor(() -> AppHost.ok(a, "Claim")));
            // Waits for the balance to include the promo tokens and for the ledger to have nothing
            // pending, so later token counts are settled values.
            assertTrue(AppHost.until(() -> gm.getTokens() >= before + promoTokens && TokenLedger.pendingOps().isEmpty()));
        }
    }

    /**
     * Joins the texts of every dialog fragment that is added and has a view; tests use it to see
     * which alert or banner is up.
     */
    private String banners() {
        StringBuilder s = new StringBuilder();
        for (MyFragment f : a.fragmentStack) {
            if (f instanceof MyDialogFragment && f.isAdded() && f.getView() != null) s.append(AppHost.texts(f.getView()));
        }
        return s.toString();
    }

    /** Waits for the human's turn (the computer moves first when it starts); a free-trial notice is confirmed. */
    private Game myTurn() {
        String trial = LanguageManager.getSingleton().getLocalizedString(R.string.free_trial_title);
        // Each poll first confirms an open free-trial notice (AppHost.ok is true then, which keeps
        // the wait going). The wait ends only when no such notice remains, player 0 is to move,
        // play is enabled, no tile animates and movesFound reports a finished search.
        assertTrue(AppHost.until(() -> !AppHost.ok(a, trial) && a.gameBoard.game != null && a.gameBoard.game.currentPlayer == 0 && a.gameBoard.readyToLoadGame
                && a.gameBoard.playButton.isEnabled() && gm.animTiles.isEmpty() && movesFound()));
        return a.gameBoard.game;
    }

    /**
     * Counts failed movesFound polls over the whole test, not just one wait.
     */
    private int staleChecks;

    /**
     * The board's move search for this turn has finished. A search that ended before the tray was dealt in full is
     * left stale by the app (nothing searches again); after a second of that the test asks the board once more.
     */
    private boolean movesFound() {
        // A valid search ends the wait at once without advancing the counter.
        if (a.gameBoard.isAllPossibleMovesValid()) return true;
        // The counter only advances while no search runs, and only every fourth such poll (the
        // 4th, 8th, 12th) starts a new search, so a search that has just started is not restarted.
        if (!a.gameBoard.gettingMoves && ++staleChecks % 4 == 0) a.gameBoard.storeAllPossibleMoves();
        return false;
    }

    /** The moves SimpleAIEngine finds now for the player to move, worst first (with the tiles in the tray). */
    private List<GameMove> moves() {
        Game g = a.gameBoard.game;
        // Searches the live board with the mover's rack; the bag count is passed because move
        // ranking depends on the tiles left, as rankForScore's tilesLeft shows.
        return SimpleAIEngine.findAllMoves(a.gameBoard.tileBoard, g.getCurrentPlayer(), g.tileBucket.getTileCount(), g.language);
    }

    /** A tap on a view the board draws (the board draws itself zoomed, so the finger goes where the view shows). */
    private void tapOnBoard(View v) {
        TileBoard b = a.gameBoard.tileBoard;
        android.graphics.Rect r = new android.graphics.Rect();
        v.getHitRect(r);
        // Maps the view's centre from canvas space to touch space: subtract the clip's top-left,
        // then multiply by the zoom. For example, centre x 300 with clip left 100 and scale 1.5
        // gives a touch at x (300 - 100) * 1.5 = 300.
        float x = (r.exactCenterX() - b.clipBounds_canvas.left) * b.scaleFactor, y = (r.exactCenterY() - b.clipBounds_canvas.top) * b.scaleFactor;
        long t = SystemClock.uptimeMillis();
        // the lift reaches the board only when it took the press (the badge and the popup leave it to others)
        if (b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))) {
            b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Half a second idle so the board's reaction, such as opening a popup, has run before the
        // caller checks it.
        AppHost.idle(500);
    }

    private void playAndConfirm() {
        // Play asks for confirmation; the test fails unless a dialog with the localized submit
        // text was there to confirm.
        a.gameBoard.playButton.performClick();
        AppHost.idle(500);
        assertTrue(AppHost.ok(a, LanguageManager.getSingleton().getLocalizedString(R.string.submit_game_move)));
    }

    /**
     * Depth-first, adding every match to out in tree order; callers take get(0), which throws when
     * nothing matched.
     */
    private static List<View> find(View v, java.util.function.Predicate<View> p, List<View> out) {
        if (p.test(v)) out.add(v);
        // The instanceof test sits in the loop condition, so a plain View ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), p, out);
        return out;
    }

    /**
     * Depth-first search for the first node whose composed text contains text; a parent is tested
     * before its children, and null comes back when none matches.
     */
    private static SemanticsNode node(SemanticsNode n, String text) {
        if (AppHost.composeText(n).contains(text)) return n;
        for (SemanticsNode c : n.getChildren()) {
            SemanticsNode f = node(c, text);
            if (f != null) return f;
        }
        return null;
    }

    /** A finger on a Compose node (JP_Button acts on the touch itself, so its click action does nothing). */
    private static void press(View composeRoot, SemanticsNode n) {
        Rect r = n.getBoundsInRoot();
        // The centre of the node's bounds, in root coordinates, which are the coordinates the
        // compose root view receives.
        float x = (r.getLeft() + r.getRight()) / 2, y = (r.getTop() + r.getBottom()) / 2;
        long t = SystemClock.uptimeMillis();
        composeRoot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        composeRoot.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void playAgainstTheComputerFromMyGames() throws Exception {
        start(0);
        ListView home = a.homeFragment.getView().findViewById(R.id.myList1);
        // Clicks the My Games row by its cellType; getChildAt takes the position minus the first
        // visible one because the ListView's children are only the rows on screen.
        for (int i = 0; i < home.getCount(); i++) {
            if ("onlineMatchesCell".equals(((HashMap) ((UpwordsListArrayAdapter) home.getAdapter()).values.get(i)).get("cellType"))) {
                home.performItemClick(home.getChildAt(i - home.getFirstVisiblePosition()), i, i);
            }
        }
        AppHost.idle(1000);
        RecyclerView games = a.onlineGamesFragment.getView().findViewById(R.id.gamesList);
        GameAdapter adapter = (GameAdapter) games.getAdapter();
        // Maps each visible row back to its adapter position to read its cellType, and clicks the
        // create-game row.
        for (int i = 0; i < games.getChildCount(); i++) {
            View row = games.getChildAt(i);
            if ("createGameCell".equals(((HashMap) adapter.values.get(games.getChildAdapterPosition(row))).get("cellType"))) row.performClick();
        }
        AppHost.idle(1000);
        // the Offline tab (not signed in): the bot roster, then Ash's cell
        View cell = find(a.getWindow().getDecorView(), v -> v.getId() == R.id.opponentTitle && "Ash".equals(((TextView) v).getText().toString()), new ArrayList<>()).get(0);
        while (!cell.hasOnClickListeners()) cell = (View) cell.getParent();
        cell.performClick();
        AppHost.idle(1000);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet is drawn by Compose, so its semantics tree is read through the ViewRootForTest
        // inside the dialog's window.
        View compose = find(sheet.getWindow().getDecorView(), v -> v instanceof ViewRootForTest, new ArrayList<>()).get(0);
        SemanticsNode root = ((ViewRootForTest) compose).getSemanticsOwner().getUnmergedRootSemanticsNode();
        assertNotNull(node(root, LanguageManager.getSingleton().getLocalizedString(R.string.ai_bot_game)));
        press(compose, node(root, LanguageManager.getSingleton().getLocalizedString(R.string.start_game)));
        // Three seconds, more than the two seconds before the sheet's second step.
        AppHost.idle(3000);
        assertFalse(sheet.isShowing());
        // the sheet's second step (2 s after Start) takes the create-game screen away, back to My Games
        assertTrue(AppHost.until(() -> a.fragmentStack.stream().noneMatch(f -> f instanceof CreateGameFragment && f.isAdded())));

        Game g = myTurn();
        assertTrue(g.botMatch);
        assertEquals(Arrays.asList("Player1", "Ash"), Arrays.asList(g.getPlayer(0).name, g.getPlayer(1).name));
        // Ash plays at skill 0.55, which decides which of the ranked moves it picks below.
        assertEquals(0.55f, g.getPlayer(1).computerSkill(), 0.001);
        assertTrue(gm.getLocalGames().toString().contains(g.gameID));

        // my move, then the computer's, chosen at its skill from SimpleAIEngine's ranked moves
        String botRack = g.getPlayer(1).exportTileString();
        int botScore = g.getPlayer(1).score;
        int move = g.moveID;
        List<GameMove> mine = moves();
        // Plays the last of my moves, the best-ranked one.
        AppHost.place(a, mine.get(mine.size() - 1));
        playAndConfirm();
        // Two moves on: mine and the computer's reply.
        assertTrue(AppHost.until(() -> g.moveID == move + 2 && g.currentPlayer == 0 && a.gameBoard.playButton.isEnabled()));
        // The bot's options are rebuilt from the board as it was before its move and from the rack
        // it held then.
        List<GameMove> ranked = SimpleAIEngine.findAllMovesFromSnapshot(a, g.lastMoveBoardString, botRack, g.tileBucket.getTileCount(), "en");
        // Skill 0.55 picks index ceil(n * 0.55) - 1 of the worst-first list; with 10 moves that is
        // ceil(5.5) - 1 = 5.
        GameMove expected = ranked.get((int) Math.ceil(ranked.size() * 0.55) - 1);
        // The last history entry is the bot's turn, and its "you" flag is the string "False".
        HashMap<String, String> botTurn = g.gameHistory.get(g.gameHistory.size() - 1);
        assertEquals("False", botTurn.get("you"));
        assertEquals(expected.score, Integer.parseInt(botTurn.get("score")));
        assertEquals(botScore + expected.score, g.getPlayer(1).score);
        // moves of equal score may rank in either order
        boolean oneOfThem = false;
        // Passes when any move with the expected score has a word contained in the history's word,
        // case-insensitively.
        for (GameMove m : ranked) oneOfThem |= m.score == expected.score && botTurn.get("word").toUpperCase().contains(m.wordStringWithBlanks(false).toUpperCase());
        assertTrue(oneOfThem);
        // After the bot's move my tray is back to seven tiles.
        assertEquals(7, a.gameBoard.tileTray.getAllTrayTiles().size());
    }

    @Test
    public void aBotGameWaitsForTheWordList() throws Exception {
        start(0);
        // Unloading the lists makes createBotMatch run while the trie is not ready.
        gm.wordList.unloadWordLists();
        gm.createBotMatch("Eve");
        AppHost.idle(500);
        // the player sees why the game did not open; the game is kept and the word list is being built
        assertTrue(banners().contains(LanguageManager.getSingleton().getLocalizedString(R.string.preparing_computer_opponent)));
        assertNull(a.gameBoard.game);
        // The new game is the first stored local game.
        HashMap<String, String> stored = gm.getLocalGames().get(0);
        assertEquals("Eve", stored.get("player1_name"));
        assertTrue(AppHost.until(() -> gm.wordList.trieReady));
        // opening it again (as its row in My Games does) now loads it
        a.gameBoard.loadGame(gm.getlocalGame(stored.get("gameID")));
        assertEquals(stored.get("gameID"), myTurn().gameID);
    }

    @Test
    public void hintPlacesTheBestMoveForOneTokenATurn() throws Exception {
        // Five promo tokens so that hints can be paid for.
        start(5);
        gm.createBotMatch("Hal");
        myTurn();
        int tokens = gm.getTokens();
        // The best rank is worked out before the hint, from the same moves and bag count the board
        // uses.
        int tilesLeft = a.gameBoard.game.tileBucket.getTileCount();
        int bestRank = Integer.MIN_VALUE;
        for (GameMove m : moves()) bestRank = Math.max(bestRank, SimpleAIMoveRanker.rankForScore(m.score, m.usedTrayTiles(), tilesLeft));
        a.gameBoard.actionBarHintButton.performClick();
        // The hint has finished once tiles are on the board and no tile animates.
        assertTrue(AppHost.until(() -> a.gameBoard.tileBoard.getTrayTiles().size() > 0 && gm.animTiles.isEmpty()));
        AppHost.idle(500);
        TileBoard board = a.gameBoard.tileBoard;
        // the best-ranked move: its score, adjusted for the letters it spends, is the highest
        assertTrue(board.status);
        // The placed move's rank equals the best rank, even if a different move of equal rank was
        // chosen.
        assertEquals(bestRank, SimpleAIMoveRanker.rankForScore(board.score, board.getTrayTiles(), tilesLeft));
        assertEquals(View.VISIBLE, board.scoreBadge.getVisibility());
        // The first hint of a turn costs one token.
        assertEquals(tokens - 1, gm.getTokens());
        // again in the same turn: free
        a.gameBoard.actionBarHintButton.performClick();
        assertTrue(AppHost.until(() -> a.gameBoard.tileBoard.getTrayTiles().size() > 0 && gm.animTiles.isEmpty()));
        assertEquals(tokens - 1, gm.getTokens());
        // next turn: one token again
        Game g = a.gameBoard.game;
        int move = g.moveID;
        playAndConfirm();
        // Two moves on: my play and the computer's.
        assertTrue(AppHost.until(() -> g.moveID == move + 2));
        myTurn();
        a.gameBoard.actionBarHintButton.performClick();
        assertTrue(AppHost.until(() -> a.gameBoard.tileBoard.getTrayTiles().size() > 0 && gm.animTiles.isEmpty()));
        assertEquals(tokens - 2, gm.getTokens());
        // After the ledger flushes, its last known balance shows both spendings too.
        AppHost.waitFor(() -> TokenLedger.pendingOps().isEmpty());
        assertEquals(tokens - 2, TokenLedger.lastKnownBalance());
    }

    @Test
    public void rankShowsWhereMyPlacementRanks() throws Exception {
        start(5);
        gm.createBotMatch("Hal");
        myTurn();
        int tokens = gm.getTokens();
        List<GameMove> moves = moves();
        // A middle move, so some moves score more and some less.
        GameMove mine = moves.get(moves.size() / 2);
        AppHost.place(a, mine);
        TileBoard board = a.gameBoard.tileBoard;
        assertEquals(mine.score, board.score);
        assertEquals(View.VISIBLE, board.rankBadge.getVisibility());
        // The badge tap opens the popup without data; tapping the popup pays for and shows the
        // rank.
        tapOnBoard(board.rankBadge);
        assertEquals(View.VISIBLE, board.rankPopup.getVisibility());
        assertFalse(board.rankPopup.showData);
        tapOnBoard(board.rankPopup);
        AppHost.idle(1500);
        assertTrue(board.rankPopup.showData);
        assertEquals(tokens - 1, gm.getTokens());
        // betterPlays counts moves, while myRank is the share of distinct scores at or below mine.
        // With scores 4, 6, 6, 9, 12 and mine 6: better is 2, there are 4 distinct scores, 4 and 6
        // are at or below, so myRank is 2 / 4 = 0.5.
        int better = 0;
        java.util.Set<Integer> scores = new java.util.HashSet<>();
        java.util.Set<Integer> atOrBelow = new java.util.HashSet<>();
        for (GameMove m : moves) {
            if (m.score > mine.score) better++;
            scores.add(m.score);
            if (m.score <= mine.score) atOrBelow.add(m.score);
        }
        assertEquals(better, board.rankPopup.betterPlays);
        assertEquals((float) atOrBelow.size() / scores.size(), board.rankPopup.myRank, 0.0001);
        // closed and opened again in the same turn: shown without another token
        tapOnBoard(board.rankPopup);
        tapOnBoard(board.rankBadge);
        AppHost.idle(1500);
        assertTrue(board.rankPopup.showData);
        assertEquals(tokens - 1, gm.getTokens());
    }

    /** A one-player local game (as pass-and-play stores it) with a known rack and the next letters of the bag. */
    private Game soloGame(String rack, String bagFront) {
        Game g = new Game(a);
        g.initGameWithNumPlayers(1, "en");
        g.online = false;
        g.trialUpgrade = false;
        g.getPlayer(0).name = "Me";
        // The whole tile set is the bag plus the rack already dealt.
        ArrayList<String> rest = new ArrayList<>(Arrays.asList((g.tileBucket.exportTileSting() + " " + g.getPlayer(0).exportTileString()).split(" ")));
        // Removes each wanted tile once, failing if that letter isn't left, so the totals per
        // letter stay as dealt.
        for (String l : (rack + " " + bagFront).split(" ")) assertTrue(rest.remove(l));
        g.getPlayer(0).importTileString(rack);
        // The chosen letters go to the front of the bag and the rest follow, so the next draws are
        // known.
        g.tileBucket.importTileString(bagFront + " " + String.join(" ", rest));
        // Saved, then loaded back through gm, the way a stored local game is opened.
        gm.saveLocalGame(g);
        a.gameBoard.loadGame(gm.getlocalGame(g.gameID));
        return myTurn();
    }

    /** Plays the lowest-scoring move that uses a letter of the best move, so the best play is gone with it. */
    private GameMove[] playWeakMove() {
        List<GameMove> moves = moves();
        // Sorted by raw score, not by rank, so best is the top scorer.
        moves.sort((x, y) -> Integer.compare(x.score, y.score));
        GameMove best = moves.get(moves.size() - 1);
        GameMove weak = null;
        for (GameMove m : moves) {
            // Takes the first, therefore lowest-scoring, move that scores below best and uses one
            // of best's tray tiles, as contains decides.
            for (Tile t : m.usedTrayTiles()) if (weak == null && m.score < best.score && best.usedTrayTiles().contains(t)) weak = m;
        }
        AppHost.place(a, weak);
        playAndConfirm();
        Game g = a.gameBoard.game;
        // Waits for moveID 2, so this is meant for the first move of a game from soloGame.
        assertTrue(AppHost.until(() -> g.moveID == 2 && a.gameBoard.playButton.isEnabled() && gm.animTiles.isEmpty()));
        return new GameMove[]{weak, best};
    }

    /**
     * Opens the board's menu and taps the given group, idling after each step so the menu is open
     * and the tap handled.
     */
    private void hamburger(int group) {
        a.gameBoard.hamburgerButton.performClick();
        AppHost.idle(600);
        AppHost.tap(a, a.findViewById(group));
        AppHost.idle(700);
    }

    @Test
    public void theHighestScoringPlayIsCelebratedAndAHintWithTheTrayOnTheBoardFreesTheBoard() throws Exception {
        start(5);
        soloGame("S T A R E D I", "O U N L M P G C");
        // all seven tiles on the board, then a hint: the tiles come back and the board takes moves again
        int col = 1;
        // Places the seven tray tiles on row 3, columns 1 to 7.
        for (Tile t : a.gameBoard.tileTray.getAllTrayTiles()) AppHost.touch(a, t, a.gameBoard.tileBoard.mBaseArray[3][col++], 0);
        assertEquals(7, a.gameBoard.tileBoard.getTrayTiles().size());
        a.gameBoard.actionBarHintButton.performClick();
        assertTrue(AppHost.until(() -> a.gameBoard.tileTray.getAllTrayTiles().size() == 7 && gm.animTiles.isEmpty()));
        assertTrue(a.gameBoard.playButton.isEnabled());
        // the move that scores most is played: the board says so
        List<GameMove> moves = moves();
        moves.sort((x, y) -> Integer.compare(x.score, y.score));
        AppHost.place(a, moves.get(moves.size() - 1));
        a.gameBoard.playButton.performClick();
        AppHost.idle(500);
        // Presses OK on the topmost fragment directly, with no idle before the check below.
        a.fragmentStack.get(a.fragmentStack.size() - 1).getView().findViewById(R.id.ButtonOK).performClick();
        // the message is on the board as its animation starts
        assertTrue(AppHost.texts(a.gameBoard).contains(LanguageManager.getSingleton().getLocalizedString(R.string.highest_scoring_play)));
    }

    @Test
    public void bestPlayRevealsTheBestMoveOfTheLastTurn() throws Exception {
        start(5);
        soloGame("S T A R E D I", "O U N L M P G C");
        // Element 1 is the best move the turn offered before the weak play.
        GameMove best = playWeakMove()[1];
        int tokens = gm.getTokens();
        hamburger(R.id.bestPlayGroup);
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof BestPlayDialog));
        BestPlayDialog d = (BestPlayDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(best.score, d.bestScore);
        // Opening the dialog costs nothing; the token is spent when the best move is played.
        assertEquals(tokens, gm.getTokens());
        d.findViewById(R.id.playBestMoveButton).performClick();
        // The wait ends when the definition button becomes enabled.
        assertTrue(AppHost.until(() -> d.findViewById(R.id.definitionButton).isEnabled()));
        assertEquals(tokens - 1, gm.getTokens());
        // The dialog's board holds just the tiles the best move takes from the tray.
        assertEquals(d.bestMove.usedTrayTiles().size(), ((TileBoard) d.findViewById(R.id.tileBoard)).getBoardTiles().size());
    }

    @Test
    public void withoutTokensHintRankAndBestPlayDoWhatTheirCodeSays() throws Exception {
        start(0);
        // Spends everything left, repeating up to five times while a balance remains and letting
        // the ledger flush between rounds.
        for (int i = 0; i < 5 && gm.getTokens() > 0; i++) {
            gm.useTokens(gm.getTokens());
            AppHost.waitFor(() -> TokenLedger.pendingOps().isEmpty());
            AppHost.idle(500);
        }
        assertEquals(0, gm.getTokens());
        soloGame("S T A R E D I", "O U N L M P G C");
        LanguageManager lm = LanguageManager.getSingleton();
        // hint: an alert, nothing placed
        a.gameBoard.actionBarHintButton.performClick();
        AppHost.idle(1000);
        assertTrue(AppHost.ok(a, lm.getLocalizedString(R.string.out_of_tokens)));
        // Nothing was taken from the tray.
        assertEquals(0, a.gameBoard.tileBoard.getTrayTiles().size());
        // rank: the store is offered (its offerings can't load here)
        AppHost.place(a, moves().get(0));
        tapOnBoard(a.gameBoard.tileBoard.rankBadge);
        tapOnBoard(a.gameBoard.tileBoard.rankPopup);
        assertTrue(AppHost.ok(a, lm.getLocalizedString(R.string.out_of_tokens_message)));
        assertTrue(banners().contains(lm.getLocalizedString(R.string.storefront_not_loaded)));
        // The turn's rank is not marked used, so nothing was bought.
        assertFalse(a.gameBoard.game.rankUsed);
        // Waits for the out-of-tokens banner to go before the next step.
        assertTrue(AppHost.until(() -> !banners().contains(lm.getLocalizedString(R.string.out_of_tokens_message))));
        // best play: the store is offered instead of the reveal
        a.gameBoard.recallButton.performClick();
        AppHost.idle(1000);
        playWeakMove();
        hamburger(R.id.bestPlayGroup);
        assertTrue(AppHost.until(() -> banners().contains(lm.getLocalizedString(R.string.out_of_tokens_message))));
        assertFalse(ShadowDialog.getLatestDialog() instanceof BestPlayDialog);
        assertEquals(0, gm.getTokens());
    }

    @Test
    public void engineKeepsTheRules() throws Exception {
        // No game is set up; the engine works from snapshot strings and the word list.
        a = AppHost.start();
        gm = GlobalMonkey.getSingleton();
        AppHost.waitFor(() -> gm.wordList.trieReady);
        // first move: every move covers a centre square; CAT on one level scores 2 a tile
        List<GameMove> first = SimpleAIEngine.findAllMovesFromSnapshot(a, "", "C A T D O G S", 80, "en");
        assertFalse(first.isEmpty());
        boolean cat = false;
        for (GameMove m : first) {
            boolean centre = false;
            // The centre squares are rows and columns 4 and 5 of the 10 by 10 grid.
            for (ScoreMonkeySpot s : m.allSpots()) centre |= s.row >= 4 && s.row <= 5 && s.col >= 4 && s.col <= 5;
            assertTrue(m.wordStringWithBlanks(false), centre);
            cat |= m.wordStringWithBlanks(false).equalsIgnoreCase("cat") && m.score == 6;
        }
        assertTrue(cat);
        // on CAT (row 4, columns 3-5): valid cross-words, no lone plural S, no covering of the whole word,
        // no letter on itself; O stacked on A makes COT for 1+2+1
        String board = "4300C 4400A 4500T";
        boolean cot = false, twoCovered = false;
        for (GameMove m : SimpleAIEngine.findAllMovesFromSnapshot(a, board, "S O X A R D U", 80, "en")) {
            // A fresh grid for each move, so one move's tiles don't leak into the next check.
            String[][] grid = grid(board);
            int covered = 0;
            List<int[]> placed = new ArrayList<>();
            for (int i = 0; i < m.allTiles().size(); i++) {
                Tile t = m.allTiles().get(i);
                ScoreMonkeySpot s = m.allSpots().get(i);
                // Only tray tiles are checked; null entries and tiles already on the board are
                // skipped.
                if (t == null || !t.trayMember) continue;
                // No tile lands on the same letter that lies under it.
                assertFalse(t.letter.equalsIgnoreCase(grid[s.row][s.col]));
                if (s.row == 4 && s.col >= 3 && s.col <= 5) covered++;
                grid[s.row][s.col] = t.letter.toLowerCase();
                placed.add(new int[]{s.row, s.col});
            }
            assertTrue(covered < 3);
            twoCovered |= covered == 2;
            // A single tile at (4, 6) would only append a letter after CAT, the lone plural S this
            // rule bars.
            assertFalse(placed.size() == 1 && placed.get(0)[0] == 4 && placed.get(0)[1] == 6);
            for (int[] p : placed) {
                // Every placed tile's across and down runs must be words once they are two or more
                // letters long.
                for (String w : new String[]{run(grid, p[0], p[1], 0), run(grid, p[0], p[1], 1)}) {
                    assertTrue(w, w.length() < 2 || gm.wordList.isWordInTrie(w, 2, "en"));
                }
            }
            // COT is a single O at column 4 scoring 4.
            cot |= placed.size() == 1 && placed.get(0)[1] == 4 && m.score == 4 && m.wordStringWithBlanks(false).equalsIgnoreCase("cot");
        }
        assertTrue(cot && twoCovered);
        // a full stack (5) takes no tile, though words may read through it
        for (GameMove m : SimpleAIEngine.findAllMovesFromSnapshot(a, "4400A 4400B 4400C 4400D 4400E", "M N T O A S R", 80, "en")) {
            for (int i = 0; i < m.allTiles().size(); i++) {
                Tile t = m.allTiles().get(i);
                assertFalse(t != null && t.trayMember && m.allSpots().get(i).row == 4 && m.allSpots().get(i).col == 4);
            }
        }
    }

    /**
     * Builds a 10 by 10 grid of lower-cased letters from a snapshot; empty squares stay null and
     * later tiles overwrite earlier ones on the same square.
     */
    private static String[][] grid(String board) {
        String[][] g = new String[10][10];
        for (String tok : board.split(" ")) g[tok.charAt(0) - '0'][tok.charAt(1) - '0'] = tok.substring(4).toLowerCase();
        return g;
    }

    /** The word through (r, c) across (dir 0) or down (dir 1). */
    private static String run(String[][] g, int r, int c, int dir) {
        int dr = dir, dc = 1 - dir;
        while (r - dr >= 0 && c - dc >= 0 && g[r - dr][c - dc] != null) { r -= dr; c -= dc; }
        StringBuilder w = new StringBuilder();
        for (; r < 10 && c < 10 && g[r][c] != null; r += dr, c += dc) w.append(g[r][c]);
        return w.toString();
    }

    @Test
    public void skillPicksItsShareOfTheRankedMoves() throws Exception {
        a = AppHost.start();
        gm = GlobalMonkey.getSingleton();
        AppHost.waitFor(() -> gm.wordList.trieReady);
        // A new player's skill is 0.95, computerLevel 0 gives 0.55, and a set computerSkill
        // overrides both.
        Player p = new Player();
        assertEquals(0.95f, p.computerSkill(), 0.001);
        p.computerLevel = 0;
        assertEquals(0.55f, p.computerSkill(), 0.001);
        p.computerSkill = 0.8f;
        assertEquals(0.8f, p.computerSkill(), 0.001);
        p.importTileString("C A T D O G S");
        TileBoard board = a.gameBoard.tileBoard;
        List<GameMove> ranked = SimpleAIEngine.findAllMoves(board, p, 80, "en");
        // Gives the board the same ranking, so findBestPlay chooses from the same list.
        a.gameBoard.allPossibleMoves = new ArrayList<>(ranked);
        int n = ranked.size();
        assertTrue(n > 10);
        float[] skills = {0f, 0.55f, 0.8f, 1f};
        // Skill s picks index ceil(n * s) - 1; skill 0 is expected at index 0, where the formula
        // would give -1, and skill 1 at the last index.
        int[] index = {0, (int) Math.ceil(n * 0.55) - 1, (int) Math.ceil(n * 0.8) - 1, n - 1};
        for (int i = 0; i < skills.length; i++) {
            assertEquals(ranked.get(index[i]).getSsig(), SimpleAIEngine.findBestMove(board, p, 80, skills[i], "en").getSsig());
            assertEquals(ranked.get(index[i]).getSsig(), a.gameBoard.findBestPlay(skills[i]).getSsig());
        }
        // ranked from worst to best: score adjusted by the letters spent
        for (int i = 1; i < n; i++) {
            assertTrue(SimpleAIMoveRanker.rankForScore(ranked.get(i - 1).score, ranked.get(i - 1).usedTrayTiles(), 80)
                    <= SimpleAIMoveRanker.rankForScore(ranked.get(i).score, ranked.get(i).usedTrayTiles(), 80));
        }
    }
}
