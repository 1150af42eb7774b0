/*
 * Part of the stand-in for the game's own REST server, written from the app's requests: accounts
 * (email code sign-up and login, Google sign-in, profile changes, deletion), streaks, tokens,
 * promo codes, invites, blocks and the device/usage reports RestMonkey sends.
 */
package com.torlenex.upwords.server;

import com.torlenex.upwords.server.GameServerStandIn.Fail;
import com.torlenex.upwords.server.GameServerStandIn.Req;
import com.torlenex.upwords.server.GameServerStandIn.Route;
import com.torlenex.upwords.server.ServerState.Game;
import com.torlenex.upwords.server.ServerState.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.torlenex.upwords.server.GameServerStandIn.ok;
import static com.torlenex.upwords.server.ServerState.tf;

/**
 * Maps request paths to handlers that read and change one shared ServerState: users found by
 * email, nick or hash, the games table, the random-opponent queue, pending Google sign-ups, redeem
 * codes, token balances and anonymous event counters. register fills the route table. A handler
 * that needs a caller resolves it through s.auth, reads parameters and uploaded files from Req,
 * and either returns a field map (mostly wrapped by ok) or throws Fail with a short error key.
 * Sign-up takes two calls: makeEmailUser then verifyUser, or googleLogin then
 * googleFinalizeAccount. Profile changes bump version counters and touch the games the user sits
 * in.
 */
final class AccountRoutes {

    /** Tokens for every fifth day in a row. */
    static final int STREAK_REWARD = 5;

    /** Keys of the standard parameters, left out when recording purchase events. */
    private static final Set<String> STANDARD = new HashSet<>(List.of("userKey", "password", "accessToken", "json", "api", "language", "androidUser", "anonGUID"));

    private AccountRoutes() {
    }

    /**
     * Each path maps to one handler; /updateUserInfo and /updateUserInfo2 share the same one, and
     * the small lambdas handle flags that need no parsing.
     */
    static void register(Map<String, Route> r) {
        r.put("/ping", (s, q) -> ok());
        r.put("/us", AccountRoutes::userStatus);
        r.put("/makeEmailUser", AccountRoutes::makeEmailUser);
        r.put("/getVerificationCode", AccountRoutes::getVerificationCode);
        r.put("/verifyUser", AccountRoutes::verifyUser);
        r.put("/googleLogin", AccountRoutes::googleLogin);
        r.put("/googleFinalizeAccount", AccountRoutes::googleFinalizeAccount);
        r.put("/suggestNick", AccountRoutes::suggestNick);
        r.put("/findAccount", AccountRoutes::findAccount);
        r.put("/resetPass", AccountRoutes::resetPass);
        r.put("/changePass", AccountRoutes::changePass);
        r.put("/changeEmail", AccountRoutes::changeEmail);
        r.put("/changeNick", AccountRoutes::changeNick);
        r.put("/uploadProfileImage", AccountRoutes::uploadProfileImage);
        r.put("/setAvatarIndex", AccountRoutes::setAvatarIndex);
        r.put("/getUser", AccountRoutes::getUser);
        r.put("/deleteUser", AccountRoutes::deleteUser);
        // Only an optOut of exactly "1" sets the flag; any other value, or none, clears it.
        r.put("/setLeaderboardOptOut", (s, q) -> {
            s.auth(q).leaderboardOptOut = "1".equals(q.p("optOut"));
            return ok();
        });
        r.put("/setHideSuggestedOpponents", (s, q) -> {
            s.auth(q).suggestedOptOut = "1".equals(q.p("optOut"));
            return ok();
        });
        r.put("/updateUserInfo", AccountRoutes::updateUserInfo);
        r.put("/updateUserInfo2", AccountRoutes::updateUserInfo);
        r.put("/getUserLanguages", AccountRoutes::getUserLanguages);
        r.put("/addPurchaseEvent4", AccountRoutes::addPurchaseEvent);
        r.put("/did", AccountRoutes::deviceID);
        r.put("/rdid", AccountRoutes::removeDeviceID);
        // This route and the next only require a valid caller and change nothing.
        r.put("/removeAppleToken", (s, q) -> {
            s.auth(q);
            return ok();
        });
        r.put("/clearUserMemcache", (s, q) -> {
            s.auth(q);
            return ok();
        });
        r.put("/getUserInviteLink", AccountRoutes::getUserInviteLink);
        r.put("/getUserHashInfo", AccountRoutes::getUserHashInfo);
        r.put("/redeem", AccountRoutes::redeem);
        r.put("/adjust_virtual_currency", AccountRoutes::adjustVirtualCurrency);
        r.put("/checkStreakStatus_v2", AccountRoutes::checkStreakStatus);
        // Claiming just zeroes the pending reward; no token balance is changed here.
        r.put("/claimStreakRewards", (s, q) -> {
            s.auth(q).streakPending = 0;
            return ok();
        });
        r.put("/addIgnoredPlayer", (s, q) -> ignore(s, q, true));
        r.put("/removeIgnoredPlayer", (s, q) -> ignore(s, q, false));
    }

