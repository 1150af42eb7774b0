/*
 * Shows a modal dialog with the player's challenge stats and a ranked leaderboard, and slides and
 * fades it in and out. onCreateView wires the close controls and asks RestMonkey for the
 * leaderboard; the callback fills the player's own stat fields from the first entry, then passes
 * the rest to buildListView. onStart makes both layers invisible and then animates them in, while
 * hide() runs the reverse animation once and then removes the fragment through animFinish. The
 * field size is shared state: the layout listener sets it to the dialog's height, and show() and
 * hide() use it as the slide distance.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChallengesLeaderboardFragment extends MyFragment {
	public RestMonkey rm = RestMonkey.getSingleton();
	public GlobalMonkey gm = GlobalMonkey.getSingleton();
	public String gameID = null;
	/**
	 * Set by the first hide() call and never cleared, so later taps cannot start a second exit
	 * animation or a second removal.
	 */
	private boolean hideStarted = false;
	private AnimatorSet hideSet = null;
	/**
	 * Duration in milliseconds for the show, hide and background fade animators.
	 */
	public int speed = 300;
	/**
	 * Holds 100 until the first layout pass, then the dialog's measured height; used as the
	 * vertical slide offset.
	 */
	public int size = 100;
	public int sizeW = 100;
	/**
	 * Kept so onStart can rebuild the list; after the server callback it no longer holds the
	 * player's own entry.
	 */
	public ArrayList stats = new ArrayList();
	public HashMap<String, String> params = null;
	public boolean centerPadding = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.challenges_leaderboard_fragment,null);	
		FrameLayout container2 = (FrameLayout) view.findViewById(R.id.rl);
		
		final RelativeLayout dialog = (RelativeLayout)view.findViewById(R.id.dialog);
		ViewTreeObserver vto = dialog.getViewTreeObserver();
		
		// Force text sizing
		gm.forceTextSize((TextView) view.findViewById(R.id.textView11), 20);
		gm.forceTextSize((TextView) view.findViewById(R.id.textView), 14);
		gm.forceTextSize((TextView) view.findViewById(R.id.textView14), 14);
		gm.forceTextSize((TextView) view.findViewById(R.id.textView19), 14);
		gm.forceTextSize((TextView) view.findViewById(R.id.textView20), 14);
		gm.forceTextSize((TextView) view.findViewById(R.id.textView21), 14);
		
		// Runs on every layout pass, so size follows the dialog's current height.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				size = dialog.getHeight();
				int width = dialog.getWidth();
				// On a landscape tablet, padding each side by half the excess narrows the content
				// to the height; with width 1000 and height 600 the excess is 400, so 200 goes on
				// each side.
				int padding = width - size;
				if (gm.isTablet() && gm.isPortrait()==false) {
					dialog.setPadding(padding/2,dialog.getPaddingTop(),padding/2,dialog.getPaddingBottom());
			    } else {
			    	dialog.setPadding(0,dialog.getPaddingTop(),0,dialog.getPaddingBottom());
			    }		    
	        }
		});
		
		Button close1 = (Button) view.findViewById(R.id.closeButton);
		close1.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		// Catch ALL TouchEvents
		RelativeLayout modalBackground = (RelativeLayout) view.findViewById(R.id.modalBackground);
		// Any touch on the dimmed backdrop closes the dialog, and returning true consumes the
		// event so it does not reach views beneath.
		modalBackground.setOnTouchListener( new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent ev) {
				hide();
				return true;
		    }
		});
		
		// Asynchronous; the list stays as onStart built it until this callback runs.
		rm.getChallengesLeaderBoard(new RestMonkeyListener() {
			@Override
			public void getChallengesLeaderBoardComplete(
					ArrayList<HashMap<String, String>> stats) {
				super.getChallengesLeaderBoardComplete(stats);

                ChallengesLeaderboardFragment.this.stats = stats;
                // Entry 0 is read as the current player's own record; the remaining entries are
                // the ranked leaders.
                HashMap<String, String> stat = (HashMap<String, String>) ChallengesLeaderboardFragment.this.stats.get(0);
                TextView tokensWon = (TextView) view.findViewById(R.id.tokensWon);
                TextView wins = (TextView) view.findViewById(R.id.wins);
                TextView losses = (TextView) view.findViewById(R.id.losses);
                TextView tie = (TextView) view.findViewById(R.id.ties);
                TextView played = (TextView) view.findViewById(R.id.totalPlayed);
                final ImageView icon = (ImageView) view.findViewById(R.id.icon);

                gm.forceTextSize(tokensWon, 14);
                gm.forceTextSize(wins, 14);
                gm.forceTextSize(losses, 14);
                gm.forceTextSize(tie, 14);
                gm.forceTextSize(played, 14);
                
        		final String imageUrl = stat.get("image");
        		// Requests the avatar at size 100 and loads it into the icon only when a non-null
        		// result comes back.
        		rm.fetchImageURL(imageUrl, 100, new RestMonkeyListener() {
        			@Override
        			public void fetchImageURLComplete(String result) {
        				if (result != null) {
        					gm.loadAvatar(icon, result, false);
        				} 		
        			}
        		});                

                // Integer.parseInt throws NumberFormatException on a missing or non-numeric value.
                // Total played is the sum, e.g. 5 wins, 3 losses and 2 ties show 10.
                int won = Integer.parseInt(stat.get("wins")),
                     lost = Integer.parseInt(stat.get("losses")),
                     tied = Integer.parseInt(stat.get("ties"));
                tokensWon.setText(stat.get("tokensWon"));
                played.setText(""+(won+lost+tied));
                wins.setText(stat.get("wins"));
                losses.setText(stat.get("losses"));
                tie.setText(stat.get("ties"));
                
                // The first entry holds this player's own stats; drop it from the list
                ChallengesLeaderboardFragment.this.stats.remove(0);
                
                // Called after the removal, so ranks start at the first leader and not at the
                // player.
                buildListView(ChallengesLeaderboardFragment.this.stats);
			}
		});
		   
		return view;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
    }
	
	
	/**
	 * Clears the list to just the header and blank cells.
	 */
	public void erase() {
		buildListView(new ArrayList());
	}
	
	// 
	// Rebuilds the leaderboard list
	//
	public void buildListView(ArrayList<HashMap<String, String>> stats) {
		// Returns without effect once the view is gone, since a late server callback can arrive
		// after teardown.
		View view = getView();
		if (view == null) return;
				
		ArrayList items = new ArrayList();
		HashMap<String, String> item;
		
		// Label
		item = new HashMap();
		item.put("cellType", "labelCell");
		// The header text formats the number of leader rows into the localized string.
		item.put("title", String.format(LanguageManager.getSingleton().getLocalizedString(R.string.top_token_winners), stats.size()));
		items.add(item);
		
		// List of stats
		int rank = 1;
		// Ranks follow list order from 1 upward; the server order is taken as given and not sorted
		// here.
		for (HashMap<String, String> stat : stats) {
			item = new HashMap();
			item.put("cellType", "computerChallengeLeaderboardCell");
			item.put("name", stat.get("nick"));
			item.put("score", stat.get("tokensWon"));
			item.put("rank", "" + rank);
			// Every row gets the same reward value "1".
			item.put("reward", "1");
			item.put("image", stat.get("image"));
			items.add(item);
			rank += 1;
		}
		
		// Blank spot
		item = new HashMap();
		// Four blank cells pad the end of the list.
		item.put("cellType", "blankCell");
		items.add(item);
		
		item = new HashMap();
		item.put("cellType", "blankCell");
		items.add(item);

		item = new HashMap();
		item.put("cellType", "blankCell");
		items.add(item);
		
		item = new HashMap();
		item.put("cellType", "blankCell");
		items.add(item);
		
				
		// Update the leaders list
		ListView myList = (ListView) view.findViewById(R.id.challengeList);
		// A new adapter is created on each rebuild instead of updating the old one.
		UpwordsListArrayAdapter ua = new UpwordsListArrayAdapter(getView().getContext(), items);
		myList.setAdapter(ua);
	}
	 
	
	// Animate the modal background
	public void showModalBackground() {
		View view = getView();
		if (view == null) return;
		
		RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.modalBackground);
		AnimatorSet set = new AnimatorSet();
		// Fades the backdrop from fully transparent to opaque; onStart sets alpha 0 first, so the
		// start value matches what is on screen.
		ValueAnimator anim = ObjectAnimator.ofFloat(rl, "alpha", 0.0f, 1.0f);
		anim.setDuration(speed);
		anim.setEvaluator(new FloatEvaluator());
		set.playTogether(anim);
		set.start();
	}
	
	// Animate the dialog
	public void show() {
		View view = getView();
		if (view == null) return;
		
		final RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.dialog);
		AnimatorSet set = new AnimatorSet();
		// Slides the dialog up from size pixels below its place to its resting place while fading
		// it in.
		ValueAnimator translate = ObjectAnimator.ofFloat(rl, "translationY", size, 0.0f);
		translate.setDuration(speed);
		translate.setEvaluator(new FloatEvaluator());
		ValueAnimator anim = ObjectAnimator.ofFloat(rl, "alpha", 0.0f, 1.0f);
		anim.setDuration(speed);
		anim.setEvaluator(new FloatEvaluator());
		set.playTogether(translate, anim);
		
		set.start();
		
		// Attached after start() and every callback is empty, so it has no effect.
		set.addListener(new Animator.AnimatorListener(){
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		    
		});
	}
	
	// Animate the dialog on the way out
	public void hide() {
		View view = getView();
		// With no view there is nothing to animate, so the dialog fragment is popped through the
		// activity right away.
		if (view == null) gm.activity.popDialogFragment(this);
		// The hideStarted check drops repeat calls, such as the several touch events a single tap
		// on the backdrop sends.
		if (view == null || hideStarted == true) return;
		hideStarted = true;
		
		final RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.dialog);
		final RelativeLayout modalBackground = (RelativeLayout)view.findViewById(R.id.modalBackground);
		hideSet = new AnimatorSet();
		// Starts from the current translation and alpha, so a hide during the show animation
		// continues from where the dialog is.
		ObjectAnimator translate = ObjectAnimator.ofFloat(rl, "translationY", rl.getTranslationY(), size);
		translate.setDuration(speed);
		translate.setEvaluator(new FloatEvaluator());
		ObjectAnimator anim = ObjectAnimator.ofFloat(rl, "alpha", rl.getAlpha(), 0.0f);
		anim.setDuration(speed);
		anim.setEvaluator(new FloatEvaluator());
		ObjectAnimator modalAnim = ObjectAnimator.ofFloat(modalBackground, "alpha", modalBackground.getAlpha(), 0.0f);
		anim.setDuration(speed);
		anim.setEvaluator(new FloatEvaluator());

		hideSet.playTogether(translate, anim, modalAnim);
		rl.setOnTouchListener(null);
		hideSet.start();

		hideSet.addListener(new Animator.AnimatorListener(){
			@Override
			public void onAnimationStart(Animator animation) {
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// Removal and the unclaimed-token request happen only after the exit animation
				// ends.
				animFinish();
				gm.getUnclaimedChallengeTokens();
			}
			@Override
			public void onAnimationCancel(Animator animation) {
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		    
		});
	}
	
	public void animFinish() {
		Activity a = getActivity();
		if (a==null) return;
		FragmentManager fm = a.getFragmentManager();
		if (fm!=null) {
			// commitAllowingStateLoss lets the removal go through even if the activity has already
			// saved its state.
			fm.beginTransaction().remove(this).commitAllowingStateLoss();
		}
		hideSet = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		RelativeLayout dialog = (RelativeLayout)getView().findViewById(R.id.dialog);
		RelativeLayout modalBackground = (RelativeLayout)getView().findViewById(R.id.modalBackground);
		
		// Both layers start transparent so show() and showModalBackground() fade them in from
		// nothing.
		dialog.setAlpha(0);
		modalBackground.setAlpha(0);
		
		erase();
		// Rebuilds from the stored stats, which on a first start is the empty initial list, giving
		// a header count of 0.
		buildListView(stats);
		
		showModalBackground();
		show();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
