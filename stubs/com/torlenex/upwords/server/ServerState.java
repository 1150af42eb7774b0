/*
 * Part of the stand-in for the game's own REST server, written from the app's requests: the
 * in-memory store (users, online games, computer challenges, token balances) and the helpers the
 * routes share (authentication, the per-user view of a game, tile dealing, ranks).
 */
package com.torlenex.upwords.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

final class ServerState {

    static final long DAY = 86400L;

    // The letter sets of the app's TileBucket ("es" uses its es_letters_v2, every other language the default set).
    static final String LETTERS = "J Qu V X Z K K W W Y Y B B B F F F G G G H H H P P P C C C C D D D D D L L L L L M M M M M N N N N N R R R R R T T T T T U U U U U S S S S S S A A A A A A A I I I I I I I O O O O O O O E E E E E E E E";
    static final String ES_LETTERS = "A A A A A A A A A B B B B B C C C C C Ch D D D D E E E E E E E E F F F F G G G H H I I I I I I I I J J L L L Ll M M M N N N Ñ O O O O O O O O O P P P Qu R R R Rr S S S S T T T T U U U U U U U V V V X Y Z";
    static final String VOWELS = "A E I O U";

    String baseUrl;
    long clockOffset;
    final SecureRandom random = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<>();          // by userHash
    final Map<String, Game> games = new LinkedHashMap<>();          // by gameID
    final List<String[]> randomQueue = new ArrayList<>();          // {userHash, language, ranked}
    final Map<String, Challenge> challenges = new LinkedHashMap<>(); // by challenge id
    final Map<String, String[]> provisionalGoogle = new HashMap<>(); // token -> {email, name, picture}
    final Map<String, String[]> redeemCodes = new HashMap<>();     // MD5 of code -> {type, value}
    final Map<String, Integer> balances = new HashMap<>();          // RevenueCat app user id -> TKN
    final Map<String, Set<String>> usedIdempotencyKeys = new HashMap<>();
    final Map<String, Map<String, Integer>> anonEvents = new LinkedHashMap<>(); // anon guid -> event counts
    final List<String[]> news = new ArrayList<>();
    final Map<String, String> mailedCodes = new HashMap<>();
    final Map<String, String> mailedPasswords = new HashMap<>();
    final List<Bot> bots = new ArrayList<>();

    ServerState() {
        // The computer opponents the server serves (the app keeps the same roster as its offline fallback).
        bots.add(new Bot("Ash", 1068, "https://www.gravatar.com/avatar/c3ba649a6f5c8d5ddba611f3e3ab7675?s=150&default=404", "Novice", "0.55", 3));
        bots.add(new Bot("Eve", 1105, "https://www.gravatar.com/avatar/2098436d37d0a8bcecc1a499e5769408?s=150&default=404", "Novice", "0.75", 3));
        bots.add(new Bot("D.A.R.Y.L.", 1205, "https://www.gravatar.com/avatar/4edcf5482180445a1f7340bb3ca5ed1b?s=150&default=404", "Skilled", "0.8", 5));
        bots.add(new Bot("Ava", 1313, "https://www.gravatar.com/avatar/419d4865ec80b1296fc5c6cbd96f5abb?s=150&default=404", "Skilled", "0.83", 5));
        bots.add(new Bot("Elliot", 1233, "https://www.gravatar.com/avatar/ef121b8d1ab35a24e8f4ac472d47a04e?s=150&default=404", "Expert", "0.87", 8));
        bots.add(new Bot("Hal", 2180, "https://www.gravatar.com/avatar/6f19233e15c6447a804afb037af89647?s=150&default=404", "Word Lord", "1.0", 12));
    }

    // ---------------------------------------------------------------------------------------------
    // model

    static final class User {
        String hash;
        String email;
        String nick;
        String accessToken;
        String passwordHash;
        String loginType = "email";
        boolean verified;
        String code;
        int codeAttempts;
        int avatarIndex;
        byte[] photo;
        long created;
        long lastMoveTime;
        int rank = 1500;
        int lastRank = 1500;
        int highestScore;
        int highestMove;
        boolean leaderboardOptOut;
        boolean suggestedOptOut;
        final Set<String> ignored = new LinkedHashSet<>();     // user hashes this user blocked
        final Set<String> favorites = new HashSet<>();         // opponent user hashes
        final Set<String> hiddenOpponents = new HashSet<>();
        int streakCount;
        long streakDay = -1;
        int streakPending;
        boolean streakReset;
        int reports;
        int version;
        String language = "en";
        List<String> languages = new ArrayList<>();
        String device = "";
        String os = "";
        String appVersion = "";
        String paid = "0";
        String deviceToken;
    }

