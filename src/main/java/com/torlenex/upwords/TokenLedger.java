/*
 * Keeps a token balance in shared preferences as a recorded balance plus a queue of pending
 * adjustments, stored as a JSON array string. Each entry holds a key, a delta and createdAt in
 * seconds. The displayed balance is the recorded balance plus the sum of the deltas, clamped at
 * zero. Adjustments are appended (debits are rejected if they would go below zero), read oldest
 * first, and removed by key. Every operation reloads and rewrites the whole list, and each change
 * posts a board redraw on the UI thread.
 */
package com.torlenex.upwords;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenLedger {

    private static final String KEY_PENDING_OPS = "tokenLedger_pendingOps";
    private static final String KEY_LAST_KNOWN_BALANCE = "tokenLedger_lastKnownBalance";

    private static SharedPreferences prefs() {
        return GlobalMonkey.getSingleton().upwordsPrefs;
    }

    private static SharedPreferences.Editor editor() {
        return GlobalMonkey.getSingleton().upwordsPrefsEditor;
    }

    /**
     * A missing preference reads as an empty array. Unparseable JSON also yields an empty list.
     * Entries that are not objects, or that lack key or delta, are skipped.
     */
    private static List<JSONObject> loadPendingOps() {

        String raw = prefs().getString(KEY_PENDING_OPS, "[]");
        List<JSONObject> out = new ArrayList<>();

        try {
            JSONArray arr = new JSONArray(raw);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null && obj.has("key") && obj.has("delta")) {
                    out.add(obj);
                }
            }

        } catch (JSONException ignored) {

        }

        return out;
    }

    /**
     * Rewrites the whole queue. apply updates the in-memory preferences immediately, so the next
     * load sees the change even before it reaches disk.
     */
    private static void savePendingOps(List<JSONObject> ops) {

        JSONArray arr = new JSONArray();

        for (JSONObject op : ops) {
            arr.put(op);
        }

        editor().putString(KEY_PENDING_OPS, arr.toString()).apply();
    }

    private static void postChangeNotification() {

        // The displayed balance changed; redraw the board on the UI thread so the
        // counter tracks it.
        GlobalMonkey g = GlobalMonkey.getSingleton();
        // Returns quietly when no activity or board exists yet, so the ledger can be used before
        // the UI is built.
        if (g == null || g.activity == null || g.activity.gameBoard == null) return;

        g.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GlobalMonkey.getSingleton().activity.gameBoard.updateGameUI();
            }
        });
    }

    public static int lastKnownBalance() {
        return prefs().getInt(KEY_LAST_KNOWN_BALANCE, 0);
    }

    /**
     * Notifies only on a real change; storing 40 over 40 posts nothing.
     */
    public static void setLastKnownBalance(int balance) {
        int prev = lastKnownBalance();
        editor().putInt(KEY_LAST_KNOWN_BALANCE, balance).apply();
        if (balance != prev) {
            postChangeNotification();
        }
    }

    public static int pendingDelta() {

        int sum = 0;

        for (JSONObject op : loadPendingOps()) {
            sum += op.optInt("delta", 0);
        }

        return sum;
    }

    /**
     * For example, a recorded balance of 10 with pending deltas summing to -15 gives -5, which is
     * shown as 0.
     */
    public static int displayBalance() {

        int balance = lastKnownBalance() + pendingDelta();
        return balance < 0 ? 0 : balance;
    }

    /**
     * Only negative deltas are checked: with a displayed balance of 20, a delta of -25 returns
     * null and stores nothing. On success it returns the generated key, which the caller passes to
     * acknowledgePending later.
     */
    public static String enqueueAdjustment(int delta) {

        if (delta < 0) {

            int current = displayBalance();

            if (current + delta < 0) {
                return null;
            }
        }

        String key = UUID.randomUUID().toString();

        try {

            JSONObject op = new JSONObject();
            op.put("key", key);
            op.put("delta", delta);
            op.put("createdAt", System.currentTimeMillis() / 1000L);

            List<JSONObject> ops = loadPendingOps();
            ops.add(op);
            savePendingOps(ops);

        } catch (JSONException e) {
            return null;
        }

        postChangeNotification();
        return key;
    }

    /**
     * Lets the caller supply the key. It rejects null, empty, or already queued keys, so enqueuing
     * again with the same key is not counted twice. It returns true only when the entry was
     * stored.
     */
    public static boolean enqueueAdjustment(int delta, String key) {

        if (key == null || key.isEmpty()) {
            return false;
        }

        if (hasPendingWithKey(key)) {
            return false;
        }

        if (delta < 0) {

            int current = displayBalance();

            if (current + delta < 0) {
                return false;
            }
        }

        try {

            JSONObject op = new JSONObject();
            op.put("key", key);
            op.put("delta", delta);
            op.put("createdAt", System.currentTimeMillis() / 1000L);

            List<JSONObject> ops = loadPendingOps();
            ops.add(op);
            savePendingOps(ops);

        } catch (JSONException e) {
            return false;
        }

        postChangeNotification();
        return true;
    }

    public static boolean hasPendingWithKey(String key) {

        if (key == null || key.isEmpty()) {
            return false;
        }

        for (JSONObject op : loadPendingOps()) {
            if (key.equals(op.optString("key"))) {
                return true;
            }
        }

        return false;
    }

    public static List<JSONObject> pendingOps() {
        return loadPendingOps();
    }

    /**
     * Enqueueing appends, so index 0 is the oldest pending entry.
     */
    public static JSONObject peekNextPending() {

        List<JSONObject> ops = loadPendingOps();

        if (ops.isEmpty()) {
            return null;
        }

        return ops.get(0);
    }

    /**
     * Drops only the first entry whose key matches and notifies only when one was dropped; an
     * unknown key changes nothing.
     */
    public static void acknowledgePending(String key) {

        if (key == null || key.isEmpty()) {
            return;
        }

        List<JSONObject> ops = loadPendingOps();
        List<JSONObject> remaining = new ArrayList<>(ops.size());
        boolean dropped = false;

        for (JSONObject op : ops) {
            if (!dropped && key.equals(op.optString("key"))) {
                dropped = true;
                continue;
            }
            remaining.add(op);
        }

        if (dropped) {
            savePendingOps(remaining);
            postChangeNotification();
        }
    }

    /**
     * Removes both stored values, so the recorded balance then reads as 0 and the queue as empty.
     */
    public static void resetForTesting() {
        editor().remove(KEY_LAST_KNOWN_BALANCE).remove(KEY_PENDING_OPS).apply();
        postChangeNotification();
    }
}
