/*
 * Part of the stand-in for the game's own REST server, written from the app's requests: online
 * games between two players (random pairing, challenges by nick/email/invite, accept/decline, the
 * moves each client sends with /updateGame, resign/hide/delete), chat, notes, move history and
 * the opponent lists.
 */
package com.torlenex.upwords.server;

import com.torlenex.upwords.server.GameServerStandIn.Fail;
import com.torlenex.upwords.server.GameServerStandIn.Req;
import com.torlenex.upwords.server.GameServerStandIn.Route;
import com.torlenex.upwords.server.ServerState.Challenge;
import com.torlenex.upwords.server.ServerState.Game;
import com.torlenex.upwords.server.ServerState.Snapshot;
import com.torlenex.upwords.server.ServerState.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.torlenex.upwords.server.GameServerStandIn.ok;
import static com.torlenex.upwords.server.ServerState.tf;

final class GameRoutes {

    /** Seconds between the app's polls, sent with /pollGamesGUID (GameServerStandIn.setPollingRate). */
    static volatile int pollingRate = 20;
    /** Finished games kept in a player's list. */
    static final int FINISHED_LISTED = 20;

    private GameRoutes() {
    }

    static void register(Map<String, Route> r) {
        r.put("/getGames", GameRoutes::getGames);
        r.put("/pollGamesGUID", GameRoutes::pollGames);
        r.put("/getGame", GameRoutes::getGame);
        r.put("/updateGame", GameRoutes::updateGame);
        r.put("/randomGame", GameRoutes::randomGame);
        r.put("/sendGame", GameRoutes::sendGame);
        r.put("/ac", GameRoutes::accept);
        r.put("/dc", GameRoutes::decline);
        r.put("/resignGame", GameRoutes::resign);
        r.put("/hideGame", GameRoutes::hide);
        r.put("/deleteGame", GameRoutes::delete);
        r.put("/getChat", GameRoutes::getChat);
        r.put("/setChat", GameRoutes::setChat);
        r.put("/getChatWaiting", GameRoutes::getChatWaiting);
        r.put("/reportPlayer", GameRoutes::reportPlayer);
        r.put("/getGameNote", GameRoutes::getNote);
        r.put("/setGameNote", GameRoutes::setNote);
        r.put("/getGameHistory", GameRoutes::getHistory);
        r.put("/setRankUsed", (s, q) -> {
            Seat st = seat(s, q);
            st.game.rankUsed[st.seat] = true;
            return ok();
        });
        r.put("/setBestPlayUsed", (s, q) -> {
            Seat st = seat(s, q);
            st.game.bestPlayUsed[st.seat] = true;
            return ok();
        });
        r.put("/getPrevOpponents", GameRoutes::prevOpponents);
        r.put("/setFavoriteOpponent", (s, q) -> opponentFlag(s, q, "fav"));
        r.put("/hideOpponent", (s, q) -> opponentFlag(s, q, "hide"));
        r.put("/unhideOpponent", (s, q) -> opponentFlag(s, q, "unhide"));
        r.put("/getOpponentsForRank", GameRoutes::opponentsForRank);
    }

    /** The signed-in user, their game and seat. */
    private static final class Seat {
        User user;
        Game game;
        int seat;
    }

    private static Seat seat(ServerState s, Req q) throws Fail {
        Seat st = new Seat();
        st.user = s.auth(q);
        String id = q.p("gameID", "");
        if (id.isEmpty()) throw new Fail("nogameid");
        st.game = s.games.get(id);
        if (st.game == null) throw new Fail("nogame");
        st.seat = st.game.seatOf(st.user.hash);
        if (st.seat < 0) throw new Fail("userNotInGame");
        return st;
    }

