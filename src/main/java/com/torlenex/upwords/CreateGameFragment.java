/*
 * Builds the new-game screen, with an online and an offline tab that each show a list of rows, one
 * row per way to start a game. Each row is a string map whose "cellType" key drives both the
 * adapter and the single item-click listener, which sends the tap to the invite, rematch,
 * challenge, random-match or pass-and-play flow. The online flows shown here each first check
 * isLocallyConfirmed() and then the active-game limit before doing anything. installTabs runs
 * before buildListView so the first list shown matches the tab chosen from confirmation state.
 * Each tab's adapter is built once and reused when switching back.
 */
package com.torlenex.upwords;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.torlenex.upwords.Kotlin.ComposeHelpersKt;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateGameFragment extends MyFragment {
    final CreateGameFragment This = this;
    /**
     * Built lazily by buildListView the first time the online tab is shown, then reused on every
     * later switch so its row maps are not rebuilt.
     */
    private UpwordsListArrayAdapter onlineAdapter;
    /**
     * Offline counterpart of onlineAdapter, likewise created on first use and then cached.
     */
    private UpwordsListArrayAdapter offlineAdapter;
    /**
     * 0 selects the online rows and any other value the offline rows; written by installTabs and
     * the segment listener, read by buildListView.
     */
    private int activeTab = 0;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the XML root's layout params are not applied; the rl
        // layout is given MATCH_PARENT for both dimensions explicitly below.
        View cv = inflater.inflate(R.layout.create_game_fragment, null);
        RelativeLayout rl = cv.findViewById(R.id.rl);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(lp);

        ImageView backButton = cv.findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gm.activity.goBack(view);
            }
        });

        return cv;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must come before buildListView because it sets activeTab; otherwise the list would
        // always start on the online rows.
        installTabs();

        handleClicks();
        buildListView();
    }

    public void installTabs() {
        View cv = getView();
        if (cv != null) {
            IOSSegmentedControl segmentedControl = cv.findViewById(R.id.onlineOfflineTabs);
            if (segmentedControl != null) {

                segmentedControl.setSegments(LanguageManager.getSingleton().getLocalizedString(R.string.new_game_online_tab),
                        LanguageManager.getSingleton().getLocalizedString(R.string.new_game_offline_tab));

                Typeface typeface = ResourcesCompat.getFont(getActivity(), R.font.bulo_rounded_bold);
                if (typeface != null) {
                    segmentedControl.setTextTypeface(typeface);
                }

                // Example: when isLocallyConfirmed() is false, activeTab becomes 1 and the offline
                // tab and its list are shown first.
                boolean onlineActive = rm.isLocallyConfirmed();
                activeTab = (onlineActive ? 0 : 1);
                segmentedControl.setSelectedIndex(activeTab, false);
                segmentedControl.setOnSegmentSelectedListener(new IOSSegmentedControl.OnSegmentSelectedListener() {
                    @Override
                    public void onSegmentSelected(int i) {
                        // Only the tab index changes here; buildListView then swaps in the
                        // matching cached adapter.
                        activeTab = i;

                        buildListView();

                    }
                });
            }
        }
    }

    @Override
    protected void fragmentIsVisible() {
        super.fragmentIsVisible();
    }

    public void handleClicks() {
        ListView rest_list = (ListView) getView().findViewById(R.id.createGameList);
        rest_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
                // Press feedback: the row shrinks to 97% and is restored 200 ms later on the
                // thread that created the Handler.
                view.setScaleX(0.97f);
                view.setScaleY(0.97f);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Unscale
                        view.setScaleX(1.0f);
                        view.setScaleY(1.0f);
                    }
                }, 200);

                // Read from the view that was clicked rather than from a field, so position i
                // indexes whichever tab's rows are attached right now.
                UpwordsListArrayAdapter listAdapter = (UpwordsListArrayAdapter) adapterView.getAdapter();

                HashMap<String, String> hm = (HashMap<String, String>) listAdapter.values.get(i);
                // Every map built by addCell, addLabelCell and the blank rows sets "cellType", so
                // this is non-null for those rows; label, blank and scroll rows match no branch
                // and only get the press animation.
                String cellType = hm.get("cellType");
                if (cellType.equals("nickCell")) {
                    playFriendNickname();
                } else if (cellType.equals("inviteCell")) {
                    playFriendInvite();
                } else if (cellType.equals("friendCell")) {
                    playFriendRematch();
                } else if (cellType.equals("passPlayCell")) {
                    ComposeHelpersKt.showPassPlayBottomSheet(gm.activity);
                } else if (cellType.equals("randomCell")) {
                    // Same order of guards as playFriendNickname and playFriendRematch:
                    // confirmation first, then the game limit. Example: with a limit of 5 and 5
                    // active games, the limit message is shown and nothing else happens.
                    if (!rm.isLocallyConfirmed()) {
                        gm.showOnlineAccountError("left");
                        return;
                    }
                    int limit = gm.getOnlineGameLimit();
                    int num_games = gm.getActiveOnlineGames();
                    if (num_games >= limit) {
                        gm.showActiveGameLimit(limit, LanguageManager.getSingleton().getLocalizedString(R.string.game_limit_reached));
                        return;
                    }
                    // The ok answer maps to sendRandomGame(1) and cancel to sendRandomGame(0); the
                    // button titles and close X are set afterwards on the returned dialog object.
                    MyDialogFragment dialog = gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.find_opponent), LanguageManager.getSingleton().getLocalizedString(R.string.play_first_available_or_skill), true, true, 0, 0, 2,
                            new MyDialogListener() {
                                @Override
                                public void onDialogHidden() {

                                }

                                @Override
                                public void ok(String user_text) {
                                    sendRandomGame(1);
                                }

                                @Override
                                public void cancel(String user_text) {
                                    sendRandomGame(0);
                                }
                            });

                    dialog.okButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.skill_level);
                    dialog.cancelButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.first_available);
                    dialog.showCloseX = true;
                } else if (cellType.equals("prevOpponentsCell")) {
                    playFriendRematch();
                } else if (cellType.equalsIgnoreCase("challengeCell")) {
                    if (!rm.isLocallyConfirmed()) {
                        gm.showOnlineAccountError("left");
                        return;
                    }
                    ChallengeMatchesFragment cmf = new ChallengeMatchesFragment();
                    gm.activity.pushFragment(cmf, true, "ChallengeMatchesFragment");
                }
            }
        });
    }

    /**
     * Has no confirmation or game-limit check, unlike the other friend flows.
     */
    private void playFriendInvite() {
        gm.presentInviteShareSheet();
    }

    private void playFriendNickname() {
        if (!rm.isLocallyConfirmed()) {
            gm.showOnlineAccountError("left");
            return;
        }
        int limit = gm.getOnlineGameLimit();
        int num_games = gm.getActiveOnlineGames();
        if (num_games >= limit) {
            gm.showActiveGameLimit(limit, LanguageManager.getSingleton().getLocalizedString(R.string.game_limit_reached));
            return;
        }
        // The ok callback receives the typed text and sends it to sendGameTo as a nickname, along
        // with the current language; the response callbacks only defer to the base listener, and
        // cancel does nothing.
        final MyDialogFragment challengeDlg = gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.send_challenge), LanguageManager.getSingleton().getLocalizedString(R.string.enter_opponent_nickname), true, true, 0, 0, 3,
                new MyDialogListener() {
                    @Override
                    public void onDialogHidden() {

                    }

                    @Override
                    public void ok(String user_text) {
                        RestMonkey.getSingleton().sendGameTo(user_text, "nick", "left",
                                LanguageManager.getSingleton().currentLanguage(),
                                new RestMonkeyListener() {
                                    @Override
                                    public void sendGameComplete(String url) {
                                        super.sendGameComplete(url);
                                    }

                                    @Override
                                    public void foundError(String result) {
                                        super.foundError(result);
                                    }
                                });
                    }

                    @Override
                    public void cancel(String user_text) {

                    }
                });
        // Set on the dialog object after banner has returned it.
        challengeDlg.textEntrySize = 1000;
    }

    private void playFriendRematch() {
        if (!rm.isLocallyConfirmed()) {
            gm.showOnlineAccountError("left");
            return;
        }
        int limit = gm.getOnlineGameLimit();
        int num_games = gm.getActiveOnlineGames();
        if (num_games >= limit) {
            gm.showActiveGameLimit(limit, LanguageManager.getSingleton().getLocalizedString(R.string.game_limit_reached));
            return;
        }
        // The new fragment is also stored on the activity's prevOpponentsFragment field before it
        // is pushed.
        PrevOpponentsFragment pof = new PrevOpponentsFragment();
        gm.activity.prevOpponentsFragment = pof;
        gm.activity.pushFragment(pof, true, "PrevOpponentsFragment");
    }

    /**
     * randomGame is 1 when the skill-level choice was made and 0 for first available; the server's
     * answer arrives as a string in randomGameComplete.
     */
    public void sendRandomGame(int randomGame) {
        rm.randomGame(randomGame, new RestMonkeyListener() {
            @Override
            public void randomGameComplete(String result) {
                // "cue" means the player was queued: a LEVEL_START event is logged and a 6-second
                // info banner is shown, using the skill-level wording when randomGame is 1.
                if (result.equals("cue")) {
                    // Log an app event
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, "online");
                    bundle.putString(FirebaseAnalytics.Param.METHOD, "random");
                    gm.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

                    // Show popup
                    String message = LanguageManager.getSingleton().getLocalizedString(R.string.added_to_queue);
                    if (randomGame == 1) {
                        message = LanguageManager.getSingleton().getLocalizedString(R.string.added_to_queue_skill);
                    }
                    gm.banner("left", "Info", message, false, true, .0f, 6.0f, 0, null);
                } else if (result.equals("error")) {
                    gm.banner("left", "Error", LanguageManager.getSingleton().getLocalizedString(R.string.invalid_email_address), false, true, .0f, 3.0f, 0, null);
                } else if (result.equalsIgnoreCase("connectError")) {
                    gm.banner("left", "Error", LanguageManager.getSingleton().getLocalizedString(R.string.connection_error), false, true, .0f, 3.0f, 0, null);
                } else {
                    // Log an app event
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, "online");
                    bundle.putString(FirebaseAnalytics.Param.METHOD, "random");
                    gm.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);

                    String message = String.format(LanguageManager.getSingleton().getLocalizedString(R.string.paired_with), result);
                    gm.banner("left", "Info", message, false, true, .0f, 3.0f, 0, null);

                    // Refresh the Games
                    gm.refreshGames();
                }
            }
        });
    }

    /**
     * Does nothing when the fragment has no view. Example: switching to the offline tab for the
     * first time builds offlineAdapter from buildOfflineCells, and switching back reuses
     * onlineAdapter untouched.
     */
    public void buildListView() {
        View cv = getView();
        if (cv != null) {

            UpwordsListArrayAdapter adapter;
            if (activeTab == 0) {
                if (onlineAdapter == null) {
                    // Create the array list and the adapter
                    ArrayList<HashMap<String, String>> cells = buildOnlineCells();
                    onlineAdapter = new UpwordsListArrayAdapter(cv.getContext(), cells);
                }
                adapter = onlineAdapter;
            } else {
                if (offlineAdapter == null) {
                    // Create the array list and the adapter
                    ArrayList<HashMap<String, String>> cells = buildOfflineCells();
                    offlineAdapter = new UpwordsListArrayAdapter(cv.getContext(), cells);
                }
                adapter = offlineAdapter;
            }

            ListView rest_list = (ListView) cv.findViewById(R.id.createGameList);
            // Only attaches when the adapter differs, so calling this again for the tab already
            // shown does not reset the list.
            if (rest_list.getAdapter() != adapter) {
                rest_list.setAdapter(adapter);
            }
        }
    }

    /**
     * Produces eight rows in order: label, friendCell, label, challengeCell, label,
     * opponentScroll, randomCell, blank; only the first label keeps its icon.
     */
    private ArrayList<HashMap<String, String>> buildOnlineCells() {
        ArrayList<HashMap<String, String>> cells = new ArrayList<>();

        // Add Play Someone You Know cells
        addLabelCell(cells, R.string.play_someone_you_know, false);
        addCell(cells, "friendCell", R.string.invite_or_rematch, R.string.play_someone_you_know_description);

        // Add Upwords Challenge Cells
        addLabelCell(cells, R.string.upwords_challenge, true);
        addCell(cells, "challengeCell", R.string.join_daily_challenge, R.string.compete_to_win_tokens);

        // Add Play Someone New cells
        addLabelCell(cells, R.string.play_someone_new, true);
        // No title or description, so this map holds only its cellType.
        addCell(cells, "opponentScroll", null, null);
        addCell(cells, "randomCell", R.string.pick_my_match_title, R.string.pick_my_match_description);

        // Add a blank cell at the end
        HashMap<String, String> hm_blank = new HashMap<>();
        hm_blank.put("cellType", "blankCell");
        cells.add(hm_blank);
        return cells;
    }

    /**
     * Produces five rows: label, botScroll, label, passPlayCell, blank; both labels keep their
     * icons.
     */
    private ArrayList<HashMap<String, String>> buildOfflineCells() {
        ArrayList<HashMap<String, String>> cells = new ArrayList<>();

        // Add "Play AI bot" cells
        addLabelCell(cells, R.string.play_ai_bot, false);
        addCell(cells, "botScroll", null, null);

        // Add "In-person (Pass n play)" cells
        addLabelCell(cells, R.string.pass_play, false);
        addCell(cells, "passPlayCell", R.string.solo_games_pass_play, R.string.play_in_person_with_friend);

        // Add a blank cell at the end
        HashMap<String, String> hm_blank = new HashMap<>();
        hm_blank.put("cellType", "blankCell");
        cells.add(hm_blank);
        return cells;
    }

    /**
     * Stores "hideIcon" as "True" only when requested; otherwise the key is absent rather than set
     * to a false value.
     */
    private void addLabelCell(ArrayList<HashMap<String, String>> cells, int titleStringID, boolean hideIcon) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("cellType", "labelCell");
        hm.put("title", LanguageManager.getSingleton().getLocalizedString(titleStringID));
        if (hideIcon) {
            hm.put("hideIcon", "True");
        }
        cells.add(hm);
    }

    /**
     * The Integer parameters let scroll rows pass null and omit "title" and "description";
     * non-null IDs are unboxed and localized.
     */
    private void addCell(ArrayList<HashMap<String, String>> cells, String cellType, @Nullable Integer titleStringID, @Nullable Integer descriptionStringID) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("cellType", cellType);
        if (titleStringID != null) {
            hm.put("title", LanguageManager.getSingleton().getLocalizedString(titleStringID));
        }
        if (descriptionStringID != null) {
            hm.put("description", LanguageManager.getSingleton().getLocalizedString(descriptionStringID));
        }
        cells.add(hm);
    }

}
