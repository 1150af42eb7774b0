/*
 * Runs the game's main screen. onCreate sets up the shared GlobalMonkey, RestMonkey and
 * RevCatMonkey singletons, the preferences, the SDKs and a sliding menu with a left and a right
 * side, then places the home and chat fragments and handles deep links for code redemption,
 * invites and email login. The activity keeps its own fragmentStack list next to the
 * FragmentManager back stack. The push and pop methods keep the two in step, and onBackPressed
 * walks the list from the top to decide what Back does. On non-compact screens, adjustOrientation
 * switches between a pinned landscape sidebar and a sliding portrait menu. The lifecycle hooks
 * resume polling, check streaks, retry invites and save the tile tray.
 */
package com.torlenex.upwords;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallActivityLauncher;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResult;
import com.revenuecat.purchases.ui.revenuecatui.activity.PaywallResultHandler;

import io.branch.referral.Branch;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

    /**
     * Extends SlidingActivity so the main content can slide over a left and a right menu. It
     * implements PaywallResultHandler because the PaywallActivityLauncher built in onCreate passes
     * this activity as its result handler, so paywall outcomes arrive in
     * onActivityResult(PaywallResult).
     */
    public class MainActivity extends SlidingActivity implements PaywallResultHandler {
        static final String TAG = "GCM Demo";

        private static final String requiredEntitlementIdentifier = "Ad_Free";
        /**
         * Request code handed to the Play Services error dialog in checkPlayServices, so any
         * resolution result comes back tagged with this value.
         */
        private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        /**
         * Created in onCreate and used only by launchPaywallActivity, so that method must not run
         * before onCreate has finished this assignment.
         */
        private PaywallActivityLauncher launcher;

        /**
         * These three are filled from their singletons early in onCreate and read by almost every
         * other method, so they stay null until onCreate has run.
         */
        public GlobalMonkey gm = null;
        public RestMonkey rm = null;
        public RevCatMonkey rc = null;

        public View bannerview = null;

        /**
         * The activity's own record of pushed fragments in push order, with the top at the end.
         * pushFragment and pushDialogFragment add to it; popFragment and popDialogFragment remove
         * from it. It can still hold fragments that the FragmentManager has already detached,
         * which is why onBackPressed and streakModalPresent check isAdded and isRemoving while
         * scanning.
         */
        public ArrayList<MyFragment> fragmentStack = new ArrayList<MyFragment>();

        /**
         * Assigned in styleView to the same GameBoard object as gameBoard. Its right and left
         * padding is what moves the board aside for the tablet sidebar in adjustOrientation and
         * the toggle methods.
         */
        public RelativeLayout master = null;
        public TileBoard tileBoard = null;
        public TileTray tileTray = null;
        public GameBoard gameBoard = null;
        public TextView tilesLeft = null;
       /**
        * Created in addChatFragment and placed in the right container. The menu's onOpened
        * listener asks it for the chat each time the right menu opens.
        */
       public ChatFragment chatFragment = null;
       public StoreFragment3 storeFragment = null;
       public HomeFragment homeFragment = null;

       /**
        * Only constructed near the end of onCreate, so callbacks that can fire before then (such
        * as onOpened or onResume) null-check it.
        */
       public OnlineGamesFragment onlineGamesFragment = null;
       public PrevOpponentsFragment prevOpponentsFragment = null;
       public WelcomeFragment welcomeFragment = null;
 
    String SENDER_ID = "YOUR_SENDER_ID"; // your google-assigned project number

        /**
         * Fraction of the screen width used for the left sidebar in landscape on non-compact
         * screens. For example, a width of 2560 px gives Math.round(2560 * 0.28) = 717 px, used
         * both as the board's right padding and as the menu width.
         */
        public float sideBarWidth = 0.28f;

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            adjustOrientation(newConfig);
        }

    /**
     * The order of steps matters here. The GlobalMonkey preferences must exist before anything
     * reads them, styleView must assign the board views before adjustOrientation uses them, and
     * onlineGamesFragment is only built after the delayed runnables are scheduled.
     */
    @Override public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so the language is in place before any localized string is
        // read later in this method.
        LanguageManager.getSingleton(this);//this will set the current device language...

        super.onCreate(savedInstanceState);

        // Registered during onCreate, which activity-result registration requires. The picker
        // returns a null Uri when the user backs out, and the result is dropped unless a caller
        // has set photoContainer.
        this.pickImageLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                if (uri != null && photoContainer != null) {
                    decodeAndSetPickedImage(uri);
                }
            }
        });

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //LIGHT SYSTEM STATUS BAR
        getWindow().getDecorView().setSystemUiVisibility(0);
        // This call replaces the flags set on the line above, leaving only
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so the status bar icons are drawn dark.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Storing the activity on the singleton lets other code reach it. Later code in this class
        // also goes through gm.activity, which is this same object.
        this.gm =  GlobalMonkey.getSingleton();
        this.gm.activity = this;

        // Mode 0 is private mode. One shared editor is kept on GlobalMonkey so writes across the
        // app go through it and are committed with apply().
        this.gm.upwordsPrefs = this.getSharedPreferences("UpWordsPreferences", 0);
        this.gm.upwordsPrefsEditor = this.gm.upwordsPrefs.edit();
        this.gm.initSDKs(this);

        // Anyone who already saw the initial paywall has cleared invite onboarding.
        if (!this.gm.upwordsPrefs.getBoolean("inviteOnboardingCleared", false)
                && this.gm.upwordsPrefs.getBoolean("showedInitalPaywall", false)) {
            // Written at most once: the first condition stops this from rewriting the flag on
            // every launch once it is already true.
            this.gm.upwordsPrefsEditor.putBoolean("inviteOnboardingCleared", true);
            this.gm.upwordsPrefsEditor.apply();
        }

        // The same RevCatMonkey instance is stored on GlobalMonkey so that
        // onActivityResult(PaywallResult) can call gm.rc and reach this object.
        this.rc = RevCatMonkey.getSingleton();
        this.gm.rc = this.rc;

        this.rm = RestMonkey.getSingleton();

        this.gm.pruneOldLocalGames();

        this.gm.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The activity is passed twice: once as the host that registers for the result and once as
        // the PaywallResultHandler that receives it.
        this.launcher = new PaywallActivityLauncher(this, this);

        // Tablets follow the sensor into any orientation. Other devices are limited to portrait
        // and reverse portrait.
        if (this.gm.isTablet()) {
            this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Subscribes this device to two messaging topics on every launch.
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        FirebaseMessaging.getInstance().subscribeToTopic("androidNews");


        AssetManager am = this.getApplicationContext().getAssets();
        // The format call only joins the folder and file name. Locale.US keeps the result
        // independent of the device locale.
        this.gm.helvetica = Typeface.createFromAsset(am, String.format(Locale.US, "fonts/%s", "HelveticaNeue-Bold.ttf"));

        // Reads the stored theme index, using 0 when none is saved. That is the same default
        // initPreferences writes later on first launch.
        this.gm.setTheme(this.gm.upwordsPrefs.getInt("theme", 0));

        // This layout supplies the tileBoard, tileTray, tilesLeft and gameBoard views that
        // styleView looks up. It has to be set before styleView runs.
        setContentView(R.layout.activity_game_constraints);

        // set the Behind View 
        setBehindContentView(R.layout.activity_left);


        // slidingmenu
        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);

        // LEFT_RIGHT mode enables both sides: the behind view set above is the left menu and this
        // layout is the right (secondary) menu. The chat fragment later goes into
        // rightFragmentContainer.
        getSlidingMenu().setSecondaryMenu(R.layout.activity_right);

        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.right_menu_shadow);
        // Later calls to setBehindWidth in styleView and adjustOrientation replace this value.
        getSlidingMenu().setBehindOffset(100);

        getSlidingMenu().setShadowDrawable(R.drawable.left_menu_shadow);

        getSlidingMenu().setShadowWidth(75);

        // TOUCHMODE_FULLSCREEN lets a swipe that starts anywhere on the content drag a menu open.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        getSlidingMenu().setFadeDegree(0.7f);
        getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
            public void onClosed() {
            }
        });

        getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {
            public void onClose() {
                // Hides the soft keyboard when a menu closes, so a keyboard opened from a field in
                // a menu does not stay over the board. The focus check avoids asking for the
                // window token of a null view.
                if (MainActivity.this.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager)MainActivity.this.getSystemService(
                        INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // Captured as a final local so the anonymous listener below can query the menu.
        final SlidingMenu m = getSlidingMenu();
        getSlidingMenu().setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                // onOpened fires for either side. isSecondaryMenuShowing separates the right
                // (chat) menu, which refreshes the chat, from the left menu, which asks the games
                // list to poll if its last update is older than the threshold of 30.
                if (m.isMenuShowing()) {

                    if (m.isSecondaryMenuShowing()) {
                        chatFragment.getChat();
                    } else {
                        if (onlineGamesFragment != null) {
                            onlineGamesFragment.pollForGameUpdateIfOlderThen(30);
                        }
                    }
                }
            }
        });

        // storeFragment is built once and reused by popToStoreFragment. homeFragment is pushed
        // with animate false, which adds it without a back stack entry, so it becomes the base of
        // fragmentStack.
        this.storeFragment = new StoreFragment3();
        this.homeFragment = new HomeFragment();
        this.pushFragment(this.homeFragment, false, "HomeFragment");

        // The chat fragment goes into the right container through replace. It is not recorded in
        // fragmentStack and gets no back stack entry.
        this.addChatFragment();

        this.rm.initDefaults();
        this.rm.getComputerOpponents();
        this.gm.initWordList();
        this.rm.updateDeviceID(true);

        this.gm.createNotificationChannel();

        // styleView assigns tileBoard and master, and adjustOrientation dereferences both, so
        // these two calls must stay in this order.
        this.styleView();
        this.adjustOrientation(null);
        this.initPreferences();

        FirebaseCrashlytics.getInstance();

        // Analytics events are tied to the player's nick only when RestMonkey already has one at
        // startup.
        if (this.rm.nick != null) {
            this.gm.mFirebaseAnalytics.setUserId(this.rm.nick);
        }

        this.gm.checkInternet();

        Handler onloadHandler = new Handler();
        // After a 2 second delay, if the board holds no game, the left menu is opened so the
        // player starts on the list. In portrait, sliding is enabled so the menu can be dragged
        // shut. firstLaunch on the home fragment runs either way.
        onloadHandler.postDelayed(new Runnable() {
            public void run() {

                if (gameBoard.game==null) {
                    getSlidingMenu().showMenu();

                    if (gm.isPortrait()) {
                        getSlidingMenu().setSlidingEnabled(true);
                    }
                }

                homeFragment.firstLaunch();

            }
        }, 2000);

        Handler mediationHandler = new Handler();
        // Mediation setup is postponed 5 seconds after launch.
        mediationHandler.postDelayed(new Runnable() {
            public void run() {
                gm.initMediation();
            }
        }, 5000);

        AppRater.app_launched(this);

        this.rm.getAdParams();
        this.rm.getActiveGameLimits();
        this.gm.getDynamicAds();

        ActivityManager am2 = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getMemoryClass gives the approximate per-app heap limit in megabytes. It is stored on
        // GlobalMonkey for code that needs it.
        this.gm.memoryClass = am2.getMemoryClass();

        // Only constructed here, not shown. It is added to the screen later by
        // presentInviteLoginRequired or popToOnlineGamesFragment.
        this.onlineGamesFragment = new OnlineGamesFragment();

        Branch.getInstance().getFirstReferringParams();
        // Holds the parameters of the link that opened the app, if any. A JSONException while
        // processing them is only printed, so onCreate continues.
        JSONObject referringParams = Branch.getInstance().getLatestReferringParams();

        //if app is launched from a deep link, process its parameters
        try {
            this.gm.processBranchDeepLink(referringParams);//handle the invites if any
        } catch (JSONException e) { e.printStackTrace(); }

        // When invites cannot be processed yet, the login prompt is tried after 4 seconds.
        // presentInviteLoginRequired shows itself at most once and stays silent until onboarding
        // has settled.
        if (!this.gm.processInvites()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    MainActivity.this.presentInviteLoginRequired();
                }
            }, 4000);
        }

        if (this.gm.isTablet()) {
            WindowInsetsControllerCompat wic = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
            // On a tablet without an insets controller, this return ends onCreate, so the intent
            // handling below does not run in that case.
            if (wic == null) return;

            // Configure the behavior of the hidden system bars
            wic.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
        }


        // Get the intent data
        Intent intent = getIntent();
        // getData is null for an ordinary launcher start. The isHierarchical check is needed
        // because getQueryParameter, used below, only works on hierarchical URIs.
        Uri data = intent.getData();

        if (data != null && data.isHierarchical()) {
            String uri = this.getIntent().getDataString();

            // Takes the value after the first "=" that follows "?". For "…/redeem?code=AB12",
            // splitting on "?" leaves "code=AB12", and splitting that on "=" gives ["code",
            // "AB12"], so the code is "AB12". With no "=" the array has length 1 and the code
            // becomes an empty string. The parameter name is not checked.
            if (uri.contains("redeem?")) {
                String[] data2 = uri.split("\\?", -1);
                String data3 = data2[1];
                String[] data4 = data3.split("=", -1);
                String redemptionCode = data4.length > 1 ? data4[1] : "";

                this.rm.redeemCode(redemptionCode, new RestMonkeyListener() {
                    @Override
                    public void redeemCodeComplete(boolean success, String messageCode, String amount) {
                        super.redeemCodeComplete(success, messageCode, amount);
                        if (success) {
                            if (messageCode.equalsIgnoreCase("token")) {
                                // For a "token" result, amount must be a decimal integer string;
                                // otherwise parseInt throws before the banner is built. The tokens
                                // are only added in onDialogHidden, so they are credited when the
                                // banner closes.
                                int tokens = Integer.parseInt(amount);
                                String msg = LanguageManager.getSingleton().getLocalizedString(R.string.tokens_available_format);
                                msg = String.format(msg, amount);
                                MyDialogFragment mdf = MainActivity.this.gm.banner("center", msg, LanguageManager.getSingleton().getLocalizedString(R.string.claim_your_tokens), true, true, 0, 0, 1, new MyDialogListener() {
                                    @Override
                                    public void ok(String response) throws JSONException {}
                                    @Override
                                    public void cancel(String response) {}
                                    @Override
                                    public void onDialogHidden() {
                                        MainActivity.this.gm.addTokens(tokens);
                                    }
                                });
                                mdf.okButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.claim_tokens_exclamation);
                                mdf.show();
                            }

                            if (messageCode.equalsIgnoreCase("fullupgrade")) {
                            }
                        }
                    }
                });
            }

            // Either link form carries the invite hash in the "code" query parameter, which
            // getQueryParameter returns decoded. The hash is stored first and then processInvites
            // is tried, with the same delayed login prompt as at startup.
            if (uri.contains("invite?") || uri.contains("acceptInviteWebPage")) {
                String hash = data.getQueryParameter("code");

                if (hash != null && !hash.isEmpty()) {
                    this.gm.addUserInvite(hash);

                    if (!this.gm.processInvites()) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                MainActivity.this.presentInviteLoginRequired();
                            }
                        }, 4000);
                    }
                }
            }

            // userKey starts from the stored value ("None" if absent) and is replaced by the email
            // parameter when the link has one. The values are cut out by string splitting and are
            // not URL-decoded.
            if (uri.contains("login?")) {//this is a deep link for loggin in...
                String userKey = this.gm.upwordsPrefs.getString("userKey", "None");
                String code = "";

                if (uri.contains("code=")) {
                    // For "…login?code=4821&email=x", splitting on "code=" leaves "4821&email=x",
                    // and splitting that on "&" gives "4821" as the first piece. The email value
                    // is taken the same way.
                    String[] data2 = uri.split("code=", -1);
                    String data3 = data2[1];
                    String[] data4 = data3.split("&");
                    code = data4[0];
                }

                if (uri.contains("email=")) {
                    String[] data2 = uri.split("email=", -1);
                    String data3 = data2[1];
                    String[] data4 = data3.split("&");
                    userKey = data4[0];
                }

                // Verification is only attempted for a code of exactly 4 characters. Any other
                // length, including a missing code, leaves the link without any visible effect.
                if (code.length() == 4) {
                    this.rm.verificationEmail(userKey, code, new RestMonkeyListener() {
                        @Override
                        public void verificationEmailComplete(boolean success, HashMap<String, String> response, String errormsg) {
                            super.verificationEmailComplete(success, response, errormsg);

                            if (success) {
                                // The returned login values are stored and applied before
                                // RestMonkey defaults are re-initialized, and before the games
                                // list and home list are rebuilt and the banner is shown.
                                MainActivity.this.gm.upwordsPrefsEditor.putString("userKey", response.get("loginToken"));
                                MainActivity.this.gm.upwordsPrefsEditor.putString("verifiedAccessToken", response.get("verifiedAccessToken"));
                                MainActivity.this.gm.upwordsPrefsEditor.putString("nick", response.get("nick"));
                                MainActivity.this.gm.upwordsPrefsEditor.putBoolean("emailAccountConfirmed", true);
                                MainActivity.this.gm.upwordsPrefsEditor.apply();

                                MainActivity.this.rm.initDefaults();
                                MainActivity.this.gm.hideSoftKeyboard();
                                // gm.activity is this activity, so these are the same fragment
                                // fields declared in this class.
                                MainActivity.this.gm.activity.onlineGamesFragment.refreshGames();
                                MainActivity.this.gm.activity.homeFragment.buildListView();

                                MyDialogFragment mdf = MainActivity.this.gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.info), LanguageManager.getSingleton().getLocalizedString(R.string.you_have_been_logged_in), true, true, 0, 3, 0, new MyDialogListener() {
                                    public void ok(String response) {}
                                    public void cancel(String response) {}
                                    public void onDialogHidden() {}
                                });

                                mdf.show();
                            } else {
                                MyDialogFragment mdf = MainActivity.this.gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.this_code_was_incorrect), true, true, 0, 3, 0, new MyDialogListener() {
                                    public void ok(String response) {}
                                    public void cancel(String response) {}
                                    public void onDialogHidden() {}
                                });

                                mdf.show();
                            }
                        }
                    });
                }
            }
}
    



    }

        /**
         * Only non-compact screens are changed here; compact screens keep the menu width styleView
         * set. The orientation comes from newConfig when it is given, and otherwise from the
         * current resources.
         */
        public void adjustOrientation(Configuration newConfig) {
                this.print("Is Compact: " + this.gm.compactScreen());

                int orientation = this.getResources().getConfiguration().orientation;
                if (newConfig != null) {
                    orientation = newConfig.orientation;
                }

                Point p = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(p);

                DisplayMetrics metrics = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int width = metrics.widthPixels;
                int height = metrics.heightPixels;

                if (!this.gm.compactScreen()) {
                    // Board zooming is turned off on every non-compact screen, whatever the
                    // orientation.
                    this.tileBoard.canZoom = false;


                    // Width over height. For example, a 1600 by 2560 portrait screen gives 0.625.
                    float aspectRatio = (float) width / (float) height;

                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                        // In landscape the left menu becomes a fixed sidebar. The board is padded
                        // on the right by the sidebar width, the menu is sized to match, sliding
                        // is disabled and the menu is forced open.
                        this.gm.tabletPadding = Math.round(width * this.sideBarWidth);
                        this.master.setPadding(0, 0, this.gm.tabletPadding, 0);

                        this.getSlidingMenu().setBehindWidth(Math.round(width * this.sideBarWidth));
                        this.getSlidingMenu().setSlidingEnabled(false);
                        this.getSlidingMenu().showMenu();
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // In portrait the padding is cleared, the menu width becomes width times
                        // gm.fit of the aspect ratio with the given bounds, sliding is re-enabled
                        // and any open menu is closed.
                        this.gm.tabletPadding = 0;
                        this.master.setPadding(0, 0, this.gm.tabletPadding, 0);

                        float ratio = gm.fit(aspectRatio, 1.33f, 1.77f, 0.75f, 0.85f);
                        this.getSlidingMenu().setBehindWidth(Math.round(width * ratio));
                        getSlidingMenu().setSlidingEnabled(true);

                        this.closeMenus();
                    }
                }
        }

        @Override
        protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
        /*
         * Toggles the left menu.
         */
        public void toggleMenu(View view) {
                // In portrait, sliding is always enabled when the menu is about to open. When it
                // is about to close, sliding stays enabled only if the board's scaleFactor is
                // exactly 1, and is disabled while the board is zoomed.
                if (this.gm.isPortrait()) {
                    if (getSlidingMenu().isMenuShowing() == false) {
                        getSlidingMenu().setSlidingEnabled(true);
                    } else {
                        if (this.gameBoard.tileBoard.scaleFactor == 1) {
                            getSlidingMenu().setSlidingEnabled(true);
                        } else {
                            getSlidingMenu().setSlidingEnabled(false);
                        }

                    }
                    this.toggle();
                } else {
                    // In landscape the left menu is already a pinned sidebar, so the only work is
                    // leaving the chat view. When chat is not showing, this branch does nothing.
                    if (getSlidingMenu().isSecondaryMenuShowing()) {
                        AnimatorSet animatorSet = new AnimatorSet();

                        // chain animations together
                        ValueAnimator a1 = ValueAnimator.ofInt(master.getPaddingRight(), this.gm.tabletPadding);
                        // Both animators start from the padding the board has now, so a tap during
                        // a running animation continues from the current position. a1 brings the
                        // right padding back to the sidebar width and a2 brings the left padding
                        // to 0.
                        a1.setInterpolator(new DecelerateInterpolator());
                        a1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                master.setPadding(master.getPaddingLeft(), 0, (Integer)(animation.getAnimatedValue()), 0);
                            }
                        });

                        a1.setDuration(300);

                        ValueAnimator a2 = ValueAnimator.ofInt(master.getPaddingLeft(), 0);
                        a2.setInterpolator(new DecelerateInterpolator());
                        a2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                master.setPadding((Integer)(animation.getAnimatedValue()), 0, master.getPaddingRight(), 0);
                            }
                        });

                        a2.setDuration(300);

                        // set Animator
                        animatorSet.playTogether(a2, a1);
                        // playTogether runs both 300 ms animations at the same time, and showMenu
                        // then switches the menu back to the left side.
                        animatorSet.start();

                        this.showMenu();
                    }

                }


        }

        /*
         * Toggles the chat menu.
         */
        public void toggleChat(View view) {
                // The portrait sliding rule matches toggleMenu but keys off the right menu. An
                // open chat is closed with toggle, and a closed one is opened with
                // showSecondaryMenu.
                if (this.gm.isPortrait()) {
                    if (getSlidingMenu().isSecondaryMenuShowing() == false) {
                        getSlidingMenu().setSlidingEnabled(true);
                    } else {
                        if (this.gameBoard.tileBoard.scaleFactor == 1) {
                            getSlidingMenu().setSlidingEnabled(true);
                        } else {
                            getSlidingMenu().setSlidingEnabled(false);
                        }

                    }

                    if (getSlidingMenu().isSecondaryMenuShowing()) {
                        this.toggle();

                    } else {
                        this.showSecondaryMenu();
                    }

                } else {
                    // In landscape with chat open, the padding returns to the sidebar layout
                    // (right padding back, left padding 0) and the left menu is shown again.
                    if (getSlidingMenu().isSecondaryMenuShowing()) {
                        AnimatorSet animatorSet = new AnimatorSet();

                        // chain animations together
                        ValueAnimator a1 = ValueAnimator.ofInt(master.getPaddingRight(), this.gm.tabletPadding);
                        a1.setInterpolator(new DecelerateInterpolator());
                        a1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                master.setPadding(master.getPaddingLeft(), 0, (Integer)(animation.getAnimatedValue()), 0);
                            }
                        });

                        a1.setDuration(300);

                        ValueAnimator a2 = ValueAnimator.ofInt(master.getPaddingLeft(), 0);
                        a2.setInterpolator(new DecelerateInterpolator());
                        a2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                master.setPadding((Integer)(animation.getAnimatedValue()), 0, master.getPaddingRight(), 0);
                            }
                        });

                        a2.setDuration(300);

                        // set Animator
                        animatorSet.playTogether(a2, a1);
                        animatorSet.start();

                        this.showMenu();
                    } else {
                        // Opening chat in landscape moves the sidebar-sized padding from the right
                        // edge to the left edge over 300 ms, then shows the right menu.
                        AnimatorSet animatorSet = new AnimatorSet();

                        // chain animations together
                        ValueAnimator a1 = ValueAnimator.ofInt(master.getPaddingRight(), 0);
                        a1.setInterpolator(new DecelerateInterpolator());
                        a1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                master.setPadding(master.getPaddingLeft(), 0, (Integer)(animation.getAnimatedValue()), 0);
                            }
                        });

                        a1.setDuration(300);

                        ValueAnimator a2 = ValueAnimator.ofInt(master.getPaddingLeft(), this.gm.tabletPadding);
                        a2.setInterpolator(new DecelerateInterpolator());
                        a2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                master.setPadding((Integer)(animation.getAnimatedValue()), 0, master.getPaddingRight(), 0);
                            }
                        });

                        a2.setDuration(300);

                        // set Animator
                        animatorSet.playTogether(a2, a1);
                        animatorSet.start();

                        this.showSecondaryMenu();
                    }
                }
}

        public void showWordGlowVid() {
                // Hands a fixed video address to the system with an ACTION_VIEW intent, so any app
                // that can show it may open it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.vimeo.com/video/120275219?player_id=player&autoplay=true&title=0&byline=0&portrait=0"));
                startActivity(browserIntent);
            }




        public void closeMenus() {

                // Only portrait menus are closed. In landscape the left menu is the pinned sidebar
                // set up by adjustOrientation and is left open.
                if (this.gm.isPortrait()) {
                    SlidingMenu m = this.getSlidingMenu();
                    if (m.isMenuShowing() == true || m.isSecondaryMenuShowing() == true) {
                        this.toggle();
                    }
                }
            }


        /**
         * A default is written only for a key that is missing, so choices the player already saved
         * are kept. A single apply at the end commits all new defaults together.
         */
        private void initPreferences() {
                // checks the values in preferences and sets up appropriate defaults.
                if (!this.gm.upwordsPrefs.contains("playSounds")) {
                    this.gm.upwordsPrefsEditor.putBoolean("playSounds", true);
                }

                if (!this.gm.upwordsPrefs.contains("autoZoom")) {
                    this.gm.upwordsPrefsEditor.putBoolean("autoZoom", true);
                }

                if (!this.gm.upwordsPrefs.contains("reverseGameOrder")) {
                    this.gm.upwordsPrefsEditor.putBoolean("reverseGameOrder", false);
                }

                if (!this.gm.upwordsPrefs.contains("baseHighlight")) {
                    this.gm.upwordsPrefsEditor.putBoolean("baseHighlight", true);
                }

                if (!this.gm.upwordsPrefs.contains("showRankBadge")) {
                    this.gm.upwordsPrefsEditor.putBoolean("showRankBadge", true);
                }

                if (!this.gm.upwordsPrefs.contains("wordGlow")) {
                    this.gm.upwordsPrefsEditor.putBoolean("wordGlow", true);
                }

                if (!this.gm.upwordsPrefs.contains("lastMoveSummary")) {
                    this.gm.upwordsPrefsEditor.putBoolean("lastMoveSummary", true);
                }


                if (!this.gm.upwordsPrefs.contains("playConfirmationDialog")) {
                    this.gm.upwordsPrefsEditor.putBoolean("playConfirmationDialog", true);
                }

                if (!this.gm.upwordsPrefs.contains("inGameNotifications")) {
                    this.gm.upwordsPrefsEditor.putBoolean("inGameNotifications", true);
                }

                if (!this.gm.upwordsPrefs.contains("notificationSounds")) {
                    this.gm.upwordsPrefsEditor.putBoolean("notificationSounds", true);
                }

                if (!this.gm.upwordsPrefs.contains("theme")) {
                    this.gm.upwordsPrefsEditor.putInt("theme", 0);
                }

                this.gm.upwordsPrefsEditor.apply();

            }


        private void styleView() {
                Point p = new Point();
                getWindowManager().getDefaultDisplay().getRealSize(p);

                DisplayMetrics metrics = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int width = metrics.widthPixels;
                int height = metrics.heightPixels;


                // These lookups depend on setContentView having run in onCreate. master and
                // gameBoard end up as the same GameBoard object.
                this.tileBoard = (TileBoard)(findViewById(R.id.tileBoard));
                this.tileTray = (TileTray)(findViewById(R.id.tileTray));
                this.tilesLeft = (TextView)(findViewById(R.id.tilesLeft));

                this.master = (GameBoard)(findViewById(R.id.gameBoard));
                this.gameBoard = (GameBoard) this.master;

                View view = new View(this);
                // A full-size transparent view is laid over the sliding menu. Its listener returns
                // false, so it only notices touches (clearing the full-screen-ad flag and closing
                // the hamburger menu) and leaves them to the views beneath.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        MainActivity.this.gm.showingFullScreenAd = false;

                        gameBoard.closeHamburgerMenu();

                        return false;
                    }
                });



                RelativeLayout.LayoutParams p2 = null;
                p2 = new RelativeLayout.LayoutParams((int)RelativeLayout.LayoutParams.MATCH_PARENT, (int)RelativeLayout.LayoutParams.MATCH_PARENT);

                p2.leftMargin = 0;
                p2.topMargin = 0;
                getSlidingMenu().addView(view, p2);

                // Starts the menu at 90 percent of the screen width, for example 972 px on a 1080
                // px screen. On non-compact screens adjustOrientation then replaces this.
                getSlidingMenu().setBehindWidth(Math.round(width * 0.9f));

            }

        @Override
        protected void onStart() {
                super.onStart();
                // Initialize user's language preferences from their Accepted Language pack...
                this.gm.getUserLanguages();
            }

        @Override
        protected void onStop() {
                super.onStop();
            }
            
            /**
    * Handles a launch from a tapped notification.
    * @return true when this is a notification launch, false otherwise.
    */
        public boolean isLaunchFromNotification(Intent intent) {
                // A launch counts as coming from a notification when the intent carries a
                // "message" extra. Removing that extra afterwards stops a later onResume on the
                // same intent from handling the notification twice.
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("message")) {
                    String title = extras.getString("title");
                    String msg = extras.getString("message");
                    String gid = extras.getString("gid");

                    this.gm.handleNotification(title, msg, gid, true);
                    intent.removeExtra("message");

                    return true;
                }
                return false;
            }
            
            @Override
        protected void onResume() {
                super.onResume();

                NotificationManager manager = getSystemService(NotificationManager.class);
                // Clears all of this app's notifications each time the screen comes forward.
                manager.cancelAll();

                // Check whether this is a resume from a notification launch or a normal standard launch.
                if (!this.isLaunchFromNotification(this.getIntent())) {
                    // pick up where we left things off.
                    if (onlineGamesFragment != null) {
                        onlineGamesFragment.pollForGameUpdateIfOlderThen(30);
                    }
                }

                // The result is not used here. The call may show a resolution dialog or finish the
                // activity.
                this.checkPlayServices();

                if (RevCatMonkey.getSingleton() != null) {
                    RevCatMonkey.getSingleton().onAppForegrounded();
                }

                // These run after the polling decision, on every resume.
                this.checkStreakAndAutoClaim();
                this.gm.retryPendingInvitesIfAny();
                this.reopenThemesAfterThemeChange();
            }

        // Opens the Themes screen once when the "themeReopenThemes" flag is set,
        // clearing the flag so it fires only once.
        private void reopenThemesAfterThemeChange() {
            if (this.gm.upwordsPrefs.getBoolean("themeReopenThemes", false) == false) {
                return;
            }
            // The flag is removed before the delayed push is posted, so another resume within the
            // 1200 ms window cannot schedule the Themes screen twice.
            this.gm.upwordsPrefsEditor.remove("themeReopenThemes");
            this.gm.upwordsPrefsEditor.apply();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ThemesFragment themesFragment = new ThemesFragment();
                    MainActivity.this.gm.activity.pushFragment(themesFragment, true, "ThemesFragment");
                }
            }, 1200);
        }

        // Shows a one-time prompt pointing a user with a pending invite at login.
        public void presentInviteLoginRequired() {
            // Each early return leaves the "inviteLoginPromptShown" flag unset, so a later call
            // can still show the prompt once onboarding has settled.
            if (this.gm.upwordsPrefs != null && this.gm.upwordsPrefs.getBoolean("inviteLoginPromptShown", false)) {
                return;
            }
            // Stay quiet until onboarding has settled.
            if (!this.gm.onboardingSettledForInvitePrompt()) {
                return;
            }

            // Personalize it if the inviter nick for the latest invite hash is known.
            String inviterNick = null;
            // Uses the newest stored invite hash. A null hash or an unknown inviter falls back to
            // the generic title and message.
            String latestHash = this.latestPendingInviteHash();
            if (latestHash != null) {
                inviterNick = this.gm.inviterNickForHash(latestHash);
            }

            String title;
            String message;
            if (inviterNick != null) {
                title = String.format(LanguageManager.getSingleton().getLocalizedString(R.string.invited_to_match_named), inviterNick);
                message = String.format(LanguageManager.getSingleton().getLocalizedString(R.string.game_invite_login_message_named), inviterNick);
            } else {
                title = LanguageManager.getSingleton().getLocalizedString(R.string.invited_to_match);
                message = LanguageManager.getSingleton().getLocalizedString(R.string.game_invite_login_message);
            }

            MyDialogFragment mdf = this.gm.banner("global", title, message, true, true, 0, 0, 2, new MyDialogListener() {
                @Override
                public void ok(String response) throws JSONException {
                    // Tapping the login button makes sure the games fragment exists, pushes it
                    // (gm.activity is this activity, so it is the same field), hides the welcome
                    // fragment and opens the left menu. pushFragment ignores the fragment if it is
                    // already added.
                    if (MainActivity.this.onlineGamesFragment == null) {
                        MainActivity.this.onlineGamesFragment = new OnlineGamesFragment();
                    }

                    MainActivity.this.pushFragment(MainActivity.this.gm.activity.onlineGamesFragment, true, "OnlineGamesFragment");
                    MainActivity.this.gm.displayWelcomeFragment(false);

                    MainActivity.this.getSlidingMenu().showMenu();
                    if (MainActivity.this.gm.isPortrait()) {
                        MainActivity.this.getSlidingMenu().setSlidingEnabled(true);
                    }
                }
                @Override
                public void cancel(String response) {}
                @Override
                public void onDialogHidden() {}
            });
            mdf.cancelButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.not_now);
            mdf.okButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.login_exclamation);

            // Mark as shown before displaying.
            if (this.gm.upwordsPrefsEditor != null) {
                // Saved before show, so the prompt is never offered again even if this dialog is
                // never seen through.
                this.gm.upwordsPrefsEditor.putBoolean("inviteLoginPromptShown", true);
                this.gm.upwordsPrefsEditor.apply();
            }

            mdf.show();
        }

        // Returns the last hash in the space-separated "appLinkInvites" list.
        private String latestPendingInviteHash() {
            // Invite hashes live in a separate "UpWordsInvites" preferences file as one
            // space-separated string. For "h1 h2 h3", the split gives three entries and "h3" is
            // returned. Trimming first means an empty or blank list returns null.
            String raw = this.getSharedPreferences("UpWordsInvites", 0).getString("appLinkInvites", "").trim();
            if (raw.isEmpty()) {
                return null;
            }
            String[] hashes = raw.split(" ");
            if (hashes.length == 0) {
                return null;
            }
            return hashes[hashes.length - 1];
        }


        public boolean streakModalPresent() {
            for (MyFragment f : this.fragmentStack) {
                // Only a StreakFragment that is still attached and not being removed counts, so
                // stale entries left in fragmentStack are ignored.
                if (f instanceof StreakFragment && f.isAdded() && f.isRemoving() == false) {
                    return true;
                }
            }
            return false;
        }

    /**
     * Called on every app foregrounding (onResume) to check streak status.
     * Updates the cached streak count and, if there are tokens, shows the
     * StreakFragment modal marked as auto-claimed.
     */
    public void checkStreakAndAutoClaim() {
        RestMonkey rm = RestMonkey.getSingleton();
        // Nothing is requested until RestMonkey reports the account as locally confirmed.
        if (rm == null || rm.isLocallyConfirmed() == false) {
            return;
        }
        // Don't spam the user with a new modal over one they're already looking at.
        if (this.streakModalPresent()) {
            return;
        }
        rm.checkStreakStatus(false, new RestMonkeyListener() {
            @Override
            public void checkStreakStatusComplete(HashMap<String, String> infoMap) {
                if (infoMap == null) {
                    return;
                }

                // Keep the HomeFragment streak badge in sync with the server's count.
                final String countStr = infoMap.get("streakCount");
                // A count that does not parse is treated as 0. The -1 default means the first
                // non-negative count seen always counts as a change. The HomeFragment list is
                // rebuilt on the UI thread only when the count differs.
                if (countStr != null) {
                    int streakCount = 0;
                    try {
                        streakCount = Integer.parseInt(countStr);
                    } catch (NumberFormatException nfe) {
                    }

                    if (streakCount != MainActivity.this.gm.upwordsPrefs.getInt("cachedHomeStreakCount", -1)) {
                        // Uses its own edit() call rather than the shared editor, so only this key
                        // is committed here.
                        MainActivity.this.gm.upwordsPrefs.edit().putInt("cachedHomeStreakCount", streakCount).apply();
                        MainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (MainActivity.this.homeFragment != null) {
                                    MainActivity.this.homeFragment.buildListView();
                                }
                            }
                        });
                    }
                }

                String tokensStr = infoMap.get("tokens");
                if (tokensStr == null) {
                    return;
                }

                // A missing value, a value that does not parse, or zero or fewer tokens all end
                // here without showing a modal.
                int tokens = 0;
                try {
                    tokens = Integer.parseInt(tokensStr);
                } catch (NumberFormatException nfe) {
                    return;
                }

                if (tokens <= 0) {
                    return;
                }

                // Present on the main thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Guard again in case a streak modal was shown in the meantime.
                        if (MainActivity.this.streakModalPresent()) {
                            return;
                        }
                        StreakFragment sf = new StreakFragment();
                        sf.infoMap = infoMap;
                        sf.autoClaimed = true;
                        MainActivity.this.pushDialogFragment(sf, "global");
                    }
                });
            }
        });
    }

                @Override
        protected void onDestroy() {

                // Sends a marker line to RestMonkey before the activity is torn down.
                RestMonkey.getSingleton().dropCrumb("\n----------\nUpwords Destroyed\n----------\n");

                super.onDestroy();

            }

        @Override
        protected void onRestart() {
                super.onRestart();
            }
        
        
        @Override
        protected void onPause() {
                super.onPause();
                // The online tile tray is saved on every pause. The null check covers a pause
                // before styleView has assigned gameBoard.
                if (this.gameBoard != null) {
                    this.gameBoard.saveOnlineTileTray();
                }
            }
        
        public void pushFragment(MyFragment f, boolean animate, String reason) {

                // Both early returns drop the request silently: the fragment is neither recorded
                // in fragmentStack nor shown.
                if (this.isFinishing()) {
                    return;
                }

                FragmentManager fm = this.getFragmentManager();
                if (fm.isStateSaved()) {//user has sent the app into the backgroud
                return;
                }

                // An already-added fragment is ignored, which prevents duplicate entries in both
                // fragmentStack and the container. reason becomes the fragment tag, which
                // popToOnlineGamesFragment compares against "OnlineGamesFragment".
                if (!f.isAdded()) {
                    this.fragmentStack.add(f);

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.setCustomAnimations(R.animator.slide_fragment_in, R.animator.fade_fragment_out, R.animator.fade_fragment_in, R.animator.slide_fragment_out);
                    ft.add(R.id.leftFragmentContainer, f, reason);
                    if (animate) {
                        // Only animated pushes get a back stack entry, so an unanimated push such
                        // as the home fragment cannot be popped by goBack.
                        ft.addToBackStack(null);
                    }
                    ft.commit();
                    // Runs the add at once, so the fragment is attached by the time this method
                    // returns.
                    fm.executePendingTransactions();
                }


            }

            /*
             * Pops the top fragment off the stack and tells the new top fragment it is visible.
             */
        public void popFragment() {

                // The last entry is kept, so the base fragment is never removed. The
                // FragmentManager is not touched here; only the list changes and the new top is
                // told it is visible.
                if (this.fragmentStack.size() > 1) {
                    this.fragmentStack.remove(this.fragmentStack.size()-1);
                }
                this.fragmentStack.get(this.fragmentStack.size()-1).fragmentIsVisible();
            }
        
        /**
         * Unwinds the entire fragment backstack and shows the OnlineGamesFragment instance
         * unless it is already on top.
         */
        public void popToOnlineGamesFragment() {
            MyFragment f = this.fragmentStack.get(this.fragmentStack.size()-1);

           // Returns right away when the top of fragmentStack is already tagged
           // "OnlineGamesFragment", ignoring case.
           if (f.getTag() != null && f.getTag().equalsIgnoreCase("OnlineGamesFragment")) {
                return;
            }

            if (this.isFinishing()) {
                return;
            }

            FragmentManager fm = this.getFragmentManager();

            if (this.isDestroyed() || fm.isStateSaved() == true) {
                return;
            }




            // First, pop-off all backentries
            while (this.getFragmentManager().getBackStackEntryCount() != 0) {
                // popBackStackImmediate removes one entry per loop, synchronously. Fragments added
                // without a back stack entry, such as the home fragment, stay attached.
                this.getFragmentManager().popBackStackImmediate();//remove the top fragment

            }

            // The games fragment is pushed only if unwinding left it detached. Calling
            // fragmentIsVisible right after the push targets it as the new top.
            if (!this.gm.activity.onlineGamesFragment.isAdded()) {
                this.pushFragment(this.gm.activity.onlineGamesFragment, true, "OnlineGamesFragment");
                this.fragmentStack.get(this.fragmentStack.size()-1).fragmentIsVisible();
            }

        }

    public void popToStoreFragment() {

    this.getSlidingMenu().showMenu();

    if (this.gm.isPortrait()) {
        this.getSlidingMenu().setSlidingEnabled(true);
    }

    // Then the store itself, as the home screen's store row opens it.
    if (this.rc.tokenPackages != null) {
        this.pushDialogFragment(this.storeFragment, "global");
    } else {
        this.gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.storefront_not_loaded), R.drawable.info_icon, false, true, 0, 0, 1, null).hideSpinner = true;
    }
    }
        
        public void pushDialogFragment(MyFragment f, String containerView) {

                // isDialogLayer marks the fragment so onBackPressed removes it with
                // popDialogFragment. No back stack entry is made, so Back for these layers is
                // handled only by that scan.
                if (!this.isFinishing() && f.isAdded() == false) {
                    f.isDialogLayer = true;
                    this.fragmentStack.add(f);//risky old reference...
                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    // A null container means "center". "left" and "right" use the menu containers,
                    // "global" adds into the sliding menu view itself, and any other value closes
                    // portrait menus and adds over the game board.
                    if (containerView == null) {
                        containerView = "center";
                    }

                    if (containerView.equalsIgnoreCase("left")) {
                        ft.add(R.id.leftFragmentContainer, f);
                    } else if (containerView.equalsIgnoreCase("right")) {
                        ft.add(R.id.rightFragmentContainer, f);
                    }  else if (containerView.equalsIgnoreCase("global")) {
                        ft.add(this.getSlidingMenu().getId(), f);
                    } else {
                        this.closeMenus();
                        ft.add(R.id.gameBoard, f);
                    }

                    // commitAllowingStateLoss lets the add go through even after the state has
                    // been saved, where a plain commit would throw.
                    ft.commitAllowingStateLoss();//add to the specified container

                }
            }

            /*
             * Removes a specific dialog fragment from the top level dialog stack
             * and from its container.
             */
        public void popDialogFragment(MyFragment f) {
                if (f != null) {
                    // The list entry is removed even when the FragmentManager removal is skipped,
                    // so both stay in step for fragments already being removed.
                    this.fragmentStack.remove(f);
                }

                if (f != null && f.isRemoving() == false) {
                    FragmentManager fm = this.getFragmentManager();
                    try {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(f);
                        // Any exception from the removal is swallowed, so a failed removal leaves
                        // no trace beyond the list change above.
                        ft.commitAllowingStateLoss();

                    } catch (Exception e) {
                    }
                }
            }

    private void addChatFragment() {
        this.chatFragment = new ChatFragment();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.slide_fragment_in, R.animator.fade_fragment_out, R.animator.fade_fragment_in, R.animator.slide_fragment_out);
        // replace clears anything already in the right container. The chat fragment is kept
        // outside fragmentStack and the back stack.
        ft.replace(R.id.rightFragmentContainer, chatFragment);

        ft.commit();
    }

        /**
         * Convenience method for logging information to the console
         * @param message The info to send to the console.
         */
        protected void print(String message) {
                // Every message is tagged with the concrete class name, so subclasses log under
                // their own name.
                Log.d("upwordsLog", this.getClass().getSimpleName() + ": " + message);
            }


    public void launchPaywallActivity() {

        this.launcher.launch();
    }

    @Override
    public void onActivityResult(PaywallResult result) {
        // The ad-free status is refreshed for every paywall outcome, and once more after a
        // purchase. The getClass comparisons match only these exact result classes.
        this.gm.rc.checkAdfreeStatus();

        if (result.getClass() == PaywallResult.Cancelled.class) {
            this.print("Cancelled!");
        }

        if (result.getClass() == PaywallResult.Purchased.class) {
            this.print("Purchaced!");
            this.gm.rc.checkAdfreeStatus();
        }

        if (result.getClass() == PaywallResult.Restored.class) {
            this.print("Restored!");
        }

        if (result.getClass() == PaywallResult.Error.class) {
            this.print("Error!");
        }

        // Closing the paywall clears onboarding and retries any pending invites.
        this.gm.markOnboardingClearedAndRetryInvites();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass, so the Play Services request code gets no handling of
        // its own here.
        super.onActivityResult(requestCode, resultCode, data);
    }

        /**
         * Target view for the picked photo. Callers set it before launchPhotoPicker, because a
         * null value makes the picker callback drop the result.
         */
        public ImageView photoContainer;

        private ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher;

    public void launchPhotoPicker() {
        if (this.pickImageLauncher == null) {
            return;
        }
        // Asks the system photo picker for images only. The result arrives in the callback
        // registered in onCreate.
        this.pickImageLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

        private void decodeAndSetPickedImage(Uri selectedImage) {
            try {
                int maxDimension = 512;
                InputStream in = getContentResolver().openInputStream(selectedImage);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the dimensions. The stream is closed and opened again
                // because decoding consumed it.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                int largestSide = Math.max(options.outWidth, options.outHeight);
                options.inSampleSize = 1;
                // Doubles the sample size until the largest side fits in 512. A 3000 px side goes
                // 1, 2, 4, 8 (3000/8 = 375), so it is decoded at about 375 px. If the bounds read
                // fails, outWidth is -1 and the loop is skipped.
                while (largestSide / options.inSampleSize > maxDimension) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                in = getContentResolver().openInputStream(selectedImage);
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                if (bitmap != null) {
                    photoContainer.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                // On any exception the view loads the full image straight from the Uri, without
                // downsampling.
                photoContainer.setImageURI(selectedImage);
            }
        }

        @Override
        public void onBackPressed() {
                // Scans from the top of fragmentStack, skipping entries that are detached or being
                // removed. A MyDialogFragment is hidden unless it is modal with myMode 0, in which
                // case Back is ignored. Any other dialog layer is popped. The first regular
                // fragment ends the scan.
                for (int i=this.fragmentStack.size()-1;i>=0;i--) {
                    MyFragment f = this.fragmentStack.get(i);

                    if (!f.isAdded() || f.isRemoving()) {
                        continue;
                    }

                    if (f instanceof MyDialogFragment) {
                        MyDialogFragment mdf = (MyDialogFragment)(f);
                        if (mdf.myModal && mdf.myMode == 0) {
                            return;
                        }

                        mdf.hide();//good
                        return;
                    } else if (f.isDialogLayer == true) {
                        this.popDialogFragment(f);
                        return;
                    } else {
                        break;
                    }
                }


                SlidingMenu menu = getSlidingMenu();
                // With both menus closed, Back opens the left menu instead of leaving the current
                // screen.
                if (!menu.isMenuShowing() && !menu.isSecondaryMenuShowing()) {
                    menu.showMenu();
                    return;
                }


                // Goes back only when more than one fragment is recorded and the back stack has an
                // entry. Otherwise the task is moved to the background and the activity stays
                // alive.
                if (this.fragmentStack.size() > 1 && this.getFragmentManager().getBackStackEntryCount() > 0) {
                    this.goBack(null);
                } else {
                    this.moveTaskToBack(true);//backgrounds the app...
                }
            }

        public void goBack(View v) {
                // Hides the keyboard first so it does not stay over the screen being returned to.
                if (this.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager)this.getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                if (!this.isFinishing() && !this.isDestroyed()) {
                    FragmentManager fm = this.getFragmentManager();
                    // popBackStack is queued, not run at once, and it is skipped after the state
                    // has been saved, when the FragmentManager would refuse the change.
                    if (!fm.isStateSaved()) {
                        fm.popBackStack();
                    }
                }

            }


    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Returns false for any missing or broken Play Services. A recoverable problem shows the
        // platform's resolution dialog, and an unrecoverable one logs and finishes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("upwordsLog", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
        }
