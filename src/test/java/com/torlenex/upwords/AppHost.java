/*
 * Test harness for the Robolectric suites. It starts GameServerStandIn once per JVM and points the
 * app at it through system properties, then builds MainActivity with the manifest's permissions
 * granted. Work queued on the main looper, including results that network threads post to it, runs
 * only when idle, waitFor or until drive the looper, so every action in a test is followed by one
 * of them. Other helpers read a screen as text, from View trees or Compose semantics, tap or drag
 * by sending MotionEvents to the decor view, and make and verify users over HTTP as another device
 * would. server() must run before the activity is built, and startController calls it first for
 * that reason.
 */
package com.torlenex.upwords;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlenex.upwords.server.GameServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Starts the app as its host would: the game-server stand-in on this machine, then MainActivity. */
final class AppHost {

    private AppHost() {
    }

    /** The stand-in runs once per test JVM; RestMonkey reads its address when it is first created. */
    static synchronized String server() throws Exception {
        // The server is started only when port() is not positive. Later calls reuse the running
        // instance, and synchronized keeps two threads from both starting it.
        if (GameServerStandIn.port() <= 0) {
            GameServerStandIn.start(0);
        }
        // The properties are set again on every call with the same values. The connectivity check
        // points at a generate_204 path on the same server.
        System.setProperty("upwords.server", GameServerStandIn.url());
        System.setProperty("upwords.connectivityCheck", GameServerStandIn.url() + "generate_204");
        return GameServerStandIn.url();
    }

    /** A link tapped in a mail or a browser, as the package manager routes it: it must resolve MainActivity. */
    static Intent link(String url) {
        // The BROWSABLE category matches what a browser adds, so only activities whose filters
        // accept web links resolve.
        Intent in = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        java.util.List<android.content.pm.ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(in, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        // Exactly one match is required; the URL is the failure message.
        org.junit.Assert.assertEquals(url, 1, found.size());
        org.junit.Assert.assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        // Naming the resolved class explicitly lets Robolectric.buildActivity take the Intent
        // directly.
        return in.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    static MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static MainActivity start(Intent intent) throws Exception {
        return startController(intent).get();
    }

    /** As start, keeping the controller for later lifecycle steps (pause/resume, a new intent). */
    static ActivityController<MainActivity> startController(Intent intent) throws Exception {
        // The server and its properties must be in place before any app code reads its address.
        server();
        Application app = RuntimeEnvironment.getApplication();
        // a device grants the manifest's permissions at install; Robolectric grants none by itself
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.POST_NOTIFICATIONS);
        // setup runs create, start, postCreate, resume and visible in order.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(2500);
        return controller;
    }

    /** Lets the main looper run for the given time, with the other threads' posts. */
    static void idle(long millis) {
        // Looper time advances in 100 ms steps with a 5 ms real sleep after each, so other threads
        // can post their answers in between. For example, idle(250) runs steps at t = 0, 100 and
        // 200, giving 300 ms of looper time. idle(0) skips the loop and only runs what is already
        // due.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // This runs tasks due at the current looper time without advancing it.
        ShadowLooper.idleMainLooper();
    }

    /** Waits (real time, up to 30 s, as a busy machine may need) for a condition that a network answer brings to the main looper. */
    static boolean waitFor(java.util.function.BooleanSupplier condition) {
        // The deadline is in real time. Each round runs only the tasks already due and does not
        // advance looper time, so delayed posts will not fire here; until is the helper that
        // advances it.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // After the deadline the condition is checked once more; false goes back to the caller's
        // assert.
        return condition.getAsBoolean();
    }

    /** The visible texts under a view, in layout order, one line each. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out, 0, false);
        return out.toString();
    }

    /**
     * This is the indented-tree form, with class names and resource ids, that test failure
     * messages use.
     */
    static String screen(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out, 0, true);
        return out.toString();
    }