    private static Object getGames(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        List<Game> active = new ArrayList<>();
        List<Game> finished = new ArrayList<>();
        for (Game g : s.games.values()) {
            int seat = g.seatOf(u.hash);
            if (seat < 0 || g.hiddenBy.contains(u.hash)) continue;
            String opp = g.seats[1 - seat];
            if (opp != null && u.ignored.contains(opp)) continue;
            (g.finished ? finished : active).add(g);
        }
        active.sort((a, b) -> Long.compare(b.lastMoveTime, a.lastMoveTime));
        finished.sort((a, b) -> Long.compare(b.lastMoveTime, a.lastMoveTime));
        List<Map<String, String>> list = new ArrayList<>();
        for (Game g : active) list.add(s.listView(g, g.seatOf(u.hash)));
        for (int i = 0; i < finished.size() && i < FINISHED_LISTED; i++) list.add(s.listView(finished.get(i), finished.get(i).seatOf(u.hash)));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("gameCacheGUID", s.gamesGUID(u));
        m.put("userHash", u.hash);
        m.put("nick", u.nick);
        m.put("rank", String.valueOf(u.rank));
        m.put("lastRank", String.valueOf(u.lastRank));
        m.put("highestMove", String.valueOf(u.highestMove));
        m.put("highestScore", String.valueOf(u.highestScore));
        m.put("image", s.image(u));
        m.put("g", list);
        return ok(m);
    }

    private static Object pollGames(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("needsRefresh", tf(!s.gamesGUID(u).equals(q.p("guid", ""))));
        m.put("pollingRate", String.valueOf(pollingRate));
        return ok(m);
    }

    private static Object getGame(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        return ok(s.gameView(st.game, st.seat));
    }

    private static int intParam(Req q, String name) throws Fail {
        try {
            return Integer.parseInt(q.p(name, "0").trim());
        } catch (NumberFormatException e) {
            throw new Fail("badParam");
        }
    }

    /**
     * A move as the client sends it: the mover's refilled rack, the board, the bucket after the
     * draw, the mover's total score and the move's words and points. The mover is the seat whose
     * turn it is; in a computer challenge the app also sends the computer's moves.
     */
    private static Object updateGame(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        Game g = st.game;
        if (!g.accepted) throw new Fail("notAccepted");
        if (g.finished) throw new Fail("gameFinished");
        int mover = g.turn;
        if (!g.isComputer() && mover != st.seat) throw new Fail("notYourTurn");
        if (intParam(q, "moveID") != g.moveID) throw new Fail("badMoveID");
        String tray = q.p("tray", "");
        String board = q.p("board", "");
        String bucket = q.p("bucket", "");
        String words = q.p("lastWordsPlayed", "");
        int points = intParam(q, "lastPointsRecieved");
        int score = intParam(q, "score");
        String expected = ServerState.md5Upper((tray + board + bucket + words + points + score).replace("\u00d1", ""));
        if (!expected.equalsIgnoreCase(q.p("hash", ""))) throw new Fail("hashError");

        String action = q.p("lastPlayerAction", "");
        g.trays[mover] = tray;
        g.scores[mover] = score;
        g.board = board;
        g.bucket = bucket;
        g.lastWordsPlayed = words;
        g.lastPointsRecieved = points;
        g.lastPlayerAction = action;
        g.sevenTileBonus = "1".equals(q.p("sevenTileBonus"));
        g.lastPreDrawTray = q.p("lastPreDrawTray", "");
        g.lastMoveBoardString = q.p("lastMoveBoardString", "");
        g.passTurnCount = action.equalsIgnoreCase("pass") ? g.passTurnCount + 1 : 0;
        g.rankUsed[0] = g.rankUsed[1] = false;
        g.bestPlayUsed[0] = g.bestPlayUsed[1] = false;
        g.moveID++;
        g.lastMoveTime = s.now();

        // history lists the words without their points; a pass or swap is "*pass" / "*swap"
        String wordList = words.replaceAll(":-?\\d+", "").trim();
        if (wordList.isEmpty() && !action.isEmpty()) wordList = "*" + action;
        g.history.add(new String[]{wordList, String.valueOf(points), String.valueOf(mover)});
        Snapshot snap = new Snapshot();
        snap.board = board;
        snap.bucket = bucket;
        snap.trays = g.trays.clone();
        snap.scores = g.scores.clone();
        snap.points = points;
        snap.action = action;
        snap.mover = mover;
        g.replay.add(snap);

        User moverUser = g.seats[mover] == null ? null : s.users.get(g.seats[mover]);
        if (moverUser != null) {
            moverUser.lastMoveTime = g.lastMoveTime;
            if (points > moverUser.highestMove) moverUser.highestMove = points;
        }
        boolean outOfTiles = bucket.trim().isEmpty() && tray.trim().isEmpty();
        if (outOfTiles || g.passTurnCount > 2) {
            s.finish(g);
        } else {
            g.turn = 1 - mover;
        }
        s.touch(g);

        User other = g.seats[1 - mover] == null ? null : s.users.get(g.seats[1 - mover]);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("gameFinished", tf(g.finished));
        m.put("opponentBlocked", (other != null && g.seats[mover] != null && other.ignored.contains(g.seats[mover])) ? "1" : "0");
        m.put("yourScore", String.valueOf(g.scores[mover]));
        m.put("opponentScore", String.valueOf(g.scores[1 - mover]));
        m.put("moveID", String.valueOf(g.moveID));
        return ok(m);
    }

