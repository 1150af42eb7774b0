/*
 * Shows a store dialog with a full-upgrade box and a coin pack of purchasable token packages, and
 * slides it in and out. onCreateView inflates the layout, wires the buttons, orders the boxes by
 * whether the full upgrade is owned and fills prices through updateUI, which runs again whenever
 * the fragment becomes visible. A global layout listener keeps size equal to the root's height and
 * pads the dialog on landscape tablets. onStart makes the dialog transparent and calls show, which
 * raises it by size pixels while fading in. hide plays the reverse, and when it ends animFinish
 * removes the fragment; size and speed are shared by both animations.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.revenuecat.purchases.models.StoreProduct;

public class StoreFragment3 extends MyFragment
{
    String finalizeMessage = "";

    public ConstraintLayout coinPack;
    public ConstraintLayout fullupgradeBox;
    public LinearLayout boxLayout;

    /**
     * Distance in pixels the dialog travels in show and hide; the layout listener replaces this
     * starting value with the root's measured height on each layout pass.
     */
    public int size = 100;
    /**
     * Duration in milliseconds given to every animator in show and hide.
     */
    public int speed = 300;

    /**
     * Holds the running exit animation; animFinish clears it after the fragment is removed.
     */
    private AnimatorSet hideSet = null;

    // ----------------------------------------------------------------
    // UTILS
    // ----------------------------------------------------------------

    public static int convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by density relative to the 160 dpi baseline, e.g. 10 dp at densityDpi 480 gives
        // 10 * 3 = 30 px, and 2.5 dp at 240 dpi gives 3.75, rounded to 4.
        float px = dp * (metrics.densityDpi / 160f);
        return (int)Math.round(px);
    }


    // ----------------------------------------------------------------
    // MY FRAGMENT OVERRIDES
    // ----------------------------------------------------------------


    // Inflate the view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating with a null parent drops the root's XML layout params, so the root is given
        // MATCH_PARENT params explicitly below.
        View view = inflater.inflate(R.layout.store_fragment3, null);
        final RelativeLayout rl = view.findViewById(R.id.rl);
        final RelativeLayout dialog = view.findViewById(R.id.dialog);

        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Fires after every layout pass, not only the first, so size follows the current height
        // and the padding is recomputed after rotation.
        rl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                size = rl.getHeight();
                // On a landscape tablet of 2000x1200 px, diff is 800 and each side gets 400 px of
                // padding, leaving a centered area about as wide as the screen is tall.
                int diff = view.getWidth() - view.getHeight();

                // Only center the window on tablets in landscape.
                if (gm.isTablet() && !gm.isPortrait()) {
                    dialog.setPadding(diff/2, dialog.getPaddingTop(), diff/2, dialog.getPaddingBottom());
                }
                else {
                    // Horizontal padding is reset to zero so padding set during an earlier
                    // landscape pass does not remain in portrait.
                    dialog.setPadding(0, dialog.getPaddingTop(), 0, dialog.getPaddingBottom());
                }
            }
        });

        Button closeButton = view.findViewById(R.id.closeButton2);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                hide();
            }
        });

        coinPack = view.findViewById(R.id.coinPack);
        fullupgradeBox = view.findViewById(R.id.fullupgrade);
        boxLayout = view.findViewById(R.id.boxLayout);

        // The lookup is scoped to coinPack, so this finds the info button inside the coin pack
        // box.
        Button infoButton = coinPack.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                TokenInfoFragment tokenInfoFragment = new TokenInfoFragment();
                // The same "global" value is passed as the location when the dialog is pushed.
                tokenInfoFragment.windowLocation = "global";
                gm.activity.pushDialogFragment(tokenInfoFragment, "global");
            }
        });

        Button buyButton = fullupgradeBox.findViewById(R.id.buttonShowPaywall);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gm.displayPayWallFragment(null, null);
            }
        });

        // Must run after coinPack, fullupgradeBox and boxLayout are assigned, since it detaches
        // and re-adds those views; updateUI then fills the coin pack's labels and buttons.
        reorderBoxes();

        updateUI();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    // Refresh the store UI whenever the fragment becomes visible.
    @Override
    protected void fragmentIsVisible()
    {
        print("fragmentIsVisible");

        // Record that store page has been displayed.
        gm.upwordsPrefsEditor.putBoolean("storeDisplayed", true);
        gm.upwordsPrefsEditor.apply();

        // updateUI runs after the superclass call so prices and counts loaded since creation
        // replace what onCreateView showed.
        super.fragmentIsVisible();
        updateUI();
    }


    public void refreshSignInBanner()
    {
        // configureSignInBanner repeats this null check, so calling this before the view is
        // created does nothing.
        if (coinPack != null)
            configureSignInBanner();
    }

    // Reorder the boxes once they're populated.
    public void reorderBoxes()
    {
        // Clearing first lets this run more than once; addView throws if a child still has a
        // parent. Owners of the full upgrade see only the coin pack, and everyone else sees the
        // upgrade box above it.
        boxLayout.removeAllViews();

        if (gm.rc.hasFullUpgrade())
            boxLayout.addView(coinPack);
        else {
            boxLayout.addView(fullupgradeBox);
            boxLayout.addView(coinPack);
        }
    }

    public void updateUI()
    {
        print("Updating Store UI");
        configureSignInBanner();

        // With no packages loaded, only the banner is updated. Each package is matched
        // case-insensitively against six identifiers; unmatched ones are ignored and a later
        // duplicate overwrites the same views. Every call replaces the click listeners, and each
        // captures its own package identifier.
        if (gm.rc.tokenPackages != null) {
            for (final com.revenuecat.purchases.Package tokenPackage : gm.rc.tokenPackages) {
                StoreProduct product = tokenPackage.getProduct();

                if (tokenPackage.getIdentifier().equalsIgnoreCase("small_tokens")) {
                    TextView quantity = coinPack.findViewById(R.id.smallCount);
                    // Shows the token amount as, for example, "x 500" when getTokenCount returns
                    // 500.
                    quantity.setText("x " + gm.rc.getTokenCount(tokenPackage.getIdentifier()));
                    Button smallButton = coinPack.findViewById(R.id.smallPackButton);
                    // The button text is the store's formatted price string for this package.
                    smallButton.setText(product.getPrice().getFormatted());
                    smallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            gm.rc.purchaseTokens(tokenPackage.getIdentifier());
                        }
                    });
                }

                if (tokenPackage.getIdentifier().equalsIgnoreCase("medium_tokens")) {
                    TextView quantity = coinPack.findViewById(R.id.mediumCount);
                    quantity.setText("x " + gm.rc.getTokenCount(tokenPackage.getIdentifier()));
                    // The small pack has no percent label; the other five packages each fill one.
                    TextView mediumPricePercent = coinPack.findViewById(R.id.pricePercentMed);
                    mediumPricePercent.setText(gm.rc.getTokenPercent(tokenPackage.getIdentifier()));
                    Button mediumButton = coinPack.findViewById(R.id.medPackButton);
                    mediumButton.setText(product.getPrice().getFormatted());
                    mediumButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            gm.rc.purchaseTokens(tokenPackage.getIdentifier());
                        }
                    });
                }

                if (tokenPackage.getIdentifier().equalsIgnoreCase("large_tokens")) {
                    TextView quantity = coinPack.findViewById(R.id.largeCount);
                    quantity.setText("x " + gm.rc.getTokenCount(tokenPackage.getIdentifier()));
                    TextView largePricePercent = coinPack.findViewById(R.id.pricePercentLarge);
                    largePricePercent.setText(gm.rc.getTokenPercent(tokenPackage.getIdentifier()));
                    Button largeButton = coinPack.findViewById(R.id.largePackButton);
                    largeButton.setText(product.getPrice().getFormatted());
                    largeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            gm.rc.purchaseTokens(tokenPackage.getIdentifier());
                        }
                    });
                }

                if (tokenPackage.getIdentifier().equalsIgnoreCase("extralarge_tokens")) {
                    TextView quantity = coinPack.findViewById(R.id.extralargeCount);
                    quantity.setText("x " + gm.rc.getTokenCount(tokenPackage.getIdentifier()));
                    TextView extraLargePricePercent = coinPack.findViewById(R.id.pricePercentExLarge);
                    extraLargePricePercent.setText(gm.rc.getTokenPercent(tokenPackage.getIdentifier()));
                    Button extraLargeButton = coinPack.findViewById(R.id.extraLargePackButton);
                    extraLargeButton.setText(product.getPrice().getFormatted());
                    extraLargeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            gm.rc.purchaseTokens(tokenPackage.getIdentifier());
                        }
                    });
                }

                if (tokenPackage.getIdentifier().equalsIgnoreCase("huge_tokens")) {
                    TextView quantity = coinPack.findViewById(R.id.hugeCount);
                    quantity.setText("x " + gm.rc.getTokenCount(tokenPackage.getIdentifier()));
                    TextView hugePricePercent = coinPack.findViewById(R.id.pricePercentHuge);
                    hugePricePercent.setText(gm.rc.getTokenPercent(tokenPackage.getIdentifier()));
                    Button hugeButton = coinPack.findViewById(R.id.hugePackButton);
                    hugeButton.setText(product.getPrice().getFormatted());
                    hugeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            gm.rc.purchaseTokens(tokenPackage.getIdentifier());
                        }
                    });
                }

                if (tokenPackage.getIdentifier().equalsIgnoreCase("chest_tokens")) {
                    TextView quantity = coinPack.findViewById(R.id.chestCount);
                    quantity.setText("x " + gm.rc.getTokenCount(tokenPackage.getIdentifier()));
                    TextView chestPricePercent = coinPack.findViewById(R.id.pricePercentChest);
                    chestPricePercent.setText(gm.rc.getTokenPercent(tokenPackage.getIdentifier()));
                    Button chestButton = coinPack.findViewById(R.id.chestPackButton);
                    chestButton.setText(product.getPrice().getFormatted());
                    chestButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            gm.rc.purchaseTokens(tokenPackage.getIdentifier());
                        }
                    });
                }
            }
        }
    }

    private void configureSignInBanner()
    {
        if (coinPack != null) {
            // Use pre-created view
            TextView signInText = coinPack.findViewById(R.id.signInBanner);
            // A coin pack layout without the banner view leaves the banner untouched.
            if (signInText == null) {
                return;
            }

            // Signed-in users get the banner hidden; any click listener set earlier stays attached
            // to the hidden view.
            if (RestMonkey.getSingleton().isLocallyConfirmed()) {
                // If signed in, hide the banner
                signInText.setVisibility(View.GONE);
                return;
            }

            // Not signed in - show banner with highlighted "Sign In" text
            String part1 = LanguageManager.getSingleton().getLocalizedString(R.string.sign_in_to_save_tokens);
            String clickablePart = LanguageManager.getSingleton().getLocalizedString(R.string.sign_in_link_phrase);

            SpannableString spannableString = new SpannableString(part1);

            // Set default text color
            ForegroundColorSpan defaultColorSpan = new ForegroundColorSpan(Color.DKGRAY);
            // Gray covers the whole message first, and the blue span added after it colors just
            // the phrase.
            spannableString.setSpan(defaultColorSpan, 0, part1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Find the clickable phrase ("Sign In") in the full string
            int startIndex = part1.toLowerCase().indexOf(clickablePart.toLowerCase());
            if (startIndex >= 0) {
                // endIndex is exclusive, matching the setSpan end argument.
                int endIndex = startIndex + clickablePart.length();

                // Underline "Sign In"
                UnderlineSpan underline = new UnderlineSpan();
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the spans from growing over text inserted at
                // their edges.
                spannableString.setSpan(underline, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Set blue color for "Sign In"
                ForegroundColorSpan blueColorSpan = new ForegroundColorSpan(Color.parseColor("#007AFF")); // Blue
                spannableString.setSpan(blueColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            signInText.setText(spannableString);
            signInText.setVisibility(View.VISIBLE);

            // Tapping anywhere on the banner opens the welcome screen
            signInText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gm.displayWelcomeFragment(false);
                }
            });
        }
    }


    // ----------------------------------------------------------------
    // SHOW / HIDE
    // ----------------------------------------------------------------

    public void show()
    {
        View view = getView();
        // Called before the view exists, the entrance animation is skipped and nothing else
        // happens.
        if (view == null) {
            return;
        }

        final RelativeLayout rl = view.findViewById(R.id.rl);
        final RelativeLayout dialog = view.findViewById(R.id.dialog);

        AnimatorSet exitSet = new AnimatorSet();
        // The dialog starts size pixels below its place and rises to 0 while it and rl fade from 0
        // to 1; with size 1200 and speed 300 it moves 1200 px in 300 ms.
        ValueAnimator anim1 = ObjectAnimator.ofFloat(dialog, "translationY", size, 0);
        anim1.setDuration(speed);
        anim1.setEvaluator(new FloatEvaluator());
        ValueAnimator anim2 = ObjectAnimator.ofFloat(dialog, "alpha", 0, 1);
        anim2.setDuration(speed);
        anim2.setEvaluator(new FloatEvaluator());

        ValueAnimator anim3 = ObjectAnimator.ofFloat(rl, "alpha", 0, 1);
        anim3.setDuration(speed);
        anim3.setEvaluator(new FloatEvaluator());

        exitSet.playTogether(anim1, anim2, anim3);
        exitSet.start();

        // Every callback is empty, so nothing runs when the entrance ends.
        exitSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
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

    public void hide()
    {
        View view = getView();
        // Without a view the fragment is popped through the activity and the method returns at the
        // next check.
        if (view == null) {
            // Without a view there is nothing to animate, so pop the fragment directly.
            gm.activity.popDialogFragment(this);
        }

        if (view == null) {
            return;
        }

        final RelativeLayout rl = view.findViewById(R.id.rl);
        final RelativeLayout dialog = view.findViewById(R.id.dialog);

        hideSet = new AnimatorSet();
        // Start values come from rl's current translationY and alpha; the end values send the
        // dialog size pixels down and fade both views to 0.
        ValueAnimator anim1 = ObjectAnimator.ofFloat(dialog, "translationY", rl.getTranslationY(), size);
        anim1.setDuration(speed);
        anim1.setEvaluator(new FloatEvaluator());
        ValueAnimator anim2 = ObjectAnimator.ofFloat(dialog, "alpha", rl.getAlpha(), 0);
        anim2.setDuration(speed);
        anim2.setEvaluator(new FloatEvaluator());

        ValueAnimator anim3 = ObjectAnimator.ofFloat(rl, "alpha", rl.getAlpha(), 0);
        anim3.setDuration(speed);
        anim3.setEvaluator(new FloatEvaluator());

        hideSet.playTogether(anim1, anim2, anim3);

        // Removes any touch listener on rl before the exit animation runs.
        rl.setOnTouchListener(null);

        hideSet.start();
        // Keeps a reference to the fragment, since inside the anonymous listener this refers to
        // the listener.
        final StoreFragment3 me = this;
        hideSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Removal waits for the end of the exit animation so the views stay on screen
                // while they fade.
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

    public void animFinish()
    {
        Activity a = (Activity)getActivity();
        // A detached fragment returns early and leaves hideSet set.
        if (a == null) {
            return;
        }
        final FragmentManager fm = a.getFragmentManager();
        if (fm != null) {
            // commitAllowingStateLoss lets the removal proceed even after the activity has saved
            // its state, where commit would throw.
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }

        hideSet = null;
    }



    // When the fragment is first transitioned in, start the show animation.
    @Override
    public void onStart()
    {
        super.onStart();

        // getView is assumed non-null here. Zero alpha keeps the dialog from showing at full
        // opacity before show starts its fade-in.
        RelativeLayout dialog = getView().findViewById(R.id.dialog);
        dialog.setAlpha(0);
        show();
    }
}
