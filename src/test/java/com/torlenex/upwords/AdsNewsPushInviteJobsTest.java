/*
 * Robolectric tests that run MainActivity against GameServerStandIn through AppHost and check the
 * home promo carousel, pass-and-play turns with no interstitial between them, the rating prompt
 * and paywall after a finished game, server news, push messages both in front and in the
 * background, and invite links. Each case starts the app, acts on it, and then drives the main
 * looper with AppHost.idle, waitFor or until, because server answers and delayed steps run only
 * when the looper is idled. Preferences written before start, such as apprater or
 * showedInitalPaywall, set the state a case needs. The MoneySteps helpers read the screen and tap
 * banners.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.torlenex.upwords.server.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Ads, news, rating, push notifications and invites. */
@RunWith(RobolectricTestRunner.class)
public class AdsNewsPushInviteJobsTest {

    /** The carousel item whose title is the given text (or starts with it). */
    private static View carouselItem(MainActivity a, String title) {
        ViewGroup items = a.homeFragment.getView().findViewById(R.id.dynamicAdLayout);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView name = items.getChildAt(i).findViewById(R.id.name);
            // The match is by prefix and the first child in layout order wins. Every child must
            // carry an R.id.name view, or getText throws before any match is tried.
            if (name.getText().toString().startsWith(title)) {
                return items.getChildAt(i);
            }
        }
        // The failure message carries the screen dump, so a missing item shows what the carousel
        // held instead.
        throw new AssertionError("no promo " + title + " in\n" + MoneySteps.screen(a));
    }

    @Test
    public void adsAnswerNoAdAndTheHomeCarouselDoesWhatItsItemsSay() throws Exception {
        MainActivity a = AppHost.start();
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        // start already idles 2500 ms, and these 3000 more take looper time to 5500 ms, past the 5
        // s point the comment below names.
        AppHost.idle(3000);

        // 5 s after start mediation starts; the ad service has no interstitial to give
        assertNull(gm.mInterstitial);
        // The log check shows that loading was tried and failed, which a null field alone would
        // not prove.
        assertTrue(ShadowLog.getLogsForTag("upwordsLog").stream().anyMatch(l -> l.msg.contains("interstitial not loaded")));

        // the server's promo items fill the carousel; a banner item shows its banner, "paywall" the paywall
        View challenge = carouselItem(a, gm.dynAdsMap.get(0).get("title"));
        // The first item is looked up by the title the server's data gives it, so this check
        // follows whatever the server lists first.
        challenge.performClick();
        AppHost.idle(1000);
        assertTrue(MoneySteps.screen(a), MoneySteps.shows(a, "Join from New Game > Online > Upwords Challenge."));
        carouselItem(a, "Go Ad Free").performClick();
        AppHost.idle(1000);
        assertNotNull(MoneySteps.find(a, PaywallFragment.class));
    }

    /** Play with no tiles placed is a pass; the pass is confirmed. */
    private static void pass(MainActivity a) {
        // No tiles are on the board, so Play raises the Pass Turn banner. The 4000 ms after OK let
        // the turn hand-off finish before the next card is looked for.
        a.gameBoard.playButton.performClick();
        AppHost.idle(500);
        MoneySteps.tapOk(a, "Pass Turn");
        AppHost.idle(4000);
    }

    @Test
    public void passAndPlayTurnsGoOnWithoutAnAdAndTheFinishedGameAsksPlayForAReview() throws Exception {
        // installed 20 days ago with 98 counted events
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        // 20 × 86400000 ms puts the first launch 1,728,000,000 ms in the past. The final check
        // expects 101 events, so this test counts three more on top of the stored 98.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 20L * 86400000L).putLong("reviewEventsTotal", 98).apply();
        MainActivity a = AppHost.start();
        // The game is made directly on the GlobalMonkey singleton rather than through the menus.
        // The first player's card must then be dismissed before Play can be used.
        GlobalMonkey.getSingleton().createPassAndPlay();
        AppHost.idle(2000);
        MoneySteps.tapOk(a, "Pass to Player1");

        // between turns no interstitial is shown; the next player's card comes and play goes on
        pass(a);
        MoneySteps.tapOk(a, "Pass to Player2");
        pass(a);
        MoneySteps.tapOk(a, "Pass to Player1");
        assertEquals(3, a.gameBoard.game.moveID);
        // Two passes have been played and no prompt has been stamped yet.
        assertEquals(0L, rater.getLong("lastReviewPromptDate", 0));

        // the third pass in a row ends the game: the rating prompt is asked for (Play answers with
        // no review flow here), and the first finished game brings the paywall
        pass(a);
        assertTrue(a.gameBoard.game.gameFinished);
        // 98 + 3 = 101. The total is now past 100, the count at which AppRaterTest shows the
        // prompt becoming eligible.
        assertEquals(101L, rater.getLong("reviewEventsTotal", 0));
        assertTrue(rater.getLong("lastReviewPromptDate", 0) > 0);
        assertNotNull(MoneySteps.find(a, PaywallFragment.class));
    }

    @Test
    public void newsButtonShowsTheServersNewsInABanner() throws Exception {
        MainActivity a = AppHost.start();
        // nanoTime makes the title unique, so the wait below can only be met by this test's item
        // and not by news added earlier in the same JVM.
        String title = "News " + System.nanoTime();
        GameServerStandIn.addNews(title, "Spanish boards are here.");
        a.homeFragment.getView().findViewById(R.id.newsTopButton).performClick();
        // waitFor is used because the news comes as a network answer, and the banner only appears
        // once the looper runs it.
        assertTrue(AppHost.waitFor(() -> MoneySteps.shows(a, title)));
        assertTrue(MoneySteps.shows(a, "Spanish boards are here."));
    }

    /**
     * The single "data" entry holds a JSON string. Title and message are passed through Uri.encode
     * so spaces and quotes cannot break the JSON, and the banner check on the decoded text shows
     * the service decodes them. gid goes in raw, so it must not contain a quote.
     */
    private static RemoteMessage push(String title, String message, String gid) {
        return new RemoteMessage.Builder("upwords@fcm").addData("data",
                "{\"title\":\"" + Uri.encode(title) + "\",\"message\":\"" + Uri.encode(message) + "\",\"gid\":\"" + gid + "\"}").build();
    }

    @Test
    public void pushShowsABannerWhileRunningAndInTheBackgroundANotificationWhoseTapOpensTheGame() throws Exception {
        // The controller is kept so the activity can be paused and stopped later, which puts the
        // app in the background.
        ActivityController<MainActivity> controller = AppHost.startController(new Intent(Intent.ACTION_MAIN));
        MainActivity a = controller.get();
        MoneySteps.signUp("push", true);
        String[] them = MoneySteps.signUp("pushed", false);
        // A one-element array lets the anonymous listener set a flag that the lambda below can
        // read, since captured locals must be effectively final.
        boolean[] sent = new boolean[1];
        RestMonkey.getSingleton().sendGameTo(them[1], "nick", "left", "en", new RestMonkeyListener() {
            @Override
            public void sendGameComplete(String result) {
                sent[0] = true;
            }
        });
        assertTrue(AppHost.waitFor(() -> sent[0]));
        // This is the ID of the game just sent; the pushes refer to it, and the tapped
        // notification must open it.
        String gid = MoneySteps.sentGames().get(0).get("gameID");

        // the app's own process, in front and then in the background, as the system lists it
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(a.getPackageName(), 1, new String[]{a.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The service decides between a banner and a notification from this process list, so the
        // list is set before any message arrives.
        shadowOf(a.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        // setupService creates the service and calls onCreate, as the system would before
        // delivering a message.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(push("Your turn", "Bea played CAT", gid));
        AppHost.idle(1000);
        assertTrue(MoneySteps.screen(a), MoneySteps.shows(a, "Bea played CAT"));

        // in the background: a notification on the app's channel, the newest one carrying its message
        controller.pause().stop();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        NotificationManager notifications = a.getSystemService(NotificationManager.class);
        // Two messages arrive but only one notification is expected, and it carries the second
        // message's text.
        service.onMessageReceived(push("News", "Nothing to open", "0"));
        service.onMessageReceived(push("Your turn", "Cy played DOG", gid));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("com.torlenex.upwords.DEFAULT", posted.get(0).getChannelId());
        assertEquals("Cy played DOG", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // the tap starts MainActivity afresh (standard launch mode, CLEAR_TOP), which opens the game
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // until is used rather than waitFor because it advances looper time, which opening a game
        // may need.
        assertTrue(MoneySteps.until(() -> opened.gameBoard.game != null && gid.equals(opened.gameBoard.game.gameID)));
        // Opening the game has also cleared the notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void inviteButtonSharesTheLinkTheServerMadeForThePlayer() throws Exception {
        MainActivity a = AppHost.start();
        // The view with id newsButton1 is the invite button used throughout this test.
        View invite = a.homeFragment.getView().findViewById(R.id.newsButton1);
        invite.performClick();
        AppHost.idle(1000);
        // With no account signed in, the tap only tells the player to make one and shares nothing.
        assertTrue(MoneySteps.screen(a), MoneySteps.shows(a, "account to play online"));

        // each signed-in account shares its own link, the one the server made for it
        for (String name : new String[]{"inviter", "other"}) {
            String[] me = MoneySteps.signUp(name, true);
            invite.performClick();
            // The share starts only after the server answers with the link, so the test polls
            // until an activity start is queued.
            assertTrue(AppHost.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
            // getNextStartedActivity removes the queued start, so the next loop round sees only
            // its own share.
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            // replaceAll strips one trailing slash, so a base ending in "/" gives
            // "…/invite?code=…" and not "//invite".
            assertTrue(shared, shared.contains(AppHost.server().replaceAll("/$", "") + "/invite?code=" + me[0]));
        }
    }

    @Test
    public void inviteLinkAsksTheInviteeToLogInAndTheChallengeGoesOutOnceSignedIn() throws Exception {
        AppHost.start();
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        String[] inviter = MoneySteps.signUp("inviter", false);
        String[] second = MoneySteps.signUp("second", false);
        // a returning player, past the first paywall, opens the link
        gm.upwordsPrefsEditor.putBoolean("showedInitalPaywall", true).apply();
        // link fails the test unless the manifest routes this URL to MainActivity.
        Intent link = AppHost.link("https://tile-backup.example/invite?code=" + inviter[0]);
        ActivityController<MainActivity> invitee = Robolectric.buildActivity(MainActivity.class, link).setup();
        MainActivity b = invitee.get();
        // An empty or absent appLinkInvites value is taken to mean no invite is still waiting to
        // be sent.
        java.util.function.BooleanSupplier noInvitePending = () -> b.getSharedPreferences("UpWordsInvites", 0).getString("appLinkInvites", "").isEmpty();
        // The inviter's nick comes from the server, and the banner text below needs it.
        assertTrue(AppHost.waitFor(() -> gm.inviterNickForHash(inviter[0]) != null));
        // Looper time is given for the invite banner to be raised after start-up.
        AppHost.idle(4500);
        MoneySteps.tapOk(b, inviter[1] + " invited you to a match!");
        // The invitee is not signed in yet, so accepting leads to the welcome screen and not to a
        // game.
        assertNotNull(MoneySteps.find(b, WelcomeFragment.class));

        // signed in and back in the app, the challenge goes to the inviter
        MoneySteps.signUp("invitee", true);
        // Pausing and resuming replays the resume path, where the pending invite is sent now that
        // an account exists.
        invitee.pause().resume();
        assertTrue(AppHost.waitFor(noInvitePending));
        List<HashMap<String, String>> sentGames = MoneySteps.sentGames();
        // Exactly one game has been sent, and the invite was cleared after it.
        assertEquals(sentGames.toString(), 1, sentGames.size());

        // signed in, another friend's link: start-up and resume send that friend one game, not two
        Robolectric.buildActivity(MainActivity.class, AppHost.link("https://tile-server.example/invite?code=" + second[0])).setup();
        assertTrue(AppHost.waitFor(noInvitePending));
        AppHost.idle(1000);
        // The count grows by one only: one game per link, not one per lifecycle step.
        assertEquals(2, MoneySteps.sentGames().size());
    }
}