    static final class Game {
        String id;
        final String[] seats = new String[2];   // user hashes; a null seat is the computer
        String computer;                        // computer opponent's nick in a computer challenge
        String challengeId;
        String sender;
        boolean accepted;
        String language = "en";
        int moveID = 1;
        int turn;
        int passTurnCount;
        int lastPointsRecieved;
        String board = "";
        String bucket = "";
        final String[] trays = {"", ""};
        final int[] scores = new int[2];
        final boolean[] resigned = new boolean[2];
        final boolean[] rankUsed = new boolean[2];
        final boolean[] bestPlayUsed = new boolean[2];
        boolean finished;
        boolean sevenTileBonus;
        String lastPlayerAction = "";
        String lastWordsPlayed = "";
        String lastPreDrawTray = "";
        String lastMoveBoardString = "";
        long created;
        long lastMoveTime;
        final Set<String> hiddenBy = new HashSet<>();
        final List<String[]> chat = new ArrayList<>();      // {userHash, text, time}
        final Set<String> chatUnread = new HashSet<>();     // user hashes with unread messages
        final Map<String, String> notes = new HashMap<>();
        final List<Snapshot> replay = new ArrayList<>();
        final List<String[]> history = new ArrayList<>();   // {word, score, moverSeat}

        boolean isComputer() {
            return computer != null;
        }

        int seatOf(String userHash) {
            if (userHash == null) return -1;
            if (userHash.equals(seats[0])) return 0;
            if (userHash.equals(seats[1])) return 1;
            return -1;
        }
    }

    static final class Snapshot {
        String board;
        String bucket;
        String[] trays;
        int[] scores;
        int points;
        String action;
        int mover;   // -1 for the deal
    }

    static final class Challenge {
        String id;
        long day;
        Bot bot;
        long endDate;
        int cost = 1;
        int winnersCircle = 3;
        final Map<String, String> gameByUser = new LinkedHashMap<>(); // user hash -> game id
        final Set<String> claimed = new HashSet<>();                  // user hashes
    }

    static final class Bot {
        final String nick;
        final int rank;
        final String image;
        final String skillName;
        final String skillLevel;
        final int reward;

        Bot(String nick, int rank, String image, String skillName, String skillLevel, int reward) {
            this.nick = nick;
            this.rank = rank;
            this.image = image;
            this.skillName = skillName;
            this.skillLevel = skillLevel;
            this.reward = reward;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // time

    long now() {
        return System.currentTimeMillis() / 1000L + clockOffset;
    }

    long today() {
        return Math.floorDiv(now(), DAY);
    }

    static String dateTime(long secs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(secs * 1000L));
    }

    // ---------------------------------------------------------------------------------------------
    // users

    User byEmail(String email) {
        if (email == null) return null;
        String e = email.trim().toLowerCase();
        for (User u : users.values()) {
            if (e.equals(u.email)) return u;
        }
        return null;
    }

    User byNick(String nick) {
        if (nick == null) return null;
        String n = nick.trim();
        for (User u : users.values()) {
            if (u.nick != null && u.nick.equalsIgnoreCase(n)) return u;
        }
        return null;
    }

    /** The signed-in user of a request: userKey (the email) plus the access token or password hash. */
    User auth(GameServerStandIn.Req r) throws GameServerStandIn.Fail {
        User u = authOrNull(r);
        if (u == null) throw new GameServerStandIn.Fail(authError(r));
        return u;
    }

    User authOrNull(GameServerStandIn.Req r) {
        String key = r.p("userKey");
        if (key == null || key.isEmpty() || key.equals("null")) return null;
        User u = byEmail(key);
        if (u == null || !u.verified) return null;
        String token = r.p("accessToken");
        if (token != null && !token.isEmpty() && token.equals(u.accessToken)) return u;
        String pass = r.p("password");
        if (pass != null && u.passwordHash != null && pass.equalsIgnoreCase(u.passwordHash)) return u;
        return null;
    }

    private String authError(GameServerStandIn.Req r) {
        String key = r.p("userKey");
        User u = (key == null || key.equals("null")) ? null : byEmail(key);
        return (u == null || !u.verified) ? "badkey" : "badpass";
    }

    User newUser(String email, String nick) {
        User u = new User();
        u.hash = randomHex(16);
        u.email = email.trim().toLowerCase();
        u.nick = nick;
        u.created = now();
        users.put(u.hash, u);
        return u;
    }

