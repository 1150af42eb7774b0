/*
 * Static helpers for the online tests. They create users through RestMonkey's own sign-up and
 * verification calls against GameServerStandIn, sign this device in, and run calls under another
 * user's credentials. They also set up a game between two users, and find dialogs, fragments and
 * list rows on MainActivity.fragmentStack. RestMonkey answers through listener callbacks, so each
 * result is captured in an AtomicReference or array that stays null until the answer comes.
 * AppHost.waitFor then polls it. gameWith relies on signUp for both users and on signIn for this
 * device's user having run first.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.torlenex.upwords.server.GameServerStandIn;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Signed-in users and screen helpers for ChatBlockJobsTest and ChallengeStatsJobsTest. */
final class SocialHelp {

    private SocialHelp() {
    }

    /**
     * Signs a new user up through RestMonkey's own calls (makeEmailUser, then verificationEmail with
     * the code the stand-in "mailed"): the server's login payload (loginToken, verifiedAccessToken, nick, userHash).
     */
    static HashMap<String, String> signUp(String prefix) {
        RestMonkey rm = RestMonkey.getSingleton();
        // The nick is the prefix plus nanoTime mod 100000000 written in base 36, so repeated runs
        // get distinct users. For example, 12345678 gives "7clzi", and prefix "chat" makes
        // "chat7clzi". The email is built from the lower-cased nick.
        String nick = prefix + Long.toString(System.nanoTime() % 100000000L, 36);
        String email = nick.toLowerCase() + "@example.com";
        AtomicReference<Boolean> made = new AtomicReference<>();
        rm.makeEmailUser(email, nick, null, null, new RestMonkeyListener() {
            @Override
            public void makeEmailUserComplete(boolean success, String m) {
                made.set(success);
            }
        });
        // made stays null until the callback runs. Both an answer and success are required.
        assertTrue(AppHost.waitFor(() -> made.get() != null) && made.get());
        AtomicReference<HashMap<String, String>> info = new AtomicReference<>();
        // The verification code is whatever GameServerStandIn last recorded for this email.
        rm.verificationEmail(email, GameServerStandIn.lastCode(email), new RestMonkeyListener() {
            @Override
            public void verificationEmailComplete(boolean success, HashMap<String, String> u, String m) {
                info.set(u);
            }
        });
        // If the verification answers with a null map, the wait never succeeds and the assertion
        // fails.
        assertTrue(AppHost.waitFor(() -> info.get() != null));
        return info.get();
    }

    /** Signs this device in as WelcomeFragment does once the code box accepts the code. */
    static void signIn(HashMap<String, String> u) {
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        // The login payload's keys are copied into the app's preferences under the names the app
        // reads at sign-in. The email account is marked confirmed.
        gm.upwordsPrefsEditor.putString("userKey", u.get("loginToken"))
                .putString("verifiedAccessToken", u.get("verifiedAccessToken"))
                .putString("nick", u.get("nick"))
                .putString("userHash", u.get("userHash"))
                .putBoolean("emailAccountConfirmed", true).apply();
        // initDefaults is called only after apply, once the new keys are in the preferences.
        RestMonkey.getSingleton().initDefaults();
    }

    /** Runs RestMonkey calls as the other player's device: the URL is built under their credentials. */
    static void as(Map<String, String> u, Runnable calls) {
        // Only userKey and verifiedAccessToken are swapped. Requests must be built inside
        // calls.run, because answers that arrive later do so after the swap back.
        RestMonkey rm = RestMonkey.getSingleton();
        String key = rm.userKey;
        String token = rm.verifiedAccessToken;
        rm.userKey = u.get("loginToken");
        rm.verifiedAccessToken = u.get("verifiedAccessToken");
        try {
            calls.run();
        } finally {
            rm.userKey = key;
            rm.verifiedAccessToken = token;
        }
    }

