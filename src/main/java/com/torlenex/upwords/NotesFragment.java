/*
 * Shows an editable note in a panel that slides up over a modal background and sends the text when
 * closed. onCreateView fills the text box from note, and onStart fades in the background and the
 * panel. A layout listener keeps size equal to the panel height and, on a landscape tablet, pads
 * the panel so its content is no wider than the view is tall. hide passes gameID and the text to
 * rm.setNote, then animates out once. animFinish removes the fragment and, when
 * rm.isLocallyConfirmed() returns false, calls goBack 250 ms later.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

// ===================================================================================================================================
// NotesFragment Class
// ===================================================================================================================================

public class NotesFragment extends MyFragment {

    public ConstraintLayout aboutBox;
    public Button closeButton;
    public EditText textBox;
    /**
     * The initial text, read once in onCreateView; a null note leaves the text box as inflated.
     */
    public String note;
    /**
     * The key sent with the text to setNote on every hide.
     */
    public String gameID;

    /**
     * Slide distance in pixels, replaced by the panel height on each layout pass.
     */
    public int size = 100;
    public int sizeW = 100;
    /**
     * Duration in milliseconds of every fade and slide.
     */
    public int speed = 300;

    /**
     * Set by the first hide that has a view and never cleared, so the exit animation runs at most
     * once per instance, while the note is still sent on every call.
     */
    private boolean hideStarted = false;
    private AnimatorSet hideSet = null;

    // -----------------------------------------------------------------------------------------------------------------------------------
    // onCreateView
    // -----------------------------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notes_fragment, null);

        this.closeButton = v.findViewById(R.id.closeButton);
        this.aboutBox = v.findViewById(R.id.notesAbout);
        this.textBox = v.findViewById(R.id.notesText);

        gm.forceTextSize(this.textBox, 16f);

        this.closeButton.setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) {
            NotesFragment.this.hide();
        }});

        // The text set here, together with any edits, is what hide later sends.
        if (this.note != null) {
            this.textBox.setText(this.note);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RelativeLayout dialog = view.findViewById(R.id.dialog);
        // This runs on every layout pass; for a 1280 x 800 view, with isTablet() true and
        // isPortrait() false, t2 is 480, giving 240 pixels of padding on each side, so a 1280-wide
        // panel keeps 800 pixels for content, equal to the height.
        dialog.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        size = dialog.getHeight();
                        int w = view.getWidth();
                        int h = view.getHeight();
                        int t2 = (w - h);
                        if (gm.isTablet() && !gm.isPortrait()) {
                            dialog.setPadding(t2 / 2, dialog.getPaddingTop(), t2 / 2, dialog.getPaddingBottom());
                        }else
                        {
                            // Otherwise the side padding is reset to zero, so rotating back
                            // removes the tablet padding while the top and bottom padding are
                            // kept.
                            dialog.setPadding(0, dialog.getPaddingTop(), 0, dialog.getPaddingBottom());
                        }
                    }
                });
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // updateSizeInfo
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void updateSizeInfo() {
        View view = this.getView();
        if (view != null) {
            RelativeLayout dialog = view.findViewById(R.id.dialog);
            // h stays 0 when adSize is null, which leaves only a 10-pixel bottom margin.
            int h = 0;
            if (gm.adSize != null) {
                h = gm.adSize.getHeightInPixels(this.getContext());
            }

            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The margins come from the panel's current size: 2% of the width on each side, 2.5%
            // of the height on top, and the ad height plus 10 at the bottom. A 1000 x 2000 panel
            // with a 150-pixel ad gets 20, 50, 20 and 160, while an unlaid-out panel of size 0
            // gets only the bottom margin.
            layout.setMargins((int) Math.round(dialog.getWidth() * 0.02), (int) Math.round(dialog.getHeight() * 0.025), (int) Math.round(dialog.getWidth() * 0.02), h + 10);
            dialog.setLayoutParams(layout);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // showModalBackground
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void showModalBackground() {
        View view = getView();
        if (view != null) {
            RelativeLayout modalBackground = view.findViewById(R.id.modalBackground);

            AnimatorSet set = new AnimatorSet();
            // The fade always starts from 0, relying on onStart having set alpha 0.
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

            AnimatorSet set = new AnimatorSet();
            // The panel slides up from size pixels below while fading in, both over speed
            // milliseconds; unlike the menu, nothing runs when the animation ends.
            ValueAnimator a1 = ObjectAnimator.ofFloat(dialog, "translationY", (float) this.size, 0f);
            a1.setDuration(this.speed);
            a1.setEvaluator(new FloatEvaluator());

            ValueAnimator a2 = ObjectAnimator.ofFloat(dialog, "alpha", 0f, 1f);
            a2.setDuration(this.speed);
            a2.setEvaluator(new FloatEvaluator());

            set.playTogether(a1, a2);
            set.start();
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

    // -----------------------------------------------------------------------------------------------------------------------------------
    // hide
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void hide() {
        View view = getView();

        gm.hideSoftKeyboard();

        // setNote runs before any view or hideStarted check, so each call to hide sends the
        // current text again, and the result passed to setNoteComplete is ignored; textBox must
        // already have been set by onCreateView.
        rm.setNote(this.gameID, this.textBox.getText().toString(), new RestMonkeyListener() {
            @Override
            public void setNoteComplete(boolean success) {
            }
        });

        // With no view the fragment goes straight to popDialogFragment, and animFinish, with its
        // goBack check, never runs.
        if (view == null) {
            gm.activity.popDialogFragment(this);
        }

        if (view != null && !this.hideStarted) { // guards against starting the hide animation twice
            this.hideStarted = true;

            final RelativeLayout dialog = view.findViewById(R.id.dialog);
            RelativeLayout modalBackground = view.findViewById(R.id.modalBackground);

            this.hideSet = new AnimatorSet();

            // The animation starts from the panel's current position and alpha, so closing
            // mid-slide continues from there.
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
            dialog.setOnTouchListener(null);
            this.hideSet.start();
            final NotesFragment me = this;
            this.hideSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removal waits for the exit animation to finish.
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
        Activity activity = getActivity();
        // Without an activity nothing is removed and the goBack check is skipped.
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        if (fm != null) {
            // commitAllowingStateLoss avoids the exception that commit throws once the activity
            // has saved its state.
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }

        // goBack(null) runs 250 ms after the removal is committed, on a Handler of the calling
        // thread, and only when isLocallyConfirmed() returns false.
        if (!this.rm.isLocallyConfirmed()) { // not confirmed
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gm.activity.goBack(null);
                }
            }, 250);
        }

        this.hideSet = null;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // onStart - called when the fragment is starting (when it is shown)
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void onStart() {
        super.onStart();

        // getView is assumed non-null, which holds once onCreateView has returned a view.
        RelativeLayout dialog = getView().findViewById(R.id.dialog);
        RelativeLayout modal = getView().findViewById(R.id.modalBackground);
        // Both views start invisible so the fades begin from nothing; unlike the menu, there is no
        // delay option and the panel shows at once.
        dialog.setAlpha(0);
        modal.setAlpha(0);

        this.showModalBackground();
        this.show();

    }

    // -----------------------------------------------------------------------------------------------------------------------------------
    // onDestroy - called when the fragment is being destroyed
    // -----------------------------------------------------------------------------------------------------------------------------------
    public void onDestroy() {
        super.onDestroy();

    }


}
