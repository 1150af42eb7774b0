/*
 * Shows one computer challenge in a modal dialog and lets the player join it by spending a token.
 * The public m* fields must be filled before onViewCreated runs, which copies them into the text
 * views and image. onStart resets both layers to transparent, then fades in the background and
 * slides the dialog up. The close button, a tap outside the dialog, or the end of a join attempt
 * all call hide. hide runs its exit animation once, then animFinish removes the fragment and calls
 * myListener.onDialogHidden. The measured size field sets how far both the entrance and exit
 * slides travel.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;

public class ComputerChallengeFragment extends MyFragment {
    /**
     * Optional callback target; every use checks it for null first.
     */
    public ComputerChallengeListener myListener;
    /**
     * Challenge id sent to the server when joining.
     */
    public String mId = "";
    /**
     * These defaults are shown as-is if a caller never overwrites them.
     */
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
     * Dialog height in pixels, written by the layout listener and used as the slide distance; 100
     * is only used until the first layout pass.
     */
    public int size = 100;
    public int sizeW = 100;
    /**
     * Duration in milliseconds of every animation in this fragment.
     */
    public int speed = 300;
    /**
     * Set on the first hide and never cleared, so later close taps or touches cannot start a
     * second exit animation.
     */
    private boolean hideStarted = false;
    /**
     * Held while the exit animation runs and cleared in animFinish.
     */
    private AnimatorSet hideSet = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.computer_challenge_fragment, null);

        Button closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        Button joinChallengeButton = view.findViewById(R.id.joinChallengeButton);
        // Captured because inside the anonymous listeners `this` refers to the listener, not the
        // fragment.
        final ComputerChallengeFragment me = this;
        joinChallengeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The token balance is checked on the device before the server call, and a token
                // is deducted only after the join succeeds.
                final int tokens = gm.getTokens();

                if (tokens > 0) {
                    rm.joinComputerChallenge(mId, new RestMonkeyListener() {
                        @Override
                        public void foundError(String message) {
                            // display error message.
                            if (message != null) {
                                rm.displayError(message, "global");
                            }
                        }

                        @Override
                        public void joinedChallengeComplete(final String result) {
                            super.joinedChallengeComplete(result);
                            // A non-null result counts as success and is passed to getGame as the
                            // joined game.
                            if (result != null) {
                                // Deducts exactly one token, whatever text mCost shows.
                                gm.useTokens(1);
                                gm.playSound("coin2");
                                gm.banner("global", "Info", LanguageManager.getSingleton().getLocalizedString(R.string.challenge_joined), false, true, 0, 3, 0, new MyDialogListener() {
                                    @Override
                                    public void ok(String itemName) throws JSONException {

                                    }

                                    @Override
                                    public void cancel(String itemName) {

                                    }

                                    @Override
                                    public void onDialogHidden() {
                                        // Runs only after the success banner is dismissed: closes
                                        // this dialog, reloads the game list, loads the new game,
                                        // then steps back twice in the activity.
                                        me.hide();
                                        gm.refreshGames();
                                        gm.getGame(result);
                                        gm.activity.goBack(null);
                                        gm.activity.goBack(null);
                                    }
                                });
                            }
                            else {
                                gm.banner("global", "Info", LanguageManager.getSingleton().getLocalizedString(R.string.problem_joining_challenge), false, true, 0, 3, 0, new MyDialogListener() {
                                    @Override
                                    public void ok(String itemName) throws JSONException {

                                    }

                                    @Override
                                    public void cancel(String itemName) {

                                    }

                                    @Override
                                    public void onDialogHidden() {
                                        // On failure the dialog just closes, and no token is
                                        // spent.
                                        me.hide();
                                    }
                                });
                            }
                        }
                    });
                }
                else {
                    // No listener is given, so the dialog stays open behind the out-of-tokens
                    // alert.
                    gm.banner("global", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.out_of_tokens_message), false, true, 0, 0, 1, null);
                }
            }
        });

        RelativeLayout mainView = view.findViewById(R.id.modalBackground);
        // A touch on the dimmed background anywhere outside the dialog closes it, and returning
        // true consumes the event.
        mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hide();
                return true;
            }
        });

        RelativeLayout dialog = view.findViewById(R.id.dialog);
        // Consumes touches on the dialog itself so they never reach the background listener and
        // close it.
        dialog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewTreeObserver vto = ((RelativeLayout)view.findViewById(R.id.dialog)).getViewTreeObserver();
        final RelativeLayout dialog = view.findViewById(R.id.dialog);
        // The listener is never removed, so size and the padding are recalculated on every layout
        // pass, including after rotation.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                size = dialog.getHeight();
                // On a landscape tablet the extra width is split into side padding. For example, a
                // 1280x800 view gives diff 480, so each side gets 240 px. Phones and portrait
                // screens get zero horizontal padding.
                int diff = view.getWidth() - view.getHeight();
                if (!gm.isTablet() || gm.isPortrait()) {
                    dialog.setPadding(0, dialog.getPaddingTop(), 0, dialog.getPaddingBottom());
                }
                else {
                    dialog.setPadding(diff / 2, dialog.getPaddingTop(), diff / 2, dialog.getPaddingBottom());
                }
            }
        });

        TextView challengeName = view.findViewById(R.id.challengeName);
        challengeName.setText(mName);

        TextView challengeSkill = view.findViewById(R.id.challengeSkill);
        challengeSkill.setText(mSkill);

        TextView challengeCost = view.findViewById(R.id.challengeCost);
        // Cost uses the singular token label and reward uses the plural, whatever the number is.
        challengeCost.setText(mCost + " " + LanguageManager.getSingleton().getLocalizedString(R.string.token_singular));

        TextView challengeReward = view.findViewById(R.id.challengeReward);
        challengeReward.setText(mReward + " " + LanguageManager.getSingleton().getLocalizedString(R.string.tokens_plural));

        TextView challengeDaysActive = view.findViewById(R.id.challengeDaysActive);
        challengeDaysActive.setText(mDaysActive + " " + LanguageManager.getSingleton().getLocalizedString(R.string.day_singular));

        TextView challengeTitle = view.findViewById(R.id.challengeTitle);
        challengeTitle.setText(mTitle);

        TextView challengeMessage = view.findViewById(R.id.challengeMessage);
        challengeMessage.setText(mMessage);

        TextView challengeTimeLimit = view.findViewById(R.id.challengeTimeLimit);
        // The raw time limit is formatted by the game manager, with the localized "ends in" text
        // as its prefix.
        challengeTimeLimit.setText(gm.convertChallengeDateString(mTimeLimit, LanguageManager.getSingleton().getLocalizedString(R.string.current_challenge_ends_in)));

        ImageView imageView = view.findViewById(R.id.imageView);
        print("loading " + mIcon);
        gm.loadAvatar(imageView, mIcon, false);
    }

    /**
     * Grows the image to at least a fifth of the dialog width and never shrinks it. The division
     * is integer division, so a width of 1003 gives 200. It then sets the dialog margins to 5% of
     * its width on each side, 10% of its height on top, and the ad height plus 10 px at the
     * bottom. For example, a 1000x1600 dialog with no ad gets margins 50, 160, 50 and 10. It reads
     * the current dialog size, so it gives meaningful values only after layout.
     */
    public void updateSizeInfo() {
        View view = getView();
        if (view == null) {
            return;
        }

        RelativeLayout dialog = view.findViewById(R.id.dialog);
        ImageView imageView = view.findViewById(R.id.imageView);
        if (Math.round(dialog.getWidth() / 5) > imageView.getLayoutParams().height) {
            imageView.getLayoutParams().height = Math.round(dialog.getWidth() / 5);
        }
        if (Math.round(dialog.getWidth() / 5) > imageView.getLayoutParams().width) {
            imageView.getLayoutParams().width = Math.round(dialog.getWidth() / 5);
        }
        imageView.requestLayout();

        int adHeight = 0;
        // With no ad size the bottom margin is just 10 px.
        if (gm.adSize != null) {
            adHeight = gm.adSize.getHeightInPixels(getContext());
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.
                LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins((int)Math.round(dialog.getWidth() * 0.05), (int)Math.round(dialog.getHeight() * 0.1), (int)Math.round(dialog.getWidth() * 0.05), adHeight + 10);
        dialog.setLayoutParams(params);
    }

    /**
     * Fades the background from fully transparent to opaque over speed ms; no view means nothing
     * happens.
     */
    public void showModalBackground() {
        View view = getView();
        if (view == null) {
            return;
        }

        RelativeLayout modalBackground = view.findViewById(R.id.modalBackground);
        AnimatorSet backgroundSet = new AnimatorSet();
        ValueAnimator backgroundFadeIn = ObjectAnimator.ofFloat(modalBackground, "alpha", 0.0f, 1.0f);
        backgroundFadeIn.setDuration(speed);
        backgroundFadeIn.setEvaluator(new FloatEvaluator());
        backgroundSet.playTogether(backgroundFadeIn);
        backgroundSet.start();
    }

    public void show() {
        View view = getView();
        if (view == null) {
            return;
        }

        RelativeLayout dialog = view.findViewById(R.id.dialog);

        AnimatorSet set = new AnimatorSet();
        // Starts size pixels below its resting place and rises to 0 while fading in, so both
        // changes finish together.
        ValueAnimator slideIn = ObjectAnimator.ofFloat(dialog, "translationY", size, 0);
        slideIn.setDuration(speed);
        slideIn.setEvaluator(new FloatEvaluator());
        ValueAnimator fadeIn = ObjectAnimator.ofFloat(dialog, "alpha", 0, 1);
        fadeIn.setDuration(speed);
        fadeIn.setEvaluator(new FloatEvaluator());
        set.playTogether(slideIn, fadeIn);
        set.start();

        // onDialogShowing fires only after the entrance animation ends.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Notify the listener once the dialog is done appearing.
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
        });
    }

    public void hide() {
        View view = getView();
        // With no view there is nothing to animate, so the activity pops the fragment directly and
        // the method returns.
        if (view == null) {
            gm.activity.popDialogFragment(this);
        }
        if (view == null || hideStarted) {
            return;
        }
        hideStarted = true;
        RelativeLayout dialog = view.findViewById(R.id.dialog);
        RelativeLayout modalBackground = view.findViewById(R.id.modalBackground);

        hideSet = new AnimatorSet();
        // Animates from the current translation and alpha, so a hide that interrupts show
        // continues smoothly from wherever the dialog is.
        ValueAnimator slideOut = ObjectAnimator.ofFloat(dialog, "translationY", dialog.getTranslationY(), size);
        slideOut.setDuration(speed);
        slideOut.setEvaluator(new FloatEvaluator());
        ValueAnimator fadeOut = ObjectAnimator.ofFloat(dialog, "alpha", dialog.getAlpha(), 0);
        fadeOut.setDuration(speed);
        fadeOut.setEvaluator(new FloatEvaluator());
        ValueAnimator fadeOutMainView = ObjectAnimator.ofFloat(modalBackground, "alpha", modalBackground.getAlpha(), 0);
        fadeOutMainView.setDuration(speed);
        fadeOutMainView.setEvaluator(new FloatEvaluator());
        hideSet.playTogether(slideOut, fadeOut, fadeOutMainView);
        // The dialog stops consuming touches during the exit, and repeated hide calls are ignored
        // by hideStarted.
        dialog.setOnTouchListener(null);
        hideSet.start();

        final ComputerChallengeFragment me = this;
        hideSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removal and the hidden callback happen only once the exit animation finishes.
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

    /**
     * Removes this fragment with commitAllowingStateLoss, so the removal still runs after the
     * activity has saved its state. If the activity is gone, it returns early: the listener is not
     * notified and hideSet is not cleared.
     */
    public void animFinish() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        FragmentManager manager = activity.getFragmentManager();

        if (manager != null) {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
            // The listener is told only when a fragment manager was available to remove the
            // fragment.
            if (myListener != null) {
                myListener.onDialogHidden();
            }
        }
        hideSet = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // This assumes the view exists, since onStart comes after onCreateView.
        RelativeLayout dialog = getView().findViewById(R.id.dialog);
        RelativeLayout modalBackground = getView().findViewById(R.id.modalBackground);
        // Both layers are forced transparent before the fade-ins, so each start replays the full
        // entrance from invisible.
        dialog.setAlpha(0);
        modalBackground.setAlpha(0);

        showModalBackground();
        show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
