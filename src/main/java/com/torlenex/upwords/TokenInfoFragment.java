/*
 * Shows a modal panel that explains tokens, built from an inflated layout, with a row of demo
 * letter tiles, a rank badge that opens a popup, and a daily-challenge cell with an animated coin
 * badge. onCreateView builds and wires the views. onViewCreated registers a layout listener that
 * stores the dialog height in size and adjusts the side padding. onStart fades in the background
 * and the dialog; show slides the dialog up by size pixels. hide slides it back down by the same
 * distance and then calls animFinish, which removes the fragment.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

public class TokenInfoFragment extends MyFragment {

	/**
	 * Slide distance in pixels for show and hide; it stays at 100 until the first layout pass
	 * replaces it with the dialog's measured height.
	 */
	public int size = 100;
	public int sizeW = 100;
	/**
	 * Duration in milliseconds of the background fade, the show animation and the hide animation.
	 */
	public int speed = 300;

	/**
	 * Set by the first hide call that finds a live view, so later taps on close do not start
	 * competing animations; nothing in this class clears it.
	 */
	private boolean hideStarted = false;

	/**
	 * Kept in a field while the hide animation runs; animFinish clears it after the fragment is
	 * removed.
	 */
	private AnimatorSet hideSet = null;

	/**
	 * The same listener instance must be passed to removeOnGlobalLayoutListener, so it is kept
	 * here for onDestroyView.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;

	public Button closeButton;

	public ConstraintLayout wordrankBox;
	public ConstraintLayout challengeMatch;
	public ConstraintLayout hints;

	public String windowLocation = "left";

	public RankPopupView rankPopup;

	public RankBadge rankBadge;

	//========================================================================================
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.token_info_fragment, null);

		// Inside the anonymous listeners, this refers to the listener, so the fragment is captured
		// here.
		final TokenInfoFragment me = this;

		closeButton = v.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				me.hide();
			}
		});

		wordrankBox = v.findViewById(R.id.wordrank);
		challengeMatch = v.findViewById(R.id.challengematch);
		hints = v.findViewById(R.id.hints);

		gm.forceTextSize(hints.findViewById(R.id.textView11),18);
		gm.forceTextSize(challengeMatch.findViewById(R.id.textView11),18);
		gm.forceTextSize(wordrankBox.findViewById(R.id.textView11),18);


		LinearLayout tileLayout = wordrankBox.findViewById(R.id.tileLayout);

		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(200,200);
		llParams.weight = 1;

		// The demo tiles spell S, E, E, D, or H, O, L, A in Spanish; each English tile is built
		// first and replaced when the Spanish check passes.
		Tile t = new Tile(gm.activity,"S");
		if(LanguageManager.getSingleton().isSpanish()) {
			t = new Tile(gm.activity, "H");
		}
		// All four tiles share one LayoutParams with weight 1, so the row splits spare space
		// evenly; zero shadow and stack height draw them flat.
		t.setLayoutParams(llParams);
		t.shadowLevel = 0;
		t.stackHeight = 0;
		t.setTileSize(200);

		Tile t2 = new Tile(gm.activity,"E");
		if(LanguageManager.getSingleton().isSpanish()) {
			t2 = new Tile(gm.activity, "O");
		}
		t2.setLayoutParams(llParams);
		t2.shadowLevel = 0;
		t2.stackHeight = 0;
		t2.setTileSize(200);
		Tile t3 = new Tile(gm.activity,"E");
		if(LanguageManager.getSingleton().isSpanish()) {
			t3 = new Tile(gm.activity, "L");
		}
		t3.setLayoutParams(llParams);
		t3.shadowLevel = 0;
		t3.stackHeight = 0;
		t3.setTileSize(200);
		Tile t4 = new Tile(gm.activity,"D");
		if(LanguageManager.getSingleton().isSpanish()) {
			t4 = new Tile(gm.activity, "A");
		}
		t4.setLayoutParams(llParams);
		t4.shadowLevel = 0;
		t4.stackHeight = 0;
		t4.setTileSize(200);

		tileLayout.addView(t);
		tileLayout.addView(t2);
		tileLayout.addView(t3);
		tileLayout.addView(t4);

		final CardView card = v.findViewById(R.id.tileBackingView);

		int[] attrs = {R.attr.boardColor, R.attr.pointBadgeColor, R.attr.lastPointBadgeColor
				, R.attr.rankBadgeColor, R.attr.baseGlowColor};
		Context ctx = getContext();

		// show the badge
		TypedArray ta = ctx.obtainStyledAttributes(R.style.AppBaseTheme, attrs);
		int pointBadgeColor = ta.getColor(0,Color.BLACK);
		ta.recycle();

		rankBadge = new RankBadge(getContext(),pointBadgeColor);

		rankBadge.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(125,125);
		llParams.weight = 1;
		rankBadge.setLayoutParams(params);

		// The badge is added to the card that backs the tiles; elevation and bringToFront keep it
		// drawn above the tiles.
		card.addView(rankBadge);

		final Tile tileForPopup = t;

		// rankPopup is assigned further down in this method, but the listener reads the field only
		// when a touch arrives. Returning false leaves the event unconsumed.
		rankBadge.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				rankPopup.showRankPopUp2(tileForPopup,card);
				return false;
			}
		});

		rankBadge.setElevation(10);
		rankBadge.bringToFront();


		// setup the popup
		RelativeLayout popupLayout = v.findViewById(R.id.popupLayout);

		rankPopup = new RankPopupView(getContext(),popupLayout);

		// Any touch on the open popup closes it; returning false lets the event continue to other
		// handlers.
		rankPopup.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				rankPopup.hide();
				return false;
			}
		});

		// comment for the daily challenge
		View cell = v.findViewById(R.id.challengeCell);
		ImageView icon = cell.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.brain);
		TextView name = cell.findViewById(R.id.name);
		TextView description = cell.findViewById(R.id.description);
		name.setText(LanguageManager.getSingleton().getLocalizedString(R.string.join_daily_challenge));
		description.setText(LanguageManager.getSingleton().getLocalizedString(R.string.compete_win_tokens));
		showCoinBadge(cell);
		gm.forceTextSize(name,18);
		gm.forceTextSize(description,16);

		return v;
	}

	/**
	 * Acts only when the badge group is both GONE and fully transparent, meaning it has not been
	 * shown yet. It then clears the text, applies the coin drawable to the badge and its shadow,
	 * and fades the group in over 500 ms. A second call does nothing, because the group is then
	 * VISIBLE.
	 */
	private void showCoinBadge(View cell) {

		ConstraintLayout group = cell.findViewById(R.id.cellBadgeGroup);

		if(group.getVisibility() == View.GONE && group.getAlpha() == 0) {

			TextView tv = cell.findViewById(R.id.cellBadge);
			TextView tvshadow = cell.findViewById(R.id.cellBadgeShadow);
			tv.setText("");
			tv.setBackground(ContextCompat.getDrawable(gm.activity,R.drawable.bitcoin_menuitem));
			tv.setBackgroundTintMode(null);
			tvshadow.setBackground(ContextCompat.getDrawable(gm.activity,R.drawable.bitcoin_menuitem));

			group.setAlpha(0);
			group.setVisibility(View.VISIBLE);

			AnimatorSet set = new AnimatorSet();

			ObjectAnimator ani = ObjectAnimator.ofFloat(group, "alpha", 0, 1);
			ani.setDuration(500);
			ani.setEvaluator(new FloatEvaluator());

			set.play(ani);
			set.start();
		}
	}

	//====================================================================================
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		final TokenInfoFragment me = this;

		ViewTreeObserver vto = ((RelativeLayout)v.findViewById(R.id.dialog)).getViewTreeObserver();
		final RelativeLayout dialog = v.findViewById(R.id.dialog);
		// Runs on every layout pass, so size follows the dialog's current height. On a tablet in
		// landscape (isTablet true, isPortrait false), the root's width minus its height is split
		// into left and right padding. For example, a 2000x1200 root gives 800, so each side gets
		// 400. In any other case the horizontal padding is reset to 0, and the top and bottom
		// padding are kept.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				me.size = dialog.getHeight();
				int diffMargin = v.getWidth() - v.getHeight();
				if(me.gm.isTablet() && !me.gm.isPortrait())
				{
					dialog.setPadding(diffMargin / 2, dialog.getPaddingTop(), diffMargin / 2, dialog.getPaddingBottom());
				}
				else
				{
					dialog.setPadding(0, dialog.getPaddingTop(), 0, dialog.getPaddingBottom());
				}
			}
		};
		vto.addOnGlobalLayoutListener(layoutListener);

	}

	@Override
	public void onDestroyView() {
		// Runs before super.onDestroyView while getView still returns the view, so the listener
		// can be removed from the same tree it was added to.
		View v = getView();
		if(v != null && layoutListener != null) {
			v.findViewById(R.id.dialog).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		}
		layoutListener = null;
		super.onDestroyView();
	}

	/**
	 * Sets the dialog's margins to 2% of its width on the left and right, 2.5% of its height on
	 * top, and the ad height plus 10 px on the bottom. For a 1000x2000 dialog with a 150 px ad,
	 * that gives 20, 50, 20 and 160. It uses the current dimensions, which are 0 before layout.
	 */
	public void updateSizeInfo()
	{
		View v = getView();
		if(v==null)	return;
		RelativeLayout dialog = v.findViewById(R.id.dialog);

		int adHeight = gm.adSize != null ? gm.adSize.getHeightInPixels(getContext()) : 0;

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);

		params.setMargins((int)Math.round(dialog.getWidth()*0.02),(int)Math.round(dialog.getHeight()*0.025)
				,(int)Math.round(dialog.getWidth()*0.02), adHeight + 10);
		dialog.setLayoutParams(params);
	}

	/**
	 * Fades the modal background from transparent to opaque over speed ms; returns early if the
	 * view is gone.
	 */
	public void showModalBackground() {

		View v = getView();
		if(v==null)	return;
		RelativeLayout background = v.findViewById(R.id.modalBackground);

		AnimatorSet s = new AnimatorSet();

		ObjectAnimator ani = ObjectAnimator.ofFloat(background,"alpha",0,1);
		ani.setDuration(speed);
		ani.setEvaluator(new FloatEvaluator());

		s.playTogether(ani);
		s.start();
	}

	/**
	 * Moves the dialog from size pixels below its place up to 0 while fading it in, with both
	 * animations running together for speed ms.
	 */
	public void show() {

		View v = getView();
		if(v==null)	return;

		RelativeLayout dialog = v.findViewById(R.id.dialog);

		AnimatorSet s = new AnimatorSet();

		ObjectAnimator ani = ObjectAnimator.ofFloat(dialog,"translationY",size,0f);
		ani.setDuration(speed);
		ani.setEvaluator(new FloatEvaluator());

		ObjectAnimator ani2 = ObjectAnimator.ofFloat(dialog,"alpha",0f,1f);
		ani2.setDuration(speed);
		ani2.setEvaluator(new FloatEvaluator());

		s.playTogether(ani,ani2);
		s.start();


		s.addListener(new Animator.AnimatorListener() {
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

	/**
	 * Without a view, the fragment is popped at once through the activity and no animation runs.
	 */
	public void hide() {

		View v = getView();
		if(v == null)
			gm.activity.popDialogFragment(this);

		if(v!=null && !hideStarted) {
			hideStarted = true;
			final RelativeLayout dialog = v.findViewById(R.id.dialog);
			final RelativeLayout background = v.findViewById(R.id.modalBackground);

			hideSet = new AnimatorSet();

			// Each animation starts from the current translation and alpha, so a hide during show
			// continues from where the dialog is now instead of jumping.
			ObjectAnimator ani = ObjectAnimator.ofFloat(dialog,"translationY",dialog.getTranslationY(),size);
			ani.setDuration(speed);
			ani.setEvaluator(new FloatEvaluator());


			ObjectAnimator ani2 = ObjectAnimator.ofFloat(dialog,"alpha",dialog.getAlpha(),0f);
			ani2.setDuration(speed);
			ani2.setEvaluator(new FloatEvaluator());

			ObjectAnimator ani3 = ObjectAnimator.ofFloat(background,"alpha",background.getAlpha(),0f);
			ani2.setDuration(speed);
			ani2.setEvaluator(new FloatEvaluator());

			hideSet.playTogether(ani,ani2,ani3);

			// Clears the dialog's touch listener so touches during the exit no longer reach it.
			dialog.setOnTouchListener(null);

			hideSet.start();

			final TokenInfoFragment me = this;

			hideSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Removal waits for the exit animation to end so it can be seen.
					me.animFinish();
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		}
	}

	/**
	 * Returns early if the fragment is detached. commitAllowingStateLoss allows the removal even
	 * after the activity has saved its state.
	 */
	public void animFinish() {
		Activity ctx = this.getActivity();
		if (ctx == null) return;

		FragmentManager fm = ctx.getFragmentManager();
		if(fm!=null) {
			fm.beginTransaction().remove(this).commitAllowingStateLoss();
		}

		hideSet = null;
	}

	//====================================================================================
	@Override
	public void onStart() {
		super.onStart();

		View v = getView();
		RelativeLayout dialog = v.findViewById(R.id.dialog);
		RelativeLayout background = v.findViewById(R.id.modalBackground);

		// Both views are made transparent before their fades begin, so the first frame does not
		// show them opaque.
		dialog.setAlpha(0);
		background.setAlpha(0);


		showModalBackground();

		this.show();
	}

	//========================================================================================
	@Override
	public void onDestroy() {
		super.onDestroy();
	}



}
