/*
 * Shows a modal streak dialog with the current streak count, five numbered flame boxes for the
 * current block of five days, the reward amount and the player's token balance, all filled from
 * the string map infoMap. onStart hides the dialog and background, fades the background in and
 * slides the dialog up by the laid-out height in size. When the slide ends, the listener is told
 * and, half a second later, updateUIWithCount runs again with animation, which raises a banner
 * and, for an earned reward, grants the tokens once when that banner closes. hide slides the
 * dialog back out, and animFinish removes the fragment and notifies the listener.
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
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class StreakFragment extends MyFragment
{
    /**
     * Set by the caller before the dialog is shown; when true, the reward banner gets the
     * "awesome" button title and background taps cannot dismiss the dialog until that banner is
     * hidden.
     */
    public boolean autoClaimed = false;
    /**
     * Checked and set inside the banner's onDialogHidden so that gm.addTokens and
     * rm.claimStreakRewards run at most once, even if that callback fires more than once.
     */
    private boolean streakRewardClaimed = false;  // Prevents duplicate tokens from auto-claim + manual claim
    /**
     * True from the moment an auto-claimed reward banner is raised until its onDialogHidden runs;
     * both hide() and the background touch handler return early while it is set.
     */
    private boolean rewardBannerBlockingDismiss = false; // Blocks dismiss while animated reward banner is showing

    /**
     * Read for the keys nextStreakDate, streakCount, reward, tokens and resetStreak; every read in
     * this class expects a value that parses as needed, so a missing or non-numeric entry throws.
     */
    public HashMap<String, String> infoMap;

    // Custom listener
    public ComputerChallengeListener myListener;

    public TextView streakCountView, reward, number1, number2, number3, number4, number5;
    public ImageView flame1, flame2, flame3, flame4, flame5;

    //
    // Overriden methods
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // The layout is inflated without a parent, so onStart and the other methods find the
        // dialog and background through getView().
        View v = inflater.inflate(R.layout.streak_fragment, null);

        flame1 = v.findViewById(R.id.flame1);
        flame2 = v.findViewById(R.id.flame2);
        flame3 = v.findViewById(R.id.flame3);
        flame4 = v.findViewById(R.id.flame4);
        flame5 = v.findViewById(R.id.flame5);

        number1 = v.findViewById(R.id.number1);
        number2 = v.findViewById(R.id.number2);
        number3 = v.findViewById(R.id.number3);
        number4 = v.findViewById(R.id.number4);
        number5 = v.findViewById(R.id.number5);

        reward = v.findViewById(R.id.reward);

        streakCountView = v.findViewById(R.id.streakCount);
        TextView streakDateView = v.findViewById(R.id.streakDate);
        // Without infoMap the labels keep their layout defaults, and show() also skips the delayed
        // animated update.
        if (infoMap != null)
        {
            // When the next streak activity is (either move or dismiss)
            String nextStreakActivityString = infoMap.get("nextStreakDate");
            streakDateView.setText(gm.convertStreakDateString(nextStreakActivityString, LanguageManager.getSingleton().getLocalizedString(R.string.next_streak_in)));

            // Show the streak and 5 individual boxes
            int streakCount = Integer.parseInt(infoMap.get("streakCount"));
            // A static fill only; the animated call that raises the banner happens later, from
            // show() once the slide-in has finished.
            updateUIWithCount(streakCount, false); // Update without animation

            reward.setText(infoMap.get("reward") + " x");
        }

        // Reads the balance from gm at creation; after a claim, refreshTokenBalanceLabelAnimated
        // counts up from the number already shown here.
        refreshTokenBalanceLabel(v);

        Button closeButton = (Button) v.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hide();
            }
        });

        // Token info button - show explanation dialog
        Button tokenInfoButton = (Button) v.findViewById(R.id.tokenInfoButton);
        tokenInfoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TokenInfoFragment fragment = new TokenInfoFragment();
                fragment.windowLocation = "global";
                // The info dialog is pushed as a separate fragment on the activity, leaving this
                // dialog open beneath it.
                gm.activity.pushDialogFragment(fragment, "global");
            }
        });

        // Touch the modal background to dismiss
        RelativeLayout modalBackground = (RelativeLayout) v.findViewById(R.id.modalBackground);
        modalBackground.setOnTouchListener(new View.OnTouchListener()
        {
            // Prevent clicks from falling through
            @Override
            public boolean onTouch(View v, MotionEvent me)
            {
                // The touch is still consumed so it does not reach views behind the modal, but the
                // dialog stays open while the reward banner is up.
                if (rewardBannerBlockingDismiss) return true;
                hide();
                return true;
            }
        });

        RelativeLayout dialog = (RelativeLayout) v.findViewById(R.id.dialog);
        dialog.setOnTouchListener(new View.OnTouchListener()
        {
            // Prevent clicks from falling through
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming every touch on the dialog stops it reaching modalBackground, which
                // would otherwise dismiss the dialog on any tap inside it.
                return true;
            }
        });

        return v;
    }

    // Get the dialog size once it has been laid out
    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        final RelativeLayout dialog = (RelativeLayout) v.findViewById(R.id.dialog);
        ViewTreeObserver vto = dialog.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Records the dialog height on every layout pass; show() and hide() use it as the
                // vertical slide distance, so before the first layout they slide by the default of
                // 100.
                size = dialog.getHeight();

                int width = v.getWidth();
                int height = v.getHeight();
                int difference = width - height;

                // On a landscape tablet the dialog is padded by half the width-height difference
                // on each side; for example a 1200 by 800 root gives 400, so 200 pixels left and
                // right, leaving a roughly square content area.
                if (gm.isTablet() == true && gm.isPortrait() == false)
                {
                    dialog.setPadding(difference / 2, dialog.getPaddingTop(), difference / 2, dialog.getPaddingBottom());
                }
                else
                {
                    dialog.setPadding(0, dialog.getPaddingTop(), 0, dialog.getPaddingBottom());
                }
            }
        });
    }

    public void updateSizeInfo()
    {
        View v = getView();

        if (v == null)
            return;

        RelativeLayout dialog = (RelativeLayout) v.findViewById(R.id.dialog);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Margins are taken from the dialog's current size: a 1000 by 800 dialog gets 50 pixels
        // left and right and 80 on top, with no bottom margin.
        params.setMargins((int)Math.round(dialog.getWidth() * .05), (int)Math.round(dialog.getHeight() * .10), (int)Math.round(dialog.getWidth() * .05), 0);
        dialog.setLayoutParams(params);
    }

    //
    // Custom methods
    //

    // Count is the current count
    public void updateUIWithCount(Integer count, boolean animate)
    {
        // The position of today within the current block of five; 0 means the block's fifth day.
        // For count 7 the remainder is 2, so the first two flames are lit and the other three
        // drawn in mono; for count 10 all five are lit.
        int remainder = count % 5;
        TextView labels[] = {number1, number2, number3, number4, number5};
        ImageView flames[] = {flame1, flame2, flame3, flame4, flame5};
        int loop = 0;

        // Set the count
        streakCountView.setText("" + count);

        // Illuminate flames
        for (ImageView f : flames)
        {
            if (loop < remainder || remainder == 0)
                f.setImageResource(R.drawable.streak_flame);
            else
                f.setImageResource(R.drawable.streak_flame_mono);

            loop++;
        }

        // Get the smallest number in the set
        int first = count;
        // Steps down to the first day of the current block; for count 7 it stops at 6, so the
        // boxes read 6 to 10, and for count 10 it also stops at 6.
        while (first % 5 != 1)
            first--;

        // Number the five boxes
        for (TextView label : labels)
        {
            label.setText("" + first);
            first++;
        }

        // Get the token count (# of bonuses earned)
        if (animate == true)
        {
            final int tokens = Integer.parseInt(infoMap.get("tokens"));
            final boolean resetStreak = infoMap.get("resetStreak").equalsIgnoreCase("true") ? true : false;

            if (tokens != 0)
            {
                int range = count;
                // Rounds down to a multiple of five for the message, so a count of 12 reports the
                // reward for a 10-day streak.
                while (range % 5 != 0)
                    range--;

                String messageFormat = LanguageManager.getSingleton().getLocalizedString(R.string.congrats_earned_tokens);
                final String message = String.format(messageFormat, tokens, range);

                String okButtonTitle = autoClaimed
                        ? LanguageManager.getSingleton().getLocalizedString(R.string.streak_awesome_claim_button)
                        : LanguageManager.getSingleton().getLocalizedString(R.string.claim_tokens);

                if (autoClaimed)
                    rewardBannerBlockingDismiss = true;

                // The button title is assigned on the object gm.banner returns, after the call
                // that creates it.
                gm.banner("global", LanguageManager.getSingleton().getLocalizedString(R.string.well_done), message, false, true, .25f, 0f, 1, new MyDialogListener()
                {
                    @Override
                    public void ok(String message)
                    {
                    }

                    @Override
                    public void cancel(String message)
                    {
                    }

                    @Override
                    public void onDialogHidden()
                    {
                        // Tokens come from the reward entry, not from tokens, and the balance
                        // label is then animated from its old value to gm.getTokens().
                        if (tokens != 0 && !streakRewardClaimed)
                        {
                            streakRewardClaimed = true;
                            gm.addTokens(Integer.parseInt(infoMap.get("reward")));
                            rm.claimStreakRewards(); // Tell the server the rewards were claimed
                            refreshTokenBalanceLabelAnimated();
                        }
                        // Cleared whether or not a claim ran, so the dialog can be dismissed again
                        // once the banner is gone.
                        rewardBannerBlockingDismiss = false;
                    }
                }).okButtonTitle = okButtonTitle;
            }
            else if (tokens == 0 && resetStreak)
                gm.banner("global", LanguageManager.getSingleton().getLocalizedString(R.string.streak_reset_title), LanguageManager.getSingleton().getLocalizedString(R.string.streak_reset_message), false, true, .25f, 7, 0, null);
            else if (tokens == 0 && count != 1)
                gm.banner("global", LanguageManager.getSingleton().getLocalizedString(R.string.great_streak), LanguageManager.getSingleton().getLocalizedString(R.string.keep_it_up), false, true, .25f, 7, 0, null);
            else if (tokens == 0 && count == 1) // Showing the very first day of the streak
                gm.banner("global", LanguageManager.getSingleton().getLocalizedString(R.string.keep_going), LanguageManager.getSingleton().getLocalizedString(R.string.play_daily_encouragement), false, true, .25f, 7, 0, null);
        }
    }

    /**
     * Takes the view as a parameter because it is called from onCreateView, before getView()
     * returns it.
     */
    private void refreshTokenBalanceLabel(View v)
    {
        if (v == null)
            return;

        TextView label = v.findViewById(R.id.tokenBalanceLabel);
        // The label is optional in the layout; without it nothing is updated.
        if (label != null)
        {
            int tokenCount = gm.getTokens();
            String text = String.format(com.torlenex.upwords.LanguageManager.getSingleton().getLocalizedString(R.string.you_have_tokens), tokenCount);
            label.setText(text);
        }
    }

    private void refreshTokenBalanceLabelAnimated()
    {
        View v = getView();
        if (v == null)
            return;

        final TextView label = v.findViewById(R.id.tokenBalanceLabel);
        if (label == null)
            return;

        // Extract starting number from label text
        final String currentText = label.getText() != null ? label.getText().toString() : "";
        int startValue;
        try
        {
            String digits = "";
            for (int i = 0; i < currentText.length(); i++)
            {
                char c = currentText.charAt(i);
                if (Character.isDigit(c)) digits += c;
            }
            startValue = digits.length() > 0 ? Integer.parseInt(digits) : 0;
        }
        catch (NumberFormatException e)
        {
            startValue = 0;
        }

        // The count-up runs from the number shown on screen to the balance in gm, which already
        // includes the newly added reward.
        int endValue = gm.getTokens();

        // Animate the number
        ValueAnimator countAnimator = ValueAnimator.ofInt(startValue, endValue);
        countAnimator.setDuration(600);
        countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Each frame re-formats the full localized sentence, so the label keeps its
                // wording while only the number changes over 600 ms.
                int animatedValue = (int) animation.getAnimatedValue();
                String formatted = String.format(
                        com.torlenex.upwords.LanguageManager.getSingleton().getLocalizedString(R.string.you_have_tokens),
                        animatedValue);
                label.setText(formatted);
            }
        });

        // Scale pulse
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(label, "scaleX", 1f, 1.15f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(label, "scaleY", 1f, 1.15f, 1f);
        scaleX.setDuration(400);
        scaleY.setDuration(400);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(countAnimator, scaleX, scaleY);
        set.start();
    }

    public void showModalBackground()
    {
        View v = getView();

        if (v == null)
            return;

        // Fetch views: modal

        final RelativeLayout modalBackground = (RelativeLayout) v.findViewById(R.id.modalBackground);

        // Animate fading in the modal background

        // Start the animation
        AnimatorSet set = new AnimatorSet();

        // Starts from 0, matching the alpha onStart sets just before, and lasts speed
        // milliseconds.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(modalBackground, "alpha", 0, 1);
        anim1.setDuration((int)(speed));
        anim1.setEvaluator(new FloatEvaluator());

        set.playTogether(anim1);
        set.start();
    }

    /**
     * Slide distance in pixels for show() and hide(); onGlobalLayout replaces it with the dialog's
     * height.
     */
    public int size = 100;
    public int sizeW = 100;
    /**
     * Duration shared by the background fade and the slide-in and slide-out animations.
     */
    public int speed = 300; // milliseconds

    // Slide in (based on window size)
    public void show()
    {
        View v = getView();

        if (v == null)
            return;

        // Fetch views: modal

        final RelativeLayout dialog = (RelativeLayout) v.findViewById(R.id.dialog);

        // Animate the entrance

        AnimatorSet set = new AnimatorSet();

        // Moves the dialog up from size pixels below its resting place while fading it from
        // transparent to opaque.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(dialog,"translationY",size,0);
        anim1.setDuration((int)(speed));
        anim1.setEvaluator(new FloatEvaluator());

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(dialog, "alpha", 0, 1);
        anim2.setDuration((int)(speed));
        anim2.setEvaluator(new FloatEvaluator());

        set.playTogether(anim1, anim2);
        set.start();

        // Tell the caller the dialog is showing
        set.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (myListener != null)
                    myListener.onDialogShowing();

                // The 500 ms wait lets the dialog settle before the animated update raises a
                // banner over it.
                if (infoMap != null)
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            // Update the UI
                            int streakCount = Integer.parseInt(infoMap.get("streakCount"));
                            updateUIWithCount(streakCount, true);
                        }
                    }, 500); // Pause before animating
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
    }

    /**
     * Held while the exit animation runs and cleared by animFinish.
     */
    private AnimatorSet hideSet = null;
    /**
     * Never reset, so each fragment instance runs its exit animation once; later hide() calls
     * return early.
     */
    private boolean hideStarted = false;

    // Slide out (based on window size)
    public void hide()
    {
        // Don't allow dismissing while animated reward banner is showing
        if (rewardBannerBlockingDismiss) return;

        View v = getView();

        // With no view there is nothing to animate, so the dialog is taken off the activity's
        // stack right away and the method returns at the next check.
        if (v == null)
        {
            // Tab no longer exists, safely remove dialog
            gm.activity.popDialogFragment(this);
        }

        // Don't do anything if view is missing for some reason
        if (v == null || hideStarted)
            return;

        // Prevent multiple hide() calls (dismissed callback firing extra times)
        hideStarted = true;

        // Fetch views: modal

        final RelativeLayout dialog = (RelativeLayout) v.findViewById(R.id.dialog);
        final RelativeLayout modalBackground = (RelativeLayout) v.findViewById(R.id.modalBackground);

        // Animate the exit

        hideSet = new AnimatorSet();

        // Starts from the dialog's current position and alpha rather than fixed values, so a hide
        // during the entrance slide continues smoothly from wherever it is.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(dialog, "translationY", dialog.getTranslationY(), size);
        anim1.setDuration((int)(speed));
        anim1.setEvaluator(new FloatEvaluator());

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(dialog, "alpha", dialog.getAlpha(), 0);
        anim2.setDuration((int)(speed));
        anim2.setEvaluator(new FloatEvaluator());

        // The background fades out together with the dialog so the screen behind appears as the
        // dialog leaves.
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(modalBackground, "alpha", modalBackground.getAlpha(), 0);
        anim2.setDuration((int)(speed));
        anim2.setEvaluator(new FloatEvaluator());

        hideSet.playTogether(anim1, anim2, anim3);

        // Don't allow other touch events to interrupt the fade-out
        dialog.setOnTouchListener(null);

        hideSet.start();

        final StreakFragment me = this;

        // Tell the caller the dialog is hidden (and destroy it)
        hideSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Runs on the main thread after the exit finishes; removal and the hidden callback
                // happen there, not in hide().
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
        });
    }

    // After the slide-out animation is done
    public void animFinish()
    {
        Activity activity = this.getActivity();

        // A fragment already detached from its activity is neither removed nor reported.
        if (activity == null)
            return;

        FragmentManager fragManager =  activity.getFragmentManager();

        if (fragManager != null)
        {
            // Allows removal even after the activity has saved its state, since this can run from
            // an animation callback at any time.
            fragManager.beginTransaction().remove(this).commitAllowingStateLoss();

            // Tell the caller the dialog is hidden (and destroyed)
            if (myListener != null)
                myListener.onDialogHidden();
        }

        hideSet = null;
    }

    // Slides in starting from the bottom of the screen
    @Override
    public void onStart()
    {
        super.onStart();

        // Assumes onCreateView has already produced a view, since the fragment has reached
        // onStart.
        View v = getView();

        final RelativeLayout dialog = (RelativeLayout) v.findViewById(R.id.dialog);
        final RelativeLayout modalBackground = (RelativeLayout) v.findViewById(R.id.modalBackground);

        // Set this blank until after the animation is successful
        dialog.setAlpha(0);

        // Hide the modal (without animation) so showModalBackground can fade it in (with animation)
        modalBackground.setAlpha(0);

        showModalBackground();
        show();
    }

    @Override
    public void onDestroy()
    {
        // Rebuilds the home fragment's list as this dialog goes away, before the superclass tears
        // the fragment down.
        gm.activity.homeFragment.buildListView();
        super.onDestroy();
    }
}