    /** Issues a fresh 4-digit code and "mails" it (prints it). */
    String mailCode(User u) {
        u.code = String.format("%04d", random.nextInt(10000));
        u.codeAttempts = 0;
        mailedCodes.put(u.email, u.code);
        System.out.println("[game-server-stand-in] verification code for " + u.email + ": " + u.code);
        return u.code;
    }

    /** Image reference as the app resolves it (RestMonkey.fetchImageURL / ProfileFragment's robot keys). */
    String image(User u) {
        if (u.avatarIndex > 0) return u.avatarIndex + "_" + md5Lower(u.email);
        if (u.photo != null) return photoUrl(u);
        return md5Lower(u.email);
    }

    String photoUrl(User u) {
        return u.photo == null ? "" : baseUrl + "/profileImage/" + u.hash + ".jpg";
    }

    byte[] photoFor(String file) {
        String hash = file.endsWith(".jpg") ? file.substring(0, file.length() - 4) : file;
        User u = users.get(hash);
        return u == null ? null : u.photo;
    }

    boolean blocked(String a, String b) {
        User ua = users.get(a);
        User ub = users.get(b);
        return (ua != null && ua.ignored.contains(b)) || (ub != null && ub.ignored.contains(a));
    }

    void touch(Game g) {
        for (String h : g.seats) {
            User u = h == null ? null : users.get(h);
            if (u != null) u.version++;
        }
    }

    String gamesGUID(User u) {
        return u.hash.substring(0, 8) + "-" + u.version;
    }

    // ---------------------------------------------------------------------------------------------
    // games

    Game newGame(String seat0, String seat1, String language) {
        Game g = new Game();
        g.id = UUID.randomUUID().toString().toUpperCase();
        g.seats[0] = seat0;
        g.seats[1] = seat1;
        g.language = (language == null || language.isEmpty()) ? "en" : language;
        g.created = now();
        g.lastMoveTime = g.created;
        deal(g);
        games.put(g.id, g);
        return g;
    }

    /** Shuffles the language's letter set (first two racks each get a vowel) and deals 7 tiles per seat. */
    private void deal(Game g) {
        List<String> letters = new ArrayList<>(List.of((g.language.equalsIgnoreCase("es") ? ES_LETTERS : LETTERS).split(" ")));
        while (true) {
            Collections.shuffle(letters, random);
            boolean a = false;
            boolean b = false;
            for (int i = 0; i < 7; i++) a |= VOWELS.contains(letters.get(i)) && letters.get(i).length() == 1;
            for (int i = 7; i < 14; i++) b |= VOWELS.contains(letters.get(i)) && letters.get(i).length() == 1;
            if (a && b) break;
        }
        g.trays[0] = String.join(" ", letters.subList(0, 7));
        g.trays[1] = String.join(" ", letters.subList(7, 14));
        g.bucket = String.join(" ", letters.subList(14, letters.size()));
        Snapshot s = new Snapshot();
        s.board = "";
        s.bucket = g.bucket;
        s.trays = g.trays.clone();
        s.scores = g.scores.clone();
        s.points = 0;
        s.action = "";
        s.mover = -1;
        g.replay.add(s);
    }

    String opponentNick(Game g, int seat) {
        if (g.seats[1 - seat] == null) return g.computer;
        User o = users.get(g.seats[1 - seat]);
        return o == null ? "" : o.nick;
    }

    static int tilesPlayed(String board) {
        String b = board == null ? "" : board.trim();
        if (b.isEmpty()) return 0;
        return b.split("\\s+").length;
    }

    static String tf(boolean b) {
        return b ? "True" : "False";
    }

    /** 1 = seat won, 0 = tie, -1 = seat lost (only meaningful once finished). */
    static int result(Game g, int seat) {
        if (g.resigned[seat] && !g.resigned[1 - seat]) return -1;
        if (g.resigned[1 - seat] && !g.resigned[seat]) return 1;
        return Integer.compare(g.scores[seat], g.scores[1 - seat]);
    }

