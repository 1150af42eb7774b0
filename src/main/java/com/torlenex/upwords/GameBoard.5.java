package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

////////////////////////////////////////////////////////////////////////////////////////////////////

public class GameBoard extends RelativeLayout implements View.OnTouchListener
{
	////////////////////////////////////////////////////////////////////////////////////////////////////
   	//the "Y" offset of this GameBoard within the content area
    public int myYOffset = 0;
    
	////////////////////////////////////////////////////////////////////////////////////////////////////
  	
    public TileBoard tileBoard;
    public ScoreArea scoreArea;
    public TileTray tileTray;
    
    public Game game = null;
    
    
    /**
     * Read by isBestPlay only after isAllPossibleMovesValid passes.
     */
    public List<GameMove> allPossibleMoves = null;
	
	public GlobalMonkey gm = GlobalMonkey.getSingleton();
	
	private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
	private static final AccelerateDecelerateInterpolator ACCELERATE_DECELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();

	public Button actionBarBestPlayButton;
	private boolean bestPlayCoachEvaluating = false;

	/**
	 * Non-null while a coach bubble is showing; the dismiss listener clears it.
	 */
	private PopupWindow bestPlayCoachPopup = null;
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// shuffles the tray tiles into new columns without animation
	
	public void shuffleTiles_orig()
	{
		int i = 0;
		
		ArrayList<Tile> tiles = tileTray.getAllTrayTiles();
		
		int[] columns = {0,1,2,3,4,5,6};
		
		int thisRow = 0;
		int thisCol = 0;
		
		if (tiles.size() > 0)
		{
			Collections.shuffle(tiles);
			
			// move every tile into this layer first
			for (Tile tile: tiles)
			{
				// Every tile is detached before any is placed back, so no tile still sits in a
				// tray base while the new columns are assigned.
				tile.removeParent();			
				addView(tile);
			}
	
			// then put each tile back into the tray at its new column
			i = 0;
	
			for (Tile tile: tiles)
			{
				thisRow = 0;
				thisCol = columns[i];
				
				tile.row = 0;
				tile.col = thisCol;
				
				tileTray.addTile(tiles.get(i), thisRow, thisCol);
				
				i++;
			}
		}
		
		// The tray is saved even when it was empty and nothing moved.
		saveOnlineTileTray();
		
		return ;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// shuffles the tray tiles into new columns and animates them there
	
	public void shuffleTiles()
	{
		int i = 0;
		
		ArrayList<Tile> tiles = tileTray.getAllTrayTiles();
		
		int[] columns = {0,1,2,3,4,5,6};
		
		int trayRow = 0;
		int trayCol = 0;
		
		if (tiles.size() == 0)
			return;
			
		// Shuffling a copy leaves the list from getAllTrayTiles in tray order. Position i in the
		// copy becomes column i.
		ArrayList<Tile> copy = new ArrayList<Tile>(tiles);
    	
		Collections.shuffle(copy);
		
		RelativeLayout.LayoutParams params = null; 
		
		int destinationCol = 0;
		
		float startX = 0;
		float startY = 0;
		
		float endX = 0;
		float endY = 0;
		
		long delay = -1;
		
		TileBase targetBase = null;
		TileBase sourceBase = null;
		
		// { Create, launch and monitor the animsets
		
		for (i = 0; i < copy.size(); i++)
		{
			final Tile aTile = copy.get(i);
			
			// columns has seven entries, so this assumes the tray never holds more than seven
			// tiles; an eighth would index past the array.
			destinationCol = columns[i];
			
			trayRow = aTile.row;
			trayCol = aTile.col;
			
			// A tile already in row 0 at its target column is not reparented or animated and never
			// enters animTiles, so only moved tiles count toward completion.
			if ((trayRow == 0) && (trayCol == destinationCol))
			{
				// skip this tile since it would not move
				continue;
			}
			
			// Start and end positions are read before the tile leaves its tray base, because once
			// it is reparented its position relative to this board no longer reflects its tray
			// slot.
			sourceBase = tileTray.mBaseArray[trayRow][trayCol];
			targetBase = tileTray.mBaseArray[0][destinationCol];
			
			startX = gm.getRelativeLeft(aTile, this);
			startY = gm.getRelativeTop(aTile, this);
			
			endX = gm.getRelativeLeft(targetBase, this);
			endY = gm.getRelativeTop(targetBase, this);
			
			// pull the tile from it's current parent and move it to this
			if (aTile.removeParent())
			{
				tileTray.mBaseArray[aTile.row][aTile.col].removeView(aTile);			
				aTile.lastParent = tileTray;			
			}
			
			params = new RelativeLayout.LayoutParams(aTile.mTileSize, aTile.mTileSize);
			
			params.leftMargin = (int)startX;
			// Only the top margin subtracts myYOffset, the board's vertical offset within the
			// content area.
			params.topMargin = (int)startY - myYOffset;			
	
			addView(aTile, params);			
			
			// update this to the new tray coordinates
			aTile.row = trayRow = 0;
			aTile.col = trayCol = destinationCol;
		
			// animTiles counts tiles still in flight; the tile whose animation ends last triggers
			// the single UI update and tray save.
			gm.animTiles.add(aTile);
					
			// The hardware layer is used only while the tile moves and is cleared in the end
			// listener.
			aTile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			aTile.buildLayer();
			
			AnimatorSet animationSet = new AnimatorSet();
            ValueAnimator xTransAnimator = ObjectAnimator.ofFloat(aTile, "x", new float[] {startX, endX});
   				
            xTransAnimator.setDuration(200);
            
            // Staggered start so tiles land one after another: position 0 waits 100 ms and
            // position 6 waits 220 ms. Skipped tiles still use up their slot in the stagger.
            delay = (i * 20) + 100;
            
            xTransAnimator.setStartDelay(delay);
            xTransAnimator.setEvaluator(new FloatEvaluator());
            
            ValueAnimator yRotationAnimator = ObjectAnimator.ofFloat(aTile, "y", new float[] {startY, endY});
   				
            yRotationAnimator.setDuration(200);
            
            yRotationAnimator.setStartDelay(delay);
            yRotationAnimator.setEvaluator(new FloatEvaluator());
            
            animationSet.playTogether(xTransAnimator, yRotationAnimator);

			animationSet.start();
		   	
			// The end callback only arrives after the delayed animation runs on later frames, so
			// adding the listener after start() still receives it.
			animationSet.addListener(new Animator.AnimatorListener() 
			{
			    
				@Override
			    public void onAnimationEnd(Animator animator)
			    {
					tileTray.addTile(aTile, 0, aTile.col);					
					
					gm.animTiles.remove(aTile);
					
					aTile.setLayerType(View.LAYER_TYPE_NONE, null);
					
					gm.playSound("click2");
					
					if (gm.animTiles.size() == 0)
					{
						updateGameUI();
						saveOnlineTileTray();
					}
			    }

			   	@Override
			    public void onAnimationStart(Animator animator) {}

			   	@Override
			   	public void onAnimationCancel(Animator animator) {}

			   	@Override
			   	public void onAnimationRepeat(Animator animator) {}
			});
		}
		
		// }
		
		return ;
	}	

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void firePoints(int pointsAwarded, final MyDoneListener listener)
	{
		// No points means no bubble; the listener is called at once, so it must not be null here.
		if (pointsAwarded == 0)
		{
			listener.done();
			return;
		}
				
		Tile tile = tileBoard.getLastPointsTile();
		
		if (tile == null)
			return;
		
		// The text color comes from the theme attribute, white if it is unset; the array is
		// recycled once the color is read.
		int[] attrs = new int[] { R.attr.cellHeaderTextColor };
		TypedArray ta = getContext().obtainStyledAttributes(R.style.AppBaseTheme, attrs);
		
		final TextView tv = new TextView(gm.activity);
		
		tv.setBackgroundResource(R.drawable.bubble_shape);

		tv.setText(String.valueOf(pointsAwarded));		
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
		
		Typeface thisTypeface = ResourcesCompat.getFont(gm.activity, R.font.bulo_rounded_bold_italic);
		tv.setTypeface(thisTypeface);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		tv.setPadding(40, 15, 40, 15);
		tv.setTextColor(ta.getColor(0, Color.WHITE));	
		
		tv.setLayoutParams(params);	
		tv.setAlpha(1f);
		
		addView(tv);
		
		ta.recycle();

		// The bubble starts a quarter tile up and left of the tile; with a 120 px tile that is 30
		// px. midY is two tile heights above, 240 px in that case.
		int startX = gm.getRelativeLeft(tile, this) - (tile.mTileSize / 4);
		int startY = gm.getRelativeTop(tile, this) - (tile.mTileSize / 4);
		
		int midY = startY - (tile.mTileSize * 2);
		
		int endX = gm.getRelativeLeft(scoreArea.scoreValue1, this) - (scoreArea.scoreValue1.getWidth() / 4);
		int endY = gm.getRelativeTop(scoreArea.scoreValue1, this) - (scoreArea.scoreValue1.getHeight() / 4);
		
		// Capsule 1, 2 or 3 aims at scoreValue2, 3 or 4; any other number keeps scoreValue1.
		if (getCurrentScoreCapsuleNumber() == 1)
		{
			endX = gm.getRelativeLeft(scoreArea.scoreValue2, this) - (scoreArea.scoreValue2.getWidth() / 4);
			endY = gm.getRelativeTop(scoreArea.scoreValue2, this) - (scoreArea.scoreValue2.getHeight() / 4);
		}
		
		if (getCurrentScoreCapsuleNumber() == 2)
		{
			endX = gm.getRelativeLeft(scoreArea.scoreValue3, this) - (scoreArea.scoreValue3.getWidth() / 4);
			endY = gm.getRelativeTop(scoreArea.scoreValue3, this) - (scoreArea.scoreValue3.getHeight() / 4);
		}
		
		if (getCurrentScoreCapsuleNumber() == 3)
		{
			endX = gm.getRelativeLeft(scoreArea.scoreValue4, this) - (scoreArea.scoreValue4.getWidth() / 4);
			endY = gm.getRelativeTop(scoreArea.scoreValue4, this) - (scoreArea.scoreValue4.getHeight() / 4);
		}
		
		tv.setTranslationX(startX);
		tv.setTranslationY(startY);
		
		AnimatorSet animationSetUp = new AnimatorSet();
        // x runs from startX to startX so the bubble only rises while it fades in.
        ValueAnimator xTransAnimatorUp = ObjectAnimator.ofFloat(tv, "x", new float[] {startX, startX});
   				
        xTransAnimatorUp.setDuration(500);
        
        xTransAnimatorUp.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        xTransAnimatorUp.setEvaluator(new FloatEvaluator());
        
        ValueAnimator yTransAnimatorUp = ObjectAnimator.ofFloat(tv, "y", new float[] {startY, midY});
   				
        yTransAnimatorUp.setDuration(500);
        yTransAnimatorUp.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        
        yTransAnimatorUp.setEvaluator(new FloatEvaluator());
        
        ValueAnimator alphaAnimator = ObjectAnimator.ofFloat(tv, "alpha", 0f, 1f);   				
        alphaAnimator.setDuration(500);
        
        alphaAnimator.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        alphaAnimator.setEvaluator(new FloatEvaluator());
        
        ///////////////////////////////////////////////////////////////////////////////////////////
        //round 2
        
		AnimatorSet animationSetDown = new AnimatorSet();
        ValueAnimator xTransAnimatorDown = ObjectAnimator.ofFloat(tv, "x", new float[] {startX, endX});
   				
        xTransAnimatorDown.setDuration(250);
        xTransAnimatorDown.setStartDelay(50);
        
        xTransAnimatorDown.setInterpolator(ACCELERATE_INTERPOLATOR);
        xTransAnimatorDown.setEvaluator(new FloatEvaluator());
        
        ValueAnimator yTransAnimatorDown = ObjectAnimator.ofFloat(tv, "y", new float[] {midY, endY});
   				
        yTransAnimatorDown.setDuration(250);
        yTransAnimatorDown.setStartDelay(50);
        
        yTransAnimatorDown.setInterpolator(ACCELERATE_INTERPOLATOR);
        yTransAnimatorDown.setEvaluator(new FloatEvaluator());
        
        ValueAnimator alphaAnimator2 = ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f);   				
        alphaAnimator2.setDuration(250);
        alphaAnimator2.setStartDelay(50);
        
        alphaAnimator2.setInterpolator(ACCELERATE_INTERPOLATOR);
        alphaAnimator2.setEvaluator(new FloatEvaluator());
        
        //////////////////////////////////////////////////////////////////////
        
        animationSetUp.playTogether(xTransAnimatorUp, yTransAnimatorUp, alphaAnimator);
        animationSetDown.playTogether(xTransAnimatorDown, yTransAnimatorDown, alphaAnimator2);
        
		final AnimatorSet animationSet = new AnimatorSet();
		
		// 500 ms rise, then a 50 ms pause and a 250 ms flight to the score while fading out: 800
		// ms in total.
		animationSet.playSequentially(animationSetUp, animationSetDown);
		
		animationSet.start();
		
		animationSet.addListener(new Animator.AnimatorListener()
		{
		    
			@Override
		    public void onAnimationEnd(Animator animator)
		    {
		        // The bubble exists only for the animation and is removed before the listener is
		        // told.
		        removeView(tv);
		        
		        if (listener != null)
		        	listener.done();
		    }

		   	@Override
		    public void onAnimationStart(Animator animator) {}

		   	@Override
		   	public void onAnimationCancel(Animator animator) {}

		   	@Override
		   	public void onAnimationRepeat(Animator animator) {}
		});
		
		return ;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// reports whether no possible move scores more than the board's current score
	
	public void isBestPlay(final MyDoneListener listener)
	{
		// With an invalid or empty move list the listener gets false.
		if (isAllPossibleMovesValid())
		{
			int i = 0;
			
			boolean bestPlay = true;
			
			if (allPossibleMoves.size() > 0)
			{
				for (i = allPossibleMoves.size() - 1; i >= 0; i--)
				{
					GameMove thisMove = allPossibleMoves.get(i);
					
					// Strictly greater, so a move that only ties the board's score still counts as
					// the best play.
					if (thisMove.score > tileBoard.score)
					{
						bestPlay = false;
						break;
					}
				}
				
				listener.done(bestPlay);			
				
				return ;
			}
			else
			{
				listener.done(false);
				return ;
			}
		}
		else
		{
			listener.done(false);
		
			return ;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// fires a message in the gameboard
	
	public void fireMessage(String msg, final MyDoneListener listener)
	{
		int[] attrs = new int[] { R.attr.cellHeaderTextColor };
		TypedArray ta = getContext().obtainStyledAttributes(R.style.AppBaseTheme, attrs);
		
		//create a textview

		final TextView tv = new TextView(gm.activity);
		
		tv.setBackgroundResource(R.drawable.bubble_shape);

		tv.setText(msg);		
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
		
		Typeface thisTypeface = ResourcesCompat.getFont(gm.activity, R.font.bulo_rounded_bold_italic);
		tv.setTypeface(thisTypeface);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		tv.setPadding(40, 15, 40, 15);
		tv.setTextColor(ta.getColor(0, Color.WHITE));	
		
		tv.setLayoutParams(params);	
		tv.setAlpha(1f);
		
		addView(tv);
		
		ta.recycle();
		
		// measure the darn thing
		
		Paint textPaint = tv.getPaint();
		Rect bounds = new Rect();
		
		// Text bounds cover only the glyphs, so the padding is added to center the whole bubble.
		textPaint.getTextBounds(msg, 0, msg.length(), bounds);
		
		int msgH = bounds.height();
		int msgW = bounds.width();
		
		// add the padding
		msgW += tv.getPaddingLeft() + tv.getPaddingRight();
		
		///// { calculate the start and end
		
		int startX = (getWidth() / 2) - (msgW / 2);
		// Centered horizontally: on a 1080 px board a 400 px bubble starts at 340. It starts two
		// tray heights above the bottom edge.
		int startY = getHeight() - (tileTray.getHeight() * 2);
		
		// Offsets are raw pixels: the bubble rises 600 px, then another 600 px as it fades.
		int midY = startY - 600;
		int endY = startY - 1200;
		
		int endX = startX;
		
		tv.setTranslationX(startX);
		tv.setTranslationY(startY);
		
		//animate up then down - round 1
		
		AnimatorSet animationSetUp = new AnimatorSet();
        ValueAnimator xTransAnimatorUp = ObjectAnimator.ofFloat(tv, "x", new float[] {startX, startX});
   				
        xTransAnimatorUp.setDuration(500);
        
        xTransAnimatorUp.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        xTransAnimatorUp.setEvaluator(new FloatEvaluator());
        
        ValueAnimator yTransAnimatorUp = ObjectAnimator.ofFloat(tv, "y", new float[] {startY, midY});
   				
        yTransAnimatorUp.setDuration(500);
        yTransAnimatorUp.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        
        yTransAnimatorUp.setEvaluator(new FloatEvaluator());
        
        ValueAnimator alphaAnimator = ObjectAnimator.ofFloat(tv, "alpha", 0f, 1f);   				
        alphaAnimator.setDuration(500);
        
        alphaAnimator.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        alphaAnimator.setEvaluator(new FloatEvaluator());
        
        ///////////////////////////////////////////////////////////////////////////////////////////
        //round 2
        
		AnimatorSet animationSetDown = new AnimatorSet();
        ValueAnimator xTransAnimatorDown = ObjectAnimator.ofFloat(tv, "x", new float[] {startX, endX});
   				
        xTransAnimatorDown.setDuration(250);
        // The message holds for 1500 ms before leaving, so the whole sequence takes 2250 ms.
        xTransAnimatorDown.setStartDelay(1500);
        
        xTransAnimatorDown.setInterpolator(ACCELERATE_INTERPOLATOR);
        xTransAnimatorDown.setEvaluator(new FloatEvaluator());
        
        ValueAnimator yTransAnimatorDown = ObjectAnimator.ofFloat(tv, "y", new float[] {midY, endY});
   				
        yTransAnimatorDown.setDuration(250);
        yTransAnimatorDown.setStartDelay(1500);
        
        yTransAnimatorDown.setInterpolator(ACCELERATE_INTERPOLATOR);
        yTransAnimatorDown.setEvaluator(new FloatEvaluator());
        
        ValueAnimator alphaAnimator2 = ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f);   				
        alphaAnimator2.setDuration(250);
        alphaAnimator2.setStartDelay(1500);
        
        alphaAnimator2.setInterpolator(ACCELERATE_INTERPOLATOR);
        alphaAnimator2.setEvaluator(new FloatEvaluator());
        
        //////////////////////////////////////////////////////////////////////
        
        animationSetUp.playTogether(xTransAnimatorUp, yTransAnimatorUp, alphaAnimator);
        animationSetDown.playTogether(xTransAnimatorDown, yTransAnimatorDown, alphaAnimator2);
        
		final AnimatorSet animationSet = new AnimatorSet();
		
		animationSet.playSequentially(animationSetUp, animationSetDown);
		
		animationSet.start();
		
		animationSet.addListener(new Animator.AnimatorListener()
		{
		    
			@Override
		    public void onAnimationEnd(Animator animator)
		    {
		        removeView(tv);
		        
		        if (listener != null)
		        	listener.done();
		    }

		   	@Override
		    public void onAnimationStart(Animator animator) {}

		   	@Override
		   	public void onAnimationCancel(Animator animator) {}

		   	@Override
		   	public void onAnimationRepeat(Animator animator) {}
		});
		
		return ;
	}

	/**
	 * Attempt to show the coach bubble if conditions are met:
	 * - A game and a tray exist
	 * - No evaluation is running and no bubble is showing
	 * - Best-play button is visible
	 * - User has not seen it before
	 * - The evaluation of the last play ends in a reveal
	 */
	private void maybeShowBestPlayCoach()
	{
		if (game == null || tileTray == null) return;
		// Only one evaluation at a time and never a second bubble while one is showing.
		if (bestPlayCoachEvaluating || bestPlayCoachPopup != null) return;
		if (actionBarBestPlayButton == null) return;
		if (actionBarBestPlayButton.getVisibility() != View.VISIBLE) return;

		// Already shown?
		SharedPreferences prefs = gm.upwordsPrefs;
		// The coach bubble appears at most once, tracked by this preference.
		if (prefs.getBoolean("bestPlayCoachShown", false)) return;

		bestPlayCoachEvaluating = true;

		// Collect current tray tiles
		ArrayList<Tile> trayTiles = new ArrayList<Tile>();
		ArrayList<Tile> all = tileTray.getAllTrayTiles();
		for (Tile t : all) if (t != null) trayTiles.add(t);

		// Collect current bucket letters
		ArrayList<String> bucketLetters = new ArrayList<String>();
		// At most the first eight bucket tiles are passed, lowercased, skipping null or blank
		// letters.
		int max = Math.min(game.tileBucket.tiles.size(), 8);
		for (int i = 0; i < max; i++)
		{
			Tile t = game.tileBucket.tiles.get(i);
			if (t != null && t.letter != null && !t.letter.isEmpty())
				bucketLetters.add(t.letter.toLowerCase());
		}

		int lastPoints = game.lastPointsRecieved;

		BestPlayReveal.evaluateForGame(gm.activity, game, tileBoard, trayTiles, bucketLetters, lastPoints,
			new BestPlayReveal.Callback()
			{
				@Override
				public void onResult(BestPlayReveal.Result result)
				{
					// Cleared before any early return so a null or non-Reveal result still allows
					// a later evaluation.
					bestPlayCoachEvaluating = false;
					if (result == null) return;
					if (result.outcome != BestPlayReveal.Outcome.Reveal)
					{
						return;
					}

					// Ensure the button is still visible
					if (actionBarBestPlayButton == null || actionBarBestPlayButton.getVisibility() != View.VISIBLE)
						return;

					SharedPreferences p = gm.upwordsPrefs;
					// Checked again because the flag could have been set while this evaluation was
					// running.
					if (p.getBoolean("bestPlayCoachShown", false))
						return;

					// Attempt to show bubble; only persist when presented
					boolean shown = showBestPlayCoachBubble();
					// The flag is stored only when the bubble actually appeared, so a failed
					// attempt can be retried later.
					if (shown)
					{
						gm.upwordsPrefsEditor.putBoolean("bestPlayCoachShown", true);
						gm.upwordsPrefsEditor.apply();
					}
				}
			});
	}

	private boolean showBestPlayCoachBubble()
	{
		// Without a window token the button is not attached to a window and the popup cannot be
		// shown, so false keeps the shown flag unset.
		if (actionBarBestPlayButton == null || actionBarBestPlayButton.getWindowToken() == null)
			return false;
		Context ctx = gm.activity;
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View popupView = inflater.inflate(R.layout.coach_bubble, null);
		TextView text = popupView.findViewById(R.id.coachText);
		text.setText(LanguageManager.getSingleton().getLocalizedString(R.string.best_play_coach_hint));

			PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// Use transparent background; drawable holds the visual styling
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Do not close when tapping outside the popup; only close on tap of the bubble or timeout
		popup.setOutsideTouchable(false);
		popup.setFocusable(false);
		popup.setTouchable(true);
		popup.setElevation(8f);
		bestPlayCoachPopup = popup;

		popupView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (popup.isShowing()) popup.dismiss();
			}
		});
		popup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Cleared only if the field still refers to this popup, so a newer popup is not
				// lost when an older one is dismissed.
				if (bestPlayCoachPopup == popup) bestPlayCoachPopup = null;
			}
		});

		int xOff = 0;
		// A 2 dp gap below the button, in pixels; at density 2.75 this is 5 px after truncation.
		int yOff = (int)(ctx.getResources().getDisplayMetrics().density * 2);
			popup.showAsDropDown(actionBarBestPlayButton, xOff, yOff, Gravity.CENTER_HORIZONTAL);

		// Auto-dismiss after 10s
		popupView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The bubble may already have been closed by a tap, so it is dismissed only if
				// still showing.
				if (popup.isShowing()) popup.dismiss();
			}
		}, 10000);
		return true;
	}

	private void dismissBestPlayCoachBubble()
	{
		if (bestPlayCoachPopup != null)
		{
			if (bestPlayCoachPopup.isShowing()) bestPlayCoachPopup.dismiss();
			bestPlayCoachPopup = null;
		}
	}

	public void bestPlayAction()
	{
		// Any coach bubble is closed before the evaluation starts.
		dismissBestPlayCoachBubble();

		gm.playSound("acceptMove");

		if (game == null)
			return;

		final LanguageManager lm = LanguageManager.getSingleton();
		final String title = lm.getLocalizedString(R.string.best_play_title);

		// Build tray list and bucket letters (same as maybeShowBestPlayCoach)
		ArrayList<Tile> trayTiles = new ArrayList<Tile>();
		ArrayList<Tile> all = tileTray.getAllTrayTiles();
		for (Tile t : all) if (t != null) trayTiles.add(t);

		ArrayList<String> bucketLetters = new ArrayList<String>();
		int max = Math.min(game.tileBucket.tiles.size(), 8);
		for (int i = 0; i < max; i++)
		{
			Tile t = game.tileBucket.tiles.get(i);
			if (t != null && t.letter != null && !t.letter.isEmpty())
				bucketLetters.add(t.letter.toLowerCase());
		}

		int lastPoints = game.lastPointsRecieved;

		final MyDialogFragment thinking = gm.banner("center", title, "", true, false, 0.4f, 0.0f, 0, null);
		BestPlayReveal.evaluateForGame(gm.activity, game, tileBoard, trayTiles, bucketLetters, lastPoints,
			new BestPlayReveal.Callback()
			{
				@Override
				public void onResult(final BestPlayReveal.Result result)
				{
					thinking.hide();

					switch (result.outcome)
					{
						case NoSnapshot:
							gm.banner("center", title, lm.getLocalizedString(R.string.best_play_nothing_to_review), false, true, 0.0f, 3.0f, 1, null);
							break;
						case AlreadyFoundBest:
							// Mark revealed
							game.lastBestPlayRevealed = true;
							gm.banner("center", title, lm.getLocalizedString(R.string.best_play_you_found_it), false, true, 0.0f, 0.0f, 1, null);
							break;
						case StillPlayable:
							gm.banner("center", title, lm.getLocalizedString(R.string.best_play_still_playable), false, true, 0.0f, 0.0f, 1, null);
							break;
						case Reveal:
							// Tokens gating
							if (!game.lastBestPlayRevealed && gm.getTokens() <= 0)
							{
								showBestPlayOutOfTokensOffer();
							}
							else
							{
								presentBestPlayDialog(result);
							}
							break;
					}
				}
			});
	}

	private void showBestPlayOutOfTokensOffer()
	{
		final LanguageManager lm = LanguageManager.getSingleton();

		// Out of tokens: offer to open the store
		MyDialogFragment dialog = gm.banner("center", lm.getLocalizedString(R.string.info), lm.getLocalizedString(R.string.out_of_tokens_message), false, true, 0.0f, 0.0f, 2, new MyDialogListener()
		{
			@Override
			public void ok(String payload)
			{
				// The store opens only when token packages and the store fragment are both loaded;
				// otherwise an alert explains it is unavailable.
				if (gm.rc.tokenPackages != null && gm.activity.storeFragment != null)
				{
					gm.activity.pushDialogFragment(gm.activity.storeFragment, "global");
				}
				else
				{
					MyDialogFragment oops = gm.banner("left", lm.getLocalizedString(R.string.alert), lm.getLocalizedString(R.string.storefront_not_loaded), R.drawable.info_icon, false, true, 0.0f, 0.0f, 1, null);
					oops.hideSpinner = true;
				}
			}

			@Override
			public void cancel(String payload) { /* no-op */ }

			@Override
			public void onDialogHidden() { /* no-op */ }
		});

		dialog.okButtonTitle = lm.getLocalizedString(R.string.yes);
		dialog.cancelButtonTitle = lm.getLocalizedString(R.string.no_thanks);
	}

}