    /** GET on the game-server stand-in, as another device sends it; returns the JSON answer. */
    static org.json.JSONObject http(String pathAndQuery) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server() + pathAndQuery).openConnection();
        // For a status of 400 or higher the error stream is read, so a JSON error body is returned
        // as well. A body that is not JSON throws.
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    /** A verified email user with a unique nick, made as another device makes one: {email, nick, access token}. */
    static String[] newUser(String prefix) throws Exception {
        // The nick is nanoTime mod 10^8 written in base 36, at most 6 characters. For example,
        // 12345678 becomes "7clzi".
        String nick = prefix + Long.toString(System.nanoTime() % 100000000L, 36);
        String email = nick.toLowerCase() + "@example.com";
        http("/makeEmailUser?address=" + email + "&nick=" + nick);
        // lastCode gives the verification code the server made, so no mail is needed. The token is
        // read from the "ok" object of the answer.
        org.json.JSONObject ok = http("/verifyUser?email=" + email + "&code=" + GameServerStandIn.lastCode(email)).getJSONObject("ok");
        return new String[]{email, nick, ok.getString("verifiedAccessToken")};
    }

    /** The standard parameters of that user's own requests. */
    static String auth(String[] user) {
        // Index 0, the email, is used as userKey, and index 2 is the access token.
        return "userKey=" + user[0] + "&accessToken=" + user[2] + "&json=1&api=5.5&language=en&androidUser=1";
    }

    /** Starts the app with the user signed in, as the prefs hold it after a code login. */
    static MainActivity startSignedIn(String[] user) throws Exception {
        // apply updates the in-memory preferences at once, so the activity built next reads these
        // values.
        RuntimeEnvironment.getApplication().getSharedPreferences("UpWordsPreferences", 0).edit().putString("userKey", user[0])
                .putString("verifiedAccessToken", user[2]).putString("nick", user[1]).putBoolean("emailAccountConfirmed", true).apply();
        return start();
    }

    /** The banner (MyDialogFragment) on screen that shows this text, or null. */
    static MyDialogFragment banner(MainActivity a, String text) {
        // The first match in the manager's list wins; ok, by contrast, searches newest first.
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof MyDialogFragment && f.getView() != null && texts(f.getView()).contains(text)) {
                return (MyDialogFragment) f;
            }
        }
        return null;
    }

    /** The merged semantics nodes of the first Compose view under root (a sheet's window, a screen's view). */
    static java.util.List<androidx.compose.ui.semantics.SemanticsNode> compose(View root) {
        // The search is depth-first over visible views and returns the first Compose root whose
        // node list is not empty.
        if (root instanceof androidx.compose.ui.node.RootForTest) {
            // Compose lays out changed content while drawing, and nothing draws here: lay it out as a frame would
            ((androidx.compose.ui.node.RootForTest) root).measureAndLayoutForTest();
            return androidx.compose.ui.semantics.SemanticsOwnerKt.getAllSemanticsNodes(
                    ((androidx.compose.ui.node.RootForTest) root).getSemanticsOwner(), true, false);
        }
        if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                java.util.List<androidx.compose.ui.semantics.SemanticsNode> nodes = compose(((ViewGroup) root).getChildAt(i));
                if (!nodes.isEmpty()) {
                    return nodes;
                }
            }
        }
        return java.util.Collections.emptyList();
    }

    /** A Compose node's text (its merged texts, comma-separated), or "". */
    static String composeText(androidx.compose.ui.semantics.SemanticsNode n) {
        Object t = androidx.compose.ui.semantics.SemanticsConfigurationKt.getOrNull(n.getConfig(),
                androidx.compose.ui.semantics.SemanticsProperties.INSTANCE.getText());
        // The text property is a list, which prints as "[a, b]"; the regex strips the outer
        // brackets, leaving "a, b".
        return t == null ? "" : t.toString().replaceAll("^\\[|\\]$", "");
    }

    /** The texts a Compose view under root shows, one node a line. */
    static String composeTexts(View root) {
        StringBuilder out = new StringBuilder();
        for (androidx.compose.ui.semantics.SemanticsNode n : compose(root)) {
            if (!composeText(n).isEmpty()) {
                out.append(composeText(n)).append('\n');
            }
        }
        return out.toString();
    }

    /** Taps a Compose node through its click action (as a tap or an accessibility click does), then idles. */
    static void composeTap(androidx.compose.ui.semantics.SemanticsNode n) {
        // Without an OnClick action the node cannot be tapped this way, and the assertion names
        // its text.
        androidx.compose.ui.semantics.AccessibilityAction<?> click = androidx.compose.ui.semantics.SemanticsConfigurationKt.getOrNull(
                n.getConfig(), androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick());
        if (click == null || click.getAction() == null) {
            throw new AssertionError("not clickable: " + composeText(n));
        }
        ((kotlin.jvm.functions.Function0<?>) click.getAction()).invoke();
        idle(300);
    }

    /** Taps the first clickable Compose node under root whose text contains text. */
    static void composeTap(View root, String text) {
        for (androidx.compose.ui.semantics.SemanticsNode n : compose(root)) {
            // A node must both contain the text and carry OnClick. The first such node in
            // semantics order is tapped.
            if (composeText(n).contains(text) && n.getConfig().contains(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick())) {
                composeTap(n);
                return;
            }
        }
        throw new AssertionError("no clickable \"" + text + "\" in\n" + composeTexts(root));
    }

    /** A finger on the window at the centre of from, held for holdMs, moved to the centre of to and lifted. */
    static void touch(android.app.Activity a, View from, View to, long holdMs) {
        // The centre is the on-screen location plus half the size: a view at (40, 100) that is
        // 200×80 gives (140, 140).
        int[] f = new int[2];
        int[] t = new int[2];
        from.getLocationOnScreen(f);
        to.getLocationOnScreen(t);
        View root = a.getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        // All three events share the same down time, so the view tree sees one gesture.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN,
                f[0] + from.getWidth() / 2f, f[1] + from.getHeight() / 2f, 0));
        // The hold advances looper time, so long-press timers run before the finger moves.
        idle(holdMs);
        float x = t[0] + to.getWidth() / 2f;
        float y = t[1] + to.getHeight() / 2f;
        long later = android.os.SystemClock.uptimeMillis();
        // There is a single move straight to the target, then the finger lifts there.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, later, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, later, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    /** A tap on the window at the centre of v (it reaches whatever is on top there). */
    static void tap(android.app.Activity a, View v) {
        // With holdMs 0, idle(0) only runs tasks already due, so the gesture acts as a tap rather
        // than a long press.
        touch(a, v, v, 0);
    }

    /**
     * Prefs of a returning player, set before start: onboarding and the dictionary notice seen, the welcome
     * tokens had, auto-zoom off in Options (the board zooms in steps drawn frame by frame, and nothing draws here).
     */
    static void returningPlayer() {
        // commit writes synchronously, so the values are on disk before start. This must be called
        // before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("UpWordsPreferences", 0).edit().putBoolean("firstLaunch", false)
                .putInt("dictionaryTrialPeriod", 20).putBoolean("autoZoom", false).putBoolean("welcomeGrantedV1", true).commit();
    }

    /** Lets the app run (the looper, and the threads where the computer searches) until the condition holds (30 s). */
    static boolean until(java.util.function.BooleanSupplier c) {
        // The condition is checked first, so one already true costs nothing. Each round then
        // advances looper time by 300 ms and sleeps 30 ms of real time, for up to 30 s of real
        // time.
        long end = System.currentTimeMillis() + 30000;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(300);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return c.getAsBoolean();
    }

    /** Presses OK on the newest banner (MyDialogFragment) showing text; false when there is none. */
    static boolean ok(MainActivity a, String text) {
        // fragmentStack is walked from the end, so the newest matching banner is pressed first.
        for (int i = a.fragmentStack.size() - 1; i >= 0; i--) {
            MyFragment f = a.fragmentStack.get(i);
            if (f instanceof MyDialogFragment && f.getView() != null && texts(f.getView()).contains(text)) {
                // A matching banner with no R.id.ButtonOK view would throw here.
                f.getView().findViewById(R.id.ButtonOK).performClick();
                idle(700);
                return true;
            }
        }
        return false;
    }

    /** Drags a move's tray tiles onto its squares of the board. */
    static void place(MainActivity a, GameMove m) {
        // allTiles and allSpots are read as parallel lists: the tile at index i goes to the spot
        // at index i. Null entries and tiles not in the tray are skipped.
        for (int i = 0; i < m.allTiles().size(); i++) {
            Tile t = m.allTiles().get(i);
            if (t != null && t.trayMember) {
                ScoreMonkeySpot s = m.allSpots().get(i);
                touch(a, t, a.gameBoard.tileBoard.mBaseArray[s.row][s.col], 0);
            }
        }
    }

    private static void collect(View v, StringBuilder out, int depth, boolean tree) {
        // GONE and INVISIBLE views are left out together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
        if (tree) {
            String id = "";
            if (v.getId() > 0) {
                // Ids that resources cannot name throw a RuntimeException, and such views are
                // printed without an id.
                try {
                    id = " #" + v.getResources().getResourceEntryName(v.getId());
                } catch (RuntimeException e) {
                    id = "";
                }
            }
            // Each level adds two spaces of indent, and newlines in a text become spaces, so each
            // view stays on one line.
            out.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(id)
                    .append(text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\"").append('\n');
        } else if (!text.isEmpty()) {
            out.append(text.replace('\n', ' ')).append('\n');
        }
        // A TileView is printed as one line and its children are not walked.
        if (v instanceof ViewGroup && !(v instanceof TileView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out, depth + 1, tree);
            }
        }
    }
}
