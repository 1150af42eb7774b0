/*
 * Drives the account screens of a Robolectric-started MainActivity and checks the results both in
 * the views and on the server via OnlineKit.http. Each test starts its own activity through
 * AppHost and reaches the WelcomeFragment or ProfileFragment by tapping the "welcomeCell" row of
 * the online games list. Verification codes are read back with GameServerStandIn.lastCode and
 * typed into the code box. State carries between steps through the RestMonkey and GlobalMonkey
 * singletons, which the assertions read to tell signed-in from signed-out.
 */
package com.torlenex.upwords;

import static com.torlenex.upwords.OnlineKit.answer;
import static com.torlenex.upwords.OnlineKit.banners;
import static com.torlenex.upwords.OnlineKit.http;
import static com.torlenex.upwords.OnlineKit.openMyGames;
import static com.torlenex.upwords.OnlineKit.waitBanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlenex.upwords.OnlineKit.User;
import com.torlenex.upwords.server.GameServerStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

/** Create an account, sign in (email code, Google, emailed link), the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Taps the row whose cellType is "welcomeCell" and returns the activity's welcomeFragment,
     * which the other helpers and tests then drive directly.
     */
    private static WelcomeFragment openWelcome(MainActivity a) {
        openMyGames(a);
        OnlineKit.tapRow(a.onlineGamesFragment.gamesList, a.onlineGamesFragment.games, r -> "welcomeCell".equals(r.get("cellType")));
        return a.welcomeFragment;
    }

    /**
     * Returns all text in the online games list, so callers can poll it for the welcome or
     * challenge wording.
     */
    private static String welcomeRow(MainActivity a) {
        return AppHost.texts(a.onlineGamesFragment.gamesList);
    }

    /**
     * Nothing is clicked after the code is typed, so each caller relies on setting the text alone
     * to submit the code.
     */
    private static void typeCode(WelcomeFragment w, String code) {
        ((EditText) w.verifyAccount.findViewById(R.id.editTextVerifyCode)).setText(code);
    }

    /** A user signed up through RestMonkey (makeEmailUser, verifyUser) against the stand-in. */
    @Test
    public void createAccountFromMyGamesSignsInWithTheMailedCode() throws Exception {
        MainActivity a = AppHost.start();
        WelcomeFragment w = openWelcome(a);
        w.playOnline.findViewById(R.id.welcomeCreateAccountButton).performClick();
        // The nick is made unique per run, and the email is derived from it in lower case so both
        // stay distinct on the server.
        String nick = OnlineKit.unique("Nu");
        String email = nick.toLowerCase() + "@example.com";
        ((EditText) w.createAccount.findViewById(R.id.nickEntry)).setText(nick);
        w.createAccount.findViewById(R.id.welcomeUploadPhotoButton).performClick();
        OnlineKit.pickPhoto(a);
        ((EditText) w.createAccount.findViewById(R.id.emailEntry)).setText(email);
        w.createAccount.findViewById(R.id.welcomeCreateAccountButton).performClick();
        assertTrue(AppHost.waitFor(() -> OnlineKit.visible(w.verifyAccount)));
        // The verify panel must echo the email that was typed before the code is sent.
        assertEquals(email, ((TextView) w.verifyAccount.findViewById(R.id.verifyEmailDisplay)).getText().toString());

        typeCode(w, GameServerStandIn.lastCode(email));
        assertTrue(AppHost.waitFor(() -> welcomeRow(a).contains("Welcome " + nick + "!")));
        RestMonkey rm = RestMonkey.getSingleton();
        assertTrue(rm.isEmailLocallyConfirmed());
        assertEquals(nick, rm.nick);
        // Reads the account back from the server with the token the app stored, to show the nick
        // and photo were really saved.
        JSONObject user = serverUser(email, rm.verifiedAccessToken);
        assertEquals(nick, user.getString("nick"));
        assertFalse("the picked photo went up with the account", user.getString("userPhotoLink").isEmpty());
        AppHost.idle(1000);
        // The idle lets the welcome screen finish closing before checking it is no longer added.
        assertFalse("the welcome screen closed", w.isAdded());
    }

    @Test
    public void createAccountRefusesBadEmailsAndWrongCodes() throws Exception {
        MainActivity a = AppHost.start();
        WelcomeFragment w = openWelcome(a);
        w.playOnline.findViewById(R.id.welcomeCreateAccountButton).performClick();
        String nick = OnlineKit.unique("Nb");
        ((EditText) w.createAccount.findViewById(R.id.nickEntry)).setText(nick);
        // Both an empty string and a string without "@" must be refused with the same banner.
        for (String bad : new String[]{"", "not-an-email"}) {
            ((EditText) w.createAccount.findViewById(R.id.emailEntry)).setText(bad);
            w.createAccount.findViewById(R.id.welcomeCreateAccountButton).performClick();
            assertTrue(bad, waitBanner(a, "That email address is not valid."));
            // Waits 4 s before checking, so a refused email that still moved on to the verify
            // panel would be caught.
            AppHost.idle(4000);
            assertTrue(OnlineKit.visible(w.createAccount));
        }
        String email = nick.toLowerCase() + "@example.com";
        ((EditText) w.createAccount.findViewById(R.id.emailEntry)).setText(email);
        w.createAccount.findViewById(R.id.welcomeCreateAccountButton).performClick();
        assertTrue(AppHost.waitFor(() -> OnlineKit.visible(w.verifyAccount)));
        String code = GameServerStandIn.lastCode(email);
        // Picks a code that is certain to differ from the real one: if the mailed code is "0000"
        // the wrong one is "1111", otherwise "0000".
        String wrong = code.equals("0000") ? "1111" : "0000";
        EditText box = w.verifyAccount.findViewById(R.id.editTextVerifyCode);
        typeCode(w, wrong);
        // The first wrong code only tints the box; the colour is compared exactly against rgb(1,
        // .5, .5).
        assertTrue("a wrong code turns the box red", AppHost.waitFor(() ->
                ((ColorDrawable) box.getBackground()).getColor() == Color.rgb(1f, .5f, .5f)));
        typeCode(w, wrong);
        AppHost.idle(1000);
        typeCode(w, wrong);
        // On the third wrong code the banner appears, the box is emptied and the account is still
        // not confirmed.
        assertTrue("the third wrong code has a new one mailed", waitBanner(a, "Too many attempts"));
        assertEquals("", box.getText().toString());
        assertFalse(RestMonkey.getSingleton().isLocallyConfirmed());
    }

    @Test
    public void emailCodeLoginAndFindMyAccount() throws Exception {
        // The account exists on the server before the app starts, so only the login path is
        // tested.
        User u = OnlineKit.newUser("Lo");
        MainActivity a = AppHost.start();
        WelcomeFragment w = openWelcome(a);
        w.playOnline.findViewById(R.id.welcomeLoginButton).performClick();
        w.loginOptions.findViewById(R.id.welcomeAccountFinderButton).performClick();
        AppHost.idle(500);
        // An unknown name gets a "not found" banner; the real nick then gets a login-link banner.
        answer(a, "nobody" + u.nick, true);
        assertTrue(waitBanner(a, "Player nobody" + u.nick + " not found."));
        w.loginOptions.findViewById(R.id.welcomeAccountFinderButton).performClick();
        AppHost.idle(500);
        answer(a, u.nick, true);
        assertTrue(waitBanner(a, "A login link was sent to " + u.nick + "."));

        w.loginOptions.findViewById(R.id.welcomeSignInEmailButton).performClick();
        ((EditText) w.emailLogin.findViewById(R.id.editTextEmail)).setText(u.email);
        w.emailLogin.findViewById(R.id.emailLoginButton).performClick();
        assertTrue(AppHost.waitFor(() -> OnlineKit.visible(w.verifyAccount)));
        typeCode(w, GameServerStandIn.lastCode(u.email));
        assertTrue(AppHost.waitFor(() -> welcomeRow(a).contains("Welcome " + u.nick + "!")));
    }

    @Test
    public void googleSignInErrorKeepsTheWelcomeScreen() throws Exception {
        // Turning off the "credential" service makes the Google sign-in fail inside the app.
        ShadowServiceManager.setServiceAvailability("credential", false);
        MainActivity a = AppHost.start();
        WelcomeFragment w = openWelcome(a);
        w.playOnline.findViewById(R.id.welcomeLoginButton).performClick();
        w.loginOptions.findViewById(R.id.welcomeSignInGoogleButton).performClick();
        assertTrue(waitBanner(a, "Google sign-in failed. Please try again."));
        // After the failure the welcome fragment must still be on the stack, with the login
        // options showing.
        assertTrue(a.fragmentStack.contains(w));
        assertTrue(OnlineKit.visible(w.loginOptions));
        assertFalse(RestMonkey.getSingleton().isLocallyConfirmed());
    }

    @Test
    public void loginLinkInTheIntentSignsIn() throws Exception {
        User u = OnlineKit.newUser("Li");
        // A code is requested first, so that lastCode has one to put into the link.
        http("/getVerificationCode?email=" + u.email);
        String link = "https://app.example/login?code=" + GameServerStandIn.lastCode(u.email) + "&email=" + u.email;
        MainActivity a = AppHost.start(AppHost.link(link));
        // (the "logged in" banner hides itself after 3 s, so the signed-in state is what is checked)
        assertTrue(AppHost.waitFor(() -> RestMonkey.getSingleton().isEmailLocallyConfirmed()));
        openMyGames(a);
        assertTrue(AppHost.waitFor(() -> welcomeRow(a).contains("Welcome " + u.nick + "!")));
    }

    @Test
    public void aLoginLinkCutOffAfterItsCodeOpensTheAppSignedOut() throws Exception {
        // A link whose code is empty must leave the app signed out, not signed in.
        AppHost.start(AppHost.link("https://app.example/login?code="));
        AppHost.idle(1000);
        assertFalse(RestMonkey.getSingleton().isLocallyConfirmed());
    }

    /**
     * For a signed-in user the welcome row opens the profile, so this waits for the row's text,
     * taps it, and then waits for a ProfileFragment on top, with an extra 1 s for it to fill in.
     */
    private static ProfileFragment openProfile(MainActivity a) {
        openMyGames(a);
        AppHost.waitFor(() -> welcomeRow(a).contains("Welcome"));
        OnlineKit.tapRow(a.onlineGamesFragment.gamesList, a.onlineGamesFragment.games, r -> "welcomeCell".equals(r.get("cellType")));
        AppHost.waitFor(() -> OnlineKit.top(a, ProfileFragment.class) != null);
        AppHost.idle(1000);
        return OnlineKit.top(a, ProfileFragment.class);
    }

    /**
     * The email is encoded as the userKey; optJSONObject returns null when the reply has no "ok"
     * object.
     */
    private static JSONObject serverUser(String email, String token) {
        return http("/getUser?userKey=" + OnlineKit.enc(email) + "&accessToken=" + token).optJSONObject("ok");
    }

    @Test
    public void profileChangesNickEmailAvatarAndPrivacy() throws Exception {
        User u = OnlineKit.newUser("Pr");
        MainActivity a = OnlineKit.startSignedIn(u);
        // Waits for the word list's trie before any nickname is tried, since the next steps expect
        // a bad word to be refused.
        AppHost.waitFor(() -> GlobalMonkey.getSingleton().wordList.trieReady);
        ProfileFragment p = openProfile(a);
        assertEquals(u.nick, p.nickTextView.getText().toString());
        // A new account shows a rank of 1500, and its creation date in yyyy-mm-dd form.
        assertEquals("1500", p.rankTextView.getText().toString());
        assertTrue(p.createdTextView.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d"));

        p.changeNickButton.performClick();
        answer(a, "Crap", true);
        assertTrue("a bad word is refused", waitBanner(a, "That nickname isn't allowed."));
        String nick = OnlineKit.unique("Re");
        p.changeNickButton.performClick();
        answer(a, nick, true);
        assertTrue(waitBanner(a, "Your nickname has been changed."));
        assertEquals(nick, p.nickTextView.getText().toString());

        p.changeEmailButton.performClick();
        // An address with no dot after "@" is refused before the valid one is sent.
        answer(a, "nodot@example", true);
        assertTrue(waitBanner(a, "Invalid email format."));
        String email = nick.toLowerCase() + "@example.org";
        p.changeEmailButton.performClick();
        answer(a, email, true);
        assertTrue(waitBanner(a, "Your email has been changed."));

        p.leaderboardSwitch.setChecked(true);
        p.suggestedOpponentsSwitch.setChecked(true);
        p.robotSwitch.setChecked(true);
        p.robotSeek.setProgress(7);
        p.profileImage.performClick();
        OnlineKit.pickPhoto(a);
        // The switches reach the server asynchronously, so this polls until both opt-outs read
        // "True".
        AppHost.waitFor(() -> "True".equals(serverUser(email, u.token).optString("suggestedOpponentsOptOut"))
                && "True".equals(serverUser(email, u.token).optString("leaderboardOptOut")));
        JSONObject user = serverUser(email, u.token);
        assertEquals(nick, user.getString("nick"));
        assertEquals("True", user.getString("leaderboardOptOut"));
        assertEquals("True", user.getString("suggestedOpponentsOptOut"));

        // leaving the profile sends the photo and the robot index
        a.goBack(null);
        // The avatarIndex "7" comes from robotSeek set to 7 above.
        assertTrue(AppHost.waitFor(() -> serverUser(email, u.token).optString("avatarIndex").equals("7")
                && !serverUser(email, u.token).optString("userPhotoLink").isEmpty()));

        // a row shown again with a cached picture keeps it when the download it asked for before arrives
        String link = serverUser(email, u.token).getString("userPhotoLink"), late = link + "?late";
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        ImageView row = new ImageView(a), other = new ImageView(a);
        // The first load fills row and its bitmap is kept; row then asks for late and at once for
        // link again, so link is its last request.
        gm.loadAvatar(row, link, false);
        assertTrue(AppHost.waitFor(() -> row.getDrawable() != null));
        Bitmap mine = ((BitmapDrawable) row.getDrawable()).getBitmap();
        gm.loadAvatar(row, late, false);
        gm.loadAvatar(row, link, false);
        // Loading late into other makes that download finish; after 300 ms row must still hold the
        // very same bitmap object.
        gm.loadAvatar(other, late, false);
        assertTrue(AppHost.waitFor(() -> other.getDrawable() != null));
        AppHost.idle(300);
        assertSame(mine, ((BitmapDrawable) row.getDrawable()).getBitmap());
    }

    @Test
    public void profileLogsOutAndDeletesTheAccount() throws Exception {
        User u = OnlineKit.newUser("Dl");
        // Another new user sends u a game, so u's list will show a "Challenged By" row.
        http("/sendGame?lang=en&nick=" + u.nick + "&" + OnlineKit.newUser("Dc").auth());
        MainActivity a = OnlineKit.startSignedIn(u);
        openMyGames(a);
        assertTrue(AppHost.waitFor(() -> welcomeRow(a).contains("Challenged By")));
        ProfileFragment p = openProfile(a);
        p.logoutButton.performClick();
        // A null answer confirms the logout prompt; the lists must then fall back to the
        // signed-out welcome text.
        answer(a, null, true);
        assertFalse(RestMonkey.getSingleton().isLocallyConfirmed());
        assertTrue(AppHost.waitFor(() -> welcomeRow(a).contains("Better with friends!")));
        assertFalse("the online lists are cleared", welcomeRow(a).contains("Challenged By"));

        User v = OnlineKit.newUser("Dm");
        // A second user in a fresh activity is used for the delete flow.
        MainActivity b = OnlineKit.startSignedIn(v);
        ProfileFragment q = openProfile(b);
        q.deleteAccountButton.performClick();
        answer(b, "delete", true);
        // Only the exact word "deleteme" confirms; "delete" gets the reminder banner.
        assertTrue(waitBanner(b, "You must type deleteme"));
        q.deleteAccountButton.performClick();
        answer(b, "deleteme", true);
        assertTrue(waitBanner(b, "Your account has been deleted."));
        assertFalse(RestMonkey.getSingleton().isLocallyConfirmed());
        // After deletion the old credentials are refused by the server with the error "badkey".
        assertEquals("badkey", http("/us?" + v.auth()).getJSONObject("e").getString("m"));
    }
}
