/*
 * Runs the in-app store screen on top of a BillingProcessor. The constructor starts billing, and
 * onBillingInitialized then fetches owned purchases and the six product listings; each of these
 * rebuilds the product list when its result arrives. buildListView turns the skuDetails slots into
 * row maps for UpwordsListArrayAdapter, and tapping a product row starts a purchase.
 * onProductPurchased either stores an unlock flag in the UpWordsPreferences shared preferences or
 * consumes a token pack, and then purchaseFinalize redraws the list and shows a confirmation built
 * from finalizeMessage. Every rebuild goes through buildListView, which does nothing until the
 * fragment has a view, so callbacks that arrive early change nothing.
 */
package com.torlenex.upwords;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class StoreFragment_new extends MyFragment implements BillingProcessor.IBillingHandler {

    /**
     * Holds six slots in the order getProductDetails requests the ids: fullupgrade, wordglow, then
     * the four token packs. A slot stays null until its listing arrives, and buildListView skips
     * null slots.
     */
    public List<SkuDetails> skuDetails = new ArrayList<>();
    /**
     * Confirmation text for the latest purchase. It is set in onProductPurchased, or in its
     * consume callback, before purchaseFinalize reads it.
     */
    String finalizeMessage = "";
    BillingProcessor bp;

    public StoreFragment_new() {
        // Initialization is asynchronous. When it completes, onBillingInitialized is called on
        // this handler, and that drives the first loads.
        bp = new BillingProcessor(gm.activity, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        bp.initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the rl layout is given match-parent params
        // explicitly.
        View v = inflater.inflate(R.layout.store_fragment, null);
        RelativeLayout l = v.findViewById(R.id.rl);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        l.setLayoutParams(params);
        ImageView b = v.findViewById(R.id.backbutton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gm.activity.goBack(v);
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both calls read getView(), which only becomes non-null from here on. That is why click
        // handling and the first list build happen here and not in onCreateView.
        handleClicks();
        try {
            buildListView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void fragmentIsVisible() {
        super.fragmentIsVisible();
        gm.print("frag visible");
        // Re-queries Google Play each time the store becomes visible, so the purchased flags and
        // list reflect current ownership.
        loadOwnedProducts();
    }

    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {
        gm.print("product purchased: " + productId + ":" + details);
        finalizeMessage = "";
        // Unlock purchases commit a flag, then post the UI work to the main looper. The ad
        // changes, list rebuild and banner run there rather than on the callback's thread.
        if (productId.equalsIgnoreCase("fullupgrade")) {
            finalizeMessage = "Thank you for buying the Premium Upgrade!\n\nAds will no longer be displayed.";
            SharedPreferences.Editor prefEditor = gm.activity.getSharedPreferences("UpWordsPreferences", android.content.Context.MODE_PRIVATE).edit();
            prefEditor.putBoolean("fullupgrade", true);
            // commit writes synchronously, so the flag is already stored before the posted
            // runnable runs.
            prefEditor.commit();
            new Handler(gm.activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    gm.ShowAds = false;
                    gm.hideBannerAd();
                    purchaseFinalize();
                }
            });

        }
        if (productId.equalsIgnoreCase("wordglow")) {
            // Sets both the purchased marker and the feature's on-state, so Word Glow is switched
            // on right after buying.
            finalizeMessage = "Thank you for buying Word Glow!\n\nYou can turn this feature on or off from the 'Options' page";
            SharedPreferences.Editor prefEditor = gm.activity.getSharedPreferences("UpWordsPreferences", android.content.Context.MODE_PRIVATE).edit();
            prefEditor.putBoolean("wordGlow", true);
            prefEditor.putBoolean("purchasedWordGlow", true);
            prefEditor.commit();
            new Handler(gm.activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    purchaseFinalize();
                }
            });

        }
        // Token packs are consumed before tokens are granted, so the same product can be bought
        // again. gm.addTokens is reached only after consumption succeeds; on failure no tokens are
        // added and no message is shown. The amounts 10, 35, 80 and 130 match the titles used in
        // buildListView.
        if (productId.equalsIgnoreCase("smalltoken")) {
            bp.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                @Override
                public void onPurchasesSuccess() {
                    finalizeMessage = "10 Tokens added!";
                    gm.addTokens(10);
                    new Handler(gm.activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            purchaseFinalize();
                        }
                    });

                }

                @Override
                public void onPurchasesError() {

                }
            });
        }
        // Same flow as smalltoken, granting 35.
        if (productId.equalsIgnoreCase("mediumtoken")) {
            bp.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                @Override
                public void onPurchasesSuccess() {
                    finalizeMessage = "35 Tokens added!";
                    gm.addTokens(35);
                    new Handler(gm.activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            purchaseFinalize();
                        }
                    });

                }

                @Override
                public void onPurchasesError() {

                }
            });
        }
        // Same flow as smalltoken, granting 80.
        if (productId.equalsIgnoreCase("largetoken")) {
            bp.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                @Override
                public void onPurchasesSuccess() {
                    finalizeMessage = "80 Tokens added!";
                    gm.addTokens(80);
                    new Handler(gm.activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            purchaseFinalize();
                        }
                    });

                }

                @Override
                public void onPurchasesError() {

                }
            });
        }
        // Same flow as smalltoken, granting 130.
        if (productId.equalsIgnoreCase("extralargetoken")) {
            bp.consumePurchaseAsync(productId, new BillingProcessor.IPurchasesResponseListener() {
                @Override
                public void onPurchasesSuccess() {
                    finalizeMessage = "130 Tokens added!";
                    gm.addTokens(130);
                    new Handler(gm.activity.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            purchaseFinalize();
                        }
                    });

                }

                @Override
                public void onPurchasesError() {

                }
            });
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        gm.print("purchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        gm.print("billing error: " + errorCode);
    }

    @Override
    public void onBillingInitialized() {
        // Both loads run asynchronously and each rebuilds the list when it finishes, so their
        // results can arrive in either order.
        loadOwnedProducts();
        getProductDetails();
    }

    public void purchaseFinalize() {
        try {
            buildListView();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The text combines a fixed heading with finalizeMessage. For a small token pack it reads
        // "Purchase Successful!" followed on the next line by "10 Tokens added!".
        gm.banner("center", "Upwords", "Purchase Successful!\n" + finalizeMessage, false, true, 0, 0, 1, null);
        gm.activity.gameBoard.updateGameUI();
    }

    public void getProductDetails() {
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add("fullupgrade");
        productIds.add("wordglow");
        productIds.add("smalltoken");
        productIds.add("mediumtoken");
        productIds.add("largetoken");
        productIds.add("extralargetoken");

        // One slot per product id, so the list keeps this order whatever order the details arrive in
        skuDetails.clear();
        for (int i = 0; i < productIds.size(); i++) {
            skuDetails.add(null);
        }

        // The listener fills slots by matching ids case-insensitively. Any id the store does not
        // return keeps a null slot and is left out of the list.
        bp.getPurchaseListingDetailsAsync(productIds, new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> products) {
                for (SkuDetails p : products) {
                    if (p.productId.equalsIgnoreCase("fullupgrade")) {
                        skuDetails.set(0, p);
                    }
                    if (p.productId.equalsIgnoreCase("wordglow")) {
                        skuDetails.set(1, p);
                    }
                    if (p.productId.equalsIgnoreCase("smalltoken")) {
                        skuDetails.set(2, p);
                    }
                    if (p.productId.equalsIgnoreCase("mediumtoken")) {
                        skuDetails.set(3, p);
                    }
                    if (p.productId.equalsIgnoreCase("largetoken")) {
                        skuDetails.set(4, p);
                    }
                    if (p.productId.equalsIgnoreCase("extralargetoken")) {
                        skuDetails.set(5, p);
                    }
                }
                try {
                    buildListView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSkuDetailsError(String error) {
                gm.print("skudetailsError");
            }
        });
    }

    public void loadOwnedProducts() {
        bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {
                // Flags are only ever set to true here. A product with no purchase info leaves its
                // stored value as it was.
                SharedPreferences.Editor prefEditor = gm.activity.getSharedPreferences("UpWordsPreferences", android.content.Context.MODE_PRIVATE).edit();
                PurchaseInfo thisInfo = bp.getPurchaseInfo("fullupgrade");
                if (thisInfo != null) {
                    // Only the PurchasedSuccessfully state counts; any other state leaves the ads
                    // and the flag unchanged.
                    if (thisInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
                        prefEditor.putBoolean("fullupgrade", true);
                        new Handler(gm.activity.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                gm.ShowAds = false;
                                gm.hideBannerAd();
                                gm.activity.gameBoard.updateGameUI();
                            }
                        });

                    }
                }
                thisInfo = bp.getPurchaseInfo("wordglow");
                if (thisInfo != null) {
                    if (thisInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
                        prefEditor.putBoolean("purchasedWordGlow", true);
                    }
                }
                // apply writes in the background, unlike the commit calls in onProductPurchased.
                prefEditor.apply();
                try {
                    buildListView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPurchasesError() {
            }
        });
    }

    /**
     * Both consume callbacks write and commit through the same editor. Each one clears its
     * matching flag only when consumption succeeds.
     */
    public void consumeProducts() {
        final SharedPreferences.Editor prefEditor = gm.activity.getSharedPreferences("UpWordsPreferences", android.content.Context.MODE_PRIVATE).edit();
        bp.consumePurchaseAsync("wordglow", new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {
                print("Consumed Word Glow!");
                prefEditor.putBoolean("purchasedWordGlow", false);
                prefEditor.commit();
            }

            @Override
            public void onPurchasesError() {
            }
        });
        bp.consumePurchaseAsync("fullupgrade", new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {
                print("Consumed Full Upgrade!");
                prefEditor.putBoolean("fullupgrade", false);
                prefEditor.commit();
            }

            @Override
            public void onPurchasesError() {
            }
        });
    }

    public void buyItem(String sku) {

        // The outcome comes back through onProductPurchased or onBillingError.
        bp.purchase(gm.activity, sku);
    }

    public void handleClicks() {
        // Needs a non-null getView(), which is why it is called from onViewCreated.
        ListView lv = getView().findViewById(R.id.productList);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, final View itemView, int index, long rowId) {
                UpwordsListArrayAdapter a = (UpwordsListArrayAdapter) adapter.getAdapter();
                ArrayList<HashMap<String, String>> tempArray = a.values;
                HashMap<String, String> info = tempArray.get(index);
                // Only product rows react to taps; blank and label rows fall through.
                if (info.get("cellType").equals("product")) {

                    // The physical-game row carries no sku. It is recognized by its title and
                    // opens a web page instead of a purchase flow.
                    if (info.get("title").equalsIgnoreCase("Play in Person!")) {
                        Intent androidIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://amzn.to/2BtcSYs"));
                        startActivity(androidIntent);

                    } else {
                        buyItem(info.get("sku"));
                    }
                }
            }
        });
    }

    public void buildListView() throws JSONException {
        View ret = getView();
        // Billing callbacks can fire before the view exists or after it is gone. In that case this
        // rebuild is skipped, and a later call from onViewCreated, a callback or purchaseFinalize
        // fills the list.
        if (ret == null) {
            return;
        }
        ArrayList<HashMap<String, String>> tempArray = new ArrayList<>();

        HashMap<String, String> map = new HashMap<>();
        map.put("cellType", "blankCell");
        tempArray.add(map);

        HashMap<String, String> labelMap = new HashMap<>();
        labelMap.put("cellType", "labelCell");
        labelMap.put("title", "One Time Purchases");
        tempArray.add(labelMap);

        // With all six listings present this produces 11 rows: blank, "One Time Purchases",
        // Premium Upgrade, Word Glow, "Tokens", the four token packs, "Plastic Game" and "Play in
        // Person!". With no listings yet it produces 4 rows.
        for (SkuDetails s : skuDetails) {
            if (s == null) {
                continue;
            }
            map = new HashMap<>();
            map.put("cellType", "product");
            map.put("title", s.title);
            map.put("description", s.description);
            map.put("sku", s.productId);
            map.put("price", s.priceText);
            // Only the two one-time unlocks can show as purchased. Token packs always read false,
            // because onProductPurchased consumes them.
            String purchased = "false";
            if (bp.getPurchaseInfo(s.productId) != null) {
                if ((s.productId.equals("fullupgrade")) || (s.productId.equals("wordglow"))) {
                    purchased = "true";
                }
            }
            map.put("purchased", purchased);
            // Store titles are replaced with fixed names, while the store's price and description
            // are kept.
            if (s.productId.equals("fullupgrade")) {
                map.put("title", "Premium Upgrade");
            }
            if (s.productId.equals("wordglow")) {
                map.put("title", "Word Glow");
                map.put("buttonAction", "showWordGlowVid");
            }
            if (s.productId.equals("smalltoken")) {
                map.put("title", "10 Tokens");
            }
            if (s.productId.equals("mediumtoken")) {
                map.put("title", "35 Tokens");
            }
            if (s.productId.equals("largetoken")) {
                map.put("title", "80 Tokens");
            }
            if (s.productId.equals("extralargetoken")) {
                map.put("title", "130 Tokens");
            }
            tempArray.add(map);
            // The "Tokens" header is placed right after the Word Glow row, which depends on the
            // slot order. If the Word Glow listing is missing, the header is not added.
            if (s.productId.equals("wordglow")) {
                labelMap = new HashMap<>();
                labelMap.put("cellType", "labelCell");
                labelMap.put("title", "Tokens");
                tempArray.add(labelMap);
            }
        }

        labelMap = new HashMap<>();
        labelMap.put("cellType", "labelCell");
        labelMap.put("title", "Plastic Game");
        tempArray.add(labelMap);

        // This row has no sku key, so handleClicks matches it by its title instead.
        map = new HashMap<>();
        map.put("cellType", "product");
        map.put("title", "Play in Person!");
        map.put("description", "Buy the game for even more fun with up to 4 players!");
        map.put("price", "Get It!");
        map.put("purchased", "false");
        tempArray.add(map);

        ListView lv = ret.findViewById(R.id.productList);
        // Each rebuild installs a new adapter. handleClicks reads rows through
        // adapter.getAdapter(), so it always sees the current one.
        lv.setAdapter(new UpwordsListArrayAdapter(this.getView().getContext(), tempArray));
    }
}
