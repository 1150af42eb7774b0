/*
 * Tracks in-app purchase state and a server-side token balance for the game through the RevenueCat
 * Purchases SDK. A single lazily built instance runs a repeating timer that refreshes
 * entitlements, reloads the token offering and drives a migrate-then-flush cycle. That cycle reads
 * the server balance through RestMonkey, queues one-time grants in TokenLedger and drains that
 * queue one entry at a time. Login, logout and purchases refresh the balance cached in
 * TokenLedger, and a login from the stable anonymous ID moves its whole balance to the new
 * identity through three chained calls. In-progress flags keep async chains from overlapping, and
 * GlobalMonkey prefs keys record which one-time steps have already run.
 */
package com.torlenex.upwords;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;
import com.revenuecat.purchases.models.Transaction;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class RevCatMonkey {

    /**
     * Set to true by the constructor and nowhere else in this class.
     */
    public boolean isPurchasesConfigured = false;
    /**
     * java.util.Timer runs its tasks on its own background thread, so timerCallback never runs on
     * the UI thread.
     */
    Timer timer;

    /**
     * Minimum gap between two foreground-triggered refreshes, 30 seconds.
     */
    private static final long FOREGROUND_REFRESH_MIN_INTERVAL_MS = 30_000L;
    /**
     * Starting at zero means the first onAppForegrounded call always passes the interval check,
     * because the current time minus 0 far exceeds 30000.
     */
    private long lastForegroundRefreshMs = 0L;

    /**
     * Entitlement flags. checkAdfreeStatus only ever sets them to true, and the has* accessors at
     * the end combine them.
     */
    public boolean hasAdFree = false;
    public boolean hasSubscriptionPurchase = false;
    public boolean hasLifetimePurchase = false;
    public boolean hasWordGlowPurchase = false;
    public boolean hasDictionaryPurchase = false;
    /**
     * Allows only one ledger entry in flight at a time. It is read and written only inside
     * synchronized blocks on this instance.
     */
    private boolean flushInProgress = false;
    /**
     * Same guard for transferRCBalance. Every exit path of that callback chain clears it.
     */
    private boolean transferInProgress = false;
    /**
     * Most recent customer info, assigned by loginUser, checkAdfreeStatus and a successful store
     * sync.
     */
    public CustomerInfo customerInfo;
    /**
     * Filled by getConsumables from the tokens_v2 offering. It stays null until the first
     * offerings callback arrives, and getTokenCount returns 1 while it is null.
     */
    List<Package> tokenPackages;
    /**
     * Read from the offering metadata key baseCount. getTokenCount divides the small_tokens price
     * by it to get the price of one token.
     */
    public float baseTokenCount = 0;
    /**
     * Maps a package identifier to a multiplier from offering metadata. For example, 1.25 shows as
     * +25% and scales that package's token count by 1.25.
     */
    Dictionary<String, Float> tokenPercents = new Hashtable();

    // Beta token cap; disabled.
    private static final boolean ENABLE_BETA_TOKEN_CAP = false;
    private static final int BETA_TOKEN_CAP = 100;

    /**
     * Prefs key for the string set of token transaction IDs already counted or marked.
     */
    private static final String PROCESSED_TRANSACTIONS_KEY = "processedTokenTransactions";
    private static final String KEY_ANON_RC_ID = "anonRCAppUserID";
    /**
     * Identity the SDK was last logged in as. loginUser writes it, and both the migration key and
     * the account nudge read it.
     */
    private static final String KEY_ACTIVE_RC_ID = "activeRCAppUserIDV1";
    /**
     * Stores the active ID the nudge last fired for, so the nudge shows at most once per identity.
     */
    private static final String KEY_ACCOUNT_NUDGE_SHOWN = "accountNudgeShownForActiveID";
    /**
     * Once true, the legacy-token probe stops and processUnclaimedTokenPurchases returns
     * immediately.
     */
    private static final String KEY_TOKENS_MIGRATED_V1 = "tokensMigrated_v1";
    private static final String KEY_WELCOME_GRANTED_V1 = "welcomeGrantedV1";
    /**
     * Token grant for an empty account that has never received the welcome bonus.
     */
    private static final int MIGRATION_DEFAULT_WELCOME = 10;
    // Upper bound for a single legacy-token migration grant.
    private static final int MIGRATION_MAX_DELTA = 10_000;

    /**
     * Not synchronized. The first call constructs the instance, which starts the timer and creates
     * a Handler bound to the calling thread's Looper, so that thread must have one.
     */
    public static RevCatMonkey getSingleton() {
        if (ref == null) {
            ref = new RevCatMonkey();
        }
        return ref;
    }

    private static RevCatMonkey ref;

    /**
     * Construction starts both background schedules as a side effect.
     */
    public RevCatMonkey() {

        isPurchasesConfigured = true;
        timer = new Timer();

        TimerTask timerTaskObj = new TimerTask() {
            public void run() {
                timerCallback();
            }
        };
        // First run after 5 seconds, then every 300000 ms (five minutes).
        timer.schedule(timerTaskObj, 5000, 300000);

        // Restore purchases and run the migration/flush 30 seconds after startup.
        Handler startupHandler = new Handler();
        // The runnable posts to the constructing thread's Looper. Together with the timer's
        // 5-second run, this gives two early migration passes.
        startupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restorePurchases();
                runMigrationIfNeededAndFlushLedger();
            }
        }, 30000);
    }

    /**
     * Runs on the timer thread. The three calls are all asynchronous, so their callbacks can
     * finish in any order.
     */
    public void timerCallback() {
        checkAdfreeStatus();
        getConsumables();
        runMigrationIfNeededAndFlushLedger();
    }

    /**
     * Re-runs the migration/flush trigger when the app comes to the foreground,
     * at most once per FOREGROUND_REFRESH_MIN_INTERVAL_MS, and retries any pending
     * Best Play upload.
     */
    public void onAppForegrounded() {
        long now = System.currentTimeMillis();
        // Example: a call at t=10000 after one at t=0 returns here, and a call at t=30000
        // proceeds.
        if (now - lastForegroundRefreshMs < FOREGROUND_REFRESH_MIN_INTERVAL_MS) {
            return;
        }
        // The timestamp is updated before the work starts, so a failed refresh still blocks
        // retries for the next 30 seconds.
        lastForegroundRefreshMs = now;
        runMigrationIfNeededAndFlushLedger();
        RestMonkey.getSingleton().retryPendingBestPlayUsed();
    }

    public String RevCatID() {
        // Either the anonymous ID the SDK is using or the userHash after a successful logIn.
        return Purchases.getSharedInstance().getAppUserID();
    }

    // Stable anonymous identity, generated once and kept in the prefs.
    public static String stableAnonRCID() {
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        // A missing or empty value falls through and creates a new ID.
        String existing = gm.upwordsPrefs.getString(KEY_ANON_RC_ID, null);
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }
        String fresh = UUID.randomUUID().toString();
        // apply() writes asynchronously, but later getString calls on the same prefs already see
        // the new value.
        gm.upwordsPrefsEditor.putString(KEY_ANON_RC_ID, fresh).apply();
        return fresh;
    }

    // Fetches the RC balance, then queues a one-time grant: the legacy local token
    // count (capped at MIGRATION_MAX_DELTA) if one exists, otherwise the welcome
    // bonus for an account whose balance (including pending deltas) is zero.
    // Afterwards the ledger is flushed.
    public void runMigrationIfNeededAndFlushLedger() {
        final GlobalMonkey gm = GlobalMonkey.getSingleton();
        // Everything else runs in the callback, after the balance request returns.
        RestMonkey.getSingleton().fetchRCBalance(new RestMonkeyListener() {
            public void fetchRCBalanceComplete(boolean success, int balance) {
                if (success) {
                    // The cached balance changes only when the fetch succeeds. On failure no grant
                    // is considered, but the ledger is still flushed below.
                    TokenLedger.setLastKnownBalance(balance);
                }
                if (success) {
                    boolean migrated = gm.upwordsPrefs.getBoolean(KEY_TOKENS_MIGRATED_V1, false);
                    // Once migration is marked done, the legacy count is treated as 0 without
                    // reading the pref.
                    int legacy = migrated ? 0 : getLegacyTokenCountReadOnly();
                    boolean welcomeGranted = gm.upwordsPrefs.getBoolean(KEY_WELCOME_GRANTED_V1, false);
                    // Pending (un-acked) delta in the ledger also counts as "has tokens"
                    // so we don't re-grant welcome before a prior credit is ack'd.
                    int effectiveBalance = balance + TokenLedger.pendingDelta();
                    int delta = 0;
                    int deltaKind = 0; // 0=none 1=welcome 2=legacy
                    // Example: a tokens pref of "a b c" gives legacy 3, so 3 tokens are queued as
                    // kind 2. A legacy count of 20000 is cut to 10000.
                    if (legacy > 0) {
                        delta = Math.min(legacy, MIGRATION_MAX_DELTA);
                        deltaKind = 2;
                    } else if (!welcomeGranted && effectiveBalance == 0) {
                        // Only an empty account gets the welcome bonus.
                        delta = MIGRATION_DEFAULT_WELCOME;
                        deltaKind = 1;
                    }
                    // Reached when there are no legacy tokens and either the welcome bonus was
                    // already granted or the effective balance is not zero.
                    if (delta <= 0) {
                        if (legacy <= 0) {
                            // Nothing to migrate; mark it so we don't re-probe every cycle.
                            gm.upwordsPrefsEditor.putBoolean(KEY_TOKENS_MIGRATED_V1, true).apply();
                        }
                    } else {
                        // Welcome and legacy grants share one per-identity key. The legacy case is
                        // not marked migrated here; flushLedger does that once the server accepts
                        // a migrate-v1- key.
                        boolean queued = TokenLedger.enqueueAdjustment(delta, migrationIdempotencyKey());
                        if (queued && deltaKind == 1) {
                            // The welcome flag is set only when the ledger accepted the entry, so
                            // a rejected enqueue lets a later cycle try again.
                            gm.upwordsPrefsEditor.putBoolean(KEY_WELCOME_GRANTED_V1, true).apply();
                        }
                    }
                }
                // Runs whether or not the fetch succeeded, so entries queued earlier still drain
                // when the balance read fails.
                flushLedger();
            }
        });
    }

    /**
     * Sends the oldest pending ledger entry and calls itself again from the callback after a
     * success or a 409. Any other failure stops the drain and leaves the entry for the next
     * trigger.
     */
    public void flushLedger() {
        // The check and the set happen under one lock, so two triggers cannot both start a
        // request.
        synchronized (this) {
            if (flushInProgress) return;
            flushInProgress = true;
        }
        // Peeks without removing. Only acknowledgePending drops the entry, so an entry that fails
        // is sent again with the same key.
        final JSONObject pending = TokenLedger.peekNextPending();
        if (pending == null) {
            synchronized (this) { flushInProgress = false; }
            return;
        }
        // Missing fields default to an empty key and a delta of 0.
        final String key = pending.optString("key", "");
        int delta = pending.optInt("delta", 0);
        RestMonkey.getSingleton().adjustVirtualCurrencyForCurrent(delta, key, new RestMonkeyListener() {
            public void adjustVirtualCurrencyComplete(boolean success, int balance, String errorMessage, int statusCode) {
                // A 409 is acknowledged like a success but does not update the cached balance or
                // the migration flag. Other failures keep the entry.
                boolean stale = !success && statusCode == 409;
                if (success || stale) {
                    TokenLedger.acknowledgePending(key);
                    // A negative balance in a success response is not cached.
                    if (balance >= 0 && success) {
                        TokenLedger.setLastKnownBalance(balance);
                    }
                    // A successfully flushed migration grant marks the migration done.
                    if (success && key != null
                            && key.startsWith("migrate-v1-")) {
                        GlobalMonkey.getSingleton().upwordsPrefsEditor
                                .putBoolean(KEY_TOKENS_MIGRATED_V1, true).apply();
                    }
                }
                // Cleared before the recursive call so that call's guard passes.
                synchronized (RevCatMonkey.this) { flushInProgress = false; }
                // A 409 still acknowledges the entry, so keep draining the queue.
                if (success || stale) { flushLedger(); }
            }
        });
    }

    // Stable per-identity key so a retry of the same migration grant is a no-op.
    // Uses activeRCAppUserIDV1 when present, else userHash, else the anonymous ID.
    private String migrationIdempotencyKey() {
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        // Example: an active ID of "abc" gives the key "migrate-v1-abc". Without one, userHash is
        // tried, then the anonymous ID.
        String identity = gm.upwordsPrefs.getString(KEY_ACTIVE_RC_ID, null);
        if (identity == null || identity.isEmpty()) {
            identity = gm.upwordsPrefs.getString("userHash", null);
        }
        if (identity == null || identity.isEmpty()) {
            identity = stableAnonRCID();
        }
        return "migrate-v1-" + (identity == null ? "unknown" : identity);
    }

    // Read-only count of the legacy local tokens: whitespace-split of the "tokens" pref.
    private static int getLegacyTokenCountReadOnly() {
        // Only reads the pref and never changes it. Example: "x y  z" trims and splits on runs of
        // whitespace into 3 entries, so it counts 3.
        String raw = GlobalMonkey.getSingleton().upwordsPrefs.getString("tokens", "").trim();
        if (raw.isEmpty()) {
            return 0;
        }
        return raw.split("\\s+").length;
    }

    /**
     * Moves the source identity's whole server balance to the destination. Empty IDs and identical
     * IDs, compared case-insensitively, are ignored.
     */
    public void transferRCBalance(String sourceID, String destID) {
        if (sourceID == null || destID == null ||
                sourceID.isEmpty() || destID.isEmpty() ||
                sourceID.equalsIgnoreCase(destID)) {
            return;
        }
        synchronized (this) {
            if (transferInProgress) {
                print( "transferRCBalance: skipping -- another transfer in flight");
                return;
            }
            transferInProgress = true;
        }
        final RestMonkey rm = RestMonkey.getSingleton();
        final String srcID = sourceID;
        final String dstID = destID;
        // Step 1: read the source balance by sending a 0 delta.
        rm.adjustVirtualCurrency(srcID, 0, null, new RestMonkeyListener() {
            public void adjustVirtualCurrencyComplete(boolean success, int currentBalance, String errorMessage, int statusCode) {
                // A failed read or a balance of zero or less ends the transfer with nothing moved.
                if (!success || currentBalance <= 0) {
                    synchronized (RevCatMonkey.this) { transferInProgress = false; }
                    return;
                }
                final int toMove = currentBalance;
                // Both legs derive their keys from one random ID, with -in and -out suffixes, so
                // each leg has its own idempotency key.
                final String txnID = "xfer-" + UUID.randomUUID().toString();
                // Step 2: credit the same amount to the destination.
                rm.adjustVirtualCurrency(dstID, toMove, txnID + "-in", new RestMonkeyListener() {
                    public void adjustVirtualCurrencyComplete(boolean dstSuccess, int dstBalance, String dstErr, int dstStatus) {
                        if (!dstSuccess) {
                            synchronized (RevCatMonkey.this) { transferInProgress = false; }
                            return;
                        }
                        // Step 3: debit the source by the same amount.
                        rm.adjustVirtualCurrency(srcID, -toMove, txnID + "-out", new RestMonkeyListener() {
                            public void adjustVirtualCurrencyComplete(boolean srcSuccess, int srcBalance, String srcErr, int srcStatus) {
                                if (srcSuccess) {
                                    // Caches the destination balance from step 2, because the
                                    // destination is now the active identity.
                                    TokenLedger.setLastKnownBalance(dstBalance);
                                }
                                // Cleared whether or not the debit succeeded.
                                synchronized (RevCatMonkey.this) { transferInProgress = false; }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Logs the SDK into the stored userHash. If the previous SDK identity was the stable anonymous
     * ID, its balance is transferred; otherwise only the cached balance is refreshed.
     */
    public void loginUser() {

        final GlobalMonkey gm = GlobalMonkey.getSingleton();

        String userHash = gm.upwordsPrefs.getString("userHash", null);
        String sourceID = RevCatID();

        // Returns early with no userHash or no current SDK ID, so nothing is logged in or
        // recorded.
        if( userHash == null || userHash.isEmpty() ) {
            return;
        }
        if( sourceID == null || sourceID.isEmpty() ) {
            return;
        }

        // Already logged in as this user, so only the active ID is recorded and no SDK call is
        // made.
        if( userHash.equalsIgnoreCase(sourceID) ) {
            gm.upwordsPrefsEditor.putString(KEY_ACTIVE_RC_ID, userHash).apply();
            return;
        }

        // Detect an anonymous source identity before logging in.
        String stableAnon = stableAnonRCID();
        // Compared case-insensitively with the stored anonymous ID, before logIn replaces the
        // SDK's current ID.
        final boolean shouldTransfer = (stableAnon != null && sourceID.equalsIgnoreCase(stableAnon));
        final String finalSourceID = sourceID;
        Purchases.getSharedInstance().logIn(userHash, new LogInCallback() {
            @Override
            public void onReceived(CustomerInfo customer, boolean created) {
                customerInfo = customer;
                // The active ID is recorded before the transfer starts, so a migration key built
                // afterward uses the logged-in identity.
                gm.upwordsPrefsEditor.putString(KEY_ACTIVE_RC_ID, userHash).apply();
                if (shouldTransfer) {
                    transferRCBalance(finalSourceID, userHash);
                } else {
                    RestMonkey.getSingleton().fetchRCBalance(new RestMonkeyListener() {
                        public void fetchRCBalanceComplete(boolean success, int balance) {
                            if (success) TokenLedger.setLastKnownBalance(balance);
                        }
                    });
                }
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
            }
        });


    }

    /**
     * Only refreshes the cached balance. No SDK logout call is made here.
     */
    public void logoutUser() {
        RestMonkey.getSingleton().fetchRCBalance(new RestMonkeyListener() {
            public void fetchRCBalanceComplete(boolean success, int balance) {
                if (success) TokenLedger.setLastKnownBalance(balance);
            }
        });
    }

    public void syncPurchasesWithStore()
    {
        // Runs at most once per install. The flag is set only after a successful sync, so errors
        // allow another attempt on the next call.
        if( GlobalMonkey.getSingleton().upwordsPrefs.getBoolean("hasSyncedPurchases", false) == true) return;
        
        print( "syncPurchasesWithStore...");
        // On the path through checkAdfreeStatus, customerInfo is assigned before this call. The
        // sync runs only when there are no active entitlements.
        if( customerInfo.getEntitlements().getActive().isEmpty() ) {
            Purchases.getSharedInstance().syncPurchases(new SyncPurchasesCallback() {
                @Override
                public void onSuccess(@NonNull CustomerInfo customerInfo) {
                    GlobalMonkey.getSingleton().upwordsPrefsEditor.putBoolean("hasSyncedPurchases", true);
                    GlobalMonkey.getSingleton().upwordsPrefsEditor.apply();
                    // The synced info replaces the field, and checkAdfreeStatus then fetches fresh
                    // info and sets the flags again.
                    RevCatMonkey.this.customerInfo = customerInfo;
                    RevCatMonkey.this.checkAdfreeStatus();
                    print( "Done syncPurchasesWithStore!");
                }

                @Override
                public void onError(@NonNull PurchasesError error) {
                    print( "Sync purchases error!" + error.toString());
                }
            });
        }
    }

    public void restorePurchases() {

        // The received info is not stored. checkAdfreeStatus fetches customer info again and
        // updates the flags from it.
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onError(@NonNull PurchasesError error) {
                print( "Restore Error: " + error.toString());
            }

            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                print( "Rev cat restore!");
                RevCatMonkey.this.checkAdfreeStatus();
            }
        });


    }

    public void getConsumables() {
        print( "Getting consumables");
        // Errors are ignored, so tokenPackages and the multipliers keep their last loaded values.
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {

                if( offerings.get("tokens_v2") != null ) {
                    Offering offering = offerings.get("tokens_v2");
                    if( offering != null ) {
                        // Reassigned on every successful load, so prices follow the latest
                        // offering.
                        tokenPackages = offering.getAvailablePackages();
                        Object value = offering.getMetadata().get("baseCount");
                        // Metadata values are parsed from their string form; for example, "1.25"
                        // becomes 1.25f.
                        baseTokenCount = Float.parseFloat(value.toString());
                        value = offering.getMetadata().get("small_tokens");
                        tokenPercents.put("small_tokens", Float.parseFloat(value.toString()));
                        value = offering.getMetadata().get("medium_tokens");
                        tokenPercents.put("medium_tokens", Float.parseFloat(value.toString()));
                        value = offering.getMetadata().get("large_tokens");
                        tokenPercents.put("large_tokens", Float.parseFloat(value.toString()));
                        value = offering.getMetadata().get("extralarge_tokens");
                        tokenPercents.put("extralarge_tokens", Float.parseFloat(value.toString()));
                        value = offering.getMetadata().get("huge_tokens");
                        tokenPercents.put("huge_tokens", Float.parseFloat(value.toString()));
                        value = offering.getMetadata().get("chest_tokens");
                        tokenPercents.put("chest_tokens", Float.parseFloat(value.toString()));
                    }       // end if offering != null
                }       // end if tokens_v2
            }       // end onReceived

            @Override
            public void onError(@NonNull PurchasesError error) {
            }

        });

    }

    public void checkAdfreeStatus() {
        // Fetches customer info and sets the entitlement flags from it. It then chains the
        // one-time store sync and the recovery of unclaimed token purchases.
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {

                RevCatMonkey.this.customerInfo = customerInfo;

                if( RevCatMonkey.this.customerInfo.getEntitlements().get("Ad Free") != null &&
                        RevCatMonkey.this.customerInfo.getEntitlements().get("Ad Free").isActive()) {
                    RevCatMonkey.this.hasAdFree = true;
                }

                if( RevCatMonkey.this.customerInfo.getEntitlements().get("Word Glow") != null &&
                        RevCatMonkey.this.customerInfo.getEntitlements().get("Word Glow").isActive()) {
                    RevCatMonkey.this.hasWordGlowPurchase = true;
                }

                // Any active subscription at all sets the subscription flag.
                if( RevCatMonkey.this.customerInfo.getActiveSubscriptions().size() > 0 ) {
                    RevCatMonkey.this.hasSubscriptionPurchase = true;
                }

                List<Transaction> tran = RevCatMonkey.this.customerInfo.getNonSubscriptionTransactions();
                // Both fullupgrade and fullupgradetransfer count as a lifetime purchase. Product
                // IDs are compared case-insensitively.
                for (Transaction t : tran) {
                    if( t.getProductIdentifier().equalsIgnoreCase("fullupgrade") ) {
                        RevCatMonkey.this.hasLifetimePurchase = true;
                    }
                    if( t.getProductIdentifier().equalsIgnoreCase("fullupgradetransfer") ) {
                        RevCatMonkey.this.hasLifetimePurchase = true;
                    }

                    if( t.getProductIdentifier().equalsIgnoreCase("wordglow") ) {
                        RevCatMonkey.this.hasWordGlowPurchase = true;
                    }

                    if( t.getProductIdentifier().equalsIgnoreCase("dictionary") ) {
                        RevCatMonkey.this.hasDictionaryPurchase = true;
                    }
                }

                if(  RevCatMonkey.this.hasFullUpgrade() ) {
                    // To be safe ensure that if the player has flagged a purchase this always shows up!
                    GlobalMonkey.getSingleton().activity.runOnUiThread(() -> {
                        GlobalMonkey.getSingleton().hideBannerAd();
                        GlobalMonkey.getSingleton().checkRemoveAdsButton();
                    });
                }

                print("Purchase State:-----\n");
                print( "hasAdFree " + ( RevCatMonkey.this.hasAdFree ? "True" : "False" ));
                print( "hasSubscriptionPurchase " + ( RevCatMonkey.this.hasSubscriptionPurchase ? "True" : "False" ));
                print( "hasLifetimePurchase " + ( RevCatMonkey.this.hasLifetimePurchase ? "True" : "False" ));
                print( "hasWordGlowPurchase " + ( RevCatMonkey.this.hasWordGlowPurchase ? "True" : "False" ));
                print( "hasDictionaryPurchase " + ( RevCatMonkey.this.hasDictionaryPurchase ? "True" : "False" ));
                // Called after customerInfo is assigned, which syncPurchasesWithStore reads.
                RevCatMonkey.this.syncPurchasesWithStore();
                // Recover any finished-but-undelivered token purchases (e.g. missed the original callback)
                RevCatMonkey.this.processUnclaimedTokenPurchases(customerInfo);

            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                print( "checkAdfreeStatus Error: " + error.toString());
            }
        });
    }

    public String getTokenPercent( final String tokenId ) {

        Float amount = tokenPercents.get(tokenId);
        // Example: a multiplier of 1.25 gives round(25.0), which is "+25%". A multiplier of 1.0
        // gives "+0%".
        float value = (float) Math.round((amount.floatValue()-1.0f)* 100.0f);
        String percentStr =  "+" + (int) value + "%";

        return percentStr;
    }

    /**
     * Derives a package's token count from its store price, divided by the price of one token and
     * scaled by the package multiplier. Returns 1 when packages are not loaded or no package
     * matches.
     */
    public int getTokenCount( final String tokenId ) {

        // This calculated how many tokens you get with the transaction....
        if( tokenPackages != null ) {

            // Normalize token counts to the smallest amount
            float oneCountPrice = 0.1f;
            for (Package p : tokenPackages) {
                StoreProduct product = p.getProduct();
                if (p.getIdentifier().equalsIgnoreCase("small_tokens")) {
                    float micros = product.getPrice().getAmountMicros();
                    float amount = micros / 1000000f;
                    // Example: a price of 0.99 and baseTokenCount 10 give 0.099, rounded to cents
                    // as 0.10 per token.
                    oneCountPrice = (float) Math.round(amount / baseTokenCount * 100.0f) / 100.0f;
                }
            }

            for (Package p : tokenPackages) {

                StoreProduct product = p.getProduct();
                if (p.getIdentifier().equalsIgnoreCase(tokenId)) {
                    float micros = product.getPrice().getAmountMicros();
                    // The price is rounded to cents before dividing, so float noise in the micros
                    // does not change the count.
                    float amount = (float) Math.round((micros / 1000000f) * 100.0f) / 100.0f;
                    // Example: a price of 4.99 at 0.10 per token gives 49.9, and a multiplier of
                    // 1.2 makes that 59.88. roundNearest then returns 60.
                    double dcount = (amount / oneCountPrice) * tokenPercents.get(tokenId).floatValue() * 1.0;
                    return roundNearest(dcount, 5);
                }
            }

        }
        // processUnclaimedTokenPurchases treats this value as not priced yet and skips the
        // transaction.
        return 1;
    }

    // One-time per-active-identity nudge to create an account after a purchase,
    // for players who are not locally confirmed. Keyed on the current active RC ID.
    private void maybeShowCreateAccountNudgeAfterPurchase() {
        // Locally confirmed players never see it. It also needs an active ID, and it is skipped if
        // the nudge already fired for that ID.
        if (RestMonkey.getSingleton().isLocallyConfirmed()) return;
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        String activeID = gm.upwordsPrefs.getString(KEY_ACTIVE_RC_ID, null);
        if (activeID == null || activeID.length() == 0) return;
        String lastFired = gm.upwordsPrefs.getString(KEY_ACCOUNT_NUDGE_SHOWN, null);
        if (activeID.equals(lastFired)) return;

        LanguageManager languageManager = LanguageManager.getSingleton();
        String title = languageManager.getLocalizedString(R.string.save_tokens_title);
        String message = languageManager.getLocalizedString(R.string.save_tokens_message);
        MyDialogFragment dialogFragment = gm.banner("center", title, message, true, true, 0, 0f, 2, new MyDialogListener() {
            @Override
            public void ok(String identifier) {
                // Both buttons record the ID, so either choice stops the nudge for this identity.
                gm.upwordsPrefsEditor.putString(KEY_ACCOUNT_NUDGE_SHOWN, activeID).apply();
                gm.displayWelcomeFragment(false);
            }
            @Override public void cancel(String identifier) {
                gm.upwordsPrefsEditor.putString(KEY_ACCOUNT_NUDGE_SHOWN, activeID).apply();
            }
            @Override public void onDialogHidden() { }
        });
        dialogFragment.okButtonTitle = languageManager.getLocalizedString(R.string.create_account_button);
        dialogFragment.cancelButtonTitle = languageManager.getLocalizedString(R.string.not_now);
    }

    /**
     * Shows a wait banner and buys the matching package through the SDK. On completion, the new
     * server balance is compared with the expected total, and any shortfall is queued in the
     * ledger.
     */
    public void purchaseTokens( final String tokenId ) {

        MyDialogFragment dialogFragment = GlobalMonkey.getSingleton().banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info ), LanguageManager.getSingleton().getLocalizedString(R.string.please_wait_transaction), true, true, 0, 0, 0, null );
        // The count is computed before the purchase from the prices loaded at that moment, and the
        // verification uses this same number.
        final int tokenCount = getTokenCount(tokenId);

        for (Package p : tokenPackages) {
            p.getProduct();
            if (p.getIdentifier().equalsIgnoreCase(tokenId)) {

                // Snapshot the balance before the purchase to verify the credit afterwards.
                final int preBalance = TokenLedger.lastKnownBalance();

                Purchases.getSharedInstance().purchase(
                    new PurchaseParams.Builder(GlobalMonkey.getSingleton().activity, p).build(),
                    new PurchaseCallback() {
                        @Override
                        public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {

                            // The wait banner is hidden in both callbacks.
                            dialogFragment.hide();

                            // Mark every finished token transaction processed so unclaimed-purchase
                            // recovery never double-grants this or any other transaction.
                            RevCatMonkey.this.markTokenTransactionsProcessed(customerInfo);

                            // Verify the server balance reflects the grant; otherwise
                            // queue the token count as a ledger adjustment.
                            final int expectedNew = preBalance + tokenCount;
                            RestMonkey.getSingleton().fetchRCBalance(new RestMonkeyListener() {
                                public void fetchRCBalanceComplete(boolean success, int balance) {
                                    if (success && balance >= expectedNew) {
                                        TokenLedger.setLastKnownBalance(balance);
                                    } else {
                                        if (success) {
                                            // The balance is cached even when it falls short, so
                                            // lastKnownBalance matches the server until the queued
                                            // grant is acknowledged.
                                            TokenLedger.setLastKnownBalance(balance);
                                        }
                                        // The one-argument overload returns a value that may be
                                        // null. The flush starts only when it is non-null.
                                        if (TokenLedger.enqueueAdjustment(tokenCount) != null) {
                                            RevCatMonkey.this.flushLedger();
                                        }
                                    }
                                    // enforceBetaTokenCap returns at once because
                                    // ENABLE_BETA_TOKEN_CAP is false.
                                    RevCatMonkey.this.enforceBetaTokenCap(preBalance);
                                    RevCatMonkey.this.maybeShowCreateAccountNudgeAfterPurchase();
                                }
                            });

                        }
                        @Override
                        public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                            dialogFragment.hide();
                            String errorMessage = LanguageManager.getSingleton().getLocalizedString(R.string.purchase_didnt_complete);
                            // The same message is shown whether the user cancelled or the purchase
                            // failed, because userCancelled is not read.
                            GlobalMonkey.getSingleton().banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info ), errorMessage, false, true, 0, 4, 0, null );
                        }
                    }
                );
            }       // end if package name

        }       // end for loop pakages

    }       // end purchase method


    // Credits finished token purchases that were never delivered locally, until the
    // token migration is done. On the first run every existing token transaction is
    // only recorded as processed; later runs grant the tokens of unseen transactions.
    public void processUnclaimedTokenPurchases( CustomerInfo customerInfo ) {

        // Needs tokenPackages so that getTokenCount can price the transactions it finds.
        if( customerInfo == null || tokenPackages == null ) return;
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        if (gm.upwordsPrefs.getBoolean(KEY_TOKENS_MIGRATED_V1, false)) return;

        // contains() tells a missing key apart from a stored empty set, so the first run happens
        // only once.
        boolean firstRun = !gm.upwordsPrefs.contains(PROCESSED_TRANSACTIONS_KEY);
        // Copied into a new set so the set returned by the prefs is never modified in place.
        java.util.Set<String> processed = new java.util.HashSet<>(gm.upwordsPrefs.getStringSet(PROCESSED_TRANSACTIONS_KEY, new java.util.HashSet<String>()));

        if (firstRun) {
            List<Transaction> transactions = customerInfo.getNonSubscriptionTransactions();
            for (Transaction transaction : transactions) {
                String productIdentifier = transaction.getProductIdentifier();
                // Only product IDs ending in _tokens, such as medium_tokens, are treated as token
                // purchases.
                if (!productIdentifier.endsWith("_tokens")) continue;
                String transactionIdentifier = transaction.getTransactionIdentifier();
                processed.add(transactionIdentifier);
            }
            gm.upwordsPrefsEditor.putStringSet(PROCESSED_TRANSACTIONS_KEY, processed);
            gm.upwordsPrefsEditor.apply();
            return;
        }

        int localGrant = 0;
        List<Transaction> transactions = customerInfo.getNonSubscriptionTransactions();
        for (Transaction transaction : transactions) {
            String productIdentifier = transaction.getProductIdentifier();
            String transactionIdentifier = transaction.getTransactionIdentifier();
            if (!productIdentifier.endsWith("_tokens")) continue;
            if (processed.contains(transactionIdentifier)) continue;
            int tokenCount = getTokenCount(productIdentifier);
            // A transaction that cannot be priced yet stays unprocessed, so a later run can pick
            // it up.
            if (tokenCount <= 1) continue;

            localGrant += tokenCount;
            processed.add(transactionIdentifier);
            print("Recovered token purchase: " + productIdentifier + " (" + tokenCount + " tokens) txn=" + transactionIdentifier);
        }
        if (localGrant > 0) {
            // 1) Credit the local count.
            gm.addTokens(localGrant);
            // 2) Persist the processed-transaction set.
            gm.upwordsPrefsEditor.putStringSet(PROCESSED_TRANSACTIONS_KEY, processed);
            gm.upwordsPrefsEditor.apply();
        }
    }

    // Record every currently-present token-purchase transaction as processed WITHOUT
    // counting it, so the unclaimed scan can never re-count a just-bought transaction.
    public void markTokenTransactionsProcessed( CustomerInfo customerInfo ) {
        // Called right after a completed purchase, before the balance check, so a concurrent
        // recovery scan cannot count that transaction a second time.
        if( customerInfo == null ) return;
        GlobalMonkey gm = GlobalMonkey.getSingleton();
        java.util.Set<String> processed = new java.util.HashSet<>(gm.upwordsPrefs.getStringSet(PROCESSED_TRANSACTIONS_KEY, new java.util.HashSet<String>()));
        boolean changed = false;
        List<Transaction> transactions = customerInfo.getNonSubscriptionTransactions();
        for (Transaction transaction : transactions) {
            if (!transaction.getProductIdentifier().endsWith("_tokens")) continue;
            // Set.add returns true only for a new ID, so the prefs are written only when something
            // was added.
            if (processed.add(transaction.getTransactionIdentifier())) changed = true;
        }
        if (changed) {
            gm.upwordsPrefsEditor.putStringSet(PROCESSED_TRANSACTIONS_KEY, processed);
            gm.upwordsPrefsEditor.apply();
        }
    }

    public boolean hasFullUpgrade() {
        // Ad Free also implies the full upgrade, and hasWordGlow and hasDictionary below.
        return hasAdFree || hasLifetimePurchase;
    }

    public boolean hasLifetimeUpgrade() {
        return hasLifetimePurchase;
    }

    public boolean hasSubscriptionUpgrade() {
        return hasSubscriptionPurchase;
    }

    public boolean hasWordGlow() {
        return hasWordGlowPurchase || hasAdFree;
    }

    public boolean hasDictionary() {
        return hasDictionaryPurchase || hasAdFree;
    }

    // Beta token cap hook; does nothing.
    private void enforceBetaTokenCap( int preBalance ) {
        if( !ENABLE_BETA_TOKEN_CAP ) return;
    }

    /**
     * Rounds up to the next multiple of nd. For example, 59.88 with nd 5 gives ceil(11.976) = 12,
     * so 60. An exact 60 stays 60 and 0 stays 0.
     */
    public int roundNearest( Double num, int nd )
    {
        nd = nd * (int)(Math.ceil(num / nd));
        return nd;
    }

    public void print( String message ) {
        // Every message uses the tag upwordsLog and is prefixed with the simple class name, here
        // "RevCatMonkey: ".
        Log.wtf("upwordsLog",getClass().getSimpleName() + ": " + message );
    }

}
