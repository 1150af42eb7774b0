/*
 * Connects to the billing service, loads product details for token packs, one-time unlocks and two
 * ad-free subscriptions, and mirrors what the user owns into the shared preferences held by
 * GlobalMonkey. getSingleton builds the client and starts the connection. Once setup reports OK,
 * queryAllProducts and getPurchases start asynchronous queries whose callbacks fill the public
 * lists and offer fields. The string getters and purchase methods read those fields, so until the
 * callbacks arrive they return defaults or do nothing. Completed purchases arrive in
 * purchasesUpdatedListener, which grants tokens or flags, acknowledges, logs an event, re-syncs
 * through getPurchases and shows a banner three seconds later.
 */
package com.torlenex.upwords;

import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoreMonkey {

    /**
     * Shared instance handed out by getSingleton; set on the first call and never cleared in this
     * class.
     */
    private static StoreMonkey ref;
    /**
     * Read during field initialisation, before the constructor body calls startStore, so
     * GlobalMonkey's activity must already be set when this class is first built; it also supplies
     * the preferences editor, ad hiding, token counts and banners.
     */
    public GlobalMonkey gm = GlobalMonkey.getSingleton();
    private BillingClient billingClient;
    /**
     * Set true only when setup finishes with OK; nothing here sets it back to false, not even a
     * disconnect.
     */
    private boolean storeInitialized;

    /**
     * Replaced whole by the consumable query callback on an OK response; null until that callback
     * has run.
     */
    public List<ProductDetails> consumableProducts;
    /**
     * Assigned by the non-consumable callback whatever the response code. getLifetimeButtonString
     * iterates it without a null check, so that call needs the query to have returned first.
     */
    public List<ProductDetails> nonConsumableProducts;
    /**
     * Set only on an OK response; the subscription purchase methods check it for null before using
     * it.
     */
    public List<ProductDetails> subscriptionProducts;


    /**
     * Latest result of the SUBS purchase query, kept for reference; entitlement flags are written
     * separately in the same callback.
     */
    public List<Purchase> subscriptionPurchases;
    /**
     * Every INAPP purchase still owned, unlocks and unconsumed token packs alike;
     * consumeNonConsumables walks this list.
     */
    public List<Purchase> nonConsumablePurchases;

    /**
     * Chosen from the adfreesub offers: the base offer has no offer id and must contain a P1Y
     * (one-year, ISO 8601) phase; the trial offer has id "7daytrial". Both stay null until the
     * subscription query succeeds.
     */
    public ProductDetails.SubscriptionOfferDetails subscriptionOfferBase;
    public ProductDetails.SubscriptionOfferDetails subscriptionOffer7dayTrial;
    
    /**
     * Chosen from the adfreemonthlysub offers; unlike the yearly base, the monthly base is taken
     * from any offer without an id, with no check on billing period.
     */
    public ProductDetails.SubscriptionOfferDetails monthlySubscriptionOfferBase;
    public ProductDetails.SubscriptionOfferDetails monthlySubscriptionOffer7dayTrial;


    /**
     * Creation is lazy, so the first caller triggers startStore and the billing connection.
     */
    public static StoreMonkey getSingleton(){
        if(ref == null){
            ref = new StoreMonkey();
        }
        return ref;
    }


    /**
     * Public, so calling new directly builds a second billing client and connection that ref does
     * not track.
     */
    public StoreMonkey(){

        print("Init Store");
        startStore();
    }

    /**
     * Prefixes each message with the runtime class name under one log tag, so subclasses show
     * their own name.
     */
    protected void print(String message) {
        Log.d("upwordsLog", "" + this.getClass().getSimpleName() + ": " + message);
    }

    /**
     * Logs the live connection state but returns the flag, which stays true after the first
     * successful setup even if the service later disconnects.
     */
    public boolean isStoreInitalized(){

        print("connection state: " + billingClient.getConnectionState());

        return storeInitialized;
    }

    /**
     * The builder reads purchasesUpdatedListener, a field declared further down; field
     * initialisers run before the constructor body, so the listener is already set here. Pending
     * purchases must be enabled for the client to report them.
     */
    private void startStore(){

        billingClient = BillingClient.newBuilder(gm.activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        if (billingClient != null) {
            // startConnection returns at once; the result arrives later in the listener, so no
            // query may run before onBillingSetupFinished.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only OK marks the store ready and starts the queries; any other code leaves
                    // everything unset, and this class does not retry.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        print("Billing client connected!");

                        storeInitialized = true;

                        // Product and purchase queries run side by side; their callbacks can land
                        // in any order.
                        queryAllProducts();

                        getPurchases();

                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only logged: there is no reconnect, and storeInitialized keeps its value.
                    print("Billing client disconnected!");
                }
            });
        }

    }

    /**
     * Three independent async queries; each callback writes only its own field, so completion
     * order does not matter.
     */
    public void queryAllProducts(){
        querySubscriptionProducts();
        queryConsumableProducts();
        queryNonConsumableProducts();
    }

    /**
     * Queries the six token packs as INAPP products; purchasesUpdatedListener maps the same ids to
     * token amounts.
     */
    private void queryConsumableProducts(){

        print("Getting in-app products..");

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(

                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("smalltoken")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("mediumtoken")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("largetoken")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("extralargetoken")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("hugetoken")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("chesttoken")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()

                                )
                        )
                        .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<ProductDetails> pProductDetailsList) {
                // check billingResult
                // process returned productDetailsList

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // On a non-OK response the previous list, or null, is kept.
                    consumableProducts = pProductDetailsList;
                }
            }
        };


        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                productDetailsResponseListener);

    }



    /**
     * Queries the three one-time unlocks whose ids getPurchases maps to the fullupgrade, wordGlow
     * and dictionary preference keys.
     */
    private void queryNonConsumableProducts(){

        print("Getting in-app products..");

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(

                                        QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("fullupgrade")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId("wordglow")
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build(),
                                        QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId("dictionary")
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()

                                )
                        )
                        .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<ProductDetails> pProductDetailsList) {
                // process returned productDetailsList

                print("billingResult: " + billingResult + ":" + billingResult.getResponseCode());
                print("Got nonConsumable product Details: " + pProductDetailsList);
                    // No response-code check here, so whatever list the library passes, even on
                    // failure, replaces the previous one.
                    nonConsumableProducts = pProductDetailsList;
            }
        };



        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                productDetailsResponseListener);

    }


    /**
     * Queries both subscriptions, then sorts their offers into the base and trial fields used by
     * the price strings and purchase methods.
     */
    private void querySubscriptionProducts(){

        //inititalize the subscription product types
        final List<String> subscriptionProductNames = Arrays.asList(
                "adfreesub",
                "adfreemonthlysub");

        // One SUBS product entry per id; adding an id to the name list queries it, but offers are
        // sorted only for the two ids checked below.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String str : subscriptionProductNames){
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(str)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        }


        // Query the details of the subscription products
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList).build();

        print("Getting sub products..");

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // check billingResult
                        // process returned productDetailsList
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // For example, if adfreesub returns a base offer with phase [P1Y] and
                            // an offer "7daytrial", both yearly fields are set; a missing product
                            // leaves its fields null.
                            subscriptionProducts = productDetailsList;

                            for(ProductDetails prod : subscriptionProducts){

                                if(prod.getProductId().equalsIgnoreCase("adfreesub")) {

                                    // Offer ids other than none and "7daytrial" are ignored; if
                                    // several offers match, the last one seen wins.
                                    for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : prod.getSubscriptionOfferDetails()) {

                                        // The null test comes first, so the equalsIgnoreCase in
                                        // the else branch never runs on a null offer id.
                                        if(subscriptionOfferDetails.getOfferId() == null){
                                            print("HERE1 prod id " + prod.getProductId());
                                            for(ProductDetails.PricingPhase pp : subscriptionOfferDetails.getPricingPhases().getPricingPhaseList()) {
                                                print("base phase getBillingPeriod: " + pp.getBillingPeriod());
                                                print("base phase getFormattedPrice: " + pp.getFormattedPrice());
                                                print("base phase getBillingCycleCount: " + pp.getBillingCycleCount());

                                                // A base offer without a one-year phase never
                                                // becomes subscriptionOfferBase, so the field keeps
                                                // its old value.
                                                if(pp.getBillingPeriod().equalsIgnoreCase("P1Y"))
                                                    subscriptionOfferBase = subscriptionOfferDetails;
                                            }
                                        }else if(subscriptionOfferDetails.getOfferId().equalsIgnoreCase("7daytrial")){
                                            // Taken with no check on its phases; the info string
                                            // later reads phase index 1 of this offer.
                                            subscriptionOffer7dayTrial = subscriptionOfferDetails;
                                            for(ProductDetails.PricingPhase pp : subscriptionOfferDetails.getPricingPhases().getPricingPhaseList()) {
                                                print("7day phase getBillingPeriod: " + pp.getBillingPeriod());
                                                print("7day phase getFormattedPrice: " + pp.getFormattedPrice());
                                                print("7day phase getBillingCycleCount: " + pp.getBillingCycleCount());
                                            }
                                        }
                                    }

                                }

                                if(prod.getProductId().equalsIgnoreCase("adfreemonthlysub")) {

                                    for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails2 : prod.getSubscriptionOfferDetails()) {

                                        // Any id-less offer of the monthly product becomes the
                                        // monthly base, whatever its billing period.
                                        if(subscriptionOfferDetails2.getOfferId() == null) {
                                            print("HERE2 prod id " + prod.getProductId());
                                            monthlySubscriptionOfferBase = subscriptionOfferDetails2;

                                            for (ProductDetails.PricingPhase pp : subscriptionOfferDetails2.getPricingPhases().getPricingPhaseList()) {

                                                print("base phase getBillingPeriod: " + pp.getBillingPeriod());
                                                print("base phase getFormattedPrice: " + pp.getFormattedPrice());
                                                print("base phase getBillingCycleCount: " + pp.getBillingCycleCount());
                                            }
                                        }else if(subscriptionOfferDetails2.getOfferId().equalsIgnoreCase("7daytrial")){

                                            monthlySubscriptionOffer7dayTrial = subscriptionOfferDetails2;
                                            for(ProductDetails.PricingPhase pp : subscriptionOfferDetails2.getPricingPhases().getPricingPhaseList()) {
                                                print("7day phase getBillingPeriod: " + pp.getBillingPeriod());
                                                print("7day phase getFormattedPrice: " + pp.getFormattedPrice());
                                                print("7day phase getBillingCycleCount: " + pp.getBillingCycleCount());
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }


    // Set of what purchases the user owns.
    public void getPurchases(){

        //get sub data
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    // The raw List is cast per element to Purchase; this callback owns the two
                    // subscription flags.
                    public void onQueryPurchasesResponse(BillingResult billingResult, List subPurchases) {
                        // Both flags are cleared first, so a subscription missing from the result
                        // ends up false after apply. For example, a lapsed adfreesub is not
                        // returned, so "subscription" is written false.
                        gm.upwordsPrefsEditor.putBoolean("subscription",false);
                        gm.upwordsPrefsEditor.putBoolean("monthlysubscription",false);
                        subscriptionPurchases = subPurchases;
                        print("sub purchases " + subscriptionPurchases);

                        for(Purchase subPurchase : (List<Purchase>) subPurchases){
                            //unlock the adfree sub
                            String prodName = (String) subPurchase.getProducts().get(0);

                            // Pending purchases do not unlock; only PURCHASED sets the flag and
                            // hides the banner ad.
                            if( prodName.equalsIgnoreCase("adfreesub") && subPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                gm.upwordsPrefsEditor.putBoolean("subscription",true);
                                gm.hideBannerAd();
                            }

                            if( prodName.equalsIgnoreCase("adfreemonthlysub") && subPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                gm.upwordsPrefsEditor.putBoolean("monthlysubscription",true);
                                gm.hideBannerAd();
                            }

                        }

                        // apply writes both flags together after the loop; SharedPreferences makes
                        // them visible in memory at once and saves them in the background.
                        gm.upwordsPrefsEditor.apply();

                    }
                }
        );

        //get non consumables
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    // Handles every owned INAPP purchase: it unlocks one-time items and consumes
                    // leftover token packs.
                    public void onQueryPurchasesResponse(BillingResult billingResult, List nonPurchases) {
                        nonConsumablePurchases = nonPurchases;
                        print("owned prods: " + nonConsumablePurchases);

                        // Unlike the subscription flags, these keys are only ever set true here,
                        // and the purchase state is not checked.
                        for(Purchase nonPurchase : (List<Purchase>) nonPurchases){
                            //unlock the fullupgrade
                            String prodName = (String) nonPurchase.getProducts().get(0);
                            if( prodName.equalsIgnoreCase("fullupgrade") ){
                                print("setting full upgrade to true..");
                                gm.upwordsPrefsEditor.putBoolean("fullupgrade", true);
                                gm.hideBannerAd();
                            }
                            if(prodName.equalsIgnoreCase("wordglow") ){
                                gm.upwordsPrefsEditor.putBoolean("wordGlow", true);
                            }
                            if(prodName.equalsIgnoreCase("dictionary") ){
                                gm.upwordsPrefsEditor.putBoolean("dictionary", true);
                            }

                            // This path grants no tokens; it only consumes a pack still owned so
                            // the same pack can be bought again. Tokens are added in
                            // purchasesUpdatedListener.
                            if( prodName.equalsIgnoreCase("smalltoken") ){
                                consumePurchase(nonPurchase);
                            }
                            if( prodName.equalsIgnoreCase("mediumtoken") ){
                                consumePurchase(nonPurchase);
                            }
                            if( prodName.equalsIgnoreCase("largetoken") ){
                                consumePurchase(nonPurchase);
                            }
                            if( prodName.equalsIgnoreCase("extralargetoken") ){
                                consumePurchase(nonPurchase);
                            }
                            if( prodName.equalsIgnoreCase("hugetoken") ){
                                consumePurchase(nonPurchase);
                            }
                            if( prodName.equalsIgnoreCase("chesttoken") ){
                                consumePurchase(nonPurchase);
                            }


                        }
                        //after making the changes, commit them
                        print("commiting changes");
                        // Saves the unlock flags set above; the consume calls finish on their own
                        // later.
                        gm.upwordsPrefsEditor.apply();

                    }
                }
        );
    }


    /**
     * Prefers the trial wording, reading phase index 1 as the paid phase after the free week, so a
     * trial offer needs at least two phases. For example, phases [free, yearly price] give "1 Week
     * Free Trial, Then <price>/Year" plus a cancel line; with neither offer loaded the result is
     * empty.
     */
    public String getSubscriptionInfoString(){
        String returnString = "";
        if(subscriptionOffer7dayTrial != null){
            returnString += "1 Week Free Trial, Then " + subscriptionOffer7dayTrial.getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice() + "/Year\nCancel any time";
        } else if(subscriptionOfferBase != null){
            returnString += "Subscribe for " + subscriptionOfferBase.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/Year\nCancel any time";
        }

        return returnString;
    }

    /**
     * Same choice as the yearly string, using the monthly offers and a "/Month" suffix; empty
     * until those offers are loaded.
     */
    public String getMonthlySubscriptionInfoString(){
        String returnString = "";
        if(monthlySubscriptionOffer7dayTrial != null){
            returnString += "1 Week Free Trial, Then " + monthlySubscriptionOffer7dayTrial.getPricingPhases().getPricingPhaseList().get(1).getFormattedPrice() + "/Month\nCancel any time";
        } else if(monthlySubscriptionOfferBase != null){
            returnString += "Subscribe for " + monthlySubscriptionOfferBase.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + "/Month\nCancel any time";
        }

        return returnString;
    }

    /**
     * True only when the yearly trial offer has loaded and gm.hasFullUpgrade is false; the monthly
     * trial is not considered.
     */
    public boolean trialAvailable(){
        print("connection state " + billingClient.getConnectionState());
        return !gm.hasFullUpgrade() && subscriptionOffer7dayTrial != null;
    }

    /**
     * Ownership is checked first, so an owner sees "Subscribed!" even when a trial offer exists.
     */
    public String getSubscriptionButtonString(){
        if(gm.hasSubscriptionUpgrade()){
            return "Subscribed!";
        } else if(subscriptionOffer7dayTrial != null) {
            return "Claim Your Free Trial!";
        }
        return "Start Subscription";
    }

    public String getMonthlySubscriptionButtonString(){
        if(gm.hasMonthlySubscriptionUpgrade()){
            return "Subscribed!";
        } else if(monthlySubscriptionOffer7dayTrial != null) {
            return "Claim Your Free Trial!";
        }
        return "Start Subscription";
    }


    /**
     * Shows the one-time price of fullupgrade when it is in the loaded list, otherwise the generic
     * label; owners get "Purchased!" before the list is touched.
     */
    public String getLifetimeButtonString(){

        if(gm.hasLifetimeUpgrade())
            return "Purchased!";

        for(ProductDetails prod : nonConsumableProducts){
            print("lifetime? "+ prod.getProductId());
            if(prod.getProductId().equalsIgnoreCase("fullupgrade")){
                return "Unlock For " + prod.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
        }
        return "Unlock Premium Bundle";
    }

    /**
     * Consumes every owned INAPP purchase, unlocks included, then clears the three unlock flags at
     * once without waiting for the consume results. nonConsumablePurchases must already be filled
     * by getPurchases.
     */
    public void consumeNonConsumables(){

        for(Purchase purchase : nonConsumablePurchases){
            consumePurchase(purchase);
        }

        gm.upwordsPrefsEditor.putBoolean("fullupgrade", false);
        gm.upwordsPrefsEditor.putBoolean("wordGlow", false);
        gm.upwordsPrefsEditor.putBoolean("dictionary", false);

        gm.upwordsPrefsEditor.apply();

    }

    /**
     * Consumes by purchase token; success is only logged, and a failed consume leaves the item
     * owned, so the next getPurchases sees it again.
     */
    public void consumePurchase(Purchase pPurchase){

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(pPurchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Handle the success of the consume operation.

                    print((String)pPurchase.getProducts().get(0) + " consumed!");
                }
            }
        };

        // Async: the method returns before the consume finishes, and callers do not wait for the
        // listener.
        billingClient.consumeAsync(consumeParams, listener);


    }



    //Purchase Processing----------------------------------------------------------

    //purchase subscription
    public void purchaseSubscription(){

        // Picks the trial offer token when one loaded, otherwise the base token; nothing happens
        // until the subscription query has filled the list.
        if(subscriptionProducts!=null) {
            for (ProductDetails prod : subscriptionProducts) {

                if (prod.getProductId().equalsIgnoreCase("adfreesub")){

                    if(subscriptionOffer7dayTrial != null){
                        purchaseProduct(prod, subscriptionOffer7dayTrial.getOfferToken());
                    }else{
                        purchaseProduct(prod, subscriptionOfferBase.getOfferToken());
                    }
                }
            }
        }
    }

    /**
     * Same choice as purchaseSubscription, for the monthly product and its offers.
     */
    public void purchaseMonthlySubscription(){

        if(subscriptionProducts!=null) {
            for (ProductDetails prod : subscriptionProducts) {

                if (prod.getProductId().equalsIgnoreCase("adfreemonthlysub")){

                    if(monthlySubscriptionOffer7dayTrial != null){
                        purchaseProduct(prod, monthlySubscriptionOffer7dayTrial.getOfferToken());
                    }else{
                        purchaseProduct(prod, monthlySubscriptionOfferBase.getOfferToken());
                    }
                }
            }
        }
    }


    //purchase lifetime upgrade
    public void purchaseLifetime(){

        // One-time products are bought with an empty offer token; nothing happens before the
        // non-consumable query has returned.
        if(nonConsumableProducts!=null) {
            for (ProductDetails prod : nonConsumableProducts) {

                if (prod.getProductId().equalsIgnoreCase("fullupgrade")) {

                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = prod.getOneTimePurchaseOfferDetails();
                    // one-time products are bought with an empty offer token
                    purchaseProduct(prod, "");

                }
            }
        }
    }


    //general purchase product process

    public void purchaseProduct(ProductDetails productDetails, String offerToken){

        // Only opens the purchase sheet over gm.activity; the outcome arrives later in
        // purchasesUpdatedListener, not as a return value.
        print("trying to purchase " + productDetails.getProductId());

        // A one-item list, so each billing flow buys a single product with the given offer token.
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                // to get an offer token, call ProductDetails.subscriptionOfferDetails()
                                // for a list of offers that are available to the user
                                .setOfferToken(offerToken)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(gm.activity, billingFlowParams);
    }


    /**
     * Called by the client for each completed or failed purchase flow; this is the only place
     * tokens are granted and purchase events are logged.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Cancelled or failed flows and a null list are ignored, so nothing is granted or
            // shown.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {


                // Holds the message of the last matching purchase; if several purchases arrive
                // together, only the last message is shown.
                String purchaseMessage = "";

                for (Purchase purchase : purchases) {
                    // Pending purchases grant nothing here; getPurchases also skips their
                    // subscription flags.
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){

                        String prodName = (String) purchase.getProducts().get(0);
                        if( prodName.equalsIgnoreCase("fullupgrade") ){
                            gm.upwordsPrefsEditor.putBoolean("fullupgrade", true);
                            gm.upwordsPrefsEditor.apply();
                            gm.hideBannerAd();
                            RestMonkey.getSingleton().addPurchaseEvent("fullUpgrade");
                            purchaseMessage = "Thank you for Purchasing!\n\nAds will no longer be displayed.";

                            // Unacknowledged one-time unlocks and subscriptions are acknowledged
                            // with a null listener, so the result of that call is not observed.
                            if(!purchase.isAcknowledged()){
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, null);
                            }

                        }

                        // Same steps as fullupgrade, but writing the "subscription" flag and
                        // logging a subscription event.
                        if(prodName.equalsIgnoreCase("adfreesub") ){
                            gm.upwordsPrefsEditor.putBoolean("subscription", true);
                            gm.upwordsPrefsEditor.apply();
                            gm.hideBannerAd();
                            RestMonkey.getSingleton().addPurchaseEvent("subscription");
                            purchaseMessage = "Thank you for Subscribing!\n\nAds will no longer be displayed.";

                            if(!purchase.isAcknowledged()){
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, null);
                            }
                        }

                        // Monthly counterpart, writing "monthlysubscription"; the yearly flag is
                        // left as it was.
                        if(prodName.equalsIgnoreCase("adfreemonthlysub") ){
                            gm.upwordsPrefsEditor.putBoolean("monthlysubscription", true);
                            gm.upwordsPrefsEditor.apply();
                            gm.hideBannerAd();
                            RestMonkey.getSingleton().addPurchaseEvent("monthlysubscription");
                            purchaseMessage = "Thank you for Subscribing!\n\nAds will no longer be displayed.";

                            if(!purchase.isAcknowledged()){
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, null);
                            }
                        }

                        // Token packs are not acknowledged; the getPurchases call after this loop
                        // finds them still owned and consumes them. For example, buying
                        // mediumtoken adds 35 tokens, logs "mediumToken" and sets the message "35
                        // Tokens added!".
                        if(prodName.equalsIgnoreCase("smalltoken") ){
                            gm.addTokens(10);
                            RestMonkey.getSingleton().addPurchaseEvent("smallToken");
                            purchaseMessage = "10 Tokens added!";
                        }

                        if(prodName.equalsIgnoreCase("mediumtoken") ){
                            gm.addTokens(35);
                            RestMonkey.getSingleton().addPurchaseEvent("mediumToken");
                            purchaseMessage = "35 Tokens added!";
                        }

                        if(prodName.equalsIgnoreCase("largetoken") ){
                            gm.addTokens(80);
                            RestMonkey.getSingleton().addPurchaseEvent("largeToken");
                            purchaseMessage = "80 Tokens added!";
                        }

                        if(prodName.equalsIgnoreCase("extralargetoken") ){
                            gm.addTokens(130);
                            RestMonkey.getSingleton().addPurchaseEvent("extraLargeToken");
                            purchaseMessage = "130 Tokens added!";
                        }

                        if(prodName.equalsIgnoreCase("hugetoken") ){
                            gm.addTokens(200);
                            RestMonkey.getSingleton().addPurchaseEvent("bagToken");
                            purchaseMessage = "200 Tokens added!";
                        }
                        // Largest pack: 550 tokens, logged as "chestToken"; each PURCHASED
                        // callback grants its amount once.
                        if(prodName.equalsIgnoreCase("chesttoken") ){
                            gm.addTokens(550);
                            RestMonkey.getSingleton().addPurchaseEvent("chestToken");
                            purchaseMessage = "550 Tokens added!";
                        }

                    }
                }

                //synchronize the stored values with the current purchases

                getPurchases();

                //display a thank you message

                String fMessage = purchaseMessage;
                // The message is copied into a final local so the Runnable can capture it. The
                // Handler uses the looper of the thread running this callback and runs 3000 ms
                // later, after the getPurchases re-sync has started, refreshing the store and
                // board before the banner shows.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gm.activity.storeFragment.updateUI();
                        gm.activity.gameBoard.updateGameUI();
                        gm.banner("left", "Upwords", "Purchase Successful!\n\n" + fMessage, false, true, 0, 0, 1, null);
                    }
                }, 3000);

            }
        }
    };




}