    /** Pairs with a player waiting in the queue for the same language, or queues ("cue"). */
    private static Object randomGame(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        String language = q.p("language", "en");
        boolean bySkill = "1".equals(q.p("ranked"));
        String[] best = null;
        for (String[] e : s.randomQueue) {
            if (e[0].equals(u.hash) || !e[1].equals(language) || s.blocked(u.hash, e[0]) || !s.users.containsKey(e[0])) continue;
            if (best == null) {
                best = e;
                if (!bySkill) break;
            } else if (Math.abs(s.users.get(e[0]).rank - u.rank) < Math.abs(s.users.get(best[0]).rank - u.rank)) {
                best = e;
            }
        }
        if (best == null) {
            boolean queued = false;
            for (String[] e : s.randomQueue) queued |= e[0].equals(u.hash) && e[1].equals(language);
            if (!queued) s.randomQueue.add(new String[]{u.hash, language, bySkill ? "1" : "0"});
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("cue", "1");
            return m;
        }
        s.randomQueue.remove(best);
        s.randomQueue.removeIf(e -> e[0].equals(u.hash) && e[1].equals(language));
        User other = s.users.get(best[0]);
        Game g = s.newGame(u.hash, other.hash, language);
        g.sender = u.hash;
        g.accepted = true;
        g.turn = 0;
        s.touch(g);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nick", other.nick);
        m.put("gameID", g.id);
        return ok(m);
    }

    /** A challenge to a player named by nick, email, invite (user hash) or any of these. */
    private static Object sendGame(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        User target;
        String missing;
        if (q.p("nick") != null) {
            target = s.byNick(q.p("nick"));
            missing = "nonick";
        } else if (q.p("email") != null) {
            target = s.byEmail(q.p("email"));
            missing = "nouser";
        } else if (q.p("invite") != null) {
            target = s.users.get(q.p("invite"));
            missing = "nouser";
        } else {
            String any = q.p("any", "");
            target = s.byNick(any);
            if (target == null) target = s.byEmail(any);
            if (target == null) target = s.users.get(any);
            missing = "nonick";
        }
        if (target == null || !target.verified || s.blocked(u.hash, target.hash)) throw new Fail(missing);
        if (target == u) throw new Fail("challengeself");
        Game g = s.newGame(u.hash, target.hash, q.p("lang", "en"));
        g.sender = u.hash;
        g.accepted = false;
        g.turn = 1;
        s.touch(g);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("gameID", g.id);
        m.put("nick", target.nick);
        return ok(m);
    }

    private static Object accept(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        Game g = st.game;
        if (!g.accepted) {
            if (st.user.hash.equals(g.sender)) throw new Fail("notAccepted");
            g.accepted = true;
            g.turn = st.seat;
            g.lastMoveTime = s.now();
            s.touch(g);
        }
        return ok();
    }

