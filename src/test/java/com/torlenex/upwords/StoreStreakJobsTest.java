/*
 * Robolectric tests for the store, the paywall, a promo-code link and the daily streak, all
 * against GameServerStandIn and a billing side that never completes a purchase. Store routes are
 * counted by the alert they raise, and standInOffering fills RevCatMonkey's package list directly
 * so the store can open. Token checks compare against MoneySteps.settledTokens and wait for
 * TokenLedger to have no pending operations. The streak tests move the server's clock forward four
 * days with fourDaysOfStreak and always move it back in a finally block, so later tests see the
 * real date.
 */
package com.torlenex.upwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.ProductDetails;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.PresentedOfferingContext;
import com.revenuecat.purchases.ProductType;
import com.revenuecat.purchases.models.GoogleStoreProduct;
import com.revenuecat.purchases.models.Price;
import com.torlenex.upwords.server.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.Collections;

/** The store, the paywall, a promo code link and the daily streak. Billing answers unpaid here. */
@RunWith(RobolectricTestRunner.class)
public class StoreStreakJobsTest {

    private static final String NOT_LOADED = "The store isn't loaded yet";

    /**
     * Counts the added dialogs whose message contains the text. Each route to the store should add
     * exactly one more, giving 1, 2, 3.
     */
    private static long banners(MainActivity a, String text) {
        return a.fragmentStack.stream().filter(f -> f instanceof MyDialogFragment && f.isAdded()
                && ((MyDialogFragment) f).myMessage.contains(text)).count();
    }

    /** RevenueCat's "tokens_v2" offering can't be fetched here; this is one small pack as it would hand it over. */
    private static void standInOffering(RevCatMonkey rc) throws Exception {
        // ProductDetails has no public constructor. Its private String constructor is opened by
        // reflection and given the product's JSON, with the price in micros (990000 = 0.99 USD).
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        ProductDetails pd = details.newInstance("{\"productId\":\"small_tokens\",\"type\":\"inapp\",\"title\":\"Tokens\","
                + "\"name\":\"Tokens\",\"description\":\"\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,"
                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\"}}");
        GoogleStoreProduct product = new GoogleStoreProduct("small_tokens", null, ProductType.INAPP,
                new Price("$0.99", 990000L, "USD"), "Tokens", "Tokens", "", null, null, null, pd);
        // A base of 10 tokens with a factor of 1.0 for small_tokens makes the store show "x 10"
        // next to the price.
        rc.baseTokenCount = 10;
        rc.tokenPercents.put("small_tokens", 1.0f);
        rc.tokenPackages = Collections.singletonList(new Package("small_tokens", PackageType.CUSTOM, product,
                new PresentedOfferingContext("tokens_v2")));
    }

    @Test
    public void storeIsReachedFromHomeBoardAndHamburgerAndAPackStaysUnpaid() throws Exception {
        MainActivity a = AppHost.start();
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        int tokens = MoneySteps.settledTokens(a);

        // RevenueCat gives no offerings here: the store row, the board's coin count and the
        // hamburger's token row each end at the code's own "not loaded" banner
        MoneySteps.tapHomeRow(a, "storeCell");
        assertEquals(1, banners(a, NOT_LOADED));
        a.getSlidingMenu().showContent();
        AppHost.idle(500);
        // Tapping the coin count opens the side menu and raises the second alert.
        a.gameBoard.coinsLeft.performClick();
        AppHost.idle(800);
        assertTrue(a.getSlidingMenu().isMenuShowing());
        assertEquals(2, banners(a, NOT_LOADED));
        View tokenRow = a.findViewById(R.id.tokenGroup);
        // The token row is driven by a raw ACTION_DOWN at (1, 1) rather than performClick. That
        // touch raises the third alert.
        tokenRow.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHost.idle(800);
        assertEquals(3, banners(a, NOT_LOADED));

        // with an offering standing in, the store opens; a pack goes to RevenueCat and Play
        // Billing, which is unavailable: nothing is bought and the count stays
        try {
            standInOffering(gm.rc);
            MoneySteps.tapHomeRow(a, "storeCell");
            StoreFragment3 store = MoneySteps.find(a, StoreFragment3.class);
            assertNotNull(MoneySteps.screen(a), store);
            String shown = AppHost.texts(store.getView());
            assertTrue(shown, shown.contains("x 10") && shown.contains("$0.99"));
            store.getView().findViewById(R.id.infoButton).performClick();
            AppHost.idle(800);
            assertNotNull(MoneySteps.find(a, TokenInfoFragment.class));
            store.getView().findViewById(R.id.smallPackButton).performClick();
            AppHost.idle(3000);
            assertTrue(MoneySteps.screen(a), MoneySteps.shows(a, "Please wait while your purchase completes"));
            assertEquals(tokens, gm.getTokens());
            assertFalse(gm.hasFullUpgrade());
        } finally {
            // tokenPackages is set back to null even on failure, so later tests again find no
            // offering.
            gm.rc.tokenPackages = null;
        }
    }

