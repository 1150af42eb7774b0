/*
 * Plays online games between a user signed into the app and other users who act through raw HTTP
 * calls to GameServerStandIn. Helpers at the top make the other side's requests (challenge,
 * accept, fetch a game, send a move with the app's hash). They also read back which section a
 * nick's row sits under in onlineGamesFragment.games. Each test builds server state first, then
 * starts the app signed in, opens My Games, and waits for polling or a refresh to bring the
 * server's state before asserting. Compose helpers walk the window's semantics tree for the
 * previous-opponents grid, and drag sends touch events through the decor view to place tiles on
 * the board.
 */
package com.torlenex.upwords;

import static com.torlenex.upwords.OnlineKit.answer;
import static com.torlenex.upwords.OnlineKit.banners;
import static com.torlenex.upwords.OnlineKit.http;
import static com.torlenex.upwords.OnlineKit.openMyGames;
import static com.torlenex.upwords.OnlineKit.waitBanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import com.torlenex.upwords.OnlineKit.User;
import com.torlenex.upwords.server.GameServerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Online games between two players; the second one acts over HTTP as its own device would. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGamesJobsTest {

    // ----- the other device's calls

    private static String challenge(User from, User to) throws Exception {
        // Sends the challenge by nick and returns the new game's id from ok.gameID. A reply
        // without "ok" throws JSONException, which fails the test.
        return http("/sendGame?lang=en&nick=" + to.nick + "&" + from.auth()).getJSONObject("ok").getString("gameID");
    }

    private static JSONObject game(User u, String id) {
        // optJSONObject gives null for an error reply, so callers can tell a game that no longer
        // exists from one that is there.
        return http("/getGame?gameID=" + id + "&" + u.auth()).optJSONObject("ok");
    }

    /** A move sent as the app sends it (same fields and hash); the stand-in keeps what it is given. */
    private static void move(User u, String id, String action, String board, String words, int points) throws Exception {
        // The mover's current view of the game supplies the tray, bucket, score and moveID, so the
        // update carries the moveID the server expects next. The new score is yourScore plus
        // points.
        JSONObject g = game(u, id);
        String tray = g.getString("yourTray");
        String bucket = g.getString("bucket");
        int score = Integer.parseInt(g.getString("yourScore")) + points;
        // The hash covers tray, board, bucket, words, points and new score joined in that order,
        // with one character stripped, as uppercase MD5 hex. For example, with words "CAT:5",
        // points 5 and a previous score of 0, the input ends in "CAT:555".
        String hash = MD5Util.md5Hex((tray + board + bucket + words + points + score).replace("\u00d1", "")).toUpperCase();
        // Only the string fields go through OnlineKit.enc; the numbers and the action are sent as
        // they are.
        http("/updateGame?gameID=" + id + "&hash=" + hash + "&tray=" + OnlineKit.enc(tray) + "&board=" + OnlineKit.enc(board)
                + "&score=" + score + "&bucket=" + OnlineKit.enc(bucket) + "&lastWordsPlayed=" + OnlineKit.enc(words)
                + "&lastPointsRecieved=" + points + "&moveID=" + g.getString("moveID") + "&lastPlayerAction=" + action + "&" + u.auth());
    }

    private static String favorite(User u, String nick) {
        // Previous opponents come back under ok.o. The favorite value for the nick is returned, or
        // null when the nick is not in the list.
        org.json.JSONArray list = http("/getPrevOpponents?" + u.auth()).optJSONObject("ok").optJSONArray("o");
        for (int i = 0; i < list.length(); i++) {
            if (nick.equals(list.optJSONObject(i).optString("nick"))) return list.optJSONObject(i).optString("favorite");
        }
        return null;
    }

    /** A game between them, accepted by `to`, whose turn it is. */
    private static String accepted(User from, User to) throws Exception {
        String id = challenge(from, to);
        // The accept is sent as the challenged user, which leaves the first move to them.
        http("/ac?gameID=" + id + "&" + to.auth());
        return id;
    }

    /** The section label the game row with this nick is listed under. */
    private static String sectionOf(MainActivity a, String nick) {
        // Rows are in display order and each labelCell row starts a section, so the last label
        // seen before the nick's row names its section. The result is null when no row has that
        // nick.
        String section = null;
        for (HashMap<String, String> r : a.onlineGamesFragment.games) {
            if ("labelCell".equals(r.get("cellType"))) section = r.get("title");
            if (nick.equals(r.get("nick"))) return section;
        }
        return null;
    }

    private static void openCreateGame(MainActivity a) {
        OnlineKit.tapRow(a.onlineGamesFragment.gamesList, a.onlineGamesFragment.games, r -> "createGameCell".equals(r.get("cellType")));
    }

    private static void tapCreateRow(MainActivity a, String cellType) {
        // Every row of that cell type is tapped, not only the first, with id 0; the idle after the
        // loop lets the screen it opens settle.
        ListView list = OnlineKit.top(a, CreateGameFragment.class).getView().findViewById(R.id.createGameList);
        List values = ((UpwordsListArrayAdapter) list.getAdapter()).values;
        for (int i = 0; i < values.size(); i++) {
            if (cellType.equals(((HashMap) values.get(i)).get("cellType"))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        }
        AppHost.idle(800);
    }

    // ----- jobs

    @Test
    public void myGamesListsEverySectionAndPollingBringsNewChallenges() throws Exception {
        // Each other user ends in a different section: me challenged b, c challenged me, d's game
        // waits on me, e's game waits on e, and f's game is finished.
        User me = OnlineKit.newUser("Me");
        User b = OnlineKit.newUser("Ys"), c = OnlineKit.newUser("Cb"), d = OnlineKit.newUser("Yt"), e = OnlineKit.newUser("Tt"), f = OnlineKit.newUser("Dn");
        challenge(me, b);
        challenge(c, me);
        accepted(d, me);
        accepted(me, e);
        // f resigns a game f has accepted, which moves it to Completed.
        http("/resignGame?gameID=" + accepted(me, f) + "&" + f.auth());
        // A rate of 1 makes the list's timer poll quickly. The finally block sets it back to 20 so
        // other tests see the usual rate.
        GameServerStandIn.setPollingRate(1);
        try {
            MainActivity a = OnlineKit.startSignedIn(me);
            // A local pass-and-play game is added, matching the Offline Matches label expected in
            // the order below.
            GlobalMonkey.getSingleton().createPassAndPlay();
            AppHost.idle(1500);
            openMyGames(a);
            // Waits until f's row is listed before reading the other rows.
            assertTrue(AppHost.waitFor(() -> sectionOf(a, f.nick) != null));
            assertEquals("You Challenged", sectionOf(a, b.nick));
            assertEquals("Challenged By", sectionOf(a, c.nick));
            assertEquals("Your Turn", sectionOf(a, d.nick));
            assertEquals("Their Turn", sectionOf(a, e.nick));
            assertEquals("Completed", sectionOf(a, f.nick));
            List<String> labels = new ArrayList<>();
            for (HashMap<String, String> r : a.onlineGamesFragment.games) {
                if ("labelCell".equals(r.get("cellType"))) labels.add(r.get("title"));
            }
            // Checks the exact section order, not just that each label is present.
            assertEquals(List.of("You Challenged", "Challenged By", "Your Turn", "Their Turn", "Offline Matches", "Completed"), labels);

            // nothing is tapped: the polling timer, at the rate the server gives, picks up a new challenge
            User g = OnlineKit.newUser("Nw");
            challenge(g, me);
            assertTrue(AppHost.waitFor(() -> "Challenged By".equals(sectionOf(a, g.nick))));
            // The fragment took its polling rate from the server.
            assertEquals(1, a.onlineGamesFragment.pollingRate);
        } finally {
            GameServerStandIn.setPollingRate(20);
        }
    }

    @Test
    public void randomOpponentPairsWithTheQueueOrQueues() throws Exception {
        User b = OnlineKit.newUser("Rq");
        // empty the queue of players other tests left there, then wait in it
        while (!http("/randomGame?ranked=0&" + b.auth()).has("cue")) {
            // paired with a leftover player
        }
        // The loop ended on a reply holding "cue", so b is now the one player waiting in the
        // queue, and a First Available request pairs with b.
        User me = OnlineKit.newUser("Rm");
        MainActivity a = OnlineKit.startSignedIn(me);
        openMyGames(a);
        openCreateGame(a);
        tapCreateRow(a, "randomCell");
        answer(a, null, false); // First Available
        assertTrue(waitBanner(a, "You've been paired with " + b.nick + "!"));
        // The paired game lands under Your Turn.
        assertTrue(AppHost.waitFor(() -> "Your Turn".equals(sectionOf(a, b.nick))));

        tapCreateRow(a, "randomCell");
        answer(a, null, true); // Skill Level
        assertTrue(waitBanner(a, "the next player at your skill level"));
        User c = OnlineKit.newUser("Rp");
        // A new request from c returns me's nick, which shows the app's Skill Level request left
        // me waiting in the queue.
        assertEquals("the app's player waits in the queue", me.nick, http("/randomGame?ranked=0&" + c.auth()).getJSONObject("ok").getString("nick"));
    }

    // ----- Compose: the semantics of the app's windows

    private static List<SemanticsNode> composeNodes(MainActivity a) {
        // Only Compose roots under this activity's decor view are searched.
        List<SemanticsNode> out = new ArrayList<>();
        collectRoots(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectRoots(View v, List<SemanticsNode> out) {
        // Compose roots are found by the RootForTest interface, recursing through ordinary
        // ViewGroups to reach them.
        if (v instanceof RootForTest) {
            // as Compose's test rule does: Robolectric draws nothing, and Compose measures lazy lists while drawing
            ((RootForTest) v).measureAndLayoutForTest();
            // The unmerged tree keeps each text node separate, so labels are not combined into
            // their parents.
            collectNodes(((RootForTest) v).getSemanticsOwner().getUnmergedRootSemanticsNode(), out);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectRoots(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void collectNodes(SemanticsNode n, List<SemanticsNode> out) {
        // Pre-order: a node comes before its children, which keeps tree order.
        out.add(n);
        for (SemanticsNode c : n.getChildren()) collectNodes(c, out);
    }

    private static String label(SemanticsNode n) {
        // Text is preferred over content description. Both properties hold lists, so the label is
        // the list's string form, wrapped in brackets; that is why composeClick matches on a
        // leading "[".
        if (n.getConfig().contains(SemanticsProperties.INSTANCE.getText())) return n.getConfig().get(SemanticsProperties.INSTANCE.getText()).toString();
        if (n.getConfig().contains(SemanticsProperties.INSTANCE.getContentDescription())) return n.getConfig().get(SemanticsProperties.INSTANCE.getContentDescription()).toString();
        return "";
    }

    /** The texts shown, in tree order. */
    private static String composeTexts(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        // Labels are joined with spaces in tree order, so indexOf comparisons tell which tile
        // comes first.
        for (SemanticsNode n : composeNodes(a)) sb.append(label(n)).append(' ');
        return sb.toString();
    }

    /** Waits for a text in the Compose tree; frames need the fake clock to move. */
    private static boolean showsInCompose(MainActivity a, String text) {
        // Gives up after ten seconds of wall-clock time, idling 100 ms of looper time per pass.
        long end = System.currentTimeMillis() + 10000;
        while (!composeTexts(a).contains(text) && System.currentTimeMillis() < end) {
            AppHost.idle(100);
        }
        return composeTexts(a).contains(text);
    }

    /** Clicks the nth node whose text or description starts with the prefix, through its clickable ancestor. */
    private static void composeClick(MainActivity a, String prefix, int nth) {
        for (SemanticsNode n : composeNodes(a)) {
            // nth is only counted down on a match, so 0 picks the first match and 1 the second.
            if (label(n).startsWith("[" + prefix) && nth-- == 0) {
                while (!n.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) n = n.getParent();
                // The node itself or its nearest ancestor that has a click action handles the
                // click.
                n.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
                AppHost.idle(800);
                return;
            }
        }
        throw new AssertionError("nothing labelled " + prefix + " in " + composeTexts(a));
    }

    @Test
    public void challengeASuggestedOrPreviousOpponentOrANick() throws Exception {
        User me = OnlineKit.newUser("Ch");
        User older = OnlineKit.newUser("Aa"), newer = OnlineKit.newUser("Zz"), byNick = OnlineKit.newUser("Bn");
        // older resigns, making older a previous opponent with a finished game.
        http("/resignGame?gameID=" + accepted(me, older) + "&" + older.auth());
        Thread.sleep(1100); // a later second: the more recent opponent
        accepted(newer, me);
        MainActivity a = OnlineKit.startSignedIn(me);
        openMyGames(a);
        openCreateGame(a);

        // the carousel of suggested opponents
        ListView list = OnlineKit.top(a, CreateGameFragment.class).getView().findViewById(R.id.createGameList);
        UpwordsListArrayAdapter adapter = (UpwordsListArrayAdapter) list.getAdapter();
        // The carousel row is found by its "opponentScroll" cell type, and its view is built from
        // the adapter; if several rows matched, the last one would be used.
        ViewGroup carousel = null;
        for (int i = 0; i < adapter.values.size(); i++) {
            if ("opponentScroll".equals(((HashMap) adapter.values.get(i)).get("cellType"))) {
                carousel = adapter.getView(i, null, list).findViewById(R.id.opponentLayout);
            }
        }
        // An effectively final copy lets the lambda use the carousel.
        ViewGroup cells = carousel;
        // The cells fill in after the row is built, so the test waits for more than one child.
        assertTrue(AppHost.waitFor(() -> cells.getChildCount() > 1));
        View suggested = null;
        // Takes the first cell whose title is not the player's own nick; cells with no
        // opponentTitle view are skipped.
        for (int i = 0; i < cells.getChildCount() && suggested == null; i++) {
            TextView t = cells.getChildAt(i).findViewById(R.id.opponentTitle);
            if (t != null && !me.nick.equals(t.getText().toString())) suggested = cells.getChildAt(i);
        }
        String suggestedNick = ((TextView) suggested.findViewById(R.id.opponentTitle)).getText().toString();
        suggested.performClick();
        // Tapping a suggested opponent opens the Send Challenge banner, and yes sends it.
        assertTrue(waitBanner(a, "Send Challenge"));
        answer(a, null, true);
        assertTrue(waitBanner(a, "Challenge sent!"));
        assertTrue(AppHost.waitFor(() -> "You Challenged".equals(sectionOf(a, suggestedNick))));

        // previous opponents: the Compose grid, newest first
        tapCreateRow(a, "friendCell");
        assertTrue(showsInCompose(a, older.nick));
        // newer became an opponent a second after older, so its nick comes first in the tree's
        // text.
        assertTrue(composeTexts(a).indexOf(newer.nick) < composeTexts(a).indexOf(older.nick));
        composeClick(a, "Favorite", 0); // the star on newer's tile (newest first)
        // The star is saved on the server as favorite "1" for newer.
        assertTrue(AppHost.waitFor(() -> "1".equals(favorite(me, newer.nick))));

        // Tapping older's tile asks whether to challenge older, and yes sends the challenge.
        composeClick(a, older.nick, 0);
        answer(a, null, true);
        assertTrue(waitBanner(a, "Challenge sent!"));
        composeClick(a, "By Nickname", 0);
        // By Nickname asks for a nick; the answer types byNick's nick and confirms.
        answer(a, byNick.nick, true);
        assertTrue(AppHost.waitFor(() -> "You Challenged".equals(sectionOf(a, byNick.nick))
                && "You Challenged".equals(sectionOf(a, older.nick))));
    }

    @Test
    public void acceptOrDeclineAChallengeFromItsRow() throws Exception {
        User me = OnlineKit.newUser("Ac");
        // c's challenge will be accepted, d's declined, and me's challenge to e stays pending.
        User c = OnlineKit.newUser("Cy"), d = OnlineKit.newUser("Cn"), e = OnlineKit.newUser("Cw");
        challenge(c, me);
        String declined = challenge(d, me);
        challenge(me, e);
        MainActivity a = OnlineKit.startSignedIn(me);
        openMyGames(a);
        // e's row is the one checked to confirm the list has loaded.
        assertTrue(AppHost.waitFor(() -> sectionOf(a, e.nick) != null));
        OnlineKit.tapGameRow(a, c.nick);
        assertTrue(banners(a).contains(c.nick + " has challenged you to a game!"));
        answer(a, null, true);
        assertTrue(AppHost.waitFor(() -> "Your Turn".equals(sectionOf(a, c.nick))));
        OnlineKit.tapGameRow(a, d.nick);
        // Declining removes the row, and the game is removed on the server too, as d's "nogame"
        // error shows.
        answer(a, null, false);
        assertTrue(AppHost.waitFor(() -> sectionOf(a, d.nick) == null));
        assertEquals("nogame", http("/getGame?gameID=" + declined + "&" + d.auth()).getJSONObject("e").getString("m"));
        OnlineKit.tapGameRow(a, e.nick);
        // Tapping a challenge the player sent, which the opponent has not accepted yet, only shows
        // a banner.
        assertTrue(waitBanner(a, e.nick + " hasn't accepted your challenge yet."));
    }

    /** A finger drags a view onto another (screen coordinates, through the window). */
    private static void drag(MainActivity a, View from, View to) {
        // The drag goes from the centre of one view to the centre of the other in screen
        // coordinates. It is a DOWN at the source, one MOVE straight to the target and an UP
        // there, 30 ms apart, all sent to the decor view so the app routes them as real touches.
        int[] f = new int[2];
        int[] t = new int[2];
        from.getLocationOnScreen(f);
        to.getLocationOnScreen(t);
        float fx = f[0] + from.getWidth() / 2f, fy = f[1] + from.getHeight() / 2f, tx = t[0] + to.getWidth() / 2f, ty = t[1] + to.getHeight() / 2f;
        View root = a.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fx, fy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, tx, ty, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, tx, ty, 0));
        AppHost.idle(300);
    }

    private static GameBoard openGame(MainActivity a, String nick, String id) {
        // Waits until the board holds the tapped game, matched by id, not just any game.
        OnlineKit.tapGameRow(a, nick);
        assertTrue(AppHost.waitFor(() -> a.gameBoard.game != null && id.equals(a.gameBoard.game.gameID)));
        AppHost.idle(3000); // the tray fills, the summary shows
        return a.gameBoard;
    }

    @Test
    public void playAnOnlineMoveThatTheOpponentSeesThenTheWinnerBanner() throws Exception {
        User me = OnlineKit.newUser("Pm");
        User b = OnlineKit.newUser("Po");
        String id = accepted(b, me);
        MainActivity a = OnlineKit.startSignedIn(me);
        // The word trie must be ready before the board can list possible moves.
        assertTrue(AppHost.waitFor(() -> GlobalMonkey.getSingleton().wordList.trieReady));
        openMyGames(a);
        assertTrue(AppHost.waitFor(() -> "Your Turn".equals(sectionOf(a, b.nick))));
        GameBoard board = openGame(a, b.nick, id);
        // Moves are only used once the board reports its list of possible moves is valid.
        assertTrue(AppHost.waitFor(board::isAllPossibleMovesValid));
        // Takes the last possible move and drags each of its tiles onto the board cell at that
        // spot's row and column.
        GameMove m = board.allPossibleMoves.get(board.allPossibleMoves.size() - 1);
        for (int i = 0; i < m.allTiles().size(); i++) {
            drag(a, m.allTiles().get(i), board.tileBoard.mBaseArray[m.allSpots().get(i).row][m.allSpots().get(i).col]);
        }
        board.playButton.performClick();
        answer(a, null, true); // Submit Play
        // The server's moveID reaching "2" shows the submitted play arrived. seen is b's view of
        // the game after it.
        assertTrue(AppHost.waitFor(() -> game(b, id).optString("moveID").equals("2")));
        JSONObject seen = game(b, id);
        assertEquals("True", seen.getString("yourTurn"));
        assertFalse(seen.getString("board").isEmpty());

        // the opponent opens the game: the move is on the board and it is their turn
        MainActivity o = OnlineKit.startSignedIn(b);
        openMyGames(o);
        assertTrue(AppHost.waitFor(() -> "Your Turn".equals(sectionOf(o, me.nick))));
        GameBoard theirs = openGame(o, me.nick, id);
        // Runs of whitespace are normalised so layout differences in the export do not matter.
        assertEquals(seen.getString("board").replaceAll("\\s+", " "), theirs.tileBoard.exportTileBoardString().replaceAll("\\s+", " "));
        assertTrue(theirs.game.onlineYourTurn);
        // The play button is pressed with no tiles placed, so the banner it opens offers Pass.
        theirs.playButton.performClick();
        answer(o, null, true); // Pass
        // moveID "3" shows the pass reached the server.
        assertTrue(AppHost.waitFor(() -> game(me, id).optString("moveID").equals("3")));

        // two more passes end it; the list's refresh shows it completed, and opening it shows the winner
        move(me, id, "pass", seen.getString("board"), "", 0);
        move(b, id, "pass", seen.getString("board"), "", 0);
        // Refreshing here avoids waiting for the polling timer.
        GlobalMonkey.getSingleton().refreshGames();
        assertTrue(AppHost.waitFor(() -> "Completed".equals(sectionOf(o, me.nick))));
        OnlineKit.tapGameRow(o, me.nick);
        // The banner names me as winner; me's move is the only one that scored.
        assertTrue(waitBanner(o, me.nick + " wins!"));
        assertTrue(banners(o).contains("Rematch"));
        answer(o, null, true); // Rematch
        assertTrue(waitBanner(o, "Challenge sent!"));
        assertTrue(AppHost.waitFor(() -> "You Challenged".equals(sectionOf(o, me.nick))));
    }

    @Test
    public void resignHideOrDeleteFromTheRowMenuOrTheHamburger() throws Exception {
        User me = OnlineKit.newUser("Rh");
        User x = OnlineKit.newUser("Xd"), y = OnlineKit.newUser("Yh"), z = OnlineKit.newUser("Zr");
        // fresh and longer wait on me, and done is finished because y resigned.
        String fresh = accepted(x, me);
        String done = accepted(me, y);
        http("/resignGame?gameID=" + done + "&" + y.auth());
        String longer = accepted(z, me);
        // Five moves alternate me, z, me, z, me, starting with me, whose turn it is after
        // accepting. Each has an empty action, board and words and 0 points.
        for (int i = 0; i < 5; i++) move(i % 2 == 0 ? me : z, longer, "", "", "", 0);
        MainActivity a = OnlineKit.startSignedIn(me);
        openMyGames(a);
        assertTrue(AppHost.waitFor(() -> sectionOf(a, z.nick) != null));

        // On a game that is still active, Button1 of the row's overflow menu is Delete.
        OnlineKit.gameRow(a, x.nick).findViewById(R.id.overflow).performClick();
        OnlineKit.menu(a, R.id.Button1); // Delete
        assertTrue(banners(a).contains("Delete game with " + x.nick + "?"));
        answer(a, null, true);
        // After the delete, the opponent's getGame returns an error.
        assertTrue(AppHost.waitFor(() -> http("/getGame?gameID=" + fresh + "&" + x.auth()).has("e")));
        assertTrue(AppHost.waitFor(() -> sectionOf(a, x.nick) == null));

        OnlineKit.gameRow(a, y.nick).findViewById(R.id.overflow).performClick();
        // For a finished game, the same button hides the game only from this player's list.
        OnlineKit.menu(a, R.id.Button1); // Hide
        answer(a, null, true);
        assertTrue(AppHost.waitFor(() -> sectionOf(a, y.nick) == null));
        assertEquals("the opponent still has it", "True", game(y, done).getString("gameFinished"));

        // the hamburger on a board after the fifth move resigns, in Spanish as in English
        GameBoard board = openGame(a, z.nick, longer);
        // Spanish is set for the resign banner, and the finally block restores English so other
        // tests see English texts.
        LanguageManager.getSingleton().setLanguage("es");
        try {
            board.hamburgerButton.performClick();
            AppHost.idle(500);
            View resign = a.findViewById(R.id.resignGroup);
            long now = SystemClock.uptimeMillis();
            // The press is sent to the resign group as a DOWN and UP pair at its own (1, 1) rather
            // than through performClick.
            resign.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            resign.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            // The banner's wording is only partly Spanish, and the test checks it exactly as
            // shown.
            assertTrue(waitBanner(a, "Abandonar game with " + z.nick + "?"));
            answer(a, null, true);
        } finally {
            LanguageManager.getSingleton().setLanguage("en");
        }
        // game() gives null while the reply is an error, so that is checked before reading
        // gameFinished.
        assertTrue(AppHost.waitFor(() -> game(z, longer) != null && game(z, longer).optString("gameFinished").equals("True")));
        assertEquals("True", game(z, longer).getString("theyResigned"));
    }

    @Test
    public void rewindStepsThroughAFinishedGame() throws Exception {
        User me = OnlineKit.newUser("Rw");
        User b = OnlineKit.newUser("Rb");
        String id = accepted(b, me);
        // One scoring move of three board lines for 5 points, then b resigns, so the game is
        // finished with one move to rewind through.
        move(me, id, "", "4401C\n4501A\n4601T", "CAT:5", 5);
        http("/resignGame?gameID=" + id + "&" + b.auth());
        MainActivity a = OnlineKit.startSignedIn(me);
        openMyGames(a);
        assertTrue(AppHost.waitFor(() -> "Completed".equals(sectionOf(a, b.nick))));
        GameBoard board = openGame(a, b.nick, id);
        // On a finished game the recall button reads Rewind.
        assertEquals("Rewind", board.recallButton.getText().toString());
        board.recallButton.performClick();
        AppHost.idle(1000);
        // The rewind dialog is the latest dialog shown.
        RewindDialog d = (RewindDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = d.findViewById(R.id.seekBar);
        TileBoard shown = d.findViewById(R.id.tileBoard);
        assertEquals("the deal, then the move with and without its points", 2, bar.getMax());
        // The seek bar starts at the end, showing the three placed tiles.
        assertEquals(2, bar.getProgress());
        assertEquals(3, shown.exportTileBoardString().split("\\s+").length);
        // Two steps back reach the deal, where the board is empty.
        d.findViewById(R.id.prevButton).performClick();
        d.findViewById(R.id.prevButton).performClick();
        assertEquals(0, bar.getProgress());
        assertEquals("", shown.exportTileBoardString());
        // One step forward shows the three tiles again, with 5 in the first score field.
        d.findViewById(R.id.nextButton).performClick();
        assertEquals(3, shown.exportTileBoardString().split("\\s+").length);
        assertEquals("5", ((TextView) d.findViewById(R.id.scoreValue1)).getText().toString());
    }
}