    private static Object decline(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        if (st.game.accepted) throw new Fail("accepted");
        s.touch(st.game);
        s.games.remove(st.game.id);
        return ok();
    }

    private static Object resign(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        Game g = st.game;
        if (!g.finished) {
            g.resigned[st.seat] = true;
            g.lastMoveTime = s.now();
            s.finish(g);
            s.touch(g);
        }
        return ok();
    }

    private static Object hide(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        st.game.hiddenBy.add(st.user.hash);
        st.user.version++;
        return ok();
    }

    /** A finished game is only hidden; an unfinished one (a pending challenge or an early game) is removed. */
    private static Object delete(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        Game g = st.game;
        if (g.finished) {
            g.hiddenBy.add(st.user.hash);
            st.user.version++;
        } else {
            s.touch(g);
            s.games.remove(g.id);
            if (g.challengeId != null) {
                Challenge c = s.challenges.get(g.challengeId);
                if (c != null) c.gameByUser.remove(st.user.hash);
            }
        }
        return ok();
    }

    private static Object getChat(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        List<Map<String, String>> list = new ArrayList<>();
        for (String[] c : st.game.chat) {
            Map<String, String> m = new LinkedHashMap<>();
            User from = s.users.get(c[0]);
            m.put("chat", c[1]);
            m.put("date", c[2]);
            m.put("you", tf(c[0].equals(st.user.hash)));
            m.put("nick", from == null ? "" : from.nick);
            list.add(m);
        }
        if (st.game.chatUnread.remove(st.user.hash)) st.user.version++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("c", list);
        return ok(m);
    }

    private static Object setChat(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        String text = q.p("chat", "");
        if (text.trim().isEmpty()) throw new Fail("nochat");
        String opp = st.game.seats[1 - st.seat];
        User other = opp == null ? null : s.users.get(opp);
        if (other != null && other.ignored.contains(st.user.hash)) throw new Fail("blocked");
        st.game.chat.add(new String[]{st.user.hash, text, String.valueOf(s.now())});
        if (other != null) {
            st.game.chatUnread.add(other.hash);
            other.version++;
        }
        return ok();
    }

    private static Object getChatWaiting(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("chat", tf(st.game.chatUnread.contains(st.user.hash)));
        return ok(m);
    }

    private static Object reportPlayer(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        String opp = st.game.seats[1 - st.seat];
        User other = opp == null ? null : s.users.get(opp);
        if (other != null) {
            other.reports++;
            System.out.println("[game-server-stand-in] " + st.user.nick + " reported " + other.nick + " in game " + st.game.id);
        }
        return ok();
    }

    private static Object getNote(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("note", st.game.notes.getOrDefault(st.user.hash, ""));
        return ok(m);
    }

    private static Object setNote(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        st.game.notes.put(st.user.hash, q.p("note", ""));
        return ok();
    }