    /** The games-list entry of g for the user in seat (keys read by RestMonkey.getGames and GameAdapter). */
    Map<String, String> listView(Game g, int seat) {
        Map<String, String> m = new LinkedHashMap<>();
        String me = g.seats[seat];
        User opp = g.seats[1 - seat] == null ? null : users.get(g.seats[1 - seat]);
        Bot bot = g.isComputer() ? botNamed(g.computer) : null;
        m.put("gameID", g.id);
        m.put("online", "1");
        m.put("nick", opponentNick(g, seat));
        m.put("image", opp != null ? image(opp) : (bot != null ? bot.image : ""));
        m.put("rank", String.valueOf(opp != null ? opp.rank : (bot != null ? bot.rank : 1500)));
        m.put("highestScore", String.valueOf(opp != null ? opp.highestScore : 0));
        m.put("highestMove", String.valueOf(opp != null ? opp.highestMove : 0));
        m.put("language", g.language);
        m.put("botMatch", "False");
        m.put("computerChallenge", tf(g.isComputer()));
        if (g.isComputer()) {
            Challenge c = challenges.get(g.challengeId);
            m.put("computerChallengeEndDate", String.valueOf(c == null ? g.created : c.endDate));
            m.put("challengeID", g.challengeId);
        }
        m.put("date", String.valueOf(g.lastMoveTime));
        m.put("moveID", String.valueOf(g.moveID));
        m.put("tilesPlayed", String.valueOf(tilesPlayed(g.board)));
        m.put("chat", tf(g.chatUnread.contains(me)));
        m.put("gameFinished", tf(g.finished));
        m.put("recipientAccepted", tf(g.accepted));
        m.put("sender", tf(me != null && me.equals(g.sender)));
        m.put("yourTurn", tf(g.accepted && !g.finished && g.turn == seat));
        m.put("score0", String.valueOf(g.scores[seat]));
        m.put("score1", String.valueOf(g.scores[1 - seat]));
        m.put("youResigned", tf(g.resigned[seat]));
        m.put("theyResigned", tf(g.resigned[1 - seat]));
        m.put("rankedMatch", tf(!g.isComputer()));
        return m;
    }

    /**
     * The full game for the user in seat (RestMonkey.getGame: every value a string, plus "replay").
     * It carries Game.importDataMap's keys (tileBoard, numPlayers, player0_* for this user,
     * player1_* for the opponent, ...) next to the games-list keys. Both racks are sent: the app
     * plays a computer opponent's moves itself and checks the end of the game against both racks.
     */
    Map<String, Object> gameView(Game g, int seat) {
        Map<String, Object> m = new LinkedHashMap<>(listView(g, seat));
        User opp = g.seats[1 - seat] == null ? null : users.get(g.seats[1 - seat]);
        User me = users.get(g.seats[seat]);
        Bot bot = g.isComputer() ? botNamed(g.computer) : null;
        m.put("board", g.board);
        m.put("tileBoard", g.board);
        m.put("bucket", g.bucket);
        m.put("tileBucket", g.bucket);
        m.put("tray", g.trays[seat]);
        m.put("yourTray", g.trays[seat]);
        m.put("theirTray", g.trays[1 - seat]);
        if (bot != null) m.put("opponentSkill", bot.skillName);
        for (int i = 0; i < 2; i++) {
            int st = i == 0 ? seat : 1 - seat;
            boolean computer = g.seats[st] == null;
            m.put("player" + i + "_name", i == 0 ? (me == null ? "" : me.nick) : opponentNick(g, seat));
            m.put("player" + i + "_tileTray", g.trays[st]);
            m.put("player" + i + "_score", String.valueOf(g.scores[st]));
            m.put("player" + i + "_computerPlayer", tf(computer));
            m.put("player" + i + "_computerLevel", "2");
            if (computer && bot != null) m.put("player" + i + "_computerSkill", bot.skillLevel);
            m.put("player" + i + "_resigned", tf(g.resigned[st]));
        }
        m.put("score", String.valueOf(g.scores[seat]));
        m.put("yourScore", String.valueOf(g.scores[seat]));
        m.put("theirScore", String.valueOf(g.scores[1 - seat]));
        m.put("opponentScore", String.valueOf(g.scores[1 - seat]));
        m.put("currentPlayer", g.turn == seat ? "0" : "1");
        m.put("numPlayers", "2");
        m.put("lastPlayerAction", g.lastPlayerAction);
        m.put("lastAction", g.lastPlayerAction);
        m.put("lastWordsPlayed", g.lastWordsPlayed.replaceAll(":-?\\d+", "").trim());
        m.put("lastWordsPlayedExtra", g.lastWordsPlayed);
        StringBuilder history = new StringBuilder();
        for (String[] h : g.history) {
            history.append('!').append(h[0]).append(':').append(h[1]).append(':').append(tf(Integer.parseInt(h[2]) == seat));
        }
        m.put("gameHistory", history.toString());
        m.put("lastPointsRecieved", String.valueOf(g.lastPointsRecieved));
        m.put("passTurnCount", String.valueOf(g.passTurnCount));
        m.put("sevenTileBonus", tf(g.sevenTileBonus));
        m.put("lastPreDrawTray", g.lastPreDrawTray);
        m.put("lastMoveBoardString", g.lastMoveBoardString);
        m.put("rankUsed", tf(g.rankUsed[seat]));
        m.put("bestPlayUsed", tf(g.bestPlayUsed[seat]));
        m.put("lastBestPlayRevealed", tf(g.bestPlayUsed[seat]));
        m.put("hintUsed", "False");
        m.put("rewindUsed", "False");
        m.put("opponentBlocked", (opp != null && opp.ignored.contains(g.seats[seat])) ? "1" : "0");
        if (g.finished) {
            List<Map<String, String>> replay = new ArrayList<>();
            for (Snapshot s : g.replay) {
                Map<String, String> r = new LinkedHashMap<>();
                r.put("board", s.board);
                r.put("bucket", s.bucket);
                r.put("yourTray", s.trays[seat]);
                r.put("theirTray", s.trays[1 - seat]);
                r.put("yourScore", String.valueOf(s.scores[seat]));
                r.put("theirScore", String.valueOf(s.scores[1 - seat]));
                r.put("lastPointsRecieved", String.valueOf(s.points));
                r.put("lastAction", s.action);
                // who made this move ("True": you); the deal names who moves first
                r.put("yourTurn", tf(s.mover == -1 ? firstMover(g) == seat : s.mover == seat));
                replay.add(r);
            }
            m.put("replay", replay);
        }
        return m;
    }

