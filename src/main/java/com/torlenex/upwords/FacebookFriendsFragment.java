/*
 * Shows the user's previous opponents as a list and lets a tap on one send that person a game
 * challenge. onViewCreated clears the list, then asks rm for previous opponents, but only while a
 * current, unexpired Facebook access token exists. The reply is wrapped in a JSONArray and stored
 * in myUsers, and then buildListView sorts the users by name and turns them into row maps behind
 * fixed header cells. An UpwordsListArrayAdapter shows these rows, and the click handler reads the
 * same maps back by position. buildListView does nothing until both myUsers and the fragment's
 * view exist.
 */
package com.torlenex.upwords;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendsFragment extends MyFragment
{
	/**
	 * Users from the last server reply, each a JSON object with "id" and "name"; null means
	 * nothing has loaded, and buildListView then leaves the list as it is.
	 */
	private JSONArray myUsers = null;
	
	
	// ==============================================================================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View v = inflater.inflate(R.layout.facebook_friends_fragment, null);
		
		// Set the width/height on the top layout.
		//
		RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl);
		// The view was inflated with no parent, so the size given to its root in XML is dropped;
		// this makes the root fill its container.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rl.setLayoutParams(lp);
		
		// Setup any handlers for screen controls.
		//
		final ImageView backButton = (ImageView) v.findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gm.activity.goBack(v);
			}
		});
		
		final ListView usersList = (ListView) v.findViewById(R.id.friendList);
		usersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				UpwordsListArrayAdapter la = (UpwordsListArrayAdapter) parent.getAdapter();
				// Each row is one of the HashMaps built in buildListView, so position indexes
				// straight into the adapter's values, headers and spacers included.
				final HashMap<String, String> row = (HashMap<String, String>) la.values.get(position);
				
				// Every cell except the "Invite New Friends" cell offers a challenge.
				//
				String title = row.get("title");
				// The invite cell is excluded, so tapping it brings up no challenge banner.
				if (!title.equalsIgnoreCase("Invite New Friends"))
				{
					// Only ok() sends a challenge; cancel and dismissal do nothing.
					gm.banner("left", "Send Challenge?", "Challenge " + row.get("title") + " to a game?", true, true, 0.0f, 0.0f, 2, new MyDialogListener()
					{
						@Override
						public void ok(String message)
						{
							// Addresses the new game by the row's "fbid" value with id type
							// "fbid", in the current language; both callbacks only defer to the
							// base listener.
							RestMonkey.getSingleton().sendGameTo(row.get("fbid"), "fbid", "left", LanguageManager.getSingleton().currentLanguage(), new RestMonkeyListener()
							{
								@Override
								public void sendGameComplete(String result)
								{
									super.sendGameComplete(result);
								}
								
								@Override
								public void foundError(String errorMessage)
								{
									super.foundError(errorMessage);
								}
								
							});
						}
						
						@Override
						public void cancel(String message)
						{
						}
						
						@Override
						public void onDialogHidden()
						{
						}
					}).configButtonTitles("Yes!", "No");
				}
			}
		});
		
		return v;
	}
	
	// ==============================================================================================
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// Clearing first drops users left from an earlier view, so the list is built only from the
		// new reply that getFriends loads.
		erase();
		getFriends();
	}
	
	// ==============================================================================================
	public void erase()
	{
		myUsers = null;
		buildListView();
	}
	
	// ==============================================================================================
	public void getFriends()
	{
		AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
		// Without a valid token no request is made, and since myUsers stays null no adapter is
		// ever set.
		if ((fbAccessToken != null) && !fbAccessToken.isExpired())
			rm.getPreviousOpponents(new RestMonkeyListener()
			{
				@Override
				public void getPreviousOpponentsComplete(ArrayList<HashMap<String, String>> friends)
				{
					// Sends the opponents through getFriendsComplete, so both callbacks share one
					// path that stores and redraws.
					getFriendsComplete(new JSONArray(friends));
				}
				
				@Override
				public void foundError(String errorMessage)
				{
					// A null message is dropped without showing anything.
					if (errorMessage != null)
						rm.displayError(errorMessage, "left");
				}
				
				@Override
				public void getFriendsComplete(JSONArray users)
				{
					myUsers = users;
					buildListView();
				}
				
			});
	}
	
	// ==============================================================================================
	public void buildListView()
	{
		if (myUsers == null)
			return;
		
		View v = getView();
		if (v == null)
			return;
		
		// Logs each user's name; a missing name only prints a stack trace.
		for (int i = 0; i < myUsers.length(); i++)
		{
			try
			{
				print(myUsers.getJSONObject(i).get("name").toString());
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		
		JSONArray newUsers = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		// Copies the users into a List so Collections.sort can order them; an entry that can't be
		// read is left out.
		for (int i = 0; i < myUsers.length(); i++)
		{
			try
			{
				jsonValues.add(myUsers.getJSONObject(i));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		// Orders by "name" with String.compareTo, which is case-sensitive, so "Zoe" comes before
		// "adam" because uppercase letters have lower code points. When a read fails, any name
		// still unread compares as an empty string.
		Collections.sort(jsonValues, new Comparator<JSONObject>()
		{
			private static final String KEY_NAME = "name";
			
			@Override
			public int compare(JSONObject a, JSONObject b)
			{
				String valA = new String();
				String valB = new String();
				try
				{
					valA = (String) a.get(KEY_NAME);
					valB = (String) b.get(KEY_NAME);
				} catch (JSONException e)
				{
				}
				
				return valA.compareTo(valB);
			}
		});
		
		for (int i = 0; i < myUsers.length(); i++)
		{
			// newUsers takes the sorted order used for the friend rows below.
			newUsers.put(jsonValues.get(i));
		}
		
		ArrayList<HashMap<String, String>> users = new ArrayList<HashMap<String, String>>();
		// Rows go in a fixed order: spacer, invite cell, label, one row per friend, spacer. With 3
		// friends that is 7 rows, and the first friend sits at position 3.
		HashMap<String, String> row = new HashMap<String, String>();
		
		// Add the table's cells.
		//
		if (myUsers != null)
		{
			// =============================================
			// Add a blank line entry at the top.
			//
			row.put("cellType", "blankCell");
			users.add(row);
			
			// =============================================
			// Add an entry to invite new friends.
			//
			row = new HashMap<String, String>();
			row.put("cellType", "emailCell");
			row.put("title", "Invite New Friends");
			row.put("hideDescription", "True");
			users.add(row);
			
			// =============================================
			// Add a label cell that says "Friends with Upwords".
			//
			row = new HashMap<String, String>();
			row.put("cellType", "labelCell");
			row.put("title", "Friends With Upwords");
			users.add(row);
			
			for (int i = 0; i < newUsers.length(); i++)
			{
				// We have to declare this final String[] so that it will be visible in the
				// RestMonkeyListener object that follows.
				//
				final String[] picString = new String[] { null };
				// id and name stay empty strings if the object can't be read.
				String id = "";
				String name = "";
				try
				{
					JSONObject f = newUsers.getJSONObject(i);
					id = f.get("id").toString();
					name = f.get("name").toString();
				} catch (JSONException e1)
				{
					e1.printStackTrace();
				}
				
				// Asks for the friend's picture URL at size 100; the callback writes into
				// picString only when it gets a non-null URL.
				rm.fetchImageURL(id, 100, new RestMonkeyListener()
				{
					@Override
					public void fetchImageURLComplete(String url)
					{
						if (url != null)
							picString[0] = url;
					}
				});
				
				HashMap<String, String> friendRow = new HashMap<String, String>();
				friendRow.put("cellType", "fbFriend");
				friendRow.put("title", name);
				friendRow.put("fbid", id);
				friendRow.put("pic", picString[0]);
				// Every friend row is marked installed and gets the same description.
				friendRow.put("installed", "true");
				friendRow.put("description", "play UPWORDS");
				users.add(friendRow);
			}
			
			// =============================================
			// Add a spacer at the end of the table view.
			//
			row = new HashMap<String, String>();
			row.put("cellType", "blankCell");
			users.add(row);
		}
		
		// Each call builds a new adapter, so the whole list is replaced rather than updated.
		UpwordsListArrayAdapter adapter = new UpwordsListArrayAdapter(getView().getContext(), users);
		final ListView lv = (ListView) v.findViewById(R.id.friendList);
		lv.setAdapter(adapter);
	}
}
