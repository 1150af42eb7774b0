/*
 * Drives the app's screens and makes a second device's HTTP calls for the online tests. newUser
 * registers and verifies an account with GET requests to the server that AppHost names, reading
 * the mailed code from GameServerStandIn. startSignedIn then writes that account into the app's
 * preferences before the activity starts. The screen helpers find rows by the data maps behind the
 * ListView and RecyclerView adapters, scroll the rows into place, click them and let the app run
 * with AppHost.idle. top, answer and menu act on the newest entry of MainActivity's fragmentStack,
 * so they reach whatever banner or menu opened last.
 */
package com.torlenex.upwords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlenex.upwords.server.GameServerStandIn;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

/** Test helpers of AccountJobsTest and OnlineGamesJobsTest: the app's screens, and a second device's HTTP calls. */
final class OnlineKit {

    private OnlineKit() {
    }

    /** A user made the way another device makes one: /makeEmailUser, the mailed code, /verifyUser. */
    static final class User {
        /**
         * Lower-cased nick plus a fixed domain, so each unique nick gives its own account key.
         */
        String email;
        String nick;
        /**
         * The verifiedAccessToken from /verifyUser; it stays null until newUser has verified the
         * user.
         */
        String token;

        /** Standard parameters of this user's requests. */
        String auth() {
            // Only the email is URL-encoded; the token goes in as the server returned it.
            return "userKey=" + enc(email) + "&accessToken=" + token + "&json=1&api=5.5&language=en&androidUser=1";
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String unique(String prefix) {
        // The clock's last eight decimal digits in base 36 keep names short and unlikely to repeat
        // between runs. For example, 12345 becomes "9ix", so unique("bob") gives "bob9ix".
        return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    /** GET on the stand-in, as a second device would send it; returns the JSON answer. */
    static JSONObject http(String pathAndQuery) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server() + pathAndQuery).openConnection();
            // Status codes of 400 and above are read from the error stream, so a refusal's JSON
            // body still comes back to the test instead of throwing.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Any I/O or JSON failure fails the test where the call was made.
            throw new AssertionError(e);
        }
    }

    static User newUser(String nickPrefix) throws Exception {
        User u = new User();
        u.nick = unique(nickPrefix);
        u.email = u.nick.toLowerCase() + "@example.com";
        http("/makeEmailUser?address=" + enc(u.email) + "&nick=" + u.nick);
        // Must follow /makeEmailUser, because lastCode reads the code that request just mailed to
        // this address; the token sits inside the answer's "ok" object.
        JSONObject ok = http("/verifyUser?email=" + enc(u.email) + "&code=" + GameServerStandIn.lastCode(u.email)).getJSONObject("ok");
        u.token = ok.getString("verifiedAccessToken");
        return u;
    }

    /** Starts the app with this user signed in, as the prefs hold it after a code login. */
    static MainActivity startSignedIn(User u) throws Exception {
        // Mode 0 is the private mode. These keys have to be written before AppHost.start so the
        // new activity finds the user already signed in.
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("UpWordsPreferences", 0).edit();
        e.putString("userKey", u.email).putString("verifiedAccessToken", u.token).putString("nick", u.nick)
                .putBoolean("emailAccountConfirmed", true).apply();
        return AppHost.start();
    }

    /** HOME -> My Games row. */
    static OnlineGamesFragment openMyGames(MainActivity a) {
        ListView list = a.homeFragment.getView().findViewById(R.id.myList1);
        List values = ((UpwordsListArrayAdapter) list.getAdapter()).values;
        for (int i = 0; i < values.size(); i++) {
            if ("onlineMatchesCell".equals(((HashMap) values.get(i)).get("cellType"))) {
                // getChildAt counts only the visible children, so the adapter index is shifted by
                // the first visible position: row 3 with position 2 at the top is child 1.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
            }
        }
        // Lets the tap's fragment change finish before the fragment is returned.
        AppHost.idle(1000);
        return a.onlineGamesFragment;
    }

    /** Taps the first row of a RecyclerView whose data matches. */
    static void tapRow(RecyclerView rv, List<HashMap<String, String>> rows, Predicate<HashMap<String, String>> which) {
        int pos = -1;
        for (int i = 0; i < rows.size() && pos < 0; i++) {
            if (which.test(rows.get(i))) pos = i;
        }
        if (pos < 0) throw new AssertionError("no such row in " + rows);
        // A holder exists only for laid-out positions, so the row is scrolled into view and the
        // layout is allowed to settle before findViewHolderForAdapterPosition.
        rv.scrollToPosition(pos);
        AppHost.idle(300);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        AppHost.idle(500);
    }

    static void tapGameRow(MainActivity a, String nick) {
        tapRow(a.onlineGamesFragment.gamesList, a.onlineGamesFragment.games,
                r -> "gameCell".equals(r.get("cellType")) && nick.equals(r.get("nick")));
    }

    /** The on-screen row of the game with this opponent. */
    static View gameRow(MainActivity a, String nick) {
        List<HashMap<String, String>> rows = a.onlineGamesFragment.games;
        for (int i = 0; i < rows.size(); i++) {
            if ("gameCell".equals(rows.get(i).get("cellType")) && nick.equals(rows.get(i).get("nick"))) {
                a.onlineGamesFragment.gamesList.scrollToPosition(i);
                AppHost.idle(300);
                return a.onlineGamesFragment.gamesList.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Reached only when no gameCell row carries this nick.
        throw new AssertionError("no game with " + nick);
    }

    /** The newest fragment of a type in the app's own stack, or null. */
    static <T> T top(MainActivity a, Class<T> type) {
        // Walks from the end, because the last entry is the newest screen.
        for (int i = a.fragmentStack.size() - 1; i >= 0; i--) {
            if (type.isInstance(a.fragmentStack.get(i))) return type.cast(a.fragmentStack.get(i));
        }
        return null;
    }

    /** The texts of every banner and menu on screen. */
    static String banners(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        // from the fragment manager: a screen's onDestroy pops the newest entry of fragmentStack, a banner or not
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            if ((f instanceof MyDialogFragment || f instanceof MyMenuFragment) && f.getView() != null) {
                sb.append(AppHost.texts(f.getView()));
            }
        }
        return sb.toString();
    }

    static boolean waitBanner(MainActivity a, String text) {
        return AppHost.waitFor(() -> banners(a).contains(text));
    }

    /** Types into the newest banner's entry (when given) and presses its OK button. */
    static void answer(MainActivity a, String entry, boolean ok) {
        // Takes the newest dialog before the pause; a null entry leaves the text field untouched,
        // and ok picks OK over Cancel.
        MyDialogFragment d = top(a, MyDialogFragment.class);
        AppHost.idle(400);
        if (entry != null) d.textEntry.setText(entry);
        ((Button) d.getView().findViewById(ok ? R.id.ButtonOK : R.id.ButtonCancel)).performClick();
        AppHost.idle(800);
    }

    /** Presses a button (R.id.Button1..3) of the newest menu. */
    static void menu(MainActivity a, int buttonId) {
        AppHost.idle(400);
        top(a, MyMenuFragment.class).getView().findViewById(buttonId).performClick();
        AppHost.idle(800);
    }

    /** Answers the photo picker with a small picture, as the system picker would. */
    static void pickPhoto(Activity a) throws Exception {
        // Consumes the request the app has already started, so the app must open the picker before
        // this call.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries a file Uri to a 40×40 red PNG in the cache directory, delivered to
        // the same request intent.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        AppHost.idle(300);
    }

    static boolean visible(View v) {
        return v.getVisibility() == View.VISIBLE;
    }
}
