/*
 * Shows the locally stored games in a RecyclerView list, split into active and completed sections,
 * with a back button that calls the activity's goBack. Each time the fragment resumes or becomes
 * visible, refreshGames reads the games from GlobalMonkey, sorts them by their "gameFinished"
 * value, and trims the completed ones, which also deletes the trimmed games from storage. It then
 * calls buildListView to rebuild the adapter's list of cell maps. Each cell's "cellType" tells
 * GameAdapter how to draw it. onCreateView must run first, because buildListView uses gamesList
 * and the adapter set there.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;

public class LocalGamesFragment2 extends MyFragment {
    final LocalGamesFragment2 This = this;
    public GlobalMonkey gm = GlobalMonkey.getSingleton();
    public RestMonkey rm = RestMonkey.getSingleton();
    public DateTime lastUpdate = null;
    public RecyclerView gamesList = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        gm.buildTrie();

        View v = inflater.inflate( R.layout.local_games_fragment, null );

        RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.rl);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.gamesList = (RecyclerView) v.findViewById(R.id.gamesList);
        this.gamesList.setLayoutManager(new LinearLayoutManager(gm.activity));
        // The adapter starts with no values; buildListView later casts getAdapter() back to
        // GameAdapter and swaps in its cell list, so this must stay a GameAdapter.
        this.gamesList.setAdapter(new GameAdapter(gamesList, null, null, -1));

        ImageView backbutton = (ImageView)v.findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                gm.activity.goBack(view);
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With null lists only the blank header and the create-game cell are shown; the game
        // sections appear once refreshGames runs from onResume or fragmentIsVisible.
        buildListView(null, null);
    }

    @Override
    protected void fragmentIsVisible() {
        super.fragmentIsVisible();
        this.lastUpdate = null; //force refresh
        this.refreshGames();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.lastUpdate = null; //force refresh
        this.refreshGames();
    }

    /**
     * Removes currentSize - size entries from the end of the list, deleting each game from local
     * storage by its "gameID" as well. For example, 13 entries and size 10 remove the last 3.
     */
    public void shrinkTo(ArrayList<HashMap<String,String>> list, int size) {
        int currentSize = list.size();
        if (size >= currentSize) return;

        while (size < currentSize) {
            //remove the last one
            gm.deleteLocalGame(list.get(list.size() - 1).get("gameID"));
            list.remove(list.size()-1);

            ++size;
        }
    }

    public void refreshGames() {
        ArrayList<HashMap<String,String>> active = new ArrayList<>();
        ArrayList<HashMap<String,String>> inactive = new ArrayList<>();
        ArrayList<HashMap<String,String>> localGames = gm.getLocalGames();
        for (HashMap<String,String> localGame : localGames) {
            localGame.put("cellType", "localGameCell");
            String s = localGame.get("gameFinished");
            // The match ignores case, and any value other than "false" puts the game in the
            // completed section.
            if (s.equalsIgnoreCase("false")) {
                active.add(localGame);
            } else {
                inactive.add(localGame);
            }
        }

        //shrink to a max of the most recent X
        int numInactiveToShrinkTo = 10;
        // Only completed games are trimmed; the active list is never shortened.
        shrinkTo(inactive, numInactiveToShrinkTo);

        //create list entries
        buildListView(active, inactive);
    }

    /**
     * When activeGames is non-null, completedGames must be non-null too, because its size is read
     * without a check. For example, 2 active and 0 completed games give 6 cells: blank,
     * create-game, the "Active Games" label, the 2 games, and a trailing blank.
     */
    public void buildListView(ArrayList activeGames, ArrayList completedGames) {
        // Returns while no view exists yet, because the view and the adapter are built in
        // onCreateView.
        if (this.getView() == null) {
            return;
        }

        ArrayList<HashMap<String,String>> cells = new ArrayList<>();

        HashMap<String,String> headerBlankCell = new HashMap<>();
        headerBlankCell.put("cellType", "blankCell");
        cells.add(headerBlankCell);
        HashMap<String,String> createGameCell = new HashMap<>();
        createGameCell.put("cellType", "createGameCell");
        cells.add(createGameCell);

        SharedPreferences prefs = this.getActivity().getSharedPreferences(
                "UpWordsPreferences", Context.MODE_PRIVATE);
        Boolean reverseOrder = prefs.getBoolean("reverseGameOrder", false);

        // Store the values
        if (activeGames != null) {
            if (activeGames.size() > 0) {
                HashMap<String,String> playerGamesLabel = new HashMap<>();
                playerGamesLabel.put("cellType", "labelCell");
                playerGamesLabel.put("title", "Active Games");
                cells.add(playerGamesLabel);
                if (reverseOrder) {
                    // Collections.reverse changes the caller's list in place rather than a copy.
                    Collections.reverse(activeGames);
                }
                cells.addAll(cells.size(), activeGames);
            }
            if (completedGames.size() > 0) {
                HashMap<String,String> expiredGamesLabel = new HashMap<>();
                expiredGamesLabel.put("cellType", "labelCell");
                expiredGamesLabel.put("title", "Completed Games");
                cells.add(expiredGamesLabel);
                if (reverseOrder) {
                    Collections.reverse(completedGames);
                }
                cells.addAll(cells.size(), completedGames);
            }

            // The same header map is added again as a footer spacer, but only when game lists were
            // passed in.
            cells.add(headerBlankCell);
        }

        ((GameAdapter)this.gamesList.getAdapter()).values = cells;
        this.gamesList.getAdapter().notifyDataSetChanged();
    }
}
