/*
 * Lists the games stored on the device in Active and Completed sections, under a cell that opens
 * CreateLocalGameFragment. Each time the fragment becomes visible or resumes, refreshGames reads
 * gm.getLocalGames, tags each game as a localGameCell and splits the games by "gameFinished". It
 * trims the completed games to 10, deleting the rest, and passes both lists to buildListView.
 * onViewCreated first calls buildListView with nulls, which shows only the spacer and create
 * cells. The "reverseGameOrder" preference flips each section's order.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;

public class LocalGamesFragment extends MyFragment
{
	// ---------------------------------------------------------------------------------------------
	final LocalGamesFragment This = this;
	public GlobalMonkey gm = GlobalMonkey.getSingleton();
	public RestMonkey rm = RestMonkey.getSingleton();
	
	public DateTime lastUpdate = null;
	public ListView gamesList = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.local_games_fragment, null);
		
		// Set the width/height on the top layout.
		//
		RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rl.setLayoutParams(lp);
		
		gamesList = (ListView) v.findViewById(R.id.gamesList);
		
		final ImageView backButton = (ImageView) v.findViewById(R.id.backbutton);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gm.activity.goBack(v);
			}
		});
		gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				GameListArrayAdapter la = (GameListArrayAdapter) parent.getAdapter();
				// Rows are the maps built in buildListView; only a createGameCell tap does
				// anything, and other rows just log their type.
				final HashMap<String, String> row = (HashMap<String, String>) la.values.get(position);
				final String cellType = row.get("cellType");
				
				if (cellType.equals("createGameCell"))
				{
					CreateLocalGameFragment f = new CreateLocalGameFragment();
					gm.activity.pushFragment(f, true, "CreateLocalGameFragment");
				}
				else
				{
					print("cell is type " + cellType);
				}
			}
		});
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		buildListView(null, null);
	}
	
	@Override
	protected void fragmentIsVisible()
	{
		super.fragmentIsVisible();
		lastUpdate = null;
		refreshGames();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		lastUpdate = null;
		refreshGames();
	}
	
	// ==============================================================================================
	public void shrinkTo(ArrayList<HashMap<String, String>> games, int maxSize)
	{
		// gamesSize is read once because the list shrinks inside the loop. Games are removed from
		// the end, so the first maxSize are kept; with 13 completed and a limit of 10, the 13th,
		// 12th and 11th are deleted, each also removed from storage by its "gameID".
		int gamesSize = games.size();
		if (maxSize >= gamesSize)
			return;
		
		for (int i = maxSize; i < gamesSize; i++)
		{
			gm.deleteLocalGame(games.get(games.size() - 1).get("gameID"));
			games.remove(games.size() - 1);
		}
	}
	
	// ==============================================================================================
	public void refreshGames()
	{
		gm.print("Refreshing Local Games!");
		
		ArrayList<HashMap<String, String>> activeGames = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> completedGames = new ArrayList<HashMap<String, String>>();
		
		for (HashMap<String, String> game : gm.getLocalGames())
		{
			game.put("cellType", "localGameCell");
			// Any value other than "false", in any letter case, counts as completed.
			if (game.get("gameFinished").equalsIgnoreCase("false"))
			{
				activeGames.add(game);
			}
			else
			{
				// Completed games.
				//
				if (gm.getNumCompletedGames() < 10)
					gm.appendCompletedGame(game.get("gameID"));
				
				completedGames.add(game);
			}
		}
		
		// Trim the Completed Games down to 10 entries.
		//
		shrinkTo(completedGames, 10);
		
		// Now build the ListView with all the entries.
		//
		buildListView(activeGames, completedGames);
	}
	
	// ==============================================================================================
	public void buildListView(ArrayList activeGames, ArrayList completedGames)
	{
		// Without a view nothing is built and the current adapter stays.
		if (getView() == null)
			return;
		
		ArrayList<HashMap<String, String>> mFilteredList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> row = new HashMap<String, String>();
		
		// Add the table's cells.
		//
		// =============================================
		// Add a blank line entry at the top.
		//
		row.put("cellType", "blankCell");
		mFilteredList.add(row);
		
		// =============================================
		// Add a cell to create a new local game.
		//
		HashMap<String, String> newRow = new HashMap<String, String>();
		newRow.put("cellType", "createGameCell");
		mFilteredList.add(newRow);
		
		// Grab the sort order pref.
		//
		boolean reverseOrder = gm.upwordsPrefs.getBoolean("reverseGameOrder", false);
		
		// =============================================
		// Build the "Active Games" section, if we have any active games.
		//
		if (activeGames != null)
		{
			if (activeGames.size() > 0)
			{
				row = new HashMap<String, String>();
				row.put("cellType", "labelCell");
				row.put("title", "Active Games");
				mFilteredList.add(row);
				
				// Reverse the order if necessary.
				//
				if (reverseOrder)
					Collections.reverse(activeGames);
				
				mFilteredList.addAll(mFilteredList.size(), activeGames);
			}
			
			// =============================================
			// Build the "Completed Games" section, if we have any completed games.
			//
			if (completedGames.size() > 0)
			{
				row = new HashMap<String, String>();
				row.put("cellType", "labelCell");
				row.put("title", "Completed Games");
				mFilteredList.add(row);
				
				// Reverse the order if necessary.
				//
				if (reverseOrder)
					Collections.reverse(completedGames);
				
				mFilteredList.addAll(mFilteredList.size(), completedGames);
			}
			
			// =============================================
			// Add a spacer at the end of the table view.
			//
			row = new HashMap<String, String>();
			row.put("cellType", "blankCell");
			mFilteredList.add(row);
		}
		
		// Create an adapter using the filtered list.
		//
		GameListArrayAdapter adapter = new GameListArrayAdapter(getView().getContext(), mFilteredList);
		// gamesList was set in onCreateView, which always runs before there is a view to check.
		gamesList.setAdapter(adapter);
	}
	
}
