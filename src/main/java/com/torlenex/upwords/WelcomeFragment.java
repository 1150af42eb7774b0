/*
 * Runs the welcome and sign-in dialog as a panel whose content swaps between six boxes, with one
 * shared bottom button relabelled Close or Back by each show method. Email sign-in passes the
 * address to rm.getVerificationCode and opens the verification box. A 4-character code is then
 * checked through rm.verificationEmail, and on success the returned tokens go into
 * gm.upwordsPrefsEditor. Google sign-in either finishes at once for an existing account or routes
 * a new user to the create-account box, keeping a provisional token and photo in fields until
 * createAccount sends them. Apple sign-in runs in a WebView dialog whose redirect query is parsed
 * by the inner client. onStart animates the panel in, and hide animates it out once before
 * animFinish removes the fragment.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WelcomeFragment extends MyFragment {

    /**
     * Already percent-encoded, so the space between the two scope names survives when this is
     * concatenated straight into the authorize URL.
     */
    private static final String SCOPE = "name%20email";

    // for Sign in with Apple
    private static final String AUTHURL = "https://appleid.apple.com/auth/authorize";
    /**
     * Both values are appended to the authorize URL without further encoding. REDIRECT_URI is also
     * what isRedirectUri and the string overload of shouldOverrideUrlLoading match against, so
     * changing it changes which navigations the WebView intercepts.
     */
    private static final String CLIENT_ID = "YOUR_APPLE_SERVICES_ID";
    private static final String REDIRECT_URI = "https://app.example/appleIDCallback";

    /**
     * Null until openWebViewDialog first runs. Each Apple button press replaces it with a new
     * Dialog, and the WebViewClient callbacks dismiss whichever dialog is current.
     */
    private Dialog appleLoginDialog;

    /**
     * Height of the dialog in pixels, refreshed by the global layout listener. show and hide use
     * it as the slide distance, so the 100 default only matters if an animation starts before the
     * first layout pass.
     */
    public int size = 100;
    public int sizeW = 100;
    /**
     * Duration in milliseconds for the show, hide and modal-background animators.
     */
    public int speed = 300;
    /**
     * The six boxes share one area. hideAllBoxes sets all of them GONE and each show method then
     * reveals its own, so their visibility is only ever changed through those methods.
     */
    public ConstraintLayout about;
    public ConstraintLayout playOnline;
    public ConstraintLayout createAccount;
    public ConstraintLayout emailLogin;
    public ConstraintLayout loginOptions;
    public ConstraintLayout verifyAccount;
    /**
     * A single button reused by every box. Each show method replaces both its text and its click
     * listener, so its behaviour always matches the box shown last.
     */
    public Button closeButton;
    /**
     * Set on the first hide that has a view and never cleared, so later hide calls skip the exit
     * animation and cannot start a second removal.
     */
    private boolean hideStarted = false;

    /**
     * Kept so animFinish can drop the reference once the exit animation has removed the fragment.
     */
    private AnimatorSet hideSet = null;

    /**
     * Passed as the first argument to every gm.banner call made from this dialog.
     */
    public String windowLocation = "left";

    // Holds the Google provisional token until the account is finalized
    private String pendingGoogleProvisionalToken = null;
    // Holds a pre-fetched Google profile photo to upload when the account is created
    private Bitmap pendingGoogleProfileBitmap = null;

    /**
     * Read by showPlayOnline. It must be set before onCreateView for the about box to appear on
     * the first display.
     */
    public boolean firstLaunch = false;

    /**
     * Shared by the email-login and resend buttons. It is set before a code request and cleared in
     * that request's completion callback, so while one request is outstanding both buttons ignore
     * presses.
     */
    private boolean buttonPressed = false; // used to prevent repeat button presses

    // The watcher currently attached to the verification code box
    private TextWatcher codeWatcher = null;

    public WelcomeFragment() {
        // Required empty public constructor
    }



    /**
     * Box references must be assigned before setupButtonCallbacks runs, because it looks every
     * button up inside those boxes. showPlayOnline then sets the starting box and the Close
     * behaviour.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.welcome_fragment,null);

        closeButton = view.findViewById(R.id.closeButton);

        // get references to all of the interactive boxes
        about =  view.findViewById(R.id.welcomeAbout);
        playOnline = view.findViewById(R.id.welcomePlayOnline);
        createAccount = view.findViewById(R.id.welcomeCreateAccount);
        emailLogin = view.findViewById(R.id.welcomeEmailLogin);
        loginOptions = view.findViewById(R.id.welcomeLoginOptions);
        verifyAccount = view.findViewById(R.id.welcomeVerify);

        // Fixed labels get their 18-point size through gm.forceTextSize once, here. Input fields
        // and buttons are sized later, where they are set up.
        gm.forceTextSize((TextView)about.findViewById(R.id.highStacking),18f);
        gm.forceTextSize((TextView)playOnline.findViewById(R.id.playOnlineText),18f);
        gm.forceTextSize((TextView)verifyAccount.findViewById(R.id.verifyEmailText1),18f);
        gm.forceTextSize((TextView)verifyAccount.findViewById(R.id.verifyEmailText2),18f);
        gm.forceTextSize((TextView)emailLogin.findViewById(R.id.emailLoginText),18f);

        setupButtonCallbacks();
        showPlayOnline();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers on the dialog view, which is looked up twice. The listener is never removed,
        // so it runs on every layout pass and keeps size and the side padding in step with
        // rotation.
        ViewTreeObserver v = ((RelativeLayout)view.findViewById(R.id.dialog)).getViewTreeObserver();
        RelativeLayout dialog = view.findViewById(R.id.dialog);
        v.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Reading the height here, after layout, gives the real panel height. Reading it
                // in onCreateView would give 0.
                size = dialog.getHeight();
                // Screen width minus height, split between the two sides. A 2000×1200 landscape
                // tablet gets 800, so 400 px of padding on each side, which leaves a roughly
                // square centre. This value is only used in the tablet-landscape branch, since in
                // portrait it would be negative.
                int whitespaceSize = view.getWidth() - view.getHeight();

                if (gm.isTablet() && (!gm.isPortrait())) {
                    // add some whitespace on the left and right
                    dialog.setPadding((whitespaceSize/2),dialog.getPaddingTop(),(whitespaceSize/2),dialog.getPaddingBottom());

                } else {
                    // tablet in portrait mode or a phone
                    dialog.setPadding(0,dialog.getPaddingTop(),0,dialog.getPaddingBottom());
                }
            }
        });
    }



    /**
     * Rebuilds the dialog's layout params from its current size: 2% of width on each side, 2.5% of
     * height on top, and the ad height plus 10 px at the bottom. A 1000×1600 dialog with a 150 px
     * ad gets margins 20, 40, 20, 160. Before the view exists this does nothing.
     */
    public void updateSizeInfo() {

        // leave room for the ad banner at the bottom of the dialog
        View view = getView();
        if (view != null) {
            RelativeLayout dialog = view.findViewById(R.id.dialog);
            int adHeight = 0;

            if (gm.adSize != null) {
                adHeight = gm.adSize.getHeightInPixels(getContext());
            }

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins((int)Math.round(dialog.getWidth()*0.02),(int)Math.round(dialog.getHeight()*0.025),(int)Math.round(dialog.getWidth()*0.02),(adHeight+10));
            dialog.setLayoutParams(layoutParams);
        }
    }



    /**
     * Every show method calls this first, so at most one box is visible afterwards, or two when
     * the about box joins playOnline. It also calls gm.hideSoftKeyboard.
     */
    public void hideAllBoxes() {

        about.setVisibility(View.GONE);
        playOnline.setVisibility(View.GONE);
        createAccount.setVisibility(View.GONE);
        emailLogin.setVisibility(View.GONE);
        loginOptions.setVisibility(View.GONE);
        verifyAccount.setVisibility(View.GONE);
        gm.hideSoftKeyboard();
    }



    /**
     * The home state of the dialog, where the bottom button closes the whole dialog.
     */
    public void showPlayOnline() {

        hideAllBoxes();
        ((ConstraintLayout)playOnline).setVisibility(View.VISIBLE);

        // The about box is shown beside playOnline only on a first launch. Its help button
        // listener is set again on every call.
        if (firstLaunch) {
            about.setVisibility(View.VISIBLE);

            Button button = about.findViewById(R.id.welcomeHowToPlay);
            gm.forceButtonSize(button,18f);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gm.showLiveHelp();
                }
            });
        }

        closeButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.close));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }



    /**
     * Clearing the pending Google token means a later createAccount takes the email path instead
     * of finalizing a sign-in that was abandoned. Back from here returns to playOnline.
     */
    public void showLoginOptions() {
        // Reset any half-finished Google sign-in state when the user goes back to options
        pendingGoogleProvisionalToken = null;
        pendingGoogleProfileBitmap = null;
        hideAllBoxes();
        loginOptions.setVisibility(View.VISIBLE);
        closeButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.back));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gm.hideSoftKeyboard();
                showPlayOnline();
            }
        });
    }



    /**
     * Shows the registration box and sets Back to clear pending Google state and return home. It
     * also attaches space-stripping watchers to the nick and email fields.
     */
    public void showCreateAccount() {

        hideAllBoxes();
        ((ConstraintLayout)createAccount).setVisibility(View.VISIBLE);
        closeButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.back));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // go back to the home view
                gm.hideSoftKeyboard();
                pendingGoogleProvisionalToken = null;
                pendingGoogleProfileBitmap = null;
                EditText emailField = createAccount.findViewById(R.id.emailEntry);
                // The email field is disabled only by the Google prefill in startGoogleSignIn.
                // Back undoes that prefill so a later email registration starts with an empty,
                // editable field.
                if (!emailField.isEnabled()) {
                    emailField.setText("");
                    emailField.setEnabled(true);
                }
                showPlayOnline();
            }
        });

        EditText nickEntry = createAccount.findViewById(R.id.nickEntry);
        gm.forceTextSize(nickEntry,18f);
        nickEntry.setBackgroundColor(Color.LTGRAY);
        // A listener is added on each call of showCreateAccount. Each one strips spaces from the
        // nick.
        nickEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String newNick = nickEntry.getText().toString();

                // Calling setText inside afterTextChanged runs the watcher again, but the second
                // pass finds no space and stops. Typing "ab c" becomes "abc" with the cursor moved
                // to the end.
                if (newNick.contains(" ")) {
                    newNick = newNick.replaceAll(" ", "");
                    nickEntry.setText(newNick);
                    nickEntry.setSelection(nickEntry.getText().length());
                }
            }
        });

        EditText emailEntry = createAccount.findViewById(R.id.emailEntry);
        gm.forceTextSize(emailEntry,18f);
        gm.forceTextSize((TextView)createAccount.findViewById(R.id.createAccountText),16f);
        emailEntry.setBackgroundColor(Color.LTGRAY);

        // Same space stripping for the email field. The email login path trims its input, but this
        // field drops interior spaces as well.
        emailEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String newEmail = emailEntry.getText().toString();

                if (newEmail.contains(" ")) {
                    newEmail = newEmail.replaceAll(" ","");
                    emailEntry.setText(newEmail);
                    emailEntry.setSelection(emailEntry.getText().length());
                }
            }
        });
    }



    /**
     * Back from email login returns to the login options, not to the home box.
     */
    public void showEmailLogin() {

        hideAllBoxes();
        emailLogin.setVisibility(View.VISIBLE);
        closeButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.back));

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                gm.hideSoftKeyboard();
                showLoginOptions();
            }
        });
    }



    /**
     * The displayed address doubles as state: the resend button reads it back from
     * verifyEmailDisplay to know where to send a new code.
     */
    public void showVerificationBox(String email) {

        // set the email address at the top of the verification box
        TextView emailDisplay = verifyAccount.findViewById(R.id.verifyEmailDisplay);
        gm.forceTextSize(emailDisplay,16f);
        emailDisplay.setText(email);

        hideAllBoxes();
        verifyAccount.setVisibility(View.VISIBLE);
        closeButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.back));

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                gm.hideSoftKeyboard();
                showLoginOptions();
            }
        });

        EditText codeBox = verifyAccount.findViewById(R.id.editTextVerifyCode);
        // The old watcher is removed before setText(""), so clearing the box cannot fire a stale
        // verification for an earlier address.
        if (codeWatcher != null) {
            codeBox.removeTextChangedListener(codeWatcher);
        }
        gm.forceTextSize(codeBox,18f);
        codeBox.setText("");
        codeBox.setBackgroundColor(Color.LTGRAY);
        // Captures the email argument of this call, so each verification request is tied to the
        // address this box was opened for.
        codeWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Fires on every change. Typing 1, 2, 3 keeps the box grey, the fourth character
                // sends one request, and a fifth character turns it grey again without sending. A
                // pasted 4-character code sends once.
                if (s.length() == 4) {
                    rm.verificationEmail(email,codeBox.getText().toString(), new RestMonkeyListener() {
                        @Override
                        public void verificationEmailComplete(boolean result, HashMap<String, String> userInfo, String message) {
                            super.verificationEmailComplete(result, userInfo, message);

                            if (result) {
                                // Green marks an accepted code before the dialog closes through
                                // hide below.
                                codeBox.setBackgroundColor(Color.rgb(.5f,1f,.5f));

                                // Since we are now good to go - save the account informatoin for the rest of the
                                // sessions
                                gm.upwordsPrefsEditor.putString("userKey", userInfo.get("loginToken"));
                                gm.upwordsPrefsEditor.putString("verifiedAccessToken", userInfo.get("verifiedAccessToken"));
                                gm.upwordsPrefsEditor.putString("nick", userInfo.get("nick"));
                                gm.upwordsPrefsEditor.putString("userHash", userInfo.get("userHash"));
                                gm.upwordsPrefsEditor.putBoolean("emailAccountConfirmed", true);
                                gm.upwordsPrefsEditor.apply();

                                rm.initDefaults();
                                gm.hideSoftKeyboard();

                                // refresh current games in case they are already loaded up
                                gm.activity.onlineGamesFragment.refreshGames();
                                gm.activity.homeFragment.buildListView();

                                // Now that we are logged in, check to see if this device has languages other than English
                                // and update the webserver
                                gm.getUserLanguages();

                                // The true argument comes with the inline note that it forces the
                                // device update.
                                rm.updateDeviceID(true); // force an updateDeviceID here
                                gm.rc.loginUser();

                                hide();

                            } else {
                                print("userinfo error: " + message);

                                // "badCode" only tints the box red and leaves the digits, so the
                                // user can correct them, which sends a new request at the next
                                // 4-character state.
                                if (message.equalsIgnoreCase("badCode")) {
                                    codeBox.setBackgroundColor(Color.rgb(1f,.5f,.5f));
                                }

                                // "verificationCodeSent" clears the entered code and shows the
                                // too_many_attempts text, leaving the user to enter the newly sent
                                // code.
                                if (message.equalsIgnoreCase("verificationCodeSent")) {
                                    codeBox.setText("");
                                    gm.banner(windowLocation,LanguageManager.getSingleton().getLocalizedString(R.string.alert),LanguageManager.getSingleton().getLocalizedString(R.string.too_many_attempts), R.drawable.info_icon,false,true,.5f,4f,0,null);
                                }
                            }
                        }
                    });

                } else {
                    // if not 4 digits yet make the box grey
                    codeBox.setBackgroundColor(Color.LTGRAY);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        };
        codeBox.addTextChangedListener(codeWatcher);
    }



    /**
     * Called once from onCreateView. It wires buttons across all boxes, so every box field must be
     * assigned before it runs.
     */
    public void setupButtonCallbacks() {

        // enable play online button
        Button loginButton = playOnline.findViewById(R.id.welcomeLoginButton);
        gm.forceButtonSize(loginButton,18f);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLoginOptions();
            }
        });

        // set up the createAccount button
        Button createAccountButton = playOnline.findViewById(R.id.welcomeCreateAccountButton);
        gm.forceButtonSize(createAccountButton,18f);
        createAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCreateAccount();
            }
        });


        // Sign In Email Button
        final Button signInEmailButton = loginOptions.findViewById(R.id.welcomeSignInEmailButton);
        gm.forceButtonSize(signInEmailButton,18f);
        signInEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)  {
                showEmailLogin();
            }
        });


        // Sign in Google Button
        final Button signInGoogleButton = loginOptions.findViewById(R.id.welcomeSignInGoogleButton);
        gm.forceButtonSize(signInGoogleButton,18f);
        signInGoogleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)  {
                startGoogleSignIn();
            }
        });


        // Sign in with Apple Button
        final Button signInAppleButton = loginOptions.findViewById(R.id.welcomeSignInAppleButton);
        gm.forceButtonSize(signInAppleButton,18f);
        signInAppleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)  {
                // rm.logout runs before the Apple flow starts. The URL asks for a code and an ID
                // token posted back by form to REDIRECT_URI.
                rm.logout();
                String state = UUID.randomUUID().toString();
                String url = AUTHURL+"?response_type=code%20id_token&response_mode=form_post&client_id="+CLIENT_ID+"&scope="+SCOPE+"&redirect_uri="+REDIRECT_URI;

                openWebViewDialog(url);
            }

        });
        // With the button GONE, the Apple WebView flow can only be reached if this visibility is
        // changed somewhere else.
        signInAppleButton.setVisibility(View.GONE); // button is hidden


        // Sign in with Facebook
        final Button signInFacebookButton = loginOptions.findViewById(R.id.welcomeSignInFacebookButton);
        gm.forceButtonSize(signInFacebookButton,18f);
        // Hidden and given no click listener.
        signInFacebookButton.setVisibility(View.GONE); // button is hidden


        // set up the find account button
        Button forgotButton = loginOptions.findViewById(R.id.welcomeAccountFinderButton);
        gm.forceButtonSize(forgotButton,18f);
        forgotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findAccount();
            }
        });

        // Set up once here. The login button below reads this field each time it is pressed.
        EditText emailField = emailLogin.findViewById(R.id.editTextEmail);
        gm.forceTextSize(emailField,18f);
        emailField.setBackgroundColor(Color.LTGRAY);
        Button emailLoginButton = emailLogin.findViewById(R.id.emailLoginButton);
        gm.forceButtonSize(emailLoginButton,18f);

        emailLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A second tap while a code request is outstanding is ignored until the completion
                // callback resets the flag.
                if (buttonPressed) return;
                buttonPressed = true;

                gm.hideSoftKeyboard();
                // trim removes only leading and trailing whitespace before gm.validateEmail checks
                // the address.
                String email = emailField.getText().toString().trim();
                boolean isValid = gm.validateEmail(email);

                // On a failed check the flag is reset before returning, otherwise the button would
                // stay dead. The dialog handlers are empty, so Retry just closes the alert.
                if (!isValid) {
                    gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert),LanguageManager.getSingleton().getLocalizedString(R.string.invalid_email_check),true,true,0,0,1,new MyDialogListener() {
                        @Override
                        public void onDialogHidden() {}

                        @Override
                        public void ok(String text) {}

                        @Override
                        public void cancel(String text) {}
                    }).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.retry),LanguageManager.getSingleton().getLocalizedString(R.string.no));

                    buttonPressed = false;
                    return;
                }

                // Any exception thrown while starting the request is rethrown unchecked, and in
                // that case buttonPressed is not reset.
                try {
                    rm.getVerificationCode(email, new RestMonkeyListener() {
                        @Override
                        public void getVerificationCodeComplete(boolean result, String message) {
                            super.getVerificationCodeComplete(result, message);
                            // Cleared first so that every branch below leaves the buttons usable
                            // again.
                            buttonPressed = false;

                            if (result) {
                                 // go forward to the verification box
                                 showVerificationBox(email);
                            } else {
                                // Only "noAccount" and "missingArgs" stop the flow. Any other
                                // failure message still opens the verification box, as the inline
                                // note says.
                                if (message.equalsIgnoreCase("noAccount") || message.equalsIgnoreCase("missingArgs")) {

                                    if (message.equalsIgnoreCase("noAccount")) {

                                        gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert),LanguageManager.getSingleton().getLocalizedString(R.string.cant_find_account),true,false,0,0,2,new MyDialogListener() {
                                            @Override
                                            public void onDialogHidden() {
                                            }

                                            @Override
                                            public void ok(String text) {
                                                // Copies the rejected address into the registration
                                                // field before switching boxes, so the user can
                                                // create an account without retyping it.
                                                EditText emailReg = createAccount.findViewById(R.id.emailEntry);
                                                emailReg.setText(email);
                                                showCreateAccount(); }

                                            @Override
                                            public void cancel(String text) {}
                                        }).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.yes),LanguageManager.getSingleton().getLocalizedString(R.string.no));
                                    }

                                    if (message.equalsIgnoreCase("missingArgs")) {
                                        // These button titles are literal English strings, while
                                        // the invalid-email alert above uses localized retry and
                                        // no strings.
                                        gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert),LanguageManager.getSingleton().getLocalizedString(R.string.invalid_email_check), true,false, 0,0,1,new MyDialogListener() {
                                            @Override
                                            public void onDialogHidden() {
                                            }

                                            @Override
                                            public void ok(String text) {}

                                            @Override
                                            public void cancel(String text) {}
                                        }).configButtonTitles("Retry","No");
                                    }

                                } else {
                                    showVerificationBox(email); // go to the verification box regardless
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });


        // Resend verification code button
        Button resendButton = verifyAccount.findViewById(R.id.resendCode);
        gm.forceButtonSize(resendButton,18f);
        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // bail on button presses if another event hasnt completed yet
                if (buttonPressed) return;

                TextView emailDisplay = verifyAccount.findViewById(R.id.verifyEmailDisplay);
                EditText code = verifyAccount.findViewById(R.id.editTextVerifyCode);
                buttonPressed = true;
                // With the verification watcher attached, clearing the text fires onTextChanged
                // with length 0, which turns the box grey.
                code.setText(""); // clear the current code
                rm.getVerificationCode(emailDisplay.getText().toString(),new RestMonkeyListener() {

                    @Override
                    public void getVerificationCodeComplete(boolean result, String message) {
                        super.getVerificationCodeComplete(result, message);
                        buttonPressed = false;

                        if (result) {
                            gm.banner(windowLocation,LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.new_code_sent),R.drawable.info_icon, false, true, 0,3,0,null);
                        } else {
                            // Matched case-insensitively, so "noAccount" from the same call also
                            // lands here. It is only logged.
                            if (message.equalsIgnoreCase("noaccount")) {
                                print("No Account !");
                            }
                        }
                    }
                });
            }
        });


        // Support email link
        Button supportButton = verifyAccount.findViewById(R.id.mailSupport);
        gm.forceButtonSize(supportButton,18f);
        // Only logs when pressed.
        supportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                print("MailSupport");
            }

        });


        // upload photo button
        Button uploadPhotoButton = createAccount.findViewById((R.id.welcomeUploadPhotoButton));
        gm.forceButtonSize(uploadPhotoButton,18f);
        uploadPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectPhoto();
            }
        });

        // create account button
        Button createAccountButtonFinal = createAccount.findViewById(R.id.welcomeCreateAccountButton);
        gm.forceButtonSize(createAccountButtonFinal,18f);
        createAccountButtonFinal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createAccount();
            }
        });

        // The default avatar stays until selectPhoto or fetchGoogleProfilePhoto puts another image
        // into this view.
        ImageView profileImage = createAccount.findViewById(R.id.profileImage);
        profileImage.setImageResource(R.drawable.genavatar_icon);

    }



    /**
     * Disables the create button until the callback re-enables it. It then takes one of two paths:
     * Google finalization when a provisional token is pending, otherwise email registration.
     */
    public void createAccount() {

        // change the button
        final Button button = createAccount.findViewById(R.id.welcomeCreateAccountButton);
        gm.forceButtonSize(button,18f);
        button.setEnabled(false);

        final EditText nickEntry = createAccount.findViewById(R.id.nickEntry);
        final EditText emailEntry = createAccount.findViewById(R.id.emailEntry);

        Bitmap photoBitmap = null;

        // photoContainer is set by selectPhoto or fetchGoogleProfilePhoto. Its drawing cache
        // becomes the upload bitmap, and the container is cleared so a later attempt does not
        // reuse it.
        if (gm.activity.photoContainer != null) {
            gm.activity.photoContainer.setDrawingCacheEnabled(true);
            photoBitmap = gm.activity.photoContainer.getDrawingCache();
            gm.activity.photoContainer = null;
        }

        // If we pre-fetched a Google profile photo, prefer it
        if (pendingGoogleProfileBitmap != null) {
            photoBitmap = pendingGoogleProfileBitmap;
        }

        // Google sign-in is waiting to be finalized with the provisional token
        if (pendingGoogleProvisionalToken != null && !pendingGoogleProvisionalToken.isEmpty()) {
            final String provisionalToken = pendingGoogleProvisionalToken;
            final String nickChoice = nickEntry.getText().toString();
            final Bitmap photoToUpload = photoBitmap;
            rm.googleFinalizeAccount(provisionalToken, nickChoice, new RestMonkeyListener() {
                @Override
                public void googleFinalizeAccountComplete(boolean result, String message) {
                    // The result is handled inside runOnUiThread because it re-enables the button
                    // and changes views.
                    gm.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            button.setEnabled(true);
                            if (!result) {
                                // The literal goes first, so a null message falls through to the
                                // generic failure alert instead of throwing.
                                if ("nickexists".equalsIgnoreCase(message)) {
                                    gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert),String.format(LanguageManager.getSingleton().getLocalizedString(R.string.nickname_taken),nickChoice),false,true,0,3, 0,null);
                                } else {
                                    gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert),LanguageManager.getSingleton().getLocalizedString(R.string.google_sign_in_failed),false,true,0,4,0,null);
                                }
                                return;
                            }
                            // Success: clear the pending token then reuse the shared google-success path
                            pendingGoogleProvisionalToken = null;
                            pendingGoogleProfileBitmap = null;
                            emailEntry.setEnabled(true);
                            if (photoToUpload != null) {
                                // The upload starts without being awaited and its result is
                                // ignored. finishGoogleLoginSuccess runs straight away.
                                rm.uploadProfileImage(photoToUpload, "google-profile", new RestMonkeyListener() {
                                    @Override
                                    public void uploadPhotoComplete(boolean result, String message) {
                                        // fire and forget
                                    }
                                });
                            }
                            finishGoogleLoginSuccess();
                        }
                    });
                }
            });
            // Returning here keeps the email registration below from also running for a Google
            // sign-in.
            return;
        }

        // Sends the email and nick as typed, the bitmap (which may be null) and the label
        // "myphoto" to rm.makeEmailUser.
        rm.makeEmailUser(emailEntry.getText().toString(),nickEntry.getText().toString(),photoBitmap,"myphoto",new RestMonkeyListener() {

            public void makeEmailUserComplete(boolean result,String message) {
                super.makeEmailUserComplete(result, message);

                if (result) {
                    gm.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            button.setEnabled(true);
                            // Success moves to code entry for the address still in the field.
                            showVerificationBox(emailEntry.getText().toString());
                        }
                    });

                } else {
                    gm.activity.runOnUiThread(new Runnable() {
                        public void run() {

                            button.setEnabled(true); // reset the button to allow another press (assuming something changes)
                            // Each failure message is checked on its own and the message is then
                            // logged. "verificationCodeSent" leads to the verification box, the
                            // same as success.
                            if (message.equalsIgnoreCase("verificationCodeSent")) {
                                showVerificationBox(emailEntry.getText().toString());
                            }

                            if (message.equalsIgnoreCase("address")) {

                                gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert),LanguageManager.getSingleton().getLocalizedString(R.string.email_not_valid),false,true,0,3, 0,null);
                            }

                            if (message.equalsIgnoreCase("nickexists")) {
                                gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert),String.format(LanguageManager.getSingleton().getLocalizedString(R.string.nickname_taken),nickEntry.getText().toString()),false,true,0,3, 0,null);
                            }

                            if (message.equalsIgnoreCase("exists")) {

                                // "exists" offers a switch to email login. Yes copies the address
                                // into that box's field before showing it.
                                gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert),String.format(LanguageManager.getSingleton().getLocalizedString(R.string.already_account),emailEntry.getText().toString()),true,false,0,0,2,new MyDialogListener() {
                                    @Override
                                    public void onDialogHidden() {

                                    }

                                    @Override
                                    public void ok(String text) {
                                        EditText emailLoginText = emailLogin.findViewById(R.id.editTextEmail);
                                        emailLoginText.setText(emailEntry.getText().toString());
                                        showEmailLogin();
                                    }

                                    @Override
                                    public void cancel(String text) {

                                    }
                                }).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.yes),LanguageManager.getSingleton().getLocalizedString(R.string.no));
                            }

                            print("error: "+message);
                        }
                    });
                }
            }
        });
    }



    /**
     * Puts the profile ImageView into photoContainer before gm.activity.launchPhotoPicker, so
     * createAccount later finds it there. hide clears it if the dialog closes first.
     */
    public void selectPhoto() {
        gm.activity.photoContainer = createAccount.findViewById(R.id.profileImage);
        gm.activity.launchPhotoPicker();
    }



    /**
     * The ok handler receives the text returned from the gm.banner dialog and passes it to
     * rm.findAccount. The reply "nouser", "email" or "apple" picks the alert; any other reply
     * shows nothing.
     */
    public void findAccount() {

        gm.banner(windowLocation,LanguageManager.getSingleton().getLocalizedString(R.string.account_finder),LanguageManager.getSingleton().getLocalizedString(R.string.trouble_logging),true,true,0,0,3,new MyDialogListener() {

            @Override
            public void onDialogHidden() {}

            @Override
            public void ok(final String text) {

                rm.findAccount(text,new RestMonkeyListener() {

                    public void findAcocuntComplete(String result) {

                        if (result.equalsIgnoreCase("nouser")) {
                            gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert),String.format(LanguageManager.getSingleton().getLocalizedString(R.string.player_not_found),text),true,true,1,0,1,null);
                        }

                        if (result.equalsIgnoreCase("email")) {  // email account
                            gm.banner(windowLocation,LanguageManager.getSingleton().getLocalizedString(R.string.info),String.format(LanguageManager.getSingleton().getLocalizedString(R.string.notification_sent),text),true,true,1,0,1,null);
                        }

                        if (result.equalsIgnoreCase("apple")) { // apple account

                            gm.banner(windowLocation,LanguageManager.getSingleton().getLocalizedString(R.string.info),String.format(LanguageManager.getSingleton().getLocalizedString(R.string.apple_account),text),true,true,1,0,1,null);
                        }
                    }
                });
            }

            @Override
            public void cancel(String text) {}

        }).configButtonTitles("Find","Cancel");
    }



    /**
     * Fades the modal background from 0 to 1 alpha over speed milliseconds.
     */
    public void showModalBackground() {

        View view = getView();

        if (view != null) {
            RelativeLayout modalBackground = view.findViewById(R.id.modalBackground);
            AnimatorSet set = new AnimatorSet();
            ValueAnimator alphaAnim = ObjectAnimator.ofFloat(modalBackground, "alpha", 0f, 1f);
            alphaAnim.setDuration(speed);
            alphaAnim.setEvaluator(new FloatEvaluator());
            set.playTogether(alphaAnim);
            set.start();

        }
    }



    /**
     * Slides the dialog up from size pixels below its place to 0 while fading it in. With size
     * 1200 it starts at translationY 1200. The listener added after start only has empty handlers.
     */
    public void show() {
        View view = getView();

        if (view != null) {

            RelativeLayout d = view.findViewById(R.id.dialog);
            AnimatorSet animation = new AnimatorSet();
            ValueAnimator top = ObjectAnimator.ofFloat(d, "translationY", size, 0f);
            top.setDuration(speed);
            top.setEvaluator(new FloatEvaluator());
            ValueAnimator alpha = ObjectAnimator.ofFloat(d, "alpha", 0f, 1f);
            alpha.setDuration(speed);
            alpha.setEvaluator(new FloatEvaluator());
            animation.playTogether(top, alpha);

            animation.start();

            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {}

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
    }



    /**
     * Runs on every close path. It refreshes the store banner, clears photoContainer and calls
     * gm.hideSoftKeyboard. Without a view it pops the fragment at once; with one, it animates out
     * once and removes the fragment in animFinish.
     */
    public void hide() {

        if (gm.activity.storeFragment != null) {
            gm.activity.storeFragment.refreshSignInBanner();
        }

        View view = getView();

        // just in case we launched the photo picker to add a photo - get rid of it now
        gm.activity.photoContainer = null;
        gm.hideSoftKeyboard();

        if (view == null) {
            gm.activity.popDialogFragment(this);
        }

        if (view != null) {

            final WelcomeFragment me = this;

            if (hideStarted == false) {

                hideStarted = true;

                RelativeLayout dialog = view.findViewById(R.id.dialog);
                RelativeLayout modalBackground = view.findViewById(R.id.modalBackground);

                hideSet = new AnimatorSet();

                // animate the window going out of view
                ValueAnimator vaH = ObjectAnimator.ofFloat(dialog, "translationY", dialog.getTranslationY(), size);
                vaH.setDuration(speed);
                vaH.setEvaluator(new FloatEvaluator());

                ValueAnimator vaA = ObjectAnimator.ofFloat(dialog, "alpha", dialog.getAlpha(), 0f);
                vaA.setDuration(speed);
                vaA.setEvaluator(new FloatEvaluator());

                // animate the modal background to be invisible
                ValueAnimator vaMb = ObjectAnimator.ofFloat(modalBackground, "alpha", modalBackground.getAlpha(), 0f);
                vaA.setDuration(speed);
                vaA.setEvaluator(new FloatEvaluator());

                hideSet.playTogether(vaH, vaA, vaMb);
                // Touch handling is dropped before the animation starts, so the dialog ignores
                // touches while it leaves.
                dialog.setOnTouchListener(null);
                hideSet.start();

                // Added right after start. With a nonzero speed the set ends on a later frame, so
                // onAnimationEnd still reaches this listener.
                hideSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        me.animFinish();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
            }
        }
    }



    /**
     * Uses commitAllowingStateLoss, so removal does not throw if the activity has already saved
     * its state. If the activity is gone it returns without clearing hideSet.
     */
    public void animFinish() {
        Activity activity = getActivity();

        if (activity == null) return;
        FragmentManager manager = activity.getFragmentManager();
        if (manager != null) {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }

        hideSet = null;
    }



    /**
     * Both views are set to zero alpha before the animations begin so the panel does not flash at
     * full opacity. This runs each time the fragment starts, so the entry animation replays then
     * too.
     */
    @Override
    public void onStart() {
        super.onStart();

        // make sure everything is invisible before the animation starts
        RelativeLayout dialog = (RelativeLayout)getView().findViewById(R.id.dialog);
        RelativeLayout mb = getView().findViewById(R.id.modalBackground);

        dialog.setAlpha(0f);
        mb.setAlpha(0f);
        showModalBackground();
        show();
    }


    /**
     * Builds a new Dialog and WebView on every call, with JavaScript on and AppleLoginWebView
     * handling navigation, then shows the dialog.
     */
    private void openWebViewDialog(String url) {

        appleLoginDialog = new Dialog(gm.activity);
        WebView webView = new WebView(gm.activity);
        webView.isVerticalFadingEdgeEnabled();
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.setWebViewClient(new AppleLoginWebView());
        webView.getSettings().setJavaScriptEnabled(true);

        // Load the URL
        webView.loadUrl(url);
        appleLoginDialog.setContentView(webView);
        appleLoginDialog.show();
    }


    // handles Apple Sign-in protocol
    private class AppleLoginWebView extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Navigations that do not match the redirect load normally. A matching one is parsed and
         * never loaded, since true is returned on every path past the first check.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!isRedirectUri(request.getUrl())) {
                return false;
            }

            try {

                Map<String, String> values = getUrlValues(request.getUrl().toString());
                print("values "+values.keySet().toString());

                // Expects "success", "userExists" ("1" means an account exists), "appleID",
                // "email" and "refreshToken". The name and nick keys fall back to "" when absent.
                if (values.get("success").equalsIgnoreCase("true")) {
                    boolean exists = values.get("userExists").equalsIgnoreCase("1");
                    String appleID = values.get("appleID");
                    String email = values.get("email");
                    String rToken = values.get("refreshToken");
                    String firstName = values.containsKey("first_name") ? values.get("first_name") : "";
                    String lastName = values.containsKey("last_name") ? values.get("last_name"):"";
                    String nick = values.containsKey("nick") ? values.get("nick") : "";
                    rm.appleLastName = lastName;
                    rm.appleFirstName = firstName;
                    rm.appleAccessToken = rToken;
                    // The combined name always has a space between the parts, so a first name "A"
                    // with no last name gives "A ".
                    rm.appleName = firstName+" "+lastName;
                    rm.address = email;
                    // The Apple ID goes into "userKey" and the refresh token into
                    // "appleAccessToken" whether or not the account exists.
                    gm.upwordsPrefsEditor.putString("userKey", appleID);
                    gm.upwordsPrefsEditor.putString("appleAccessToken", rToken);

                    // if there is an account - log in, otherwise go to the create account page
                    if (exists) {
                        rm.validAppleUser = true;
                        rm.nick = nick;
                        gm.upwordsPrefsEditor.putString("loginType", "apple");
                        gm.upwordsPrefsEditor.putString("nick", nick);
                        gm.upwordsPrefsEditor.putBoolean("emailAccountConfirmed", false);
                        gm.upwordsPrefsEditor.putBoolean("appleAccountConfirmed",true);
                        gm.rc.loginUser();

                        gm.upwordsPrefsEditor.commit();
                        appleLogin(); // finalize login from apple

                    } else {
                        // go to create account page
                        showCreateAccount();
                    }

                    // Commits synchronously, which also saves the new-user path's writes.
                    gm.upwordsPrefsEditor.commit();
                }

                // Reaching the redirect dismisses the dialog whether or not success was "true".
                appleLoginDialog.dismiss();

            } catch (UnsupportedEncodingException e) {
                print("erorr1:"+e.getMessage());
            }

            return true;
        }


        /**
         * Matches on scheme and host in any letter case and on the exact path. The query is
         * ignored, so any parameters still count as the redirect.
         */
        private boolean isRedirectUri(Uri uri) {
            Uri redirect = Uri.parse(REDIRECT_URI);
            return uri != null
                    && redirect.getScheme().equalsIgnoreCase(uri.getScheme())
                    && redirect.getHost().equalsIgnoreCase(uri.getHost())
                    && redirect.getPath().equals(uri.getPath());
        }


        /**
         * Older string-based overload. It prefix-matches the redirect and blocks that load, but
         * only dismisses the dialog when the URL contains "success="; it never parses the values.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith(REDIRECT_URI)) {
                if (url.contains("success=")) {
                    appleLoginDialog.dismiss();
                }

                return true;
            }

            return false;
        }


        /**
         * Called for every resource request. It parses each URL's query and dismisses the dialog
         * when an "email" or "idToken" key is present, then returns the default so the request
         * still goes ahead.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            try {
                print("shouldInterceptRequest: reuest url is "+request.getUrl().toString());

                Map<String, String> values = getUrlValues(request.getUrl().toString());
                print("values "+values.keySet().toString());

                String email = values.get("email");
                String idToken = values.get("idToken");

                if (values.get("email") != null) {
                    print("email:"+email);
                    appleLoginDialog.dismiss();
                }

                if (values.get("idToken") != null) {
                    print("idtoken received");
                    appleLoginDialog.dismiss();
                }

            } catch (UnsupportedEncodingException e) {
                print("error:"+e.getMessage());
            }

            return super.shouldInterceptRequest(view, request);
        }


        /**
         * After each page load the WebView height is set to 90% of the visible window frame, so a
         * 2000 px frame gives 1800 px.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // resize based on screen size
            Rect displayRectangle = new Rect();
            Window window = gm.activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = (int)(displayRectangle.height() *  0.9f);
            view.setLayoutParams(layoutParams);
        }



        /**
         * Splits the text after the first '?' on '&' and then '='. Only values are URL-decoded as
         * UTF-8; keys are not. For "?a=1&b&a=x%20y" it returns b to "" and a to "x y", since later
         * duplicates overwrite earlier ones. With no '?' the map is empty.
         */
        public Map<String, String> getUrlValues(String url) throws UnsupportedEncodingException {
            int start = url.indexOf("?");
            Map<String, String> values = new HashMap<String, String>();

            if (start > -1) {
                String valueString = url.substring(url.indexOf("?")+1);
                String[] vs = valueString.split("&");

                for (String s : vs) {
                    String[] ss = s.split("=");
                    String key = ss[0];
                    // Only the piece after the first '=' is kept, so "t=x=y" yields "x".
                    String value = ss.length > 1 ? URLDecoder.decode(ss[1], "UTF-8") : "";
                    values.put(key, value);
                }
            }

            return values;
        }
    }


    /**
     * Records a "login" analytics event of type apple with rm.nick as user ID. The post-login
     * refreshes and hide run when the confirmation alert is hidden, not when it appears.
     */
    public void appleLogin() {
        print("appleLogin...");
        Bundle bundle = new Bundle();
        bundle.putString("type", "apple");
        gm.mFirebaseAnalytics.logEvent("login",bundle);
        gm.mFirebaseAnalytics.setUserId(rm.nick);

        gm.banner(windowLocation,LanguageManager.getSingleton().getLocalizedString(R.string.info),LanguageManager.getSingleton().getLocalizedString(R.string.account_confirmed),true,false,0,2, 0,new MyDialogListener() {

            @Override
            public void onDialogHidden() {
                gm.pollGames();
                gm.processInvites();
                rm.updateDeviceID(true); // true forces the device update to the server
                gm.activity.homeFragment.buildListView();
                gm.getUserLanguages();
                hide();
            }

            @Override
            public void ok(String text) {

            }

            @Override
            public void cancel(String text) {

            }
        });
    }


    /**
     * rm.logout runs before GoogleSignInHelper returns an ID token. rm.googleLoginPrefill then
     * leads to one of three outcomes: a failure alert, an immediate finish for an existing user,
     * or a prefilled create-account box for a new one.
     */
    public void startGoogleSignIn() {
        print("startGoogleSignIn: launching Credential Manager");

        // clear any prior user's state before signing in
        rm.logout();

        GoogleSignInHelper.signIn(gm.activity, new GoogleSignInHelper.Listener() {
            @Override
            public void onIdToken(final String idToken) {
                // Logs only the token's length (-1 for null), never the token itself.
                print("Google onIdToken: len=" + (idToken == null ? -1 : idToken.length()) + ", POSTing to /googleLogin");

                rm.googleLoginPrefill(idToken, new RestMonkeyListener() {
                    @Override
                    public void googleLoginPrefillComplete(boolean result, boolean existingUser, HashMap<String, String> values, String message) {
                        print("googleLoginPrefillComplete result=" + result + " existingUser=" + existingUser + " msg=" + message);
                        if (!result) {
                            gm.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.google_sign_in_failed), false, true, 0, 4, 0, null);
                                }
                            });
                            return;
                        }
                        if (existingUser) {
                            // existing account - finalize login on the UI thread
                            gm.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finishGoogleLoginSuccess();
                                }
                            });
                            return;
                        }

                        // New user — open Create Account with Google-supplied email/nick/profile photo pre-filled
                        final String email = values.get("email");
                        final String suggestedNick = values.get("suggestedNick");
                        final String pictureUrl = values.get("picture");
                        pendingGoogleProvisionalToken = values.get("provisionalToken");
                        pendingGoogleProfileBitmap = null;

                        gm.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // showCreateAccount runs first because it installs the Back
                                // handler and watchers. Setting the nick afterwards runs the
                                // space-stripping watcher over the suggestion.
                                showCreateAccount();
                                EditText emailEntry = createAccount.findViewById(R.id.emailEntry);
                                EditText nickEntry = createAccount.findViewById(R.id.nickEntry);
                                if (email != null) {
                                    emailEntry.setText(email);
                                    // Disabled so the Google address cannot be edited. The Back
                                    // handler in showCreateAccount clears it and re-enables it.
                                    emailEntry.setEnabled(false);
                                }
                                if (suggestedNick != null && !suggestedNick.isEmpty()) {
                                    nickEntry.setText(suggestedNick);
                                }
                                // The photo download starts only once the fields are filled. If it
                                // finishes, it swaps the avatar in the same box.
                                fetchGoogleProfilePhoto(pictureUrl);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(String message) {
                print("Google onError: " + message);
                gm.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.google_sign_in_failed), false, true, 0, 4, 0, null);
                    }
                });
            }

            // Cancelling only logs, so the login options stay on screen.
            @Override
            public void onCancelled() {
                print("Google onCancelled");
            }
        });
    }


    /**
     * A missing URL leaves the default avatar. The download is queued on a new OkHttpClient, and
     * its callbacks run off the UI thread, which is why view changes are posted back to it.
     */
    private void fetchGoogleProfilePhoto(String pictureUrl) {
        if (pictureUrl == null || pictureUrl.isEmpty()) return;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(pictureUrl).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                print("Google profile photo download failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    byte[] bytes = response.body().bytes();
                    // A body that does not decode as an image gives null and leaves both the
                    // bitmap and the avatar unchanged.
                    final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bmp != null) {
                        // Set on the network thread before the UI update, so createAccount prefers
                        // this bitmap even if the ImageView has not been updated yet.
                        pendingGoogleProfileBitmap = bmp;
                        // Best-effort: update the existing photo picker ImageView with the downloaded photo
                        gm.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageView photo = createAccount.findViewById(R.id.profileImage);
                                if (photo != null) {
                                    photo.setImageBitmap(bmp);
                                    // createAccount reads the photo from gm.activity.photoContainer
                                    gm.activity.photoContainer = photo;
                                }
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Shared by an existing-user prefill and a successful finalize. It records a "login" analytics
     * event of type google, then refreshes games, device ID and languages, calls gm.rc.loginUser
     * and hides once the confirmation alert is hidden.
     */
    private void finishGoogleLoginSuccess() {
        // Shared post-login flow: refresh UI and dismiss the welcome dialog.
        rm.initDefaults();
        gm.hideSoftKeyboard();

        Bundle bundle = new Bundle();
        bundle.putString("type", "google");
        gm.mFirebaseAnalytics.logEvent("login", bundle);
        gm.mFirebaseAnalytics.setUserId(rm.nick);

        gm.banner(windowLocation, LanguageManager.getSingleton().getLocalizedString(R.string.info), LanguageManager.getSingleton().getLocalizedString(R.string.account_confirmed), true, false, 0, 2, 0, new MyDialogListener() {
            @Override
            public void onDialogHidden() {
                gm.pollGames();
                gm.processInvites();
                rm.updateDeviceID(true);
                gm.activity.homeFragment.buildListView();
                gm.activity.onlineGamesFragment.refreshGames();
                gm.getUserLanguages();
                gm.rc.loginUser();
                hide();
            }

            @Override
            public void ok(String t) {}

            @Override
            public void cancel(String t) {}
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
