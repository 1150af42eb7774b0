/*
 * Shows the Facebook login button and reports the outcome to the activity that started this one.
 * onCreate creates a CallbackManager and registers it with the button, asking for email and posts
 * permissions. onActivityResult passes results to that manager so the SDK can call onSuccess,
 * onCancel or onError. Success finishes with RESULT_OK and cancel with RESULT_CANCELED, while an
 * error leaves the activity open.
 */
package com.torlenex.upwords;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

// -----------------------------------------------------------------------------
public class FacebookLoginActivity extends Activity
{
	// ---------------------------------------------------------------------------------------------
	private static final String EMAIL = "email";
	private static final String USER_POSTS = "user_posts";
	/**
	 * Given to setAuthType so the login asks again for permissions the user turned down earlier.
	 */
	private static final String AUTH_TYPE = "rerequest";
	
	private CallbackManager mCallbackManager;
	
	// =============================================================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without this call, the result of the login screen never reaches the registered
		// FacebookCallback.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	// =============================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_login);
		
		mCallbackManager = CallbackManager.Factory.create();
		
		LoginButton loginButton = (LoginButton) this.findViewById(R.id.login_button);
		loginButton.setReadPermissions(Arrays.asList(EMAIL, USER_POSTS));
		
		loginButton.setAuthType(AUTH_TYPE);
		loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			
			@Override
			public void onCancel()
			{
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			
			@Override
			public void onError(FacebookException exception)
			{
			}
		});
	}
}
