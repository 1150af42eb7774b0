/*
 * Shows a pop-up panel with a title, an optional message and two or three buttons, over a modal
 * background that swallows touches. Callers set the text, mode, delay and listener through
 * configDropdown and configButtonTitles before the view exists. onCreateView reads the title,
 * message and mode, while show applies the button titles. onStart fades the panel in, either at
 * once or after myShowAfter seconds, and a layout listener keeps size equal to the panel height so
 * the slide starts just below its resting place. A button tap reports the button's text, then hide
 * animates out once, and animFinish removes the fragment and calls onDialogHidden.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

// ===================================================================================================================================
// MyMenuFragment Class
// ===================================================================================================================================
// This is a small pop-up dropdown menu (almost like an alert dialog)

public class MyMenuFragment extends MyFragment {

    /**
     * Optional; every use checks for null, so a menu without a listener still shows and hides.
     */
    public MyMenuListener myListener;
    /**
     * Read only in onCreateView, so a change made after the view is created is not shown.
     */
    public String myTitle = "Title";
    /**
     * A null message hides the description view instead of leaving it empty.
     */
    public String myMessage = "Message";
    /**
     * Button titles are applied in show, not onCreateView, so configButtonTitles still takes
     * effect after the view exists as long as show has not run yet.
     */
    public String button1Title = "Button1";
    public String button2Title = "Button2";
    public String button3Title = "Button3";
    /**
     * Delay in seconds before the fade-in; onStart converts it to milliseconds, so 0.5 waits 500
     * ms, and zero or a negative value shows at once.
     */
    public float myShowAfter = 0F;
    /**
     * Any value other than 0 keeps all three buttons visible.
     */
    public int myMode = 0; // 0=2 buttons,  1=3 buttons
    /**
     * Slide distance in pixels; it starts at 100 and is overwritten with the panel height on each
     * layout pass, so once laid out, show and hide move the panel by its own height.
     */
    public int size = 100;
    /**
     * Duration in milliseconds of every fade and slide.
     */
    public int speed = 300;

    /**
     * Set by the first hide that has a view and never cleared, so one instance animates out at
     * most once.
     */
    private boolean hideStarted = false;
    /**
     * Holds the running exit animation; animFinish clears it.
     */
    private AnimatorSet hideSet = null;

    // -----------------------------------------------------------------------------------------------------------------------------------
    // onCreateView
    // -----------------------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.menu_fragment, null);
        final RelativeLayout dialog = v.findViewById(R.id.rl);
        RelativeLayout modal = v.findViewById(R.id.modalBackground);

        if (myTitle == null) {
            TextView name = v.findViewById(R.id.name);
            name.setText(this.myTitle);
        }else {
            TextView name = v.findViewById(R.id.name);
            name.setText(this.myTitle);
        }

        // GONE removes the description from layout entirely, so no blank row is left where it
        // would be.
        if (myMessage == null) {
            TextView name = v.findViewById(R.id.description);
            name.setVisibility(View.GONE);
        }else {
            TextView description = v.findViewById(R.id.description);
            description.setText(this.myMessage);
        }

        final Button button1 = v.findViewById(R.id.Button1);
        final Button button2 = v.findViewById(R.id.Button2);
        final Button button3 = v.findViewById(R.id.Button3);

        // swallow touches so they don't reach the views behind the modal background
        modal.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Mode 0 removes the third button from layout; any other mode keeps all three.
        if (this.myMode == 0) {  // only 2
            button3.setVisibility(View.GONE);
        }

        button1.setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) {
            // Only the tapped button is disabled, which stops a second tap on it from reporting
            // again; hide ignores repeat calls through hideStarted.
            arg0.setEnabled(false);
            if (myListener != null) {
                // The listener gets the button's current text, which show set from button1Title.
                myListener.button1(button1.getText().toString());
            }
            // Hide runs after the listener, so the menu is still attached while the listener runs.
            MyMenuFragment.this.hide();
        }});

        button2.setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) {
            arg0.setEnabled(false);
            if (myListener != null) {
                myListener.button2(button2.getText().toString());
            }
            MyMenuFragment.this.hide();
        }});

        button3.setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) {
            arg0.setEnabled(false);
            if (myListener != null) {
                myListener.button3(button3.getText().toString());
            }
            MyMenuFragment.this.hide();
        }});

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RelativeLayout dialog = view.findViewById(R.id.dialog);
        // The global layout listener fires on every layout pass and is never removed, so size
        // tracks the latest panel height; for example, a 420-pixel panel makes show start at
        // translationY 420.
        dialog.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        size = dialog.getHeight();
                    }
                });
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // configDropdown
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void configDropdown(String title, String message, float showAfter, int mode, MyMenuListener listener) {
        // These values are read only in onCreateView and onStart, so this must be called before
        // the fragment is shown for them to take effect.
        this.myTitle = title;
        this.myMessage = message;
        this.myShowAfter = showAfter;
        this.myMode = mode;
        this.myListener = listener;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // configButtonTitles
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void configButtonTitles(String title1, String title2, String title3) {
        // The titles reach the buttons only when show runs.
        this.button1Title = title1;
        this.button2Title = title2;
        this.button3Title = title3;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // showModalBackground
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void showModalBackground() {
        // getView is null before onCreateView or after the view is destroyed, and then nothing
        // animates.
        View view = getView();
        if (view != null) {
            RelativeLayout modalBackground = view.findViewById(R.id.modalBackground);

            AnimatorSet set = new AnimatorSet();
            // The fade always starts from 0 rather than the current alpha; onStart sets alpha 0
            // first, so there is no visible jump.
            ValueAnimator a1 = ObjectAnimator.ofFloat(modalBackground, "alpha", 0f, 1f);
            a1.setDuration(this.speed);
            a1.setEvaluator(new FloatEvaluator());

            set.playTogether(a1);
            set.start();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // show
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void show() {
        View view = getView();
        if (view != null) {
            RelativeLayout dialog = view.findViewById(R.id.dialog);
            dialog.setAlpha(1f);

            Button b1 = view.findViewById(R.id.Button1);
            b1.setText(this.button1Title);
            Button b2 = view.findViewById(R.id.Button2);
            b2.setText(this.button2Title);
            Button b3 = view.findViewById(R.id.Button3);
            b3.setText(this.button3Title);

            AnimatorSet set = new AnimatorSet();
            // The panel slides up from size pixels below to its resting place while fading in;
            // with speed 300, both animations last 300 ms.
            ValueAnimator a1 = ObjectAnimator.ofFloat(dialog, "translationY", (float) this.size, 0f);
            a1.setDuration(this.speed);
            a1.setEvaluator(new FloatEvaluator());

            ValueAnimator a2 = ObjectAnimator.ofFloat(dialog, "alpha", 0f, 1f);
            a2.setDuration(this.speed);
            a2.setEvaluator(new FloatEvaluator());

            set.playTogether(a1, a2);
            set.start();
            // The listener is attached after start, which still works because the set ends on a
            // later frame; onDialogShowing fires once the panel is fully in.
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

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
            });
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // hide
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void hide() {
        View view = getView();

        // Without a view there is nothing to animate, so the fragment goes straight to
        // popDialogFragment, and neither the exit animation nor onDialogHidden follows.
        if (view == null) {
            gm.activity.popDialogFragment(this);
        }

        if (view != null && !this.hideStarted) { // guards against starting the hide animation twice
            this.hideStarted = true;

            final RelativeLayout dialog = view.findViewById(R.id.dialog);
            RelativeLayout modalBackground = view.findViewById(R.id.modalBackground);

            this.hideSet = new AnimatorSet();

            // Each animation starts from the current value rather than a fixed one, so hiding in
            // the middle of show continues from wherever the panel is; for example, translationY
            // 60 slides on to size.
            ValueAnimator a1 = ObjectAnimator.ofFloat(dialog, "translationY", dialog.getTranslationY(), (float) this.size);
            a1.setDuration(this.speed);
            a1.setEvaluator(new FloatEvaluator());

            ValueAnimator a2 = ObjectAnimator.ofFloat(dialog, "alpha", dialog.getAlpha(), 0f);
            a2.setDuration(this.speed);
            a2.setEvaluator(new FloatEvaluator());

            // The modal background fades out together with the panel.
            ObjectAnimator a3 = ObjectAnimator.ofFloat(modalBackground, "alpha", modalBackground.getAlpha(), 0f);
            a2.setDuration(this.speed);
            a2.setEvaluator(new FloatEvaluator());

            this.hideSet.playTogether(a1, a2, a3);
            // Any touch listener on the panel is cleared while it leaves.
            dialog.setOnTouchListener(null);
            this.hideSet.start();
            final MyMenuFragment me = this;
            this.hideSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removal waits for the end of the animation, so the panel is seen leaving
                    // before the fragment goes.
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

    // -----------------------------------------------------------------------------------------------------------------------------------
    // animFinish
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void animFinish() {
        // Without an activity the fragment is not removed, onDialogHidden is not called and
        // hideSet stays set.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        if (fm != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where commit would throw; the cost is that the removal may be lost
            // if that state is restored.
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
            if (this.myListener != null) {
                // This is called right after the commit, and commits are carried out later, so the
                // fragment may still be attached here.
                this.myListener.onDialogHidden();
            }
        }
        this.hideSet = null;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // onStart - called when the fragment is starting (when it is shown)
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void onStart() {
        super.onStart();

        // getView is assumed non-null here, which holds once onCreateView has returned a view.
        RelativeLayout dialog = getView().findViewById(R.id.dialog);
        RelativeLayout modal = getView().findViewById(R.id.modalBackground);
        // Both views start invisible, so nothing flashes before the fade-in or during the delay.
        dialog.setAlpha(0);
        modal.setAlpha(0);

        if (this.myShowAfter > 0) {
            // The Handler belongs to the calling thread, which is the main thread for lifecycle
            // callbacks, so the delayed show runs on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view is checked again because the fragment may have been removed during
                    // the delay.
                    if (getView() != null) {
                        MyMenuFragment.this.showModalBackground();
                        MyMenuFragment.this.show();
                    }
                }
            }, (long) (this.myShowAfter * 1000f));
        }else{
            this.showModalBackground();
            this.show();
        }

    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // onDestroy - called when the fragment is being destroyed
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void onDestroy() {
        super.onDestroy();
    }


}
