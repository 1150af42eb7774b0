/*
 * Shows the player's game statistics as one list and opens leaderboards from it. On view creation
 * it wires the back button and the row clicks, then requests stats for rm.nick. The asynchronous
 * reply stores the rank and passes the opponent list to buildListView. That method sorts the list
 * by nickname, totals wins, losses and ties into a header, and fills the list with rows keyed by
 * cellType. Row clicks read that same cellType to choose a leaderboard type, and erase rebuilds
 * the list from null, leaving it empty.
 */
package com.torlenex.upwords;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class StatsFragment extends MyFragment {

    /**
     * Shared singletons: rm makes the stats request and supplies the nickname, while gm holds the
     * activity used for navigation and the purchase state read through gm.rc.
     */
    public RestMonkey rm = RestMonkey.getSingleton();
    public GlobalMonkey gm = GlobalMonkey.getSingleton();
    private boolean fullUpgrade = false;
    /**
     * Running totals across all opponents; buildListView zeroes them at the start of every call,
     * so a rebuild never adds to the previous result.
     */
    private int wins = 0;
    private int losses = 0;
    private int ties = 0;
    /**
     * Overwritten by each stats reply before buildListView builds the header from it.
     */
    private String rank = "Unknown";

    /**
     * Read as the header image and forwarded to every leaderboard screen; this class never assigns
     * it, so it has to be set from outside before stats arrive or rows are clicked.
     */
    public String profileURL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without an attached activity the upgrade check is skipped and fullUpgrade keeps its
        // false default.
        if(gm.activity!=null){
            fullUpgrade =gm.rc.hasFullUpgrade();
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.stats_fragment, null);

        // The view was inflated with a null parent, so the XML root's layout params are dropped;
        // the root layout is given fill-parent params here instead.
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(lp);

        ImageView backButton = (ImageView) view.findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // After navigating back, the game list is polled again.
                gm.activity.goBack(v);
                gm.pollGames();
            };
        });

        ListView lv = (ListView) view.findViewById(R.id.statsList);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick ( AdapterView<?> parent, View view, int position, long id){
                // The adapter's values list is the list buildListView built, one map per row, so
                // position indexes straight into it.
                UpwordsListArrayAdapter adapter =(UpwordsListArrayAdapter) parent.getAdapter();
                HashMap<String, String> row = (HashMap<String, String>) adapter.values.get(position);
                String type = row.get("cellType");

                // Only the three leaderboard rows react; header, label, blank and opponent rows
                // fall through every check. Each push creates a new LeaderBoardFragment whose type
                // string selects the board and which receives profileURL.
                if(type.equals("highestRankCell")){
                    final LeaderBoardFragment leaderBoardFragment = new LeaderBoardFragment();
                    leaderBoardFragment.type = "rank";
                    leaderBoardFragment.profileUrl = profileURL;
                    gm.activity.pushFragment(leaderBoardFragment,true,"LeaderBoardFragment");
                }
                if(type.equals("highestScoresCell")){
                    final LeaderBoardFragment leaderBoardFragment = new LeaderBoardFragment();
                    leaderBoardFragment.type = "highScores";
                    leaderBoardFragment.profileUrl = profileURL;
                    gm.activity.pushFragment(leaderBoardFragment,true,"LeaderBoardFragment");
                }
                if(type.equals("bestSinglePlayCell")){
                    final LeaderBoardFragment leaderBoardFragment = new LeaderBoardFragment();
                    leaderBoardFragment.type = "bestMove";
                    leaderBoardFragment.profileUrl = profileURL;
                    gm.activity.pushFragment(leaderBoardFragment,true,"LeaderBoardFragment");
                }
            }
        });


        // Stats are requested before the view is returned; if the reply arrives while getView() is
        // null, buildListView drops it.
        getStats();
        StatsFragment.this.print("\n\nGetting!!!!!");
        return view;
    }


    public void onDestroy() {
        super.onDestroy();
        StatsFragment.this.print( "Statsview destroyed!!");
    }


    @Override
    protected void fragmentIsVisible() {
        super.fragmentIsVisible();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * A null list skips every row builder, so the ListView gets an adapter over an empty list and
     * shows nothing.
     */
    public void erase(){
        buildListView(null);
    }

    public void getStats(){
        // The reply supplies the opponent list and the rank; the remaining four strings are
        // ignored.
        rm.getUserStats(rm.nick, null, new RestMonkeyListener() {
            @Override
            public void getStatsComplete(ArrayList<HashMap<String, String>> opponentList, String rank, String s3, String s4, String s5, String s6) {
                StatsFragment.this.rank = rank;
                buildListView(opponentList);
            }
        });
    }

    public void buildListView(ArrayList<HashMap<String, String>> opponentList){

        View rootView = this.getView();
        wins =0;
        losses =0;
        ties =0;

        //fragment has no view
        if(rootView ==null){ return;}

        if(opponentList!=null) {
            // Sorts the caller's list in place by nickname, ignoring case, so opponent rows appear
            // alphabetically.
            Collections.sort(opponentList, NAME);
        }

        ArrayList<HashMap<String, String>> listElements = new ArrayList<HashMap<String, String>>();

        if(opponentList!=null) {

            for (HashMap<String, String> opponent : opponentList) {
                // Each opponent map must hold numeric wins, losses and ties strings; a missing or
                // non-numeric value makes parseInt throw NumberFormatException.
                wins += Integer.parseInt(opponent.get("wins"));
                losses += Integer.parseInt(opponent.get("losses"));
                ties += Integer.parseInt(opponent.get("ties"));
            }

            HashMap<String, String> map2;

            map2 = new HashMap<String, String>();
            map2.put("cellType", "blankCell");
            listElements.add(map2);

            // Percentages are of all games. For example, 3 wins, 1 loss and 0 ties give a total of
            // 4, so 75.0, 25.0 and 0.0; a total of 0 gives 0/0, which is NaN.
            float total = wins + losses + ties;

            float winpct = ((float) wins / total) * 100;
            float losspct = ((float) losses / total) * 100;
            float tiepct = ((float) ties / total) * 100;

            String winpctS;
            String losspctS;
            String tiepctS;

            // no games played gives NaN
            if(Float.isNaN(winpct)) {
                winpctS="0";
            }else{
                // One decimal place in the default locale, so the separator may be a comma, e.g.
                // 75,0.
                winpctS=String.format("%.1f", winpct);

            }
            if(Float.isNaN(losspct)) {
                losspctS="0";
            }else{
                losspctS=String.format("%.1f", losspct);

            }
            if(Float.isNaN(tiepct)) {
                tiepctS="0";
            }else{
                tiepctS=String.format("%.1f", tiepct);

            }


            map2 = new HashMap<String, String>();
            map2.put("cellType", "statsHeader");
            // The title passes the game total through the localized total_games pattern. The
            // description stacks rank, wins, losses and ties lines, and each count line's pattern
            // gets the count and its percentage string.
            map2.put("title",String.format(LanguageManager.getSingleton().getLocalizedString(R.string.total_games), wins + losses + ties));
            map2.put("description",
                    String.format(LanguageManager.getSingleton().getLocalizedString(R.string.rank_label), rank) + "\n" +
                    String.format(LanguageManager.getSingleton().getLocalizedString(R.string.wins_label), wins, winpctS) + "\n" +
                    String.format(LanguageManager.getSingleton().getLocalizedString(R.string.losses_label), losses, losspctS) + "\n" +
                    String.format(LanguageManager.getSingleton().getLocalizedString(R.string.ties_label), ties, tiepctS) + "\n");
            map2.put("image",profileURL);
            listElements.add(map2);

            map2 = new HashMap<String, String>();
            map2.put("cellType", "labelCell");
            map2.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.leader_boards));
            listElements.add(map2);

            map2 = new HashMap<String, String>();
            // These three cellType values are the ones the row click listener turns into
            // leaderboard screens, so renaming one here needs the same change there;
            // hideDescription is stored as the string True for the adapter.
            map2.put("cellType", "highestRankCell");
            map2.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.highest_rank));
            map2.put("hideDescription","True");
            listElements.add(map2);

            map2 = new HashMap<String, String>();
            map2.put("cellType", "highestScoresCell");
            map2.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.highest_scores));
            map2.put("hideDescription","True");
            listElements.add(map2);

            map2 = new HashMap<String, String>();
            map2.put("cellType", "bestSinglePlayCell");
            map2.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.best_single_play));
            map2.put("hideDescription","True");
            listElements.add(map2);

            map2 = new HashMap<String, String>();
            map2.put("cellType", "labelCell");
            map2.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.opponent_statistics));
            listElements.add(map2);

            for(HashMap<String, String> opponent :opponentList){

                wins += Integer.parseInt(opponent.get("wins"));
                losses += Integer.parseInt(opponent.get("losses"));
                ties += Integer.parseInt(opponent.get("ties"));

                // Each opponent row carries the nickname, the rank through rank_format, the
                // opponent's image value under the fbid key, and a description built from the raw
                // win, loss and tie strings plus the nickname.
                map2 = new HashMap<String, String>();
                map2.put("cellType","statsOpponent");
                map2.put("name",opponent.get("nick"));
                map2.put("rank",String.format(LanguageManager.getSingleton().getLocalizedString(R.string.rank_format), opponent.get("rank")));
                map2.put("fbid", opponent.get("image"));
                map2.put("description",
                        String.format(LanguageManager.getSingleton().getLocalizedString(R.string.opponent_stats_description),
                                opponent.get("wins"),
                                opponent.get("losses"),
                                opponent.get("ties"),
                                opponent.get("nick")));
                listElements.add(map2);

            }

            // A closing blank row mirrors the one at the top.
            map2 = new HashMap<String, String>();
            map2.put("cellType", "blankCell");
            listElements.add(map2);


        }

        // Also reached for null input, so the adapter is always replaced, either with the built
        // rows or with an empty list.
        ListView lv = (ListView) getView().findViewById(R.id.statsList);

        UpwordsListArrayAdapter uAdapter = new UpwordsListArrayAdapter(getView().getContext(), listElements);
        lv.setAdapter(uAdapter);


    }

    /**
     * Orders opponent maps by nickname, ignoring case in the default locale, so "bob" sorts before
     * "Carl". Every map needs a nick, or toLowerCase throws NullPointerException.
     */
    public static Comparator<HashMap<String, String>> NAME = new Comparator<HashMap<String, String>>() {
        public int compare(HashMap<String, String> e1, HashMap<String, String> e2) {
            String name1 = e1.get("nick").toLowerCase();
            String name2 = e2.get("nick").toLowerCase();

            return name1.compareTo(name2);
        }
    };


}
