/*
 * Shows one leader board chosen by the type field: its title in onCreateView, and its rows fetched
 * each time the fragment becomes visible. fragmentIsVisible first clears the list, then asks
 * RestMonkey for the board; the callback passes the user's own score and the top players to
 * buildListView, which turns them into tagged cell maps for UpwordsListArrayAdapter. type and
 * profileUrl must be set before the view is created or shown to affect the title and the user's
 * row.
 */
package com.torlenex.upwords;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LeaderBoardFragment extends MyFragment {

    public String profileUrl;
    /**
     * Compared with "highScores" and "rank"; any other value gets the "Best Play" title.
     */
    public String type = "highScores";

    public RestMonkey rm = RestMonkey.getSingleton();
    public GlobalMonkey gm = GlobalMonkey.getSingleton();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.leader_board_fragment, null);
        // Forces the root container to fill its parent, since inflating without a parent drops the
        // layout's own params.
        mainView.findViewById(R.id.rl).setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView leftIcon = (ImageView) mainView.findViewById(R.id.backbutton);
        leftIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                gm.activity.goBack(view);
            }
        });

        // Set the title
        TextView title = (TextView) mainView.findViewById(R.id.activity_main_content_title);
        if(type == "highScores")
            title.setText("High Score");
        else if (type == "rank")
            title.setText("Highest Rank");
        else
            title.setText("Best Play");

        // The option group and top shadow are hidden; this screen shows only the list.
        LinearLayout optionGroup = (LinearLayout) mainView.findViewById(R.id.optionGroup);
        optionGroup.setVisibility(View.GONE);

        ImageView topShadow = (ImageView) mainView.findViewById(R.id.top_shadow);
        topShadow.setVisibility(View.GONE);

        return mainView;
    }

    @Override
    protected void fragmentIsVisible() {
        super.fragmentIsVisible();
        // Clearing first keeps rows from the previous visit from showing while the request is
        // pending.
        erase();
        getScores();
    }

    @Override
    public void onViewCreated(View mainView, Bundle savedInstanceState) {
        super.onViewCreated(mainView, savedInstanceState);
    }

    public void erase() {
        buildListView(null, null);
    }

    public void getScores() {

        rm.getLeaderBoard(type, new RestMonkeyListener() {

            public void foundError (String error) {
                // Null errors are ignored; others are shown through RestMonkey with the "left"
                // argument.
                if (error != null) {
                    rm.displayError(error, "left");
                }
            }

            public void getLeaderBoardComplete(ArrayList<HashMap<String, String>> users, String userScore) {
                buildListView(userScore, users);
            }

        });

    }

    public void buildListView(String userScore, ArrayList<HashMap<String,String>> leaderBoard) {
        View mainView = this.getView();

        // The reply can arrive after the view is gone, in which case nothing is built.
        if (mainView == null)
            return;

        ArrayList<HashMap<String,String>> cells = new ArrayList<HashMap<String,String>>();
        HashMap<String,String> cell = new HashMap<String,String>();

        // A null board, as passed by erase, sets an adapter with no cells.
        if (leaderBoard != null) {
            HashMap<String, String> labelCell = new HashMap<String, String>();
            labelCell.put("cellType", "labelCell");
            if (type == "rank")
                labelCell.put("title", "Your Rank");
            else
                labelCell.put("title", "Your Best Score");
            cells.add(labelCell);

            // The user's row uses the user's nick, a hash of userKey as fbid and profileUrl as
            // image; the other player rows have no fbid.
            HashMap<String, String> userCell = new HashMap<String, String>();
            userCell.put("cellType", "leaderBoardCell");
            userCell.put("name", rm.nick);
            userCell.put("fbid", rm.hashString(rm.userKey, false));
            userCell.put("score", userScore);
            userCell.put("image",profileUrl);
            cells.add(userCell);

            labelCell = new HashMap<String, String>();
            labelCell.put("cellType", "labelCell");
            labelCell.put("title", "Top 100 Players");
            cells.add(labelCell);

            // Cell count is three header rows, one per player, plus a trailing blank; e.g. 100
            // players give 104 cells.
            for (HashMap<String, String> user : leaderBoard) {
                HashMap<String, String> lb = new HashMap<String, String>();
                lb.put("cellType", "leaderBoardCell");
                lb.put("name", user.get("nick"));
                lb.put("image",user.get("image"));
                lb.put("score",user.get("score"));
                cells.add(lb);
            }

            HashMap<String,String> blankCell = new HashMap<String,String>();
            blankCell.put("cellType", "blankCell");
            cells.add(blankCell);
        }

        // load leader board
        ((ListView)mainView.findViewById(R.id.leaderList)).setAdapter(new UpwordsListArrayAdapter(getView().getContext(), cells));
    }

}
