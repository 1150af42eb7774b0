/*
 * Builds and runs the paywall overlay, which shows a darkened backdrop and a dialog offering three
 * purchase options in a radio group. When the view is created it refreshes store data through the
 * shared StoreMonkey, preselects an option and renders that option's texts with updateOfferUI.
 * onStart then fades in the backdrop and slides the dialog in. The close button, and a buy attempt
 * made before the store has loaded, both call hide. hide animates both views out, and animFinish
 * then removes the fragment. The animators read the shared size and speed fields, and hideStarted
 * makes sure only one exit runs.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;

public class PaywallFragment extends MyFragment {
    /**
     * Distance in pixels that the dialog slides on show and hide. It starts at 100 and on tablets
     * is replaced by the measured height of the backdrop layout.
     */
    public int size = 100;
    public int sizeW = 100;
    /**
     * Duration in milliseconds given to the animators, so a show or hide lasts 300 ms.
     */
    public int speed = 300;


    /**
     * When this is non-null before onViewCreated runs, an alert banner with this text is shown
     * over the paywall.
     */
    public String message = null;

    /**
     * Set on the first hide that has a view and never cleared, so repeated hide calls start only
     * one exit animation.
     */
    private boolean hideStarted = false;
    /**
     * Holds the running exit animation. animFinish clears it once the fragment is removed.
     */
    private AnimatorSet hideSet = null;

    private StoreMonkey storeMonkey;

    public PaywallFragment() {

        super();
        // Uses the singleton so the product data refreshed here is the same data the purchase
        // calls and text getters read.
        storeMonkey = StoreMonkey.getSingleton();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.paywall_fragment, null);

        // re-query products and purchases
        storeMonkey.queryAllProducts();
        storeMonkey.getPurchases();


        ImageView dismissPaywall = v.findViewById(R.id.closeDialog);
        dismissPaywall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        // show the dismiss button after 4 secs
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(250L);
        alphaAnimation.setStartOffset(4000L);
        alphaAnimation.setFillAfter(true);
        dismissPaywall.startAnimation(alphaAnimation);





        final View view = v;
        final RadioGroup productSelector = v.findViewById(R.id.OffersGroup);
        RadioButton btn;

        // Index 1 is the default. The checks run in order and a RadioGroup keeps one checked
        // button, so lifetime owners end on index 2 and monthly owners end on index 0 unless they
        // also own lifetime.
        btn = (RadioButton)productSelector.getChildAt(1);
        btn.setChecked(true);

        if (gm.hasMonthlySubscriptionUpgrade()) {
            btn = (RadioButton)productSelector.getChildAt(0);
            btn.setChecked(true);
        }
        if (gm.hasLifetimeUpgrade()) {
            btn = (RadioButton)productSelector.getChildAt(2);
            btn.setChecked(true);
        }
        // Re-renders the texts on every selection change, using the root view captured above.
        productSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateOfferUI(view);
            }

        });





        final Button button = v.findViewById(R.id.subscribeButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null subscriptionProducts means the store has not loaded yet, so the user gets
                // an alert and the paywall closes instead of a purchase starting.
                if (null == storeMonkey.subscriptionProducts) {

                    MyDialogFragment alert = gm.banner("center", "Alert", "The Storefront isn't loaded yet, try again later.\n\n" +
                            "Make sure you're properly signed into the Google Play App, that's required to buy in-app purchases.", R.drawable.info_icon, false, true, 0.0F, 0.0F, 1, null);
                    alert.hideSpinner = true;
                    hide();
                } else {
                    int selectedId = productSelector.getCheckedRadioButtonId();
                    View selectedButton = productSelector.findViewById(selectedId);

                    // The product is chosen by position in the group, not by view id: 0 is
                    // monthly, 1 is subscription and 2 is lifetime. Any other index, such as -1
                    // when nothing is checked, does nothing.
                    int idx = productSelector.indexOfChild(selectedButton);
                    if (idx == 0) {
                        storeMonkey.purchaseMonthlySubscription();
                    } else if (idx == 1) {
                        storeMonkey.purchaseSubscription();
                    } else if (idx == 2) {
                        storeMonkey.purchaseLifetime();
                    }
                }
            }
        });

        // Renders the preselected option once, because the listener only fires on later changes.
        updateOfferUI(v);

        return v;
    }


    /**
     * Finds the checked option's position and fills the info and button texts from StoreMonkey
     * strings. Any index other than 0 or 1, including -1, gets the lifetime texts.
     */
    public void updateOfferUI(View view) {

        TextView title = view.findViewById(R.id.title);


        TextView subscribeInfo = view.findViewById(R.id.subscribeInfo);
        Button subscribeButton = view.findViewById(R.id.subscribeButton);

        RadioGroup radioSet = view.findViewById(R.id.OffersGroup);

        int radioId = radioSet.getCheckedRadioButtonId();
        RadioButton selected = radioSet.findViewById(radioId);
        int idx = radioSet.indexOfChild(selected);


        if (idx == 0) {
            subscribeInfo.setText(storeMonkey.getMonthlySubscriptionInfoString());
            subscribeButton.setText(storeMonkey.getMonthlySubscriptionButtonString());
        } else if (idx == 1) {
            subscribeButton.setText(storeMonkey.getSubscriptionButtonString());
            subscribeInfo.setText(storeMonkey.getSubscriptionInfoString());
        } else {
            subscribeButton.setText(storeMonkey.getLifetimeButtonString());
            subscribeInfo.setText("Lifetime Unlock\nPay Once & Enjoy Forever");
        }


        // The title reads "Try for Free" when either trial offer exists, and falls back to the
        // bundle title only when both are null.
        if (null == storeMonkey.monthlySubscriptionOffer7dayTrial && null == storeMonkey.subscriptionOffer7dayTrial) {
            title.setText("Premium Bundle");
        } else {
            title.setText("Try for Free");
        }


    }





    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RelativeLayout rl = view.findViewById(R.id.rl);

        // measure the layout on tablets
        ViewTreeObserver vto = rl.getViewTreeObserver();
        // On tablets each global layout pass copies the backdrop's height into size, so the slide
        // distance matches the overlay, and sets its right padding. The listener is never removed,
        // so this repeats on every layout.
        if (gm.tablet) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    size = rl.getHeight();
                    sizeW = rl.getWidth();

                    rl.setPadding(rl.getPaddingLeft(), rl.getPaddingTop(), gm.tabletPadding, rl.getPaddingBottom());
                }
            });
        }

        if (null != message) {
            MyDialogFragment f = gm.banner("center", "Alert!", message, false, true, 1.0F, 0.0F, 1, new MyDialogListener() {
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
            f.okButtonTitle = "Ok";
            f.show();
        }

    }



    /**
     * Sets the dialog's margins from its current size, reserving room at the bottom for the ad
     * height plus 10. It does nothing once the view is gone.
     */
    public void updateSizeInfo() {
        View view = getView();
        if (null != view) {
            RelativeLayout dialog = view.findViewById(R.id.dialog);

            int adSize = 0;
            if (null != gm.adSize) {
                adSize = gm.adSize.getHeightInPixels(getContext());
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Example: a 1000x800 dialog with a 50 px ad gets margins of 20 on the left, 20 on the
            // top, 20 on the right and 60 on the bottom.
            int horzMargin = (int) Math.round(0.02 * dialog.getWidth());
            int topMargin = (int) Math.round(0.025 * dialog.getHeight());
            int bottomMargin = adSize + 10;
            int rightMargin = (int) Math.round(0.02 * dialog.getWidth());
            lp.setMargins(horzMargin, topMargin, rightMargin, bottomMargin);
            dialog.setLayoutParams(lp);
        }
    }


    /**
     * Fades the backdrop from 0 to 1 over speed ms. Without a view it does nothing.
     */
    public void showModalBackground() {
        View view = getView();
        if (null != view) {
            final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl);

            AnimatorSet animSet = new AnimatorSet();

            ObjectAnimator flyInAlpha = ObjectAnimator.ofFloat(rl, "alpha", 0, 1);
            flyInAlpha.setDuration(speed);
            flyInAlpha.setEvaluator(new FloatEvaluator());

            animSet.playTogether(flyInAlpha);
            animSet.start();
        }
    }

    /**
     * Slides the dialog up from size pixels below its place to 0 while fading it in. It uses
     * whatever size holds at the time of the call.
     */
    public void show() {
        View view = this.getView();
        if (null != view) {
            final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.dialog);

            AnimatorSet animSet = new AnimatorSet();

            ObjectAnimator flyIn = ObjectAnimator.ofFloat(rl, "translationY", size, 0);
            flyIn.setDuration(speed);
            flyIn.setEvaluator(new FloatEvaluator());

            ObjectAnimator flyInAlpha = ObjectAnimator.ofFloat(rl, "alpha", 0, 1);
            flyInAlpha.setDuration(speed);
            flyInAlpha.setEvaluator(new FloatEvaluator());

            animSet.playTogether(flyIn, flyInAlpha);
            animSet.start();


            animSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    public void hide() {
        View view = this.getView();

        // With no view there is nothing to animate, so the fragment is handed straight to
        // popDialogFragment and the branch below is skipped.
        if (null == view) {
            gm.activity.popDialogFragment(this);
        }

        if (null != view && !hideStarted) {
            hideStarted = true;
            final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.dialog);
            final RelativeLayout rl2 = (RelativeLayout) view.findViewById(R.id.rl);

            hideSet = new AnimatorSet();

            // Starts from the current translation and alpha, so a hide during the entry animation
            // continues from where the dialog is.
            ObjectAnimator flyOut = ObjectAnimator.ofFloat(rl, "translationY", rl.getTranslationY(), size);
            flyOut.setDuration(speed);
            flyOut.setEvaluator(new FloatEvaluator());

            ObjectAnimator flyOutAlpha = ObjectAnimator.ofFloat(rl, "alpha", rl.getAlpha(), 0);
            flyOutAlpha.setDuration(speed);
            flyOutAlpha.setEvaluator(new FloatEvaluator());

            ObjectAnimator modalFadeOut = ObjectAnimator.ofFloat(rl2, "alpha", rl2.getAlpha(), 0);
            flyOutAlpha.setDuration(speed);
            flyOutAlpha.setEvaluator(new FloatEvaluator());

            hideSet.playTogether(flyOut, flyOutAlpha, modalFadeOut);

            // stop handling touches on the dialog
            rl.setOnTouchListener(null);


            hideSet.start();

            final PaywallFragment me = this;
            // The end callback arrives after the animation runs, so attaching the listener after
            // start still leads to animFinish.
            hideSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    me.animFinish();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    /**
     * Removes this fragment after the exit animation. If it is already detached from its activity,
     * it returns early and leaves hideSet set. commitAllowingStateLoss lets the removal run even
     * after the activity has saved its state.
     */
    public void animFinish() {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }

        FragmentManager fm = activity.getFragmentManager();
        if (null != fm) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }

        hideSet = null;

    }


    @Override
    public void onStart() {
        super.onStart();

        // Assumes the view exists at this point. Both layers are set to alpha 0 first, so neither
        // is seen at full opacity before the animators start.
        RelativeLayout rl = (RelativeLayout) this.getView().findViewById(R.id.dialog);
        RelativeLayout modal = (RelativeLayout) this.getView().findViewById(R.id.rl);

        rl.setAlpha(0f);
        modal.setAlpha(0f);

        // The backdrop fade and the dialog slide run at the same time, each for speed ms.
        showModalBackground();
        show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
