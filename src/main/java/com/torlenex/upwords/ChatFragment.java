/*
 * Shows the chat for one game, identified by myGameID, and lets the player send messages or report
 * the opponent. Sending goes through RestMonkey.sendChat; on success the log is fetched again with
 * getChat and the field is cleared. getChat rebuilds the message list through buildListView and
 * stamps lastUpdate. Chat input is disabled when the game board reports the opponent as blocked,
 * and a safety button opens a banner that can report the opponent.
 */
package com.torlenex.upwords;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONException;

public class ChatFragment extends MyFragment {
	public String myGameID = null;
	public RestMonkey rm = RestMonkey.getSingleton();
	/**
	 * Set to null when the log is erased or a send succeeds, and to the current time after each
	 * fetch.
	 */
	public DateTime lastUpdate = null;
	EditText chatField = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.chat_fragment,null);	
		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl);
		rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		chatField = (EditText)view.findViewById(R.id.chatField);

		final Button sendButton = (Button)view.findViewById(R.id.sendButton);
		sendButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A send is dropped when there is no game, when the opponent is blocked, or when
				// the text is empty or only whitespace.
				if (myGameID == null) return;
				if (gm.activity.gameBoard != null) {
					if ((gm.activity.gameBoard.game != null) &&
							gm.activity.gameBoard.game.opponentBlocked == true) {
						return;
					}
				}
				
				// Prevent empty comments
				if (chatField.getText().toString().trim().equals("")) return;
				
				rm.sendChat(myGameID, chatField.getText().toString(), new RestMonkeyListener() {
					@Override
					public void sendChatComplete(boolean success) {
						if (success) {
							// Clearing lastUpdate before getChat marks the log as stale until the
							// new fetch finishes.
							lastUpdate = null;
							
							// Get the chat
							getChat();
							
							// Empty the field
							chatField.setText("");
						}
					}					
					@Override
					public void foundError(String error) {
						// Only a non-null error message is shown.
						if (error != null)
							rm.displayError(error, "right");
					}
				});		
			}
		});
				
		
		// If the opponent has blocked this player, disable
		if (gm.activity.gameBoard != null) {
			// The same blocked check as the send handler, applied once when the view is built.
			if ((gm.activity.gameBoard.game != null) &&
					gm.activity.gameBoard.game.opponentBlocked == true) {
				chatField.setEnabled(false);
				chatField.setHint(LanguageManager.getSingleton().getLocalizedString(R.string.chat_disabled_blocked));
				sendButton.setEnabled(false);
			}
		}


		
		Button safetyButton = (Button)view.findViewById(R.id.safetyButton);
		safetyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show the safety message with an option to report the opponent
				String safetyMessage = LanguageManager.getSingleton().getLocalizedString(R.string.safety_message);
				
				// Configure it
				MyDialogFragment md = gm.banner("right", LanguageManager.getSingleton().getLocalizedString(R.string.alert), safetyMessage, false, true, 0f, 0f, 2, new MyDialogListener() {
					// Reporting needs a game id; when it succeeds locally a second banner confirms
					// it, and the report call's own result is not checked.
					@Override
					public void ok(String id) throws JSONException {
						if (myGameID != null) {
							rm.reportPlayerForGame(myGameID);
							
							// Tell the user the player was reported
							gm.banner("right", LanguageManager.getSingleton().getLocalizedString(R.string.info), LanguageManager.getSingleton().getLocalizedString(R.string.opponent_reported), false, true, 0f, 3f, 0, null);
						}
					}
					@Override
					public void cancel(String id) {
					}
					@Override
					public void onDialogHidden() {
					}
				});
				md.hideSpinner = true;
				// Button titles are set after gm.banner returns, on the MyDialogFragment it hands
				// back.
				md.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.report_player), LanguageManager.getSingleton().getLocalizedString(R.string.dismiss));
			}	
		});		
		
		
		return view;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// chatField is assigned in onCreateView, which runs first, so eraseAll can clear it here.
		eraseAll();		
    }	
	
	public void eraseAll() {
		lastUpdate = null;
		chatField.setText("");
		buildListView(null);
	}
	
	public void eraseChatLog() {
		lastUpdate = null;
		buildListView(null);
	}
	
	public void eraseChatField() {
		chatField.setText("");
	}
	
	public void getChat() {
		if (myGameID == null) {
			return;
		}
		RestMonkey.getSingleton().getChat(myGameID, new RestMonkeyListener() {
			@Override
			public void getChatComplete(ArrayList result) {
				// Each fetched result refreshes the game board's chat button, if a board exists.
				if (gm.activity.gameBoard != null)
					gm.activity.gameBoard.normalizeChatButton();
				
				// Update the list
				buildListView(result);
				
				// Save latest update time
				lastUpdate = new DateTime();
				
				// Was there a message to update?
				if (result.size() > 0) {
					// Only a non-empty result lets games refresh.
					gm.allowRefreshGames();
				}
			}
			@Override
			public void foundError(String error) {
			}						
		});
	}
	
	public void buildListView(ArrayList<HashMap<String, String>> stats) {
		View view = getView();
		if (view == null) return;
			
		// Chat messages
		ArrayList items = new ArrayList();

		// Leading blank cell; with no messages the list stays empty
		HashMap<String, String> item = new HashMap();
		// A null list gives no rows at all. Any list, even an empty one, gives a blank cell at
		// each end of the messages.
		if (stats != null) {
			item.put("cellType", "blankCell");
			items.add(item);
			
			for (HashMap<String, String> stat : stats) {
				item = new HashMap();
				// Only a "you" value of "false", in any letter case, marks a message as the
				// opponent's; any other value shows it as the player's own.
				if (stat.get("you").equalsIgnoreCase("false")) {
					item.put("cellType", "chatCellSomeone");			
				} else {
					item.put("cellType", "chatCellMine");		
				}
				item.put("chat", stat.get("chat"));
				item.put("date", stat.get("date"));
				items.add(item);
			}
			
			item = new HashMap();
			item.put("cellType", "blankCell");
			items.add(item);
		}
	
		// Update the chat list
		ListView myList = (ListView) view.findViewById(R.id.chatList);
		UpwordsListArrayAdapter ua = new UpwordsListArrayAdapter(getView().getContext(), items);
		// Rebuilding replaces the adapter, so the selection below scrolls to the last row, which
		// is the trailing blank cell whenever messages exist.
		myList.setAdapter(ua);
		
		// Select the final entry
		myList.setSelection(myList.getCount() - 1);		
	}
}
