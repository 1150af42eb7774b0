/*
 * Drives the daily computer challenges and the stats screens end to end under Robolectric, with
 * accounts from SocialHelp and a game server run by GameServerStandIn. Each test signs a player in
 * and, where tokens matter, reads a settled count through tokensSettled, then reaches challenges
 * through openMatches and openChallenge, which replay the app's navigation from Home. Moves made
 * on another device are posted straight over HTTP by move, with the same fields and hash as
 * rm.updateGame. The tests check the dialogs, leaderboard rows and token counts that follow.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torlenex.upwords.server.GameServerStandIn;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily challenge against the computer, its leaderboards and rewards; stats and leaderboards. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeStatsJobsTest {

    @Test
    public void aChallengeIsJoinedForATokenAndTheComputerMovesOnTheDevice() throws Exception {
        MainActivity a = AppHost.start();
        SocialHelp.signIn(SocialHelp.signUp("Cid"));
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        // Settled before joining, so the one-token cost can be measured exactly.
        int tokens = tokensSettled(gm);
        assertTrue(tokens > 0);
        assertTrue(SocialHelp.idleUntil(() -> gm.wordList.trieReady));   // the computer needs the word list

        ComputerChallengeFragment offer = openChallenge(a, 0);
        String bot = ((TextView) offer.getView().findViewById(R.id.challengeName)).getText().toString();
        offer.getView().findViewById(R.id.joinChallengeButton).performClick();
        assertTrue(AppHost.waitFor(() -> SocialHelp.dialog(a, "You've joined the challenge!") != null));
        assertTrue(SocialHelp.idleUntil(() -> a.gameBoard.game != null && a.gameBoard.game.computerChallenge));
        Game game = a.gameBoard.game;
        String id = game.gameID;
        assertEquals(bot, game.getPlayer(1).name);
        assertEquals(tokens - 1, gm.getTokens());
        // The chat button is hidden in a challenge game.
        assertEquals(View.INVISIBLE, a.gameBoard.chatButton.getVisibility());

        // you pass; the device finds the computer's move and sends it with rm.updateGame
        a.gameBoard.playButton.performClick();
        SocialHelp.ok(a, "Pass your turn?");
        // The wait ends when the computer's move has been made and it's my turn again.
        assertTrue(SocialHelp.idleUntil(() -> game.moveID == 3 && game.onlineYourTurn));
        // Reloads the game, which puts a new Game object on the board, and the wait watches for
        // that.
        gm.getGame(id);
        assertTrue(SocialHelp.idleUntil(() -> a.gameBoard.game != game));
        assertEquals(3, a.gameBoard.game.moveID);
        assertTrue(a.gameBoard.game.getPlayer(1).score > 0);
        assertFalse(a.gameBoard.game.tileBoard.trim().isEmpty());

        // hamburger -> leaderboard: this player is still playing the challenge
        a.gameBoard.hamburgerButton.performClick();
        AppHost.idle(1000);
        // Only a press is sent; the next wait shows that it alone opens the leaderboard.
        a.findViewById(R.id.leaderBoardGroup).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ListView board = leaderboard(a);
        assertTrue(SocialHelp.rows(board, "labelCell").contains("1 Still Playing"));
        assertTrue(SocialHelp.rows(board, "computerChallengeCell").contains(RestMonkey.getSingleton().nick));

        // with no tokens left, Join only offers the store and joins nothing
        gm.useTokens(gm.getTokens());
        assertTrue(AppHost.waitFor(() -> gm.getTokens() == 0 && TokenLedger.pendingDelta() == 0));
        // Another challenge, index 1.
        offer = openChallenge(a, 1);
        offer.getView().findViewById(R.id.joinChallengeButton).performClick();
        AppHost.idle(2000);
        assertNotNull(SocialHelp.dialog(a, "You're out of tokens. Visit the store for more?"));
        assertNull(SocialHelp.dialog(a, "You've joined the challenge!"));
        // The board still holds the first challenge's game.
        assertEquals(id, a.gameBoard.game.gameID);
    }

    @Test
    public void aWonChallengeIsRankedAndItsRewardClaimedIntoTheTokenCount() throws Exception {
        MainActivity a = AppHost.start();
        HashMap<String, String> dee = SocialHelp.signUp("Dee");
        SocialHelp.signIn(dee);
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        int tokens = tokensSettled(gm);
        RestMonkey rm = RestMonkey.getSingleton();

        // joined with rm's call; the game is won 30-0 on the player's other device (HTTP, as that app sends moves)
        AtomicReference<ArrayList> challenges = new AtomicReference<>();
        rm.getComputerChallenges(new RestMonkeyListener() {
            @Override
            public void getChallengesComplete(ArrayList list) {
                challenges.set(list);
            }
        });
        assertTrue(AppHost.waitFor(() -> challenges.get() != null));
        // The third challenge in the list.
        Map<?, ?> challenge = (Map<?, ?>) challenges.get().get(2);
        AtomicReference<String> joined = new AtomicReference<>();
        rm.joinComputerChallenge((String) challenge.get("id"), new RestMonkeyListener() {
            @Override
            public void joinedChallengeComplete(String gameID) {
                joined.set(gameID);
            }
        });
        assertTrue(AppHost.waitFor(() -> joined.get() != null));
        String id = joined.get();
        // Four moves posted in order: CAT for 30 points, then three passes; the score field is 30
        // on moves 1 and 3 and 0 on moves 2 and 4.
        move(dee, id, 1, "CAT:30", 30, 30, "");
        move(dee, id, 2, "", 0, 0, "pass");
        move(dee, id, 3, "", 0, 30, "pass");
        move(dee, id, 4, "", 0, 0, "pass");

        // opening the finished game ends in its banner, whose "View Leaderboard" ranks the win
        gm.getGame(id);
        assertTrue(SocialHelp.idleUntil(() -> SocialHelp.dialog(a, "View Leaderboard") != null));
        assertEquals(dee.get("nick") + " wins!", SocialHelp.dialog(a, "View Leaderboard").myTitle);
        SocialHelp.ok(a, "View Leaderboard");
        ListView results = leaderboard(a);
        assertTrue(SocialHelp.rows(results, "labelCell").contains("1 Won Match"));
        assertTrue(SocialHelp.rows(results, "computerChallengeCell").contains(dee.get("nick")));

        // an ended challenge can't be joined: the code's message, and no token is spent
        ComputerChallengeFragment offer = openChallenge(a, 0);
        // Moves the server clock on by 86400 seconds, a day, after the offer has loaded, so the
        // join meets an ended challenge.
        GameServerStandIn.advanceClock(86400L);
        offer.getView().findViewById(R.id.joinChallengeButton).performClick();
        assertTrue(SocialHelp.idleUntil(() -> SocialHelp.dialog(a, "There was a problem joining the challenge.") != null));
        assertEquals(tokens, gm.getTokens());

        // back on My Games, the ended challenge's reward is offered; claiming adds it to the tokens
        int reward = Integer.parseInt((String) challenge.get("reward"));
        AppHost.idle(7000);
        // Two steps back to My Games.
        a.goBack(null);
        a.goBack(null);
        String won = "You won " + reward + " tokens in UPWORDS Challenges!";
        assertTrue(SocialHelp.idleUntil(() -> SocialHelp.dialog(a, won) != null));
        SocialHelp.ok(a, won);
        // Waits until the reward is in the count and the ledger has nothing pending.
        assertTrue(AppHost.waitFor(() -> gm.getTokens() == tokens + reward && TokenLedger.pendingDelta() == 0));

        // the challenges leaderboard counts the win and the tokens; closing it offers nothing again
        openMatches(a).getView().findViewById(R.id.challengeLeaderboardButton).performClick();
        assertTrue(AppHost.waitFor(() -> SocialHelp.top(a, ChallengesLeaderboardFragment.class) != null));
        ChallengesLeaderboardFragment totals = SocialHelp.top(a, ChallengesLeaderboardFragment.class);
        assertTrue(SocialHelp.idleUntil(() -> "1".equals(text(totals, R.id.wins))));
        assertEquals(String.valueOf(reward), text(totals, R.id.tokensWon));
        assertTrue(SocialHelp.rows(SocialHelp.list(totals, R.id.challengeList), "computerChallengeLeaderboardCell").contains(dee.get("nick")));
        totals.getView().findViewById(R.id.closeButton).performClick();
        // A long idle, so an offer shown again would be up by the check below.
        AppHost.idle(20000);
        assertNull(SocialHelp.dialog(a, won));
    }

    @Test
    public void statsShowRankAndOpponentsAndARowOpensItsLeaderboard() throws Exception {
        MainActivity a = AppHost.start();
        HashMap<String, String> eve = SocialHelp.signUp("Eve");
        HashMap<String, String> fox = SocialHelp.signUp("Fox");
        SocialHelp.signIn(eve);
        // Fox resigns, so Eve wins her first game.
        String id = SocialHelp.gameWith(a, fox);
        AtomicReference<Boolean> resigned = new AtomicReference<>();
        SocialHelp.as(fox, () -> RestMonkey.getSingleton().editGame("Resign", id, new RestMonkeyListener() {
            @Override
            public void editGameComplete(boolean ok) {
                resigned.set(ok);
            }
        }));
        assertTrue(AppHost.waitFor(() -> resigned.get() != null));

        SocialHelp.tapRow((ListView) a.homeFragment.getView().findViewById(R.id.myList1), "onlineMatchesCell");
        AppHost.idle(1000);
        a.onlineGamesFragment.getView().findViewById(R.id.StatsButton).performClick();
        assertTrue(SocialHelp.idleUntil(() -> SocialHelp.top(a, StatsFragment.class) != null
                && !SocialHelp.rows(SocialHelp.list(SocialHelp.top(a, StatsFragment.class), R.id.statsList), "statsHeader").isEmpty()));
        ListView stats = SocialHelp.list(SocialHelp.top(a, StatsFragment.class), R.id.statsList);
        String header = SocialHelp.rows(stats, "statsHeader");
        assertTrue(header, header.contains("1 Total Games") && header.contains("Rank: 1516"));
        String opponents = SocialHelp.rows(stats, "statsOpponent");
        assertTrue(opponents, opponents.contains("Wins: 1 Losses: 0 Ties: 0 against " + fox.get("nick")));

        // "Highest Rank": your row, then the top players, among them you (above every new player's 1500)
        SocialHelp.tapRow(stats, "highestRankCell");
        assertTrue(SocialHelp.idleUntil(() -> SocialHelp.top(a, LeaderBoardFragment.class) != null
                && SocialHelp.rows(SocialHelp.list(SocialHelp.top(a, LeaderBoardFragment.class), R.id.leaderList), "leaderBoardCell").contains("\n")));
        String rows = SocialHelp.rows(SocialHelp.list(SocialHelp.top(a, LeaderBoardFragment.class), R.id.leaderList), "leaderBoardCell");
        // The list's first line is the player's own row.
        String mine = rows.substring(0, rows.indexOf('\n'));
        assertEquals(eve.get("nick") + " 1516", mine.trim());
        // Eve is also listed among the top players after her own row.
        assertTrue(rows, rows.substring(mine.length()).contains(eve.get("nick") + " 1516"));
    }

    /** The token count once the welcome grant (RevCatMonkey's start-up migration) has been settled with the server. */
    private static int tokensSettled(GlobalMonkey gm) {
        gm.rc.runMigrationIfNeededAndFlushLedger();
        // Either flag means the start-up grant has been done.
        assertTrue(AppHost.waitFor(() -> gm.upwordsPrefs.getBoolean("tokensMigrated_v1", false) || gm.upwordsPrefs.getBoolean("welcomeGrantedV1", false)));
        assertTrue(AppHost.waitFor(() -> TokenLedger.pendingDelta() == 0));
        return gm.getTokens();
    }

    /** Home -> My Games -> create game -> Online -> the "UPWORDS Challenge" row. */
    private static ChallengeMatchesFragment openMatches(MainActivity a) {
        // Taps My Games only when its fragment isn't already added, so the helper also works from
        // deeper screens.
        if (!a.onlineGamesFragment.isAdded()) {
            SocialHelp.tapRow((ListView) a.homeFragment.getView().findViewById(R.id.myList1), "onlineMatchesCell");
        }
        a.onlineGamesFragment.createGameClick();
        AppHost.idle(1000);
        SocialHelp.tapRow(SocialHelp.list(SocialHelp.top(a, CreateGameFragment.class), R.id.createGameList), "challengeCell");
        return SocialHelp.top(a, ChallengeMatchesFragment.class);
    }

    /** ... -> the challenge at index in ChallengeMatchesFragment's list. */
    private static ComputerChallengeFragment openChallenge(MainActivity a, int index) {
        ListView list = SocialHelp.list(openMatches(a), R.id.challengeList);
        // Waits for three challenge rows; the first two list positions are skipped, so index 0
        // clicks position 2.
        assertTrue(SocialHelp.idleUntil(() -> SocialHelp.rows(list, "challengeMatchCell").split("\n").length == 3));
        // The adapter builds a view for the row, since performItemClick is given one.
        list.performItemClick(list.getAdapter().getView(2 + index, null, list), 2 + index, 2 + index);
        AppHost.idle(1000);
        return SocialHelp.top(a, ComputerChallengeFragment.class);
    }

    /** The ChallengeLeaderboardFragment's list once it has shown. */
    private static ListView leaderboard(MainActivity a) {
        // The extra second gives the fragment time to fill its list.
        assertTrue(AppHost.waitFor(() -> SocialHelp.top(a, ChallengeLeaderboardFragment.class) != null));
        AppHost.idle(1000);
        return SocialHelp.list(SocialHelp.top(a, ChallengeLeaderboardFragment.class), R.id.challengeList);
    }

    private static String text(MyFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** One move as the app sends it with rm.updateGame (same fields and hash), from another device of the user. */
    private static void move(Map<String, String> u, String gameID, int moveID, String words, int points, int score, String action) throws Exception {
        String board = "4410C 4510A 4610T";
        String tray = "E R S";
        String bucket = "A B C D";
        // The hash covers tray, board, bucket, words, points and score joined in that order,
        // matching how rm.updateGame builds it.
        String hash = RestMonkey.getSingleton().hashString(tray + board + bucket + words + points + score, true);
        // Values that contain spaces or other reserved characters are URL-encoded, while the
        // action, numbers and access token go in raw.
        String url = GameServerStandIn.url() + "updateGame?gameID=" + gameID + "&hash=" + hash + "&tray=" + enc(tray) + "&board=" + enc(board)
                + "&score=" + score + "&bucket=" + enc(bucket) + "&lastWordsPlayed=" + enc(words) + "&lastPointsRecieved=" + points
                + "&moveID=" + moveID + "&lastPlayerAction=" + action + "&userKey=" + enc(u.get("loginToken")) + "&accessToken=" + u.get("verifiedAccessToken");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Any reply that doesn't start with an ok field fails, with the reply as the message.
            assertTrue(answer, answer.startsWith("{\"ok\""));
        }
    }

    /**
     * Form-encodes as UTF-8, so a space becomes a plus.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
