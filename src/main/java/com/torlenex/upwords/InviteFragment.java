/*
 * Shows a modal sheet whose email, SMS and share buttons each fetch the user's invite link and
 * pass a fixed message to gm. onStart makes the dialog and its backdrop transparent, fades the
 * backdrop in, and slides the dialog up by size pixels while fading it in.
 * myListener.onDialogShowing is called when that animation ends. Close, any of the three buttons,
 * or a touch on the backdrop calls hide, which runs the reverse animation once. animFinish then
 * removes the fragment and calls onDialogHidden.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class InviteFragment extends MyFragment
{
	public String mId = "";
	public String mName = "Name";
	public String mSkill = "Skill";
	public String mCost = "Cost";
	public String mReward = "Reward";
	public String mDaysActive = "DaysActive";
	public String mTitle = "Title";
	public String mMessage = "Message";
	public String mTimeLimit = "Time Limit";
	public String mIcon = "";
	/**
	 * Distance in pixels the dialog slides in and out; on tablets the layout listener replaces it
	 * with the dialog's laid-out height.
	 */
	public int size = 100;
	public int sizeW = 100;
	/**
	 * Duration in milliseconds of the show and hide animations.
	 */
	public int speed = 300;
	
	/**
	 * Told when the show animation ends and after the fragment is removed.
	 */
	public ComputerChallengeListener myListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.invite_fragment, null);
		
		// Setup the handler for the Close button.
		final Button closeButton = (Button) v.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hide();
			}
		});
		
		final ImageButton changeEmail = (ImageButton) v.findViewById(R.id.changeEmailButton);
		changeEmail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				inviteEmail();
				// inviteEmail only starts the link request; hide runs at once, and the message is
				// sent later from the listener.
				hide();
			}
		});
		
		final ImageButton smsButton = (ImageButton) v.findViewById(R.id.smsButton);
		smsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				inviteSMS();
				hide();
			}
		});
		
		final ImageButton moreButton = (ImageButton) v.findViewById(R.id.moreButton);
		moreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				inviteMore();
				hide();
			}
		});
		
		final RelativeLayout modal = (RelativeLayout) v.findViewById(R.id.modalBackground);
		modal.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				hide();
				// Returning true consumes the touch; every touch event calls hide, and hideStarted
				// makes the repeats do nothing.
				return true;
			}
		});
		
		final RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.dialog);
		rl.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Consumes touches on the dialog itself, so they never reach the backdrop and
				// close the sheet.
				return true;
			}
		});
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.dialog);
		final ViewTreeObserver viewTreeObserver = rl.getViewTreeObserver();
		
		if (gm.tablet)
		{
			// The listener stays registered, so each later layout pass sets size again from the
			// dialog's height and width and sets its right padding to gm.tabletPadding.
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					size = (int) rl.getHeight();
					sizeW = (int) rl.getWidth();
					rl.setPadding(rl.getPaddingLeft(), rl.getPaddingTop(), gm.tabletPadding, rl.getPaddingBottom());
				}
			});
		}
	}
	
	public void updateSizeInfo()
	{
		View v = getView();
		if (v != null)
		{
			final RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.dialog);
			final FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// Margins are 5% of the width on each side and 10% of the height on top, so a 400 by
			// 600 dialog gets 20, 60 and 20.
			rlp.setMargins((int) Math.round(rl.getWidth() * 0.05), (int) Math.round(rl.getHeight() * 0.1), (int) Math.round(rl.getWidth() * 0.05), 0);
			rl.setLayoutParams(rlp);
		}
	}
	
	public void showModalBackground()
	{
		View v = getView();
		if (v != null)
		{
			final RelativeLayout modal = (RelativeLayout) v.findViewById(R.id.modalBackground);
			final AnimatorSet as = new AnimatorSet();
			
			final ValueAnimator anim = ObjectAnimator.ofFloat(modal, "alpha", 0.0f, 1.0f);
			anim.setDuration(speed);
			anim.setEvaluator(new FloatEvaluator());
			as.playTogether(anim);
			
			as.start();
		}
	}
	
	public void show()
	{
		View v = getView();
		if (v != null)
		{
			final RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.dialog);
			final AnimatorSet as = new AnimatorSet();
			
			// Starts size pixels below its resting place and ends at a translation of 0.
			final ValueAnimator anim2 = ObjectAnimator.ofFloat(rl, "translationY", size, 0.0f);
			anim2.setDuration(speed);
			anim2.setEvaluator(new FloatEvaluator());
			
			ValueAnimator anim3 = ObjectAnimator.ofFloat(rl, "alpha", 0.0f, 1.0f);
			anim3.setDuration(speed);
			anim3.setEvaluator(new FloatEvaluator());
			as.playTogether(anim2, anim3);
			
			as.start();
			as.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					if (myListener != null)
						myListener.onDialogShowing();
				}
				
				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
				
				@Override
				public void onAnimationStart(Animator animation)
				{
				}
			});
		}
	}
	
	/**
	 * hideStarted is never cleared, so each instance runs its hide animation only once.
	 */
	private boolean hideStarted = false;
	private AnimatorSet hideSet = null;
	
	public void hide()
	{
		View v = getView();
		if (v == null)
		{
			// With no view there is nothing to animate, so the activity pops the fragment straight
			// away.
			gm.activity.popDialogFragment(this);
		}
		
		if (v != null)
		{
			if (!hideStarted)
			{
				hideStarted = true;
				final RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.dialog);
				final RelativeLayout modal = (RelativeLayout) v.findViewById(R.id.modalBackground);
				hideSet = new AnimatorSet();
				
				// Starting from the current translation and alpha lets hide begin partway through
				// show without a jump.
				final ValueAnimator anim2 = ObjectAnimator.ofFloat(rl, "translationY", rl.getTranslationY(), size);
				anim2.setDuration(speed);
				anim2.setEvaluator(new FloatEvaluator());
				
				final ValueAnimator anim3 = ObjectAnimator.ofFloat(rl, "alpha", rl.getAlpha(), 0.0f);
				anim3.setDuration(speed);
				anim3.setEvaluator(new FloatEvaluator());
				
				final ObjectAnimator anim4 = ObjectAnimator.ofFloat(modal, "alpha", modal.getAlpha(), 0.0f);
				anim3.setDuration(speed);
				anim3.setEvaluator(new FloatEvaluator());
				
				hideSet.playTogether(anim2, anim3, anim4);
				
				// With the dialog's touch consumer removed, later touches pass through to the
				// backdrop, and hideStarted makes its hide calls do nothing.
				rl.setOnTouchListener(null);
				
				hideSet.start();
				final InviteFragment me = this;
				hideSet.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						me.animFinish();
					}
					
					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
					
					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}
					
					@Override
					public void onAnimationStart(Animator animation)
					{
					}
				});
			}
		}
	}
	
	public void animFinish()
	{
		Activity a = getActivity();
		// If the fragment is detached, it is neither removed nor reported hidden.
		if (a == null)
			return;
		FragmentManager fm = a.getFragmentManager();
		if (fm != null)
		{
			// commitAllowingStateLoss lets the removal go ahead after the activity has saved its
			// state, where commit would throw.
			fm.beginTransaction().remove(this).commitAllowingStateLoss();
			
			if (myListener != null)
				myListener.onDialogHidden();
		}
		
		hideSet = null;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// getView is used without a null check, since onCreateView always returns a view.
		final RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.dialog);
		final RelativeLayout modal = (RelativeLayout) getView().findViewById(R.id.modalBackground);
		rl.setAlpha(0.0f);
		modal.setAlpha(0.0f);
		
		showModalBackground();
		show();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	// **********************************************************************
	// * Invite New Friends
	// **********************************************************************
	//
	
	public void inviteEmail()
	{
		// Each invite waits for the link and then builds the same message with the URL on its own
		// line; the email is sent with an empty recipient.
		rm.getMyIntiveLink(new RestMonkeyListener()
		{
			@Override
			public void getInviteLinkComplete(String url)
			{
				String message = "Thinking of you! Lets connect for a game of Upwords.\n" + "\n" + url;
				gm.sendEmail("", "Let's play Upwords together!", message);
			}
		});
	}
	
	public void inviteSMS()
	{
		rm.getMyIntiveLink(new RestMonkeyListener()
		{
			@Override
			public void getInviteLinkComplete(String url)
			{
				String message = "Thinking of you! Lets connect for a game of Upwords.\n" + "\n" + url;
				gm.sendSMS("", message);
			}
		});
	}
	
	public void inviteMore()
	{
		rm.getMyIntiveLink(new RestMonkeyListener()
		{
			@Override
			public void getInviteLinkComplete(String url)
			{
				String message = "Thinking of you! Lets connect for a game of Upwords.\n" + "\n" + url;
				gm.openShareSheet(message, "Let's play Upwords together!");
			}
		});
	}
	
}
