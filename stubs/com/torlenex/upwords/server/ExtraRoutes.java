/*
 * Part of the stand-in for the game's own REST server, written from the app's requests: the
 * computer opponents and the daily challenges against them (join, results, leaderboard, rewards),
 * player stats and leaderboards, news, ad settings, the home carousel items and game limits.
 */
package com.torlenex.upwords.server;

import com.torlenex.upwords.server.GameServerStandIn.Fail;
import com.torlenex.upwords.server.GameServerStandIn.Req;
import com.torlenex.upwords.server.GameServerStandIn.Route;
import com.torlenex.upwords.server.ServerState.Bot;
import com.torlenex.upwords.server.ServerState.Challenge;
import com.torlenex.upwords.server.ServerState.Game;
import com.torlenex.upwords.server.ServerState.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.torlenex.upwords.server.GameServerStandIn.ok;
import static com.torlenex.upwords.server.ServerState.tf;

final class ExtraRoutes {

    private ExtraRoutes() {
    }

    static void register(Map<String, Route> r) {
        r.put("/getComputerOpponents", ExtraRoutes::computerOpponents);
        r.put("/getComputerChallenges", ExtraRoutes::computerChallenges);
        r.put("/joinComputerChallenge", ExtraRoutes::joinChallenge);
        r.put("/getChallengeResults", ExtraRoutes::challengeResults);
        r.put("/getChallengeLeaderBoard", ExtraRoutes::challengeLeaderBoard);
        r.put("/getUnclaimedChallengeRewards", ExtraRoutes::unclaimedRewards);
        r.put("/claimChallengeRewards", ExtraRoutes::claimRewards);
        r.put("/stats", ExtraRoutes::stats);
        r.put("/stats_paged", ExtraRoutes::stats);
        r.put("/getLeaderBoard", ExtraRoutes::leaderBoard);
        r.put("/getAndroidNews", ExtraRoutes::news);
        r.put("/getAdParams", ExtraRoutes::adParams);
        r.put("/getDynamicAdItems", ExtraRoutes::dynamicAdItems);
        r.put("/getActiveGameLimits", ExtraRoutes::gameLimits);
    }