    private static boolean validEmail(String e) {
        return e != null && e.contains("@") && e.indexOf('.', e.indexOf('@')) > e.indexOf('@') + 1 && !e.contains(" ");
    }

    /**
     * The loginToken field carries the email; the access token is the one the verify or Google
     * paths created.
     */
    private static Map<String, Object> loginPayload(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("loginToken", u.email);
        m.put("verifiedAccessToken", u.accessToken);
        m.put("nick", u.nick);
        m.put("userHash", u.hash);
        m.put("email", u.email);
        return m;
    }

    private static Object userStatus(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nick", u.nick);
        return ok(m);
    }

    /**
     * Checks run in order: bad address, empty nick, an already verified account ("exists"), then a
     * nick held by someone other than the unverified record. The address is trimmed and lowercased
     * before lookup and storage.
     */
    private static Object makeEmailUser(ServerState s, Req q) throws Fail {
        String address = q.p("address", "").trim().toLowerCase();
        String nick = q.p("nick", "").trim();
        if (!validEmail(address)) throw new Fail("address");
        if (nick.isEmpty()) throw new Fail("nick");
        User existing = s.byEmail(address);
        if (existing != null && existing.verified) throw new Fail("exists");
        User other = s.byNick(nick);
        if (other != null && other != existing) throw new Fail("nickexists");
        if (existing != null) {
            // not verified yet: a new code goes out, and the app moves on to the code box
            existing.nick = nick;
            // An unverified record keeps its old photo unless a new one is uploaded.
            if (q.files.containsKey("profileImage")) existing.photo = q.files.get("profileImage");
            s.mailCode(existing);
            throw new Fail("verificationCodeSent");
        }
        User u = s.newUser(address, nick);
        // May be null when no image was sent.
        u.photo = q.files.get("profileImage");
        u.device = q.p("device", "");
        u.os = q.p("os", "");
        // Language defaults to "en" and seeds the languages list.
        u.language = q.p("language", "en");
        u.languages.add(u.language);
        s.mailCode(u);
        return ok();
    }

    /**
     * The email is looked up as sent, without the trim and lowercasing makeEmailUser applies.
     */
    private static Object getVerificationCode(ServerState s, Req q) throws Fail {
        String email = q.p("email");
        if (email == null || email.trim().isEmpty()) throw new Fail("missingArgs");
        User u = s.byEmail(email);
        if (u == null) throw new Fail("noAccount");
        s.mailCode(u);
        return ok();
    }

    /**
     * The sent code is trimmed before comparing. With a stored code, wrong tries one and two give
     * "badCode" and the third mails a new code and reports "verificationCodeSent"; with no stored
     * code any try mails one.
     */
    private static Object verifyUser(ServerState s, Req q) throws Fail {
        String email = q.p("email");
        String code = q.p("code", "");
        if (email == null || email.trim().isEmpty()) throw new Fail("missingArgs");
        User u = s.byEmail(email);
        if (u == null) throw new Fail("noAccount");
        if (u.code == null || !u.code.equals(code.trim())) {
            u.codeAttempts++;
            if (u.code == null || u.codeAttempts >= 3) {
                s.mailCode(u);
                throw new Fail("verificationCodeSent");
            }
            throw new Fail("badCode");
        }
        // Clearing the code stops it being used twice; an existing access token is kept rather
        // than replaced.
        u.code = null;
        u.codeAttempts = 0;
        u.verified = true;
        if (u.accessToken == null) u.accessToken = s.randomHex(16);
        return ok(loginPayload(u));
    }

