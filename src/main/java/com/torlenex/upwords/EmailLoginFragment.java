/*
 * Builds an email-and-password login screen. onCreateView prefills both fields from rm.address and
 * rm.password, normalizes what is typed into them, and wires the back, login and forgot-password
 * buttons. Login runs loginAction, which sends the typed values through rm.emailLogin and branches
 * on the returned result string. A "badkey" answer offers makeNewAccount, which asks for a
 * nickname, calls rm.makeEmailUser, and on success calls loginAction again with the same fields. A
 * rejected or taken nickname re-enters makeNewAccount, so the prompt repeats until a nickname is
 * accepted or the prompt is cancelled.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * No field is declared here: every method works through the inherited gm and rm members, and their
 * asynchronous results come back only through the listener callbacks passed to them.
 */
public class EmailLoginFragment extends MyFragment {
    // onCreateView, and its helpers
    //////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // set the root layout, and buttons

        View view = inflater.inflate(R.layout.email_login_fragment, null);

        ((RelativeLayout) view.findViewById(R.id.rl)).setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        ((ImageView) view.findViewById(R.id.backbutton)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        gm.activity.goBack(v);
                    }
                }
        );
        final EditText pass = (EditText) view.findViewById(R.id.pass);
        final EditText email = (EditText) view.findViewById(R.id.email);

        // The cursor goes to the end of the prefilled address. rm.address must be non-null here,
        // because its length is read.
        email.requestFocus();
        email.setText(rm.address);
        email.setSelection(rm.address.length());
        pass.setText(rm.password);

        // The watchers are attached after the prefill above, so the stored values are not
        // normalized; only later edits are.
        email.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String temp = s.toString().replaceAll(" ", "").toLowerCase();

                // setText re-enters this watcher, but on the second pass the text already equals
                // temp, so the equality check stops the recursion. The cursor is then moved to the
                // end.
                if (!s.toString().equals(temp)) {
                    email.setText(temp);
                    email.setSelection(temp.length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        pass.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The password only loses spaces and keeps its case, so "pa ss" becomes "pass".
                String temp = s.toString().replaceAll(" ", "");

                if (!s.toString().equals(temp)) {
                    pass.setText(temp);
                    pass.setSelection(temp.length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        ((Button) view.findViewById(R.id.loginButton)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        loginAction();
                    }
                });
        ((Button) view.findViewById(R.id.forgotPassButton)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The message shows the address as it reads when the button is pressed. ok
                        // reads the field again, so later edits are what gets sent.
                        gm.banner("left", "Reset Password?", "A new password will be sent to your account email:\n\n" + email.getText().toString(), true, true, 0, 0, 2,
                                new MyDialogListener() {
                                    public void onDialogHidden() {
                                    }

                                    public void ok(String text) {
                                        // An empty field stops the request before rm.resetPassword
                                        // is called.
                                        if (email.getText().toString().equalsIgnoreCase("")) {
                                            gm.banner("left", "Error", "You must enter a valid email address first", false, true, 0, 4, 0, null);
                                        } else {
                                            rm.resetPassword(email.getText().toString(), new RestMonkeyListener() {
                                            @Override
                                            public void resetPasswordComplete(Boolean success) {
                                            // The boolean is turned into a result string so the
                                            // branches below can compare it; false yields "error".
                                            String result = success ? "ok" : "error";
                                            if (result.equalsIgnoreCase("ok")) {
                                                gm.banner("left", "Password Reset", "Check your email for your new password", false, true, 0, 4, 0, null);
                                            } else if (result.equalsIgnoreCase("nouser")) {
                                                gm.banner("left", "Error", "No user found with email " + email.getText().toString(), false, true, 0, 4, 0, null);
                                            } else if (result.equalsIgnoreCase("address")) {
                                                gm.banner("left", "Error", "Bad email address", false, true, 0, 4, 0, null);
                                            } else if (result.equalsIgnoreCase("error")) {
                                                gm.banner("left", "Error", "There was an error communicating with the server", false, true, 0, 4, 0, null);
                                            } else {
                                                gm.banner("left", "Error", result, false, true, 0, 4, 0, null);
                                            }
                                            }
                                            });
                                        }
                                    }

                                    public void cancel(String text) {
                                    }
                                }).configButtonTitles("Reset", "Cancel");
                    }
                });

        // This info banner is raised every time the view is created, not only the first time.
        gm.banner("left", "Info", "Login to your existing Account or Create a new Account", false, true, 0, 4, 0, null);

        // One second after the view is returned, the keyboard is requested for the email field
        // focused above. SHOW_IMPLICIT marks the request as not explicitly asked for by the user.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) gm.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 1000);

        return (view);
    }

    public void buildListView() {
    }

    /**
     * Reads both fields through getView(), so it does nothing once the view is gone.
     * makeNewAccount also calls it after a sign-up.
     */
    public void loginAction() {
        if (getView() == null) {
            return;
        }
        EditText pass = (EditText) getView().findViewById(R.id.pass);
        EditText email = (EditText) getView().findViewById(R.id.email);

        // The check runs on the raw field text; both fields have already been stripped of spaces
        // by the watchers.
        if (pass.getText().toString().equals("") || email.getText().toString().equals("")) {
            gm.banner("left", "Error", "You must enter an Email and Password", false, true, 0, 3, 0, null);
        } else {
            // Only the result string is inspected; the success flag is ignored. Results other than
            // "badkey", "badpass" and "ok" match no branch and show nothing.
            rm.emailLogin(email.getText().toString(), pass.getText().toString(), new RestMonkeyListener() {
            @Override
            public void emailLoginComplete(boolean success, String result) {
            if (result.equalsIgnoreCase("badkey")) {
                // The address in this prompt is read when the answer arrives, not when the request
                // was sent.
                gm.banner("left", "Alert", "We can't find an existing UPWORDS account for:\n\n" + email.getText().toString() + "\n\nWould you like to create a new UPWORDS account with this email?", true, true, 0, 0, 2,
                        new MyDialogListener() {
                            public void onDialogHidden() {
                            }

                            public void ok(String text) {
                                makeNewAccount();
                            }

                            public void cancel(String text) {
                            }
                        }).configButtonTitles("Yes!", "No");
            } else if (result.equalsIgnoreCase("badpass")) {
                gm.banner("left", "Error", "Your password is incorrect", false, true, 0, 3, 0, null);
            } else if (result.equalsIgnoreCase("ok")) {
                // A "login" event with type "email" is logged, and rm.nick becomes the analytics
                // user id.
                Bundle params = new Bundle();
                params.putString("type", "email");
                gm.mFirebaseAnalytics.logEvent("login", params);

                gm.mFirebaseAnalytics.setUserId(rm.nick);

                gm.banner("left", "Info", "Account is Confirmed", false, true, 0, 2, 0,
                        new MyDialogListener() {
                            public void ok(String text) {
                            }

                            // These steps sit in onDialogHidden, while ok is left empty. They run
                            // in order: the device id update, two back navigations with a null
                            // view, then game polling and invite processing.
                            public void onDialogHidden() {
                                rm.updateDeviceID(true);
                                gm.activity.goBack(null);
                                gm.activity.goBack(null);
                                gm.pollGames();
                                gm.processInvites();
                            }

                            public void cancel(String text) {
                            }
                        }
                );
            }
            }
            });
        }
    }

    public void makeNewAccount() {
        // The text handed to ok is used as the nickname.
        gm.banner("left", "Create a New Account", "Select a unique nickname", true, true, 0, 0, 3,
                new MyDialogListener() {
                    public void onDialogHidden() {
                    }

                    public void ok(String text) {
                        // A rejected nickname does not end the flow. The follow-up banner's
                        // onDialogHidden calls makeNewAccount again, so the prompt reappears.
                        if (gm.isHasbroBadWord(text)) {
                            gm.banner("LEFT", "Now, Now...", "That word isn't allowed for nicknames", false, false, 0, 3, 0, new MyDialogListener() {
                                public void ok(String text) {
                                }

                                public void cancel(String text) {
                                }

                                public void onDialogHidden() {
                                    makeNewAccount();
                                }
                            });
                        } else {
                            // The email is read from the field through getView when Create is
                            // pressed. The two nulls fill the third and fourth arguments of
                            // makeEmailUser.
                            rm.makeEmailUser(((EditText) getView().findViewById(R.id.email)).getText().toString(), text, null, null, new RestMonkeyListener() {
                            @Override
                            public void makeEmailUserComplete(boolean success, String message) {
                            // On success the key becomes "ok"; otherwise the server's message is
                            // compared directly. For example, a failure carrying "nickexists"
                            // reopens the prompt.
                            String s = success ? "ok" : message;
                            if (s.equalsIgnoreCase("ok")) {
                                Bundle params = new Bundle();
                                params.putString("sign_up_method", "email");
                                gm.mFirebaseAnalytics.logEvent("sign_up", params);
                                // A new account is signed in at once with the address and password
                                // still in the fields. loginAction then follows its "ok" path.
                                loginAction();
                            } else if (s.equalsIgnoreCase("nickexists")) {
                                // A taken nickname reopens the prompt once this banner is hidden,
                                // as with a rejected word.
                                gm.banner("left", "Alert", "That nickname is taken", true, true, 0, 3, 0,
                                        new MyDialogListener() {
                                            public void ok(String text) {
                                            }

                                            public void onDialogHidden() {
                                                makeNewAccount();
                                            }

                                            public void cancel(String text) {
                                            }
                                        });
                            } else if (s.equalsIgnoreCase("address")) {
                                // A bad address and a server error only show a banner. Messages
                                // outside the four listed keys match no branch and show nothing.
                                gm.banner("left", "Error", "Bad Email Address.  Check that you've typed it in correctly.", true, true, 0, 4, 0, null);
                            } else if (s.equalsIgnoreCase("error")) {
                                gm.banner("left", "Error", "There was an error talking to the game server.", true, true, 0, 4, 0, null);
                            }
                            }
                            });
                        }
                    }

                    // Cancelling does nothing, which ends the nickname loop.
                    public void cancel(String text) {
                    }
                }).configButtonTitles("Create", "Cancel");
    }
}
