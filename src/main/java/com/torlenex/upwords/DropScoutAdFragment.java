/*
 * Shows a modal panel holding a web page of ads from a remote service, with a close button that
 * fades in only after a seven-second delay. onCreateView loads the page and schedules that fade;
 * onViewCreated keeps size in step with the dialog's height and, if message is set, shows it in a
 * banner. onStart fades the root container in and slides the dialog up. hide notifies myListener,
 * slides and fades the root container out by size pixels, and animFinish pops the fragment through
 * the activity.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.json.JSONException;

public class DropScoutAdFragment extends MyFragment {

    /**
     * Slide distance in pixels for show and hide, replaced by the dialog's measured height on each
     * layout pass.
     */
    public int size = 100;
    public int sizeW = 100;
    /**
     * Duration in milliseconds of every show and hide animation.
     */
    public int speed = 300;
    /**
     * Set by the first hide that has a view, so repeated calls start no second exit animation.
     */
    private boolean hideStarted = false;
    private AnimatorSet hideSet = null;
    /**
     * Notified through onDialogHidden on each call to hide.
     */
    public MyCloseListener myListener;
    /**
     * Optional text shown in an alert banner once the view is created; null shows no banner.
     */
    public String message = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drop_scout_ad_fragment,null);
        ImageView closeDialog = view.findViewById(R.id.closeDialog2);
        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        WebView webView = (WebView) view.findViewById(R.id.drop_scout_web);
        WebSettings webSettings = webView.getSettings();
        // Only JavaScript is enabled; the other web settings keep their defaults.
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("https://dropscout.app/getAdPage?numAds=20&tag=YOUR_AFFILIATE_TAG");

        // The close button fades in after a delay.
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(250);
        // The fade starts 7000 ms after the animation begins and lasts 250 ms; setFillAfter keeps
        // the button at full opacity afterwards instead of returning to its unanimated state.
        alpha.setStartOffset(7000);
        alpha.setFillAfter(true);
        closeDialog.startAnimation(alpha);

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl);

        // The listener watches the root container but measures and pads the dialog; it is never
        // removed, so each layout pass refreshes size and the padding.
        ViewTreeObserver vto = rl.getViewTreeObserver();
        final RelativeLayout dialog2 = (RelativeLayout) view.findViewById(R.id.dialog);
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        size = dialog2.getHeight();
                        // On landscape tablets, pad the dialog sideways to keep it roughly square.
                        int paddingDiff2 = view.getWidth() - view.getHeight();
                        // On a landscape tablet half the width-minus-height difference goes on
                        // each side, so 1920x1200 gives 360 pixels per side; otherwise sideways
                        // padding is zero.
                        if (gm.isTablet() && !gm.isPortrait()) {
                            dialog2.setPadding(paddingDiff2 / 2, dialog2.getPaddingTop(), paddingDiff2 / 2, dialog2.getPaddingBottom());
                        } else {
                            dialog2.setPadding(0, dialog2.getPaddingTop(), 0, dialog2.getPaddingBottom());
                        }
                    }
                }
        );

        if (message != null) {
            // The listener's callbacks are empty, so dismissing the banner only closes it.
            MyDialogFragment dialog4 = gm.banner("global", "Alert!", message, false, true, 1, 0, 1, new MyDialogListener() {
                @Override
                public void ok(String tag) throws JSONException {

                }

                @Override
                public void cancel(String tag) {

                }

                @Override
                public void onDialogHidden() {

                }
            });
            dialog4.okButtonTitle = "Ok";
            dialog4.show();
        }
    }
    /**
     * Sets margins from the dialog's current size: left and right 2% of its width, top 2.5% of its
     * height, bottom the ad banner height plus 10 pixels. A 1000x800 dialog with a 150-pixel
     * banner gets 20, 20, 20 and 160.
     */
    public void updateSizeInfo() {
        View view = getView();
        if (view != null) {
            RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);


            int bannerHeight = 0;
            if (gm.adSize != null) {
                bannerHeight = (int) gm.adSize.getHeightInPixels(getContext());
            }

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
            int left = (int) Math.round(dialog.getWidth() * 0.02);
            int right = (int) Math.round(dialog.getHeight() * 0.025);
            int yTop = (int) Math.round(dialog.getWidth() * 0.02);
            int yBottom = bannerHeight + 10;
            params2.setMargins(left, right, yTop, yBottom);
            dialog.setLayoutParams(params2);
        }
    }
    /**
     * Fades the root container, not a separate background view, from transparent to opaque.
     */
    public void showModalBackground() {
        View view = getView();
        if (view != null) {
            RelativeLayout modalBG = (RelativeLayout) view.findViewById(R.id.rl);
            AnimatorSet set = new AnimatorSet();
            ValueAnimator move = ObjectAnimator.ofFloat(modalBG, "alpha", 0f, 1f);
            move.setDuration(speed);
            move.setEvaluator(new FloatEvaluator());

            set.playTogether(move);
            set.start();
        }
    }
    /**
     * Slides the dialog up from size pixels below its resting place while fading it in, alongside
     * the container fade.
     */
    public void show() {
        View view = getView();
        if (view != null) {
            RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
            AnimatorSet set = new AnimatorSet();

            ValueAnimator move = ObjectAnimator.ofFloat(dialog, "translationY", size, 0);
            move.setDuration(speed);
            move.setEvaluator(new FloatEvaluator());
            ValueAnimator move3 = ObjectAnimator.ofFloat(dialog, "alpha", 0, 1);
            move3.setDuration(speed);
            move3.setEvaluator(new FloatEvaluator());

            set.playTogether(move, move3);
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

    public void hide() {
        // The listener is notified before the hideStarted check, so it hears every call, including
        // ones that start no new animation.
        if (myListener != null) {
            myListener.onDialogHidden();
        }
        View view = getView();
        // With no view there is nothing to animate, so the fragment is popped immediately.
        if (view == null) {
            gm.activity.popDialogFragment(this);
        }
        if (view != null && !hideStarted) {
            hideStarted = true;
            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl);
            hideSet = new AnimatorSet();
            // The whole root container moves and fades from its current values, so the dialog
            // inside leaves with it.
            ValueAnimator move = ObjectAnimator.ofFloat(rl, "translationY", rl.getTranslationY(), size);
            move.setDuration(speed);
            move.setEvaluator(new FloatEvaluator());

            ValueAnimator move2 = ObjectAnimator.ofFloat(rl, "alpha", rl.getAlpha(), 0);
            move2.setDuration(speed);
            move2.setEvaluator(new FloatEvaluator());
            hideSet.playTogether(move2, move);
            hideSet.start();


            final DropScoutAdFragment me = this;
            // animFinish runs once both animations end.
            hideSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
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
     * Removal goes through the activity's popDialogFragment rather than a fragment transaction.
     */
    public void animFinish() {
        gm.activity.popDialogFragment(this);
        hideSet = null;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Start fully transparent, then animate in.
        RelativeLayout rl = (RelativeLayout) getView().findViewById(R.id.rl);
        // Only the root container is reset to transparent; show fades the dialog inside it from
        // zero itself. Because onStart runs on every start, the entry animation replays each time
        // the fragment becomes visible.
        rl.setAlpha(0);
        showModalBackground();
        show();
    }

    @Override
    public void onDestroy() {
        print("Destroyed!");
        super.onDestroy();
    }
}
