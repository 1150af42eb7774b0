package com.torlenex.upwords;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide singleton: preferences, screen helpers, dialogs and navigation, local and online game
 * handling, tokens, ads, invites and notifications. MainActivity fills activity, the preference
 * objects, rc, mFirebaseAnalytics, helvetica and memoryClass in onCreate; everything else here
 * works on what those give.
 */
public class GlobalMonkey {

    /**
     * Content shown in a BottomSheetDialog by showLiveHelp. setDialog is called before initView,
     * so the content can dismiss its own sheet.
     */
    public interface DismissableBottomSheetContent {
        void initView(HashMap<String, String> infoMap);
        void setDialog(BottomSheetDialog dialog);
    }

    // preference files and keys
    private static final String INVITES_PREFS = "UpWordsInvites";
    private static final String KEY_APP_LINK_INVITES = "appLinkInvites";
    private static final String KEY_LOCAL_GAME_PREFIX = "localGame_";
    private static final String KEY_ONLINE_TRAY_PREFIX = "onlineTray_";
    private static final String KEY_COMPLETED_GAMES = "completedGameIDs";
    private static final String KEY_BAD_ACTOR = "badActor";
    private static final String KEY_DEVICE_LANGUAGES_CHECKED = "deviceLanguagesChecked";

    // limits used until the server sends its own (RestMonkey.getActiveGameLimits)
    private static final int DEFAULT_FREE_LOCAL_GAME_LIMIT = 5;
    private static final int DEFAULT_LOCAL_GAME_LIMIT = 25;
    private static final int DEFAULT_FREE_ONLINE_GAME_LIMIT = 10;
    private static final int DEFAULT_ONLINE_GAME_LIMIT = 50;
    private static final int MAX_FINISHED_LOCAL_GAMES = 10;

    // placeholder ad unit (no real AdMob account is configured)
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private static final String NOTIFICATION_CHANNEL_ID = "com.torlenex.upwords.DEFAULT";
    private static final int NOTIFICATION_PERMISSION_REQUEST = 9100;

    /////Singleton Stuff
    private static GlobalMonkey ref = null;

    public static GlobalMonkey getSingleton() {
        if (ref == null) {
            ref = new GlobalMonkey();
        }
        return ref;
    }

    // Nothing here may reach RestMonkey or LanguageManager: RestMonkey's constructor calls
    // getSingleton() itself, and MyFirebaseMessagingService can create this without an activity.
    private GlobalMonkey() {
        this.tablet = this.isTablet();
    }

    // set by MainActivity
    public MainActivity activity = null;
    public SharedPreferences upwordsPrefs = null;
    public SharedPreferences.Editor upwordsPrefsEditor = null;
    public RevCatMonkey rc = null;
    public FirebaseAnalytics mFirebaseAnalytics = null;
    public Typeface helvetica = null;
    public int memoryClass = 0;
    public int tabletPadding = 0;

    public boolean tablet = false;
    public boolean testMode = false;
    public boolean sentUserInfo = false;

    public WordList wordList = null;
    public ArrayList<HashMap<String, String>> computerOpponents = new ArrayList<HashMap<String, String>>();
    public ArrayList<HashMap<String, String>> dynAdsMap = null;
    public ArrayList<Tile> animTiles = new ArrayList<Tile>();

    // ads; the server's values (RestMonkey.getAdParams) replace these defaults
    public AdSize adSize = null;
    public InterstitialAd mInterstitial = null;
    public boolean showingFullScreenAd = false;
    public boolean ShowAds = true;
    public String AdService = "admob";
    public boolean ExpandOffers = false;
    public int LocalAdFrequency = 4;
    public int OnlineAdFrequency = 4;
    public int rampFreqDays = 0;
    public int rampFreqMultiplier = 1;
    public int spinMasterInterstitialFreq = 0;

    private boolean loadingFullScreenAd = false;
    private int fullScreenAdMoveCount = 0;

    private String inviteLink = null;
    // the account (userHash) inviteLink was made for; another account signing in needs its own
    private String inviteLinkUser = null;
    private final HashMap<String, String> inviterNicks = new HashMap<String, String>();
    private final HashSet<String> invitesInFlight = new HashSet<String>();
    private boolean notificationPermissionRequested = false;

