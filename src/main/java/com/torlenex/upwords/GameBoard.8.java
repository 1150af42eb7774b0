package com.torlenex.upwords;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class GameBoard extends RelativeLayout implements View.OnTouchListener {

	public int myYOffset = 0;
	public int swapMode = 0;
	public MyDialogFragment swapBanner = null;

	public TileTray tileTray;
	public TileBoard tileBoard;
	public boolean readyToLoadGame = true;
	public Game game = null;
	public Tile activeTile = null;

	public GlobalMonkey gm = GlobalMonkey.getSingleton();
	public RestMonkey rm = RestMonkey.getSingleton();

	/**
	 * Reused for both the board and tray hit tests, so no Rect is allocated per move event.
	 */
	private final Rect boardRect = new Rect(); //cache

	/**
	 * Filled only on ACTION_DOWN and read through MOVE and UP, so hit tests use the positions the
	 * board and tray had when the drag began.
	 */
	private final int[] cachedBoardLoc = new int[2]; //cache and refresh 
	private final int[] cachedTrayLoc = new int[2]; //cache and refresh
	
	/**
	 * Returns {banner title, body text}.
	 */
	public String[] getBannerText(boolean duplicateMessage) {
		String[] rv = new String[2];
		String bannerString = "";
		String msgString = "";

		//game over banner string
		if (game.gameFinished) {

			bannerString = LanguageManager.getSingleton().getLocalizedString(R.string.game_over_title);
			// Stays true only if every player has player 0's score and nobody resigned. With one
			// player it is never used.
			Boolean tie = true;	
			Player p1 = game.getPlayer(0);

			//first pass - check for tie or resignation
			for (int i = 0; i < game.getNumPlayers(); i++) {
				Player p = game.getPlayer(i);
				if (p.score != p1.score) {
					tie = false;
				}
				if (p.resigned) {
					tie = false;
				}
			}

			//2nd pass - check for high score person
			int topScore = -100000000;
			Player topPlayer = null;
			for (int i = 0; i < game.getNumPlayers(); i++) {

				Player p = game.getPlayer(i);
				boolean addNumbers = p.computerPlayer;
				String spec = "";
				if (p.resigned) {
					spec = " " + LanguageManager.getSingleton().getLocalizedString(R.string.resigned);
				}
				msgString = msgString + p.name + spec + " : " + p.score+"\n";

				if (p.resigned) {
					tie = false;
				}
				else if (p.score > topScore && p.resigned == false) {
					topScore = p.score;
					topPlayer = p;
				}
			}

			if (game.getNumPlayers() > 1) {
				bannerString = topPlayer.name + " " + LanguageManager.getSingleton().getLocalizedString(R.string.player_wins);
				msgString = "\n"+msgString;
				if (tie) {
					bannerString = LanguageManager.getSingleton().getLocalizedString(R.string.tie_game);
				}
			}
			else {
				// A one-player game shows no score list.
				msgString = "";
			}

			if (game.getNumPlayers() == 1) {
				bannerString = LanguageManager.getSingleton().getLocalizedString(R.string.game_over_title);
			}

		}
		
		
		//standard game progress banner
		else {			
			if (game.online) {

				String otherName ="";
				String otherPossessive = "";
				
				// On your turn the last move was the opponent's, found through getNextPlayer.
				// Otherwise the last move was yours.
				if (game.onlineYourTurn) {
					otherName = toTitleCase(game.getNextPlayer().name);
					otherPossessive = LanguageManager.getSingleton().getLocalizedString(R.string.their);
				}
				else {
					otherName = LanguageManager.getSingleton().getLocalizedString(R.string.you);
					otherPossessive = LanguageManager.getSingleton().getLocalizedString(R.string.your);
				}
				bannerString = otherName + " " + LanguageManager.getSingleton().getLocalizedString(R.string.played);
				msgString = game.lastWordsPlayed.toUpperCase() + "\n\n" + String.format(LanguageManager.getSingleton().getLocalizedString(R.string.for_points), game.lastPointsRecieved);

				if (game.lastPlayerAction.equalsIgnoreCase("pass")) {
					bannerString = otherName+" "+String.format(LanguageManager.getSingleton().getLocalizedString(R.string.passed_turn), otherPossessive);
					
					if (game.passTurnCount == 1) {
						msgString = LanguageManager.getSingleton().getLocalizedString(R.string.there_has_been_pass);
					}
					else {
						msgString = String.format(LanguageManager.getSingleton().getLocalizedString(R.string.there_have_been_passes), game.passTurnCount);
					}
				}
				
				if (game.lastPlayerAction.equalsIgnoreCase("swap")) {
					bannerString = otherName+" "+LanguageManager.getSingleton().getLocalizedString(R.string.swapped_tile);
					msgString = "";
				}
				
				if (game.sevenTileBonus) {
					msgString += LanguageManager.getSingleton().getLocalizedString(R.string.bonus_points_seven_tiles);
				}
			}
			else {

				//offline games
				String otherName;
				String otherPossessive;
				
				if (game.getNumPlayers() == 1) {
					otherName = LanguageManager.getSingleton().getLocalizedString(R.string.you);
					otherPossessive = LanguageManager.getSingleton().getLocalizedString(R.string.your);
				}
				else {
					otherName = toTitleCase(game.getPreviousPlayer().name);
					otherPossessive = LanguageManager.getSingleton().getLocalizedString(R.string.their);
				}
								
				bannerString = otherName + " " + LanguageManager.getSingleton().getLocalizedString(R.string.played);
							
				// This is the pass-the-device variant. It addresses the player about to move and
				// prefixes the body with who played.
				if (duplicateMessage) { 
					bannerString = String.format(LanguageManager.getSingleton().getLocalizedString(R.string.pass_to), game.getCurrentPlayer().name);	
					msgString = "";
					if (game.moveID == 1) {
						msgString = toTitleCase(game.getCurrentPlayer().name) + " " + LanguageManager.getSingleton().getLocalizedString(R.string.begins_play);
					}
					else {
						msgString = toTitleCase(game.getPreviousPlayer().name) + " " + LanguageManager.getSingleton().getLocalizedString(R.string.played)+"\n\n";
					}									
				}

				msgString += game.lastWordsPlayed.toUpperCase() + "\n\n" + String.format(LanguageManager.getSingleton().getLocalizedString(R.string.for_points), game.lastPointsRecieved);

				if (game.lastPlayerAction.equalsIgnoreCase("pass")) {
					
					String spec = "";
					
					if (duplicateMessage) {
						spec = otherName+" "+String.format(LanguageManager.getSingleton().getLocalizedString(R.string.passed_turn_local), otherPossessive)+"\n\n";
					}
					else {
						bannerString = otherName+" "+String.format(LanguageManager.getSingleton().getLocalizedString(R.string.passed_turn_local), otherPossessive);
					}
					
					if (game.passTurnCount == 1) {
						msgString = spec + LanguageManager.getSingleton().getLocalizedString(R.string.there_has_been_pass);
					}
					else {
						msgString = spec + String.format(LanguageManager.getSingleton().getLocalizedString(R.string.there_have_been_passes), game.passTurnCount);
					}
				}
				
				if (game.lastPlayerAction.equalsIgnoreCase("swap")) {
					
					if (duplicateMessage) {
						msgString = otherName+" "+LanguageManager.getSingleton().getLocalizedString(R.string.swapped_tile);
					}
					else {
						bannerString = otherName+" "+LanguageManager.getSingleton().getLocalizedString(R.string.swapped_tile);
						msgString = "";
					}
					
				}

				// Offline, the seven-tile bonus is read from the tiles just played. Online it
				// comes from the game flag.
				if (tileBoard.getNumJustPlayedTiles() == 7) {
					msgString += LanguageManager.getSingleton().getLocalizedString(R.string.bonus_points_seven_tiles);
				}

				// On the first move this replaces the whole body, including any pass or swap text.
				if (game.moveID == 1) {
					msgString = toTitleCase(game.getCurrentPlayer().name) + " " + LanguageManager.getSingleton().getLocalizedString(R.string.begins_play);
				}
			}

		}
		
		rv[0] = bannerString;
		rv[1] = msgString;
		return rv;
	}

	/**
	 * Every early return calls done(). For a finished game, done() runs only from the ok button;
	 * cancel never calls it.
	 */
	public void showSummaryMessage(float minDelay, final MyDoneListener resultListener) {

		
		if (game == null) {
			if (resultListener != null) {
				resultListener.done();							
			}
			return;
		}

		String[] bannerText = getBannerText(false);
		String bannerString = bannerText[0];
		String msgString = bannerText[1];

		if (game.gameFinished) {

			float wait = minDelay;
			boolean showButtons = false;
			int bannerType = 0;
			
			if (game.online) {
				wait = minDelay;
				showButtons = true;
				bannerType = 2;
			}
			else {
				wait = minDelay;
			}

			MyDialogFragment df = gm.banner("CENTER", bannerString, msgString, showButtons, false, wait, 6, bannerType, new MyDialogListener() {

				@Override
				public void ok(String value) {
					
					if (game.computerChallenge) {
						gm.viewChallengeLeaderboardWithChallengeID(game.gameID);
					}
					else {
						int offlineLimit = gm.getOnlineGameLimit();
						// A rematch is refused once the active online game count reaches the
						// limit.
						if (gm.getActiveOnlineGames() >= offlineLimit) {
							
							gm.showActiveGameLimit(offlineLimit, "Can't Rematch");
	
							if (resultListener != null) {
								resultListener.done();							
							}
							return;
						}
						
						RestMonkey.getSingleton().sendGameTo(game.getNextPlayer().name,  "nick", "center", game.language, new RestMonkeyListener() {
							
							@Override
							public void sendGameComplete(String news) {
								super.sendGameComplete(news);
							}
							
							@Override
							public void foundError(String data) {
								super.foundError(data);
							}					
						});
					}
					
					if (resultListener != null) {
						resultListener.done();							
					}
				}
				@Override
				public void cancel(String value) {
				}
				@Override
				public void onDialogHidden() {

					if (gm.showedInitalPaywall() == false) {
						gm.displayPayWallFragment(null, null);
					}
				}
			});
			
			if (game.online) {
				
				if (game.computerChallenge) {
					df.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.view_leaderboard), LanguageManager.getSingleton().getLocalizedString(R.string.dismiss));
				}
				else {
					df.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.rematch), LanguageManager.getSingleton().getLocalizedString(R.string.dismiss));
				}
				
				// Confetti only when the banner names the local user's nick as the winner.
				if (bannerString.equalsIgnoreCase(rm.nick+" wins!")) {
					showConfetti();
				}
			}
		}
		else {

			// The first move has nothing to summarize.
			if (game.moveID == 1) {
				if (resultListener != null) {
					resultListener.done();							
				}
				return;
			}
			
			int bannerType = 4;
			if (game.lastPlayerAction.equalsIgnoreCase("pass")) {
				bannerType = 8;
			}
			
			if (gm.allowLastMoveSummary() == false) {
				if (resultListener != null) {
					resultListener.done();							
				}
				return;
			}
						
			gm.banner("CENTER", bannerString, msgString, false, false, minDelay, bannerType, 0, new MyDialogListener() {
				@Override
				public void onDialogHidden() {
					if (resultListener != null) {
						resultListener.done();							
					}
				}
				@Override
				public void ok(String value) {
				}
				@Override
				public void cancel(String value) {
				}
			});
		}
	}

	public void enableGameLoading() {

		readyToLoadGame = true;
	}

	public void disableGameLoading() {
		readyToLoadGame = false;
	}
			
	/**
	 * line must be non-null and non-empty; substring(0, 1) throws on an empty string.
	 */
	public String toTitleCase(String line) {
		String captital = line.substring(0, 1).toUpperCase();
		String rest = line.substring(1);
		line = captital+rest;
		return line;
	}

	
	
	/**
	 * Sums offsets up the parent chain until the parent is the root view. Every ancestor on the
	 * way must be a View.
	 */
	public int getRelativeLeft(View myView) {

		if (myView.getParent() == myView.getRootView()) {
			return myView.getLeft();
		} else {
			return myView.getLeft() + getRelativeLeft((View) myView.getParent());
		}

	}

	private int getRelativeTop(View myView) {

		if (myView.getParent() == myView.getRootView()) {
			return myView.getTop();
		} else {
			return myView.getTop() + getRelativeTop((View) myView.getParent());
		}

	}

	
	/**
	 * Uses exact class equality, so subclasses of Tile are not counted. Only tiles that are direct
	 * children of this layout are returned.
	 */
	public ArrayList<Tile> getLimboTiles() {
		ArrayList<Tile> rv = new ArrayList<Tile>();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getClass().equals(Tile.class)) {
				rv.add((Tile)getChildAt(i));
			}
		}
		return rv;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Raw coordinates are screen-based and are compared with the cached screen locations; the
		// local ones position the tile inside this layout.
		int rawX = (int) event.getRawX();
		int rawY = (int) event.getRawY();
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();

		// Local copy, since this.activeTile is cleared during the gesture, in the swap path and at
		// ACTION_UP, while the tile is still being handled.
		Tile activeTile = this.activeTile;
		if (activeTile == null) {
			// Returning false on a touch with no active tile lets the gesture go to other views;
			// the true at the end keeps the MOVE and UP events coming.
			return false;
		}

		TileView lastParent = activeTile.lastParent;
		//a dragged tile is drawn at 1.5x the board tile size
		int dragTileSize = (int) Math.round(tileBoard.mTileSize * 1.5);
		int[] zoomOffset = new int[2];

		// The mask strips the pointer-index bits, so multi-touch variants compare as their base
		// action.
		int actionMask = event.getAction() & MotionEvent.ACTION_MASK;

		switch (actionMask) {

		case MotionEvent.ACTION_DOWN: {

			// swapMode 1 waits for a tile to be picked and moves to 2 when one is. Any nonzero
			// mode makes MOVE and UP do nothing.
			if (swapMode == 1) {
				//tile picked up for swapping
				swapMode = 2;
				if (swapBanner != null) {
					swapBanner.hide();
				}
				// A view can have only one parent, so the tile is detached from its cell before
				// addView; adding it while still attached would throw.
				if (activeTile.removeParent()) {
					lastParent.mBaseArray[activeTile.row][activeTile.col].removeView(activeTile);
				}
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dragTileSize, dragTileSize);
				// Centers the dragged tile under the finger, e.g. touchX 200 with dragTileSize 60
				// gives leftMargin 170; the top is also shifted up by myYOffset.
				params.leftMargin = touchX - dragTileSize / 2;
				params.topMargin = touchY - dragTileSize / 2 - myYOffset;
				addView(activeTile, params);
				activeTile.mTileSize = dragTileSize;
				activeTile.shadowLevel = 0;
				activeTile.covered = false;
				activeTile.stackHeight = 0;
				activeTile.showMaxHeightIndicator = false;
				// Cleared before swapTileEnd, so later events in this gesture return false until a
				// new tile is set.
				this.activeTile = null;
				swapTileEnd(activeTile);
				return true;
			}
			if (swapMode != 0) {
				return true;
			}

			tileBoard.cancelGlowWords();
			// Sliding is off for the drag so the menu does not take the swipe. At ACTION_UP it is
			// turned back on only when the board is unzoomed and the screen is portrait.
			gm.activity.getSlidingMenu().setSlidingEnabled(false);

			if (activeTile.removeParent()) {
				lastParent.mBaseArray[activeTile.row][activeTile.col].removeView(activeTile);
			}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dragTileSize, dragTileSize);
			params.leftMargin = touchX - dragTileSize / 2;
			params.topMargin = touchY - dragTileSize / 2 - myYOffset;
			addView(activeTile, params);
			activeTile.mTileSize = dragTileSize;
			activeTile.shadowLevel = 0;
			activeTile.covered = false;
			activeTile.stackHeight = 0;
			activeTile.showMaxHeightIndicator = false;
			activeTile.setTranslationZ(20.0f);

			lastParent.redrawStack(activeTile.row, activeTile.col);
			lastParent.redrawStack(activeTile.row + 1, activeTile.col);

			// Lifting a tile off the board drops the old score preview.
			if (activeTile.lastParent == tileBoard) {
				tileBoard.scoreBadge.hide();
				tileBoard.currentPointsTile = null;
				tileBoard.rankBadge.hide();
			}

			gm.playSound("click1");

			//screen positions are cached for the rest of the drag
			tileBoard.getLocationOnScreen(cachedBoardLoc);
			tileTray.getLocationOnScreen(cachedTrayLoc);
			updateGameUI();
			break;
		}
		case MotionEvent.ACTION_MOVE: {

			if (swapMode != 0) {
				return true;
			}

			// Hovering over the tray frees the tray spot in the column under the finger.
			boardRect.set(cachedTrayLoc[0], cachedTrayLoc[1], cachedTrayLoc[0] + tileTray.getWidth(), cachedTrayLoc[1] + tileTray.getHeight());
			if (boardRect.contains(rawX, rawY)) {
				int[] trayLoc = tileTray.getRowCol(rawX - cachedTrayLoc[0], rawY - cachedTrayLoc[1]);
				if (trayLoc != null) {
					tileTray.freeTraySpot(trayLoc[1]);
				}
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dragTileSize, dragTileSize);
			params.leftMargin = touchX - dragTileSize / 2;
			params.topMargin = touchY - dragTileSize / 2 - myYOffset;
			activeTile.setLayoutParams(params);
			break;
		}
		case MotionEvent.ACTION_UP: {

			if (swapMode != 0) {
				return true;
			}

			if (tileBoard.scaleFactor == 1.0f && gm.isPortrait()) {
				gm.activity.getSlidingMenu().setSlidingEnabled(true);
			}

			// The board is tested before the tray, so where they overlap the board wins.
			boardRect.set(cachedBoardLoc[0], cachedBoardLoc[1], cachedBoardLoc[0] + tileBoard.getWidth(), cachedBoardLoc[1] + tileBoard.getHeight());
			TileView destView = null;
			int[] destLoc = null;

			if (boardRect.contains(rawX, rawY)) {
				destLoc = tileBoard.getRowCol(rawX - cachedBoardLoc[0], rawY - cachedBoardLoc[1]);
				destView = tileBoard;
			}

			if (destView == null) {
				boardRect.set(cachedTrayLoc[0], cachedTrayLoc[1], cachedTrayLoc[0] + tileTray.getWidth(), cachedTrayLoc[1] + tileTray.getHeight());

				if (boardRect.contains(rawX, rawY)) {
					destLoc = tileTray.getRowCol(rawX - cachedTrayLoc[0], rawY - cachedTrayLoc[1]);
					destView = tileTray;
				}
			}

			//drop on the target spot, else put the tile back where it came from
			if (destView != null && destLoc != null && (destView.addTile(activeTile, destLoc[0], destLoc[1])
					|| lastParent.addTile(activeTile, activeTile.row, activeTile.col))) {
				if (gm.allowAutoZoom()) {
					activeTile.lastParent.zoomBoard(rawX - zoomOffset[0], rawY - zoomOffset[1]);
				}

				//scoring hook
				if (activeTile.lastParent == tileBoard) {
					// The badges appear only for a positive score, and currentPointsTile tracks
					// the last tile dropped on the board.
					tileBoard.scoreRound(game.trialUpgrade);
					if (tileBoard.score > 0) {
						tileBoard.scoreBadge.show(tileBoard, activeTile, tileBoard.score);
						tileBoard.rankBadge.show(tileBoard, activeTile, false);
					}
					else {
						tileBoard.scoreBadge.hide();
						tileBoard.rankBadge.hide();
					}
					tileBoard.currentPointsTile = activeTile;
				}
			}
			else {
				activeTile.snapBack();
				tileBoard.currentPointsTile = null;
			}

			// Restores the elevation raised at ACTION_DOWN so the tile stops drawing above its
			// neighbours.
			activeTile.setTranslationZ(0.0f);
			updateGameUI();
			gm.playSound("click2");
			this.activeTile = null;
			break;
		}
		default:
			break;

		}

		return true;
	}

	public void hideScreenShot() {
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	public void showScreenShot() {
	}

}
