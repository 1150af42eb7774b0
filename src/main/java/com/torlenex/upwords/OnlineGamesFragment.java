/*
 * Shows the player's games as one scrolling list: a stats header, a create-game row, then sections
 * for online challenges and turns, offline pass & play games and finished games. refreshGames
 * loads local games, draws the list at once with the online lists it already holds, then fetches
 * the online lists through rm.getGames, stores them in fields and redraws. A Timer calls
 * pollForGameUpdateIfOlderThen every pollingRate seconds. A successful poll stamps lastUpdate, may
 * ask gm to refresh, and may restart the timer at a rate the server sends. buildListView refills
 * the shared games list that the adapter shows and checks each online row against the game loaded
 * on the board. The timer starts in onCreateView and is cancelled in onDestroyView.
 */
package com.torlenex.upwords;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class OnlineGamesFragment extends MyFragment {

    /**
     * Marks that no row is selected; it is handed to the adapter when the adapter is created.
     */
    private static final int UNSELECTED = -1;

    private RestMonkey rm;
    private GlobalMonkey gm;

    /**
     * Holds at most one live schedule: startPollingTimer cancels the previous Timer before making
     * a new one, and onDestroyView cancels it and sets it to null.
     */
    public Timer timer;

    /**
     * Time of the last successful poll or games fetch; while it is null, the next poll check
     * always goes ahead.
     */
    public DateTime lastUpdate = null;

    public RecyclerView gamesList = null;

    /**
     * Token from the latest getGames reply, sent back on later polls and fetches; it stays empty
     * until the first reply.
     */
    public String gamesGUID = "";
    public String yourRank = "";
    public String yourLastRank = "";
    public String yourHighestScore = "";
    public String yourHighestMove = "";
    public String yourProfileImage = "";

    /**
     * The server can change this through pollingComplete; a value of zero or less stops the timer.
     */
    public int pollingRate = 20; // Seconds

    public int selectedItem = UNSELECTED;
    /**
     * Rows the adapter draws; buildListView clears and refills this same list object, so the
     * adapter's reference stays current.
     */
    public ArrayList<HashMap<String, String>> games = new ArrayList<>();
    /**
     * The your-turn games, in the order they are displayed, rebuilt on each buildListView.
     */
    public ArrayList<HashMap<String, String>> nextGames = new ArrayList<>();

    /**
     * Online section lists from the last getGames reply; they are null until a reply arrives, and
     * a null list leaves its section out.
     */
    public ArrayList youChallenged = null;
    public ArrayList theyChallenged = null;
    public ArrayList upwordsChallenge = null;
    public ArrayList yourTurn = null;
    public ArrayList theirTurn = null;
    public ArrayList finished = null;

    /**
     * Local games split on their gameFinished flag, reset on every refreshGames.
     */
    public ArrayList passPlayGames = null;
    public ArrayList passPlayFinishedGames = null;

    public OnlineGamesFragment() {
        super();

        rm = RestMonkey.getSingleton();
        gm = GlobalMonkey.getSingleton();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.online_games_fragment2, container, false);
        gamesList = (RecyclerView) view.findViewById(R.id.gamesList);
        gamesList.setLayoutManager(new LinearLayoutManager(gm.activity));
        // The adapter gets the games list itself, so later refills show once notifyDataSetChanged
        // is called.
        gamesList.setAdapter(new GameAdapter(
            gamesList,
            null,
            games,
            selectedItem
        ));

        ImageView iv = view.findViewById(R.id.backbutton);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gm.activity.goBack(view);
            }
        });

        Button b = view.findViewById(R.id.StatsButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stats open only for a locally confirmed account with a live activity; otherwise
                // an account error is shown on the left.
                if (rm.isLocallyConfirmed() && gm.activity != null) {
                    StatsFragment fragment = new StatsFragment();
                    fragment.profileURL = yourProfileImage;
                    gm.activity.pushFragment(fragment, true, "StatsFragment");
                } else {
                    gm.showOnlineAccountError("left");
                }
            }
        });

        // The timer starts first, then an immediate poll runs unless data is less than 30 seconds
        // old.
        startPollingTimer();
        pollForGameUpdateIfOlderThen(30);

        gm.refreshGames();

        return(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // First launch?
        if (games.size() == 0) {
            buildListView(null, null, null, null, null, null, null);
        }
    }

    @Override
    protected void fragmentIsVisible() {
        super.fragmentIsVisible();

        // Returning to this screen polls only when the data is more than 30 seconds old.
        pollForGameUpdateIfOlderThen(30);
        gm.getUnclaimedChallengeTokens();
        gm.processInvites();
    }

    public void firstLaunch(boolean forceWelcome) {
        // The preference defaults to true, so a missing key counts as a first launch.
        boolean firstLaunch = gm.upwordsPrefs.getBoolean("firstOnlineLaunch", true);

        // A confirmed account is never treated as a first launch
        if (rm.isLocallyConfirmed()) {
            gm.upwordsPrefsEditor.putBoolean("firstOnlineLaunch", false);
            gm.upwordsPrefsEditor.apply();
            firstLaunch = false;
        }

        // forceWelcome shows the welcome screen even for a confirmed account; either way the flag
        // is cleared so it is not shown again automatically.
        if (firstLaunch || forceWelcome) {
            // Display welcome screen instead
            gm.displayWelcomeFragment(false);

            gm.upwordsPrefsEditor.putBoolean("firstOnlineLaunch", false);
            gm.upwordsPrefsEditor.apply();
        }
    }

    public void startPollingTimer() {
        if (timer != null) {
            timer.cancel();
        }

        // With a rate of zero or less, the old timer stays cancelled and no new one is scheduled.
        if (pollingRate <= 0) {
            return;
        }

        timer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                pollForGameUpdateIfOlderThen(pollingRate);
            }
        };

        // Delay and period are in milliseconds; at the default 20 the first run comes after 20000
        // ms, then one every 20000 ms, on the Timer's own background thread.
        timer.scheduleAtFixedRate(timerTask, pollingRate * 1000, pollingRate * 1000);
    }

    public void pollForGameUpdateIfOlderThen(int seconds) {
        // Example: with seconds = 30 and the last update 10 s ago, secondsAgo (30 s ago) is before
        // lastUpdate, so it returns; with the last update 40 s ago it polls.
        DateTime secondsAgo = new DateTime().minusSeconds(seconds);

        if (lastUpdate != null && secondsAgo.isBefore(lastUpdate)) {
            return;
        }

        pollForGameUpdate();
    }

    public void pollForGameUpdate() {
        // Sends the current gamesGUID so the reply can report whether anything changed since the
        // last fetch.
        rm.pollGamesUpdateWithGUID(gamesGUID, new RestMonkeyListener() {
            @Override
            public void pollingComplete(boolean success, boolean newGames, int newPollingRate) {
                // A failed poll falls back to a full refresh and leaves lastUpdate alone, so the
                // next tick polls again.
                if (!success) {
                    gm.refreshGames();
                } else {
                    lastUpdate = new DateTime();

                    if (newGames) {
                        gm.refreshGames();
                    }

                    // A changed rate reschedules the timer; a new rate of 0 stops polling.
                    if (newPollingRate != pollingRate) {
                        pollingRate = newPollingRate;

                        startPollingTimer();
                    }
                }
            }

            @Override
            public void foundError(String errorMsg) {

            }
        });
    }

    /**
     * Trims from the end until the size equals limit, deleting each removed row's local game
     * first. Example: 13 rows with limit 10 loops for i = 10, 11 and 12, and each pass removes the
     * current last row. A limit at or above the size does nothing.
     */
    public void shrinkTo(ArrayList<HashMap<String, String>> dataObj, int limit) {
        int length = dataObj.size();
        if (limit < length) {
            for (int i = limit; i < length; i++) {
                gm.deleteLocalGame(
                    dataObj.get(dataObj.size() - 1).get("gameID")
                );
                dataObj.remove(dataObj.size() - 1);
            }
        }
    }

    public void refreshGames() {
        gm.requestNotificationPermissions();

        rm.updateDeviceID(false);

        if (! gm.sentUserInfo) {
            rm.updateUserInfo2();
        }

        // Pass & Play games ...
        ArrayList<HashMap<String, String>> arr1 = new ArrayList<>();
        ArrayList<HashMap<String, String>> arr2 = new ArrayList<>();
        for (HashMap<String, String> obj: gm.getLocalGames()) {
            // The localGameCell tag lets buildListView and gameCellClick tell offline games from
            // online gameCell rows.
            obj.put("cellType", "localGameCell");

            // Any value other than "false" (case ignored) counts as finished.
            if (obj.get("gameFinished").equalsIgnoreCase("false")) {
                arr1.add(obj);
            } else {
                arr2.add(obj);
            }
        }
        passPlayGames = arr1;
        passPlayFinishedGames = arr2;

        // arr2 is the same object as passPlayFinishedGames, so trimming to 10 also trims the field
        // and deletes the removed games from local storage.
        shrinkTo(arr2, 10);

        // Local games appear right away, alongside the online lists from the previous fetch,
        // before the network answers.
        buildListView(youChallenged, theyChallenged, upwordsChallenge, yourTurn, theirTurn, passPlayFinishedGames, passPlayGames);

        rm.getGames(gamesGUID, new RestMonkeyListener() {
            @Override
            public void getGamesComplete(ArrayList youChallenged2, ArrayList theyChallenged2, ArrayList upwordsChallenge2, ArrayList yourTurn2, ArrayList theirTurn, ArrayList finished2, String gamesGUID2, String yourRank2, String yourLastRank2, String yourHighestScore2, String yourHighestMove2, String yourProfileImage2) {
                // Merge local games into the list results
                if (finished2 != null) {
                    // Offline finished games are appended after the online ones; when the server
                    // sends no finished list, the pass & play list object is used as-is.
                    finished2.addAll(passPlayFinishedGames);
                } else {
                    finished2 = passPlayFinishedGames;
                }

                gamesGUID = gamesGUID2;
                yourRank = yourRank2;
                yourLastRank = yourLastRank2;
                yourHighestScore = yourHighestScore2;
                yourHighestMove = yourHighestMove2;
                yourProfileImage = yourProfileImage2;

                youChallenged = youChallenged2;
                theyChallenged = theyChallenged2;
                upwordsChallenge = upwordsChallenge2;
                // The callback parameter theirTurn hides the field, so the fields are reached
                // through the outer instance.
                OnlineGamesFragment.this.yourTurn = yourTurn2;
                OnlineGamesFragment.this.theirTurn = theirTurn;
                OnlineGamesFragment.this.finished = finished2;

                buildListView(youChallenged, theyChallenged, upwordsChallenge, OnlineGamesFragment.this.yourTurn, OnlineGamesFragment.this.theirTurn, OnlineGamesFragment.this.finished, passPlayGames);

                // Stamping the time here lets timer ticks within the polling window skip their
                // poll.
                lastUpdate = new DateTime();

                if (gm.activity.gameBoard != null) {
                    gm.activity.gameBoard.updateGameUI();
                }
            }

            @Override
            public void foundError(String errorMsg) {
                // A null error message is dropped without any banner.
                if (errorMsg != null) {
                    rm.displayError(errorMsg, "left");
                }
            }
        });
    }

    /**
     * Redraws from the stored lists without any network call.
     */
    public void rebuildListView() {
        buildListView(youChallenged, theyChallenged, upwordsChallenge, yourTurn, theirTurn, finished, passPlayGames);
    }

    public void buildListView(
        ArrayList youChallenged,
        ArrayList theyChallenged,
        ArrayList upwordsChallenge,
        ArrayList yourTurn,
        ArrayList theirTurn,
        ArrayList finished,
        ArrayList passPlayGames
    ) {
        // Both lists are cleared and refilled in place rather than replaced.
        nextGames.clear();
        games.clear();

        HashMap obj;

        obj = new HashMap();
        obj.put("cellType", "blankCell");
        games.add(obj);

        obj = new HashMap();
        obj.put("cellType", "welcomeCell");
        obj.put("yourRank", yourRank);
        obj.put("yourLastRank", yourLastRank);
        obj.put("yourHighestMove", yourHighestMove);
        obj.put("yourHighestScore", yourHighestScore);
        obj.put("yourProfileImage", yourProfileImage);
        games.add(obj);

        obj = new HashMap();
        obj.put("cellType", "blankCell");
        games.add(obj);

        // Spacer cell, also appended at the end of the list
        HashMap spacer = obj;

        obj = new HashMap();
        obj.put("cellType", "createGameCell");
        games.add(obj);

        // The reverseGameOrder preference reverses the games inside each section; the order of the
        // sections stays the same.
        boolean reverseOrder = gm.upwordsPrefs.getBoolean("reverseGameOrder", false);

        // Online sections appear only for a confirmed account; the offline and completed sections
        // appear either way.
        if (rm.isLocallyConfirmed()) {
            if (youChallenged != null && youChallenged.size() > 0) {
                obj = new HashMap();
                obj.put("cellType", "labelCell");
                obj.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.you_challenged));
                games.add(obj);

                // Reversing a copy keeps the stored field list in its received order.
                ArrayList o = new ArrayList(youChallenged);
                if (reverseOrder) Collections.reverse(o);

                games.addAll(games.size(), o);
            }

            if (theyChallenged != null && theyChallenged.size() > 0) {
                obj = new HashMap();
                obj.put("cellType", "labelCell");
                obj.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.challenged_by));
                games.add(obj);

                ArrayList o = new ArrayList(theyChallenged);
                if (reverseOrder) Collections.reverse(o);

                games.addAll(games.size(), o);
            }

            if (upwordsChallenge != null && upwordsChallenge.size() > 0) {
                obj = new HashMap();
                obj.put("cellType", "labelCell");
                obj.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.upwords_challenge));
                games.add(obj);

                ArrayList o = new ArrayList(upwordsChallenge);
                if (reverseOrder) Collections.reverse(o);

                games.addAll(games.size(), o);
            }

            if (yourTurn != null && yourTurn.size() > 0) {
                obj = new HashMap();
                obj.put("cellType", "labelCell");
                obj.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.your_turn));
                games.add(obj);

                ArrayList o = new ArrayList(yourTurn);
                if (reverseOrder) Collections.reverse(o);

                games.addAll(games.size(), o);

                // Only your-turn games go into nextGames, in displayed order.
                nextGames.addAll(o);
            }

            if (theirTurn != null && theirTurn.size() > 0) {
                obj = new HashMap();
                obj.put("cellType", "labelCell");
                obj.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.their_turn));
                games.add(obj);

                ArrayList o = new ArrayList(theirTurn);
                if (reverseOrder) Collections.reverse(o);

                games.addAll(games.size(), o);
            }
        }

        // Merge Pass & Play games into the list
        if (passPlayGames != null && passPlayGames.size() > 0) {
            obj = new HashMap();
            obj.put("cellType", "labelCell");
            obj.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.offline_matches));
            games.add(obj);

            ArrayList o = new ArrayList(passPlayGames);
            if (reverseOrder) Collections.reverse(o);

            games.addAll(games.size(), o);
        }

        if (finished != null && finished.size() > 0) {
            obj = new HashMap();
            obj.put("cellType", "labelCell");
            obj.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.completed));
            games.add(obj);

            ArrayList o = new ArrayList(finished);
            if (reverseOrder) Collections.reverse(o);

            games.addAll(games.size(), o);
        }

        games.add(spacer);

        // Collect the IDs of the listed online games
        ArrayList<String> gameIDList = new ArrayList<>();
        Iterator<HashMap<String, String>> iterator = games.iterator();
        while (iterator.hasNext()) {
            HashMap<String, String> game = iterator.next();

            // Only online rows are checked, since local games carry localGameCell; every row must
            // have a cellType key.
            if (game.get("cellType").equalsIgnoreCase("gameCell")) {
                gameIDList.add(game.get("gameID"));

                // Only an online row ("1") whose ID matches the game loaded on the board is
                // compared.
                if (gm.activity.gameBoard != null && gm.activity.gameBoard.game != null && game.get("online").equalsIgnoreCase("1") && game.get("gameID").equalsIgnoreCase(gm.activity.gameBoard.game.gameID)) {
                    // Example: server moveID 7 against board moveID 6 means the board is behind,
                    // so the game is fetched again; at an equal moveID only chat is checked.
                    if (Integer.parseInt(game.get("moveID")) > gm.activity.gameBoard.game.moveID) {
                        // The loaded game has a newer move on the server -- reload
                        gm.getGame(game.get("gameID"));
                    } else {
                        // Flash any new chat messages for the loaded game
                        if (game.get("chat").equals("True")) {
                            gm.activity.gameBoard.flashChatButton();
                        }
                    }
                }
            }
        }

        // Garbage collect ...
        if (gameIDList.size() > 0) {
            gm.deleteUnusedOnlineTrayData(gameIDList);
        }

        // Before onCreateView gamesList is null, so only the data lists are rebuilt.
        if (gamesList != null) {
            ((GameAdapter) gamesList.getAdapter()).values = games;
            gamesList.getAdapter().notifyDataSetChanged();
        }
    }

    public void welcomeClick() {
        if (rm.isLocallyConfirmed()) {
            // For a confirmed account, the user info is fetched first and the profile screen is
            // pushed with it once it arrives.
            final ProfileFragment fragment = new ProfileFragment();

            rm.getUserInfo(new RestMonkeyListener() {
                @Override
                public void getUserInfoComplete(HashMap<String, Object> infoMap) {
                    super.getUserInfoComplete(infoMap);

                    fragment.infoMap = infoMap;

                    gm.activity.pushFragment(fragment, true, "ProfileFragment");
                }
            });

        } else {
            // Show the welcome screen
            gm.displayWelcomeFragment(false);
        }
    }

    public void createGameClick() {
        CreateGameFragment fragment = new CreateGameFragment();
        gm.activity.pushFragment(fragment, true, "CreateGameFragment");
    }

    /**
     * Offline rows load into the board when found. An accepted online game is fetched. An
     * unaccepted challenge you received opens Accept/Decline. One you sent shows that the other
     * player has not accepted.
     */
    public void gameCellClick(final HashMap<String, String> gameObj) {
        if (gameObj.get("cellType").equalsIgnoreCase("localGameCell")) {
            Game game = gm.getlocalGame(gameObj.get("gameID"));
            if (game != null) {
                gm.activity.gameBoard.loadGame(game);
            }
        } else {
            if (gameObj.get("recipientAccepted").equalsIgnoreCase("true")) {
                gm.getGame(gameObj.get("gameID"));
            } else {
                if (gameObj.get("sender").equalsIgnoreCase("false")) {
                    gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.accept_challenge), String.format(LanguageManager.getSingleton().getLocalizedString(R.string.you_been_challenged_message), gameObj.get("nick")), false, true, 0.0f, 3.0f, 2, new MyDialogListener() {
                        @Override
                        public void ok(String afkUser) {
                            // The active-game limit is checked before accepting, so an over-limit
                            // accept is never sent.
                            int limit = gm.getOnlineGameLimit();
                            int games = gm.getActiveOnlineGames();

                            if (games >= limit) {
                                gm.showActiveGameLimit(limit, "Can't accept this challenge!");
                            } else {
                                rm.acceptChallenge(gameObj.get("gameID"), new RestMonkeyListener() {
                                    @Override
                                    public void acceptChallengeComplete(boolean success) {
                                        if (success) {
                                            // The list is refreshed only when the server confirms
                                            // success.
                                            gm.refreshGames();
                                        }
                                    }

                                    @Override
                                    public void foundError(String errorMsg) {
                                        if (errorMsg != null) {
                                            rm.displayError(errorMsg, "left");
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void cancel(String afkUser) {
                            // Dismissing with Decline rejects the challenge on the server.
                            rm.declineChallenge(gameObj.get("gameID"), new RestMonkeyListener() {
                                @Override
                                public void declineChallengeComplete(boolean success) {
                                    if (success) {
                                        gm.refreshGames();
                                    }
                                }

                                @Override
                                public void foundError(String errorMsg) {
                                    if (errorMsg != null) {
                                        rm.displayError(errorMsg, "left");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onDialogHidden() {
                        }
                    }).configButtonTitles("Accept", "Decline");
                } else {
                    // A challenge you sent cannot be opened until the recipient accepts it.
                    gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.alert), String.format(LanguageManager.getSingleton().getLocalizedString(R.string.challenge_not_accepted), gameObj.get("nick")), false, true, 0.0f, 3.0f, 0, null);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling here stops timer polls after the view is gone; the null lets
        // startPollingTimer build a fresh timer later.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