    private static Object computerOpponents(ServerState s, Req q) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Bot b : s.bots) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("nick", b.nick);
            m.put("rank", String.valueOf(b.rank));
            m.put("image", b.image);
            m.put("skillName", b.skillName);
            m.put("skillLevel", b.skillLevel);
            list.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user", list);
        return ok(m);
    }

    private static Map<String, String> challengeView(ServerState s, Challenge c, User u) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", c.id);
        m.put("title", c.bot.nick + " Challenge");
        m.put("message", "Beat " + c.bot.nick + " (" + c.bot.skillName + ") before the challenge ends. The top "
                + c.winnersCircle + " winning scores earn " + c.bot.reward + " tokens each.");
        m.put("opponentName", c.bot.nick);
        m.put("opponentSkill", c.bot.skillName);
        m.put("admissionCost", String.valueOf(c.cost));
        m.put("reward", String.valueOf(c.bot.reward));
        m.put("daysActive", "1");
        m.put("endDate", String.valueOf(c.endDate));
        m.put("profilePic", c.bot.image);
        m.put("numGames", String.valueOf(c.gameByUser.size()));
        m.put("winnersCircle", String.valueOf(c.winnersCircle));
        String gid = u == null ? null : c.gameByUser.get(u.hash);
        m.put("joined", tf(gid != null));
        m.put("gameID", gid == null ? "" : gid);
        return m;
    }

    private static Object computerChallenges(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        List<Map<String, String>> list = new ArrayList<>();
        for (Challenge c : s.todaysChallenges()) list.add(challengeView(s, c, u));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("c", list);
        return ok(m);
    }

    private static Object joinChallenge(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        s.todaysChallenges();
        Challenge c = s.challenges.get(q.p("challengeID", ""));
        if (c == null) throw new Fail("errorCreatingChallenge");
        String gid = c.gameByUser.get(u.hash);
        if (gid == null || !s.games.containsKey(gid)) {
            if (s.expired(c)) throw new Fail("challengedExpired");
            Game g = s.newGame(u.hash, null, q.p("language", u.language));
            g.computer = c.bot.nick;
            g.challengeId = c.id;
            g.sender = u.hash;
            g.accepted = true;
            g.turn = 0;
            c.gameByUser.put(u.hash, g.id);
            s.touch(g);
            gid = g.id;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("gameID", gid);
        return ok(m);
    }

    /** gameID may name a challenge game or the challenge itself. */
    private static Challenge challengeFor(ServerState s, String id) throws Fail {
        Game g = s.games.get(id);
        Challenge c = s.challenges.get(g != null && g.challengeId != null ? g.challengeId : id);
        if (c == null) throw new Fail("nogame");
        return c;
    }

    private static Map<String, String> entry(ServerState s, Game g, String reward) {
        User u = s.users.get(g.seats[0]);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("nick", u == null ? "" : u.nick);
        m.put("userScore", String.valueOf(g.scores[0]));
        m.put("reward", reward);
        m.put("image", u == null ? "" : s.image(u));
        m.put("gameID", g.id);
        return m;
    }

    private static Object challengeResults(ServerState s, Req q) throws Fail {
        s.auth(q);
        Challenge c = challengeFor(s, q.p("gameID", ""));
        List<Game> winners = s.winners(c);
        List<Map<String, String>> w = new ArrayList<>();
        for (int i = 0; i < winners.size(); i++) {
            w.add(entry(s, winners.get(i), String.valueOf(i < c.winnersCircle ? c.bot.reward : 0)));
        }
        List<Map<String, String>> l = new ArrayList<>();
        List<Map<String, String>> p = new ArrayList<>();
        for (String gid : c.gameByUser.values()) {
            Game g = s.games.get(gid);
            if (g == null || winners.contains(g)) continue;
            (g.finished ? l : p).add(entry(s, g, "0"));
        }
        l.sort((a, b) -> Integer.compare(Integer.parseInt(b.get("userScore")), Integer.parseInt(a.get("userScore"))));
        p.sort((a, b) -> Integer.compare(Integer.parseInt(b.get("userScore")), Integer.parseInt(a.get("userScore"))));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("w", w);
        m.put("l", l);
        m.put("p", p);
        m.put("expired", tf(s.expired(c)));
        m.put("reward", String.valueOf(c.bot.reward));
        m.put("rewardsDistributed", tf(s.expired(c)));
        m.put("opponentName", c.bot.nick);
        m.put("opponentSkill", c.bot.skillName);
        m.put("expiration", String.valueOf(c.endDate));
        m.put("endDate", String.valueOf(c.endDate));
        m.put("profilePic", c.bot.image);
        m.put("winnersCircle", String.valueOf(c.winnersCircle));
        m.put("challengeID", c.id);
        return ok(m);
    }

    private static Map<String, String> challengeStats(ServerState s, User u) {
        int wins = 0;
        int losses = 0;
        int ties = 0;
        for (Challenge c : s.challenges.values()) {
            Game g = s.games.get(c.gameByUser.getOrDefault(u.hash, ""));
            if (g == null || !g.finished) continue;
            int r = ServerState.result(g, 0);
            if (r > 0) wins++; else if (r < 0) losses++; else ties++;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("nick", u.nick);
        m.put("image", s.image(u));
        m.put("wins", String.valueOf(wins));
        m.put("losses", String.valueOf(losses));
        m.put("ties", String.valueOf(ties));
        m.put("tokensWon", String.valueOf(s.tokensWon(u.hash)));
        return m;
    }

    /** The player's own challenge record first, then the players who won the most tokens. */
    private static Object challengeLeaderBoard(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        List<Map<String, String>> players = new ArrayList<>();
        for (User o : s.users.values()) {
            if (o.leaderboardOptOut) continue;
            boolean played = false;
            for (Challenge c : s.challenges.values()) played |= c.gameByUser.containsKey(o.hash);
            if (played) players.add(challengeStats(s, o));
        }
        players.sort((a, b) -> {
            int t = Integer.compare(Integer.parseInt(b.get("tokensWon")), Integer.parseInt(a.get("tokensWon")));
            return t != 0 ? t : Integer.compare(Integer.parseInt(b.get("wins")), Integer.parseInt(a.get("wins")));
        });
        List<Map<String, String>> list = new ArrayList<>();
        list.add(challengeStats(s, u));
        for (int i = 0; i < players.size() && i < 50; i++) list.add(players.get(i));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("o", list);
        return ok(m);
    }

    private static Object unclaimedRewards(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        List<Map<String, String>> list = new ArrayList<>();
        for (Challenge c : s.challenges.values()) {
            if (!s.expired(c) || c.claimed.contains(u.hash)) continue;
            int reward = s.rewardFor(c, u.hash);
            if (reward <= 0) continue;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("challengeGameID", c.gameByUser.get(u.hash));
            m.put("gameID", c.gameByUser.get(u.hash));
            m.put("challengeID", c.id);
            m.put("reward", String.valueOf(reward));
            m.put("opponentName", c.bot.nick);
            m.put("endDate", String.valueOf(c.endDate));
            list.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("c", list);
        return ok(m);
    }

    private static Object claimRewards(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        for (String gid : q.all("challengeGameID")) {
            Game g = s.games.get(gid);
            Challenge c = g == null || g.challengeId == null ? null : s.challenges.get(g.challengeId);
            if (c != null && s.expired(c) && g.seatOf(u.hash) == 0) c.claimed.add(u.hash);
        }
        return ok();
    }

    /** A player's record against each person they finished a game with, plus their rank and bests. */
    private static Object stats(ServerState s, Req q) throws Fail {
        s.auth(q);
        User t = s.byNick(q.p("name", ""));
        if (t == null) throw new Fail("nonick");
        Map<String, int[]> rec = new LinkedHashMap<>();
        for (Game g : s.games.values()) {
            int seat = g.seatOf(t.hash);
            if (seat < 0 || g.isComputer() || !g.finished || !s.users.containsKey(g.seats[1 - seat])) continue;
            int[] r = rec.computeIfAbsent(g.seats[1 - seat], k -> new int[3]);
            int res = ServerState.result(g, seat);
            r[res > 0 ? 0 : (res < 0 ? 1 : 2)]++;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, int[]> e : rec.entrySet()) {
            User o = s.users.get(e.getKey());
            Map<String, String> m = new LinkedHashMap<>();
            m.put("nick", o.nick);
            m.put("rank", String.valueOf(o.rank));
            m.put("image", s.image(o));
            m.put("wins", String.valueOf(e.getValue()[0]));
            m.put("losses", String.valueOf(e.getValue()[1]));
            m.put("ties", String.valueOf(e.getValue()[2]));
            list.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("o", list);
        m.put("rank", String.valueOf(t.rank));
        m.put("image", s.image(t));
        m.put("nick", t.nick);
        m.put("highestScore", String.valueOf(t.highestScore));
        m.put("highestMove", String.valueOf(t.highestMove));
        return ok(m);
    }

    private static int boardValue(User u, String board) {
        if (board.equals("rank")) return u.rank;
        if (board.equals("bestMove")) return u.highestMove;
        return u.highestScore;
    }

    /** Top 100 by rank ("rank"), best game score ("highScores") or best single move ("bestMove"). */
    private static Object leaderBoard(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        String board = q.p("board", "highScores");
        List<User> list = new ArrayList<>();
        for (User o : s.users.values()) {
            if (o.verified && !o.leaderboardOptOut) list.add(o);
        }
        list.sort((a, b) -> Integer.compare(boardValue(b, board), boardValue(a, board)));
        List<Map<String, String>> o = new ArrayList<>();
        for (int i = 0; i < list.size() && i < 100; i++) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("nick", list.get(i).nick);
            m.put("image", s.image(list.get(i)));
            m.put("score", String.valueOf(boardValue(list.get(i), board)));
            o.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("score", String.valueOf(boardValue(u, board)));
        m.put("o", o);
        return ok(m);
    }

    /** The newest news item; without one, a note on today's challenges and the player count. */
    private static Object news(ServerState s, Req q) {
        Map<String, String> item = new LinkedHashMap<>();
        if (!s.news.isEmpty()) {
            String[] n = s.news.get(s.news.size() - 1);
            item.put("title", n[0]);
            item.put("story", n[1]);
        } else {
            StringBuilder names = new StringBuilder();
            for (Challenge c : s.todaysChallenges()) {
                if (names.length() > 0) names.append(", ");
                names.append(c.bot.nick).append(" (").append(c.bot.skillName).append(")");
            }
            int players = 0;
            for (User u : s.users.values()) if (u.verified) players++;
            item.put("title", "Today's Challenges");
            item.put("story", "Take on " + names + " in today's Upwords Challenges. " + players
                    + (players == 1 ? " player is" : " players are") + " signed up.");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("newsItem", item);
        return ok(m);
    }

    private static Object adParams(ServerState s, Req q) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("localInterstitialFreq", "3");
        m.put("onlineInterstitialFreq", "3");
        m.put("rampFreqDays", "3");
        m.put("rampFreqMultiplier", "1");
        m.put("adService", "admob");
        m.put("expandOffers", "False");
        m.put("spinMasterInterstitialFreq", "3");
        return ok(m);
    }

    /** The home carousel: today's challenges, then the upgrade offer. */
    private static Object dynamicAdItems(ServerState s, Req q) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Challenge c : s.todaysChallenges()) {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("title", c.bot.nick + " Challenge");
            m.put("description", "Win " + c.bot.reward + " tokens against " + c.bot.nick + " (" + c.bot.skillName + ")");
            m.put("icon", c.bot.image);
            m.put("action", "banner::" + c.bot.nick + " Challenge::Join from New Game > Online > Upwords Challenge. "
                    + c.gameByUser.size() + " playing so far.");
            m.put("badge", c.gameByUser.isEmpty() ? "" : String.valueOf(c.gameByUser.size()));
            m.put("pauseTime", "8");
            list.add(m);
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("title", "Go Ad Free");
        m.put("description", "Remove ads and unlock every feature");
        m.put("icon", "");
        m.put("action", "paywall");
        m.put("badge", "");
        m.put("pauseTime", "8");
        list.add(m);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("dynamicAdItem", list);
        return ok(out);
    }

    private static Object gameLimits(ServerState s, Req q) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("freeLocalGameLimit", "5");
        m.put("freeOnlineGameLimit", "10");
        m.put("localGameLimit", "25");
        m.put("onlineGameLimit", "50");
        return ok(m);
    }
}
