/*
 * Shows and edits the signed-in player's profile, built from the server data in infoMap, and saves
 * the chosen avatar when the screen is destroyed. onViewCreated binds the views and fills them
 * from infoMap, and only then attaches the listeners that send changes (nickname, email,
 * leaderboard and suggested-opponent opt-outs, unblocking, account deletion, logout) through rm.
 * The robot switch and seek bar pick a generated robot avatar by index, and a tap on the picture
 * stores profileImage in gm.activity.photoContainer for the photo picker. onDestroy reads that
 * shared container and the robot controls, uploads any picked photo first, then the avatar index,
 * then refreshes games.
 */
package com.torlenex.upwords;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ProfileFragment extends MyFragment
{
	public GlobalMonkey gm = GlobalMonkey.getSingleton();
	
	/**
	 * Not read or written anywhere in this class.
	 */
	private String lastPass = null;
	public SeekBar robotSeek;
	public SwitchCompat robotSwitch, leaderboardSwitch, suggestedOpponentsSwitch;
	public TextView nickTextView, rankTextView, createdTextView, typeTextView, noBlockedText;
	
	public Button changeEmailButton, changeNickButton, blockedTemplateButton, logoutButton, deleteAccountButton;
	 public ImageView profileImage;
	 public LinearLayout blockedLayout;
	
	/**
	 * Server profile data keyed by field name; it must be set before onViewCreated runs, or the
	 * profile fields and most listeners are never set up.
	 */
	public HashMap<String, Object> infoMap;
	 
	 /**
	  * Saves the avatar choice as the screen closes: index 1 means no robot, otherwise the seek
	  * bar value (2 to 42) is sent. When a photo was picked, the upload finishes before the index
	  * is sent, so both server calls run in that order and games refresh only after the second one
	  * completes.
	  */
	 public void onDestroy(){
		 
		 int progress = 1;
		 
		 if (robotSwitch.isChecked())
			 progress = robotSeek.getProgress();
		 
		 // Copied into a final local so the nested callbacks can capture it.
		 final int avatarIndex = progress;
		 
		 //only upload if user added a photo
		 if (gm.activity.photoContainer != null)
		 {
			 // The drawing cache must be enabled before getDrawingCache returns the rendered
			 // picture that gets uploaded.
			 gm.activity.photoContainer.setDrawingCacheEnabled(true);

			 Bitmap bm = gm.activity.photoContainer.getDrawingCache();
			 // Cleared at once so a later destroy of this screen does not upload the same view
			 // again.
			 gm.activity.photoContainer = null;
	
			 rm.uploadProfileImage(bm, "profileImage", new RestMonkeyListener()
				{
					public void uploadPhotoComplete(boolean status, String url)
					{
						super.uploadPhotoComplete(status, url);
						
						rm.setAvatarIndex(avatarIndex, new RestMonkeyListener()
						{
							public void getAvatarIndexComplete(boolean status)
							{
								super.getAvatarIndexComplete(status);
								
								gm.activity.photoContainer = null;
								gm.refreshGames();
							}
						});
					}
				});
		 }
		 else
		 {
			 rm.setAvatarIndex(avatarIndex, new RestMonkeyListener()
				{
					public void getAvatarIndexComplete(boolean status)
					{
						super.getAvatarIndexComplete(status);
						gm.activity.photoContainer = null;
						gm.refreshGames();
					}
				});
		 }

		super.onDestroy();
	 }
	 
	 public void onStop(){
		 super.onStop();
	 }
	 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
    	View v = inflater.inflate(R.layout.profile_fragment, null);
    	
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl);
        ViewGroup.LayoutParams fillParentPullParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(fillParentPullParam);
        
		ImageView backbutton = (ImageView) v.findViewById(R.id.backbutton);

		backbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	gm.activity.goBack(v);
            	
            }
        });
		
        return v;
    }
    
    /**
     * Runs the robot preload first, then binds every view, styles the tabs and text sizes, and,
     * when infoMap is present, fills the fields and wires the actions. Switch states from infoMap
     * are applied before their listeners are attached, so the initial values do not trigger server
     * calls.
     */
    public void onViewCreated(View view, Bundle savedInstanceState){
    	super.onViewCreated(view, savedInstanceState);
    	
        preloadRobots();
    	
        robotSeek = (SeekBar) view.findViewById(R.id.robotSeekBar);
        robotSwitch =  (SwitchCompat) view.findViewById(R.id.robotSwitch);
        nickTextView = (TextView) view.findViewById(R.id.nickValue);
        rankTextView = (TextView) view.findViewById(R.id.rankValue);
        createdTextView = (TextView) view.findViewById(R.id.createdValue);
        typeTextView = (TextView) view.findViewById(R.id.typeValue);
        leaderboardSwitch = (SwitchCompat) view.findViewById(R.id.hideLeaderboardSwitch);
        suggestedOpponentsSwitch = (SwitchCompat) view.findViewById(R.id.hideSuggestedOpponentsSwitch);
        changeEmailButton = (Button) view.findViewById(R.id.changeEmailButton);
        changeNickButton = (Button) view.findViewById(R.id.changeNickButton);
        logoutButton = (Button) view.findViewById(R.id.logoutButton);
        deleteAccountButton = (Button) view.findViewById(R.id.deleteAccountButton);
        profileImage = (ImageView) view.findViewById(R.id.profileImage);
        blockedTemplateButton = (Button) view.findViewById(R.id.buttonTemplate);
        blockedLayout = (LinearLayout) view.findViewById(R.id.blockLayout);
        noBlockedText = (TextView) view.findViewById(R.id.noBlockedText);
        
        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.optionsGroup);
        // The first radio child starts checked and the block list starts invisible, so the info
        // tab shows first.
        final View myOption = radioGroup.getChildAt(0);
        radioGroup.check(myOption.getId());
        view.findViewById(R.id.blockLayout).setAlpha(0);
        
        // Tabs switch by alpha only, so both layouts stay laid out on top of each other and only
        // their visibility changes.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {  
            	if (checkedId == R.id.radioInfo){
		            view.findViewById(R.id.infoLayout).setAlpha(1);
		            view.findViewById(R.id.blockLayout).setAlpha(0);
            	}
            	if (checkedId == R.id.radioBlocked){
		            view.findViewById(R.id.infoLayout).setAlpha(0);
		            view.findViewById(R.id.blockLayout).setAlpha(1);
            	}
            }
        });
        
        adjustColors((RadioButton) view.findViewById(R.id.radioInfo));
        adjustColors((RadioButton) view.findViewById(R.id.radioBlocked));
        
        //change the size of text views
       	gm.forceTextSize((TextView) view.findViewById(R.id.textView12), 16);
       	gm.forceTextSize((TextView) view.findViewById(R.id.robotpickertext), 16);
       	gm.forceTextSize((TextView) view.findViewById(R.id.nickText), 16);
       	gm.forceTextSize((TextView) view.findViewById(R.id.typeText), 16);
       	gm.forceTextSize((TextView) view.findViewById(R.id.rankText), 16);
       	gm.forceTextSize((TextView) view.findViewById(R.id.createdText), 16);
       	
       	gm.forceTextSize(nickTextView, 16);
       	gm.forceTextSize(rankTextView, 16);
       	gm.forceTextSize(createdTextView, 16);
       	gm.forceTextSize(typeTextView, 16);
       	
       	gm.forceSwitchSize(leaderboardSwitch, 16);
       	gm.forceSwitchSize(suggestedOpponentsSwitch, 16);
       	gm.forceSwitchSize(robotSwitch, 16);
       	
       	gm.forceButtonSize(changeEmailButton, 16);
       	gm.forceButtonSize(changeNickButton, 16);
       	gm.forceButtonSize(logoutButton, 16);
       	gm.forceButtonSize(deleteAccountButton, 16);
       	gm.forceButtonSize(blockedTemplateButton, 16);
       	
    	// Without profile data the screen keeps its styling but gets no values and none of the
    	// action listeners below.
    	if (infoMap == null)
    		return;
    	
    	// The server sends ignoredPlayers as a single map for one player or as a list of maps for
    	// several. The exact class is compared, so any other container type adds no buttons.
    	if (infoMap.get("ignoredPlayers") != null)
    	{
	    	if (infoMap.get("ignoredPlayers").getClass() == LinkedHashMap.class)
	    	{
	    		LinkedHashMap ignoredPlayerMap = (LinkedHashMap) infoMap.get("ignoredPlayers");
	    		String nick = (String) ignoredPlayerMap.get("name");
	            addBlocked(nick);
	    	}
    	
		    if (infoMap.get("ignoredPlayers").getClass() == ArrayList.class)
		    {
		    	 ArrayList<LinkedHashMap> ignoredPlayersAL = (ArrayList<LinkedHashMap>) infoMap.get("ignoredPlayers");
		
		    	 for (LinkedHashMap ignoredPlayerMap : ignoredPlayersAL)
		         {
		    		 String nick = (String) ignoredPlayerMap.get("name");
		             addBlocked(nick);
		         }
		    }
    	}
    	
		// Keeps only the text before the first space of the creation value, for example "A B"
		// becomes "A".
		String created = infoMap.get("created").toString().split(" ")[0];
		int robotIndex = Integer.parseInt(infoMap.get("avatarIndex").toString());
	      
		nickTextView.setText(infoMap.get("nick").toString());
		rankTextView.setText(infoMap.get("elo").toString());

		createdTextView.setText(created);
        
		String loginType = infoMap.get("loginType").toString();
		
		// Facebook and Apple logins show only the provider name. Google shows the email from
		// infoMap, or an empty pair of brackets when it is null. Any other login type shows
		// rm.userKey.
		if (loginType.equalsIgnoreCase("fb"))
			typeTextView.setText(LanguageManager.getSingleton().getLocalizedString(R.string.facebook));
		else if (loginType.equalsIgnoreCase("apple"))
			typeTextView.setText(LanguageManager.getSingleton().getLocalizedString(R.string.apple));
		else if (loginType.equalsIgnoreCase("google"))
		{
			Object object = infoMap.get("email");
			String email =  object == null ? "" : object.toString();
			
			typeTextView.setText(LanguageManager.getSingleton().getLocalizedString(R.string.email) + " (" + email + ")");
		}
		else
			typeTextView.setText(LanguageManager.getSingleton().getLocalizedString(R.string.email) + " (" + rm.userKey + ")"); 

		// Players who sign in through an outside provider cannot change their email here.
		if (loginType.equalsIgnoreCase("apple") ||
				loginType.equalsIgnoreCase("fb") || loginType.equalsIgnoreCase("google"))
			changeEmailButton.setVisibility(View.GONE);
		
		deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          	  
          	  gm.entryBanner("left", LanguageManager.getSingleton().getLocalizedString(R.string.delete_account), LanguageManager.getSingleton().getLocalizedString(R.string.delete_account_warning), 15, false, new MyDialogListener(){
					public void onDialogHidden(){}
					public void cancel(final String enteredText)
					{
						
					}
					public void ok(final String enteredText)
					{
						
						// Deletion goes ahead only if the player typed exactly "deleteme",
						// ignoring surrounding spaces; any other text shows a warning.
						if (enteredText.trim().equals("deleteme"))
						{
							
			                  rm.deleteAccount(new RestMonkeyListener()
			                  {
			                      public void deleteAccountComplete(boolean status){
			                    	  if (status) 
				                      {
			                    		  gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.account_deleted_message), false, false, 0, 0, 1, null);
				
				                          // After logout, goBack runs twice to leave both this
				                          // screen and the one that opened it.
				                          rm.logout();
				                          gm.activity.goBack(null);
				                          gm.activity.goBack(null);
				
				                      }
			                    	  else
			                    	  	  gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.account_delete_error), false, false, 0, 0, 1, null);
			}});
						}
						else
							gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.deleteme_not_typed), false, false, 0, 0, 1, null);
						}
				}).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.delete_button), LanguageManager.getSingleton().getLocalizedString(R.string.no_button));
        
            }
        });
		
		changeNickButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		 gm.entryBanner("left", LanguageManager.getSingleton().getLocalizedString(R.string.change_nickname), LanguageManager.getSingleton().getLocalizedString(R.string.change_nickname_prompt), 15, false, new MyDialogListener(){
					public void onDialogHidden(){}
					public void cancel(final String enteredText)
					{
						
					}
					public void ok(final String enteredText)
					{
                      // A trimmed name must pass the bad-word list and differ from rm.nick,
                      // ignoring case, before it is sent. A false status from the server is
                      // reported as the name already being taken.
                      final String nick = enteredText.trim();

                      if (gm.wordList.isBadWord(nick))
                    	  gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.now_now_title), LanguageManager.getSingleton().getLocalizedString(R.string.bad_word_nickname), false, false, 0, 3, 0, null);
  		            else {
  		            	  
    		            if (nick.equalsIgnoreCase(rm.nick))
    		              	gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.nickname_unchanged), false, false, 0, 3, 0, null);
    		            else {

	  		            	  rm.changeNickname(nick, new RestMonkeyListener(){
			                      public void changeNicknameComplete(Boolean status){
			                    	  
			                    	  if (status)
			                    	  {
				                    	  gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.info), LanguageManager.getSingleton().getLocalizedString(R.string.nickname_changed), false, false, 0, 3, 0, null);
				                    	  // On success the new name is written to the prefs
				                    	  // editor, rm.nick and the label; apply then saves the
				                    	  // prefs without blocking.
				                    	  gm.upwordsPrefsEditor.putString("nick", nick);
				                    	  rm.nick = nick;
				                          nickTextView.setText(nick);
				                          gm.upwordsPrefsEditor.apply();
			                    	  }
			                    	  else
				                    	  gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.info), LanguageManager.getSingleton().getLocalizedString(R.string.nickname_exists), false, false, 0, 3, 0, null);
			                      }
  		            		});

    		             }
  		              }

					}
						}).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.change_button), LanguageManager.getSingleton().getLocalizedString(R.string.cancel));
        	}
        	});
		
		changeEmailButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		gm.entryBanner("left", LanguageManager.getSingleton().getLocalizedString(R.string.change_email), LanguageManager.getSingleton().getLocalizedString(R.string.change_email_prompt), 100, false, new MyDialogListener(){
					public void onDialogHidden(){}
					public void cancel(final String enteredText)
					{
						
					}
					public void ok(final String enteredText)
		                {
		                    final String newemail = enteredText.trim();
		
		                    // Email checks are loose: any trimmed text that is not empty and holds
		                    // both "@" and "." somewhere is sent to the server.
		                    if (newemail.equalsIgnoreCase(""))
		                   		gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.error), LanguageManager.getSingleton().getLocalizedString(R.string.email_empty), false, true, 0, 3, 0, null);
                    	  	else if (!newemail.contains("@") || !newemail.contains("."))
                    		  gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.error), LanguageManager.getSingleton().getLocalizedString(R.string.invalid_email_format), false, true, 0, 3, 0, null);
		                    else 
		                	{
		                    	rm.changeEmail(newemail, new RestMonkeyListener(){
				                      public void changeEmailComplete(Boolean status){
				                    	  
				                    	  if (status)
				                    	  {
						                		  gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.info), LanguageManager.getSingleton().getLocalizedString(R.string.email_changed), false, true, 0, 3, 0, null);
						                		  // The address is stored in lowercase under both
						                		  // "address" and "userKey" in prefs, and the label
						                		  // shows it the same way.
						                		  gm.upwordsPrefsEditor.putString("address", newemail.toLowerCase());
						                    	  gm.upwordsPrefsEditor.putString("userKey", newemail.toLowerCase());
						                    	  gm.upwordsPrefsEditor.apply();
						                    	  typeTextView.setText(LanguageManager.getSingleton().getLocalizedString(R.string.email) + " (" + newemail.toLowerCase() + ")"); 
				                    	  } else
				                    		  gm.banner("LEFT", LanguageManager.getSingleton().getLocalizedString(R.string.error), String.format(LanguageManager.getSingleton().getLocalizedString(R.string.email_change_error), newemail.toLowerCase()), false, true, 0, 6, 0, null);
				                      }});
		                	}
                		}}).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.change_button), LanguageManager.getSingleton().getLocalizedString(R.string.cancel));
        	}
        	});
		
		
		// A stored value of "False" (any case) leaves the hide switch unchecked; any other value
		// checks it. So a checked switch means the player has opted out.
		boolean leaderboardOptOut = infoMap.get("leaderboardOptOut").toString().equalsIgnoreCase("False");
		
		if (leaderboardOptOut)
            leaderboardSwitch.setChecked(false);
		else
            leaderboardSwitch.setChecked(true);
		
		// Attached only after the initial setChecked above, so loading the screen does not send
		// the current value back to the server.
		leaderboardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	leaderboardSwitchAction();
		        }
		    });	
		
		
		// Same rule as the leaderboard: "False" unchecks the hide-suggested-opponents switch,
		// anything else checks it.
		boolean suggestedOptOut = infoMap.get("suggestedOpponentsOptOut").toString().equalsIgnoreCase("False");
		
		if (suggestedOptOut)
			suggestedOpponentsSwitch.setChecked(false);
		else
			suggestedOpponentsSwitch.setChecked(true);
		
		suggestedOpponentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	suggestedOpponentsSwitchAction();
		        }
		    });
       
		
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          	  logoutButtonAction();
            }
        });
        
        // Unlike the other switches, the robot listeners are attached before their initial values
        // are set. Checking the switch for a stored index above 1, and setting the progress, can
        // therefore run robotSwitchAction and robotSeekAction and load a robot image.
        robotSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        	robotSwitchAction();
		        }
		    });
        
        // A seek bar minimum needs API level 26. The range 2 to 42 matches the indices onDestroy
        // can send, and setProgress clamps a stored index of 1 up to 2.
        robotSeek.setMin(2);
        robotSeek.setMax(42);
        
        robotSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser){
            	robotSeekAction(progresValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
                
        
        if (robotIndex > 1)
        	robotSwitch.setChecked(true);
        else
        	robotSwitch.setChecked(false);
        
        robotSeek.setProgress(robotIndex);
        
        // Loads the server image after the robot controls are set up; because this call comes
        // last, the server image is the latest avatar request.
        gm.loadAvatar(profileImage, infoMap.get("image").toString(), false);
        
        profileImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
          	  // Shares the image view with the activity; onDestroy later uploads whatever the view
          	  // shows if this is still set.
          	  gm.activity.photoContainer = profileImage;
          	  	gm.activity.launchPhotoPicker();
            }});
	}
    
    /**
     * Adds one unblock button for nick to blockedLayout, copying size, background, text colors,
     * size, typeface and padding from the template button. Each call hides the "no blocked
     * players" text. After a confirmed and successful unblock the button is only hidden, and that
     * text is not shown again.
     */
    public void addBlocked(final String nick){
    	
    	noBlockedText.setVisibility(View.GONE);
    	
    	final Button newButton = new Button(blockedTemplateButton.getContext());
    	newButton.setLayoutParams(blockedTemplateButton.getLayoutParams());
    	newButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.unblock) + " " + nick);
    	newButton.setBackground(blockedTemplateButton.getBackground());
    	newButton.setTextColor(blockedTemplateButton.getTextColors());
    	// getTextSize returns pixels, so the copy must use the pixel unit to keep the same size.
    	newButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, blockedTemplateButton.getTextSize());
    	newButton.setTypeface(blockedTemplateButton.getTypeface());
    	newButton.setPadding(blockedTemplateButton.getPaddingLeft(), blockedTemplateButton.getPaddingTop(), 
    			blockedTemplateButton.getPaddingRight(), blockedTemplateButton.getPaddingBottom());
    	
    	newButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.alert), String.format(LanguageManager.getSingleton().getLocalizedString(R.string.unblock_question), nick), true, false, 0, 0, 2, new MyDialogListener(){
					public void onDialogHidden(){}
					public void cancel(final String enteredText)
					{
						
					}
					public void ok(final String enteredText)
					{
						RestMonkey.getSingleton().removeIgnoredPlayer(nick, new RestMonkeyListener(){
            				public void ignoredPlayerComplete(boolean status){
            					super.ignoredPlayerComplete(status);
            					
            					if (status)
            					{
            						newButton.setVisibility(View.GONE);
            					}
            				}});
							}});
            }});
    			

    		
    		blockedLayout.addView(newButton);
    	
    	
    	
    }
    
    /**
     * Enables the seek bar only while robots are on, then reloads the avatar so it matches the new
     * switch state.
     */
    public void robotSwitchAction(){
    	
    	robotSeek.setEnabled(robotSwitch.isChecked());
    	robotSeekAction(robotSeek.getProgress());
    	
    }
    
    /**
     * Sends the switch state to the server; the checked state means the leaderboard is hidden. The
     * callback does nothing beyond its default handling, so a failed call leaves the switch as it
     * is.
     */
    public void leaderboardSwitchAction(){
    	
    	rm.setLeaderboardOptOut(leaderboardSwitch.isChecked(), new RestMonkeyListener()
        {
            public void setLeaderboardOptOutComplete(boolean status){
            	super.setLeaderboardOptOutComplete(status);
            	
            }});
    }
    
    /**
     * Sends the hide flag in the same way as the leaderboard switch, with no reaction to the
     * result.
     */
    public void suggestedOpponentsSwitchAction(){
    	
    	rm.setHideSuggestedOpponents(suggestedOpponentsSwitch.isChecked(), new RestMonkeyListener()
            {
                public void setHideSuggestedOpponentsComplete(boolean status){
                	super.setHideSuggestedOpponentsComplete(status);

                }});
    }
    
    /**
     * With robots on, builds a robot image address from a hash of the user key. Index 2 hashes the
     * user key's hash alone. Any other index hashes "index_" followed by that hash; for example,
     * index 5 hashes "5_" plus the hashed key. With robots off, it shows userPhotoLink if it
     * contains "https", otherwise the image field.
     */
    public void robotSeekAction(int robotIdx){
		
		final String email = rm.userKey;
  	  
  	  if (robotSwitch.isChecked())
  	  {
  		  
  		  String key = robotIdx + "_" + rm.hashString(email, false);
		
		  String hash = robotIdx == 2 ? rm.hashString(email, false) : rm.hashString(key, false);
	      // Asks the public robot avatar service for a 150 by 150 image for that hash.
	      String icon = "https://robohash.org/" + hash + "?size=150x150";
  		  gm.loadAvatar(profileImage, icon, false);
  	  }
  	  else 
  	  {
  		  if (infoMap.get("userPhotoLink").toString().contains("https"))		  
  			  gm.loadAvatar(profileImage, infoMap.get("userPhotoLink").toString(), false);
  		  else 
  			  gm.loadAvatar(profileImage, infoMap.get("image").toString(), false);
  		}
    }
    
    /**
     * Gives a radio button a background that changes with its checked state, tinted from two
     * colors of the app theme, with black when an attribute is missing.
     */
    public void adjustColors(RadioButton tb){
    	
    	int[] ATTRIBUTES = new int[] {R.attr.localGameUIColor, R.attr.cellBackgroundColor};
        TypedArray a = gm.activity.obtainStyledAttributes(R.style.AppBaseTheme, ATTRIBUTES);
        int uiColor = a.getColor(0, Color.BLACK);
        int cellBackgroundColor = a.getColor(1, Color.BLACK);
        // TypedArray must be recycled once its values are read.
        a.recycle();
        
		Drawable selectedImage = ContextCompat.getDrawable(getActivity(),R.drawable.rbtn_selector_checked);
		// mutate gives this drawable its own state, so the color filter does not tint other
		// drawables loaded from the same resource.
		selectedImage.mutate().setColorFilter(uiColor, PorterDuff.Mode.MULTIPLY);
		Drawable unselectedImage = ContextCompat.getDrawable(getActivity(),R.drawable.rbtn_selector_notchecked);
		unselectedImage.mutate().setColorFilter(cellBackgroundColor, PorterDuff.Mode.MULTIPLY);
		
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_checked }, 
		    selectedImage);
		// The empty state set matches every state, so it must be added after the checked state or
		// it would always win.
		states.addState(new int[] { }, 
		    unselectedImage);
		      
		tb.setBackground(states);
    }
    
    /**
     * Asks gm.loadAvatar, with no target view and the flag set, for the keys "i_" plus the hashed
     * user key for indices 2 through 41.
     */
    public void preloadRobots(){
    	
    	final String email = rm.userKey;
    	
		for (int i = 2; i < 42; i++)
		{
			String key = i + "_" + rm.hashString(email, false);
			gm.loadAvatar(null, key, true);
		}

	  }
    
    /**
     * Asks for confirmation, then logs out and goes back twice, the same exit that account
     * deletion uses.
     */
    public void logoutButtonAction(){
    	
    	gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.log_out_question), true, false, 0, 0, 2, new MyDialogListener(){
			public void onDialogHidden(){}
			public void cancel(final String enteredText)
			{
				
			}
			public void ok(final String enteredText)
			{
                rm.logout();
                gm.activity.goBack(null);
                gm.activity.goBack(null);
			}});
    }

}
