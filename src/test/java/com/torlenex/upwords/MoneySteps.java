/*
 * Static steps shared by the app-level tests. Screen helpers read text from the window's decor
 * view, search fragmentStack newest first, and tap home-list rows or banner OK buttons, idling the
 * main looper after each tap so the next screen has settled. Server helpers wrap a RestMonkey or
 * SocialHelp call and wait on a flag set by its listener. settledTokens forces token migration and
 * a ledger flush before reading the balance, so callers get a stable starting count.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.HashMap;

/** Steps the store, streak, ads, news, push and invite tests share: what a player taps, and sign-up. */
final class MoneySteps {

    /**
     * No instances; every step is static.
     */
    private MoneySteps() {
    }

    /** As AppHost.waitFor, letting the main looper's clock run on too (for animations and delays). */
    static boolean until(java.util.function.BooleanSupplier condition) {
        // The limit is ten seconds of wall-clock time, and each pass moves the looper's clock on
        // by 100 ms. One last check after the loop still counts a condition that came true during
        // the final idle.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            AppHost.idle(100);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    static String screen(MainActivity a) {
        return AppHost.texts(a.getWindow().getDecorView());
    }

    static boolean shows(MainActivity a, String text) {
        return screen(a).contains(text);
    }

    static <T extends MyFragment> T find(MainActivity a, Class<T> type) {
        // The search runs from the top of the stack down, so the newest matching fragment wins.
        // Fragments that are no longer added are skipped.
        for (int i = a.fragmentStack.size() - 1; i >= 0; i--) {
            if (type.isInstance(a.fragmentStack.get(i)) && a.fragmentStack.get(i).isAdded()) {
                return type.cast(a.fragmentStack.get(i));
            }
        }
        return null;
    }

    /**
     * Matches entries of the adapter's values by their "cellType" key. If nothing matches it
     * throws AssertionError naming the type, which fails the test.
     */
    private static int homeRowIndex(ListView list, String cellType) {
        UpwordsListArrayAdapter adapter = (UpwordsListArrayAdapter) list.getAdapter();
        for (int i = 0; i < adapter.values.size(); i++) {
            if (cellType.equals(((HashMap<?, ?>) adapter.values.get(i)).get("cellType"))) {
                return i;
            }
        }
        throw new AssertionError("no home row " + cellType);
    }

    /** The home list's row of that cell type, built as the list builds it. */
    static View homeRow(MainActivity a, String cellType) {
        ListView list = a.homeFragment.getView().findViewById(R.id.myList1);
        // A new row view is built with no view to reuse, so it reflects the adapter's current data
        // rather than what is on screen.
        return list.getAdapter().getView(homeRowIndex(list, cellType), null, list);
    }

    static void tapHomeRow(MainActivity a, String cellType) {
        ListView list = a.homeFragment.getView().findViewById(R.id.myList1);
        int i = homeRowIndex(list, cellType);
        // Position and id are both the row index, and the view passed is a freshly built one. The
        // 800 ms idle lets the screen the tap opens appear.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        AppHost.idle(800);
    }

    /** Taps OK on the newest banner whose title or message holds the text. */
    static void tapOk(MainActivity a, String text) {
        // Only dialogs whose view exists are checked. Title and message are joined with a space,
        // so the text can match either one.
        for (int i = a.fragmentStack.size() - 1; i >= 0; i--) {
            MyFragment f = a.fragmentStack.get(i);
            if (f instanceof MyDialogFragment && f.getView() != null
                    && (((MyDialogFragment) f).myTitle + " " + ((MyDialogFragment) f).myMessage).contains(text)) {
                f.getView().findViewById(R.id.ButtonOK).performClick();
                AppHost.idle(1500);
                return;
            }
        }
        throw new AssertionError("no banner with \"" + text + "\" in\n" + screen(a));
    }

    /** Lets the token ledger settle: the balance fetched, a welcome grant (if any) sent and acknowledged. */
    static int settledTokens(MainActivity a) {
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        // Starts migration and the flush, then waits for both an empty pending queue and the
        // "tokensMigrated_v1" flag. Waiting for only one of them could read a balance that a grant
        // is about to change.
        gm.rc.runMigrationIfNeededAndFlushLedger();
        assertTrue("ledger did not settle", AppHost.waitFor(() -> TokenLedger.pendingOps().isEmpty()
                && gm.upwordsPrefs.getBoolean("tokensMigrated_v1", false)));
        return gm.getTokens();
    }

    /** The games this player sent that wait for an answer, as the games list reads them from the server. */
    static java.util.List<HashMap<String, String>> sentGames() {
        java.util.List<HashMap<String, String>> sent = new java.util.ArrayList<>();
        // The flag is held in a one-element array because the anonymous listener can only capture
        // final locals.
        boolean[] done = new boolean[1];
        RestMonkey.getSingleton().getGames("", new RestMonkeyListener() {
            @Override
            public void getGamesComplete(java.util.ArrayList youChallenged, java.util.ArrayList theyChallenged, java.util.ArrayList challenges,
                                         java.util.ArrayList yourTurn, java.util.ArrayList theirTurn, java.util.ArrayList finished, String guid,
                                         String rank, String lastRank, String highestScore, String highestMove, String image) {
                // Only the games this player challenged are kept; a null list is tolerated and
                // leaves the result empty.
                if (youChallenged != null) {
                    sent.addAll(youChallenged);
                }
                done[0] = true;
            }
        });
        // If the listener never runs, the assertion fails rather than returning an empty list.
        assertTrue(AppHost.waitFor(() -> done[0]));
        return sent;
    }

    /**
     * Makes a verified account on the server stand-in through RestMonkey's own calls; with signIn
     * the app keeps it as WelcomeFragment does once the code is accepted. Returns {userHash, nick}.
     */
    static String[] signUp(String name, boolean signIn) {
        // info supplies both the returned values and, with signIn, the account the app keeps.
        HashMap<String, String> info = SocialHelp.signUp(name);
        if (signIn) {
            SocialHelp.signIn(info);
        }
        return new String[]{info.get("userHash"), info.get("nick")};
    }
}
