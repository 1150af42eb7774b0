/*
 * Builds the home menu as a fixed list of cells drawn by UpwordsListArrayAdapter and routes taps
 * to the online games screen or the store. onCreateView wires the invite share button and the news
 * button and requests the invite link ahead of time. onViewCreated then attaches the row tap
 * handler and fills the list, both of which need the created view. showNews fetches news and shows
 * it as a banner, and firstLaunch pushes the onboarding dialog once, based on a stored preference.
 */
package com.torlenex.upwords;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends MyFragment {
    public GlobalMonkey gm = GlobalMonkey.getSingleton();

    private static final boolean SHOW_BETA_FEEDBACK_BUTTON = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.home_fragment, null);

        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl);
        // Gives the root layout params that fill its parent in both directions.
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        view.findViewById(R.id.newsButton1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gm.presentInviteShareSheet();
            }
        });

        Button newsButton = (Button) view.findViewById(R.id.newsTopButton);
        newsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNews();
            }
        });

        // Requests the invite link at view creation, before any tap on the invite button.
        gm.prefetchInviteLink();

        return view;
    }

    @Override
    protected void fragmentIsVisible() {
        super.fragmentIsVisible();
    }

    /**
     * The stored flag defaults to true when absent. A locally confirmed user has it cleared and
     * skips onboarding. Otherwise the flag is written false before the onboarding dialog is
     * posted, so the dialog is pushed at most once while the preference persists. The push runs
     * one second later through a Handler on the calling thread's looper.
     */
    public void firstLaunch() {
        boolean firstLaunch = gm.upwordsPrefs.getBoolean("firstLaunch", true);

        // Users that are already confirmed locally skip the onboarding flow
        if (rm.isLocallyConfirmed()) {
            gm.upwordsPrefsEditor.putBoolean("firstLaunch", false);
            gm.upwordsPrefsEditor.apply();
            firstLaunch = false;
        }

        if (firstLaunch) {
            gm.upwordsPrefsEditor.putBoolean("firstLaunch", false);
            gm.upwordsPrefsEditor.apply();

            // Introduce content after 1 sec delay for smoothness
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    OnboardingFragment onboardingFragment = new OnboardingFragment();
                    gm.activity.pushDialogFragment(onboardingFragment, "global");
                }
            }, 1000);
        }
    }

    public void showNews() {


        // The callback checks the view because the reply can arrive after the view is gone. A null
        // news body shows and logs nothing; a shown banner also logs a view_item analytics event
        // with item name "news".
        RestMonkey.getSingleton().getNews(new RestMonkeyListener() {
            @Override
            public void checkNewsComplete(String title, String news) {
                if (getView() != null) {
                    if (news != null) {
                        gm.banner("global", title, news, R.drawable.newspaper_icon, true, true, 0, 0, 1, null).hideSpinner = true;

                        Bundle bundle = new Bundle();
                        bundle.putString("item_name", "news");
                        gm.mFirebaseAnalytics.logEvent("view_item", bundle);
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handleClicks();
        buildListView();
    }


    /**
     * Calls getView() without a null check, so it must run after the view exists, as onViewCreated
     * ensures.
     */
    public void handleClicks() {
        ListView myList1 = (ListView) getView().findViewById(R.id.myList1);

        myList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // Shrinks the tapped row to 97% for 200 ms as press feedback, then restores it to
                // full size.
                view.setScaleX(0.97f);
                view.setScaleY(0.97f);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                    }
                }, 200);

                UpwordsListArrayAdapter adapter = (UpwordsListArrayAdapter) parent.getAdapter();
                HashMap<String, String> obj = (HashMap<String, String>) adapter.values.get(position);

                String cellType = obj.get("cellType");

                // The online games fragment is created once and reused on later taps. The store
                // opens only after its token packages have loaded; otherwise an alert is shown.
                // Blank, ad and gift rows are ignored by this handler.
                if (cellType.equals("onlineMatchesCell")) {
                    if (gm.activity.onlineGamesFragment == null) {
                        gm.activity.onlineGamesFragment = new OnlineGamesFragment();
                    }
                    gm.activity.pushFragment(gm.activity.onlineGamesFragment, true, "OnlineGamesFragment");
                } else if (cellType.equals("storeCell")) {
                    // Check to see if the storefront loaded
                    List<com.revenuecat.purchases.Package> tokenPackages = gm.rc.tokenPackages;
                    if (tokenPackages != null)
                        gm.activity.pushDialogFragment(gm.activity.storeFragment, "global");
                    else {
                        gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.storefront_not_loaded), R.drawable.info_icon, false, true, 0, 0, 1, null).hideSpinner = true;
                    }
                }
            }
        });
    }

    /**
     * Rows alternate with blank spacers: blank, my games, blank, store, blank, ad scroll, blank,
     * gift, blank, so the tappable cells sit at positions 1 and 3. Each spacer is a separate map.
     * The store description depends on whether the full upgrade is owned.
     */
    public void buildListView() {
        View view = getView();
        if (view == null) return;

        ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String,String>>();

        HashMap<String, String> blankCell = new HashMap<String, String>();
        blankCell.put("cellType", "blankCell");
        values.add(blankCell);

        HashMap<String, String> onlineMatchesCell = new HashMap<String, String>();
        onlineMatchesCell.put("cellType", "onlineMatchesCell");
        onlineMatchesCell.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.my_games));
        onlineMatchesCell.put("description", LanguageManager.getSingleton().getLocalizedString(R.string.play_online_description));
        values.add(onlineMatchesCell);

        blankCell = new HashMap<String, String>();
        blankCell.put("cellType", "blankCell");
        values.add(blankCell);

        HashMap<String, String> storeCell = new HashMap<String, String>();
        storeCell.put("cellType", "storeCell");
        storeCell.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.store));
        if (gm.rc.hasFullUpgrade())
            storeCell.put("description", LanguageManager.getSingleton().getLocalizedString(R.string.level_up_tokens));
        else
            storeCell.put("description", LanguageManager.getSingleton().getLocalizedString(R.string.ad_free_tokens_more));

        values.add(storeCell);

        blankCell = new HashMap<String, String>();
        blankCell.put("cellType", "blankCell");
        values.add(blankCell);

        HashMap<String, String> adScrollCell = new HashMap<String, String>();
        adScrollCell.put("cellType", "dynamicAdScroll");
        values.add(adScrollCell);

        blankCell = new HashMap<String, String>();
        blankCell.put("cellType", "blankCell");
        values.add(blankCell);

        HashMap<String, String> giftCell = new HashMap<String, String>();
        giftCell.put("cellType", "giftCell");
        values.add(giftCell);

        blankCell = new HashMap<String, String>();
        blankCell.put("cellType", "blankCell");
        values.add(blankCell);


        ListView myList1 = (ListView) view.findViewById(R.id.myList1);
        myList1.setAdapter( new UpwordsListArrayAdapter(getView().getContext(), values) );
    }

}
