/*
 * Builds the store screen that sells token packs and the full upgrade, reading product data and
 * purchase state from gm.rc. onCreateView inflates the layout and wires the back, info and paywall
 * buttons. It then calls reorderBoxes, which shows the upgrade box only when the upgrade is not
 * owned, and updateUI, which fills in counts, prices and buy buttons. Each time the fragment
 * becomes visible it records in preferences that the store was shown and runs updateUI again, so
 * packages loaded later still appear.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.revenuecat.purchases.models.StoreProduct;

public class StoreFragment2 extends MyFragment {

    /**
     * Scales density-independent pixels by densityDpi over the 160 dpi baseline, then rounds. For
     * example, 10 dp at 480 dpi gives 10 × 3 = 30 px, and 1 dp at 120 dpi gives 0.75, which rounds
     * to 1.
     */
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    String finalizeMessage ="";
    /**
     * These views are kept as fields so reorderBoxes and updateUI can reach them after
     * onCreateView; they are assigned only there, so both methods need the view to exist first.
     */
    public ConstraintLayout coinPack;
    public ConstraintLayout fullupgradeBox;
    public LinearLayout boxLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.store_fragment3, null);

        // Inflated with a null parent, so the root layout's params are set here to fill its
        // parent.
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.rl);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(lp);

        ImageView backButton = (ImageView) rootView.findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){ gm.activity.goBack(v);}
        });

        coinPack = (ConstraintLayout) rootView.findViewById(R.id.coinPack);

        fullupgradeBox = (ConstraintLayout) rootView.findViewById(R.id.fullupgrade);
        boxLayout = (LinearLayout) rootView.findViewById(R.id.boxLayout);

        // The info button sits inside the coin pack box and opens the token info dialog for the
        // global window location.
        Button infoButton = (Button) coinPack.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TokenInfoFragment tokenInfoFragment = new TokenInfoFragment();

                tokenInfoFragment.windowLocation = "global";
                gm.activity.pushDialogFragment(tokenInfoFragment, "global");
            }
        });

        // The paywall button is looked up inside the upgrade box and calls
        // gm.displayPayWallFragment with both arguments null.
        Button showPaywall = (Button) fullupgradeBox.findViewById(R.id.buttonShowPaywall);
        showPaywall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gm.displayPayWallFragment(null,null);
            }
        });

        // reorderBoxes runs before the first updateUI, so the box order matches the current
        // upgrade state when labels and prices are filled in.
        reorderBoxes();
        updateUI();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    protected void fragmentIsVisible() {
        print("fragmentIsVisible");
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        gm.upwordsPrefsEditor.putBoolean("storeDisplayed",true);
        gm.upwordsPrefsEditor.apply();
        super.fragmentIsVisible();

        // Refreshing on each display fills in token packages that were still null when the view
        // was created.
        updateUI();
    }


    public void reorderBoxes(){

        // Clearing first lets repeated calls rebuild the order from scratch instead of appending
        // the same views again.
        boxLayout.removeAllViews();

        boolean fullupgradePurchased = gm.rc.hasFullUpgrade();

        // Owners of the full upgrade see only the coin pack; everyone else sees the upgrade box
        // first, then the coin pack.
        if(fullupgradePurchased){
            boxLayout.addView(coinPack);
        }else{
            boxLayout.addView(fullupgradeBox);
            boxLayout.addView(coinPack);
        }
    }

    public void updateUI(){

        print("Updating Store UI");
        // Until packages are loaded, nothing is updated and the labels and buttons keep their
        // inflated texts.
        if(gm.rc.tokenPackages !=null) {

            // Each package is matched, ignoring case, against six fixed identifiers. Each
            // identifier has its own count label and price button, and every one except the small
            // pack also has a percentage label. Packages with any other identifier are ignored.
            for (final com.revenuecat.purchases.Package p: gm.rc.tokenPackages) {

                StoreProduct product = p.getProduct();
                // The price string arrives already formatted by the store product in its own
                // currency.
                String price = product.getPrice().getFormatted();

                if (p.getIdentifier().equalsIgnoreCase("small_tokens")) {

                    // The count label reads "x " followed by the number, e.g. "x 100" for a count
                    // of 100.
                    int count = gm.rc.getTokenCount(p.getIdentifier());
                    TextView t = (TextView) coinPack.findViewById(R.id.smallCount);
                    t.setText("x " + count);

                    Button payButton = (Button) coinPack.findViewById(R.id.smallPackButton);
                    payButton.setText(price);
                    // setOnClickListener replaces any listener from an earlier updateUI, so
                    // repeated refreshes never stack purchases; the listener captures the final p,
                    // so it buys this package's identifier.
                    payButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gm.rc.purchaseTokens(p.getIdentifier());
                        }
                    });
                }

                if (p.getIdentifier().equalsIgnoreCase("medium_tokens")) {

                    int count = gm.rc.getTokenCount(p.getIdentifier());
                    TextView t = (TextView) coinPack.findViewById(R.id.mediumCount);
                    t.setText("x " + count);

                    TextView bestPrice = (TextView) coinPack.findViewById(R.id.pricePercentMed);
                    // The percentage text is shown exactly as gm.rc returns it for this
                    // identifier.
                    bestPrice.setText(gm.rc.getTokenPercent(p.getIdentifier()));

                    Button payButton = (Button) coinPack.findViewById(R.id.medPackButton);
                    payButton.setText(price);
                    payButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gm.rc.purchaseTokens(p.getIdentifier());
                        }
                    });
                }

                if (p.getIdentifier().equalsIgnoreCase("large_tokens")) {

                    int count = gm.rc.getTokenCount(p.getIdentifier());
                    TextView t = (TextView) coinPack.findViewById(R.id.largeCount);
                    t.setText("x " + count);

                    TextView bestPrice = (TextView) coinPack.findViewById(R.id.pricePercentLarge);
                    bestPrice.setText(gm.rc.getTokenPercent(p.getIdentifier()));

                    Button payButton = (Button) coinPack.findViewById(R.id.largePackButton);
                    payButton.setText(price);
                    payButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gm.rc.purchaseTokens(p.getIdentifier());
                        }
                    });
                }

                if (p.getIdentifier().equalsIgnoreCase("extralarge_tokens")) {

                    int count = gm.rc.getTokenCount(p.getIdentifier());
                    TextView t = (TextView) coinPack.findViewById(R.id.extralargeCount);
                    t.setText("x " + count);

                    TextView bestPrice = (TextView) coinPack.findViewById(R.id.pricePercentExLarge);
                    bestPrice.setText(gm.rc.getTokenPercent(p.getIdentifier()));

                    Button payButton = (Button) coinPack.findViewById(R.id.extraLargePackButton);
                    payButton.setText(price);
                    payButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gm.rc.purchaseTokens(p.getIdentifier());
                        }
                    });
                }

                if (p.getIdentifier().equalsIgnoreCase("huge_tokens")) {

                    int count = gm.rc.getTokenCount(p.getIdentifier());
                    TextView t = (TextView) coinPack.findViewById(R.id.hugeCount);
                    t.setText("x " + count);

                    TextView bestPrice = (TextView) coinPack.findViewById(R.id.pricePercentHuge);
                    bestPrice.setText(gm.rc.getTokenPercent(p.getIdentifier()));

                    Button payButton = (Button) coinPack.findViewById(R.id.hugePackButton);
                    payButton.setText(price);
                    payButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gm.rc.purchaseTokens(p.getIdentifier());
                        }
                    });
                }

                if (p.getIdentifier().equalsIgnoreCase("chest_tokens")) {

                    int count = gm.rc.getTokenCount(p.getIdentifier());
                    TextView t = (TextView) coinPack.findViewById(R.id.chestCount);
                    t.setText("x " + count);

                    TextView bestPrice = (TextView) coinPack.findViewById(R.id.pricePercentChest);
                    bestPrice.setText(gm.rc.getTokenPercent(p.getIdentifier()));

                    Button payButton = (Button) coinPack.findViewById(R.id.chestPackButton);
                    payButton.setText(price);
                    payButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gm.rc.purchaseTokens(p.getIdentifier());
                        }
                    });
                }
            }
        }

    }


}
