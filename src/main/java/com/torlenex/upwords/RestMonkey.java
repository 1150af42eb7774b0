/*
 * Builds and sends the game client's server requests. Each method turns one action into a query
 * URL, waits for the reply and hands the parsed result to a RestMonkeyListener callback. Login
 * state lives in public fields loaded by initDefaults, and getStandardParams attaches it to almost
 * every request. isLocallyConfirmed reads the saved confirmation flags and decides whether most
 * requests go out at all. Most calls go through NetworkConnector3, whose okHTTPComplete reply
 * carries result, okJson, errorJson and rawResult. The Google sign-in, upload, nickname and
 * virtual-currency calls use the shared OkHttp client directly, and server error codes pass
 * through handleErrorMessage, which logs the user out on bad credentials.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.revenuecat.purchases.Purchases;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Singleton REST client for the game server

public class RestMonkey {

    //GlobalMonkey handle
    public GlobalMonkey gm;

    //profile Constants
    private static final String KEY_PENDING_BEST_PLAY_USED = "pendingBestPlayUsedGameIDs";


    /////USE FOR DEBUGGING//////
    private static final boolean DROPCRUMBS = false;
    /////USE FOR DEBUGGING//////


    //log function
    public void print(String logThis) {
        // Every line is logged under the tag upwordsLog and prefixed with the runtime class name,
        // so filtering logcat on that tag shows entries such as "RestMonkey: Running ping!".
        Log.d("upwordsLog", this.getClass().getSimpleName() + ": " + logThis);
    }

    /////Singleton Stuff
    private static RestMonkey ref = null;


    /**
     * The first call builds the instance and pings the server once, which settles the choice
     * between the main and alternate server for the process. Later calls return the same object
     * without pinging. The ping answers asynchronously, so requests sent right after the first
     * call still go to the main server until the reply arrives and possibly sets useAltServer.
     */
    public static RestMonkey getSingleton() {
        if (ref == null)
        {
            ref = new RestMonkey();
            ref.ping(); //this pings the server to see if it's there. will switch to alt_server if necessary
        }
        return ref;
    }

    // Constructor is "private" to ensure we are dealing with one singleton
    private RestMonkey()
    {
        // GlobalMonkey must already be available when the singleton is created, because every
        // method reaches preferences, the activity, dialogs and purchase state through gm.
        gm = GlobalMonkey.getSingleton();
    }

    //now let's get our server URLs
    public String server = System.getProperty("upwords.server", "https://tile-server.example/");
    /**
     * Base URL used instead of server once useAltServer is true.
     */
    public String alt_server = System.getProperty("upwords.server", "https://tile-backup.example");
    /**
     * Only ping sets this, and nothing in this class sets it back to false, so after one failed
     * ping every request for the rest of the process goes to alt_server.
     */
    public boolean useAltServer = false;

    /**
     * Every request URL begins with this value and is built when the method runs, so flipping
     * useAltServer redirects all later calls, including URLs built inside callbacks such as
     * updateDeviceID's token listener.
     */
    public String getServer() {
        if(this.useAltServer) {
            return this.alt_server;
        } else {
            return this.server;
        }
    }

    /**
     * Cloning is refused so the singleton cannot be copied; any call to clone throws
     * CloneNotSupportedException.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }


    // pull in parameters from upwords_preferences
    // use them in all our REST calls


    public String userKey = null;
    /**
     * Kept in plain text in memory and in prefs; getPasswordParam hashes it before it reaches a
     * URL. It starts as an empty string rather than null, so the password branch of
     * getPasswordParam runs for every login type unless a later branch replaces it.
     */
    public String password = "";
    /**
     * A null nick means no confirmed account; emailLogin treats a null nick from checkUserStatus
     * as a failed login.
     */
    public String nick = null;
    /**
     * Filled from getGames replies and Google sign-in replies and saved under the prefs key
     * userHash.
     */
    public String userHash = null;

    //apple sign in vars
    public String appleName = null;
    public String appleFirstName = null;
    public String appleLastName = null;
    /**
     * When validAppleUser is true, getPasswordParam sends a hash of this token instead of the
     * password; logout passes a non-empty token to removeAppleToken before clearing it.
     */
    public String appleAccessToken = null;

    //email sign in vars
    public String address = ""; //log in with this user address
    /**
     * Sent unhashed as accessToken both for password logins and Google logins;
     * persistGoogleLoginPayload replaces it with the token from a successful Google reply.
     */
    public String verifiedAccessToken = ""; //access token set by the google login

    /**
     * These in-memory flags steer getPasswordParam, while isLocallyConfirmed reads the matching
     * prefs booleans instead, so code that changes one must also write the other to keep them in
     * step.
     */
    public boolean validEmailUser = false;
    public boolean validAppleUser = false;

    //GOOGLE USER VARS
    //log in with this user (google)
    public String googleEmail = null;
    public String googleName = null;
    public String googleId = null;
    /**
     * Checked last in getPasswordParam, so a Google login overrides both the password and the
     * Apple parameters whenever this is true.
     */
    public boolean validGoogleUser = false;

    //map used to cache image urls
    public Map<String,String> urlMap = new HashMap<String,String>();

    public boolean connectionExists = false;

    /**
     * One Jackson mapper shared by every callback; each JSON object is turned back into text with
     * toString and read again as a HashMap, which is how all list entries reach the listeners.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Used directly for calls that need a POST body or the raw HTTP status: account creation,
     * photo upload, Google sign-in, nickname suggestion and virtual currency. Its 30-second read
     * timeout applies to those calls, and enqueue delivers their callbacks on OkHttp worker
     * threads rather than the main thread.
     */
    final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Set after a successful /did registration so updateDeviceID does not register again; logout
     * clears it and updateDeviceID(true) ignores it.
     */
    private boolean deviceIDSent = false;

    /**
     * Copy of the last successful getOpponents result, paired with the timestamp below;
     * invalidateOpponentsCache resets both together.
     */
    private ArrayList<HashMap<String, String>> cachedOpponents;
    private long cachedOpponentsTimestampMs = 0;
    /**
     * 5 × 60 × 1000 = 300,000 ms; a cached opponents list younger than this is returned when
     * getOpponents is called with resetCache 0.
     */
    private static final long OPPONENTS_CACHE_TTL_MS = 5 * 60 * 1000; // 5 minutes


    /**
     * Copies saved login state from upwordsPrefs into the fields. It must run before any request
     * is built, because getStandardParams and getPasswordParam read these fields, not the prefs.
     * userKey and address are lower-cased on load to match the lower-cased values emailLogin and
     * persistGoogleLoginPayload save.
     */
    public void initDefaults() {

        this.userKey = this.gm.upwordsPrefs.getString("userKey", null);
        if (this.userKey != null) {
            // A missing key stays null and is not lower-cased; string concatenation then puts the
            // text "null" into userKey= in request URLs.
            this.userKey = this.userKey.toLowerCase();
        }
        this.verifiedAccessToken = this.gm.upwordsPrefs.getString("verifiedAccessToken", "");
        this.password = this.gm.upwordsPrefs.getString("password", "");
        this.nick = this.gm.upwordsPrefs.getString("nick", null);
        this.userHash  = this.gm.upwordsPrefs.getString("userHash", null);
        this.appleName  = this.gm.upwordsPrefs.getString("appleName", null);
        this.appleFirstName  = this.gm.upwordsPrefs.getString("appleFirstName", null);
        this.appleLastName  = this.gm.upwordsPrefs.getString("appleLastName", null);
        this.appleAccessToken  = this.gm.upwordsPrefs.getString("appleAccessToken", null);
        // The empty-string default lets toLowerCase run when no address has been saved.
        this.address = this.gm.upwordsPrefs.getString("address", "").toLowerCase();
        this.validEmailUser = this.gm.upwordsPrefs.getBoolean("emailAccountConfirmed", false);
        this.validAppleUser = this.gm.upwordsPrefs.getBoolean("appleAccountConfirmed", false);
        this.googleEmail = this.gm.upwordsPrefs.getString("googleEmail", null);
        this.googleName = this.gm.upwordsPrefs.getString("googleName", null);
        this.googleId = this.gm.upwordsPrefs.getString("googleId", null);
        this.validGoogleUser = this.gm.upwordsPrefs.getBoolean("googleAccountConfirmed", false);


    }



    //return parameter for password and accessTokenParam
    public String getPasswordParam() {
        // Later assignments overwrite earlier ones, so the precedence is Google, then Apple, then
        // password. The password form sends the upper-case MD5 hex of the password joined to a
        // fixed suffix, plus the raw verifiedAccessToken. For example, with validAppleUser false
        // and validGoogleUser true the result is just "&accessToken=" followed by
        // verifiedAccessToken, and no password hash is sent.
        String parm = "";
        if(this.password != null) {
            parm = "&password=" + this.hashString(this.password + "+SALT_PLACEHOLDER", true) + "&accessToken=" + this.verifiedAccessToken;
        }
        // An Apple login replaces the whole string with a hash of the Apple token, built the same
        // way as the password hash.
        if(this.validAppleUser) {
            parm = "&accessToken=" + this.hashString( this.appleAccessToken + "+SALT_PLACEHOLDER", true);
        }
        // The Google token is sent as stored, without hashing.
        if(this.validGoogleUser) {
            parm = "&accessToken=" + this.verifiedAccessToken;
        }
        return parm;
    }

    /**
     * Language comes from LanguageManager when it exists, otherwise from the device locale, and
     * "en" is used when the manager reports null. A German device without a LanguageManager gives
     * "&api=5.5&json=1&language=de". The leading "&" lets callers append it after other
     * parameters; the Google calls strip it with substring(1) so it can follow "?" directly.
     */
    public String getAPIParam() {
        String language = Locale.getDefault().getLanguage();
        if(LanguageManager.getSingleton() != null) {
            language = LanguageManager.getSingleton().currentLanguage();
        }
        if(language == null) {
            language = "en";
        }
        String param =  "&api=5.5&json=1&language="+language;
        return param;
    }

    public String getStandardParams() {
        String param = "&userKey="+this.userKey+this.getPasswordParam()+"&json=1"+this.getAPIParam()+"&androidUser=1";
        return param;
    }


    /**
     * Returns the hex string from MD5Util.md5Hex, upper-cased when upCase is true. Credential and
     * redeem-code hashes use the upper-case form, while fetchImageURL asks for the unchanged form
     * when it builds an image hash.
     */
    public String hashString(final String string, boolean upCase) {
        String md5Loves = "";
        if(upCase) {
            md5Loves = MD5Util.md5Hex(string).toUpperCase();
        } else {
            md5Loves = MD5Util.md5Hex(string);
        }
        return md5Loves;
    }



    /**
     * Deregisters the push token and any Apple token first, while the prefs still mark the user as
     * confirmed, because removeDeviceID and removeAppleToken return early once isLocallyConfirmed
     * is false. It then clears the in-memory login fields and the saved confirmation flags and
     * Google details, resets the games GUID and rebuilds both game lists. gm.activity and its
     * fragments must exist, since the method calls into them directly.
     */
    public void logout() {
        // deregister this device. we don't want pushes anymore
        this.removeDeviceID(new RestMonkeyListener() {
            @Override
            public void removeDeviceIDComplete(boolean success) {

            }
        });

        // if we log out of apple, we remove the apple refresh token on the server
        if(this.appleAccessToken != null && ! this.appleAccessToken.equalsIgnoreCase("")) {
             // Only a non-null, non-empty Apple token is sent for removal.
             this.removeAppleToken(this.appleAccessToken);
        }



        // reset the local login state
        deviceIDSent = false;
        // Clearing these flags stops getPasswordParam from sending the Apple or Google token on
        // later requests.
        validEmailUser = false;
        validAppleUser = false;
        validGoogleUser = false;
        nick = null;
        userHash = null;
        appleName = null;
        appleAccessToken = null;
        appleFirstName = null;
        appleLastName = null;
        googleEmail = null;
        googleName = null;
        googleId = null;
        // The three false confirmation flags written below make isLocallyConfirmed return false,
        // which stops most later requests before they are sent; loginType "none" records the
        // signed-out state.
        this.gm.upwordsPrefsEditor.putString("loginType", "none");
        this.gm.upwordsPrefsEditor.putString("verifiedAccessToken", "");
        this.gm.upwordsPrefsEditor.putBoolean("emailAccountConfirmed", false);
        this.gm.upwordsPrefsEditor.putBoolean("appleAccountConfirmed", false);
        this.gm.upwordsPrefsEditor.putBoolean("googleAccountConfirmed", false);
        this.gm.upwordsPrefsEditor.remove("googleEmail");
        this.gm.upwordsPrefsEditor.remove("googleName");
        this.gm.upwordsPrefsEditor.remove("googleId");
        this.gm.upwordsPrefsEditor.remove("cachedHomeStreakCount");
        // A single apply commits every prefs edit above together.
        this.gm.upwordsPrefsEditor.apply();
        // The games GUID is the cache marker getGames sends to the server, so clearing it drops
        // the signed-out account's marker.
        this.gm.getGamesFragment().gamesGUID = "";

        //clear our views
        this.gm.activity.onlineGamesFragment.buildListView(null, null, null,  null,null, null, null);
        this.gm.activity.homeFragment.buildListView();

    }

    /**
     * Credentials go into the fields before checkUserStatus runs, because that call builds its URL
     * from getStandardParams. The nick the server returns decides the outcome: a non-null nick
     * confirms the login and saves loginType, userKey, nick and the confirmed flag, while a null
     * nick reports failure with the server message. Address and password are saved in both cases,
     * and one apply at the end commits everything.
     */
    public void emailLogin(String email, String password, final RestMonkeyListener listener) {
        //login via username and password
        this.validEmailUser = false;

        this.userKey = email.toLowerCase();
        address = email.toLowerCase();
        this.password = password;

        this.checkUserStatus(new RestMonkeyListener() {
            @Override
            public void checkUserStatusComplete(String nick, String m) {
                RestMonkey.this.nick = nick;

                gm.upwordsPrefsEditor.putString("address", address.toLowerCase());
                gm.upwordsPrefsEditor.putString("password", RestMonkey.this.password);

                // The success branch is the only place here that writes emailAccountConfirmed, so
                // isLocallyConfirmed stays false after a failed attempt unless another login type
                // is confirmed.
                if(RestMonkey.this.nick != null) {
                    RestMonkey.this.validEmailUser = true;
                    gm.upwordsPrefsEditor.putString("loginType", "email");
                    gm.upwordsPrefsEditor.putString("userKey", RestMonkey.this.userKey.toLowerCase());
                    gm.upwordsPrefsEditor.putString("nick", RestMonkey.this.nick);
                    gm.upwordsPrefsEditor.putBoolean("emailAccountConfirmed", true);
                    listener.emailLoginComplete(true, m);
                } else {
                    listener.emailLoginComplete(false, m);
                }
                gm.upwordsPrefsEditor.apply();
            }
        });

    }

    // we use this function to determine local unlock state
    public boolean isAppleLocallyConfirmed () {
        // Reads the saved flag rather than validAppleUser, so the answer survives restarts. With
        // no activity attached it returns false, which also blocks every request gated on
        // isLocallyConfirmed.
        if(this.gm.activity == null) {
            return false;
        }
        return this.gm.upwordsPrefs.getBoolean("appleAccountConfirmed", false);
    }

    // we use this function to determine local unlock state
    public boolean isEmailLocallyConfirmed () {
        // Same rule as the Apple check: the saved emailAccountConfirmed flag, or false while no
        // activity is attached.
        if(this.gm.activity == null) {
            return false;
        }
        return this.gm.upwordsPrefs.getBoolean("emailAccountConfirmed", false);
    }

    // we use this function to determine local unlock state
    public boolean isGoogleLocallyConfirmed () {
        // Same rule again, for the saved googleAccountConfirmed flag.
        if(this.gm.activity == null) {
            return false;
        }
        return this.gm.upwordsPrefs.getBoolean("googleAccountConfirmed", false);
    }
    /**
     * True when any of the three saved login flags is set. When it is false, most request methods
     * return at once, some after reporting a failure or an empty result to the listener.
     */
    public boolean isLocallyConfirmed() {
        if(this.isEmailLocallyConfirmed() || this.isAppleLocallyConfirmed() || this.isGoogleLocallyConfirmed()) {
            return true;
        }
        return  false;
    }


    /**
     * Sends one /ping with the current credentials; any reply whose okJson is null switches
     * getServer to alt_server for the rest of the process. An exception while starting the request
     * is only logged, which leaves the main server selected.
     */
    public void ping() {
        this.print("Running ping!");
        //we're not checking for internet connection. it just works as fast as possible.
        String theURL = getServer()+"/ping?"+this.getStandardParams();

        try {
            // initialize a net connector object
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    // A reply carrying JSON content counts as the server being present; anything
                    // else triggers the switch to the alternate server.
                    if(response.okJson != null) {
                        RestMonkey.this.print("Server Found!");
                    } else {
                        RestMonkey.this.useAltServer = true;
                    }
                }
            });
        } catch(Exception e) {
            this.print("Catch ping!");
        }

    }


    /**
     * Asks /us which account the current credentials belong to. It reports (nick, "ok") on
     * success, (null, "error") when the reply has no nick or the request cannot be started, and
     * (null, server message) on failure. The failure path runs handleErrorMessage first, so a
     * "badpass" or "badkey" reply logs the user out before the listener hears about it.
     */
    public void checkUserStatus(final RestMonkeyListener listener) {

        String theURL = getServer()+"/us?"+this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    // result is auto-unboxed from Boolean, so response.result must be set on every
                    // reply that reaches this callback.
                    if(success) {
                        try {
                            String nick = response.okJson.getString("nick");
                            String m = "ok";
                            listener.checkUserStatusComplete(nick, m);
                        } catch (JSONException e) {
                            String nick = null;
                            String m = "error";
                            listener.checkUserStatusComplete(nick,m);
                        }
                    } else {
                        // The error text passed on is the server's "m" code, which callers can
                        // hand to getFriendlyErrorMessage.
                        listener.checkUserStatusComplete(null,handleErrorMessage(response.errorJson));
                    }

                }
            });
        } catch (Exception e) {
            listener.checkUserStatusComplete(null, "error");
        }
    }


    /**
     * Sends the chosen avatar index as a query value; without a confirmed login the listener hears
     * false and no request is made.
     */
    public void setAvatarIndex(int avatarIndex , final RestMonkeyListener listener) {
        if(! this.isLocallyConfirmed()) {
            listener.getAvatarIndexComplete(false);
            return;
        }

        String theURL = getServer()+"/setAvatarIndex?avatarIndex="+avatarIndex+this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    listener.getAvatarIndexComplete(true);
                }
            });
        } catch (Exception e) {
            listener.getAvatarIndexComplete(false);
        }
    }

    /**
     * The flag travels as optOut=1 when suggested opponents should be hidden and optOut=0
     * otherwise. Unlike most setters this method has no login check, so the request goes out even
     * for a signed-out user.
     */
    public void setHideSuggestedOpponents(boolean hideSuggestedOpponentsFlag, final RestMonkeyListener listener) {

        String optOut = "0";
        if(hideSuggestedOpponentsFlag) {
            optOut = "1";
        }
        String theURL = getServer()+"/setHideSuggestedOpponents?optOut="+optOut+this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    listener.setHideSuggestedOpponentsComplete(true);
                }
            });
        } catch (Exception e) {
            listener.setHideSuggestedOpponentsComplete(false);
        }

    }

    /**
     * Same shape as setHideSuggestedOpponents, with the flag sent as optOut to
     * /setLeaderboardOptOut and no login check.
     */
    public void setLeaderboardOptOut(boolean leaderboardOptOutFlag, final RestMonkeyListener listener) {

        String optOut = "0";
        if(leaderboardOptOutFlag) {
            optOut = "1";
        }
        String theURL = getServer()+"/setLeaderboardOptOut?optOut="+optOut+this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    listener.setHideSuggestedOpponentsComplete(true);
                }
            });
        } catch (Exception e) {
            listener.setHideSuggestedOpponentsComplete(false);
        }
    }


    /**
     * Fetches one game and splits the reply in two: the game fields as a map without "replay", and
     * the replay moves as a list of maps, one per move. A progress banner appears before the
     * request and is hidden when the reply arrives. Without a confirmed login nothing happens and
     * the listener is not called.
     */
    public void getGame(String requestedGameID, final RestMonkeyListener listener) {
        if(! this.isLocallyConfirmed()) {
            return;
        }
        MyDialogFragment myDF = this.gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info), LanguageManager.getSingleton().getLocalizedString(R.string.getting_game), true, false, 1.0f, 0.0f, 1, null);

        String theURL = getServer()+"/getGame?gameID="+requestedGameID+ this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    // The banner is hidden first, so it goes away even when parsing below throws.
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {


                        JSONObject okJSON = response.okJson;
                        Map<String, String> gameParams = null;
                        try {
                            // The whole reply becomes the game map; "replay" is removed so the
                            // moves travel only in the second listener argument.
                            gameParams = objectMapper.readValue(okJSON.toString(), HashMap.class);
                            // pull out the replay because it will be added in another parameter
                            if (gameParams.containsKey("replay")) {
                                gameParams.remove("replay");
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                        // the replay moves are returned as a separate list
                        ArrayList<HashMap<String, String>> replayArray = new ArrayList<HashMap<String, String>>();

                        // A game with no "replay" key yields an empty replay list rather than
                        // null.
                        if (okJSON.has("replay")) {
                            // we have 1 to many moves in a json array. Let's create maps of the data and return that as a list

                            JSONArray jsonArray = null;
                            try {
                                jsonArray = okJSON.getJSONArray("replay");
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }

                            // Each move is read into its own map, so a reply with three moves
                            // gives a three-element list in server order.
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                Map<String, String> g = null;
                                try {
                                    g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);

                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                replayArray.add((HashMap<String, String>) g);
                            }

                        }

                        // RETURN!!
                        listener.getGameComplete((HashMap<String, String>) gameParams, replayArray);


                    } else {
                        // On failure the listener first receives two nulls, then foundError with
                        // the server's error code.
                        listener.getGameComplete(null, null);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {

        }

        // The banner's button title and listener are set after nc.run returns, since the reply
        // arrives later; the ok, cancel and hidden handlers are empty, so the cancel button does
        // nothing with the request.
        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener() {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }



    /**
     * Loads the list of computer challenges from the "c" field of the reply, showing a banner
     * during the wait. A parse failure still delivers whatever challenges were read before it, and
     * a server failure delivers an empty list followed by foundError.
     */
    public void getComputerChallenges(final RestMonkeyListener listener) {
        if(! this.isLocallyConfirmed()) {
            return;
        }

        MyDialogFragment myDF = this.gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.getting_challenges),true, false, 1.0f, 0.0f,1,null);
        ArrayList<HashMap<String, String>> challenges = new ArrayList<HashMap<String, String>>();

        String theURL = getServer() + "/getComputerChallenges?" + this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {

                        try {

                            JSONArray jsonArray = new JSONArray();
                            Map<String, String> gameParams = null;

                            // The server may send "c" as an array or as a single object; a single
                            // object is wrapped in a one-element array so the loop handles both.
                            // The same normalisation is used by most list-reading methods below.
                            if (response.okJson.has("c")) {
                                Object intervention = response.okJson.get("c");
                                if (intervention instanceof JSONArray) {
                                    jsonArray = (JSONArray) intervention;
                                } else {
                                    jsonArray.put(intervention);
                                }

                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    gameParams = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);

                                    challenges.add((HashMap<String, String>) gameParams);
                                }

                                listener.getChallengesComplete(challenges);
                            }


                        } catch (IOException e) {
                            // Handle the IOException
                            try {
                                // The partly filled list is delivered, so a failure on the third
                                // entry still passes the first two.
                                listener.getChallengesComplete(challenges);
                            } catch (JSONException ex) {

                            }
                        } catch (JSONException e) {
                            try {
                                listener.getChallengesComplete(challenges);
                            } catch (JSONException ex) {

                            }
                            // Handle the JSONException
                        }


                    } else {
                        try {
                            listener.getChallengesComplete(challenges);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener() {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    /**
     * Joins challengeID and reports the new game's ID; the value goes through toString, so a
     * numeric gameID arrives as text too. A reply without gameID reports null, and a server
     * failure reports null followed by foundError.
     */
    public void joinComputerChallenge(String challengeID, final RestMonkeyListener listener) {
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        MyDialogFragment myDF = this.gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.joining_challenge),true, false, 1.0f, 0.0f,1,null);



        String theURL = getServer()+"/joinComputerChallenge?challengeID="+challengeID+this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        try {
                            // The gameID check runs before get, so a missing key gives a null
                            // report instead of an exception.
                            if(response.okJson.has("gameID")) {
                                Object intervention = response.okJson.get("gameID");
                                listener.joinedChallengeComplete(intervention.toString());
                            } else {
                                listener.joinedChallengeComplete(null);
                            }
                        } catch (JSONException e) {
                            // unreadable gameID; nothing is reported
                        }


                    } else {
                        listener.joinedChallengeComplete(null);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };

    }

    /**
     * Reads unclaimed rewards from "c" in the same array-or-single form as the challenge list,
     * with no banner. A parse error delivers the entries read so far, and a server failure
     * delivers an empty list followed by foundError.
     */
    public void getUnclaimedChallengeRewards(final RestMonkeyListener listener) {
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        ArrayList<HashMap<String, String>> claimedRewards = new ArrayList<HashMap<String, String>>();

        String theURL = getServer() + "/getUnclaimedChallengeRewards?" + this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {

                        try {

                            JSONArray jsonArray = new JSONArray();
                            Map<String, String> gameParams = null;

                            // "c" is normalised to an array exactly as in getComputerChallenges.
                            if (response.okJson.has("c")) {
                                Object intervention = response.okJson.get("c");
                                if (intervention instanceof JSONArray) {
                                    jsonArray = (JSONArray) intervention;
                                } else {
                                    jsonArray.put(intervention);
                                }

                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    gameParams = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);

                                    claimedRewards.add((HashMap<String, String>) gameParams);
                                }

                                listener.getUnclaimedChallengeRewardsComplete(claimedRewards);
                            }


                        } catch (IOException e) {
                            // Handle the IOException
                            listener.getUnclaimedChallengeRewardsComplete(claimedRewards);
                        } catch (JSONException e) {
                            listener.getUnclaimedChallengeRewardsComplete(claimedRewards);
                            // Handle the JSONException
                        }


                    } else {
                            listener.getUnclaimedChallengeRewardsComplete(claimedRewards);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }



    // will asychnronously return either:
    // 1: a fully qualified URL (in the form of a string) representing the image to download
    // 2: null indicating that the user has no image
    // nothing is returned when the reference can't be resolved to a url
    public void fetchImageURL(String imageRefRaw, final int imgSize, final RestMonkeyListener listener) {

        // Resolution order: no login or an empty reference gives null; a reference containing
        // "http" is passed through; a reference whose second character is "_" is a prefixed form
        // handled below; then urlMap is consulted; finally a 32-character hash becomes an image
        // service URL of size imgSize.
        if(! this.isLocallyConfirmed()) {
            listener.fetchImageURLComplete(null);
            return;
        }

        String urlString = null; //return value
        boolean robo = false;

        // Both null and the empty string mean the user has no picture.
        if((imageRefRaw == null) || (imageRefRaw.equals(""))) {
            // there is no image
            listener.fetchImageURLComplete(null);
            return;
        }

        // Any "http" inside the text counts, so both http and https URLs are returned unchanged.
        if(imageRefRaw.contains("http")) {
            // this is already a fully qualified URL
            listener.fetchImageURLComplete(imageRefRaw);
            return;
        }


        String imageRef = imageRefRaw;
        // In the prefixed form the digit before "_" selects the handling: 0 means no image, 2
        // means the part after "_" is already a hash, and any other digit hashes the whole
        // reference. For example, "2_" followed by a 32-character hash yields that hash, while
        // "1_sam" yields the MD5 hex of "1_sam". Both prefixed forms later build a RoboHash URL.
        // The first character must be a digit, or parseInt throws NumberFormatException.
        if((imageRefRaw.length() >= 2) && (imageRefRaw.charAt(1) == '_')) {
            //image ref contains special prefix. Let's do our thing

            String[] parts = imageRefRaw.split("_");
            int prefix = Integer.parseInt(parts[0]);
            if(prefix == 0) {
                listener.fetchImageURLComplete(null);
                return;
            }
            if(prefix == 2) {
                imageRef = parts[1];
            } else {
                //hash the whole reference to create an md5
                imageRef = this.hashString(imageRefRaw, false);
            }
            robo = true;
        }


        // urlMap is keyed by the resolved hash, not the raw reference, so a prefixed and an
        // unprefixed reference to the same hash share one entry.
        urlString = urlMap.get(imageRef);

        if(urlString != null) {
            listener.fetchImageURLComplete(urlString);
            return;
        }

        if(imageRef.length() == 32) {//good md5
            if(robo) {
                urlString="https://robohash.org/"+imageRef+"?size="+imgSize+"x"+imgSize;
            } else {
                urlString = "https://www.gravatar.com/avatar/" + imageRef + "?s=" + imgSize + "&default=404";
            }
            listener.fetchImageURLComplete(urlString);
        }


    }



    /**
     * Repeats challengeGameID once per ID, so ["a","b"] becomes
     * "&challengeGameID=a&challengeGameID=b" ahead of the standard params, and an empty list sends
     * no IDs. The listener gets true on success, false plus foundError on a server failure, and
     * false when the request cannot be started. Without a confirmed login nothing is sent.
     */
    public void claimChallengeRewards(ArrayList<String> claimThese, final RestMonkeyListener listener) {

        if(this.isLocallyConfirmed() == false) {
            return;
        }

        String challengeVars = "";
        for(String challengeID : claimThese) {
            challengeVars += "&challengeGameID=" + challengeID;
        }

        String theURL = getServer() + "/claimChallengeRewards?" + challengeVars + this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if (success) {
                        listener.claimChallengeComplete(true);
                    } else {
                        listener.claimChallengeComplete(false);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            listener.claimChallengeComplete(false);
        }


    }

    /**
     * Fire-and-forget request with no listener.
     */
    public void clearUserMemcache() {
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        String theURL = getServer() + "/clearUserMemcache?" + this.getStandardParams();

        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {


                    } else {
                        // The return value is dropped; the call matters for its side effect, which
                        // logs the user out on a "badpass" or "badkey" reply.
                        handleErrorMessage(response.errorJson);
                    }

                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Asks whether the games list changed since guid and how long to wait before asking again. A
     * reply with both needsRefresh and pollingRate gives pollingComplete(true, refresh, seconds);
     * every other outcome gives pollingComplete(false, false, 0).
     */
    public void pollGamesUpdateWithGUID(String guid, final RestMonkeyListener listener) {

        if(this.isLocallyConfirmed() == false) {
            return;
        }

        String listener_URL = getServer()+"/pollGamesGUID?guid="+guid+this.getStandardParams();
        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(listener_URL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        try {

                            // read the refresh flag and polling rate if they are there
                            if (response.okJson.has("needsRefresh") && response.okJson.has("pollingRate")) {
                                Object answer = response.okJson.get("needsRefresh"); //true or false
                                Object pollingRate = response.okJson.get("pollingRate"); // in seconds
                                // pollingRate may arrive as text or as a number, so it goes
                                // through toString and parseFloat and is rounded: "2.6" becomes 3
                                // seconds and "2.4" becomes 2.
                                int pollingSeconds = Math.round(Float.parseFloat(pollingRate.toString()));
                                // parseBoolean ignores case, so "True" and "true" both mean
                                // refresh; any other text means no refresh.
                                Boolean refbool = Boolean.parseBoolean(answer.toString());
                                listener.pollingComplete(true, refbool, pollingSeconds);
                                return;
                            } else {
                                // A successful reply missing either key is reported like a
                                // connection error, after foundError receives whatever
                                // handleErrorMessage makes of errorJson.
                                listener.foundError(handleErrorMessage(response.errorJson));
                                listener.pollingComplete(false, false, 0); // Connection Error
                                return;
                            }
                        } catch (JSONException e) {
                            listener.pollingComplete(false, false, 0); // Connection Error
                            return;
                        }


                    } else {

                        listener.pollingComplete(false, false, 0); // Connection Error
                        return;
                    }
                }
            });
        } catch (Exception e) {
            listener.pollingComplete(false, false, 0); // Connection Error

        }

    }


    /**
     * Downloads the games list and sorts it into six lists for the games screen, together with
     * rank, best scores, image and a new cache GUID. gameCacheGUID is the caller's cache marker; a
     * "noUpdate" reply means the caller's data is current, and every list comes back null with the
     * old GUID. A missing login, a server failure or a parse error produces the same all-null
     * answer. A successful reply also refreshes userHash and nick in memory and prefs.
     */
    public void getGames(String gameCacheGUID, final RestMonkeyListener listener) {

        if(this.isLocallyConfirmed() == false) {

            try {
                listener.getGamesComplete(null, null, null, null,null, null, gameCacheGUID, null, null, null, null, null);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return;
        }

        String theURL = getServer()+"/getGames?guid="+gameCacheGUID+this.getStandardParams();


        try {


            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {

                        JSONObject okJSON = response.okJson;

                        try {
                            // the server is not going to return games because we already have the data
                            if ((okJSON.has("m")) && (okJSON.get("m").toString().equalsIgnoreCase("noUpdate"))) {
                                //there are no updates on the server
                                listener.getGamesComplete(null, null, null, null,null, null, gameCacheGUID, null, null, null, null, null);
                                return; //RETURN HERE ON NO UPDATE
                            }

                            //we have updates  - VERY BIG BLOCK HERE TO PARSE AND CREATE THE GAME LIST

                            JSONArray jsonArray = new JSONArray();
                            Map<String, String> gameParams = null;

                        // grab the GUID if it's there
                        String newCacheGUID;
                        // A reply without gameCacheGUID hands "0" to the listener as the new cache
                        // GUID.
                        if (okJSON.has("gameCacheGUID")) {
                            Object intervention = okJSON.get("gameCacheGUID");
                            newCacheGUID = intervention.toString();
                        } else {
                            // there was no guid, how can this be?
                            newCacheGUID = "0";
                        }

                        // grab the userHash if it's there
                        if (okJSON.has("userHash")) {
                            // Every reply carrying userHash rewrites the stored hash and calls
                            // gm.rc.loginUser, even when the hash has not changed.
                            Object intervention = okJSON.get("userHash");

                            // store the user's hash in our monkey
                            RestMonkey.this.userHash = intervention.toString();

                            // store the userHash in prefs
                            gm.upwordsPrefsEditor.putString("userHash", RestMonkey.this.userHash);
                            gm.upwordsPrefsEditor.apply();

                            //login to our revenue cat account
                            gm.rc.loginUser();

                        }

                        // grab the nick if it's there
                        if (okJSON.has("nick")) {
                            Object intervention = okJSON.get("nick");
                            RestMonkey.this.nick = intervention.toString(); //store it in our monkey
                            gm.upwordsPrefsEditor.putString("nick", RestMonkey.this.nick); //Store it in the user's default
                            gm.upwordsPrefsEditor.apply();
                        }

                        // grab the rank if it's there
                        String clobberingRank;
                        // A missing or empty rank falls back to "1500".
                        if (!okJSON.has("rank")) {
                            clobberingRank = "1500";
                        } else {
                            Object rankObj = okJSON.get("rank");
                            clobberingRank = rankObj.toString();
                            if(clobberingRank.isEmpty()) {
                                clobberingRank = "1500";
                            }
                        }

                        // and the previousRank if it exists
                        String previousRank;
                        // lastRank falls back to the current rank, so a reply with rank "1620" and
                        // no lastRank reports both as "1620".
                        if (okJSON.has("lastRank")) {
                            Object rankObj = okJSON.get("lastRank");
                            previousRank = rankObj.toString();
                            if(previousRank.isEmpty()) {
                                previousRank = clobberingRank;
                            }
                        } else {
                            previousRank = clobberingRank;
                        }

                        // grab the best scores if they exist
                        String highestMoveScore;
                        // The best single move and best game score default to "0" when absent.
                        if (okJSON.has("highestMove")) {
                            Object rankObj = okJSON.get("highestMove");
                            highestMoveScore = rankObj.toString();
                        } else {
                            highestMoveScore = "0";
                        }

                        String highestGameScore;
                        if (okJSON.has("highestScore")) {
                            Object rankObj = okJSON.get("highestScore");
                            highestGameScore = rankObj.toString();
                        } else {
                            highestGameScore = "0";
                        }


                        // grab the cup points if they exist
                        if (okJSON.has("tps")) {
                            // The "tps" value goes to gm.isBadActorValue, and a match sets the
                            // bad-actor flag in prefs; this method only ever sets that flag to
                            // true.
                            Object tpsObj = okJSON.get("tps");
                            if(gm.isBadActorValue(tpsObj.toString())) {
                                //set ban in shared pref
                                gm.setBadActorInPrefs(true);
                            }
                        }

                        // grab the user's image if it's there
                        String gravatarHash = "";
                        // The image value is passed through unchanged as the last listener
                        // argument and stays empty when the reply has none.
                        if (okJSON.has("image")) {
                            Object intervention = okJSON.get("image");
                            gravatarHash = intervention.toString();
                        }


                        // "g" holds the games, as an array or a single object; without "g" the
                        // array stays empty and all six lists come back empty but non-null.
                        if (okJSON.has("g")) {
                            Object intervention = okJSON.get("g");
                            if (intervention instanceof JSONArray) {
                                jsonArray = (JSONArray) intervention;
                            } else {
                                jsonArray.put(intervention);
                            }
                        }

                        ArrayList<HashMap<String, String>> computerChallengesArray = new ArrayList<HashMap<String, String>>();
                        ArrayList<HashMap<String, String>> openSentRequests = new ArrayList<HashMap<String, String>>();
                        ArrayList<HashMap<String, String>> openReceivedRequests = new ArrayList<HashMap<String, String>>();
                        ArrayList<HashMap<String, String>> myTurnGames = new ArrayList<HashMap<String, String>>();
                        ArrayList<HashMap<String, String>> theirTurnGames = new ArrayList<HashMap<String, String>>();
                        ArrayList<HashMap<String, String>> pastGames = new ArrayList<HashMap<String, String>>();

                            // each g array element represents a game
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            gameParams = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);


                            // Every game starts as a "gameCell" with a default edit button of
                            // "Delete"; the first matching rule below picks its list and may
                            // change the button.
                            gameParams.put("cellType", "gameCell");
                            gameParams.put("editButton", "Delete");

                            // The rules run in priority order: finished, computer challenge, your
                            // turn, their turn, sent request, received request. A game matching
                            // none of them is left out of every list. Flags are compared with the
                            // exact strings "True" and "False".
                            if (gameParams.get("gameFinished").equals("True")) { //this is the end of a game. list it as history
                                //completed games
                                gameParams.put("editButton", "Hide");//check
                                pastGames.add((HashMap<String, String>) gameParams);

                                // and let's add it to our checked games list in our GM if needs be
                                if(gm.getNumCompletedGames() < 10) {
                                    // A finished game is recorded in gm's completed games while gm
                                    // reports fewer than 10 of them.
                                    gm.appendCompletedGame(gameParams.get("gameID"));
                                }

                            } else if (gameParams.get("computerChallenge").equals("True")) {
                                //this is one we are playing against a computer opponent
                                gameParams.put("editButton", "Resign");
                                computerChallengesArray.add((HashMap<String, String>) gameParams);

                            } else if ((gameParams.get("yourTurn").equals("True")) && (gameParams.get("recipientAccepted").equals("True"))) {
                                //this is a game that's your turn.
                                int moveID= Integer.parseInt(gameParams.get("moveID"));
                                // Resign replaces Delete only after move 5: moveID "6" shows
                                // Resign while "5" keeps Delete. moveID must be numeric text or
                                // parseInt throws NumberFormatException.
                                if(moveID > 5) {
                                    // if we are later than 5 moves into the game, the user might choose to resign the game.
                                    gameParams.put("editButton", "Resign");
                                }
                                myTurnGames.add((HashMap<String, String>) gameParams);
                            } else if ((!gameParams.get("yourTurn").equals("True")) && (gameParams.get("recipientAccepted").equals("True"))) {
                                //this is a game that's not your turn.
                                int moveID= Integer.parseInt(gameParams.get("moveID"));
                                if(moveID > 5) {
                                    // if we are later than 5 moves into the game, the user might choose to resign the game.
                                    gameParams.put("editButton", "Resign");
                                }

                                theirTurnGames.add((HashMap<String, String>) gameParams);
                            } else if ((gameParams.get("sender").equals("True")) && (gameParams.get("recipientAccepted").equals("False"))) {
                                //game that you are awaiting reply on that you requested
                                openSentRequests.add((HashMap<String, String>) gameParams);
                            } else if ((gameParams.get("sender").equals("False")) && (gameParams.get("recipientAccepted").equals("False"))) {
                                //game that you are awaiting your offerer's reply
                                openReceivedRequests.add((HashMap<String, String>) gameParams);
                            }


                        }

                        // RETURN!!
                        listener.getGamesComplete(openSentRequests, openReceivedRequests, computerChallengesArray, myTurnGames,theirTurnGames, pastGames, newCacheGUID, clobberingRank, previousRank, highestGameScore, highestMoveScore, gravatarHash);



                    } catch (IOException e) {
                        // Handle the IOException
                        try {
                            // A parse failure part-way through drops every list built so far and
                            // reports the all-null answer with the caller's GUID.
                            listener.getGamesComplete(null, null, null, null,null, null, gameCacheGUID, null, null, null, null, null);
                        } catch (JSONException ex) {
                        }
                    } catch (JSONException e) {
                        try {
                            listener.getGamesComplete(null, null, null, null,null, null, gameCacheGUID, null, null, null, null, null);
                        } catch (JSONException ex) {
                        }
                        // Handle the JSONException
                    }


                } else {
                        try {
                            listener.getGamesComplete(null, null, null, null,null, null, gameCacheGUID, null, null, null, null, null);
                            return;
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                }
            }});
        } catch (Exception e) {
         throw new RuntimeException(e);
        }

    }

    /**
     * The game ID is marked as pending in prefs before the request and cleared only after a
     * successful reply, so a failed or lost request leaves it for retryPendingBestPlayUsed. A null
     * game or gameID does nothing.
     */
    public void setBestPlayUsed(Game g) {
        if(g == null || g.gameID == null)return;
        final String gameID = g.gameID;
        // Marking before sending means that even if the process dies before the reply, the ID is
        // still pending on the next start.
        markBestPlayUsedPending(gameID);

        String theURL = getServer()+"/setBestPlayUsed?gameID="+gameID+this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    // A null response or a false result keeps the ID pending.
                    if(response != null && response.result) {
                        clearBestPlayUsedPending(gameID);
                    }
                }});
        } catch (Exception e) {
            // keep pending; retry later
        }
    }

    // Retry any pending best play flags
    public void retryPendingBestPlayUsed() {
        // The stored set is copied because the set returned by getStringSet must not be modified.
        // The loop also runs over this copy, so clearBestPlayUsedPending rewriting prefs from a
        // reply does not disturb it. Each pending ID is sent on its own, and IDs that fail stay
        // pending for the next retry.
        Set<String> pending = new HashSet<>(
                gm.upwordsPrefs.getStringSet(KEY_PENDING_BEST_PLAY_USED, new HashSet<String>()));
        // With nothing pending the method returns without contacting the server.
        if (pending.isEmpty()) return;
        for (String id : pending) {
            String theURL = getServer()+"/setBestPlayUsed?gameID="+id+this.getStandardParams();
            try {
                NetworkConnector3 nc = new NetworkConnector3();
                nc.run(theURL, new RestMonkeyListener() {
                    @Override
                    public void okHTTPComplete(networkResponse response) {
                        if(response != null && response.result) {
                            clearBestPlayUsedPending(id);
                        }
                    }
                });
            } catch (Exception e) {
                // leave pending
            }
        }
    }

    /**
     * Read, copy, add, write back: the whole set is replaced with apply, and adding an ID that is
     * already pending leaves the set unchanged.
     */
    private void markBestPlayUsedPending(String gameID) {
        Set<String> pending = new HashSet<>(
                gm.upwordsPrefs.getStringSet(KEY_PENDING_BEST_PLAY_USED, new HashSet<String>()));
        pending.add(gameID);
        gm.upwordsPrefsEditor.putStringSet(KEY_PENDING_BEST_PLAY_USED, pending).apply();
    }

    /**
     * Prefs are written only when the ID was present, so clearing an unknown ID leaves them
     * untouched.
     */
    private void clearBestPlayUsedPending(String gameID) {
        Set<String> pending = new HashSet<>(
                gm.upwordsPrefs.getStringSet(KEY_PENDING_BEST_PLAY_USED, new HashSet<String>()));
        if (pending.remove(gameID)) {
            gm.upwordsPrefsEditor.putStringSet(KEY_PENDING_BEST_PLAY_USED, pending).apply();
        }
    }

    /**
     * Tells the server the rank result of game g has been used. It runs without a login check,
     * needs a non-null g, and reports true or false from response.result, or false when the
     * request cannot be started.
     */
    public void setRankUsed(Game g, final RestMonkeyListener listener) {
        String theURL = getServer()+"/setRankUsed?gameID="+g.gameID+this.getStandardParams();
        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    if(response.result) {
                        listener.setRankUsedComplete(true);
                    } else {
                        listener.setRankUsedComplete(false);
                    }
                }});
        } catch (Exception e) {
            listener.setRankUsedComplete(false);
            return;
        }
    }

    /**
     * Uploads the current player's move: tray, board, bucket, last words, points, score, move ID,
     * last action and the optional pre-draw and board strings, plus an integrity hash. On success
     * the reply updates g in place (finished flag, opponent block and both scores) before the
     * listener hears true. Failures report false and run handleErrorMessage.
     */
    public void updateGame(Game g, final RestMonkeyListener listener) {
        if(this.isLocallyConfirmed() == false) {
            listener.updateGameComplete(false);
            return;
        }

        // The hash input is the plain concatenation, in this order, of the current player's tiles,
        // the board, the bucket, lastWordsPlayedExtra, lastPointsRecieved and the current player's
        // score; changing the order or the parts changes every hash that is sent.
        String hashItUp = g.getCurrentPlayer().exportTileString()+g.tileBoard+g.tileBucket.exportTileSting()+g.lastWordsPlayedExtra+g.lastPointsRecieved+g.getCurrentPlayer().score; // this is the hash string
        // Every U+00D1 (Ñ) character is removed before hashing, while the tray, board and bucket
        // parameters below still carry it.
        hashItUp = hashItUp.replaceAll("\u00d1", ""); //the hash is taken without this tile
        // Upper-case hex, the same form hashString gives the password.
        String hash = this.hashString(hashItUp, true);

        // The boolean travels as "1" or "0".
        String sevenTileBonusInt = "0";
        if(g.sevenTileBonus) {
            sevenTileBonusInt = "1";
        }

        // Null optional strings become empty so URLEncoder.encode never receives null.
        String lastPreDrawTrayString = "";
        if(g.lastPreDrawTray != null) {
            lastPreDrawTrayString = g.lastPreDrawTray;
        }

        String lastMoveBoardString = "";
        if(g.lastMoveBoardString != null) {
            lastMoveBoardString = g.lastMoveBoardString;
        }

        String theURL;
        try {
            // Free-text fields are URL-encoded as UTF-8, while numeric fields, the game ID and the
            // hash are appended as they are.
            theURL = getServer() + "/updateGame?gameID=" + g.gameID + "&hash=" + hash + "&tray=" + URLEncoder.encode(g.getCurrentPlayer().exportTileString(), "UTF-8") + "&board=" + URLEncoder.encode(g.tileBoard, "UTF-8") + "&score=" + g.getCurrentPlayer().score + "&bucket=" + URLEncoder.encode(g.tileBucket.exportTileSting(), "UTF-8") + "&lastWordsPlayed=" + URLEncoder.encode(g.lastWordsPlayedExtra, "UTF-8") + "&lastPointsRecieved=" + g.lastPointsRecieved + "&moveID=" + g.moveID + "&lastPlayerAction=" + g.lastPlayerAction + "&sevenTileBonus=" + sevenTileBonusInt  + "&lastPreDrawTray=" + URLEncoder.encode(lastPreDrawTrayString, "UTF-8") + "&lastMoveBoardString=" + URLEncoder.encode(lastMoveBoardString, "UTF-8") + this.getStandardParams();

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }


        try {


            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        try  {
                            JSONObject gameParams = response.okJson;
                            // Any gameFinished value other than the string "True" marks the game
                            // as not finished.
                            if(gameParams.get("gameFinished").equals("True")) {
                                g.gameFinished = true;
                            } else {
                                g.gameFinished = false;
                            }

                            // check to see if the opponent has blocked us
                            g.opponentBlocked = false;
                            if (gameParams.has("opponentBlocked")) {
                                if(gameParams.get("opponentBlocked").equals("1")) {
                                    g.opponentBlocked = true;
                                }
                            }


                            // update the opponent score
                            g.getNextPlayer().score = Integer.parseInt((String)gameParams.get("opponentScore"));
                            g.getCurrentPlayer().score = Integer.parseInt((String)gameParams.get("yourScore"));
                            listener.updateGameComplete(true);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.updateGameComplete(false);
                        handleErrorMessage(response.errorJson);
                    }
                }
            });
        } catch (Exception e) {
            listener.updateGameComplete(false);
        }

        return;
    }


    /**
     * Looks up an account by nickname and passes the "m" text of either the success or the error
     * reply to findAcocuntComplete; a failure to start the request passes null.
     */
    public void findAccount(String nick, final RestMonkeyListener listener) {
        String theURL = getServer()+"/findAccount?nick="+nick+this.getStandardParams();

        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        try {
                            listener.findAcocuntComplete(response.okJson.getString("m"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        try {
                            listener.findAcocuntComplete(response.errorJson.getString("m"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        RestMonkey.this.handleErrorMessage(response.errorJson);
                    }
                }
            });
        } catch (Exception e) {
            listener.findAcocuntComplete(null);
        }
    }


    /**
     * On success the in-memory userKey and address switch to the lower-cased new address, so later
     * requests identify the user by it; prefs are not written here.
     */
    public void changeEmail(final String newEmail, final RestMonkeyListener listener) {
        if(this.isLocallyConfirmed() == false) {
            listener.changeEmailComplete(false);
            return;
        }

        String theURL = getServer()+"/changeEmail?address="+newEmail+this.getStandardParams();

        try {


            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        // The new address is lower-cased to match how initDefaults and emailLogin
                        // store keys.
                        RestMonkey.this.userKey = newEmail.toLowerCase(); //login to the user on this monkey here
                        RestMonkey.this.address = newEmail.toLowerCase();
                        listener.changeEmailComplete(true);
                    } else {
                        listener.changeEmailComplete(false);
                        handleErrorMessage(response.errorJson);
                    }

                }
            });
        } catch (Exception e) {
            listener.changeEmailComplete(false);
        }

    }

    /**
     * Reports the server's verdict through changeNicknameComplete; the local nick field is left as
     * it is.
     */
    public void changeNickname(String newNickname,final RestMonkeyListener listener) {

        if(this.isLocallyConfirmed() == false) {
            listener.changeNicknameComplete(false);
            return;
        }

        String theURL = getServer()+"/changeNick?nick="+newNickname+this.getStandardParams();
        try {


            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        listener.changeNicknameComplete(true);
                    } else {
                        listener.changeNicknameComplete(false);
                        handleErrorMessage(response.errorJson);
                    }
                }
            });
        } catch (Exception e) {
            listener.changeNicknameComplete(false);
        }

    }

    /**
     * The new password is hashed the same way getPasswordParam hashes the current one, so only its
     * hash is sent. The request itself still authenticates with the old password through the
     * standard params.
     */
    public void changePassword(String newPassword, final RestMonkeyListener listener) {

        if(this.isLocallyConfirmed() == false) {
            listener.changePasswordComplete(false);
            return;
        }

        // Upper-case MD5 hex of the new password joined to the same fixed suffix.
        newPassword = this.hashString(newPassword + "+SALT_PLACEHOLDER", true);
        String theURL = getServer()+"/changePass?newPassword="+newPassword+this.getStandardParams();

        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        listener.changePasswordComplete(true);
                    } else {
                        listener.changePasswordComplete(false);
                        handleErrorMessage(response.errorJson);
                    }

                }
            });
        } catch (Exception e) {
            listener.changePasswordComplete(false);
        }
    }

    /**
     * Sends only userKey and json=1, with no credentials or API parameters, and needs no login. On
     * success the stored and in-memory password are cleared.
     */
    public void resetPassword(String nickOrEmail, final RestMonkeyListener listener) {
        String theURL = getServer()+"/resetPass?userKey="+nickOrEmail+"&json=1";

        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        // The singleton is fetched again here, which reaches the same prefs editor
                        // as gm.
                        GlobalMonkey.getSingleton().upwordsPrefsEditor.remove("password");
                        GlobalMonkey.getSingleton().upwordsPrefsEditor.apply();
                        RestMonkey.this.password = "";
                        listener.resetPasswordComplete(true);
                    } else {
                        listener.resetPasswordComplete(false);
                        handleErrorMessage(response.errorJson);
                    }

                }
            });
        } catch (Exception e) {
            listener.resetPasswordComplete(false);
        }
    }


    /**
     * Asks the server to send a verification code to address. Only the API parameters are sent,
     * not credentials. Success reports (true, ""), a server failure reports false with the handled
     * error code, and a failure to start reports (false, null).
     */
    public void getVerificationCode(String address, final RestMonkeyListener listener) {

        // address is appended as given, without URL encoding.
        String theURL = getServer()+"/getVerificationCode?email="+address+this.getAPIParam();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        listener.getVerificationCodeComplete(true, "");
                    } else {
                        String errorString = handleErrorMessage(response.errorJson);
                        listener.getVerificationCodeComplete(false, errorString);
                    }
                }
            });
        } catch (Exception e) {
            listener.getVerificationCodeComplete(false, null);
        }

    }

    /**
     * Checks code against address and, on success, hands the whole reply to the listener as a map
     * with an empty error. A server failure gives (false, null, error code) and a failure to start
     * gives (false, null, "").
     */
    public void verificationEmail(String address, String code, final RestMonkeyListener listener) {

            String theURL = getServer()+"/verifyUser?email="+address+"&code="+code+this.getAPIParam();
            try {
                NetworkConnector3 nc = new NetworkConnector3();
                nc.run(theURL, new RestMonkeyListener() {
                    @Override
                    public void okHTTPComplete(networkResponse response) {
                        Boolean success = response.result;;
                        if(success) {
                            HashMap<String, String> temp = null;
                            try {
                                // The full reply becomes the map, whatever fields the server
                                // includes.
                                temp = objectMapper.readValue(response.okJson.toString(), HashMap.class);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                            listener.verificationEmailComplete(true, temp, "");
                        } else {
                            String errorString = handleErrorMessage(response.errorJson);
                            listener.verificationEmailComplete(false, null, errorString);
                        }
                    }
                });
            } catch (Exception e) {
                listener.verificationEmailComplete(false, null, "");
            }


    }


    // run when the user submits a redeem code. that can be a promo code, a referral code, etc.
    public void redeemCode(String code, final RestMonkeyListener listener) {

        String md5 = this.hashString(code+"+SALT_PLACEHOLDER", true); // the server compares against the hash of the code
        // Like the verification calls, only the API parameters go with the hashed code, not the
        // login credentials.
        String theURL = getServer()+"/redeem?code="+md5+this.getAPIParam();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    String type = "";
                    String value = "";
                    if(success) {
                        Map<String, String> temp = null;
                        try {
                            temp = objectMapper.readValue(response.okJson.toString(), HashMap.class);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        // type and value come straight from the reply; HashMap.get gives null for
                        // a key the server leaves out.
                        type = temp.get("type");
                        value = temp.get("value");
                        listener.redeemCodeComplete(true, type, value);

                    } else {
                        listener.redeemCodeComplete(false, "", "");
                    }

                }
            });
        } catch (Exception e) {
            listener.redeemCodeComplete(false, "", "");
        }
    }


    /**
     * Creates an email account with address and nick and, when a bitmap is given, uploads it as
     * the profile picture in the same request: a multipart POST with an image, a plain GET to the
     * same URL without one. Only os and device are URL-encoded; address and nick go in as given.
     * The result arrives through makeEmailUserComplete on an OkHttp worker thread.
     */
    public void makeEmailUser(String address, String nick, Bitmap imageBitmap, String URLName, final RestMonkeyListener listener) {

        String theURL = "";
        try {
            theURL = getServer()+"/makeEmailUser?address="+address+"&nick="+nick+"&os="+URLEncoder.encode(""+Build.VERSION.SDK_INT, "UTF-8")+"&device="+URLEncoder.encode(Build.MODEL, "UTF-8")+this.getAPIParam();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        Request request;

        // A null bitmap selects the GET branch; Request.Builder uses GET when no body is set.
        if (imageBitmap != null) {

            // Convert Bitmap to byte array
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 85; the server receives it as the form part "profileImage" with the
            // file name filename.jpg.
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            byte[] byteArray = stream.toByteArray();

            // Create a MultipartBody with the image
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("profileImage", "filename.jpg",
                            RequestBody.create(MediaType.parse("image/jpeg"), byteArray))
                    .build();

            // Build the request
            request = new Request.Builder()
                    .url(theURL)
                    .post(requestBody)
                    .build();

        } else {
            // Handle the case when there is no image
            request = new Request.Builder()
                    .url(theURL)
                    .build();
        }

        // onFailure covers network errors and timeouts, and reports (false, "") without any error
        // code.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Handle failure
                listener.makeEmailUserComplete(false, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Handle response
                if(response.body() == null) {
                    listener.makeEmailUserComplete(false, "");
                    return;
                }
                // body().string() can be read only once, so the text is kept for parsing.
                String responseString = response.body().string();
                // Parse the JSON response
                JSONObject jsonResp;
                try {
                    jsonResp = new JSONObject(responseString);
                    Boolean success = false;
                    // Check if the response is successful here

                    if(jsonResp.has("ok")) {
                        // An "ok" key means success with an empty message; otherwise an "e" object
                        // supplies the error code through handleErrorMessage, and any other shape
                        // is passed whole to handleErrorMessage and also reported to foundError.
                        success = true;
                        listener.makeEmailUserComplete(success, "");//we're done.
                        return;

                    }
                    // if the answer came back with an error
                    if (jsonResp.has("e")) {
                        // handleErrorMessage runs on the "e" object, so a "badpass" or "badkey"
                        // code also logs out from this worker thread.
                        listener.makeEmailUserComplete(success, handleErrorMessage(jsonResp.getJSONObject("e")));
                    } else {
                        listener.makeEmailUserComplete(success, handleErrorMessage(jsonResp));
                                listener.foundError(handleErrorMessage(jsonResp));
                    }
                    return;

                } catch (JSONException e) {
                    //we have a problem
                    listener.makeEmailUserComplete(false, "");
                    return;
                }
            }
        });
    }


    /**
     * Stores what a successful Google sign-in returned and makes Google the only valid login type.
     * Each of nick, userHash, email and verifiedAccessToken overwrites the saved value only when
     * the reply has a non-empty one, so a partial reply keeps older values. One apply at the end
     * commits all edits.
     */
    private void persistGoogleLoginPayload(JSONObject payload) throws JSONException {
        String returnedNick = payload.optString("nick", "");
        String returnedHash = payload.optString("userHash", "");
        String returnedEmail = payload.optString("email", "");
        String returnedJwt = payload.optString("verifiedAccessToken", "");

        // optString turns a missing key into "", and isEmpty then keeps the existing value.
        if (!returnedNick.isEmpty()) {
            this.nick = returnedNick;
            gm.upwordsPrefsEditor.putString("nick", returnedNick);
        }
        if (!returnedHash.isEmpty()) {
            this.userHash = returnedHash;
            gm.upwordsPrefsEditor.putString("userHash", returnedHash);
        }
        if (!returnedEmail.isEmpty()) {
            // The email becomes the lower-cased userKey and address, while googleEmail keeps the
            // original case.
            this.userKey = returnedEmail.toLowerCase();
            this.address = returnedEmail.toLowerCase();
            this.googleEmail = returnedEmail;
            gm.upwordsPrefsEditor.putString("userKey", this.userKey);
            gm.upwordsPrefsEditor.putString("address", this.address);
            gm.upwordsPrefsEditor.putString("googleEmail", returnedEmail);
        }
        if (!returnedJwt.isEmpty()) {
            this.verifiedAccessToken = returnedJwt;
            gm.upwordsPrefsEditor.putString("verifiedAccessToken", returnedJwt);
        }
        // All three in-memory and saved flags are written so getPasswordParam and
        // isLocallyConfirmed both see Google as the login type.
        this.validGoogleUser = true;
        this.validEmailUser = false;
        this.validAppleUser = false;
        gm.upwordsPrefsEditor.putBoolean("googleAccountConfirmed", true);
        gm.upwordsPrefsEditor.putBoolean("emailAccountConfirmed", false);
        gm.upwordsPrefsEditor.putBoolean("appleAccountConfirmed", false);
        gm.upwordsPrefsEditor.putString("loginType", "google");
        gm.upwordsPrefsEditor.apply();
    }

    /**
     * Posts the Google ID token with flow=prefill and sorts the reply into cases. "ok" is an
     * existing account, saved through persistGoogleLoginPayload and reported as (true, true, null,
     * ""). "newuser" returns email, name, picture, suggestedNick and provisionalToken as (true,
     * false, info, "") for googleFinalizeAccount. "e" reports the handled error code, and any
     * other shape, a null body or bad JSON reports (false, false, null, "").
     */
    public void googleLoginPrefill(String idToken, final RestMonkeyListener listener) {

        // getAPIParam begins with "&", so its first character is dropped to follow "?" directly.
        String theURL = getServer() + "/googleLogin?" + this.getAPIParam().substring(1);
        // The ID token travels in the form body rather than in the URL.
        FormBody formBody = new FormBody.Builder()
                .add("idToken", idToken)
                .add("flow", "prefill")
                .build();
        Request request = new Request.Builder()
                .url(theURL)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.googleLoginPrefillComplete(false, false, null, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null) {
                    print("googleLoginPrefill response body was null, status=" + response.code());
                    listener.googleLoginPrefillComplete(false, false, null, "");
                    return;
                }
                String responseString = response.body().string();
                // the body can carry the access token, so only its size is logged
                print("googleLoginPrefill status=" + response.code()
                        + " bodyLength=" + responseString.length());
                try {
                    JSONObject jsonResp = new JSONObject(responseString);
                    // "ok" is checked before "newuser" and "e", so a reply carrying several keys
                    // is treated as an existing account.
                    if (jsonResp.has("ok")) {
                        // existing user
                        JSONObject ok = jsonResp.getJSONObject("ok");
                        persistGoogleLoginPayload(ok);
                        listener.googleLoginPrefillComplete(true, true, null, "");
                        return;
                    }
                    // Missing fields in the new-user object become empty strings, so every info
                    // key is present.
                    if (jsonResp.has("newuser")) {
                        JSONObject newUser = jsonResp.getJSONObject("newuser");
                        HashMap<String, String> info = new HashMap<>();
                        info.put("email", newUser.optString("email", ""));
                        info.put("name", newUser.optString("name", ""));
                        info.put("picture", newUser.optString("picture", ""));
                        info.put("suggestedNick", newUser.optString("suggestedNick", ""));
                        info.put("provisionalToken", newUser.optString("provisionalToken", ""));
                        listener.googleLoginPrefillComplete(true, false, info, "");
                        return;
                    }
                    if (jsonResp.has("e")) {
                        listener.googleLoginPrefillComplete(false, false, null, handleErrorMessage(jsonResp.getJSONObject("e")));
                        return;
                    }
                    print("googleLoginPrefill unrecognized JSON keys: " + jsonResp.keys().toString());
                    listener.googleLoginPrefillComplete(false, false, null, "");
                } catch (JSONException e) {
                    print("googleLoginPrefill JSON parse failed: " + e.getMessage());
                    listener.googleLoginPrefillComplete(false, false, null, "");
                }
            }
        });
    }

    /**
     * Completes a new Google account using the provisionalToken from googleLoginPrefill and the
     * chosen nick. An "ok" reply is saved exactly like an existing-account sign-in; an "e" reply
     * gives its handled error code, and every other outcome gives (false, "").
     */
    public void googleFinalizeAccount(String provisionalToken, String nick, final RestMonkeyListener listener) {

        String theURL = getServer() + "/googleFinalizeAccount?" + this.getAPIParam().substring(1);
        FormBody formBody = new FormBody.Builder()
                .add("provisionalToken", provisionalToken)
                .add("nick", nick)
                .build();
        Request request = new Request.Builder()
                .url(theURL)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.googleFinalizeAccountComplete(false, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null) {
                    listener.googleFinalizeAccountComplete(false, "");
                    return;
                }
                String responseString = response.body().string();
                try {
                    JSONObject jsonResp = new JSONObject(responseString);
                    // Success persists the login before the listener is told, so
                    // isLocallyConfirmed is already true when googleFinalizeAccountComplete runs.
                    if (jsonResp.has("ok")) {
                        JSONObject ok = jsonResp.getJSONObject("ok");
                        persistGoogleLoginPayload(ok);
                        listener.googleFinalizeAccountComplete(true, "");
                        return;
                    }
                    if (jsonResp.has("e")) {
                        listener.googleFinalizeAccountComplete(false, handleErrorMessage(jsonResp.getJSONObject("e")));
                        return;
                    }
                    listener.googleFinalizeAccountComplete(false, "");
                } catch (JSONException e) {
                    listener.googleFinalizeAccountComplete(false, "");
                }
            }
        });
    }

    /**
     * Asks the server for a nickname based on seed. The listener gets (true, suggestedNick) from
     * an "ok" reply, or (false, "") on every other outcome.
     */
    public void suggestNick(String seed, final RestMonkeyListener listener) {

        String seedEnc;
        try {
            // The seed is URL-encoded because it can hold spaces or other free text.
            seedEnc = URLEncoder.encode(seed, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            listener.suggestNickComplete(false, "");
            return;
        }
        String theURL = getServer() + "/suggestNick?seed=" + seedEnc + this.getAPIParam();
        Request request = new Request.Builder().url(theURL).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.suggestNickComplete(false, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null) {
                    listener.suggestNickComplete(false, "");
                    return;
                }
                String responseString = response.body().string();
                try {
                    JSONObject jsonResp = new JSONObject(responseString);
                    if (jsonResp.has("ok")) {
                        JSONObject ok = jsonResp.getJSONObject("ok");
                        String suggested = ok.optString("suggestedNick", "");
                        listener.suggestNickComplete(true, suggested);
                        return;
                    }
                    listener.suggestNickComplete(false, "");
                } catch (JSONException e) {
                    listener.suggestNickComplete(false, "");
                }
            }
        });
    }

    /**
     * Calls /adjust_virtual_currency to grant/deduct TKN for a given RC user.
     * @param revCatId          RC app_user_id
     * @param tokenDelta        positive to grant, negative to deduct
     * @param idempotencyKey    optional; sent only when not null/empty
     * @param listener          callback with success/fail, newBalance, idempotency key, status code
     */
    public void adjustVirtualCurrency(String revCatId, int tokenDelta, String idempotencyKey, final RestMonkeyListener listener) {
        // A missing RevenueCat user ID fails at once with balance 0 and status 0, and no request
        // is sent.
        if (revCatId == null || revCatId.isEmpty()) {
            this.print("adjustVirtualCurrency: missing revCatID");
            listener.adjustVirtualCurrencyComplete(false, 0, idempotencyKey, 0);
            return;
        }

        StringBuilder theURL = new StringBuilder(getServer())
                .append("/adjust_virtual_currency?tokenAdjustment=")
                .append(tokenDelta)
                .append("&revCatID=")
                .append(revCatId)
                .append(this.getStandardParams());

        // The key is URL-encoded; if encoding throws, it is appended unencoded.
        if (idempotencyKey != null && !idempotencyKey.isEmpty()) {
            try {
                theURL.append("&idempotencyKey=")
                        .append(URLEncoder.encode(idempotencyKey, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                theURL.append("&idempotencyKey=").append(idempotencyKey);
            }
        }

        this.print("Adjusting virt currency " + revCatId + " with " + tokenDelta + " (key=" + (idempotencyKey != null ? idempotencyKey : "none") + ")");

        Request request = new Request.Builder().url(theURL.toString()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.adjustVirtualCurrencyComplete(false, 0, idempotencyKey, 0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() == null) {
                    // A null body reports the HTTP status code, since no JSON status is available.
                    listener.adjustVirtualCurrencyComplete(false, 0, idempotencyKey, response.code());
                    return;
                }
                String responseString = response.body().string();
                try {
                    JSONObject jsonResp = new JSONObject(responseString);
                    // Success depends on status_code inside the JSON body, not on the HTTP status:
                    // 201 counts as success, while a body without status_code reads as 0 and
                    // counts as failure even after an HTTP 200.
                    int statusCode = jsonResp.optInt("status_code", 0);
                    // The balance is parsed whatever the status, so a failed adjustment can still
                    // report the balance the server returned.
                    int newBalance = parseTknBalance(jsonResp);
                    boolean success = statusCode >= 200 && statusCode < 300;
                    listener.adjustVirtualCurrencyComplete(success, newBalance, idempotencyKey, statusCode);
                } catch (JSONException e) {
                    listener.adjustVirtualCurrencyComplete(false, 0, idempotencyKey, response.code());
                }
            }
        });
    }

    /**
     * The RevenueCat app user ID is read at call time, so the adjustment goes to whichever user
     * Purchases is configured with.
     */
    public void adjustVirtualCurrencyForCurrent(int tokenDelta, String idempotencyKey, final RestMonkeyListener listener) {
        String revCatId = Purchases.getSharedInstance().getAppUserID();
        adjustVirtualCurrency(revCatId, tokenDelta, idempotencyKey, listener);
    }

    /**
     * Fetches the current TKN balance by adjusting the balance by zero.
     */
    public void fetchRCBalance(final RestMonkeyListener listener) {
        // No idempotency key is sent for the zero adjustment, and the status code is dropped, so
        // only success and balance reach fetchRCBalanceComplete.
        String revCatId = Purchases.getSharedInstance().getAppUserID();
        if (revCatId == null || revCatId.isEmpty()) {
            listener.fetchRCBalanceComplete(false, 0);
            return;
        }
        // A missing app user ID is caught here too, but adjustVirtualCurrency would also reject it
        // before any request.
        adjustVirtualCurrency(revCatId, 0, null, new RestMonkeyListener() {
            @Override
            public void adjustVirtualCurrencyComplete(boolean success, int newBalance, String idempotencyKey, int statusCode) {
                listener.fetchRCBalanceComplete(success, newBalance);
            }
        });
    }

    /**
     * Walks response.items and returns the balance of the first item whose currency_code is TKN in
     * any case. For
     * {"response":{"items":[{"currency_code":"GEM","balance":5},{"currency_code":"tkn","balance":42}]}}
     * the result is 42. A missing object, a non-object item or any exception gives 0, so 0 also
     * means no TKN entry was found.
     */
    private int parseTknBalance(JSONObject jsonResp) {
        try {
            JSONObject response = jsonResp.optJSONObject("response");
            if (response == null) return 0;
            JSONArray items = response.optJSONArray("items");
            if (items == null) return 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // Null-safe comparison: equalsIgnoreCase is called on the literal, and optString
                // returns "" for a missing code.
                if ("TKN".equalsIgnoreCase(item.optString("currency_code"))) {
                    return item.optInt("balance", 0);
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Uploads a new profile picture for the logged-in user as a multipart POST, with credentials
     * in the query string. imageBitmap must not be null because compress is called on it directly.
     */
    public void uploadProfileImage(Bitmap imageBitmap, String URLName, final RestMonkeyListener listener) {
        String theURL = getServer()+"/uploadProfileImage?"+this.getStandardParams();


        // Convert Bitmap to byte array
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Same JPEG settings as makeEmailUser, quality 85 in a "profileImage" part.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        byte[] byteArray = stream.toByteArray();

        // Create a MultipartBody with the image
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("profileImage", "filename.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), byteArray))
                .build();

        // Build the request
        Request request = new Request.Builder()
                .url(theURL)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Handle failure
                listener.uploadPhotoComplete(false, "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Handle response
                if (response.body() == null) {
                    listener.uploadPhotoComplete(false, "");
                    return;
                }
                String responseString = response.body().string();
                // Parse the JSON response
                JSONObject jsonResp;

                try {
                    jsonResp = new JSONObject(responseString);
                } catch (JSONException e) {
                    // Handle JSON parsing error
                    listener.uploadPhotoComplete(false, "");
                    listener.foundError(null);
                    return;
                }

                try {
                    // Check if the response is successful here, and call listener.uploadPhotoComplete accordingly
                    Boolean result = false;

                    // The reply is read like makeEmailUser's: "ok" is success; otherwise an "e"
                    // object supplies the error code, and any other shape is reported both to the
                    // listener and to foundError.
                    if (jsonResp.has("ok")) {
                        result = true;
                        listener.uploadPhotoComplete(result, "");
                    } else {
                        if (jsonResp.has("e")) {
                            listener.uploadPhotoComplete(result, handleErrorMessage(jsonResp.getJSONObject("e")));
                        } else {
                            listener.uploadPhotoComplete(result, handleErrorMessage(jsonResp));
                            listener.foundError(handleErrorMessage(jsonResp));
                        }
                    }

                } catch (JSONException e) {
                    //we have a problem
                    listener.uploadPhotoComplete(false, "");
                    listener.foundError(null);
                }
            }
        });
    }


    //
    // Server Calls for Full User not handled by Fragments
    //

    public void randomGame(int indexOfUpwordsPlayer, final RestMonkeyListener listener) {

        // Asks the server to pair the user with a random opponent and reports the opponent's nick
        // on success. Without a confirmed login the listener gets null and nothing is sent.
        if(this.isLocallyConfirmed() == false) {
            listener.randomGameComplete(null);
            return;
        }


        // The ranked parameter carries indexOfUpwordsPlayer exactly as the caller gives it.
        String theURL = getServer()+"/randomGame?ranked="+indexOfUpwordsPlayer+this.getStandardParams();
        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {


                        try {
                            String newNick = response.okJson.getString("nick");
                            listener.randomGameComplete(newNick);
                            return;
                        } catch (JSONException e) {
                            listener.randomGameComplete(null);
                        }

                    } else {

                        try {
                            // On failure the raw body is parsed again; a "cue" key is reported as
                            // the literal string "cue", and any other failure as null.
                            if (response.rawResult != null) {
                                JSONObject jsonResp;
                                jsonResp = new JSONObject(response.rawResult);
                                if (jsonResp.has("cue")) {
                                    listener.randomGameComplete("cue");
                                } else {
                                    listener.randomGameComplete(null);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            });
        } catch (Exception e) {
            listener.randomGameComplete(null);
        }
    }

    //given a userHash, get the nick of the user that would cause that userHash
    public void getInviterNick(String userHash, final RestMonkeyListener listener) {

        // Resolves an invite hash to the inviter's nick without a login check or credentials, so
        // it also works for a signed-out user. A missing or empty hash gives null at once.
        if(userHash == null || userHash.isEmpty()) {
            listener.getInviterNickComplete(null);
            return;
        }

        //Server call to get data tied to the userHash we have!
        String theURL = getServer()+"/getUserHashInfo?hash="+userHash;
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        try {
                            String nick = response.okJson.getString("nick");
                            // An empty nick is turned into null, so callers test for one value
                            // only.
                            if (nick == null || nick.isEmpty()) {
                                nick = null;
                            }
                            listener.getInviterNickComplete(nick);
                        } catch (JSONException e) {
                            listener.getInviterNickComplete(null);
                        }
                    } else {
                        listener.getInviterNickComplete(null);
                    }
                }
            });
        } catch (Exception e) {
            listener.getInviterNickComplete(null);
        }

    }

    /**
     * Returns the user's invite link from "inviteLink"; no login, a missing field or a server
     * failure all give null.
     */
    public void getMyIntiveLink(final RestMonkeyListener listener) {
        if(this.isLocallyConfirmed() == false) {
            listener.getInviteLinkComplete(null);
            return;
        }

        String theURL = getServer()+"/getUserInviteLink?"+this.getStandardParams();
        try {


            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {

                        try {
                            String inviteLink = response.okJson.getString("inviteLink");
                            listener.getInviteLinkComplete(inviteLink);
                        } catch (JSONException e) {
                            listener.getInviteLinkComplete(null);
                        }

                    } else {
                        listener.getInviteLinkComplete(null);
                        handleErrorMessage(response.errorJson);
                    }
                }});

        } catch(Exception e) {
            listener.getInviteLinkComplete(null);
        }

    }




    /**
     * Sends a game challenge to a player identified by type: "email", "nick" and "invite" choose
     * the matching parameter name, and any other type uses "any". A null address, an encoding
     * failure or no confirmed login returns without a callback. On success the games list is
     * refreshed, a "challenge sent" banner appears except for invites, and the listener gets
     * "sent"; on failure the error shows in a banner at bannerLocation.
     */
    public void sendGameTo(String address, final String type, final String bannerLocation, final String language, final RestMonkeyListener listener) {


        if(address==null)return;


        String foundString;
        try {
            foundString = URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // if we can't encode this, just don't send anything
            return;
        }
        // For type "nick" and address "Bob Smith" the fragment becomes "&nick=Bob+Smith", since
        // URLEncoder encodes spaces as "+".
        String name = "&any="+foundString+"";
        if(type.equals("email")) {
            name = "&email="+foundString+"";
        }

        if(type.equals("nick")) {
            name = "&nick="+foundString+"";
        }

        if(type.equals("invite")) {
            name = "&invite="+foundString+"";
        }

        // The login check comes after building the fragment, so an encoding failure and a
        // signed-out user both return without a callback.
        if(this.isLocallyConfirmed() == false) {
            return;
        }
        String theURL = getServer()+"/sendGame?lang="+language+this.getStandardParams()+name;
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        //submission sent. refresh game data

                        gm.refreshGames();
                        // Invites get no confirmation banner.
                        if(!type.equals("invite")) {
                            gm.banner(bannerLocation, LanguageManager.getSingleton().getLocalizedString(R.string.info),
                                    LanguageManager.getSingleton().getLocalizedString(R.string.challenge_sent), false, false, 0.0f, 3.0f, 0,null);
                        }
                        listener.sendGameComplete("sent");


                    } else {
                        // handleErrorMessage runs for both calls, and either run can trigger
                        // logout on a bad-credentials code.
                        listener.foundError(handleErrorMessage(response.errorJson));
                        displayError(handleErrorMessage(response.errorJson), bannerLocation);
                    }
                }});
        } catch (Exception e) {
            listener.sendGameComplete(null);
        }

    }

    /**
     * Requests one news item and hands its title and story to checkNewsComplete. There is no login
     * check, so the request also goes out while signed out.
     */
    public void getNews(final RestMonkeyListener listener) {
        // perform a REST call and return the news items

        MyDialogFragment myDF = this.gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.getting_news),true, false, 1.0f, 0.0f,0, null);

        // numItems=1 limits the reply to a single item under "newsItem".
        String theURL = getServer()+"/getAndroidNews?numItems=1"+this.getStandardParams();
        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        // the news item carries a title and a story

                        JSONObject newsItem = response.okJson;
                        JSONObject gameNews;
                        try {
                            // A reply without "newsItem", "title" or "story" sends empty strings
                            // to the listener before the exception is rethrown.
                            gameNews = newsItem.getJSONObject("newsItem");
                            listener.checkNewsComplete(gameNews.getString("title"), gameNews.getString("story"));
                        } catch (JSONException e) {
                            listener.checkNewsComplete("", "");
                            throw new RuntimeException(e);
                        }


                    } else {
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }}

            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };

    }


    /**
     * Deletes, resigns or hides a game, chosen by the edit button label, with a banner during the
     * wait. Success and failure go to editGameComplete, and failure also to foundError. Nothing
     * happens without a confirmed login.
     */
    public void editGame(String editName, String requestedGameID, final RestMonkeyListener listener) {

        if(this.isLocallyConfirmed() == false) {
            return;
        }

        // "Resign" maps to resignGame, "Hide" to hideGame and anything else, including "Delete",
        // to deleteGame; these are the same labels getGames puts in each game's editButton.
        String rest = "deleteGame";
        // The banner text here is fixed English rather than a localized string.
        String message = "Deleting Game...";
        if(editName.equals("Resign")) {
            rest = "resignGame";
            message = "Resigning Game...";
        } else if(editName.equals("Hide")) {
            rest = "hideGame";
            message = "Hiding Game...";
        }

        MyDialogFragment myDF = this.gm.banner("right", LanguageManager.getSingleton().getLocalizedString(R.string.info),message,true, false, 1.0f, 0.0f,1,null);

        // The chosen endpoint name becomes the URL path, for example "/resignGame?gameID=...".
        String theURL = getServer()+"/"+rest+"?gameID="+requestedGameID+ this.getStandardParams();
        try {



            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        listener.editGameComplete(true);
                    } else {
                        listener.editGameComplete(false);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }});

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    // DELETE ACCOUNT

    public void deleteAccount(final RestMonkeyListener listener) {

        // check to see that this is a valid user
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        // Deletes the account the standard params identify. Without a confirmed login nothing is
        // sent and no callback fires, and the local login state is left for the caller to clear.
        String theURL = getServer()+"/deleteUser?"+this.getStandardParams();

        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        //user's account is deleted
                        listener.deleteAccountComplete(true);
                    } else {
                        listener.deleteAccountComplete(false);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }});

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }




    // GAME INTERACTIONS START HERE

    public void acceptChallenge(String requestedGameID, final RestMonkeyListener listener) {
        // Accepts a pending game request through /ac with a banner during the wait. The listener
        // hears true or false, and a failure also reaches foundError; without a confirmed login
        // nothing happens.
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        MyDialogFragment myDF = this.gm.banner("right", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.accepting_challenge),true, false, 1.0f, 0.0f,1,null);
        // The endpoint name is the short form "/ac".
        String theURL = getServer()+"/ac?gameID="+requestedGameID+ this.getStandardParams();
        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        listener.acceptChallengeComplete(true);
                    } else {
                        listener.acceptChallengeComplete(false);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }

        };

    }

    /**
     * Declines a pending game request through /dc, with the same banner, result and failure
     * handling as acceptChallenge.
     */
    public void declineChallenge(String requestedGameID, final RestMonkeyListener listener) {

        if(this.isLocallyConfirmed() == false) {
            return;
        }

        MyDialogFragment myDF = this.gm.banner("right", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.declining_challenge),true, false, 1.0f, 0.0f,1,null);

        // The endpoint name is the short form "/dc".
        String theURL = getServer()+"/dc?gameID="+requestedGameID+ this.getStandardParams();
        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        listener.declineChallengeComplete(true);
                    } else {
                        listener.declineChallengeComplete(false);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }

                }});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };

    }

    /**
     * Copies ad settings from the reply into gm fields. Each setting changes only when its key is
     * present, so missing keys keep their current values. Numeric settings must arrive as JSON
     * strings holding integers, because each value is cast to String before parseInt. There is no
     * login check.
     */
    public void getAdParams() {
        String theURL = getServer()+"/getAdParams?"+this.getStandardParams();

        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        try {
                            //we've established a good connection to the server. Let's fetch these ad params if we can.
                            JSONObject profileParams = response.okJson;

                            // For example, a reply with "localInterstitialFreq":"4" sets
                            // gm.LocalAdFrequency to 4 and leaves the other fields unchanged.
                            if (profileParams.has("localInterstitialFreq")) {
                                Object intervention = profileParams.get("localInterstitialFreq");
                                gm.LocalAdFrequency = Integer.parseInt((String) intervention);
                            }

                            if (profileParams.has("onlineInterstitialFreq")) {
                                Object intervention = profileParams.get("onlineInterstitialFreq");
                                gm.OnlineAdFrequency = Integer.parseInt((String) intervention);
                            }

                            if (profileParams.has("rampFreqDays")) {
                                Object intervention = profileParams.get("rampFreqDays");
                                gm.rampFreqDays = Integer.parseInt((String) intervention);
                            }

                            if (profileParams.has("rampFreqMultiplier")) {
                                Object intervention = profileParams.get("rampFreqMultiplier");
                                gm.rampFreqMultiplier = Integer.parseInt((String) intervention);
                            }


                            if (profileParams.has("adService")) {
                                Object intervention = profileParams.get("adService");
                                gm.AdService = (String) intervention;
                            }


                            if (profileParams.has("expandOffers")) {
                                Object intervention = profileParams.get("expandOffers");
                                // Case is ignored, so "True" and "TRUE" enable offers and any
                                // other text disables them.
                                if (((String) intervention).equalsIgnoreCase("True")) {
                                    gm.ExpandOffers = true;

                                } else {
                                    gm.ExpandOffers = false;

                                }
                            }

                            if (profileParams.has("spinMasterInterstitialFreq")) {
                                Object intervention = profileParams.get("spinMasterInterstitialFreq");
                                gm.spinMasterInterstitialFreq = Integer.parseInt((String) intervention);
                            }

                        } catch (JSONException ex) {
                            throw new RuntimeException(ex);
                        }
                    } else {

                        handleErrorMessage(response.errorJson);
                    }
                }});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }



    }


    /**
     * Saves up to four game limits into prefs as ints, each under the key name the server uses.
     * Absent keys leave the stored limit unchanged, and values must be JSON strings holding
     * integers.
     */
    public void getActiveGameLimits() {
        String theURL = getServer()+"/getActiveGameLimits?"+this.getStandardParams();

        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        try {
                            //we've established a good connection to the server. Let's store these game limits.

                            JSONObject profileParams = response.okJson;

                            // Each key is committed with its own apply as soon as it is read.
                            if(profileParams.has("freeLocalGameLimit")) {
                                Object intervention = profileParams.get("freeLocalGameLimit");
                                gm.upwordsPrefsEditor.putInt("freeLocalGameLimit", Integer.parseInt((String) intervention));
                            gm.upwordsPrefsEditor.apply();
                            }

                            if(profileParams.has("freeOnlineGameLimit")) {
                                Object intervention = profileParams.get("freeOnlineGameLimit");
                                gm.upwordsPrefsEditor.putInt("freeOnlineGameLimit", Integer.parseInt((String) intervention));
                            gm.upwordsPrefsEditor.apply();
                            }

                            if(profileParams.has("onlineGameLimit")) {
                                Object intervention = profileParams.get("onlineGameLimit");
                                gm.upwordsPrefsEditor.putInt("onlineGameLimit", Integer.parseInt((String) intervention));
                            gm.upwordsPrefsEditor.apply();
                            }

                            if(profileParams.has("localGameLimit")) {
                                Object intervention = profileParams.get("localGameLimit");
                                gm.upwordsPrefsEditor.putInt("localGameLimit", Integer.parseInt((String) intervention));
                            gm.upwordsPrefsEditor.apply();
                            }

                        } catch (JSONException ex) {
                            throw new RuntimeException(ex);
                        }
                    } else {

                        handleErrorMessage(response.errorJson);
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }




    }


    /**
     * Fills gm.computerOpponents at once with six built-in opponents, so the list is usable before
     * and without a server reply, then asks the server for the current set. A successful reply
     * with at least one "user" entry replaces the built-ins; an empty or failed reply leaves them
     * in place.
     */
    public void getComputerOpponents() {

        gm.computerOpponents.clear(); // clear out computer opponenets so we don't double up if we are freshing

        // let's hardcode the computer opponent data into the user list. If the server succeeds, it will overwrite this list
        HashMap<String, String> compOp = new HashMap<String, String>();
        // Each built-in entry carries nick, rank, image URL, skillName and skillLevel as strings,
        // with skillLevel rising from 0.55 for the first to 1.0 for the last.
        compOp.put("nick", "Ash");
        compOp.put("rank", "1068");
        compOp.put("image", "https://www.gravatar.com/avatar/c3ba649a6f5c8d5ddba611f3e3ab7675?s=150&default=404");
        compOp.put("skillName", "Novice");
        compOp.put("skillLevel", "0.55");
        gm.computerOpponents.add(compOp);

        compOp = new HashMap<String, String>();
        compOp.put("nick", "Eve");
        compOp.put("rank", "1105");
        compOp.put("image", "https://www.gravatar.com/avatar/2098436d37d0a8bcecc1a499e5769408?s=150&default=404");
        compOp.put("skillName", "Novice");
        compOp.put("skillLevel", "0.75");
        gm.computerOpponents.add(compOp);

        compOp = new HashMap<String, String>();
        compOp.put("nick", "D.A.R.Y.L.");
        compOp.put("rank", "1205");
        compOp.put("image", "https://www.gravatar.com/avatar/4edcf5482180445a1f7340bb3ca5ed1b?s=150&default=404");
        compOp.put("skillName", "Skilled");
        compOp.put("skillLevel", "0.8");
        gm.computerOpponents.add(compOp);

        compOp = new HashMap<String, String>();
        compOp.put("nick", "Ava");
        compOp.put("rank", "1313");
        compOp.put("image", "https://www.gravatar.com/avatar/419d4865ec80b1296fc5c6cbd96f5abb?s=150&default=404");
        compOp.put("skillName", "Skilled");
        compOp.put("skillLevel", "0.83");
        gm.computerOpponents.add(compOp);

        compOp = new HashMap<String, String>();
        compOp.put("nick", "Elliot");
        compOp.put("rank", "1233");
        compOp.put("image", "https://www.gravatar.com/avatar/ef121b8d1ab35a24e8f4ac472d47a04e?s=150&default=404");
        compOp.put("skillName", "Expert");
        compOp.put("skillLevel", "0.87");
        gm.computerOpponents.add(compOp);

        compOp = new HashMap<String, String>();
        compOp.put("nick", "Hal");
        compOp.put("rank", "2180");
        compOp.put("image", "https://www.gravatar.com/avatar/6f19233e15c6447a804afb037af89647?s=150&default=404");
        compOp.put("skillName", "Word Lord");
        compOp.put("skillLevel", "1.0");
        gm.computerOpponents.add(compOp);


        String theURL = getServer()+"/getComputerOpponents?"+this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {

                        JSONObject profileParams = response.okJson;
                        JSONArray jsonArray = new JSONArray();

                        try {
                            // "user" may be an array or a single object, wrapped into an array as
                            // elsewhere.
                            if (profileParams.has("user")) {
                                Object intervention = profileParams.get("user");
                                if (intervention instanceof JSONArray) {
                                    jsonArray = (JSONArray) intervention;
                                } else {
                                    jsonArray.put(intervention);
                                }
                            }

                            // add only valid results to the opponents list
                            if (jsonArray.length() > 0) {

                                // Clearing happens only after the reply is known to hold entries,
                                // so a reply without opponents never empties the list.
                                gm.computerOpponents.clear(); //erase the old values and populate with the server values
                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    Map<String, String> g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);
                                    gm.computerOpponents.add((HashMap<String, String>) g);
                                }
                            }

                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        } catch (JsonMappingException e) {
                            throw new RuntimeException(e);
                        } catch (JsonParseException e) {
                            throw new RuntimeException(e);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                    } else {

                        handleErrorMessage(response.errorJson);
                    }

                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Reports device model, OS level, app version, paid status and languages. The current language
     * goes once as "language" and every entry of currentLanguages is repeated as "languages", for
     * example "&language=en&languages=en&languages=fr". On success gm.sentUserInfo is set; without
     * a confirmed login nothing is sent.
     */
    public void updateUserInfo() {
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        String device = URLEncoder.encode(Build.MODEL);
        String os = "" + Build.VERSION.SDK_INT;
        String language = LanguageManager.getSingleton().currentLanguage();
        List<String> languages = LanguageManager.getSingleton().currentLanguages();
        // The standard params appended later carry a language value too, from getAPIParam.
        String languageVars = "&language=" + language;
        for(String lang : languages) {
            languageVars += "&languages=" + lang;
        }

        String versionName;
        try {
            // versionName comes from the installed package, and "0.0" is sent when the package
            // lookup fails.
            versionName = gm.activity.getPackageManager().getPackageInfo(gm.activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "0.0";
        }

        // paid is "1" when gm.rc reports the full upgrade and "0" otherwise.
        String paid = gm.rc.hasFullUpgrade() ? "1" : "0";
        String theURL = getServer()+"/updateUserInfo?device="+device+"&os="+os+"&gameVersion="+versionName+"&paid="+paid+languageVars+this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        gm.sentUserInfo = true;
                    } else {
                        handleErrorMessage(response.errorJson);
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Sends the same device report as updateUserInfo, but splits the paid status into fullUpgrade
     * for the lifetime upgrade and subscription, each 1 or 0, and carries the anonymous GUID when
     * one is stored.
     */
    public void updateUserInfo2() {
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        String device = URLEncoder.encode(Build.MODEL);
        String os = "" + Build.VERSION.SDK_INT;
        String language = LanguageManager.getSingleton().currentLanguage();
        List<String> languages = LanguageManager.getSingleton().currentLanguages();
        String languageVars = "&language=" + language;
        for(String lang : languages) {
            languageVars += "&languages=" + lang;
        }

        String versionName;
        try {
            versionName = gm.activity.getPackageManager().getPackageInfo(gm.activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "0.0";
        }

        // Both purchase states are sent, so a user holding both reports 1 for each.
        int hasLifetimeUpgrade = gm.rc.hasLifetimeUpgrade() ? 1 : 0;
        int hasSubscriptionUpgrade = gm.rc.hasSubscriptionUpgrade() ? 1 : 0;

        // send the anonymous guid along if we already have one
        String anonGUID = gm.upwordsPrefs.getString("upwordsAnonGUID", "");
        // With no stored GUID the ternary yields the stored empty value itself, so nothing is
        // appended.
        String anonParam = !anonGUID.equalsIgnoreCase("") ? "&anonGUID=" + anonGUID : anonGUID;

        String theURL = getServer()+"/updateUserInfo2?device="+device+"&os="+os+"&gameVersion="+versionName+"&fullUpgrade="+hasLifetimeUpgrade+"&subscription="+hasSubscriptionUpgrade+languageVars+this.getStandardParams()+anonParam;

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        gm.sentUserInfo = true;
                        try {
                            String guid = response.okJson.getString("guid");
                            // A GUID in the reply goes to upwordsAnonGUID so later reports and
                            // purchase events can send it back; a reply without "guid" is ignored.
                            gm.upwordsPrefsEditor.putString("upwordsAnonGUID", guid);
                        } catch (JSONException e) {
                        }
                    } else {
                        handleErrorMessage(response.errorJson);
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Records a purchase funnel event, with eventName becoming a query parameter set to 1. There
     * is no login check.
     */
    public void addPurchaseEvent(String eventName) {
        String anonGUID = gm.upwordsPrefs.getString("upwordsAnonGUID", "");
        String anonParam = !anonGUID.equalsIgnoreCase("") ? "&anonGUID=" + anonGUID : anonGUID;
        // For eventName "trialStarted" the URL reads "/addPurchaseEvent4?trialStarted=1" followed
        // by the standard params and the anonymous GUID when one is stored.
        String theURL = getServer()+"/addPurchaseEvent4?"+eventName+"=1"+this.getStandardParams()+anonParam;

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        try {
                            String guid = response.okJson.getString("guid");
                            gm.upwordsPrefsEditor.putString("upwordsAnonGUID", guid);
                        } catch (JSONException e) {
                        }
                    } else {
                        handleErrorMessage(response.errorJson);
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    // register this device's push token with the server
    public void updateDeviceID(boolean force) {
        // Skipped without a confirmed login, and skipped after a successful registration unless
        // force is true.
        if(this.isLocallyConfirmed() == false || (deviceIDSent && !force)) {
            return;
        }

        // The Firebase token arrives asynchronously; a failed fetch is only logged, and nothing is
        // sent.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("GCM Demo", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                String device = URLEncoder.encode(Build.MODEL);
                String os = "" + Build.VERSION.SDK_INT;
                String token = task.getResult();
                String paid = gm.rc.hasFullUpgrade() ? "1" : "0";

                String versionName;
                try {
                    versionName = gm.activity.getPackageManager().getPackageInfo(gm.activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    versionName = "0.0";
                }

                String badActorTpsString = gm.getBadActorTpsString();
                // The URL is built inside the token callback, so it uses the server and
                // credentials current when the token arrives. The token goes as afbd, and gm's
                // bad-actor string is spliced in as it is.
                String theURL = getServer()+"/did?afbd="+token+"&device="+device+"&os="+os+"&appVer="+versionName+"&paid="+paid+badActorTpsString+getStandardParams();

                try {
                    NetworkConnector3 nc = new NetworkConnector3();
                    nc.run(theURL, new RestMonkeyListener() {
                        @Override
                        public void okHTTPComplete(networkResponse response) {
                            Boolean success = response.result;;
                            if(success) {
                                // Only a successful reply marks the device as registered, so a
                                // failure lets the next call try again.
                                deviceIDSent = true;
                            } else {
                                handleErrorMessage(response.errorJson);
                            }
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }


    /**
     * Asks the server to drop the Apple token and ignores the reply. logout calls this before
     * clearing the confirmation flags, because the method returns early without a confirmed login.
     */
    public void removeAppleToken(String token) {
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        String theURL = getServer()+"/removeAppleToken?token="+token+this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Deregisters this device's push token for the current account, returning at once without a
     * confirmed login. A failed token fetch is only logged and the listener is not called.
     */
    public void removeDeviceID(final RestMonkeyListener listener) {
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        // captured now, before a logout clears the credentials
        String standardParams = this.getStandardParams();

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("GCM Demo", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // The URL uses the credentials captured before the token arrived, together with
                // the server current at this moment.
                String token = task.getResult();
                String theURL = getServer()+"/rdid?d="+token+standardParams;
                // The listener hears true as soon as the token is known, before /rdid is even
                // sent, and the server's reply is ignored.
                listener.removeDeviceIDComplete(true);

                try {
                    NetworkConnector3 nc = new NetworkConnector3();
                    nc.run(theURL, new RestMonkeyListener() {
                        @Override
                        public void okHTTPComplete(networkResponse response) {
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }


    /**
     * Loads the move history of gameID from "h" as a list of maps, with a banner during the wait.
     * Without a confirmed login the listener gets an empty list at once. Parse errors are rethrown
     * from the callback as RuntimeException.
     */
    public void getHistory(String gameID, final RestMonkeyListener listener) {

        MyDialogFragment myDF = this.gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.getting_game_history),true, false, 0.0f, 0.0f,1,null);
        ArrayList<HashMap<String, String>> returnMe = new ArrayList<HashMap<String, String>>();

        String theURL = getServer()+"/getGameHistory?gameID="+gameID+this.getStandardParams();

        if(this.isLocallyConfirmed() == false) {
            listener.getHistoryComplete(returnMe);
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            JSONArray jsonArray = new JSONArray();
                            // "h" may be one entry or an array; without "h" the listener gets an
                            // empty list.
                            if (okJSON.has("h")) {
                                Object intervention = okJSON.get("h");
                                if (intervention instanceof JSONArray) {
                                    jsonArray = (JSONArray) intervention;
                                } else {
                                    jsonArray.put(intervention);
                                }
                            }

                            for (int i = 0; i < jsonArray.length(); ++i) {
                                HashMap<String, String> g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);
                                returnMe.add(g);
                            }

                            listener.getHistoryComplete(returnMe);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getHistoryComplete(returnMe);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    /**
     * Loads a challenge's winners ("w"), losers ("l") and players still playing ("p") into three
     * lists, plus nine summary fields into a map. A signed-out user or a server failure gets the
     * three empty lists and an empty map.
     */
    public void getChallengeResults(String gameID, final RestMonkeyListener listener) {

        MyDialogFragment myDF = this.gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.getting_challenge_results),true, false, 0.0f, 0.0f,1,null);
        ArrayList<HashMap<String, String>> returnWinners = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, String>> returnLoosers = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, String>> returnPlaying = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> returnParams = new HashMap<String, String>();

        String theURL = getServer()+"/getChallengeResults?gameID="+gameID+this.getStandardParams();

        if(this.isLocallyConfirmed() == false) {
            listener.getChallengeResultsComplete(returnWinners, returnLoosers, returnPlaying, returnParams);
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            JSONArray winnersArray = new JSONArray();
                            JSONArray losersArray = new JSONArray();
                            JSONArray playingArray = new JSONArray();

                            // Each of the three groups is optional and is normalised from single
                            // object to array independently.
                            if (okJSON.has("w")) {
                                Object intervention = okJSON.get("w");
                                if (intervention instanceof JSONArray) {
                                    winnersArray = (JSONArray) intervention;
                                } else {
                                    winnersArray.put(intervention);
                                }
                                for (int i = 0; i < winnersArray.length(); ++i) {
                                    HashMap<String, String> g = objectMapper.readValue(winnersArray.get(i).toString(), HashMap.class);
                                    returnWinners.add(g);
                                }
                            }

                            if (okJSON.has("l")) {
                                Object intervention = okJSON.get("l");
                                if (intervention instanceof JSONArray) {
                                    losersArray = (JSONArray) intervention;
                                } else {
                                    losersArray.put(intervention);
                                }
                                for (int i = 0; i < losersArray.length(); ++i) {
                                    HashMap<String, String> g = objectMapper.readValue(losersArray.get(i).toString(), HashMap.class);
                                    returnLoosers.add(g);
                                }
                            }

                            if (okJSON.has("p")) {
                                Object intervention = okJSON.get("p");
                                if (intervention instanceof JSONArray) {
                                    playingArray = (JSONArray) intervention;
                                } else {
                                    playingArray.put(intervention);
                                }
                                for (int i = 0; i < playingArray.length(); ++i) {
                                    HashMap<String, String> g = objectMapper.readValue(playingArray.get(i).toString(), HashMap.class);
                                    returnPlaying.add(g);
                                }
                            }

                            // All nine keys must be present: get throws JSONException for a
                            // missing one, and the callback rethrows it. Each value is stored
                            // through toString, so numbers and booleans arrive as text.
                            returnParams.put("expired", okJSON.get("expired").toString());
                            returnParams.put("reward", okJSON.get("reward").toString());
                            returnParams.put("rewardsDistributed", okJSON.get("rewardsDistributed").toString());
                            returnParams.put("opponentName", okJSON.get("opponentName").toString());
                            returnParams.put("opponentSkill", okJSON.get("opponentSkill").toString());
                            returnParams.put("expiration", okJSON.get("expiration").toString());
                            returnParams.put("endDate", okJSON.get("endDate").toString());
                            returnParams.put("profilePic", okJSON.get("profilePic").toString());
                            returnParams.put("winnersCircle", okJSON.get("winnersCircle").toString());

                            listener.getChallengeResultsComplete(returnWinners, returnLoosers, returnPlaying, returnParams);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getChallengeResultsComplete(returnWinners, returnLoosers, returnPlaying, returnParams);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    /**
     * Sends fav=1 to mark opponent as a favourite and fav=0 to unmark; there is no callback, and a
     * failure only runs handleErrorMessage.
     */
    public void setFavoriteOpponent(String opponent, boolean favorite) {
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        String theURL = getServer()+"/setFavoriteOpponent?opponent="+opponent+"&fav="+(favorite ? "1" : "0")+this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    if(!response.result) {
                        handleErrorMessage(response.errorJson);
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Hides opponent on the server with no callback; a failure only runs handleErrorMessage.
     */
    public void hideOpponent(String opponent) {
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        String theURL = getServer()+"/hideOpponent?opponent="+opponent+this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(!success) {
                        handleErrorMessage(response.errorJson);
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Reverses hideOpponent, with the same silent failure handling.
     */
    public void unhideOpponent(String opponent) {
        if(this.isLocallyConfirmed() == false) {
            return;
        }

        String theURL = getServer()+"/unhideOpponent?opponent="+opponent+this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(!success) {
                        handleErrorMessage(response.errorJson);
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Makes the next getOpponents call go to the server whatever resetCache is.
     */
    public void invalidateOpponentsCache() {
        cachedOpponents = null;
        cachedOpponentsTimestampMs = 0;
    }


    // a resetCache value of 0 allows the cached list to be returned while it is fresh
    public void getOpponents(Integer resetCache, final RestMonkeyListener listener) {
        // The cached copy is used only when resetCache is exactly 0, a list is cached and it is
        // less than five minutes old. For a list fetched at time t, a call with 0 at t + 4 min is
        // served from the cache, one at t + 6 min goes to the server, and a call with 1 always
        // goes to the server. A null resetCache skips the cache.
        boolean useCache = resetCache != null && resetCache.intValue() == 0;
        long now = System.currentTimeMillis();
        // There is no login check, so a signed-out call with a fresh cache still receives the
        // cached list.
        if(useCache && cachedOpponents != null && now - cachedOpponentsTimestampMs < OPPONENTS_CACHE_TTL_MS) {
            // A new list is handed out each time, so the listener cannot change the cached one.
            listener.getOpponentsComplete(new ArrayList<>(cachedOpponents));
            return;
        }

        ArrayList<HashMap<String, String>> returnMe = new ArrayList<HashMap<String, String>>();
        // resetCache is appended as it is, so a null value appears as "resetCache=null".
        String theURL = getServer()+"/getOpponentsForRank?resetCache="+resetCache+this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            JSONArray jsonArray = new JSONArray();
                            if (okJSON.has("user")) {
                                Object intervention = okJSON.get("user");
                                if (intervention instanceof JSONArray) {
                                    jsonArray = (JSONArray) intervention;
                                } else {
                                    jsonArray.put(intervention);
                                }
                            }

                            for (int i = 0; i < jsonArray.length(); ++i) {
                                HashMap<String, String> g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);
                                returnMe.add(g);
                            }

                            // The cache keeps its own copy, so changes to the list the listener
                            // receives do not reach it.
                            RestMonkey.this.cachedOpponents = new ArrayList<>(returnMe);
                            RestMonkey.this.cachedOpponentsTimestampMs = System.currentTimeMillis();
                            listener.getOpponentsComplete(returnMe);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        // A failed reply delivers an empty list and leaves the old cache
                        // untouched.
                        listener.getOpponentsComplete(returnMe);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Loads previous opponents from "o", with a banner during the wait; a signed-out user gets an
     * empty list at once.
     */
    public void getPreviousOpponents(final RestMonkeyListener listener) {

        MyDialogFragment myDF = this.gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.getting_previous_opponents),true, false, 0.0f, 0.0f,1,null);
        ArrayList<HashMap<String, String>> returnMe = new ArrayList<HashMap<String, String>>();

        // The query asks for sort=recent before the standard params.
        String theURL = getServer()+"/getPrevOpponents?sort=recent&"+this.getStandardParams();

        if(this.isLocallyConfirmed() == false) {
            listener.getPreviousOpponentsComplete(returnMe);
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            JSONArray jsonArray = new JSONArray();
                            if (okJSON.has("o")) {
                                Object intervention = okJSON.get("o");
                                if (intervention instanceof JSONArray) {
                                    jsonArray = (JSONArray) intervention;
                                } else {
                                    jsonArray.put(intervention);
                                }
                            }

                            for (int i = 0; i < jsonArray.length(); ++i) {
                                HashMap<String, String> g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);
                                returnMe.add(g);
                            }

                            listener.getPreviousOpponentsComplete(returnMe);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getPreviousOpponentsComplete(returnMe);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    /**
     * Loads the named leaderboard rows from "o" and the user's own score from "score". The score
     * defaults to "0" when absent, when signed out and on failure.
     */
    public void getLeaderBoard(String board, final RestMonkeyListener listener) {

        MyDialogFragment myDF = this.gm.banner("global", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.gathering_leaderboard),true, false, 0.0f, 0.0f,1,null);

        String theURL = getServer()+"/getLeaderBoard?board="+board+this.getStandardParams();
        ArrayList<HashMap<String, String>> returnMe = new ArrayList<HashMap<String, String>>();

        if(this.isLocallyConfirmed() == false) {
            listener.getLeaderBoardComplete(returnMe, "0");
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    String score = "0";
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            JSONArray jsonArray = new JSONArray();
                            if (okJSON.has("score")) {
                                // "score" must be a JSON string, because the value is cast to
                                // String.
                                score = (String) okJSON.get("score");
                            }
                            if (okJSON.has("o")) {
                                Object intervention = okJSON.get("o");
                                if (intervention instanceof JSONArray) {
                                    jsonArray = (JSONArray) intervention;
                                } else {
                                    jsonArray.put(intervention);
                                }
                            }

                            for (int i = 0; i < jsonArray.length(); ++i) {
                                HashMap<String, String> g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);
                                returnMe.add(g);
                            }

                            listener.getLeaderBoardComplete(returnMe, score);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getLeaderBoardComplete(returnMe, "0");
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    /**
     * Loads the challenge leaderboard from "o" with a banner during the wait; a signed-out user or
     * a server failure gets an empty list.
     */
    public void getChallengesLeaderBoard(final RestMonkeyListener listener) {

        MyDialogFragment myDF = this.gm.banner("global", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.gathering_leaderboard),true, false, 0.0f, 0.0f,1,null);

        String theURL = getServer()+"/getChallengeLeaderBoard?"+this.getStandardParams();
        ArrayList<HashMap<String, String>> returnMe = new ArrayList<HashMap<String, String>>();

        if(this.isLocallyConfirmed() == false) {
            listener.getChallengesLeaderBoardComplete(returnMe);
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            JSONArray jsonArray = new JSONArray();
                            if (okJSON.has("o")) {
                                Object intervention = okJSON.get("o");
                                if (intervention instanceof JSONArray) {
                                    jsonArray = (JSONArray) intervention;
                                } else {
                                    jsonArray.put(intervention);
                                }
                            }

                            for (int i = 0; i < jsonArray.length(); ++i) {
                                HashMap<String, String> g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);
                                returnMe.add(g);
                            }

                            listener.getChallengesLeaderBoardComplete(returnMe);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getChallengesLeaderBoardComplete(returnMe);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    /**
     * Returns the whole /getUser reply as one map, or null when signed out or on a server failure.
     */
    public void getUserInfo(final RestMonkeyListener listener) {

        MyDialogFragment myDF = this.gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.gathering_profile),true, false, 0.0f, 0.0f,1,null);

        String theURL = getServer()+"/getUser?"+this.getStandardParams();

        if(this.isLocallyConfirmed() == false) {
            listener.getUserInfoComplete((HashMap) null);
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            // Every reply field becomes a map entry, so callers read whatever keys
                            // the server includes.
                            HashMap userInfo = objectMapper.readValue(okJSON.toString(), HashMap.class);
                            listener.getUserInfoComplete(userInfo);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getUserInfoComplete((HashMap) null);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    /**
     * Returns the whole /getUserLanguages reply as a map, or null when signed out or on a server
     * failure.
     */
    public void getUserLanguages(final RestMonkeyListener listener) {

        String theURL = getServer()+"/getUserLanguages?"+this.getStandardParams();

        if(this.isLocallyConfirmed() == false) {
            listener.getUserLanguagesComplete((HashMap) null);
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            HashMap userLanguages = objectMapper.readValue(okJSON.toString(), HashMap.class);
                            listener.getUserLanguagesComplete(userLanguages);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getUserLanguagesComplete((HashMap) null);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the whole streak reply as a map, or null when signed out or on a server failure.
     */
    public void checkStreakStatus(boolean showUI, final RestMonkeyListener listener) {

        String showUIParam = showUI ? "1" : "0";
        // showUI is sent as 1 or 0 to /checkStreakStatus_v2.
        String theURL = getServer()+"/checkStreakStatus_v2?showUI="+showUIParam+this.getStandardParams();

        if(this.isLocallyConfirmed() == false) {
            listener.checkStreakStatusComplete((HashMap) null);
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            HashMap streakStatus = objectMapper.readValue(okJSON.toString(), HashMap.class);
                            listener.checkStreakStatusComplete(streakStatus);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.checkStreakStatusComplete((HashMap) null);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Fire-and-forget claim: no callback, and the reply is ignored. Nothing is sent without a
     * confirmed login.
     */
    public void claimStreakRewards() {

        String theURL = getServer()+"/claimStreakRewards?"+this.getStandardParams();

        if(this.isLocallyConfirmed() == false) {
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Loads ad items from "dynamicAdItem" without a login check; a server failure returns an empty
     * list and calls foundError.
     */
    public void getDynamicAdItems(final RestMonkeyListener listener) {

        ArrayList<HashMap<String, String>> returnMe = new ArrayList<HashMap<String, String>>();
        String theURL = getServer()+"/getDynamicAdItems?"+this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            JSONArray jsonArray = new JSONArray();
                            // A single ad object is wrapped into an array like the other lists.
                            if (okJSON.has("dynamicAdItem")) {
                                Object intervention = okJSON.get("dynamicAdItem");
                                if (intervention instanceof JSONArray) {
                                    jsonArray = (JSONArray) intervention;
                                } else {
                                    jsonArray.put(intervention);
                                }
                            }

                            for (int i = 0; i < jsonArray.length(); ++i) {
                                HashMap<String, String> g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);
                                returnMe.add(g);
                            }

                            listener.getDynamicAdItemsComplete(returnMe);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getDynamicAdItemsComplete(returnMe);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Single-request stats lookup for name from /stats, with a banner during the wait. The
     * listener gets the rows in "o" plus rank, image, nick, highestScore and highestMove; a
     * signed-out user or a server failure gets an empty list and empty strings.
     */
    public void getUserStats_old(String name, final RestMonkeyListener listener) {

        MyDialogFragment myDF = this.gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.gathering_stats),true, false, 0.0f, 0.0f,1,null);

        String theURL = getServer()+"/stats?name="+name+this.getStandardParams();
        ArrayList<HashMap<String, String>> returnMe = new ArrayList<HashMap<String, String>>();

        if(this.isLocallyConfirmed() == false) {
            listener.getStatsComplete(returnMe, "", "", "", "", "");
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            JSONArray jsonArray = new JSONArray();
                            if (okJSON.has("o")) {
                                Object intervention = okJSON.get("o");
                                if (intervention instanceof JSONArray) {
                                    jsonArray = (JSONArray) intervention;
                                } else {
                                    jsonArray.put(intervention);
                                }
                            }

                            for (int i = 0; i < jsonArray.length(); ++i) {
                                HashMap<String, String> g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);
                                returnMe.add(g);
                            }

                            // All five summary keys must be present, since get throws for a
                            // missing one and the callback rethrows it.
                            listener.getStatsComplete(returnMe, okJSON.get("rank").toString(), okJSON.get("image").toString(), okJSON.get("nick").toString(), okJSON.get("highestScore").toString(), okJSON.get("highestMove").toString());
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getStatsComplete(returnMe, "", "", "", "", "");
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    // paged stats: the server hands back a cursor until the stats are ready
    public void getUserStats(String name, String cursor, final RestMonkeyListener listener) {

        // Polls /stats_paged until the stats are ready: while the reply holds a "cursor", the
        // method calls itself with that cursor and a new banner, and the listener is called once,
        // with the final result. For example, a first call with cursor null gets back cursor "c1",
        // the second call sends "&cursor=c1" and receives "o" with the stats.
        ArrayList<HashMap<String, String>> returnMe = new ArrayList<HashMap<String, String>>();

        if(this.isLocallyConfirmed() == false) {
            listener.getStatsComplete(returnMe, "", "", "", "", "");
            return;
        }

        // A null cursor marks the first round and adds no cursor parameter.
        String cursorParam = cursor != null ? "&cursor=" + cursor : "";
        // Rounds after the first show a longer waiting message; both texts are fixed English.
        String message = cursor != null ? "Gathering Stats\n\nThis is taking some time.. Hold tight!" : "Gathering Stats...";

        MyDialogFragment myDF = this.gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.info),message,true, false, 0.0f, 0.0f,1,null);

        String theURL = getServer()+"/stats_paged?name="+name+cursorParam+this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        if(okJSON != null) {
                            try {
                                if (okJSON.has("cursor")) {
                                    // not ready yet, ask again with the new cursor
                                    Object intervention = okJSON.get("cursor");
                                    // The same name and listener are reused, so each round builds
                                    // its URL afresh from the current credentials and server.
                                    RestMonkey.this.getUserStats(name, intervention.toString(), listener);
                                    return;
                                }

                                JSONArray jsonArray = new JSONArray();
                                if (okJSON.has("o")) {
                                    Object intervention = okJSON.get("o");
                                    if (intervention instanceof JSONArray) {
                                        jsonArray = (JSONArray) intervention;
                                    } else {
                                        jsonArray.put(intervention);
                                    }
                                }

                                for (int i = 0; i < jsonArray.length(); ++i) {
                                    HashMap<String, String> g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);
                                    returnMe.add(g);
                                }

                                listener.getStatsComplete(returnMe, okJSON.get("rank").toString(), okJSON.get("image").toString(), okJSON.get("nick").toString(), okJSON.get("highestScore").toString(), okJSON.get("highestMove").toString());
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    } else {
                        listener.getStatsComplete(returnMe, "", "", "", "", "");
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    /**
     * Loads the chat for gameID from "c", which is either an array of messages or one message
     * object, each becoming a map. A banner covers the wait, and a signed-out user gets an empty
     * list at once.
     */
    public void getChat(String gameID, final RestMonkeyListener listener) {

        MyDialogFragment myDF = this.gm.banner("right", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.getting_chat),true, false, 1.0f, 0.0f,1,null);
        ArrayList<HashMap<String, String>> returnMe = new ArrayList<HashMap<String, String>>();

        String theURL = getServer()+"/getChat?gameID="+gameID+this.getStandardParams();

        if(this.isLocallyConfirmed() == false) {
            listener.getChatComplete(returnMe);
            return;
        }

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            // Without "c" the listener gets an empty list.
                            if (okJSON.has("c")) {
                                Object intervention = okJSON.get("c");
                                if (intervention instanceof JSONArray) {
                                    JSONArray jsonArray = (JSONArray) intervention;
                                    for (int i = 0; i < jsonArray.length(); ++i) {
                                        HashMap<String, String> g = objectMapper.readValue(jsonArray.get(i).toString(), HashMap.class);
                                        returnMe.add(g);
                                    }
                                } else {
                                    // A lone message must be a JSON object; any other type makes
                                    // the cast throw.
                                    JSONObject chatItem = (JSONObject) intervention;
                                    HashMap<String, String> g = objectMapper.readValue(chatItem.toString(), HashMap.class);
                                    returnMe.add(g);
                                }
                            }

                            listener.getChatComplete(returnMe);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getChatComplete(returnMe);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };
    }


    /**
     * True only when the reply's "chat" field equals "True" in any case; a missing field, a parse
     * error, no login or a server failure all give false.
     */
    public void getChatWaiting(String gameID, final RestMonkeyListener listener) {
        if(this.isLocallyConfirmed() == false) {
            listener.getChatWaitingComplete(false);
            return;
        }

        String theURL = getServer()+"/getChatWaiting?gameID="+gameID+this.getStandardParams();

        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        JSONObject okJSON = response.okJson;
                        try {
                            // A missing "chat" key is an ordinary false, not an error.
                            if (!okJSON.has("chat")) {
                                listener.getChatWaitingComplete(false);
                                return;
                            }
                            if (okJSON.get("chat").toString().equalsIgnoreCase("True")) {
                                listener.getChatWaitingComplete(true);
                            } else {
                                listener.getChatWaitingComplete(false);
                            }
                        } catch (JSONException e) {
                            listener.getChatWaitingComplete(false);
                        }
                    } else {
                        listener.getChatWaitingComplete(false);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Posts a chat message for gameID with a banner during the wait; success and failure go to
     * sendChatComplete, and failure also to foundError. Without a confirmed login the listener
     * hears false at once.
     */
    public void sendChat(String gameID, String chat, final RestMonkeyListener listener) {


        if(this.isLocallyConfirmed() == false) {
            listener.sendChatComplete(false);
            return;
        }

        MyDialogFragment myDF = this.gm.banner("right", LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.sending_chat),true, false, 1.0f, 0.0f,1,null);
        ArrayList<HashMap<String, String>> returnMe = new ArrayList<HashMap<String, String>>();

        String theURL = null;
        try {
            // The text is URL-encoded as UTF-8 so spaces and symbols survive the query string.
            theURL = this.getServer() + "/setChat?gameID=" + gameID + "&chat="+ URLEncoder.encode(chat, "UTF-8") +this.getStandardParams();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {

            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    myDF.hide();
                    Boolean success = response.result;;
                    if(success) {
                        listener.sendChatComplete(true);
                    } else {
                        listener.sendChatComplete(false);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }

                }});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        myDF.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.cancel), "");
        myDF.myListener = new MyDialogListener()
        {
            @Override
            public void ok(String text) {
            }
            @Override
            public void cancel(String text) {

            }

            @Override
            public void onDialogHidden() {

            }
        };

    }





    /**
     * Reports the opponent in gameID; fire-and-forget, with no callback and the reply ignored.
     * Nothing is sent without a confirmed login.
     */
    public void reportPlayerForGame(String gameID) {



        if(this.isLocallyConfirmed() == false) {
            return;
        }

        String theURL = getServer()+"/reportPlayer?gameID="+gameID+this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }




    /**
     * Saves a note for gameID; the text arrives in the parameter named chat and is sent as "note".
     * Without a confirmed login the listener hears false at once.
     */
    public void setNote(String gameID, String chat, final RestMonkeyListener listener) {


        if(this.isLocallyConfirmed() == false) {
            listener.setNoteComplete(false);
            return;
        }

        String theURL = null;
        try {
            // The note is URL-encoded as UTF-8 like chat messages.
            theURL = this.getServer() + "/setGameNote?gameID=" + gameID + "&note="+ URLEncoder.encode(chat, "UTF-8") +this.getStandardParams();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        listener.setNoteComplete(true);
                    } else {
                        listener.setNoteComplete(false);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }

                }});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Returns the saved note for gameID; a signed-out user or a server failure gets (false, "").
     */
    public void getNote(String gameID, final RestMonkeyListener listener) {
        if(this.isLocallyConfirmed() == false) {
            listener.getNoteComplete(false, "");
            return;
        }

        String theURL = getServer()+"/getGameNote?gameID="+gameID+this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        try {
                            // The note goes through toString, so a non-string value still reaches
                            // the listener as text; a missing "note" key throws from the callback.
                            listener.getNoteComplete(true, response.okJson.get("note").toString());
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        listener.getNoteComplete(false, "");
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }




    /**
     * Adds oppNick to the ignored players. Success and failure share ignoredPlayerComplete with
     * removeIgnoredPlayer, so the callback does not say which action finished.
     */
    public void addIgnoredPlayer(String oppNick, final RestMonkeyListener listener) {
        if(this.isLocallyConfirmed() == false) {
            listener.ignoredPlayerComplete(false);
            return;
        }

        String theURL = getServer()+"/addIgnoredPlayer?nick="+oppNick+this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        listener.ignoredPlayerComplete(true);
                    } else {
                        listener.ignoredPlayerComplete(false);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Removes oppNick from the ignored players, reporting through the same ignoredPlayerComplete
     * callback as addIgnoredPlayer.
     */
    public void removeIgnoredPlayer(String oppNick, final RestMonkeyListener listener) {
        if(this.isLocallyConfirmed() == false) {
            listener.ignoredPlayerComplete(false);
            return;
        }

        String theURL = getServer()+"/removeIgnoredPlayer?nick="+oppNick+this.getStandardParams();
        try {
            NetworkConnector3 nc = new NetworkConnector3();
            nc.run(theURL, new RestMonkeyListener() {
                @Override
                public void okHTTPComplete(networkResponse response) {
                    Boolean success = response.result;;
                    if(success) {
                        listener.ignoredPlayerComplete(true);
                    } else {
                        listener.ignoredPlayerComplete(false);
                        listener.foundError(handleErrorMessage(response.errorJson));
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }



    }



    /**
     * Extracts the server's error code from "m" and returns "" for a null object. Any case of
     * "badpass" or "badkey" logs the user out before returning, so every request that passes its
     * errorJson here can end the session. The returned code is what getFriendlyErrorMessage turns
     * into display text.
     */
    public String handleErrorMessage(JSONObject o) {

        String foundMessage = "";

        //let's handle a bad response from the server
        if(o != null) {//might be null

            try {
                // "m" holds the short error code, such as "nogame" or "badpass".
                foundMessage = o.getString("m");

            } catch (JSONException ex) {
                // Without "m" the whole JSON text is used as the message, so callers still get
                // something to show or log.
                foundMessage = o.toString();

            }
            if(foundMessage == null) {
                foundMessage = "";
            }
            //log out if the message is bad password
            if(foundMessage.equalsIgnoreCase("badpass")) {
                // logout runs from whichever thread delivered the reply, including OkHttp worker
                // threads for the direct-client calls.
                logout();
            }

            //log out if the message is bad user
            if(foundMessage.equalsIgnoreCase("badkey")) {
                logout();
            }
        }

        return foundMessage;
    }

    // translate errors from the server to friendly error messages
    // this is helpfully only done in one place. Client side
    public Map<String, String> getFriendlyErrorMessage(String errorValue) {
        // TRANSLATE ERROR MESSAGES

        String cleanMessage = errorValue;

        // Maps a server error code to display text and a banner time in seconds, returned as
        // strings under "message" and "delay". Null or empty input becomes "Unknown Error" with
        // delay 5, and an unknown code passes through unchanged with delay 5. Checks ignore case
        // and each tests the possibly replaced message, but no replacement text equals another
        // code, so at most one mapping applies. For example, "HASHERROR" gives the reload text
        // with delay 8.
        if((cleanMessage == null) || (cleanMessage.isEmpty())) { cleanMessage = "Unknown Error";}

        // 5 seconds unless a mapping below sets its own time.
        Integer delaySeconds = 5;
        // Connection problems stay on screen twice as long as the default, 10 seconds.
        if(cleanMessage.equalsIgnoreCase("badconnection")) { cleanMessage = "There was a problem communicating with the game server. Please check your internet connection";delaySeconds = 10;}
        if(cleanMessage.equalsIgnoreCase("challengedExpired")) { cleanMessage = "This challenge has completed. A new challenge will start soon.";}
        if(cleanMessage.equalsIgnoreCase("admissionClosed")) { cleanMessage = "Admission to this challenge is closed. A new challenge will start soon.";}
        if(cleanMessage.equalsIgnoreCase("errorCreatingChallenge")) { cleanMessage = "There was an error joining this challenge\n\nTry again, if this error persists mail support.";}

        // Credential errors use delay 0, unlike every other mapping; handleErrorMessage has
        // already logged the user out for these codes.
        if(cleanMessage.equalsIgnoreCase("badpass")) { cleanMessage = "Your password isn't correct\n\nTry re-logging in"; delaySeconds = 0;}
        if(cleanMessage.equalsIgnoreCase("badkey")) { cleanMessage = "There was an error accessing your online account. Try re-logging in"; delaySeconds = 0;}
        if(cleanMessage.equalsIgnoreCase("nouser")) { cleanMessage = "Can't find that user account";}
        if(cleanMessage.equalsIgnoreCase("nonick")) { cleanMessage = "Can't find user with that nickname on the game server";}
        if(cleanMessage.equalsIgnoreCase("nickInUse")) { cleanMessage = "That nickname is taken!";}
        if(cleanMessage.equalsIgnoreCase("nickexists")) { cleanMessage = "That nickname isn't available";}
        if(cleanMessage.equalsIgnoreCase("exists")) { cleanMessage = "This user already exists!";}

        if(cleanMessage.equalsIgnoreCase("samePass")) { cleanMessage = "New Password is the same as the old password. Your password is unchanged";delaySeconds = 6;}
        if(cleanMessage.equalsIgnoreCase("address")) { cleanMessage = "Invalid Email Address";}
        if(cleanMessage.equalsIgnoreCase("nick")) { cleanMessage = "You must provide a nickname";}
        if(cleanMessage.equalsIgnoreCase("password")) { cleanMessage = "Your password is bad or missing";}
        if(cleanMessage.equalsIgnoreCase("fail")) { cleanMessage = "The server failed to make your user account. Please try again."; delaySeconds = 6;}
        if(cleanMessage.equalsIgnoreCase("nogame")) { cleanMessage = "This game was not found on the server"; delaySeconds = 6; }
        if(cleanMessage.equalsIgnoreCase("notAccepted")) { cleanMessage = "This game has not been accepted by your opponent";}
        if(cleanMessage.equalsIgnoreCase("notYourTurn")) { cleanMessage = "It's not your turn"; }
        // A hash mismatch from updateGame gets the longest time, 8 seconds, because its text asks
        // the user to replay the move.
        if(cleanMessage.equalsIgnoreCase("hashError")) { cleanMessage = "Your game move was unreadable by the server. The game will be reloaded and you'll have to play your move again."; delaySeconds = 8;}
        if(cleanMessage.equalsIgnoreCase("badMoveID")) { cleanMessage = "Your game is out of sync with the server. Try Reloading this game from the games list"; delaySeconds = 6;}
        if(cleanMessage.equalsIgnoreCase("userNotInGame")) { cleanMessage = "You are not a member of this game!";}
        if(cleanMessage.equalsIgnoreCase("gameOpponentNotFound")) { cleanMessage = "Your opponent could not be found on the server. This game will be deleted since they no longer have an account"; delaySeconds = 8;}
        if(cleanMessage.equalsIgnoreCase("challengeself")) { cleanMessage = "You can't challenge yourself!"; }
        if(cleanMessage.equalsIgnoreCase("nogameid")) { cleanMessage = "You must provide a gameID!"; }
        if(cleanMessage.equalsIgnoreCase("nochat")) { cleanMessage = "Nothing to chat!"; }
        if(cleanMessage.equalsIgnoreCase("nonews")) { cleanMessage = "No News";}
        if(cleanMessage.equalsIgnoreCase("noCode")) { cleanMessage = "That redeem code isn't valid";}

        // The delay is stored as text, so displayError parses it back with Integer.parseInt.
        Map<String, String> returnMe = new HashMap<>();
        returnMe.put("message", cleanMessage);
        returnMe.put("delay", ""+delaySeconds);
        return returnMe;
    }



    /**
     * Runs the blocking connectivity probe on a new single-thread executor, because network I/O is
     * not allowed on the Android main thread, then posts the answer back through a main-looper
     * Handler.
     */
    public void checkInternetConnection(Context context, Consumer<Boolean> callback) {
        // Each call creates its own executor, so concurrent checks run in parallel rather than
        // queueing.
        Executors.newSingleThreadExecutor().execute(() -> {
            boolean hasInternet = this.hasActiveInternetConnection();
            // Posting to the main looper lets callback update views directly.
            new Handler(Looper.getMainLooper()).post(() -> {
                // deliver the result back on the main thread
                callback.accept(hasInternet);
            });
        });
    }

    /**
     * Counts the connection as working only when the probe answers 204 with an empty body; any
     * other status, a non-empty body, an error or a timeout gives false.
     */
    private boolean hasActiveInternetConnection() {
        boolean gotConnection = false;
        int timeoutMs = 1500;
        try {
            // The probe URL can be replaced through the upwords.connectivityCheck system property.
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(System.getProperty("upwords.connectivityCheck", "https://clients3.google.com/generate_204")).openConnection();
            httpURLConnection.setRequestProperty("User-Agent", "Android");
            httpURLConnection.setRequestProperty("Connection", "close");
            httpURLConnection.setConnectTimeout(timeoutMs);
            httpURLConnection.connect();
            // Both checks are needed: a page that answers 204 but reports a body length, or 200
            // with content, is not taken as a working connection.
            if ((httpURLConnection.getResponseCode() == 204) && (httpURLConnection.getContentLength() == 0)) {
                gotConnection = true;
            }
        } catch (IOException e) {
        }
        return gotConnection;
    }

    /**
     * Shows the localized server-communication alert at bannerPosition; it reads no error code.
     */
    public void showBadConnectionError(String bannerPosition) {
        String message = LanguageManager.getSingleton().getLocalizedString(R.string.server_communication_error);
        MyDialogFragment myDF = this.gm.banner(bannerPosition, LanguageManager.getSingleton().getLocalizedString(R.string.alert), message, true, true, 0.0f, 0.0f,1,null);
        // The spinner is turned off after the banner is created, since this alert is not waiting
        // on anything.
        myDF.hideSpinner = true;

    }

    /**
     * Turns a server error code into the friendly text and display time from
     * getFriendlyErrorMessage and shows it as an alert banner without a spinner. For "nogame" the
     * banner reads "This game was not found on the server" for 6 seconds.
     */
    public void displayError(String errorValue, String bannerPosition) {
        String message = errorValue;

        // The message assigned above is replaced by the mapped text, which for an unknown code is
        // the code itself.
        Map<String, String> errorMap = getFriendlyErrorMessage(errorValue);
        message = errorMap.get("message");
        // The delay string is always numeric here, because getFriendlyErrorMessage builds it from
        // an Integer.
        Integer errorTime = Integer.parseInt(errorMap.get("delay"));

        MyDialogFragment myDF = this.gm.banner(bannerPosition, LanguageManager.getSingleton().getLocalizedString(R.string.alert), message, true, true, 0.0f, errorTime,0,null);
        myDF.hideSpinner = true;


    }


    // debug hook, does nothing
    public void dropCrumb(String testString) {
    }

}
