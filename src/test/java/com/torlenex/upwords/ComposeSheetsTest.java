/*
 * Opens the previous-opponents screen from the new-game list and checks its Compose-drawn grid in
 * two states: first with no opponents, then after a game with another user set up over HTTP.
 * openRematch is the shared route to the screen. It starts game creation, clicks the row whose
 * cellType is friendCell, and returns the fragment the activity holds. Texts are read with
 * AppHost.composeTexts and the tile is tapped with composeTap. The test ends by confirming the
 * challenge through the other user's game list on the server.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/**
 * The Compose layer as its Java hosts join it. The three bottom sheets are opened from their callers in the job
 * tests (PassAndPlayJobsTest, BotPlayJobsTest, SettingsHelpJobsTest's language sheet); here: the previous-opponents
 * grid inside PrevOpponentsFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeSheetsTest {

    /** New game (online tab) -> "Invite or Rematch" row -> PrevOpponentsFragment. */
    static PrevOpponentsFragment openRematch(MainActivity a) {
        GlobalMonkey.getSingleton().getGamesFragment().createGameClick();
        AppHost.idle(1000);
        ListView rows = a.findViewById(R.id.createGameList);
        List<?> values = ((UpwordsListArrayAdapter) rows.getAdapter()).values;
        // Each friendCell row is first scrolled into view, because getChildAt only covers visible
        // rows; the child index is therefore i minus getFirstVisiblePosition.
        for (int i = 0; i < values.size(); i++) {
            if ("friendCell".equals(((HashMap<?, ?>) values.get(i)).get("cellType"))) {
                rows.setSelection(i);
                AppHost.idle(200);
                rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
            }
        }
        AppHost.idle(1000);
        assertTrue(a.prevOpponentsFragment != null);
        return a.prevOpponentsFragment;
    }

    @Test
    public void previousOpponentsGridComposesItsTilesAndATapOffersARematch() throws Exception {
        // Index 1 of each user array is used as the nick, in the sendGame query and as the text on
        // the opponent's tile.
        String[] me = AppHost.newUser("grid");
        String[] other = AppHost.newUser("opp");
        MainActivity a = AppHost.startSignedIn(me);

        // no opponents yet: the grid composes its buttons and the empty message
        PrevOpponentsFragment screen = openRematch(a);
        assertTrue(AppHost.waitFor(() -> AppHost.composeTexts(screen.getView()).contains("No previous opponents yet.")));
        String texts = AppHost.composeTexts(screen.getView());
        assertTrue(texts, texts.contains("Invite a Friend") && texts.contains("By Nickname") && texts.contains("Sort: "));
        // goBack closes the screen so openRematch can open it again after the opponent exists.
        a.goBack(null);
        AppHost.idle(1000);

        // after a game with another player, that player has a tile with the record
        String gameID = AppHost.http("/sendGame?nick=" + me[1] + "&" + AppHost.auth(other)).getJSONObject("ok").getString("gameID");
        AppHost.http("/ac?gameID=" + gameID + "&" + AppHost.auth(me));
        PrevOpponentsFragment again = openRematch(a);
        assertTrue(AppHost.waitFor(() -> AppHost.composeTexts(again.getView()).contains(other[1])));
        texts = AppHost.composeTexts(again.getView());
        assertTrue(texts, texts.contains("0–0") && texts.contains("Tied"));

        // a tap on the tile asks to challenge that player; Yes sends the challenge
        AppHost.composeTap(again.getView(), other[1]);
        AppHost.banner(a, "Challenge " + other[1] + " to a game?").getView().findViewById(R.id.ButtonOK).performClick();
        // The challenge counts as sent when the other user's /getGames lists two games: the
        // accepted one and the new challenge; an exception while polling just means not yet.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return AppHost.http("/getGames?" + AppHost.auth(other)).getJSONObject("ok").getJSONArray("g").length() == 2;
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
