/*
 * Shows a modal leaderboard for one challenge. The opponent's name, skill, end time and picture
 * come from params in onViewCreated, and the list rows come from the winners, loosers and playing
 * lists, which must be filled before onStart runs. onStart hides both panels, rebuilds the list,
 * fades the background in and slides the dialog up. Closing by the button or by a touch on the
 * background runs hide, which plays the reverse animation and then removes the fragment in
 * animFinish. The size field joins the two sides: the layout listener stores the dialog height
 * there, and show and hide slide the dialog by that many pixels.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

//
public class ChallengeLeaderboardFragment extends MyFragment {
	//
	public RestMonkey rm = RestMonkey.getSingleton();
	public GlobalMonkey gm = GlobalMonkey.getSingleton();
	//
	public String gameID = null;
	//
	private boolean hideStarted = false; 
	/**
	 * Holds the running hide animation until animFinish clears it.
	 */
	private AnimatorSet hideSet = null;
	/**
	 * Duration in milliseconds of every fade and slide in this fragment.
	 */
	public int speed = 300;
	/**
	 * Slide distance in pixels; it stays 100 until the first layout pass replaces it with the
	 * dialog's measured height.
	 */
	public int size = 100;
	public int sizeW = 100;
	/**
	 * Each entry is a map read for nick, userScore, reward and image; winners must already be in
	 * finishing order, since ranks come from list position.
	 */
	public ArrayList winners = new ArrayList();
	public ArrayList loosers = new ArrayList();
	public ArrayList playing = new ArrayList();
	/**
	 * Keys read here are opponentName, opponentSkill, endDate, profilePic and winnersCircle; when
	 * params is null the header is left as inflated.
	 */
	public HashMap<String, String> params = null;
	public boolean centerPadding = false;

	//--------------------------------
    // Alphabetical leaderboard by nick
	//--------------------------------
	public static Comparator<HashMap<String, String>> NAME = new Comparator<HashMap<String, String>>(){
		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			// Both maps need a nick entry, or get returns null and compareTo throws a
			// NullPointerException; String.compareTo is case-sensitive, so every uppercase initial
			// sorts before any lowercase one.
			return lhs.get("nick").compareTo(rhs.get("nick"));
		}
	};
	
	//--------------------------------
	// This gets called each time the first is shown
	//--------------------------------
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//
		final View v = inflater.inflate(R.layout.challenge_leaderboard_fragment, null);
		FrameLayout container2 = (FrameLayout)v.findViewById(R.id.rl);
		//
		final RelativeLayout d = (RelativeLayout) v.findViewById(R.id.dialog);
		// The listener is never removed, so it runs on every layout pass and keeps size in step
		// with the dialog's current height.
		d.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
        		// update our new height for top padding calcs
        		int topHeight = d.getHeight();
		        size = topHeight;
		        //
		        // get width of screen
            	int w = v.getWidth() - v.getHeight();
		        // set the side padding for even modal
            	w /= 2;
        		// Phones and portrait tablets get no side padding; only landscape tablets are
        		// narrowed to the centre.
        		if (false == gm.isTablet() || gm.isPortrait()) {
                	// no side padding
                	RelativeLayout rel4 = d;
                	rel4.setPadding(0, rel4.getPaddingTop(), 0, rel4.getPaddingBottom());
        		} else {
                	RelativeLayout rel4 = d;
                	rel4.setPadding(w, rel4.getPaddingTop(), w, rel4.getPaddingBottom());
        		}
		    }
		});
		//
		// x
		Button b = (Button) v.findViewById(R.id.closeButton);
		b.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View src) {
				hide();
			}
		});
		//
        // catch touch in modal background
        RelativeLayout rel2 = (RelativeLayout)v.findViewById(R.id.modalBackground);
		// Returning true consumes the touch, so it does not reach the views under the background.
		rel2.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	hide();
		    	return true; 
		    }
        });
		//
		return v;
	}
	//--------------------------------
	//
	//--------------------------------
	public void updateSizeInfo() {
		//
		View v = getView();	// bundles get turned on for onViewCreated
		if (null == v) return;
		//
		//
        
        // add a bit of bottom padding for ad
        RelativeLayout rel = (RelativeLayout)v.findViewById(R.id.dialog);
        //
		int pixY = 0;
		// With no ad size the bottom margin is just 10 pixels; otherwise the ad's height is added
		// so the dialog stays clear of the banner.
		if (null != gm.adSize) pixY = gm.adSize.getHeightInPixels(getContext());
		FrameLayout.LayoutParams params13 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Margins are 5% of the dialog's current width on each side and 10% of its height on top,
        // e.g. a 1000 by 1600 dialog gets 50, 160, 50 and 10 plus the ad height.
        int i=(int)Math.round(rel.getWidth()*.05);
        int j=(int)Math.round(rel.getHeight()*.1);
        int k=(int)Math.round(rel.getWidth()*.05);
        int m=(int)(10+pixY);
        params13.setMargins(i, j, k, m);
        rel.setLayoutParams(params13);
        //
        //
        // check for larger than normal elements
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.headerGroup);
        ImageView iv = (ImageView)v.findViewById(R.id.imageView);
        // Each image dimension is raised to at least half the header height and never lowered,
        // e.g. a 181-pixel header gives 90 by integer division.
        if (Math.round(ll.getHeight()/2) > iv.getLayoutParams().height) {
        	//
        	iv.getLayoutParams().height = Math.round(ll.getHeight()/2);
        	//
        }
        if (Math.round(ll.getHeight()/2) > iv.getLayoutParams().width) {
        	//
        	iv.getLayoutParams().width = Math.round(ll.getHeight()/2);
        }
        //
        //
        // show the layout
        iv.requestLayout();
        //
	}
	//--------------------------------
	// This gets called when the activity is shown
	//--------------------------------
	@Override
	public void onViewCreated (View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		//
		if (null == params) return;	// can't configure it w/o params
		//
		// set text
		TextView t2 = (TextView) v.findViewById(R.id.challengeName);
		t2.setText(params.get("opponentName"));
		//
		TextView t = (TextView) v.findViewById(R.id.challengeSkill);
		t.setText(params.get("opponentSkill"));
		//
		t2 = (TextView) v.findViewById(R.id.timelimitText);
		// The end date is turned into a countdown string with the given prefix in front.
		t2.setText(GlobalMonkey.getSingleton().convertChallengeDateString(params.get("endDate"), "This Challenge Ends in\n"));
		//
		//
		// Set the icons
		final ImageView image = (ImageView) v.findViewById(R.id.imageView);
		final String pic = params.get("profilePic");
		// Only a non-null file name triggers the avatar load, which is given the original
		// profilePic value rather than the returned file name.
		rm.fetchImageURL(pic, 100, new RestMonkeyListener() {
			public void fetchImageURLComplete(String fileName) {
				if (null != fileName) {
					gm.loadAvatar(image, pic, false);
				}
				//
			}
		});
		//
		//
	}
	//--------------------------------
	// Delete view contents
	//--------------------------------
	public void erase() {
		//
		View v = getView();	// bundles get turned on for onViewCreated
		// Building from three empty lists leaves only the four trailing blank cells in the list.
		if (null == v) return;
		//
		//
		buildListView(new ArrayList(), new ArrayList(), new ArrayList());
	}
	//--------------------------------
	// Show a panel with the leaderboard data
	//--------------------------------
	public void buildListView(final ArrayList<HashMap<String, String>> winners, final ArrayList<HashMap<String, String>> loosers, final ArrayList<HashMap<String, String>> playing) {
		//
		View v = getView();	// bundles get turned on for onViewCreated
		if (null == v) return;
		//
		//
		ArrayList mainArray = new ArrayList();
		//
		//
		HashMap m = null;
		//
		int i = 1;	// keeps track of the count for ranking
		// Each section gets a header only when it has entries, titled with its count, e.g. "3 Won
		// Match".
		if (winners.size() > 0) {
			m = new HashMap();
			m.put("cellType", "labelCell");
			// todo - localize
			m.put("title", winners.size()+" Won Match");	// todo - pluralize
			mainArray.add(m);
		}
		//
		int wc = 0;
		if (null != params && null != params.get("winnersCircle")) {
			// winnersCircle must parse as an integer, or Integer.valueOf throws; without it wc
			// stays 0 and no winner is marked.
			wc = Integer.valueOf(params.get("winnersCircle"));	// the number of people at top that get a reward
		}
		//
		for (Object obj:winners) {
			//
			m = (HashMap<String, String>)obj;
			HashMap m2 = new HashMap();
			m2.put("cellType", "computerChallengeCell");
			m2.put("name", (String)m.get("nick"));
			m2.put("score", (String)m.get("userScore"));
			m2.put("rank", "#"+i);
			m2.put("reward", (String)m.get("reward"));
			//
			if (i > wc) {
				m2.put("winnersCircle", "false");
			} else {
				m2.put("winnersCircle", "true");
			}
			//
			m2.put("image", (String)m.get("image"));
			//
			mainArray.add(m2);
			//
			i++;	// keep track of rank
		}
		//
		//
		if (loosers.size() > 0) {
			m = new HashMap();
			m.put("cellType", "labelCell");
			// todo - localize
			m.put("title", loosers.size()+" Lost Match");	// todo - pluralize
			mainArray.add(m);
		}
		//
		//
		for (Object obj:loosers) {
			//
			m = (HashMap<String, String>)obj;
			HashMap m2 = new HashMap();
			m2.put("cellType", "computerChallengeCell");
			m2.put("name", (String)m.get("nick"));
			m2.put("score", (String)m.get("userScore"));
			m2.put("rank", "");	// no ranks for losers
			m2.put("reward", (String)m.get("reward"));
			m2.put("winnersCircle", "false");
			//
			m2.put("image", (String)m.get("image"));
			//
			mainArray.add(m2);
		}
		//
		//
		if (playing.size() > 0) {
			m = new HashMap();
			m.put("cellType", "labelCell");
			// todo - localize
			m.put("title", playing.size()+" Still Playing");	// todo - pluralize
			mainArray.add(m);
		}
		//
		//
		for (Object obj:playing) {
			//
			m = (HashMap<String, String>)obj;
			HashMap m2 = new HashMap();
			m2.put("cellType", "computerChallengeCell");
			m2.put("name", (String)m.get("nick"));
			m2.put("score", (String)m.get("userScore"));
			m2.put("rank", "");	// no ranks for players still playing
			m2.put("reward", (String)m.get("reward"));
			m2.put("winnersCircle", "false");
			//
			m2.put("image", (String)m.get("image"));
			//
			mainArray.add(m2);
		}
		//
		// add 4 blank cells to bottom for scrolling
		m = new HashMap();
		// Four blank cells follow the last row in every build, including an empty one.
		m.put("cellType", "blankCell");
		mainArray.add(m);
		//
		m = new HashMap();
		m.put("cellType", "blankCell");
		mainArray.add(m);
		//
		m = new HashMap();
		m.put("cellType", "blankCell");
		mainArray.add(m);
		//
		m = new HashMap();
		m.put("cellType", "blankCell");
		mainArray.add(m);
		//
		ListView challengeList = (ListView) v.findViewById(R.id.challengeList);
		// A new adapter replaces the previous one on every call, so each build redraws the whole
		// list.
		UpwordsListArrayAdapter listArrayadapter = new UpwordsListArrayAdapter(getView().getContext(), mainArray);
		challengeList.setAdapter(listArrayadapter);
		//
	}
	//--------------------------------
	//
	//--------------------------------
	public void showModalBackground() {
		//
		View v = getView();	// bundles get turned on for onViewCreated
		if (null == v) return;
		//
		//
		RelativeLayout rel2 = (RelativeLayout)v.findViewById(R.id.modalBackground);
		AnimatorSet aSet = new AnimatorSet();
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(rel2, "alpha", 0f, 1f);
		anim1.setDuration(speed); 
		anim1.setEvaluator(new FloatEvaluator());
		aSet.playTogether(anim1);
		aSet.start();
	}
	//--------------------------------
	//
	//--------------------------------
	public void show() {
		//
		View v = getView();	// bundles get turned on for onViewCreated
		if (null == v) return;
		//
		//
		RelativeLayout rel = (RelativeLayout)v.findViewById(R.id.dialog);
		//
		AnimatorSet aSet = new AnimatorSet();
		// The dialog starts size pixels below its resting place and rises to 0 while fading in,
		// both over speed milliseconds.
		ValueAnimator anim8 = ObjectAnimator.ofFloat(rel, "translationY", ((float)size)+0f, 0f);
		anim8.setDuration(speed); 
		anim8.setEvaluator(new FloatEvaluator());
		//
		ValueAnimator anim2 = ObjectAnimator.ofFloat(rel, "alpha", 0f, 1f);
		anim2.setDuration(speed); 
		anim2.setEvaluator(new FloatEvaluator());
		//
		aSet.playTogether(anim8, anim2);
		aSet.start();
		//
		aSet.addListener(new Animator.AnimatorListener() {
			public void onAnimationCancel(Animator arg0) {}
			public void onAnimationEnd(Animator arg0) {}
			public void onAnimationRepeat(Animator arg0) {}
			public void onAnimationStart(Animator arg0) {}
		});
	}
	//--------------------------------
	// hide the modal
	//--------------------------------
	public void hide() {
		//
		View v = getView();	// bundles get turned on for onViewCreated
		// With no view there is nothing to animate, so the dialog fragment is popped at once.
		if (null == v) {
			gm.activity.popDialogFragment(this);
		}
		//
		if (null != v && !hideStarted) {
			//
			hideStarted = true;	// prevent double clicking
			//
			RelativeLayout rel = (RelativeLayout)v.findViewById(R.id.dialog);
			RelativeLayout rel2 = (RelativeLayout)v.findViewById(R.id.modalBackground);
			//
			hideSet = new AnimatorSet();
			// Each animation starts from the current value, so hiding during the show animation
			// carries on from wherever the dialog is.
			ValueAnimator anim6 = ObjectAnimator.ofFloat(rel, "translationY", rel.getTranslationY(), ((float)size)+0f);
			anim6.setDuration(speed); 
			anim6.setEvaluator(new FloatEvaluator());
			//
			ValueAnimator anim7 = ObjectAnimator.ofFloat(rel, "alpha", rel.getAlpha(), 0f);
			anim7.setDuration(speed); 
			anim7.setEvaluator(new FloatEvaluator());
			//
			ObjectAnimator anim9 = ObjectAnimator.ofFloat(rel2, "alpha", rel2.getAlpha(), 0f);
			anim9.setDuration(speed); 
			anim9.setEvaluator(new FloatEvaluator());
			//
			hideSet.playTogether(anim6, anim7, anim9);
			//
			// Turn off touch listener
			rel.setOnTouchListener(null);
			//
			hideSet.start();
			// The listener reaches the fragment through this captured local.
			ChallengeLeaderboardFragment me = this;
			// wait till done, then remove the fragment
			hideSet.addListener(new Animator.AnimatorListener() {
				public void onAnimationCancel(Animator arg0) {}
				public void onAnimationEnd(Animator arg0) {
					// The fragment is removed first, then unclaimed challenge tokens are
					// requested.
					me.animFinish();
					gm.getUnclaimedChallengeTokens();
				}
				public void onAnimationRepeat(Animator arg0) {}
				public void onAnimationStart(Animator arg0) {}
			});
		}
	}
	//--------------------------------
	//
	//--------------------------------
	public void animFinish() {
		Activity activity = getActivity();
		// Without an activity the method returns before clearing hideSet.
		if (null == activity) return;
		FragmentManager m = activity.getFragmentManager();
		if (null != m) {
			// commitAllowingStateLoss lets the removal go ahead even after the activity has saved
			// its state.
			m.beginTransaction().remove(this).commitAllowingStateLoss();
		}
		//
		//
		hideSet = null;	// kill
	}
	//--------------------------------
	//
	//--------------------------------
	@Override
	public void onStart() {
		super.onStart();
		//
		// Prep for animation
		RelativeLayout rel = (RelativeLayout)getView().findViewById(R.id.dialog);
		// getView is used without a null check, so this needs the view from onCreateView to exist.
		RelativeLayout rel2 = (RelativeLayout)getView().findViewById(R.id.modalBackground);
		//
		rel.setAlpha(0f);
		// Both panels start fully transparent so the fades in show and showModalBackground begin
		// from invisible.
		rel2.setAlpha(0f);
		//
		erase();
		// The lists are read from the fields, which the caller must fill before the fragment
		// starts.
		buildListView(winners, loosers, playing);
		//
		showModalBackground();
		show();
	}
	//--------------------------------
	//
	//--------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