    /**
     * Finds the first "key":"value" pair whose value is a JSON string, allowing escaped characters
     * inside; only "\/" is unescaped. Numbers or booleans don't match and give "".
     */
    private static String claim(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : "";
    }

    private static Object googleLogin(ServerState s, Req q) throws Fail {
        // The ID token's signature can't be checked against Google here; its claims are read as sent.
        String token = q.p("idToken", "");
        // A JWT is header.payload.signature, so parts[1] is the base64url claims object; a token
        // without dots or with bad base64 leaves an empty payload and ends in "badToken".
        String[] parts = token.split("\\.");
        String payload;
        try {
            payload = parts.length >= 2 ? new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8) : "";
        } catch (IllegalArgumentException e) {
            payload = "";
        }
        String email = claim(payload, "email").toLowerCase();
        if (!validEmail(email)) throw new Fail("badToken");
        User u = s.byEmail(email);
        // Only a verified account logs in at once; an unknown or still unverified email goes
        // through the provisional step.
        if (u != null && u.verified) {
            if (u.accessToken == null) u.accessToken = s.randomHex(16);
            return ok(loginPayload(u));
        }
        // The provisional token keys the email, name and picture until googleFinalizeAccount; this
        // answer is returned without ok().
        String provisional = s.randomHex(16);
        String name = claim(payload, "name");
        String picture = claim(payload, "picture");
        s.provisionalGoogle.put(provisional, new String[]{email, name, picture});
        Map<String, Object> nu = new LinkedHashMap<>();
        nu.put("email", email);
        nu.put("name", name);
        nu.put("picture", picture);
        nu.put("suggestedNick", freeNick(s, name.isEmpty() ? email : name));
        nu.put("provisionalToken", provisional);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("newuser", nu);
        return m;
    }

    private static Object googleFinalizeAccount(ServerState s, Req q) throws Fail {
        // The entry is removed only after success, so a rejected nick can be retried with the same
        // token.
        String[] pending = s.provisionalGoogle.get(q.p("provisionalToken", ""));
        if (pending == null) throw new Fail("badToken");
        String nick = q.p("nick", "").trim();
        if (nick.isEmpty()) throw new Fail("nick");
        User u = s.byEmail(pending[0]);
        User other = s.byNick(nick);
        if (other != null && other != u) throw new Fail("nickexists");
        // An existing record, such as an unverified email sign-up, is reused and becomes a
        // verified Google login.
        if (u == null) u = s.newUser(pending[0], nick);
        u.nick = nick;
        u.loginType = "google";
        u.verified = true;
        if (u.accessToken == null) u.accessToken = s.randomHex(16);
        u.language = q.p("language", "en");
        // Languages the user already had are kept.
        if (u.languages.isEmpty()) u.languages.add(u.language);
        s.provisionalGoogle.remove(q.p("provisionalToken", ""));
        return ok(loginPayload(u));
    }

    /** A nickname built from the seed that nobody uses yet. */
    private static String freeNick(ServerState s, String seed) {
        String base = seed == null ? "" : seed;
        if (base.contains("@")) base = base.substring(0, base.indexOf('@'));
        base = base.replaceAll("[^A-Za-z0-9]", "");
        if (base.isEmpty()) base = "Player";
        if (base.length() > 12) base = base.substring(0, 12);
        String nick = base;
        for (int n = 2; s.byNick(nick) != null; n++) nick = base + n;
        return nick;
    }

    private static Object suggestNick(ServerState s, Req q) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("suggestedNick", freeNick(s, q.p("seed", "")));
        return ok(m);
    }

    /**
     * The text is tried as a nick first, then as an email, untrimmed case aside.
     */
    private static Object findAccount(ServerState s, Req q) throws Fail {
        String text = q.p("nick", "").trim();
        User u = s.byNick(text);
        if (u == null) u = s.byEmail(text);
        if (u == null) throw new Fail("nouser");
        Map<String, Object> m = new LinkedHashMap<>();
        if (u.loginType.equals("google")) {
            m.put("m", "google");
        } else {
            // the account's owner is "notified" with a fresh login code
            s.mailCode(u);
            m.put("m", "email");
        }
        return ok(m);
    }

    /**
     * Lookup order is email then nick, the reverse of findAccount. The new password is stored only
     * as md5Upper of itself plus a fixed suffix, while the plain text is kept in mailedPasswords
     * under the email and printed.
     */
    private static Object resetPass(ServerState s, Req q) throws Fail {
        String key = q.p("userKey", "").trim();
        User u = s.byEmail(key);
        if (u == null) u = s.byNick(key);
        if (u == null) throw new Fail("nouser");
        String password = s.randomHex(4);
        u.passwordHash = ServerState.md5Upper(password + "+SALT_PLACEHOLDER");
        s.mailedPasswords.put(u.email, password);
        System.out.println("[game-server-stand-in] new password for " + u.email + ": " + password);
        return ok();
    }

    /**
     * newPassword is taken as a hash already and stored uppercased; comparing ignores case, so the
     * current hash in lowercase still counts as "samePass".
     */
    private static Object changePass(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        String np = q.p("newPassword", "");
        if (np.isEmpty()) throw new Fail("password");
        if (np.equalsIgnoreCase(u.passwordHash)) throw new Fail("samePass");
        u.passwordHash = np.toUpperCase();
        return ok();
    }

    /**
     * Re-entering one's own address passes because the match is the caller.
     */
    private static Object changeEmail(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        String address = q.p("address", "").trim().toLowerCase();
        if (!validEmail(address)) throw new Fail("address");
        User other = s.byEmail(address);
        if (other != null && other != u) throw new Fail("exists");
        u.email = address;
        return ok();
    }

    /**
     * Bumps the user's version and calls s.touch on every game where seatOf finds the user seated.
     */
    private static void touchOpponents(ServerState s, User u) {
        u.version++;
        for (Game g : s.games.values()) {
            if (g.seatOf(u.hash) >= 0) s.touch(g);
        }
    }

    /**
     * Keeping the same nick is allowed; the saved nick is echoed back.
     */
    private static Object changeNick(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        String nick = q.p("nick", "").trim();
        if (nick.isEmpty()) throw new Fail("nick");
        User other = s.byNick(nick);
        if (other != null && other != u) throw new Fail("nickexists");
        u.nick = nick;
        touchOpponents(s, u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nick", nick);
        return ok(m);
    }

    /**
     * A missing or zero-length upload is rejected before anything changes.
     */
    private static Object uploadProfileImage(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        byte[] photo = q.files.get("profileImage");
        if (photo == null || photo.length == 0) throw new Fail("noImage");
        u.photo = photo;
        touchOpponents(s, u);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("image", s.photoUrl(u));
        return ok(m);
    }

    /**
     * Missing defaults to 0 and negatives clamp to 0 ("-3" gives 0); non-numbers fail before any
     * game is touched.
     */
    private static Object setAvatarIndex(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        try {
            u.avatarIndex = Math.max(0, Integer.parseInt(q.p("avatarIndex", "0")));
        } catch (NumberFormatException e) {
            throw new Fail("avatarIndex");
        }
        touchOpponents(s, u);
        return ok();
    }

    /**
     * Numbers are sent as strings.
     */
    private static Object getUser(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nick", u.nick);
        m.put("email", u.email);
        m.put("userHash", u.hash);
        m.put("elo", String.valueOf(u.rank));
        m.put("created", ServerState.dateTime(u.created));
        m.put("avatarIndex", String.valueOf(u.avatarIndex));
        m.put("loginType", u.loginType);
        m.put("leaderboardOptOut", tf(u.leaderboardOptOut));
        m.put("suggestedOpponentsOptOut", tf(u.suggestedOptOut));
        m.put("image", s.image(u));
        m.put("userPhotoLink", s.photoUrl(u));
        m.put("highestScore", String.valueOf(u.highestScore));
        m.put("highestMove", String.valueOf(u.highestMove));
        List<Map<String, String>> ignored = new ArrayList<>();
        // Hashes whose user no longer exists are skipped; each entry carries only the name.
        for (String h : u.ignored) {
            User o = s.users.get(h);
            if (o == null) continue;
            Map<String, String> e = new LinkedHashMap<>();
            e.put("name", o.nick);
            ignored.add(e);
        }
        m.put("ignoredPlayers", ignored);
        return ok(m);
    }

    /**
     * Removing through the iterator lets games be dropped while looping over the map; each is
     * touched before removal. Queue entries hold the hash in element 0, and other users' ignore,
     * favourite and hidden lists are cleaned before the record goes.
     */
    private static Object deleteUser(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        Iterator<Game> it = s.games.values().iterator();
        while (it.hasNext()) {
            Game g = it.next();
            if (g.seatOf(u.hash) >= 0) {
                s.touch(g);
                it.remove();
            }
        }
        s.randomQueue.removeIf(e -> e[0].equals(u.hash));
        for (User o : s.users.values()) {
            o.ignored.remove(u.hash);
            o.favorites.remove(u.hash);
            o.hiddenOpponents.remove(u.hash);
        }
        s.users.remove(u.hash);
        return ok();
    }

    /**
     * Missing parameters keep current values; when both paid and fullUpgrade are sent, fullUpgrade
     * wins. Languages are replaced only if at least one is sent.
     */
    private static Object updateUserInfo(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        u.device = q.p("device", u.device);
        u.os = q.p("os", u.os);
        u.appVersion = q.p("gameVersion", u.appVersion);
        if (q.p("paid") != null) u.paid = q.p("paid");
        if (q.p("fullUpgrade") != null) u.paid = q.p("fullUpgrade");
        u.language = q.p("language", u.language);
        if (!q.all("languages").isEmpty()) u.languages = new ArrayList<>(q.all("languages"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("guid", anonGUID(s, q));
        return ok(m);
    }

    /**
     * A known guid is returned with its counts intact. A non-empty unknown guid is registered as
     * sent with an empty event map; an empty one gets a random UUID.
     */
    private static String anonGUID(ServerState s, Req q) {
        String guid = q.p("anonGUID", "");
        if (guid.isEmpty() || !s.anonEvents.containsKey(guid)) {
            if (guid.isEmpty()) guid = java.util.UUID.randomUUID().toString();
            s.anonEvents.put(guid, new LinkedHashMap<>());
        }
        return guid;
    }

    /**
     * Falls back to the single current language when the list is empty.
     */
    private static Object getUserLanguages(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("language", u.language);
        m.put("languages", String.join(",", u.languages.isEmpty() ? List.of(u.language) : u.languages));
        return ok(m);
    }

    /**
     * Needs no caller. Every parameter name outside STANDARD adds one to its counter per call and
     * values are ignored: userKey, api and productA bump only productA.
     */
    private static Object addPurchaseEvent(ServerState s, Req q) {
        String guid = anonGUID(s, q);
        Map<String, Integer> events = s.anonEvents.get(guid);
        for (String k : q.params.keySet()) {
            if (!STANDARD.contains(k)) events.merge(k, 1, Integer::sum);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("guid", guid);
        return ok(m);
    }

    private static Object deviceID(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        // Taken as sent with no default, unlike the fields below, which keep their old values.
        u.deviceToken = q.p("afbd");
        u.device = q.p("device", u.device);
        u.os = q.p("os", u.os);
        u.appVersion = q.p("appVer", u.appVersion);
        u.paid = q.p("paid", u.paid);
        return ok();
    }

    /**
     * The device token is cleared only when d matches the stored one.
     */
    private static Object removeDeviceID(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        if (u.deviceToken != null && u.deviceToken.equals(q.p("d"))) u.deviceToken = null;
        return ok();
    }

    /**
     * The invite link is the server's base URL plus the user's hash.
     */
    private static Object getUserInviteLink(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("inviteLink", s.baseUrl + "/invite?code=" + u.hash);
        return ok(m);
    }

    /**
     * Needs no caller; the user is looked up directly by hash.
     */
    private static Object getUserHashInfo(ServerState s, Req q) throws Fail {
        User u = s.users.get(q.p("hash", ""));
        if (u == null) throw new Fail("nouser");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nick", u.nick);
        m.put("image", s.image(u));
        return ok(m);
    }

    /**
     * Removing the code makes it single-use; input is uppercased before lookup. No caller is
     * required.
     */
    private static Object redeem(ServerState s, Req q) throws Fail {
        String[] code = s.redeemCodes.remove(q.p("code", "").toUpperCase());
        if (code == null) throw new Fail("noCode");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", code[0]);
        m.put("value", code[1]);
        return ok(m);
    }

    /** RevenueCat-style answer: {"status_code":..,"response":{"items":[{"currency_code":"TKN","balance":..}]}}. */
    private static Object adjustVirtualCurrency(ServerState s, Req q) {
        // Status is 400 for a missing id or non-numeric adjustment, 409 for a reused idempotency
        // key, 422 if the balance would go negative, else 200 and the change applies. The current
        // balance is reported in every case and the status sits in the body, not via ok().
        String id = q.p("revCatID", "");
        int status;
        int delta = 0;
        try {
            delta = Integer.parseInt(q.p("tokenAdjustment", "0"));
            status = id.isEmpty() ? 400 : 200;
        } catch (NumberFormatException e) {
            status = 400;
        }
        int balance = s.balances.getOrDefault(id, 0);
        String key = q.p("idempotencyKey", "");
        // From 10 with delta -4 and key "k1" the result is 200 and 6; repeating "k1" gives 409 and
        // 6; from 3 with delta -5 it is 422 and stays 3. An empty key is never recorded, so such
        // calls always apply.
        if (status == 200) {
            Set<String> used = s.usedIdempotencyKeys.computeIfAbsent(id, k -> new HashSet<>());
            if (!key.isEmpty() && used.contains(key)) {
                status = 409;
            } else if (balance + delta < 0) {
                status = 422;
            } else {
                balance += delta;
                s.balances.put(id, balance);
                if (!key.isEmpty()) used.add(key);
            }
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("currency_code", "TKN");
        item.put("balance", balance);
        List<Object> items = new ArrayList<>();
        items.add(item);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("items", items);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status_code", status);
        m.put("response", response);
        return m;
    }

    /** A day counts when the player checks in; every fifth day in a row earns STREAK_REWARD tokens. */
    private static Object checkStreakStatus(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        long d = s.today();
        // Repeat calls on the same day change nothing and return the same answer.
        if (u.streakDay != d) {
            // Day 100 with count 4, checked on day 101, gives count 5 and a pending reward;
            // checked on day 103 instead, the count restarts at 1 and resetStreak is true.
            if (u.streakDay == d - 1) {
                u.streakCount++;
                u.streakReset = false;
            } else {
                // Breaking a one-day streak is not reported as a reset.
                u.streakReset = u.streakCount > 1;
                u.streakCount = 1;
            }
            u.streakDay = d;
            // The reward is set only on multiples of five and stays pending until claimed.
            if (u.streakCount % 5 == 0) u.streakPending = STREAK_REWARD;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("streakCount", String.valueOf(u.streakCount));
        m.put("tokens", String.valueOf(u.streakPending));
        m.put("reward", String.valueOf(STREAK_REWARD));
        m.put("resetStreak", tf(u.streakReset).toLowerCase());
        // The start of the next day, as day number plus one times DAY.
        m.put("nextStreakDate", String.valueOf((d + 1) * ServerState.DAY));
        return ok(m);
    }

    private static Object ignore(ServerState s, Req q, boolean add) throws Fail {
        User u = s.auth(q);
        // The nick is looked up as sent, without trimming.
        User o = s.byNick(q.p("nick", ""));
        if (o == null) throw new Fail("nonick");
        if (add) {
            u.ignored.add(o.hash);
        } else {
            u.ignored.remove(o.hash);
        }
        // Both users' versions are bumped, whether adding or removing.
        u.version++;
        o.version++;
        return ok();
    }
}