    private static Object getHistory(ServerState s, Req q) throws Fail {
        Seat st = seat(s, q);
        List<Map<String, String>> list = new ArrayList<>();
        for (String[] h : st.game.history) {
            Map<String, String> m = new LinkedHashMap<>();
            int mover = Integer.parseInt(h[2]);
            m.put("word", h[0]);
            m.put("score", h[1]);
            m.put("you", tf(mover == st.seat));
            m.put("nick", mover == st.seat ? st.user.nick : s.opponentNick(st.game, st.seat));
            list.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("h", list);
        return ok(m);
    }

    /** Everyone the user has played (accepted games between two people), with the record between them. */
    private static Object prevOpponents(ServerState s, Req q) throws Fail {
        User u = s.auth(q);
        Map<String, long[]> rec = new LinkedHashMap<>(); // wins, losses, ties, games, lastPlayed, firstPlayed
        Map<String, List<Game>> finishedWith = new LinkedHashMap<>();
        for (Game g : s.games.values()) {
            int seat = g.seatOf(u.hash);
            if (seat < 0 || g.isComputer() || !g.accepted) continue;
            String opp = g.seats[1 - seat];
            if (!s.users.containsKey(opp)) continue;
            long[] r = rec.computeIfAbsent(opp, k -> new long[]{0, 0, 0, 0, 0, Long.MAX_VALUE});
            r[3]++;
            r[4] = Math.max(r[4], g.lastMoveTime);
            r[5] = Math.min(r[5], g.created);
            if (g.finished) {
                int res = ServerState.result(g, seat);
                r[res > 0 ? 0 : (res < 0 ? 1 : 2)]++;
                finishedWith.computeIfAbsent(opp, k -> new ArrayList<>()).add(g);
            }
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, long[]> e : rec.entrySet()) {
            User o = s.users.get(e.getKey());
            long[] r = e.getValue();
            Map<String, String> m = new LinkedHashMap<>();
            m.put("nick", o.nick);
            m.put("image", s.image(o));
            m.put("rank", String.valueOf(o.rank));
            m.put("wins", String.valueOf(r[0]));
            m.put("losses", String.valueOf(r[1]));
            m.put("ties", String.valueOf(r[2]));
            m.put("numGames", String.valueOf(r[3]));
            m.put("streak", String.valueOf(streak(finishedWith.get(e.getKey()), u.hash)));
            m.put("lastPlayed", String.valueOf(r[4]));
            m.put("firstPlayed", String.valueOf(r[5]));
            m.put("favorite", u.favorites.contains(o.hash) ? "1" : "0");
            m.put("hidden", u.hiddenOpponents.contains(o.hash) ? "1" : "0");
            list.add(m);
        }
        list.sort((a, b) -> Long.compare(Long.parseLong(b.get("lastPlayed")), Long.parseLong(a.get("lastPlayed"))));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("o", list);
        return ok(m);
    }

    /** Consecutive results from the latest finished game: +n wins in a row, -n losses in a row. */
    private static int streak(List<Game> finished, String userHash) {
        if (finished == null) return 0;
        finished.sort((a, b) -> Long.compare(b.lastMoveTime, a.lastMoveTime));
        int streak = 0;
        for (Game g : finished) {
            int res = ServerState.result(g, g.seatOf(userHash));
            if (res == 0 || (streak > 0 && res < 0) || (streak < 0 && res > 0)) break;
            streak += res;
        }
        return streak;
    }

    private static Object opponentFlag(ServerState s, Req q, String what) throws Fail {
        User u = s.auth(q);
        User o = s.byNick(q.p("opponent", ""));
        if (o == null) throw new Fail("nonick");
        if (what.equals("fav")) {
            if ("1".equals(q.p("fav"))) u.favorites.add(o.hash); else u.favorites.remove(o.hash);
        } else if (what.equals("hide")) {
            u.hiddenOpponents.add(o.hash);
        } else {
            u.hiddenOpponents.remove(o.hash);
        }
        return ok();
    }

    /** Suggested opponents: other players closest in rank who don't hide from suggestions. */
    private static Object opponentsForRank(ServerState s, Req q) {
        User u = s.authOrNull(q);
        int myRank = u == null ? 1500 : u.rank;
        List<User> candidates = new ArrayList<>();
        for (User o : s.users.values()) {
            if (o == u || !o.verified || o.suggestedOptOut) continue;
            if (u != null && s.blocked(u.hash, o.hash)) continue;
            candidates.add(o);
        }
        candidates.sort((a, b) -> Integer.compare(Math.abs(a.rank - myRank), Math.abs(b.rank - myRank)));
        List<Map<String, String>> list = new ArrayList<>();
        long today = s.today();
        for (int i = 0; i < candidates.size() && i < 20; i++) {
            User o = candidates.get(i);
            Map<String, String> m = new LinkedHashMap<>();
            m.put("nick", o.nick);
            m.put("rank", String.valueOf(o.rank));
            m.put("image", s.image(o));
            m.put("playedToday", (o.lastMoveTime > 0 && Math.floorDiv(o.lastMoveTime, ServerState.DAY) == today) ? "1" : "0");
            m.put("languages", String.join(",", o.languages.isEmpty() ? List.of(o.language) : o.languages));
            list.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user", list);
        return ok(m);
    }
}