    /**
     * An online game between this device's user and the other: sent by nick with rm.sendGameTo,
     * accepted with rm.acceptChallenge under the other's credentials, then loaded as a My Games row
     * does (gm.getGame). Returns the game's ID.
     */
    static String gameWith(MainActivity a, Map<String, String> other) {
        RestMonkey rm = RestMonkey.getSingleton();
        AtomicReference<String> sent = new AtomicReference<>();
        // The challenge is sent by nick. The wait needs both the send callback and a non-empty
        // youChallenged list, and entry 0 of that list is taken as this game.
        rm.sendGameTo(other.get("nick"), "nick", "left", "en", new RestMonkeyListener() {
            @Override
            public void sendGameComplete(String r) {
                sent.set(r);
            }
        });
        OnlineGamesFragment games = GlobalMonkey.getSingleton().getGamesFragment();
        assertTrue(AppHost.waitFor(() -> sent.get() != null && games.youChallenged != null && !games.youChallenged.isEmpty()));
        String id = (String) ((Map<?, ?>) games.youChallenged.get(0)).get("gameID");
        AtomicReference<Boolean> accepted = new AtomicReference<>();
        // acceptChallenge is issued under the other user's credentials, which is what makes it
        // that player's acceptance.
        as(other, () -> rm.acceptChallenge(id, new RestMonkeyListener() {
            @Override
            public void acceptChallengeComplete(boolean ok) {
                accepted.set(ok);
            }
        }));
        assertTrue(AppHost.waitFor(() -> accepted.get() != null) && accepted.get());
        // getGame loads the game onto the board. The wait ends when the board holds a game with
        // this ID, and the later idle lets the board settle.
        GlobalMonkey.getSingleton().getGame(id);
        assertTrue(AppHost.waitFor(() -> a.gameBoard.game != null && id.equals(a.gameBoard.game.gameID)));
        AppHost.idle(3000);
        return id;
    }

    /** Lets the main looper run (fake clock) until the condition holds, up to 60 s of real time. */
    static boolean idleUntil(java.util.function.BooleanSupplier condition) {
        // The deadline is real time, while each idle advances the looper's fake clock by 200 ms.
        // The condition is checked once more after the deadline.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            AppHost.idle(200);
        }
        return condition.getAsBoolean();
    }

    /** The newest MyDialogFragment on the app's stack whose message contains the text, or whose OK button says it. */
    static MyDialogFragment dialog(MainActivity a, String text) {
        // Searches newest first. A dialog matches on a substring of its message or on an exact
        // OK-button title.
        for (int i = a.fragmentStack.size() - 1; i >= 0; i--) {
            MyFragment f = a.fragmentStack.get(i);
            if (f instanceof MyDialogFragment && (((MyDialogFragment) f).myMessage.contains(text) || text.equals(((MyDialogFragment) f).okButtonTitle))) {
                return (MyDialogFragment) f;
            }
        }
        return null;
    }

    /** Taps a dialog's OK button once it shows the given text. */
    static void ok(MainActivity a, String text) {
        // The dialog's view is null until it is created, so the wait needs both the match and its
        // view before the OK button is clicked.
        assertTrue("no dialog: " + text, AppHost.waitFor(() -> dialog(a, text) != null && dialog(a, text).getView() != null));
        dialog(a, text).getView().findViewById(R.id.ButtonOK).performClick();
        AppHost.idle(500);
    }

    /** The top fragment of the given class on the app's stack, or null. */
    static <T extends MyFragment> T top(MainActivity a, Class<T> type) {
        // Searches newest first, so the most recent instance of the class wins, and returns null
        // when none is on the stack.
        for (int i = a.fragmentStack.size() - 1; i >= 0; i--) {
            if (type.isInstance(a.fragmentStack.get(i))) {
                return type.cast(a.fragmentStack.get(i));
            }
        }
        return null;
    }

    /** Taps the first row of a list whose cellType is the given one. */
    static void tapRow(ListView list, String cellType) {
        UpwordsListArrayAdapter adapter = (UpwordsListArrayAdapter) list.getAdapter();
        for (int i = 0; i < adapter.values.size(); i++) {
            if (cellType.equals(((Map<?, ?>) adapter.values.get(i)).get("cellType"))) {
                // Unlike a scroll-and-click, the row view is built by the adapter with no
                // convertView, so rows scrolled out of view can still be clicked.
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, i);
                AppHost.idle(500);
                return;
            }
        }
        throw new AssertionError("no row " + cellType);
    }

    /** The visible texts of the rows of a list with the given cellType, one row a line. */
    static String rows(ListView list, String cellType) {
        StringBuilder out = new StringBuilder();
        UpwordsListArrayAdapter adapter = (UpwordsListArrayAdapter) list.getAdapter();
        // A list with no adapter yet gives an empty string. Line breaks inside a row become
        // spaces, so each matching row is exactly one line.
        for (int i = 0; adapter != null && i < adapter.values.size(); i++) {
            if (cellType.equals(((Map<?, ?>) adapter.values.get(i)).get("cellType"))) {
                out.append(AppHost.texts(adapter.getView(i, null, list)).replace('\n', ' ')).append('\n');
            }
        }
        return out.toString();
    }

    static ListView list(MyFragment f, int id) {
        // The fragment must exist before its view is searched for the list's id.
        assertNotNull(f);
        return (ListView) f.getView().findViewById(id);
    }
}
