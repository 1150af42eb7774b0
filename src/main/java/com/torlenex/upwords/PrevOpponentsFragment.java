/*
 * Shows the player's previous opponents in a Compose grid and handles the grid's callbacks.
 * onCreateView attaches the grid host and starts an asynchronous fetch. When the fetch returns,
 * hidden opponents are filtered out and the rest go to the grid. Taps on an opponent lead to
 * challenge, which sends a game by nickname after a yes/no banner. The by-nickname path first
 * checks the account and the active game limit, then asks the user to type a nickname.
 */
package com.torlenex.upwords;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.compose.ui.platform.ComposeView;

import com.torlenex.upwords.Kotlin.OpponentGridCallbacks;
import com.torlenex.upwords.Kotlin.OpponentGridHost;
import com.torlenex.upwords.Kotlin.OpponentGridUIKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PrevOpponentsFragment extends MyFragment implements OpponentGridCallbacks {

    public RestMonkey rm;
    public GlobalMonkey gm;
    /**
     * The last fetched list, unfiltered; hidden entries are removed only from the copy handed to
     * the grid.
     */
    public ArrayList<HashMap<String,String>> allFriends;

    private OpponentGridHost gridHost;

    public PrevOpponentsFragment() {
        rm = RestMonkey.getSingleton();
        gm = GlobalMonkey.getSingleton();

        allFriends = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the layout for this fragment */
        View v = inflater.inflate(R.layout.previous_friends_fragment,null);

        RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.rl);
        rl.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView b = (ImageView) v.findViewById(R.id.backbutton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gm.activity.goBack(v);
            }
        });

        ComposeView host = v.findViewById(R.id.composeHost);
        // The grid host is created and attached before getFriends runs, so the fetch result has a
        // grid to fill.
        gridHost = OpponentGridUIKt.createOpponentGridHost(this);
        gridHost.attach(host);

        // Prefetch invite link
        gm.prefetchInviteLink();

        getFriends();

        return v;
    }

    @Override
    protected void fragmentIsVisible() {
        super.fragmentIsVisible();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's reference so it no longer points at this fragment after it is
        // destroyed.
        gm.activity.prevOpponentsFragment = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void getFriends() {
        rm.getPreviousOpponents(new RestMonkeyListener() {
            @Override
            public void getPreviousOpponentsComplete(ArrayList<HashMap<String, String>> friends) {
                // The whole list is replaced with each fetch result, not merged.
                allFriends = friends;
                buildFriendsArrays();
            }

            @Override
            public void foundError(String error) {
                // A null error is ignored, so nothing is shown to the user in that case.
                if(error!=null) {
                    rm.displayError(error,"left");
                }
            }
        });
    }

    public void buildFriendsArrays() {
        ArrayList<Map<String, String>> viewable = new ArrayList<>();

        for (HashMap<String, String> hashMap : allFriends) {
            String hideFriend = hashMap.get("hidden");
            if (hideFriend != null) {
                // Only a "hidden" value of "1" hides an entry; a missing key or any other value
                // keeps it visible.
                if (hideFriend.equalsIgnoreCase("1")) {
                    continue;
                }
            }

            viewable.add(hashMap);
        }

        // Guards against a call made before onCreateView has created the grid host.
        if(gridHost != null) {
            gridHost.setOpponents(viewable);
        }
    }

    /* OpponentGridCallbacks */

    @Override
    public void challenge(Map<String, String> opponent) {
        final String nick = opponent.get("nick");
        // Without a nickname there is nobody to address, so no banner is shown.
        if(nick==null) { return; }

        gm.banner("left","Send Challenge?","Challenge "+ nick + " to a game?", true, true, 0, 0, 2, new MyDialogListener() {
            @Override
            public void ok(String v) {
                // The game is addressed by nickname; the "nick" argument tells sendGameTo how to
                // read the first one.
                String game_id = nick;
                RestMonkey.getSingleton().sendGameTo(game_id, "nick", "left", LanguageManager.getSingleton().currentLanguage(), new RestMonkeyListener() {

                    @Override
                    public void sendGameComplete(String result) {
                        super.sendGameComplete(result);
                    }

                    @Override
                    public void foundError(String error) {
                        super.foundError(error);
                    }
                });
            }

            @Override
            public void cancel(String v) {

            }

            @Override
            public void onDialogHidden() {

            }
        }).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.yes),LanguageManager.getSingleton().getLocalizedString(R.string.no));
    }

    @Override
    public void openMatchup(String nick, int wins, int losses, int ties) {
        // A tap on an opponent tile offers a rematch; challenge reads only "nick".
        Map<String, String> opponent = new HashMap<>();
        opponent.put("nick", nick);
        // Only "nick" is filled in, so the wins, losses and ties passed to openMatchup are not
        // used.
        challenge(opponent);
    }

    @Override
    public void setFavorite(String nick, boolean isFavorite) {
        rm.setFavoriteOpponent(nick, isFavorite);
    }

    @Override
    public void invite() {
        gm.presentInviteShareSheet();
    }

    @Override
    public void byNickname() {
        challengeByNickname();
    }

    @Override
    public void loadAvatar(ImageView view, String avatarURL) {
        // Null or empty URLs are skipped without starting a fetch.
        if (avatarURL == null || avatarURL.isEmpty()) return;

        rm.fetchImageURL(avatarURL, 100, new RestMonkeyListener() {
            @Override
            public void fetchImageURLComplete(String result) {
                super.fetchImageURLComplete(result);

                // The avatar is loaded only when the fetch gives a non-null result; otherwise the
                // view is left as it was.
                if(result != null) {
                    gm.loadAvatar(view, result, false);
                }
            }
        });
    }

    private void challengeByNickname() {
        boolean confirmed = RestMonkey.getSingleton().isLocallyConfirmed();
        // An account that is not locally confirmed gets the account error, and no dialog is shown.
        if(!confirmed) {
            gm.showOnlineAccountError("left");
            return;
        }

        int totalGames = gm.getOnlineGameLimit();
        int currentGames = gm.getActiveOnlineGames();

        // The check happens before the dialog opens. Example: a limit of 10 with 10 active games
        // shows the limit message, and the user is never asked for a nickname.
        if(currentGames >= totalGames) {
            gm.showActiveGameLimit(totalGames, LanguageManager.getSingleton().getLocalizedString(R.string.game_limit_reached));
            return;
        }

        gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.send_challenge),LanguageManager.getSingleton().getLocalizedString(R.string.enter_opponent_nickname),true, true, 0, 0, 3, new MyDialogListener() {
            @Override
            public void ok(String v) {
                // The text typed into the dialog is used directly as the opponent's nickname.
                String game_id = v;
                RestMonkey.getSingleton().sendGameTo(game_id, "nick", "left", LanguageManager.getSingleton().currentLanguage(),  new RestMonkeyListener() {

                    @Override
                    public void sendGameComplete(String result) {
                        super.sendGameComplete(result);
                    }

                    @Override
                    public void foundError(String error) {
                        super.foundError(error);
                    }
                });
            }

            @Override
            public void cancel(String v) {

            }

            @Override
            public void onDialogHidden() {

            }
        }).textEntrySize = 1000;
    }
}