    private final Random random = new Random();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService imageExecutor = Executors.newFixedThreadPool(3);
    private final LruCache<String, Bitmap> avatarCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }
    };

    private RestMonkey rm() {
        return RestMonkey.getSingleton();
    }

    public void print(String message) {
        Log.d("upwordsLog", getClass().getSimpleName() + ": " + message);
    }

    // =============================================================================================
    // SDK set-up
    // =============================================================================================

    /**
     * Starts the SDKs the app uses before anything touches them: Firebase (Analytics, Crashlytics
     * and Messaging are used in MainActivity.onCreate), RevenueCat (RevCatMonkey calls
     * Purchases.getSharedInstance() from its timer) and Branch (MainActivity reads
     * Branch.getInstance()). Needs upwordsPrefs, for the RevenueCat user id. Settings are the
     * placeholders in res/values.
     */
    public void initSDKs(Context context) {
        Context app = context.getApplicationContext();

        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(app.getString(R.string.google_app_id))
                    .setApiKey(app.getString(R.string.google_api_key))
                    .setGcmSenderId(app.getString(R.string.gcm_defaultSenderId))
                    .setProjectId(app.getString(R.string.project_id))
                    .build();
            FirebaseApp.initializeApp(app, options);
        }

        if (!Purchases.isConfigured()) {
            // The identity RevCatMonkey last logged in with, else its stable anonymous id.
            String appUserID = upwordsPrefs.getString("activeRCAppUserIDV1", null);
            if (appUserID == null || appUserID.isEmpty()) {
                appUserID = RevCatMonkey.stableAnonRCID();
            }
            Purchases.configure(new PurchasesConfiguration.Builder(app, app.getString(R.string.revenuecat_api_key))
                    .appUserID(appUserID)
                    .build());
        }

        Branch.getAutoInstance(app);
    }

    // =============================================================================================
    // Preferences
    // =============================================================================================

    private boolean prefBoolean(String key, boolean defaultValue) {
        if (upwordsPrefs == null) {
            return defaultValue;
        }
        return upwordsPrefs.getBoolean(key, defaultValue);
    }

    public boolean allowAutoZoom() {
        return prefBoolean("autoZoom", true);
    }

    public boolean allowLastMoveSummary() {
        return prefBoolean("lastMoveSummary", true);
    }

    public boolean allowPlayConfirmationDialog() {
        return prefBoolean("playConfirmationDialog", true);
    }

    public boolean allowWordGlow() {
        return prefBoolean("wordGlow", true);
    }

    public boolean showGameProgressBar() {
        return prefBoolean("showGameProgress", true);
    }

    public boolean showedInitalPaywall() {
        return prefBoolean("showedInitalPaywall", false);
    }

    /**
     * False when the system animator duration scale is 0 (animations turned off in the device
     * settings); animators then jump straight to their end values.
     */
    public boolean animationsEnabled() {
        if (activity == null) {
            return true;
        }
        float scale = Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f);
        return scale != 0.0f;
    }

    public void alertWordRemoveAnimations(MyFragment host) {
        LanguageManager lm = LanguageManager.getSingleton();
        MyDialogFragment mdf = banner("left", lm.getLocalizedString(R.string.alert), lm.getLocalizedString(R.string.animations_disabled_message), true, true, 0, 0, 1, null);
        mdf.hideSpinner = true;
    }

    // =============================================================================================
    // Screen and sizing helpers
    // =============================================================================================

    public boolean isTablet() {
        Configuration config = (activity != null) ? activity.getResources().getConfiguration() : Resources.getSystem().getConfiguration();
        this.tablet = config.smallestScreenWidthDp >= 600;
        return this.tablet;
    }

    public boolean isPortrait() {
        Configuration config = (activity != null) ? activity.getResources().getConfiguration() : Resources.getSystem().getConfiguration();
        return config.orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Phone-sized screen (smallest width under 600dp). On other screens the left menu is pinned in
     * landscape.
     */
    public boolean compactScreen() {
        return !isTablet();
    }

    /**
     * Sets a text size that ignores the system font scale while the "overrideFontSize" option is
     * on (the default), as ComposeHelpers.fixedFontSize does for Compose text.
     */
    public void forceTextSize(TextView view, float size) {
        if (view == null) {
            return;
        }
        if (prefBoolean("overrideFontSize", true)) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    public void forceButtonSize(Button button, float size) {
        forceTextSize(button, size);
    }

    public void forceSwitchSize(SwitchCompat sw, float size) {
        forceTextSize(sw, size);
    }

    public void forceRadioSize(RadioButton rb, float size) {
        forceTextSize(rb, size);
    }

    /**
     * Left offset of view inside ancestor: the sum of getLeft() up the parent chain, stopping at
     * ancestor (0 when view is ancestor).
     */
    public int getRelativeLeft(View view, View ancestor) {
        int left = 0;
        View v = view;
        while (v != null && v != ancestor) {
            left += v.getLeft();
            ViewParent parent = v.getParent();
            v = (parent instanceof View) ? (View) parent : null;
        }
        return left;
    }

    public int getRelativeTop(View view, View ancestor) {
        int top = 0;
        View v = view;
        while (v != null && v != ancestor) {
            top += v.getTop();
            ViewParent parent = v.getParent();
            v = (parent instanceof View) ? (View) parent : null;
        }
        return top;
    }

    /**
     * Maps value from [inMin, inMax] onto [outMin, outMax]; values outside the input range are
     * clamped to it. For example fit(1.55, 1.33, 1.77, 0.75, 0.85) gives 0.8.
     */
    public float fit(float value, float inMin, float inMax, float outMin, float outMax) {
        if (inMax == inMin) {
            return outMin;
        }
        float v = Math.max(Math.min(value, Math.max(inMin, inMax)), Math.min(inMin, inMax));
        return outMin + (v - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    /**
     * Scales the red, green and blue channels by factor (below 1 darker, above 1 lighter), keeping
     * alpha.
     */
    public int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.min(Math.round(Color.red(color) * factor), 255);
        int g = Math.min(Math.round(Color.green(color) * factor), 255);
        int b = Math.min(Math.round(Color.blue(color) * factor), 255);
        return Color.argb(a, r, g, b);
    }

    public void hideSoftKeyboard() {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // =============================================================================================
    // Theme
    // =============================================================================================

    public int getCurrentTheme() {
        if (upwordsPrefs == null) {
            return ThemesFragment.THEME_Default;
        }
        return upwordsPrefs.getInt("theme", ThemesFragment.THEME_Default);
    }

    public int getThemeResource(int themeIndex) {
        switch (themeIndex) {
            case ThemesFragment.THEME_Scarlet:
                return R.style.Theme_MyApp_Scarlet;
            case ThemesFragment.THEME_Classic:
                return R.style.Theme_MyApp_Classic;
            case ThemesFragment.THEME_Nautical:
                return R.style.Theme_MyApp_Nautical;
            case ThemesFragment.THEME_Coffee:
                return R.style.Theme_MyApp_Coffee;
            case ThemesFragment.THEME_Spin:
                return R.style.Theme_MyApp_Spin;
            default:
                return R.style.Theme_MyApp_Default;
        }
    }

    /**
     * Stores the theme index as pref "theme" and applies its style to the activity; views inflated
     * from then on use it (a running screen changes after restartApp).
     */
    public void setTheme(int themeIndex) {
        if (upwordsPrefsEditor != null) {
            upwordsPrefsEditor.putInt("theme", themeIndex);
            upwordsPrefsEditor.apply();
        }
        if (activity != null) {
            activity.setTheme(getThemeResource(themeIndex));
        }
    }

    /**
     * Finishes the activity and starts it again in a cleared task, as OptionsFragment does for the
     * font option.
     */
    public void restartApp() {
        if (activity == null) {
            return;
        }
        activity.finish();
        Intent intent = activity.getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    // =============================================================================================
    // Sounds
    // =============================================================================================

    SoundPool soundPool;
    private final HashMap<String, Integer> soundIds = new HashMap<String, Integer>();

    /**
     * Named sound effects ("click2", "coin2", "popup", "bonusEarned", "scoreSound", ...): the raw
     * resource of that name in lower case, played while the "playSounds" option is on. A name with
     * no resource is skipped. A sound is loaded on its first request and played once loaded.
     */
    public void playSound(String name) {
        if (!prefBoolean("playSounds", true) || activity == null) {
            return;
        }
        int resId = activity.getResources().getIdentifier(name.toLowerCase(Locale.ROOT), "raw", activity.getPackageName());
        if (resId == 0) {
            return;
        }
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(4).build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    if (status == 0) {
                        pool.play(sampleId, 1f, 1f, 1, 0, 1f);
                    }
                }
            });
        }
        Integer soundId = soundIds.get(name);
        if (soundId == null) {
            soundIds.put(name, soundPool.load(activity, resId, 1));
        } else {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    // =============================================================================================
    // Dialogs and navigation
    // =============================================================================================

    /**
     * Builds a MyDialogFragment and pushes it into the named container ("left", "right", "global",
     * anything else = over the game board). modal dims and blocks what is behind it; hideSpinner
     * drops the progress spinner. Times are in seconds; mode is MyDialogFragment.myMode. The
     * fragment shows itself once started, so callers may still change its fields.
     */
    public MyDialogFragment banner(String location, String title, String message, boolean modal, boolean hideSpinner, float showAfterSec, float hideAfterSec, int mode, MyDialogListener listener) {
        MyDialogFragment mdf = new MyDialogFragment();
        mdf.configDropdown(title, message, modal, showAfterSec, hideAfterSec, mode, location, listener);
        mdf.hideSpinner = hideSpinner;
        pushDialog(mdf, location);
        return mdf;
    }

    public MyDialogFragment banner(String location, String title, String message, int iconResId, boolean modal, boolean hideSpinner, float showAfterSec, float hideAfterSec, int mode, MyDialogListener listener) {
        MyDialogFragment mdf = new MyDialogFragment();
        mdf.configDropdown(title, message, iconResId, modal, showAfterSec, hideAfterSec, mode, location, listener);
        mdf.myLocation = location;
        mdf.hideSpinner = hideSpinner;
        pushDialog(mdf, location);
        return mdf;
    }

    /**
     * Text-entry banner (mode 3): maxChars limits the entry, password hides it.
     */
    public MyDialogFragment entryBanner(String location, String title, String message, int maxChars, boolean password, MyDialogListener listener) {
        MyDialogFragment mdf = new MyDialogFragment();
        mdf.configDropdown(title, message, true, 0, 0, 3, location, listener);
        mdf.textEntrySize = maxChars;
        mdf.passEntry = password;
        mdf.hideSpinner = true;
        pushDialog(mdf, location);
        return mdf;
    }

    /**
     * Button menu (mode 0: two buttons, 1: three); callers set the button titles on the result.
     */
    public MyMenuFragment menu(String location, String title, String message, float showAfterSec, int mode, MyMenuListener listener) {
        MyMenuFragment mmf = new MyMenuFragment();
        mmf.configDropdown(title, message, showAfterSec, mode, listener);
        pushDialog(mmf, location);
        return mmf;
    }

    private void pushDialog(MyFragment f, String location) {
        if (activity != null) {
            activity.pushDialogFragment(f, location);
        }
    }

    public void showOnlineAccountError(String location) {
        LanguageManager lm = LanguageManager.getSingleton();
        MyDialogFragment mdf = banner(location, lm.getLocalizedString(R.string.alert), lm.getLocalizedString(R.string.online_account_required), true, true, 0, 0, 2, new MyDialogListener() {
            @Override
            public void ok(String response) {
                displayWelcomeFragment(false);
            }

            @Override
            public void cancel(String response) {
            }

            @Override
            public void onDialogHidden() {
            }
        });
        mdf.okButtonTitle = lm.getLocalizedString(R.string.login_exclamation);
        mdf.cancelButtonTitle = lm.getLocalizedString(R.string.not_now);
    }

    /**
     * Tells the player the active-game limit is reached; without the full upgrade it offers the
     * paywall.
     */
    public void showActiveGameLimit(int limit, String title) {
        LanguageManager lm = LanguageManager.getSingleton();
        String message = String.format(lm.getLocalizedString(R.string.active_game_limit_message), limit);
        if (hasFullUpgrade()) {
            banner("global", title, message, true, true, 0, 0, 1, null);
        } else {
            MyDialogFragment mdf = banner("global", title, message, true, true, 0, 0, 2, new MyDialogListener() {
                @Override
                public void ok(String response) {
                    displayPayWallFragment(null, "global");
                }

                @Override
                public void cancel(String response) {
                }

                @Override
                public void onDialogHidden() {
                }
            });
            mdf.okButtonTitle = lm.getLocalizedString(R.string.upgrade_button);
            mdf.cancelButtonTitle = lm.getLocalizedString(R.string.not_now);
        }
    }

    /**
     * Shows the welcome screen (play online, log in, create an account) over everything.
     */
    public void displayWelcomeFragment(boolean firstLaunch) {
        if (activity == null) {
            return;
        }
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.firstLaunch = firstLaunch;
        fragment.windowLocation = "global";
        activity.welcomeFragment = fragment;
        activity.pushDialogFragment(fragment, "global");
    }

    /**
     * Shows the Play Billing paywall (PaywallFragment); message goes to its message field. A null
     * location means "global". Marks the initial paywall as shown.
     */
    public void displayPayWallFragment(String message, String location) {
        if (activity == null) {
            return;
        }
        PaywallFragment fragment = new PaywallFragment();
        fragment.message = message;
        activity.pushDialogFragment(fragment, (location == null) ? "global" : location);

        if (upwordsPrefsEditor != null) {
            upwordsPrefsEditor.putBoolean("showedInitalPaywall", true);
            upwordsPrefsEditor.apply();
        }
    }

    public void displayDictionaryFragment(String gameID, ArrayList words, String language) {
        displayDictionaryFragment(gameID, words, language, null);
    }

    /**
     * Opens the dictionary for the given words (or the game's word history); onClose runs when the
     * dictionary is destroyed.
     */
    public void displayDictionaryFragment(String gameID, ArrayList words, String language, Runnable onClose) {
        if (activity == null) {
            return;
        }
        DictionaryFragment fragment = new DictionaryFragment();
        fragment.gameID = gameID;
        fragment.words = words;
        if (language != null) {
            fragment.language = language;
        }
        fragment.onClose = onClose;
        activity.pushDialogFragment(fragment, "global");
    }

    /**
     * Fetches a challenge's results and shows them in a ChallengeLeaderboardFragment.
     */
    public void viewChallengeLeaderboardWithChallengeID(final String challengeID) {
        if (activity == null || challengeID == null) {
            return;
        }
        rm().getChallengeResults(challengeID, new RestMonkeyListener() {
            @Override
            public void getChallengeResultsComplete(ArrayList winners, ArrayList loosers, ArrayList playing, HashMap<String, String> params) {
                if (activity == null) {
                    return;
                }
                ChallengeLeaderboardFragment fragment = new ChallengeLeaderboardFragment();
                fragment.gameID = challengeID;
                fragment.winners = winners;
                fragment.loosers = loosers;
                fragment.playing = playing;
                fragment.params = (params == null || params.isEmpty()) ? null : params;
                activity.pushDialogFragment(fragment, "global");
            }

            @Override
            public void foundError(String error) {
                if (error != null) {
                    rm().displayError(error, "left");
                }
            }
        });
    }

    /**
     * The interactive tutorial (LiveHelp) in a full-height bottom sheet.
     */
    public void showLiveHelp() {
        if (activity == null) {
            return;
        }
        LiveHelp liveHelp = new LiveHelp(activity);
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        dialog.getBehavior().setPeekHeight(displayMetrics.heightPixels);
        dialog.getBehavior().setDraggable(false);
        // Beside the pinned menu, the sheet takes only the board's share of the width.
        if (!compactScreen() && !isPortrait()) {
            int width = activity.getSlidingMenu().getWidth();
            dialog.getBehavior().setMaxWidth(Math.round(width * (1 - activity.sideBarWidth)));
        }

        DismissableBottomSheetContent content = liveHelp;
        content.setDialog(dialog);
        content.initView(new HashMap<String, String>());

        dialog.setContentView(liveHelp);
        dialog.show();
    }

    public OnlineGamesFragment getGamesFragment() {
        if (activity == null) {
            return null;
        }
        if (activity.onlineGamesFragment == null) {
            activity.onlineGamesFragment = new OnlineGamesFragment();
        }
        return activity.onlineGamesFragment;
    }

    /**
     * The LocalGamesFragment on screen, or null when none is in the fragment stack.
     */
    public LocalGamesFragment getLocalGamesFragment() {
        if (activity == null) {
            return null;
        }
        for (int i = activity.fragmentStack.size() - 1; i >= 0; i--) {
            MyFragment f = activity.fragmentStack.get(i);
            if (f instanceof LocalGamesFragment) {
                return (LocalGamesFragment) f;
            }
        }
        return null;
    }

    // =============================================================================================
    // Local games: one flat map per game (Game.bundleDataToMap plus "date", epoch seconds), kept
    // as JSON under "localGame_<gameID>" in UpWordsPreferences.
    // =============================================================================================

    public void saveLocalGame(Game game) {
        if (game == null || game.gameID == null || upwordsPrefsEditor == null) {
            return;
        }
        Map<String, String> map = game.bundleDataToMap();
        map.put("date", String.valueOf(System.currentTimeMillis() / 1000L));
        upwordsPrefsEditor.putString(KEY_LOCAL_GAME_PREFIX + game.gameID, new JSONObject(map).toString());
        upwordsPrefsEditor.apply();
    }

    private HashMap<String, String> readLocalGameMap(String key) {
        String raw = upwordsPrefs.getString(key, null);
        if (raw == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(raw);
            HashMap<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // a null field of the game was stored as JSON null; leave it out, as it was
                if (!json.isNull(k)) {
                    map.put(k, json.getString(k));
                }
            }
            return map;
        } catch (JSONException e) {
            print("unreadable local game " + key);
            return null;
        }
    }

    public Game getlocalGame(String gameID) {
        if (gameID == null || upwordsPrefs == null) {
            return null;
        }
        HashMap<String, String> map = readLocalGameMap(KEY_LOCAL_GAME_PREFIX + gameID);
        if (map == null) {
            return null;
        }
        Game game = new Game(activity);
        game.importDataMap(map);
        return game;
    }

    /**
     * Every stored local game as its flat map, newest first.
     */
    public ArrayList<HashMap<String, String>> getLocalGames() {
        ArrayList<HashMap<String, String>> games = new ArrayList<HashMap<String, String>>();
        if (upwordsPrefs == null) {
            return games;
        }
        for (String key : upwordsPrefs.getAll().keySet()) {
            if (key.startsWith(KEY_LOCAL_GAME_PREFIX)) {
                HashMap<String, String> map = readLocalGameMap(key);
                if (map != null) {
                    games.add(map);
                }
            }
        }
        Collections.sort(games, new Comparator<HashMap<String, String>>() {
            @Override
            public int compare(HashMap<String, String> a, HashMap<String, String> b) {
                return Long.compare(dateOf(b), dateOf(a));
            }
        });
        return games;
    }

    private long dateOf(HashMap<String, String> map) {
        try {
            return Long.parseLong(map.get("date"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public void deleteLocalGame(String gameID) {
        if (gameID == null || upwordsPrefsEditor == null) {
            return;
        }
        upwordsPrefsEditor.remove(KEY_LOCAL_GAME_PREFIX + gameID);
        upwordsPrefsEditor.apply();
    }

    /**
     * Keeps the MAX_FINISHED_LOCAL_GAMES newest finished local games and deletes older finished
     * ones; games in progress are kept.
     */
    public void pruneOldLocalGames() {
        int finished = 0;
        for (HashMap<String, String> game : getLocalGames()) {
            if (!"false".equalsIgnoreCase(game.get("gameFinished"))) {
                finished++;
                if (finished > MAX_FINISHED_LOCAL_GAMES) {
                    deleteLocalGame(game.get("gameID"));
                }
            }
        }
    }

    public int getActiveLocalGames() {
        int active = 0;
        for (HashMap<String, String> game : getLocalGames()) {
            if ("false".equalsIgnoreCase(game.get("gameFinished"))) {
                active++;
            }
        }
        return active;
    }

    public int getLocalGameLimit() {
        if (upwordsPrefs == null) {
            return DEFAULT_FREE_LOCAL_GAME_LIMIT;
        }
        if (hasFullUpgrade()) {
            return upwordsPrefs.getInt("localGameLimit", DEFAULT_LOCAL_GAME_LIMIT);
        }
        return upwordsPrefs.getInt("freeLocalGameLimit", DEFAULT_FREE_LOCAL_GAME_LIMIT);
    }

    public void appendCompletedGame(String gameID) {
        if (gameID == null || upwordsPrefsEditor == null) {
            return;
        }
        ArrayList<String> ids = completedGameIDs();
        if (!ids.contains(gameID)) {
            ids.add(gameID);
            upwordsPrefsEditor.putString(KEY_COMPLETED_GAMES, join(ids, " "));
            upwordsPrefsEditor.apply();
        }
    }

    public int getNumCompletedGames() {
        return completedGameIDs().size();
    }

    private ArrayList<String> completedGameIDs() {
        ArrayList<String> ids = new ArrayList<String>();
        if (upwordsPrefs == null) {
            return ids;
        }
        String raw = upwordsPrefs.getString(KEY_COMPLETED_GAMES, "").trim();
        if (!raw.isEmpty()) {
            ids.addAll(Arrays.asList(raw.split(" ")));
        }
        return ids;
    }

    /**
     * A pass-and-play game from the names, active flags and language PassPlayUI stored just
     * before: player 0 always plays, players 1-3 when "isPlayer<i>Active".
     */
    public void createPassAndPlay() {
        if (activity == null) {
            return;
        }
        int limit = getLocalGameLimit();
        if (getActiveLocalGames() >= limit) {
            showActiveGameLimit(limit, LanguageManager.getSingleton().getLocalizedString(R.string.game_limit_reached));
            return;
        }

        ArrayList<String> names = new ArrayList<String>();
        names.add(upwordsPrefs.getString("passAndPlay0", "Player1").trim());
        for (int i = 1; i < 4; i++) {
            if (upwordsPrefs.getBoolean("isPlayer" + i + "Active", i == 1)) {
                names.add(upwordsPrefs.getString("passAndPlay" + i, "Player" + (i + 1)).trim());
            }
        }
        String lang = upwordsPrefs.getString("passAndPlayLang", LanguageManager.getSingleton().currentLanguage());

        Game game = new Game(activity);
        game.initGameWithNumPlayers(names.size(), lang);
        game.online = false;

        // names must be unique within a game
        ArrayList<String> used = new ArrayList<String>();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i).isEmpty() ? "Player" + (i + 1) : names.get(i);
            String unique = name;
            int counter = 1;
            while (used.contains(unique)) {
                unique = name + counter;
                counter++;
            }
            used.add(unique);
            game.getPlayer(i).name = unique;
            game.getPlayer(i).computerPlayer = false;
        }

        startLocalGame(game, "passAndPlay");
    }

    /**
     * A two-player local game against the named bot, with the player's name and language from
     * BotPlay's prefs "botPlayNick" / "botLang". The bot's skill comes from computerOpponents.
     */
    public void createBotMatch(String botName) {
        if (activity == null || botName == null) {
            return;
        }
        String nick = upwordsPrefs.getString("botPlayNick", "noname");
        if (nick == null || nick.equals("noname") || nick.trim().isEmpty()) {
            nick = upwordsPrefs.getString("nick", "Player1");
        }
        nick = nick.trim();
        if (nick.equalsIgnoreCase(botName)) {
            nick = nick + "1";
        }
        String lang = upwordsPrefs.getString("botLang", LanguageManager.getSingleton().currentLanguage());

        Game game = new Game(activity);
        game.initGameWithNumPlayers(2, lang);
        game.online = false;
        game.botMatch = true;

        Player human = game.getPlayer(0);
        human.name = nick;
        human.computerPlayer = false;

        Player bot = game.getPlayer(1);
        bot.name = botName;
        bot.computerPlayer = true;
        for (HashMap<String, String> opponent : computerOpponents) {
            if (botName.equalsIgnoreCase(stringValue(opponent, "nick"))) {
                try {
                    bot.computerSkill = Float.parseFloat(stringValue(opponent, "skillLevel"));
                } catch (NumberFormatException | NullPointerException e) {
                    print("no skill level for " + botName);
                }
            }
        }

        game.randomizeCurrentPlayer();
        startLocalGame(game, "bot");
    }

    private void startLocalGame(Game game, String kind) {
        saveLocalGame(game);
        activity.gameBoard.loadGame(game);
        refreshGames();

        if (mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("level_name", "local");
            bundle.putString("num", game.getNumPlayers() + "");
            bundle.putString("players", kind);
            mFirebaseAnalytics.logEvent("level_start", bundle);
        }
    }

    // =============================================================================================
    // Online games
    // =============================================================================================

    /**
     * Refreshes the games list (online games from the server plus the local ones).
     */
    public void refreshGames() {
        OnlineGamesFragment f = getGamesFragment();
        if (f != null) {
            f.refreshGames();
        }
    }

    /**
     * Asks the server whether the games changed; the list refreshes when they did.
     */
    public void pollGames() {
        OnlineGamesFragment f = getGamesFragment();
        if (f != null) {
            f.pollForGameUpdate();
        }
    }

    /**
     * Lets the next poll run at once instead of waiting out the polling interval.
     */
    public void allowRefreshGames() {
        if (activity != null && activity.onlineGamesFragment != null) {
            activity.onlineGamesFragment.lastUpdate = null;
        }
    }

    public int getActiveOnlineGames() {
        OnlineGamesFragment f = getGamesFragment();
        if (f == null) {
            return 0;
        }
        return sizeOf(f.youChallenged) + sizeOf(f.theyChallenged) + sizeOf(f.yourTurn) + sizeOf(f.theirTurn);
    }

    private int sizeOf(ArrayList list) {
        return (list == null) ? 0 : list.size();
    }

    public int getOnlineGameLimit() {
        if (upwordsPrefs == null) {
            return DEFAULT_FREE_ONLINE_GAME_LIMIT;
        }
        if (hasFullUpgrade()) {
            return upwordsPrefs.getInt("onlineGameLimit", DEFAULT_ONLINE_GAME_LIMIT);
        }
        return upwordsPrefs.getInt("freeOnlineGameLimit", DEFAULT_FREE_ONLINE_GAME_LIMIT);
    }

    public String getCurrentGameLanguage() {
        if (activity != null && activity.gameBoard != null && activity.gameBoard.game != null && activity.gameBoard.game.language != null) {
            return activity.gameBoard.game.language;
        }
        return LanguageManager.getSingleton().currentLanguage();
    }

    /**
     * Loads an online game from the server onto the board. The server's game map uses the keys of
     * Game.bundleDataToMap (player 0 is this player), plus "yourTurn", "computerChallenge",
     * "chat" ("True"/"False") and "opponentBlocked" ("1").
     */
    public void getGame(final String gameID) {
        if (activity == null || gameID == null) {
            return;
        }
        rm().getGame(gameID, new RestMonkeyListener() {
            @Override
            public void getGameComplete(HashMap<String, String> gameData, ArrayList<HashMap<String, String>> replayScript) {
                if (gameData == null || activity == null || activity.gameBoard == null) {
                    return;
                }
                Game game = onlineGameFromMap(gameData, replayScript);
                if (game != null) {
                    activity.gameBoard.loadGame(game);
                }
            }

            @Override
            public void foundError(String error) {
                if (error != null) {
                    rm().displayError(error, "left");
                }
            }
        });
    }

    private Game onlineGameFromMap(Map gameData, ArrayList<HashMap<String, String>> replayScript) {
        // The JSON parser may hand over numbers and booleans; Game reads strings.
        HashMap<String, String> data = new HashMap<String, String>();
        for (Object key : gameData.keySet()) {
            Object value = gameData.get(key);
            if (value != null) {
                data.put(String.valueOf(key), String.valueOf(value));
            }
        }

        Game game = new Game(activity);
        try {
            game.importDataMap(data);
        } catch (RuntimeException e) {
            print("bad game data from server: " + e);
            return null;
        }
        game.online = true;
        game.recipientAccepted = true;
        game.computerChallenge = "true".equalsIgnoreCase(data.get("computerChallenge"));
        game.onlineYourTurn = "true".equalsIgnoreCase(data.get("yourTurn"));
        game.chatWaiting = "true".equalsIgnoreCase(data.get("chat"));
        game.opponentBlocked = "1".equals(data.get("opponentBlocked"));
        if (replayScript != null) {
            game.replayScript = replayScript;
        }

        // Restore the tray order this player left, when it still holds the same letters.
        Player you = game.getPlayer(0);
        String savedTray = upwordsPrefs.getString(KEY_ONLINE_TRAY_PREFIX + game.gameID, null);
        if (you != null && savedTray != null && sortString(savedTray.trim().toUpperCase()).equals(sortString(you.exportTileString().trim().toUpperCase()))) {
            you.importTileString(savedTray);
        }
        return game;
    }

    /**
     * The next of "your turn" games other than the loaded one, or null.
     */
    private String nextGameID() {
        OnlineGamesFragment f = getGamesFragment();
        if (f == null) {
            return null;
        }
        String current = (activity.gameBoard != null && activity.gameBoard.game != null) ? activity.gameBoard.game.gameID : null;
        for (HashMap<String, String> g : f.nextGames) {
            String id = stringValue(g, "gameID");
            if (id != null && !id.equals(current)) {
                return id;
            }
        }
        return null;
    }

    public boolean isNextGameAvailable() {
        return nextGameID() != null;
    }

    public void loadNextGame() {
        String id = nextGameID();
        if (id != null) {
            getGame(id);
        } else if (activity != null) {
            activity.popToOnlineGamesFragment();
            activity.getSlidingMenu().showMenu();
        }
    }

    /**
     * Remembers this player's tray order for an online game (restored by getGame).
     */
    public void saveOnlineTray(String gameID, String trayString) {
        if (gameID == null || trayString == null || upwordsPrefsEditor == null) {
            return;
        }
        upwordsPrefsEditor.putString(KEY_ONLINE_TRAY_PREFIX + gameID, trayString);
        upwordsPrefsEditor.apply();
    }

    /**
     * Drops saved trays of online games no longer in the list.
     */
    public void deleteUnusedOnlineTrayData(ArrayList<String> activeGameIDs) {
        if (upwordsPrefs == null) {
            return;
        }
        boolean changed = false;
        for (String key : upwordsPrefs.getAll().keySet()) {
            if (key.startsWith(KEY_ONLINE_TRAY_PREFIX) && !activeGameIDs.contains(key.substring(KEY_ONLINE_TRAY_PREFIX.length()))) {
                upwordsPrefsEditor.remove(key);
                changed = true;
            }
        }
        if (changed) {
            upwordsPrefsEditor.apply();
        }
    }

    /**
     * Challenges an opponent; with more than one shared language the player picks the game's
     * language from the flags first.
     */
    public void sendGameTo(final String nick, ArrayList<String> languages) {
        if (nick == null) {
            return;
        }
        LanguageManager lm = LanguageManager.getSingleton();
        ArrayList<String> langs = (languages == null) ? new ArrayList<String>() : languages;
        String current = lm.currentLanguage();
        final String firstChoice = langs.isEmpty() ? current : (langs.contains(current) ? current : langs.get(0));

        String message = String.format(lm.getLocalizedString(R.string.challenge_nick_question), nick);
        if (langs.size() > 1) {
            message += "\n\n" + lm.getLocalizedString(R.string.choose_game_language);
        }

        MyDialogFragment mdf = banner("left", lm.getLocalizedString(R.string.send_challenge), message, true, true, 0, 0, 2, new MyDialogListener() {
            @Override
            public void ok(String response) {
                // With flags shown the response is the chosen flag code, otherwise the (unused)
                // text entry.
                String lang = (response != null && (response.equals("en") || response.equals("es"))) ? response : firstChoice;
                rm().sendGameTo(nick, "nick", "left", lang, new RestMonkeyListener() {
                    @Override
                    public void sendGameComplete(String result) {
                    }

                    @Override
                    public void foundError(String error) {
                    }
                });
            }

            @Override
            public void cancel(String response) {
            }

            @Override
            public void onDialogHidden() {
            }
        });
        if (langs.size() > 1) {
            mdf.displayFlags = langs;
            mdf.selectedFlag = firstChoice;
        }
        mdf.okButtonTitle = lm.getLocalizedString(R.string.yes);
        mdf.cancelButtonTitle = lm.getLocalizedString(R.string.no);
    }

    /**
     * Flips an opponent's hidden state in the open previous-opponents list, without waiting for the
     * server.
     */
    public void flipFriend(String nick) {
        rm().invalidateOpponentsCache();
        if (activity == null || activity.prevOpponentsFragment == null || nick == null) {
            return;
        }
        PrevOpponentsFragment f = activity.prevOpponentsFragment;
        for (HashMap<String, String> friend : f.allFriends) {
            if (nick.equalsIgnoreCase(stringValue(friend, "nick")) || nick.equalsIgnoreCase(stringValue(friend, "title"))) {
                boolean hidden = "1".equals(stringValue(friend, "hidden"));
                friend.put("hidden", hidden ? "0" : "1");
            }
        }
        f.buildFriendsArrays();
    }

    // =============================================================================================
    // Avatars
    // =============================================================================================

    /**
     * Loads an avatar into view. urlOrRef is a URL or a server image reference (resolved with
     * RestMonkey.fetchImageURL). cacheOnly only fills the memory cache (view may be null).
     */
    public void loadAvatar(final ImageView view, String urlOrRef, final boolean cacheOnly) {
        if (urlOrRef == null || urlOrRef.isEmpty()) {
            return;
        }
        if (urlOrRef.startsWith("http")) {
            loadImageURL(view, urlOrRef, cacheOnly);
            return;
        }
        rm().fetchImageURL(urlOrRef, 150, new RestMonkeyListener() {
            @Override
            public void fetchImageURLComplete(String url) {
                if (url != null) {
                    loadImageURL(view, url, cacheOnly);
                }
            }
        });
    }

    /**
     * A bot's avatar: the given URL, else the roster image for the nick, else a robohash of the
     * nick.
     */
    public void loadBot(ImageView view, String urlOrNick, String nick) {
        if (urlOrNick != null && urlOrNick.startsWith("http")) {
            loadImageURL(view, urlOrNick, false);
            return;
        }
        if (nick == null) {
            return;
        }
        for (HashMap<String, String> opponent : computerOpponents) {
            String image = stringValue(opponent, "image");
            if (nick.equalsIgnoreCase(stringValue(opponent, "nick")) && image != null && image.startsWith("http")) {
                loadImageURL(view, image, false);
                return;
            }
        }
        loadImageURL(view, "https://robohash.org/" + MD5Util.md5Hex(nick) + "?size=150x150", false);
    }

    private void loadImageURL(final ImageView view, final String url, final boolean cacheOnly) {
        Bitmap cached = avatarCache.get(url);
        if (cached != null) {
            if (view != null && !cacheOnly) {
                view.setTag(R.id.icon, url);
                view.setImageBitmap(cached);
            }
            return;
        }
        if (view != null) {
            // A recycled row may ask for another image before this one arrives.
            view.setTag(R.id.icon, url);
        }
        imageExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    Request request = new Request.Builder().url(url).build();
                    Response response = rm().client.newCall(request).execute();
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                        }
                    } finally {
                        response.close();
                    }
                } catch (Exception e) {
                    print("image load failed: " + url + " " + e);
                }
                if (bitmap == null) {
                    return;
                }
                avatarCache.put(url, bitmap);
                final Bitmap loaded = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null && !cacheOnly && url.equals(view.getTag(R.id.icon))) {
                            view.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    // =============================================================================================
    // Dates
    // =============================================================================================

    public String convertChallengeDateString(String dateString, String prefix) {
        return countdownString(dateString, prefix);
    }

    public String convertStreakDateString(String dateString, String prefix) {
        return countdownString(dateString, prefix);
    }

    /**
     * prefix followed by the time left until dateString, e.g. "Ends in 2 days 3 hrs". The date is
     * epoch seconds (or milliseconds), ISO-8601, or "yyyy-MM-dd HH:mm:ss" in UTC; anything else is
     * returned unchanged.
     */
    private String countdownString(String dateString, String prefix) {
        if (dateString == null) {
            return (prefix == null) ? "" : prefix;
        }
        DateTime then = parseDate(dateString.trim());
        if (then == null) {
            return dateString;
        }

        DateTime now = DateTime.now();
        Period period = then.isAfter(now) ? new Period(now, then, PeriodType.dayTime()) : new Period(0L);

        LanguageManager lm = LanguageManager.getSingleton();
        String daysString = lm.getLocalizedString(period.getDays() == 1 ? R.string.day : R.string.days);
        String hoursString = lm.getLocalizedString(period.getHours() == 1 ? R.string.hr : R.string.hrs);
        String minutesString = lm.getLocalizedString(period.getMinutes() == 1 ? R.string.min : R.string.mins);

        String left;
        if (period.getDays() > 0) {
            left = period.getDays() + " " + daysString + " " + period.getHours() + " " + hoursString;
        } else if (period.getHours() > 0) {
            left = period.getHours() + " " + hoursString + " " + period.getMinutes() + " " + minutesString;
        } else {
            left = period.getMinutes() + " " + minutesString;
        }

        if (prefix == null || prefix.isEmpty()) {
            return left;
        }
        if (Character.isWhitespace(prefix.charAt(prefix.length() - 1))) {
            return prefix + left;
        }
        return prefix + " " + left;
    }

    private DateTime parseDate(String s) {
        try {
            double number = Double.parseDouble(s);
            long millis = (number > 1e11) ? (long) number : (long) (number * 1000.0);
            return new DateTime(millis);
        } catch (NumberFormatException e) {
            // not a number
        }
        try {
            return DateTime.parse(s);
        } catch (IllegalArgumentException e) {
            // not ISO-8601
        }
        try {
            return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZone(DateTimeZone.UTC).parseDateTime(s.length() > 19 ? s.substring(0, 19) : s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // =============================================================================================
    // Tokens and upgrades
    // =============================================================================================

    /**
     * The token balance: last balance the server confirmed plus adjustments not yet sent.
     */
    public int getTokens() {
        return TokenLedger.displayBalance();
    }

    public void addTokens(int amount) {
        TokenLedger.enqueueAdjustment(amount);
        if (rc != null) {
            rc.flushLedger();
        }
    }

    /**
     * Spends tokens; a debit that would take the balance below zero is refused by the ledger.
     */
    public void useTokens(int amount) {
        TokenLedger.enqueueAdjustment(-amount);
        if (rc != null) {
            rc.flushLedger();
        }
    }

    /**
     * Offers the tokens won in finished Upwords Challenges; claiming them tells the server and
     * credits the tokens.
     */
    public void getUnclaimedChallengeTokens() {
        if (!rm().isLocallyConfirmed()) {
            return;
        }
        rm().getUnclaimedChallengeRewards(new RestMonkeyListener() {
            @Override
            public void getUnclaimedChallengeRewardsComplete(ArrayList<HashMap<String, String>> rewards) {
                if (rewards == null || rewards.isEmpty()) {
                    return;
                }
                final ArrayList<String> ids = new ArrayList<String>();
                int total = 0;
                for (HashMap<String, String> reward : rewards) {
                    String id = stringValue(reward, "gameID");
                    if (id == null) {
                        id = stringValue(reward, "challengeGameID");
                    }
                    if (id == null) {
                        continue;
                    }
                    ids.add(id);
                    Integer tokens = tryParseInt(stringValue(reward, "reward"));
                    if (tokens != null) {
                        total += tokens;
                    }
                }
                if (ids.isEmpty()) {
                    return;
                }

                final int tokens = total;
                LanguageManager lm = LanguageManager.getSingleton();
                MyDialogFragment mdf = banner("global", lm.getLocalizedString(R.string.challenge_rewards_title), String.format(lm.getLocalizedString(R.string.challenge_rewards_message), tokens), true, true, 0, 0, 1, new MyDialogListener() {
                    @Override
                    public void ok(String response) {
                        rm().claimChallengeRewards(ids, new RestMonkeyListener() {
                            @Override
                            public void claimChallengeComplete(boolean success) {
                                if (success && tokens > 0) {
                                    addTokens(tokens);
                                    playSound("coin2");
                                }
                            }
                        });
                    }

                    @Override
                    public void cancel(String response) {
                    }

                    @Override
                    public void onDialogHidden() {
                    }
                });
                mdf.okButtonTitle = lm.getLocalizedString(R.string.claim_tokens);
            }
        });
    }

    /**
     * Full (ad-free) upgrade from either store path: RevenueCat entitlements or the Play Billing
     * purchases StoreMonkey records ("fullupgrade", "subscription", "monthlysubscription").
     */
    public boolean hasFullUpgrade() {
        return hasLifetimeUpgrade() || hasSubscriptionUpgrade() || hasMonthlySubscriptionUpgrade() || (rc != null && rc.hasFullUpgrade());
    }

    public boolean hasLifetimeUpgrade() {
        return prefBoolean("fullupgrade", false) || (rc != null && rc.hasLifetimeUpgrade());
    }

    public boolean hasSubscriptionUpgrade() {
        return prefBoolean("subscription", false) || (rc != null && rc.hasSubscriptionUpgrade());
    }

    public boolean hasMonthlySubscriptionUpgrade() {
        return prefBoolean("monthlysubscription", false);
    }

    // =============================================================================================
    // Ads (interstitials through Google Mobile Ads; the app has no banner ad view)
    // =============================================================================================

    public void initMediation() {
        if (activity == null || hasFullUpgrade()) {
            return;
        }
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                loadFullScreenAd();
            }
        });
    }

    /**
     * Loads the next interstitial in the background, unless one is loaded or loading.
     */
    public void loadFullScreenAd() {
        if (activity == null || mInterstitial != null || loadingFullScreenAd || !ShowAds || hasFullUpgrade()) {
            return;
        }
        loadingFullScreenAd = true;
        InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                loadingFullScreenAd = false;
                mInterstitial = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                loadingFullScreenAd = false;
                mInterstitial = null;
                print("interstitial not loaded: " + loadAdError);
            }
        });
    }

    /**
     * Shows an interstitial after a move when one is due: not before move minMoves, once every
     * LocalAdFrequency (local) or OnlineAdFrequency (online) moves, that gap multiplied by
     * rampFreqMultiplier during the first rampFreqDays after install, never with the full upgrade.
     * When no ad is shown, callback.onAdFailedToShowFullScreenContent runs at once so play goes
     * on.
     */
    public void showFullScreenAdForGame(Game game, int minMoves, FullScreenContentCallback callback) {
        boolean due = false;
        if (activity != null && game != null && ShowAds && !showingFullScreenAd && !hasFullUpgrade() && game.moveID >= minMoves) {
            int frequency = game.online ? OnlineAdFrequency : LocalAdFrequency;
            if (frequency > 0) {
                if (rampFreqDays > 0 && rampFreqMultiplier > 1 && daysSinceInstall() < rampFreqDays) {
                    frequency *= rampFreqMultiplier;
                }
                fullScreenAdMoveCount++;
                due = fullScreenAdMoveCount >= frequency;
            }
        }

        if (!due || mInterstitial == null) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(0, "No full screen ad due or loaded", "com.torlenex.upwords"));
            }
            return;
        }

        fullScreenAdMoveCount = 0;
        showingFullScreenAd = true;
        // An interstitial shows once; the next one is loaded after this one closes.
        InterstitialAd ad = mInterstitial;
        mInterstitial = null;
        ad.setFullScreenContentCallback(callback);
        ad.show(activity);
    }

    private long daysSinceInstall() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return (System.currentTimeMillis() - info.firstInstallTime) / (24L * 60L * 60L * 1000L);
        } catch (PackageManager.NameNotFoundException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Removes the banner ad space after an ad-free purchase.
     */
    public void hideBannerAd() {
        adSize = null;
        if (activity != null && activity.bannerview != null) {
            activity.bannerview.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the board's "remove ads" button only without the full upgrade and while the
     * "showRemoveAdsButton" option is on.
     */
    public void checkRemoveAdsButton() {
        if (activity == null || activity.gameBoard == null || activity.gameBoard.removeAdsButton == null) {
            return;
        }
        boolean show = !hasFullUpgrade() && prefBoolean("showRemoveAdsButton", true);
        activity.gameBoard.removeAdsButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the server's promo items for the home screen carousel.
     */
    public void getDynamicAds() {
        rm().getDynamicAdItems(new RestMonkeyListener() {
            @Override
            public void getDynamicAdItemsComplete(ArrayList<HashMap<String, String>> items) {
                dynAdsMap = (items == null || items.isEmpty()) ? null : items;
                if (activity != null && activity.homeFragment != null) {
                    activity.homeFragment.buildListView();
                }
            }
        });
    }

    // =============================================================================================
    // Invites and sharing. Pending invite hashes (from app links and Branch) are kept in
    // "UpWordsInvites" / "appLinkInvites", space separated, as MainActivity reads them.
    // =============================================================================================

    private SharedPreferences invitePrefs() {
        return activity.getSharedPreferences(INVITES_PREFS, 0);
    }

    private ArrayList<String> pendingInvites() {
        ArrayList<String> hashes = new ArrayList<String>();
        if (activity == null) {
            return hashes;
        }
        String raw = invitePrefs().getString(KEY_APP_LINK_INVITES, "").trim();
        if (!raw.isEmpty()) {
            hashes.addAll(Arrays.asList(raw.split(" ")));
        }
        return hashes;
    }

    private void savePendingInvites(ArrayList<String> hashes) {
        invitePrefs().edit().putString(KEY_APP_LINK_INVITES, join(hashes, " ")).apply();
    }

    public void addUserInvite(String inviteHash) {
        if (activity == null || inviteHash == null || inviteHash.isEmpty()) {
            return;
        }
        ArrayList<String> hashes = pendingInvites();
        if (!hashes.contains(inviteHash)) {
            hashes.add(inviteHash);
            savePendingInvites(hashes);
        }
        // look up who sent it, for the login prompt
        inviterNickForHash(inviteHash);
    }

    /**
     * Sends the game requests for pending invites. Returns false when invites are waiting but the
     * player has no confirmed account yet; true otherwise.
     */
    public boolean processInvites() {
        ArrayList<String> hashes = pendingInvites();
        if (hashes.isEmpty()) {
            return true;
        }
        if (!rm().isLocallyConfirmed()) {
            return false;
        }
        String language = LanguageManager.getSingleton().currentLanguage();
        for (final String hash : hashes) {
            // an invite whose request is still open is not sent again
            if (!invitesInFlight.add(hash)) {
                continue;
            }
            rm().sendGameTo(hash, "invite", "left", language, new RestMonkeyListener() {
                @Override
                public void sendGameComplete(String result) {
                    invitesInFlight.remove(hash);
                    removePendingInvite(hash);
                }

                @Override
                public void foundError(String error) {
                    invitesInFlight.remove(hash);
                    // the server answered with a reason: the invite can't be used; with none (no
                    // connection) it stays pending for a later retry
                    if (error != null && !error.isEmpty()) {
                        removePendingInvite(hash);
                    }
                }
            });
        }
        return true;
    }

    private void removePendingInvite(String hash) {
        if (activity == null) {
            return;
        }
        ArrayList<String> hashes = pendingInvites();
        if (hashes.remove(hash)) {
            savePendingInvites(hashes);
        }
    }

    /**
     * Invite hash from a Branch link's "code" parameter, as in the app's own invite links.
     */
    public void processBranchDeepLink(JSONObject referringParams) throws JSONException {
        if (referringParams == null || !referringParams.optBoolean("+clicked_branch_link", false)) {
            return;
        }
        if (referringParams.has("code")) {
            addUserInvite(referringParams.getString("code"));
        }
    }

    /**
     * The inviter's nick if already known; otherwise starts the look-up and returns null.
     */
    public String inviterNickForHash(final String inviteHash) {
        if (inviteHash == null) {
            return null;
        }
        if (inviterNicks.containsKey(inviteHash)) {
            return inviterNicks.get(inviteHash);
        }
        rm().getInviterNick(inviteHash, new RestMonkeyListener() {
            @Override
            public void getInviterNickComplete(String nick) {
                if (nick != null) {
                    inviterNicks.put(inviteHash, nick);
                }
            }
        });
        return null;
    }

    public boolean onboardingSettledForInvitePrompt() {
        return prefBoolean("inviteOnboardingCleared", false);
    }

    public void markOnboardingClearedAndRetryInvites() {
        if (upwordsPrefsEditor != null) {
            upwordsPrefsEditor.putBoolean("inviteOnboardingCleared", true);
            upwordsPrefsEditor.apply();
        }
        retryPendingInvitesIfAny();
    }

    public void retryPendingInvitesIfAny() {
        if (!pendingInvites().isEmpty() && rm().isLocallyConfirmed()) {
            processInvites();
        }
    }

    public void prefetchInviteLink() {
        if (myInviteLink() != null || !rm().isLocallyConfirmed()) {
            return;
        }
        rm().getMyIntiveLink(new RestMonkeyListener() {
            @Override
            public void getInviteLinkComplete(String link) {
                if (link != null) {
                    inviteLink = link;
                    inviteLinkUser = rm().userHash;
                }
            }
        });
    }

    /**
     * The invite link fetched for the signed-in account, or null.
     */
    private String myInviteLink() {
        return (inviteLink != null && inviteLinkUser != null && inviteLinkUser.equals(rm().userHash)) ? inviteLink : null;
    }

    /**
     * Shares the player's invite link (needs an account, the link is made by the server).
     */
    public void presentInviteShareSheet() {
        if (!rm().isLocallyConfirmed()) {
            showOnlineAccountError("left");
            return;
        }
        if (myInviteLink() != null) {
            shareInviteLink(inviteLink);
            return;
        }
        rm().getMyIntiveLink(new RestMonkeyListener() {
            @Override
            public void getInviteLinkComplete(String link) {
                if (link != null) {
                    inviteLink = link;
                    inviteLinkUser = rm().userHash;
                    shareInviteLink(link);
                } else {
                    LanguageManager lm = LanguageManager.getSingleton();
                    banner("left", lm.getLocalizedString(R.string.alert), lm.getLocalizedString(R.string.invite_link_unavailable), false, true, 0, 4, 0, null);
                }
            }
        });
    }

    private void shareInviteLink(String link) {
        LanguageManager lm = LanguageManager.getSingleton();
        openShareSheet(String.format(lm.getLocalizedString(R.string.invite_share_message), link), lm.getLocalizedString(R.string.invite_share_subject));
    }

    public void openShareSheet(String message, String subject) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        activity.startActivity(Intent.createChooser(intent, LanguageManager.getSingleton().getLocalizedString(R.string.share_via)));
    }

    public void sendEmail(String to, String subject, String body) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        if (to != null && !to.isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public void sendSMS(String number, String message) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + ((number == null) ? "" : number)));
        intent.putExtra("sms_body", message);
        activity.startActivity(Intent.createChooser(intent, LanguageManager.getSingleton().getLocalizedString(R.string.share_via)));
    }

    // =============================================================================================
    // Notifications and system
    // =============================================================================================

    /**
     * The channel MyFirebaseMessagingService posts on.
     */
    public void createNotificationChannel() {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, activity.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(activity.getString(R.string.notification_channel_description));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    /**
     * Asks once per run for POST_NOTIFICATIONS (Android 13 and later), for turn notifications.
     */
    public void requestNotificationPermissions() {
        if (activity == null || notificationPermissionRequested || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionRequested = true;
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        }
    }

    /**
     * A push for this player. Opened from the notification: loads its game. Arriving while the app
     * is in front (any thread): an in-game banner when that option is on, the game reloaded when it
     * is the one on the board, and the list refreshed.
     */
    public void handleNotification(final String title, final String message, final String gameID, final boolean launchedFromNotification) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean hasGame = gameID != null && !gameID.isEmpty() && !gameID.equals("0");

                if (launchedFromNotification) {
                    if (hasGame) {
                        getGame(gameID);
                    }
                    refreshGames();
                    return;
                }

                if (prefBoolean("inGameNotifications", true)) {
                    if (prefBoolean("notificationSounds", true)) {
                        Ringtone ringtone = RingtoneManager.getRingtone(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        if (ringtone != null) {
                            ringtone.play();
                        }
                    }
                    banner("global", title, message, false, true, 0, 4, 0, null);
                }

                if (hasGame && activity.gameBoard != null && activity.gameBoard.game != null && gameID.equals(activity.gameBoard.game.gameID)) {
                    getGame(gameID);
                }
                refreshGames();
            }
        });
    }

    /**
     * Checks that the internet is reachable; shows the connection error when it isn't.
     */
    public void checkInternet() {
        if (activity == null) {
            return;
        }
        rm().checkInternetConnection(activity, new java.util.function.Consumer<Boolean>() {
            @Override
            public void accept(Boolean connected) {
                rm().connectionExists = connected;
                if (!connected) {
                    rm().showBadConnectionError("left");
                }
            }
        });
    }

    /**
     * Takes the player's languages from the device's accepted languages once (those the app
     * supports, added to the chosen ones), and tells the server the language list when it changed
     * or was not sent yet.
     */
    public void getUserLanguages() {
        LanguageManager lm = LanguageManager.getSingleton();
        if (lm == null || upwordsPrefs == null) {
            return;
        }
        boolean changed = false;
        if (!upwordsPrefs.getBoolean(KEY_DEVICE_LANGUAGES_CHECKED, false)) {
            List<String> languages = new ArrayList<String>(lm.currentLanguages());
            LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
            for (int i = 0; i < locales.size(); i++) {
                String lang = locales.get(i).getLanguage();
                if (LanguageManager.getValidLocalizations().contains(lang) && !languages.contains(lang)) {
                    languages.add(lang);
                    changed = true;
                }
            }
            if (changed) {
                lm.setLanguages(languages);
                if (wordList != null) {
                    wordList.applyLanguageSettings(true);
                }
            }
            upwordsPrefsEditor.putBoolean(KEY_DEVICE_LANGUAGES_CHECKED, true);
            upwordsPrefsEditor.apply();
        }
        if (rm().isLocallyConfirmed() && (changed || !sentUserInfo)) {
            rm().updateUserInfo2();
        }
    }

    // =============================================================================================
    // Word list
    // =============================================================================================

    /**
     * Creates the word list; WordList builds its tries in the background.
     */
    public void initWordList() {
        if (wordList == null) {
            wordList = new WordList();
        }
    }

    /**
     * Makes sure the tries for the player's languages are (being) built.
     */
    public void buildTrie() {
        if (wordList == null) {
            initWordList();
        } else {
            wordList.applyLanguageSettings(true);
        }
    }

    // =============================================================================================
    // Validation
    // =============================================================================================

    public boolean validateEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Nickname check against the bad-word lists of the word list.
     */
    public boolean isHasbroBadWord(String text) {
        return text != null && wordList != null && wordList.isBadWord(text.trim());
    }

    /**
     * A negative "tps" from the server marks a banned player.
     */
    public boolean isBadActorValue(String tps) {
        if (tps == null) {
            return false;
        }
        try {
            return Float.parseFloat(tps.trim()) < 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void setBadActorInPrefs(boolean badActor) {
        if (upwordsPrefsEditor == null) {
            return;
        }
        upwordsPrefsEditor.putBoolean(KEY_BAD_ACTOR, badActor);
        upwordsPrefsEditor.apply();
    }

    /**
     * URL parameter added to the device registration: "&tps=-1" for a banned player, else "".
     */
    public String getBadActorTpsString() {
        return prefBoolean(KEY_BAD_ACTOR, false) ? "&tps=-1" : "";
    }

    // =============================================================================================
    // String helpers
    // =============================================================================================

    /**
     * Splits text on the regex (trailing empty parts dropped, as String.split does).
     */
    public ArrayList<String> split(String text, String regex) {
        return new ArrayList<String>(Arrays.asList(text.split(regex)));
    }

    public String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * The characters of s in sorted order, e.g. "C A B" gives "  ABC"; two trays with the same
     * tiles give the same string.
     */
    public String sortString(String s) {
        if (s == null) {
            return "";
        }
        char[] chars = s.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    /**
     * Random int from min to max, both included.
     */
    public int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    public Integer tryParseInt(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Server maps are parsed by Jackson into HashMap<String,String> but may hold numbers.
    private String stringValue(Map map, String key) {
        Object value = map.get(key);
        return (value == null) ? null : String.valueOf(value);
    }
}