    @Test
    public void removeAdsButtonOpensThePaywallWhichLeavesAdsOnUnpaid() throws Exception {
        MainActivity a = AppHost.start();
        GlobalMonkey gm = GlobalMonkey.getSingleton();

        a.gameBoard.removeAdsButton.performClick();
        AppHost.idle(1000);
        PaywallFragment paywall = MoneySteps.find(a, PaywallFragment.class);
        assertNotNull(MoneySteps.screen(a), paywall);
        // Opening the paywall from this button also records that the initial paywall was shown.
        assertTrue(gm.showedInitalPaywall());

        // Play Billing has no products here: the code's own alert, and the paywall closes
        paywall.getView().findViewById(R.id.subscribeButton).performClick();
        AppHost.idle(1500);
        assertTrue(MoneySteps.screen(a), MoneySteps.shows(a, "The Storefront isn't loaded yet"));
        assertNull(MoneySteps.find(a, PaywallFragment.class));
        assertFalse(gm.hasFullUpgrade());
        // checkRemoveAdsButton works out the button's visibility again. Without the upgrade it
        // must stay visible.
        gm.checkRemoveAdsButton();
        assertEquals(View.VISIBLE, a.gameBoard.removeAdsButton.getVisibility());
    }

    @Test
    public void promoCodeLinkOffersTokensAddedWhenClaimedAndOnlyOnce() throws Exception {
        // A code unique to this run is registered on the server as 7 tokens before the app starts,
        // because the link is read at launch.
        String code = "PROMO" + System.nanoTime();
        Intent link = AppHost.link("https://tile-server.example/redeem?code=" + code);
        GameServerStandIn.addRedeemCode(code, "token", "7");

        MainActivity a = AppHost.start(link);
        assertTrue(MoneySteps.screen(a), AppHost.waitFor(() -> MoneySteps.shows(a, "7 tokens available!")));
        int tokens = MoneySteps.settledTokens(a);
        MoneySteps.tapOk(a, "7 tokens available!");
        // The tokens must rise by exactly 7, and the ledger must have nothing pending, so the
        // claim has been settled.
        assertTrue(AppHost.waitFor(() -> GlobalMonkey.getSingleton().getTokens() == tokens + 7
                && TokenLedger.pendingOps().isEmpty()));

        // the same code again: the server has no such code any more, so the link offers nothing
        String[] answer = new String[1];
        RestMonkey.getSingleton().redeemCode(code, new RestMonkeyListener() {
            @Override
            public void redeemCodeComplete(boolean success, String messageCode, String amount) {
                answer[0] = success + " " + messageCode + amount;
            }
        });
        assertTrue(AppHost.waitFor(() -> answer[0] != null));
        // The answer is success + " " + messageCode + amount. "false " means a refusal with both
        // messageCode and amount empty.
        assertEquals("false ", answer[0]);
    }

    /** Checks the streak in on four days in a row on the server's clock; the fifth is today + 4. */
    private static void fourDaysOfStreak() {
        // Each check-in must be answered before the server clock moves one day (86400 s). After
        // four days the clock is four days ahead, and the caller's finally undoes it.
        for (int day = 0; day < 4; day++) {
            boolean[] seen = new boolean[1];
            RestMonkey.getSingleton().checkStreakStatus(false, new RestMonkeyListener() {
                @Override
                public void checkStreakStatusComplete(java.util.HashMap<String, String> infoMap) {
                    seen[0] = true;
                }
            });
            assertTrue(AppHost.waitFor(() -> seen[0]));
            GameServerStandIn.advanceClock(86400);
        }
    }

