/*
 * Lists the computer challenges fetched from the server and opens a detail dialog for the one
 * tapped. onViewCreated first builds the list with no data, so the header appears at once, then
 * the fetch stores the results in challengeArray and rebuilds the list. The click handler maps a
 * row back into challengeArray by subtracting the two leading cells that buildListView always
 * adds, so the two methods must keep the same leading rows. A separate button opens the challenges
 * leaderboard as a dialog fragment.
 */
package com.torlenex.upwords;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

//
public class ChallengeMatchesFragment extends MyFragment {
	//
	ArrayList challengeArray;
	final ChallengeMatchesFragment This = this;
	//
	//--------------------------------
	// This gets called each time the first is shown
	//--------------------------------
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//
		View v = inflater.inflate(R.layout.challenge_matches_fragment, null);
		//
		// Sets size of view
		RelativeLayout rel = (RelativeLayout)v.findViewById(R.id.rl);
		// The root layout is set to fill its parent in both directions.
		rel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		//
		// attach button
		ImageView iv = (ImageView) v.findViewById(R.id.backbutton);
		iv.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View src) {
				gm.activity.goBack(src);
			}
		});
		//
		//
		// challengeLeaderboard
		// attach button
		Button b = (Button) v.findViewById(R.id.challengeLeaderboardButton);
		b.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View src) {
				ChallengesLeaderboardFragment f = new ChallengesLeaderboardFragment();
				// The leaderboard opens as a dialog fragment tagged "global", on top of this
				// screen.
				gm.activity.pushDialogFragment(f, "global");
			}
		});
		//
		// Text size
		gm.forceTextSize((TextView)v.findViewById(R.id.textView11), 18);
		//
		return v;
	}
	//--------------------------------
	// This gets called when the activity is shown
	//--------------------------------
	@Override
	public void onViewCreated (View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		//
		handleClicks();
		//
		buildListView();	// build invisibly
		// The list is built before the fetch so the blank and label cells show while the request
		// is pending.
		getChallenges();	// Configure our data
		//
	}
	//--------------------------------
	// This gets called every time the activity is shown
	//--------------------------------
	@Override
	protected void fragmentIsVisible() {
		super.fragmentIsVisible();
	}
	//--------------------------------
	//
	//--------------------------------
	public void getChallenges() {
		//
		rm.getComputerChallenges(new RestMonkeyListener() {
			public void foundError(String msg) {
				// Errors without a message are ignored and show nothing.
				if (null == msg) return;
				rm.displayError(msg, "center");
			}
			// The results replace challengeArray whole, and the list is rebuilt from them.
			public void getChallengesComplete(ArrayList a) throws JSONException {
				super.getChallengesComplete(a);
				// success!
				challengeArray = a;		
				buildListView();
			}
		});
		//
	}
	//--------------------------------
	//
	//--------------------------------
	public void handleClicks() {
		//
		View container = getView();
		//
		// setup list view delegate
		ListView challengeList = (ListView) container.findViewById(R.id.challengeList);
		challengeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> list, final View v, int position, long id) {
		    	//
		    	// scale this view
		    	v.setScaleX(.97f);
		    	v.setScaleY(.97f);
		    	//
		    	new Handler().postDelayed(new Runnable() {
		    		@Override
		    		public void run() {
		    			v.setScaleX(1f);
		    			v.setScaleY(1f);
		    		}
		    	}, 200);
		    	//
		    	// the list starts with a blank cell and a label cell before the challenges
		    	int index = position-2;
		    	// Position 2 maps to challengeArray entry 0; taps on the two leading cells, the
		    	// trailing blanks or a list with no data fail this check and do nothing.
		    	if (null == challengeArray || index < 0 || index >= challengeArray.size()) return;
		    	HashMap m = (HashMap)challengeArray.get(index);
		    	print((String)m.get("opponentName"));
		    	//
		    	// Setup the dialog and show it all at once
		    	ComputerChallengeFragment f = new ComputerChallengeFragment();
		    	// Every detail the dialog shows is copied as a string from the challenge's map
		    	// before it is pushed.
		    	f.mTitle = (String)m.get("title");
		    	f.mMessage = (String)m.get("message");
		    	f.mName = (String)m.get("opponentName");
		    	f.mSkill = (String)m.get("opponentSkill");
		    	f.mCost = (String)m.get("admissionCost");
		    	f.mReward = (String)m.get("reward");
		    	f.mDaysActive = (String)m.get("daysActive");
		    	f.mTimeLimit = (String)m.get("endDate");
		    	f.mIcon = (String)m.get("profilePic");
		    	f.mId = (String)m.get("id");
		    	//
		    	gm.activity.pushDialogFragment(f, "global");
		    }
		});
	}
	//--------------------------------
	//
	//--------------------------------
	public void buildListView() {
		//
		View container = getView();
		if (null == container) return;	// not onViewCreated yet
		//
		//
		ArrayList mainArray = new ArrayList();
		//
		HashMap m = new HashMap();	// empty cell
		// The blank and label cells at the top are the two rows the click handler skips with its
		// offset of 2.
		m.put("cellType", "blankCell");
		mainArray.add(m);
		//
		m = new HashMap();	// label cell
		m.put("cellType", "labelCell");
		m.put("title", LanguageManager.getSingleton().getLocalizedString(R.string.active_challenges));
		mainArray.add(m);
		//
		if (null != challengeArray) {
			for (int i=0; i<challengeArray.size(); i++) {
				//
				m = (HashMap)challengeArray.get(i);
				//
				HashMap rowItem = new HashMap();
				rowItem.put("cellType", "challengeMatchCell");
				rowItem.put("name", (String)m.get("opponentName"));
				rowItem.put("skill", (String)m.get("opponentSkill"));
				// The end date is turned into a countdown string with the localized "ends in" text
				// in front.
				rowItem.put("date", GlobalMonkey.getSingleton().convertChallengeDateString((String)m.get("endDate"), LanguageManager.getSingleton().getLocalizedString(R.string.ends_in)));
				rowItem.put("numGames", (String)m.get("numGames"));
				//
				rowItem.put("icon", (String)m.get("profilePic"));
				//
				mainArray.add(rowItem);
			}
		}
		//
		// add 2 blank cells to bottom for scrolling
		m = new HashMap();
		// The two trailing blank cells sit past the end of challengeArray, so taps on them are
		// rejected by the bounds check.
		m.put("cellType", "blankCell");
		mainArray.add(m);
		//
		m = new HashMap();
		m.put("cellType", "blankCell");
		mainArray.add(m);
		//
		ListView challengeList = (ListView) container.findViewById(R.id.challengeList);
		UpwordsListArrayAdapter listArrayadapter = new UpwordsListArrayAdapter(getView().getContext(), mainArray);
		challengeList.setAdapter(listArrayadapter);
	}
}