    private static int firstMover(Game g) {
        for (String[] h : g.history) return Integer.parseInt(h[2]);
        return g.turn;
    }

    Bot botNamed(String nick) {
        for (Bot b : bots) {
            if (b.nick.equals(nick)) return b;
        }
        return null;
    }

    /** Records the end of a game: best scores, and Elo ranks for games between two people. */
    void finish(Game g) {
        g.finished = true;
        for (int s = 0; s < 2; s++) {
            User u = g.seats[s] == null ? null : users.get(g.seats[s]);
            if (u != null && g.scores[s] > u.highestScore) u.highestScore = g.scores[s];
        }
        if (!g.isComputer()) {
            User a = users.get(g.seats[0]);
            User b = users.get(g.seats[1]);
            if (a != null && b != null) {
                double ea = 1.0 / (1.0 + Math.pow(10, (b.rank - a.rank) / 400.0));
                int r = result(g, 0);
                double sa = r > 0 ? 1.0 : (r == 0 ? 0.5 : 0.0);
                int delta = (int) Math.round(32 * (sa - ea));
                a.lastRank = a.rank;
                b.lastRank = b.rank;
                a.rank += delta;
                b.rank -= delta;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // computer challenges: three a day, each against one of the roster's computer opponents

    List<Challenge> todaysChallenges() {
        long d = today();
        List<Challenge> list = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            int botIndex = (int) ((d + 2L * k) % bots.size());
            String id = "ch-" + d + "-" + botIndex;
            Challenge c = challenges.get(id);
            if (c == null) {
                c = new Challenge();
                c.id = id;
                c.day = d;
                c.bot = bots.get(botIndex);
                c.endDate = (d + 1) * DAY;
                challenges.put(id, c);
            }
            list.add(c);
        }
        return list;
    }

    boolean expired(Challenge c) {
        return now() >= c.endDate;
    }

    /** Finished games that beat the computer, best score first. */
    List<Game> winners(Challenge c) {
        List<Game> w = new ArrayList<>();
        for (String gid : c.gameByUser.values()) {
            Game g = games.get(gid);
            if (g != null && g.finished && result(g, 0) > 0) w.add(g);
        }
        w.sort((x, y) -> Integer.compare(y.scores[0], x.scores[0]));
        return w;
    }

    /** Tokens a user won in a challenge (0 unless in the winners' circle). */
    int rewardFor(Challenge c, String userHash) {
        List<Game> w = winners(c);
        for (int i = 0; i < w.size() && i < c.winnersCircle; i++) {
            if (userHash.equals(w.get(i).seats[0])) return c.bot.reward;
        }
        return 0;
    }

    /** Tokens a user earned in challenges that have ended. */
    int tokensWon(String userHash) {
        int total = 0;
        for (Challenge c : challenges.values()) {
            if (expired(c)) total += rewardFor(c, userHash);
        }
        return total;
    }

    // ---------------------------------------------------------------------------------------------
    // hashing

    static String md5Lower(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Upper(String s) {
        return md5Lower(s).toUpperCase();
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
