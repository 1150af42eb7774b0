/*
 * Shows a modal dialog with a player's play counts and an animated rank wheel, sliding and fading
 * in over a dimmed background, then sliding out and removing itself. The caller fills the public
 * count, rank and size fields before the view is created, because onViewCreated reads them only
 * once. onStart sets both layers transparent and then runs showModalBackground and show, with show
 * notifying the listener when it ends. A background touch or the close button calls hide, which
 * animates out once and then calls animFinish to remove the fragment and notify the listener.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.ParticleSystem;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

public class UpworthyFragment extends MyFragment {

    /**
     * Receives onDialogShowing when the show animation ends and onDialogHidden after removal; null
     * means nobody is told.
     */
    public UserInfoListener myListener;
    /**
     * Shown as text once, in onViewCreated; later changes don't update the view.
     */
    public int possiblePlays = 0;
    public int higherScoringPlays = 0;
    /**
     * Target of the wheel's secondary progress animation; at 98 or more, confetti starts when that
     * animation ends.
     */
    public int rank = 0;
    /**
     * Distance in pixels the dialog travels: show slides it from this offset up to 0, and hide
     * slides it back down to it. On tablets the layout listener replaces it with the dialog's
     * height.
     */
    public int size = 100;
    /**
     * Kept in step with the dialog width; this class only reads it in the layout listener's change
     * test.
     */
    public int sizeW = 100;
    /**
     * Duration in milliseconds for the fade and slide animations.
     */
    public int speed = 300;
    public boolean showTokenMessage = true;
    /**
     * Set by the first hide with a view and never reset here, so later hide calls on the same
     * instance do nothing.
     */
    private boolean hideStarted = false;
    private AnimatorSet hideSet = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.upworthy_fragment, null);

        final FrameLayout rlParent = (FrameLayout) v.findViewById(R.id.rl);

        RelativeLayout rlModalBackground = (RelativeLayout) v.findViewById(R.id.modalBackground);
        // Every touch event on the dimmed area, including the first press, starts hiding; hide's
        // guard keeps repeated events from starting a second animation.
        rlModalBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hide();
                return true; // prevent passing the event to the background view
            }
        });

        Button closeButton = (Button) v.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide();
            }
        });

        Button helpButton = (Button) v.findViewById(R.id.infoButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String s = "Only 1 token is used per turn. Check as many words as you like during a turn.";
                gm.banner("center", "Info", s, false, true, 0, 7.0f, RelativeLayout.RIGHT_OF, null);
            }
        });

        return v;
    }

    public void showConfetti(View v) {
        KonfettiView viewKonfetti = (KonfettiView) v.findViewById(R.id.viewKonfetti);
        ParticleSystem ps = viewKonfetti.build()
                .addColors(Color.rgb(220,165,165), Color.rgb(146,173,173), Color.rgb(216, 246, 200), Color.rgb(202, 54, 45), Color
                        .rgb(254, 241, 81), Color.rgb(156, 252, 247), Color.rgb(240, 157, 61), Color.rgb(200, 252,
                        100), Color.rgb(162, 90, 90))
                .setDirection(0.0, 359.0)
                .setSpeed(1f, 3f)
                .setFadeOutEnabled(false)
                .setTimeToLive(5000L)
                .addShapes(Shape.RECT)
                .addSizes(new Size(12, 5f), new Size(8, 5f), new Size(14, 5f))
                .setPosition(-50f, viewKonfetti.getWidth() + 50f, -50f, -50f);
        // Emits 50 particles per second for 5 seconds; each particle lives 5 seconds.
        ps.streamFor(50, 5000L);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
        final ViewTreeObserver vto = dialog.getViewTreeObserver();

        // Only on tablets, each layout pass copies the dialog's current height and width into size
        // and sizeW, so the slide distance follows the laid-out dialog instead of the default 100.
        if (gm.tablet) vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (dialog.getHeight() != size || dialog.getWidth() != sizeW) {
                    size = dialog.getHeight();
                    sizeW = dialog.getWidth();
                }
            }
        });

        // show the play counts
        TextView tvHigherScoringPlays = (TextView) view.findViewById(R.id.higherScoringValue);
        TextView tvPossiblePlays = (TextView) view.findViewById(R.id.possiblePlaysValue);
        tvHigherScoringPlays.setText(String.valueOf(higherScoringPlays));
        tvPossiblePlays.setText(String.valueOf(possiblePlays));

        // animate the progress bar
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressWheel);
        final TextView tvProgressValue = (TextView) view.findViewById(R.id.progressValue);
        AnimatorSet mAnimationSet = new AnimatorSet();

        // Animates the wheel from 0 to rank over 4 seconds; each frame also writes the current
        // value under "Rank" in the centre label.
        ValueAnimator anim = ObjectAnimator.ofInt(progress,
                "secondaryProgress", 0, rank);

        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(4000);
        anim.setEvaluator(new FloatEvaluator());

        // Add a listener to update the text view
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tvProgressValue.setText("Rank\n" + animation.getAnimatedValue().toString());
            }
        });

        mAnimationSet.play(anim);
        mAnimationSet.start(); // for animation to take place
        // Added after start, so onAnimationStart is missed, but onAnimationEnd still fires when
        // the run finishes.
        mAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (rank >= 98)
                    showConfetti(view);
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
     * Only the listener is kept; the string argument is not stored.
     */
    public void configInfo(String s, UserInfoListener listener) {
        myListener = listener;
    }

    /**
     * Does nothing until the view exists. Margins and the wheel size come from the dialog's
     * current size, so it must run after layout.
     */
    public void updateSizeInfo() {
        View view = getView();

        if (view == null) {
            return;
        }

        RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressWheel);
        TextView tvProgressValue = (TextView) view.findViewById(R.id.progressValue);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        // Example: a 900 by 1600 dialog gets left 45, top 160 and right 45 plus the tablet
        // padding.
        layoutParams.setMargins((int) Math.round(dialog.getWidth() * 0.05), (int) Math.round(dialog.getHeight() * 0.1), (int) Math.round(dialog.getWidth() * 0.05 + gm.tabletPadding), 0);
        dialog.setLayoutParams(layoutParams);

        // The test uses a quarter of the width but the new size is a third, so the wheel only
        // grows. For a width of 900, a 200 px wheel is below 225 and becomes 300, and then stays
        // put because 300 is not below 225.
        if (Math.round(dialog.getWidth() / 4) > progress.getLayoutParams().height) {
            progress.getLayoutParams().height = Math.round(dialog.getWidth() / 3);
            tvProgressValue.getLayoutParams().height = Math.round(dialog.getWidth() / 3);
        }

        if (Math.round(dialog.getWidth() / 4) > progress.getLayoutParams().width) {
            progress.getLayoutParams().width = Math.round(dialog.getWidth() / 3);
            tvProgressValue.getLayoutParams().width = Math.round(dialog.getWidth() / 3);
        }

        // The height and width fields were changed in place, so both views need a new layout pass
        // to apply them.
        progress.requestLayout();
        tvProgressValue.requestLayout();

    }

    public void showModalBackground() {
        View view = getView();

        if (view == null) return;

        RelativeLayout modalBackground = (RelativeLayout) view.findViewById(R.id.modalBackground);
        AnimatorSet moveModal = new AnimatorSet();

        // Fades the dimmed background from transparent to opaque.
        ValueAnimator rotateAnimator = ObjectAnimator.ofFloat(modalBackground, "alpha", 0f, 1f);
        rotateAnimator.setDuration(speed);
        rotateAnimator.setEvaluator(new FloatEvaluator());

        moveModal.playTogether(rotateAnimator);
        moveModal.start(); // for animation to take place

    }

    public void show() {
        View view = getView();

        if (view == null) return;

        RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
        AnimatorSet mAnimationSet = new AnimatorSet();

        // Starts the dialog size pixels below its resting place and fades it in while it rises to
        // offset 0.
        ValueAnimator moveY = ObjectAnimator.ofFloat(dialog, "translationY", size, 0f);
        moveY.setDuration(speed);
        moveY.setEvaluator(new FloatEvaluator());
        ValueAnimator showBackground = ObjectAnimator.ofFloat(dialog, "alpha", 0f, 1f);
        showBackground.setDuration(speed);
        showBackground.setEvaluator(new FloatEvaluator());

        mAnimationSet.playTogether(moveY, showBackground);
        mAnimationSet.start();
        mAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // fire listener
                if (myListener != null) myListener.onDialogShowing();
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

        // With no view there is nothing to animate, so the fragment is popped at once and the
        // early return below skips the animation.
        View view = getView();

        // just remove the dialog fragment if view isn't available
        if (view == null) {
            gm.activity.popDialogFragment(this);
        }

        // make certain we only run this code once
        if (view == null || hideStarted) return;

        hideStarted = true;

        final RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
        RelativeLayout modalBackground = (RelativeLayout) view.findViewById(R.id.modalBackground);

        hideSet = new AnimatorSet();

        // Starts from the current offset and alpha, so hiding during the show animation continues
        // smoothly from wherever the dialog is.
        ValueAnimator moveY = ObjectAnimator.ofFloat(dialog, "translationY", dialog.getTranslationY(), size);
        moveY.setDuration(speed);
        moveY.setEvaluator(new FloatEvaluator());
        ValueAnimator hideBackground = ObjectAnimator.ofFloat(dialog, "alpha", dialog.getAlpha(), 0f);
        hideBackground.setDuration(speed);
        hideBackground.setEvaluator(new FloatEvaluator());

        // Fades the dimmed background out in the same set as the dialog.
        ObjectAnimator hideModal = ObjectAnimator.ofFloat(modalBackground, "alpha", modalBackground.getAlpha(), 0f);
        hideBackground.setDuration(speed);
        hideBackground.setEvaluator(new FloatEvaluator());

        hideSet.playTogether(moveY, hideBackground, hideModal);

        dialog.setOnTouchListener(null); // stop handling touches on the dialog

        hideSet.start();
        final UpworthyFragment fragment = this; // remember the key elements for use after animations
        hideSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removes the fragment and notifies the listener first; then the token banner
                // appears unless a caller set showTokenMessage to false.
                fragment.animFinish(); // finish the process

                if (showTokenMessage)
                    gm.banner("CENTER", "Alert", "1 token used", false, false, 0.0f, 3.0f, 0, null);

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
     * If the fragment is already detached, it returns with nothing removed and no listener called.
     */
    public void animFinish() {
        Activity activity = getActivity();
        if (activity == null) return;
        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager != null) {
            // Allowing state loss lets the removal go through even after the activity has saved
            // its state, for example when the animation ends while the app is in the background.
            fragmentManager.beginTransaction().remove(UpworthyFragment.this).commitAllowingStateLoss();
            if (myListener != null)
                myListener.onDialogHidden();
        }
        hideSet = null;

    }

    @Override
    public void onStart() {
        super.onStart();

        // Both layers start fully transparent so that the two fade-in animations start from
        // invisible rather than jumping.
        RelativeLayout dialog = (RelativeLayout) getView().findViewById(R.id.dialog);
        RelativeLayout modalBackground = (RelativeLayout) getView().findViewById(R.id.modalBackground);

        // fire animation
        dialog.setAlpha(0.0f);
        modalBackground.setAlpha(0.0f);
        showModalBackground();
        show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
