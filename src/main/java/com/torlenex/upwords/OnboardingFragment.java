/*
 * Runs a five-image onboarding slideshow inside a dialog, choosing Spanish or default images once
 * at creation and cross-fading to the next image on each continue tap. After the last image, a
 * further tap slides and fades the dialog out, removes the fragment when that animation ends, and
 * calls gm.showLiveHelp after 600 ms. onStart makes the dialog transparent and then slides it into
 * view. The shared size field, refreshed from the dialog height on each layout pass, is the slide
 * distance for both show and hide.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

public class OnboardingFragment extends MyFragment {

    int []imageResIds;
    int []imageResIds_es;
    ImageView onboardImage;
    Button continueButton;
    /**
     * Holds the index of the image now displayed; -1 means none yet, and continueAction increments
     * it after each transition.
     */
    int imageIndex = -1;
    Drawable []drawables;
    /**
     * Guards hide so the exit animation and its removal are started only once, even if hide is
     * called again.
     */
    private boolean hideStarted = false;
    private AnimatorSet hideSet = null;
    /**
     * Duration in milliseconds of both the show and hide animations.
     */
    public int speed = 300;
    /**
     * Slide distance in pixels; it stays 100 until the first layout pass replaces it with the
     * dialog height.
     */
    public int size = 100;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboard_fragment, null);

        imageResIds = new int[]{
                R.drawable.onboard1_v6,
                R.drawable.onboard2_v6,
                R.drawable.onboard3_v6,
                R.drawable.onboard4_v6,
                R.drawable.onboard5_v6,
        };

        imageResIds_es = new int[]{
                R.drawable.onboard1_es,
                R.drawable.onboard2_es,
                R.drawable.onboard3_es,
                R.drawable.onboard4_es,
                R.drawable.onboard5_es,
        };

        // All drawables are loaded here once, so continueAction only indexes into the drawables
        // array and never reloads resources.
        if (LanguageManager.getSingleton().isSpanish()) {
            drawables = new Drawable[imageResIds_es.length];

            for (int f=0;f < imageResIds_es.length;f++) {
                drawables[f] = ContextCompat.getDrawable(gm.activity, imageResIds_es[f]);
            }
        } else {
            drawables = new Drawable[imageResIds.length];

            for (int f = 0; f < imageResIds.length; f++) {
                drawables[f] = ContextCompat.getDrawable(gm.activity, imageResIds[f]);
            }
        }
        continueButton = (Button)view.findViewById(R.id.continueButton);
        onboardImage = (ImageView) view.findViewById(R.id.onboardImage);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                continueAction();
            }
        });

        RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Runs on every global layout pass, so size tracks the dialog height after
                // rotation or resizing.
                size = dialog.getHeight();
                // On landscape tablets, center the dialog by padding out the extra width
                int horizExtraSpace = (view.getWidth() - view.getHeight());
                if (gm.isTablet() && !gm.isPortrait()) {
                    dialog.setPadding(horizExtraSpace / 2,
                            dialog.getPaddingTop(),
                            horizExtraSpace / 2,
                            dialog.getPaddingBottom());
                } else {
                    dialog.setPadding(0,
                            dialog.getPaddingTop(),
                            0,
                            dialog.getPaddingBottom());
                }
            }
        });

        // Shows the first image right away; it must run after onboardImage is looked up, and it
        // moves imageIndex from -1 to 0.
        continueAction();

        return view;
    }

    void continueAction() {
        // With five drawables, taps advance imageIndex from 0 to 4; once it is 4, 4 + 1 < 5 fails
        // and the dialog is hidden instead.
        if (imageIndex + 1 < drawables.length) {
            Drawable []layers;

            // The first image has nothing to transition from, so it transitions to itself
            if (imageIndex == -1) {
                layers = new Drawable[] {drawables[0], drawables[0]};
            } else {
                layers = new Drawable[]{drawables[imageIndex], drawables[imageIndex + 1]};
            }

            TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
            onboardImage.setImageDrawable(transitionDrawable);
            // Cross-fades from the first layer to the second over 200 ms.
            transitionDrawable.startTransition(200);
            imageIndex++;
        } else {
            hide();
            // The 600 ms delay is longer than the default 300 ms hide animation, so the slide-out
            // plays before gm.showLiveHelp is called.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gm.showLiveHelp();
                }
            }, 600);
        }

    }

    public void show() {

        // getView returns null before the view is created or after it is destroyed, and in that
        // case nothing is animated.
        View view = getView();

        if (view != null) {
            final RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);

            AnimatorSet set = new AnimatorSet();

            // Starts size pixels below the resting position and moves up to 0 while fading from
            // transparent to opaque.
            ValueAnimator animSlide = ObjectAnimator.ofFloat(dialog, "translationY", size, 0);
            animSlide.setDuration(speed);
            animSlide.setEvaluator(new FloatEvaluator());

            ValueAnimator animFade = ObjectAnimator.ofFloat(dialog, "alpha", 0, 1);
            animFade.setDuration(speed);
            animFade.setEvaluator(new FloatEvaluator());

            set.playTogether(animSlide, animFade);
            set.start();
            // Every callback here is empty, so this listener has no effect.
            set.addListener(new Animator.AnimatorListener() {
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
    }

    public void hide() {

        View view = getView();
        // Without a view there is nothing to animate, so the fragment is removed at once through
        // gm.activity.popDialogFragment.
        if (view == null) {
            gm.activity.popDialogFragment(this);
        }

        if (view != null && hideStarted == false) {
            hideStarted = true;
            final RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);

            hideSet = new AnimatorSet();

            // Starting from the current translation and alpha lets a hide that begins mid-show
            // continue from where the dialog is.
            ValueAnimator animSlide = ObjectAnimator.ofFloat(dialog, "translationY", dialog.getTranslationY(), size);
            animSlide.setDuration(speed);
            animSlide.setEvaluator(new FloatEvaluator());

            ValueAnimator animFade = ObjectAnimator.ofFloat(dialog, "alpha", dialog.getAlpha(), 0f);
            animFade.setDuration(speed);
            animFade.setEvaluator(new FloatEvaluator());

            hideSet.playTogether(animSlide, animFade);

            dialog.setOnTouchListener(null);
            hideSet.start();

            // NOTE, this should always be last as it sets variables to null
            OnboardingFragment me = this;
            // The animation runs on later frames, so a listener added after start still receives
            // onAnimationEnd, which removes the fragment.
            hideSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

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

    public void animFinish() {

        // getActivity returns null once the fragment is detached, and removal is then skipped.
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        FragmentManager fm = activity.getFragmentManager();

        if (fm != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where a plain commit would throw.
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }

        hideSet = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        View view = getView();
        RelativeLayout liveHelpView = (RelativeLayout) view.findViewById(R.id.dialog);
        // Without this the dialog would appear fully opaque for a moment before show's fade-in
        // starts from 0.
        liveHelpView.setAlpha(0.0f);
        show();
    }
}
