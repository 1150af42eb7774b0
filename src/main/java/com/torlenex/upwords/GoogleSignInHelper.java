/*
 * Asks Android's Credential Manager for a Google ID token and reports the outcome through the
 * three methods of Listener. signIn builds a Sign in with Google option from the server client id
 * string resource and starts an asynchronous request. The result is accepted only as a
 * CustomCredential of the Google ID token type whose parsed token is non-empty; every other result
 * becomes onError. Errors whose class name contains "Cancellation" go to onCancelled, and all
 * other errors go to onError. Callbacks run on a newly created single-thread executor, so listener
 * code that touches views must switch to the UI thread.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.util.Log;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executors;

public class GoogleSignInHelper {

    /**
     * Log tag; print adds a class prefix to each debug line.
     */
    private static final String TAG = "upwordsLog";

    private static void print(String msg) {
        Log.d(TAG, "GoogleSignInHelper: " + msg);
    }

    /**
     * Each result path calls one of these methods. An exception thrown inside onIdToken is caught
     * below and also reported through onError.
     */
    public interface Listener {
        void onIdToken(String idToken);
        void onCancelled();
        void onError(String message);
    }

    public static void signIn(Context context, final Listener listener) {

        // Set this in strings.xml as: google_signin_server_client_id
        String serverClientId = context.getString(R.string.google_signin_server_client_id);

        GetSignInWithGoogleOption signInWithGoogleOption =
                new GetSignInWithGoogleOption.Builder(serverClientId)
                        .build();

        GetCredentialRequest request =
                new GetCredentialRequest.Builder()
                        .addCredentialOption(signInWithGoogleOption)
                        .build();

        CredentialManager credentialManager = CredentialManager.create(context);

        // A null cancellation signal means this request cannot be cancelled from here, and each
        // call creates its own executor thread.
        credentialManager.getCredentialAsync(
                context,
                request,
                null, // cancellation signal
                Executors.newSingleThreadExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Credential credential = result.getCredential();
                        print("onResult class=" + credential.getClass().getName()
                                + " type=" + credential.getType());

                        // Only a CustomCredential can carry the Google ID token data, so other
                        // credential kinds end here.
                        if (!(credential instanceof CustomCredential)) {
                            print("Unexpected credential class: " + credential.getClass().getSimpleName());
                            listener.onError("Unexpected credential class: " + credential.getClass().getSimpleName());
                            return;
                        }

                        CustomCredential custom = (CustomCredential) credential;

                        // The type string must match exactly before the data bundle is parsed as a
                        // Google token.
                        if (!"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(custom.getType())) {
                            print("Unexpected custom credential type: " + custom.getType());
                            listener.onError("Unexpected custom credential type: " + custom.getType());
                            return;
                        }

                        try {
                            // Parsing can throw on malformed data, and the catch below turns that
                            // into an onError message.
                            GoogleIdTokenCredential googleCred = GoogleIdTokenCredential.createFrom(custom.getData());
                            String idToken = googleCred.getIdToken();

                            if (idToken == null || idToken.isEmpty()) {
                                print("onResult: empty ID token");
                                listener.onError("Empty Google ID token");
                                return;
                            }

                            print("onResult: got Google ID token len=" + idToken.length());
                            listener.onIdToken(idToken);

                        } catch (Exception e) {
                            print("Failed to parse Google credential: " + e.getMessage());
                            listener.onError("Parse error: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {

                        print("Credential Manager error class=" + e.getClass().getName()
                                + " type=" + e.getType()
                                + " msg=" + e.getMessage());

                        // User cancelled the sign-in
                        if (e.getClass().getSimpleName().contains("Cancellation")) {
                            listener.onCancelled();
                            return;
                        }

                        // The message is the class name, plus ": " and the message when one
                        // exists.
                        String msg = e.getClass().getSimpleName() + (e.getMessage() != null ? (": " + e.getMessage()) : "");
                        listener.onError(msg);
                    }
                }
        );
    }
}