    @Test
    public void giftCardShowsTheFiveDayStreakAndClaimingAddsTheReward() throws Exception {
        MainActivity a = AppHost.start();
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        // Sign-up comes first so the check-ins below count for a signed-in user.
        MoneySteps.signUp("streak", true);
        try {
            fourDaysOfStreak();
            int tokens = MoneySteps.settledTokens(a);

            // The gift card's check-in, on the fifth server day, completes a five-day streak.
            MoneySteps.homeRow(a, "giftCell").findViewById(R.id.cardGift).performClick();
            assertTrue(AppHost.waitFor(() -> MoneySteps.find(a, StreakFragment.class) != null));
            AppHost.idle(2000);
            StreakFragment streak = MoneySteps.find(a, StreakFragment.class);
            // The streak count and the reward label must both show 5, matching the five tokens
            // added after Well Done.
            assertEquals("5", streak.streakCountView.getText().toString());
            assertEquals("5 x", streak.reward.getText().toString());
            assertTrue(MoneySteps.screen(a), MoneySteps.shows(a, "You earned 5 tokens for your 5-day streak"));

            MoneySteps.tapOk(a, "Well Done!");
            assertTrue(AppHost.waitFor(() -> gm.getTokens() == tokens + 5 && TokenLedger.pendingOps().isEmpty()));
            // the server was told: no reward waits any more
            String[] waiting = new String[1];
            // A fresh check-in must report "0" tokens waiting, so the claim reached the server.
            RestMonkey.getSingleton().checkStreakStatus(false, new RestMonkeyListener() {
                @Override
                public void checkStreakStatusComplete(java.util.HashMap<String, String> infoMap) {
                    waiting[0] = infoMap.get("tokens");
                }
            });
            assertTrue(AppHost.waitFor(() -> waiting[0] != null));
            assertEquals("0", waiting[0]);
        } finally {
            // The clock goes back by the same four days that fourDaysOfStreak added.
            GameServerStandIn.advanceClock(-4 * 86400);
        }
    }

    @Test
    public void streakNudgesSignedOutPlayersAndAutoClaimsOnResume() throws Exception {
        // A controller is kept so the activity can be paused and resumed later in the test.
        ActivityController<MainActivity> controller = AppHost.startController(new Intent(Intent.ACTION_MAIN));
        MainActivity a = controller.get();
        GlobalMonkey gm = GlobalMonkey.getSingleton();

        // not signed in: the gift card nudges to the welcome screen
        MoneySteps.homeRow(a, "giftCell").findViewById(R.id.cardGift).performClick();
        AppHost.idle(1000);
        assertNull(MoneySteps.find(a, StreakFragment.class));
        MoneySteps.tapOk(a, "Sign in to keep daily streaks");
        assertNotNull(MoneySteps.find(a, WelcomeFragment.class));

        // signed in with a reward waiting: coming back to the app shows it, already claimed
        MoneySteps.signUp("resume", true);
        try {
            fourDaysOfStreak();
            int tokens = MoneySteps.settledTokens(a);
            // Pausing and resuming with a reward waiting opens the streak screen already claimed.
            // The tokens rise by 5 without a claim tap.
            controller.pause().resume();
            assertTrue(AppHost.waitFor(() -> MoneySteps.find(a, StreakFragment.class) != null));
            AppHost.idle(2000);
            assertTrue(MoneySteps.find(a, StreakFragment.class).autoClaimed);
            MoneySteps.tapOk(a, "Well Done!");
            assertTrue(AppHost.waitFor(() -> gm.getTokens() == tokens + 5 && TokenLedger.pendingOps().isEmpty()));
        } finally {
            // The clock goes back four days here too, even if a check above fails.
            GameServerStandIn.advanceClock(-4 * 86400);
        }
    }
}
