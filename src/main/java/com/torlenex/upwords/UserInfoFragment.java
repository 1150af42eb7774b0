/*
 * Shows a modal dialog with one player's stats. onCreateView inflates the dialog and its dimming
 * background. onStart sets both to transparent, fades them in, and slides the dialog up by size
 * pixels. onViewCreated requests the stats for mNick and fills in the labels, avatar and win/loss
 * totals when the reply arrives. configInfo must run before the view is created, so that mNick and
 * myListener are set in time. Touching the background calls hide, which animates the dialog out
 * once; animFinish then removes the fragment and notifies myListener.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UserInfoFragment extends MyFragment {


    /**
     * Nick whose stats are requested in onViewCreated; it is replaced through configInfo before
     * the view exists.
     */
    public String mNick = "Nick";
    public String mImage = "";
    public String mRank = "10";
    public String mHighest = "10";
    public String mBest = "10";
    public String mWins = "10";
    public String mLosses = "10";

	public UserInfoListener myListener;
	/**
	 * Slide distance in pixels for show and hide. When gm.tablet is set, it becomes the dialog's
	 * measured height after each global layout; otherwise it stays 100.
	 */
	public int size = 100;
    public int sizeW = 100;
	/**
	 * Duration in milliseconds passed to the fade and slide animators.
	 */
	public int speed = 300;
	/**
	 * Ensures repeated touches start only one closing animation. It is never reset, because the
	 * fragment is removed once that animation ends.
	 */
	private boolean hideStarted = false;
	private AnimatorSet hideSet = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
  
        View view = inflater.inflate(R.layout.userinfo_fragment, null);  
        RelativeLayout mainView = (RelativeLayout)view.findViewById(R.id.rl);
        RelativeLayout modalBackground = (RelativeLayout)view.findViewById(R.id.modalBackground);
        TextView nickText = (TextView)view.findViewById(R.id.nick);
        TextView userTypeText = (TextView)view.findViewById(R.id.typeValue);
        
        // Any touch on the dimmed background closes the dialog, and returning true consumes the
        // event so it does not reach the views beneath.
        modalBackground.setOnTouchListener( new View.OnTouchListener(){
       
            public boolean onTouch(View view, MotionEvent ev)  
            {               
                hide();
                return true;
            }          
        });
        
     
        return view;  
	}
	
    public void onViewCreated (View view, Bundle state) {
        super.onViewCreated(view, state);
        final RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.dialog);
        ViewTreeObserver vto = rl.getViewTreeObserver();
        
        // The layout listener is never removed, so size and sizeW follow every later relayout, and
        // the right padding is set again from gm.tabletPadding each time.
        if (gm.tablet) {
	        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
	        	@SuppressWarnings("deprecation")
	        	public void onGlobalLayout () {
	                size = rl.getHeight();
	                sizeW = rl.getWidth();
	                rl.setPadding(rl.getPaddingLeft(), rl.getPaddingTop(), gm.tabletPadding, rl.getPaddingBottom());
	        	}
	        });
        }
        
        // Stats arrive asynchronously through the listener callbacks; an error with a null message
        // is ignored, and any other error is displayed.
        rm.getUserStats (mNick, null, new RestMonkeyListener(){
        	
         	public void foundError(String error) {
	            if (error != null) {
	                rm.displayError (error, "left");
	            }
	        	
        	}
 
			// Labels are filled from the reply's values; the m-prefixed fields other than mNick
			// keep their defaults.
			public void getStatsComplete(ArrayList<HashMap<String, String>> allGameData, String userType, final String image, String nick, String highScore, String bestPlay) {
				 super.getStatsComplete(allGameData, userType, image, nick, highScore, bestPlay);
				
				 ((TextView)view.findViewById(R.id.nick)).setText (nick);
	             ((TextView)view.findViewById(R.id.typeValue)).setText (userType);
	             ((TextView)view.findViewById(R.id.hScoreValue)).setText (highScore);	
	             ((TextView)view.findViewById(R.id.bPlayValue)).setText (bestPlay);
	             
	             // Process thumbnail image
	             final ImageView image2 = (ImageView)view.findViewById(R.id.icon2);
	             // The avatar is requested at 100 and loaded into icon2 only if a URL comes back,
	             // so a null URL leaves the image as it was.
	             rm.fetchImageURL (image, 100, new RestMonkeyListener () {
						
					public void fetchImageURLComplete(String imageURL) {
						 if (imageURL != null) {							
							gm.loadAvatar (image2, imageURL, false); 
						 }
					}
				 });
		         

	             // Totals are floats so that the percentage below divides without integer
	             // truncation.
	             float wins = 0;
	             float losses = 0;
	             
	             Iterator it = allGameData.iterator();
	             while(it.hasNext())
	             {
	            	// Each entry needs numeric "wins" and "losses" strings; a missing or
	            	// non-numeric value makes Integer.parseInt throw a NumberFormatException.
	            	HashMap<String, String> gameData = (HashMap<String, String>)it.next();
	   
	            	wins +=  Integer.parseInt(gameData.get("wins"));
	            	losses += Integer.parseInt(gameData.get("losses"));
	     
	             }
	             
	             TextView win = (TextView)view.findViewById(R.id.winValue);
	             win.setText("" + (int)wins);
	             
	             TextView loss = (TextView)view.findViewById(R.id.lossValue);
	             loss.setText("" + (int)losses);
	             
	             
	             // Adjust game won percentage display
	             int percentWin = Math.round( (wins / (losses + wins)) * 100f);
	             		 
	             ((TextView)view.findViewById(R.id.gamePercent)).setText("Games Won: " + percentWin + "%");
                 // Example: 3 wins and 1 loss give round(0.75 * 100) = 75, so win gets weight 25
                 // and loss gets weight 75, and the two weights always add up to 100. With no
                 // games, 0/0 is NaN and Math.round returns 0.
                 TableLayout.LayoutParams params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 100 - percentWin);
                 win.setLayoutParams(params);

                 TableLayout.LayoutParams params1 = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, percentWin);
                 loss.setLayoutParams(params1);
				 
			}

        });
        
    }
	
    /**
     * Must be called before onViewCreated, which reads mNick once to request the stats.
     */
    public void configInfo (String nick, UserInfoListener myListener) {
    	mNick = nick;
    	this.myListener = myListener;
		
    }
        
    
    /**
     * Grows the avatar to at least a quarter of the dialog width, never shrinking it, then sets
     * the dialog's margins to 5% of its width on each side and 10% of its height on top. Example:
     * a 400x600 dialog gets an icon at least 100 square and margins of 20, 60, 20 and 0. Before
     * layout the width is 0, so the icon stays unchanged.
     */
    public void updateSizeInfo () {
		View view = getView();
		if (view != null) {
	    	RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.dialog);
	    	
	        ImageView icon = (ImageView)view.findViewById(R.id.icon2);
	        
	        if (Math.round(rl.getWidth() / 4) > icon.getLayoutParams().height) {
	            icon.getLayoutParams().height = Math.round(rl.getWidth() / 4);
	        }
	        if (Math.round(rl.getWidth() / 4) > icon.getLayoutParams().width) {
	            icon.getLayoutParams().width = Math.round(rl.getWidth() / 4);
	        }
	        icon.requestLayout();
	    	   
	    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    	lp.setMargins((int)Math.round(rl.getWidth() * .05), (int)Math.round(rl.getHeight() * .1), (int)Math.round(rl.getWidth() * .05), 0);

	    	rl.setLayoutParams(lp);
		}

    }
    

    /**
     * Fades the background in over speed ms, starting from the zero alpha set in onStart.
     */
    public void showModalBackground() {
		
		View view = getView();
		if (view != null) {
	    	RelativeLayout mb = (RelativeLayout)view.findViewById(R.id.modalBackground);
			AnimatorSet set = new AnimatorSet();

	        ValueAnimator alpha = ObjectAnimator.ofFloat (mb, "alpha", 0f, 1f);
	        alpha.setDuration(speed);
	        alpha.setEvaluator(new FloatEvaluator ());
	
	        set.playTogether (alpha);
	        set.start();
		}
    	
    }
    
    /**
     * Slides the dialog up from size pixels below its resting place to 0 while fading it in, then
     * calls onDialogShowing on myListener once the set ends.
     */
    public void show() {
		View view = getView();
		if (view != null) {
	    	RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.dialog);
	    	
			AnimatorSet set = new AnimatorSet();
	
	        ValueAnimator ty = ObjectAnimator.ofFloat (rl, "translationY", (float)size, 0f);
	        ty.setDuration(speed);
	        ty.setEvaluator(new FloatEvaluator ());
	        
	        ValueAnimator alpha = ObjectAnimator.ofFloat (rl, "alpha", 0f, 1f);
	        alpha.setDuration(speed);
	        alpha.setEvaluator(new FloatEvaluator ());
	
	        set.playTogether (ty, alpha);
	        set.start();

			set.addListener(new Animator.AnimatorListener() {
	    	    
	    		@Override
	            public void onAnimationEnd(Animator animation) {
	    	        
	    	    	if (myListener != null) {
			            myListener.onDialogShowing();
	    	    	}
	            }
	
	            @Override
	            public void onAnimationCancel(Animator animation) {
	    	        
	            }
	        
	            @Override
	            public void onAnimationRepeat(Animator animation) {
	    	        
	            }
	    	    
	    	    @Override
	    	    public void onAnimationStart(Animator animation) {
	
	            }
	        });
		}
        
    }
    
    /**
     * With no view there is nothing to animate, so popDialogFragment is asked to remove the
     * fragment directly.
     */
    public void hide () {
		
		View view = getView();
		if (view == null) {
			gm.activity.popDialogFragment (this);
		}
		if ((view != null) && (!hideStarted)) {
	    	hideStarted = true;
	    	final RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.dialog);	    	
	    	final RelativeLayout mb = (RelativeLayout)view.findViewById(R.id.modalBackground);
	    	final UserInfoFragment me = this;
	    	hideSet = new AnimatorSet();
	    	    	
	        // Each animator starts from the current translation and alpha, so a hide during show
	        // runs from wherever the dialog has reached.
	        ValueAnimator ty = ObjectAnimator.ofFloat (rl, "translationY", rl.getTranslationY(), (float)size);
	        ty.setDuration(speed);
	        ty.setEvaluator(new FloatEvaluator ());
	
	        ValueAnimator alpha = ObjectAnimator.ofFloat (rl, "alpha", rl.getAlpha(), 0f);
	        alpha.setDuration(speed);
	        alpha.setEvaluator(new FloatEvaluator ());
	        
	        ValueAnimator malpha = ObjectAnimator.ofFloat (mb, "alpha", mb.getAlpha(), 0f);
	        alpha.setDuration(speed);
	        alpha.setEvaluator(new FloatEvaluator ());
	              
	        hideSet.playTogether (ty, alpha, malpha);
	        rl.setOnTouchListener(null);
	        hideSet.start();
	
			hideSet.addListener(new Animator.AnimatorListener() {
	    	    
	    		@Override
	            public void onAnimationEnd(Animator animation) {
	    	    	// The fragment is removed only after the set ends, so the dialog stays visible
	    	    	// for the whole exit animation.
	    	    	me.animFinish();
	    	    	   		
	            }
	
	            @Override
	            public void onAnimationCancel(Animator animation) {
	    	        
	            }
	        
	            @Override
	            public void onAnimationRepeat(Animator animation) {
	    	        
	            }
	    	    
	    	    @Override
	    	    public void onAnimationStart(Animator animation) {

	            }
	        });
		}
    	
    }
    
    /**
     * Returns early when the fragment is detached, since there is no FragmentManager to remove it
     * from; in that case myListener is not notified and hideSet is kept.
     */
    public void animFinish () {
    	Activity act = getActivity();
    	
    	if (act == null) {
    		return;
    	}
    	
    	FragmentManager fm = act.getFragmentManager();
    	
    	if (fm != null) {   		
    		// commitAllowingStateLoss lets the removal go through even after the activity has
    		// saved its state, at the cost of the removal not being restored.
    		fm.beginTransaction().remove(this).commitAllowingStateLoss();
        	
    		if (myListener != null) {
    			myListener.onDialogHidden();
    		}
    	}
    	
    	hideSet = null;
    }
    
	
    public void onStart() {
        super.onStart();

		// getView() is expected to be non-null here, because onStart runs after onCreateView has
		// returned a view.
		RelativeLayout rl = (RelativeLayout)getView ().findViewById(R.id.dialog);
    	RelativeLayout mb = (RelativeLayout)getView ().findViewById(R.id.modalBackground);
		
    	// Ensure that views are set to 0 alpha so that they aren't displayed prior to being animated in
    	
    	rl.setAlpha (0f);
    	mb.setAlpha (0f);

		// The background fade and the dialog slide run side by side, both lasting speed ms.
		showModalBackground();
    	show();
		
    }
    
	public void onDestroy() {
	   super.onDestroy();
	
	}
	
}
