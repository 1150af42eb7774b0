/*
 * Runs three chat and blocking scenarios on one device signed in as Ann, in a game against Ben.
 * Ben's actions are RestMonkey calls wrapped in SocialHelp.as, so they run under his credentials
 * while Ann's screen stays loaded. Each test starts the activity, signs both users up, signs Ann
 * in and creates the game. It then clicks views and polls with AppHost.waitFor, idle or
 * SocialHelp.idleUntil until the UI or server state matches. The helpers assertNotSent, block and
 * listed hold the repeated checks: a send that posts nothing, the typed block confirmation, and
 * whether a game id is in either turn list.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.torlenex.upwords.server.GameServerStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Chat, report and block/unblock in an online game between two users signed up against the
 * game-server stand-in. This device is Ann's; Ben's device is RestMonkey's calls under Ben's
 * credentials (SocialHelp.as).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBlockJobsTest {

    @Test
    public void chatPostsToTheOtherPlayerAndTheirReplyFlashesTheChatButton() throws Exception {
        MainActivity a = AppHost.start();
        HashMap<String, String> ann = SocialHelp.signUp("Ann");
        HashMap<String, String> ben = SocialHelp.signUp("Ben");
        SocialHelp.signIn(ann);
        // The returned game id is what Ben's getChat and sendChat calls address later, so both
        // devices work on the same conversation.
        String id = SocialHelp.gameWith(a, ben);
        GameBoard board = a.gameBoard;

        // an online game between people offers chat: the button opens the right menu
        assertEquals(View.VISIBLE, board.chatButton.getVisibility());
        board.chatButton.performClick();
        // The one-second idle lets the right-hand menu finish opening before
        // isSecondaryMenuShowing and the fragment's views are read.
        AppHost.idle(1000);
        assertTrue(a.getSlidingMenu().isSecondaryMenuShowing());
        View chat = a.chatFragment.getView();
        EditText field = chat.findViewById(R.id.chatField);
        ListView log = chat.findViewById(R.id.chatList);

        // an empty message is not sent: no "sending" banner, the field keeps its text
        assertNotSent(a, "   ");

        field.setText("Hello Ben");
        chat.findViewById(R.id.sendButton).performClick();
        // Sending is asynchronous, so waitFor polls until a chatCellMine row contains the text;
        // only after that is the field expected to be empty.
        assertTrue(AppHost.waitFor(() -> SocialHelp.rows(log, "chatCellMine").contains("Hello Ben")));
        assertEquals("", field.getText().toString());

        // Ben's device gets the message as the opponent's, and ChatFragment draws it as their bubble
        AtomicReference<ArrayList> bens = new AtomicReference<>();
        SocialHelp.as(ben, () -> RestMonkey.getSingleton().getChat(id, new RestMonkeyListener() {
            @Override
            public void getChatComplete(ArrayList list) {
                bens.set(list);
            }
        }));
        assertTrue(AppHost.waitFor(() -> bens.get() != null));
        // Ben's fetched list is drawn in Ann's fragment to check the cell type chosen per message:
        // "Hello Ben" must appear under chatCellSomeone, and there must be no chatCellMine rows at
        // all.
        a.chatFragment.buildListView(bens.get());
        assertTrue(SocialHelp.rows(log, "chatCellSomeone").contains("Hello Ben"));
        assertEquals("", SocialHelp.rows(log, "chatCellMine"));

        // Ben replies; with chat closed, the next poll flashes the chat button
        a.toggleChat(null);
        AppHost.idle(500);
        // With chat closed by toggleChat(null), the button has no background tint; this is the
        // baseline the flash is detected against.
        assertNull(board.chatButton.getBackgroundTintList());
        AtomicReference<Boolean> sent = new AtomicReference<>();
        SocialHelp.as(ben, () -> RestMonkey.getSingleton().sendChat(id, "Hi Ann", new RestMonkeyListener() {
            @Override
            public void sendChatComplete(boolean ok) {
                sent.set(ok);
            }
        }));
        // Both parts must hold: the callback arrived, and it reported success.
        assertTrue(AppHost.waitFor(() -> sent.get() != null) && sent.get());
        // (a poll of the app's own may already have brought it)
        GlobalMonkey.getSingleton().pollGames();
        // (Robolectric caps a repeating animation, so the pulse's tint is what stays to be seen)
        assertTrue(SocialHelp.idleUntil(() -> board.chatSet != null && board.chatButton.getBackgroundTintList() != null));

        // opening chat shows the reply and stops the flashing
        board.chatButton.performClick();
        // Reopening chat must show both sides of the conversation, and the tint returning to null
        // shows the flashing has stopped.
        assertTrue(AppHost.waitFor(() -> SocialHelp.rows(log, "chatCellSomeone").contains("Hi Ann")));
        assertTrue(SocialHelp.rows(log, "chatCellMine").contains("Hello Ben"));
        assertNull(board.chatButton.getBackgroundTintList());
    }

    @Test
    public void theChatSafetyButtonReportsTheOpponent() throws Exception {
        MainActivity a = AppHost.start();
        HashMap<String, String> ann = SocialHelp.signUp("Ann");
        HashMap<String, String> ben = SocialHelp.signUp("Ben");
        SocialHelp.signIn(ann);
        SocialHelp.gameWith(a, ben);
        a.gameBoard.chatButton.performClick();
        AppHost.idle(1000);

        // The safety button puts up a confirmation dialog found by its text "report them"; its OK
        // button reads "Report Player".
        a.chatFragment.getView().findViewById(R.id.safetyButton).performClick();
        AppHost.idle(500);
        MyDialogFragment ask = SocialHelp.dialog(a, "report them");
        assertEquals("Report Player", ((Button) ask.getView().findViewById(R.id.ButtonOK)).getText().toString());
        SocialHelp.ok(a, "report them");
        assertNotNull(SocialHelp.dialog(a, "Your opponent has been reported."));
        // The report is counted on the server side against Ben's nick; waitFor allows it to land
        // after the confirmation dialog is already up.
        assertTrue(AppHost.waitFor(() -> GameServerStandIn.reportsAgainst(ben.get("nick")) == 1));
    }

    @Test
    public void blockingFromTheHamburgerDropsTheGameAndTheProfileUnblocks() throws Exception {
        MainActivity a = AppHost.start();
        HashMap<String, String> ann = SocialHelp.signUp("Ann");
        HashMap<String, String> ben = SocialHelp.signUp("Ben");
        SocialHelp.signIn(ann);
        String id = SocialHelp.gameWith(a, ben);
        // The games fragment is refreshed and polled until the new game's id is in a turn list, so
        // the later check that it drops out means something.
        OnlineGamesFragment games = GlobalMonkey.getSingleton().getGamesFragment();
        GlobalMonkey.getSingleton().refreshGames();
        assertTrue(AppHost.waitFor(() -> listed(games, id)));

        a.findViewById(R.id.buttonHamburger).performClick();
        AppHost.idle(1000);
        View blockGroup = a.findViewById(R.id.blockGroup);
        // The block row must be visible in the opened hamburger menu for the raw touches sent by
        // block to reach it.
        assertEquals(View.VISIBLE, blockGroup.getVisibility());

        // the confirmation word must be typed exactly
        block(a, blockGroup, ben, "Block");
        // "Block" with a capital fails the exact match, so the explanation dialog appears and the
        // board keeps its game.
        assertNotNull(SocialHelp.dialog(a, "You must type block to block this player."));
        assertNotNull(a.gameBoard.game);

        block(a, blockGroup, ben, "block");
        // Lowercase "block" is accepted: the board's game becomes null, the id leaves both turn
        // lists, and the side menu is left showing.
        assertTrue(AppHost.waitFor(() -> a.gameBoard.game == null && !listed(games, id)));
        assertTrue(a.getSlidingMenu().isMenuShowing());

        // Profile -> Blocked -> "Unblock Ben"
        games.welcomeClick();
        // welcomeClick leads to ProfileFragment; the extra idle gives its views time to be built
        // before the radio group is checked.
        assertTrue(AppHost.waitFor(() -> SocialHelp.top(a, ProfileFragment.class) != null));
        AppHost.idle(1000);
        ProfileFragment profile = SocialHelp.top(a, ProfileFragment.class);
        ((RadioGroup) profile.getView().findViewById(R.id.optionsGroup)).check(R.id.radioBlocked);
        LinearLayout blocked = profile.blockedLayout;
        // The test expects the last child of blockedLayout to be Ben's unblock button, which is
        // confirmed by its text.
        Button unblock = (Button) blocked.getChildAt(blocked.getChildCount() - 1);
        assertEquals("Unblock " + ben.get("nick"), unblock.getText().toString());
        unblock.performClick();
        SocialHelp.ok(a, "Unblock " + ben.get("nick") + "?");
        // The button turning GONE marks the unblock as done; a refresh then has to bring the game
        // back into the lists.
        assertTrue(AppHost.waitFor(() -> unblock.getVisibility() == View.GONE));
        GlobalMonkey.getSingleton().refreshGames();
        assertTrue(AppHost.waitFor(() -> listed(games, id)));

        // once Ben blocks Ann, her game says so and her chat sends nothing
        AtomicReference<Boolean> done = new AtomicReference<>();
        // Ben now blocks Ann through addIgnoredPlayer, under his own credentials.
        SocialHelp.as(ben, () -> RestMonkey.getSingleton().addIgnoredPlayer(ann.get("nick"), new RestMonkeyListener() {
            @Override
            public void ignoredPlayerComplete(boolean ok) {
                done.set(ok);
            }
        }));
        assertTrue(AppHost.waitFor(() -> done.get() != null) && done.get());
        // getGame reloads the game from the server, and idleUntil runs the looper until the
        // reloaded game has opponentBlocked set.
        GlobalMonkey.getSingleton().getGame(id);
        assertTrue(SocialHelp.idleUntil(() -> a.gameBoard.game != null && a.gameBoard.game.opponentBlocked));
        // Once the opponent is blocked, even a non-empty message must post nothing.
        assertNotSent(a, "Still there?");
    }

    /** Send with this text posts nothing: no "Sending chat" banner, and the field keeps the text. */
    private static void assertNotSent(MainActivity a, String text) {
        EditText field = a.chatFragment.getView().findViewById(R.id.chatField);
        field.setText(text);
        a.chatFragment.getView().findViewById(R.id.sendButton).performClick();
        // The banner is checked straight after the click, before any idle, so a sending banner
        // raised by the click would still be up.
        assertNull(SocialHelp.dialog(a, "Sending chat"));
        AppHost.idle(500);
        // After half a second the field still holds the text, whereas a real send clears it, as
        // the first test shows.
        assertEquals(text, field.getText().toString());
    }

    /**
     * Sends a raw down-then-up touch at (1,1) on blockGroup instead of performClick. It then waits
     * until the dialog asking to type block for that nick exists and has a view, types the given
     * word into its textEntry and presses OK.
     */
    private static void block(MainActivity a, View blockGroup, Map<String, String> who, String typed) {
        blockGroup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        blockGroup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        String ask = "Type block to block " + who.get("nick");
        assertTrue(AppHost.waitFor(() -> SocialHelp.dialog(a, ask) != null && SocialHelp.dialog(a, ask).getView() != null));
        SocialHelp.dialog(a, ask).textEntry.setText(typed);
        SocialHelp.ok(a, ask);
    }

    /**
     * Searches yourTurn and theirTurn for a row map whose "gameID" equals id. A null section
     * counts as empty, so before the first refresh this returns false instead of throwing.
     */
    private static boolean listed(OnlineGamesFragment games, String id) {
        for (ArrayList section : new ArrayList[]{games.yourTurn, games.theirTurn}) {
            for (Object g : section == null ? new ArrayList() : section) {
                if (id.equals(((Map<?, ?>) g).get("gameID"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
