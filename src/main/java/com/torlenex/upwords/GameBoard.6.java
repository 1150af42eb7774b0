package com.torlenex.upwords;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Board view that submits the current move, advances local or online games, and drives hints and
 * the Best Play recap. Most fields are shared with the tile, tray and score views it owns.
 */
public class GameBoard extends RelativeLayout implements View.OnTouchListener {

	/**
	 * Any non-zero value blocks submitMove, so a move cannot be submitted while swapping.
	 */
	public int swapMode = 0;
	
	public Game game = null;

	/** All valid moves for the current player (see {@link #storeAllPossibleMoves()}). */
	public List<GameMove> allPossibleMoves = null;

	public GlobalMonkey gm = GlobalMonkey.getSingleton();
	public RestMonkey rm = RestMonkey.getSingleton();
	public TileBoard tileBoard;
	public TileTray tileTray;
	public ScoreArea scoreArea;
	public ScoreMonkey scoreMonkey = null;
	/** Main-thread handler for delayed board reloads. */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Last best-play result, kept so the recap can be re-opened. */
	private BestPlayReveal.Result lastBestPlayResult = null;

	/**
	 * Re-opens the Best Play recap with the cached result.
	 * No-op if there is no game or no cached result.
	 */
	public void reopenBestPlayAfterDictionary() {
		// Reopening passes autoPlaceOnShow = true, unlike the first showing.
		if (game == null) return;
		if (lastBestPlayResult == null) return;
		presentBestPlayDialog(lastBestPlayResult, true);
	}

	/**
	 * Shows the Best Play recap using the board and pre-draw tray snapshot of the last move.
	 */
	private void presentBestPlayDialog(BestPlayReveal.Result result) {
		presentBestPlayDialog(result, false);
	}

	/**
	 * Caches the result first, so reopenBestPlayAfterDictionary can show the same recap again
	 * later.
	 */
	private void presentBestPlayDialog(BestPlayReveal.Result result, boolean autoPlaceOnShow) {
		lastBestPlayResult = result;
		BestPlayDialog dlg = new BestPlayDialog(gm.activity);
		// Transparent + inset background so the card's drop shadow reads against the screen.
		ColorDrawable bg = new ColorDrawable(android.graphics.Color.TRANSPARENT);
		dlg.getWindow().setBackgroundDrawable(new InsetDrawable(bg, 0));
		dlg.game = game;
		// Null snapshots become empty strings, so the dialog never receives null for board or
		// tray.
		dlg.snapshotBoard = game.lastMoveBoardString == null ? "" : game.lastMoveBoardString;
		dlg.snapshotTray = game.lastPreDrawTray == null ? "" : game.lastPreDrawTray;
		dlg.bestMove = result.bestMove;
		dlg.bestScore = result.bestScore;
		dlg.bestWord = result.bestWord != null ? result.bestWord : "";

		// Score and name fields are set only for games with at least two players; otherwise the
		// dialog keeps its defaults. Player 0 is treated as "you" and player 1 as "them".
		if (game.players != null && game.players.size() >= 2) {
			// Score before the move is the total minus the last move's points, e.g. 120 - 30 = 90.
			dlg.yourPreScore = game.getPlayer(0).score - game.lastPointsRecieved;
			dlg.theirPreScore = game.getPlayer(1).score;
			dlg.yourActualScore = game.lastPointsRecieved;
			dlg.yourName = game.getPlayer(0).name;
			dlg.theirName = game.getPlayer(1).name;
		}

		// Charges at most one token per move. The revealed flag blocks a repeat charge, and
		// submitMove clears it for the next move. Nothing is charged when tokens are 0 or below.
		dlg.chargeBlock = new Runnable() {
			@Override
			public void run() {
				if (game.lastBestPlayRevealed) return;
				if (gm.getTokens() <= 0) return;
				gm.useTokens(1);
				game.lastBestPlayRevealed = true;
				// The revealed flag is persisted so the charge survives a reload: through the
				// server for online games, in local storage otherwise.
				if (game.online) {
					rm.setBestPlayUsed(game);
				} else {
					saveLocalGame();
				}
			}
		};
		dlg.autoPlaceOnShow = autoPlaceOnShow;
		dlg.show();
	}

	/**
	* Called when the player submits their move. Records the move on the game, scores it
	* and hands off to the online or local update.
	*/
	public void submitMove() {
		if (game == null) return;
		if (swapMode != 0) return;

		// Play a nice sound
		gm.playSound("acceptMove");
		// Track for app rating prompt
		AppRater.addSignificantEvent(gm.activity);

		// Get the tiles being played...
		ArrayList<Tile> playTiles = new ArrayList<Tile>();
		// Top tiles still marked trayMember are the ones placed this turn.
		Tile[] boardTiles = tileBoard.getAllTopTiles();
		for (Tile tile : boardTiles) {
			if (tile != null) {
				if (tile.trayMember == true) {
					playTiles.add(tile);
				}
			}
		}
		// fresh move — drop any lingering Best Play reveal state
		game.lastBestPlayRevealed = false;
		// save pre-draw tray and board string
		if (playTiles.size() > 0) {
			// The pre-draw tray is the remaining tray letters followed by the played letters, e.g.
			// tray "A B" and played "C D" give "A B C D". It must be built before
			// drawTilesForCurrentPlayer refills the tray. Blank or null letters are skipped.
			ArrayList<String> trayLetters = new ArrayList<String>();
			for(Tile t : tileTray.getAllTrayTiles()){
				if (t != null && t.letter != null && !t.letter.isEmpty()) {
					trayLetters.add(t.letter);
				}
			}
			for(Tile t : playTiles){
				if (t.letter != null && !t.letter.isEmpty()) {
					trayLetters.add(t.letter);
				}
			}
			game.lastPreDrawTray = TextUtils.join(" ", trayLetters);
			// Taken before game.tileBoard is overwritten with the exported board below, so this is
			// the board as it was before this move.
			game.lastMoveBoardString = game.tileBoard == null ? "" : game.tileBoard;
		} else {
			game.lastPreDrawTray = "";
			game.lastMoveBoardString = "";
		}

		// Current player's tiles set from their just placed tiles
		if (game.lastPlayerAction != "swap") {
			// Only a human's tiles come from the on-screen tray.
			if (game.isCurrentPlayerHuman()) {
				game.getCurrentPlayer().setTilesFromTray(tileTray);
			}

			// Current player's tiles drawn to replace tray
			game.drawTilesForCurrentPlayer();
		}

		// the just played tiles are no longer considered part of the tray
		tileBoard.setAllJustPlayedStatus();
		// all tray member status removed
		tileBoard.removeAllTrayMemberStatus();
		//
		// board updated with new tile board
		game.tileBoard = tileBoard.exportTileBoardString();
		//
		// Build Words played string
		String words = "";
		if (tileBoard.words != null) {
			if (tileBoard.words.size() > 0) {
				// track words played
				for (String w : tileBoard.words) {
					// Each word is followed by a space; the trim below removes the last one.
					words += w + " ";
				}
			}
		}
		//
		game.lastWordsPlayed = words.trim(); // trim() removes the trailing space
		game.lastWordsPlayedExtra = tileBoard.lastWordsPlayed;
		// Recorded before it is added to the player's score; the Best Play dialog subtracts it to
		// get the pre-move score.
		game.lastPointsRecieved = tileBoard.score;
		// add to player's score
		game.getCurrentPlayer().score += tileBoard.score;

		// The bonus applies only when exactly seven tiles were placed this turn.
		if (tileBoard.getNumJustPlayedTiles() == 7) {
			// 7 tile bonus points
			game.sevenTileBonus = true;
			tileBoard.discoBall();
			// send banner message
			fireMessage(LanguageManager.getSingleton().getLocalizedString(R.string.seven_tile_bonus), null);
		} else {
			game.sevenTileBonus = false;
		}

		// add history word
		game.addHistoryWord();
		// update ui
		updateGameUI();

		// Celebrate when a human player found the highest scoring play
		if (!game.getCurrentPlayer().computerPlayer) {
			// The best-play check reports through done(boolean); the no-argument done is left
			// empty.
			isBestPlay(new MyDoneListener() {
				@Override
				public void done() {
				}

				@Override
				public void done(boolean best) {
					if (best) {
						tileBoard.discoBall();
						fireMessage(LanguageManager.getSingleton().getLocalizedString(R.string.highest_scoring_play), null);
					}
				}
			});
		}

		if (game.online == true) {
			// Online Game
			updateOnlineGame();
		} else {
			// Local Game
			boolean gameValid = game.validateGame();
			if (gameValid == true) {
				updateLocalGame();
			} else {
				gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.error), LanguageManager.getSingleton().getLocalizedString(R.string.game_problem_error), false, false, 0, 8, 0, null);
				// Invalid local state is not saved; the board reloads from the saved game after 4
				// seconds.
				reloadGameBoard(4);
			}
		}
	}

	/**
	 * Seconds are converted to milliseconds, e.g. 4 becomes 4000. Online games are re-fetched by
	 * gameID. A local game reloads only if a saved copy is found, otherwise the board is left as
	 * is.
	 */
	public void reloadGameBoard(int secs){
            if (game == null) return;

            tileBoard.resetZoom(false);

            // queue the runnable on the main thread in 'secs' seconds
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (game.online == true) {
                        // refresh the game board
                        gm.getGame(game.gameID);
                    } else {
                        // Local Game
                        Game g = gm.getlocalGame(game.gameID);
                        if (g != null) {
                            loadGame(g);
                        }
                    }
                }
            }, secs * 1000);
        }
	
	/**
	 * Disables UI and game loading at the start. The finished branch and the single-player
	 * continue path re-enable them.
	 */
	public void updateLocalGame() {
		if (game == null) return;
		// disable UI while processing
		uiEnabled(false);
		// disable game loading while processing
		disableGameLoading();

		// Listener to update scores after animating points gained
		final int currentScoreTurn = scoreArea.getTurn();
		firePoints(tileBoard.score, new MyDoneListener() {
			@Override
			public void done() {
				// Update scores
				if (game.getPlayer(0) != null) {
					// Up to four score slots are updated; missing players are skipped.
					scoreArea.setScore(0, game.getPlayer(0).score);
				}
				if (game.getPlayer(1) != null) {
					scoreArea.setScore(1, game.getPlayer(1).score);
				}
				if (game.getPlayer(2) != null) {
					scoreArea.setScore(2, game.getPlayer(2).score);
				}
				if (game.getPlayer(3) != null) {
					scoreArea.setScore(3, game.getPlayer(3).score);
				}
				
				// Run pulse on score capsule
				scoreArea.animateScoreCapsule(currentScoreTurn, null);				
			}
			
			@Override
			public void done(boolean working) {
				
			}
		});

		// Draw the current player's tiles into the tray, then advance the game
		tileTray.drawTilesFromPlayer(game.getCurrentPlayer(), new MyDrawTilesListener() {
			@Override
			public void done() {
				// Update pass turn count
				if(game.lastPlayerAction.equalsIgnoreCase("pass")){
					// Counts consecutive passes; any other action resets the count to 0.
					game.passTurnCount++;
				}else{
					game.passTurnCount = 0;
				}
				// move to the next move
				game.moveID++;
				// did the game finish?
				if (game.gameFinished == true || game.isGameOver()) {
					// game finished
					game.gameFinished = true;
					// player points adjusted for remaining tiles 
					for (int p = 0; p < game.getNumPlayers(); p++) {
						Player player = game.getPlayer(p);
						// End-of-game penalty of 5 points per tile left, e.g. 3 tiles cost 15.
						// Scores can become negative.
						player.score -= player.numTilesLeft() * 5;
					}
					// Move to the next player
					game.nextPlayer();
					updateGameUI();

					// Update scores
					if (game.getPlayer(0) != null) {
						scoreArea.setScore(0, game.getPlayer(0).score);
					}
					if (game.getPlayer(1) != null) {
						scoreArea.setScore(1, game.getPlayer(1).score);
					}
					if (game.getPlayer(2) != null) {
						scoreArea.setScore(2, game.getPlayer(2).score);
					}
					if (game.getPlayer(3) != null) {
						scoreArea.setScore(3, game.getPlayer(3).score);
					}

					// Turn off hint and rank for save
					game.hintUsed = false;
					// Clearing these before the save means the next turn has to pay again for a
					// hint or rank.
					game.rankUsed = false;
					// Save the completed game
					saveLocalGame();
					// Enable game list loading
					enableGameLoading();
					// interface enabled
					uiEnabled(true);
					// game summary message at bottom
					showSummaryMessage(1.0f, null);
					// Log a "level_end" analytics event for a local game played to completion
					Bundle matchLocal = new Bundle();
			        matchLocal.putString(FirebaseAnalytics.Param.LEVEL_NAME, "local");
			        gm.mFirebaseAnalytics.logEvent(
			                FirebaseAnalytics.Event.LEVEL_END, matchLocal);
					// refresh list
					gm.refreshGames();
					// Show Rate App Dialog
					AppRater.showRateDialog(gm.activity);
					
					// Show the paywall if it has not been shown yet
					if (gm.showedInitalPaywall() == false){
						// The paywall is shown only the first time; after that, onboarding is
						// marked cleared and invites are retried.
						gm.displayPayWallFragment(null, null);
					} else {
						gm.markOnboardingClearedAndRetryInvites();
					}
				} else {
					// game not finished
					// Move to the next player
					game.nextPlayer();
					//
					gm.showFullScreenAdForGame(game, 2, new FullScreenContentCallback() {

						@Override
						public void onAdDismissedFullScreenContent() {
							// Continue with game play
							continueWithGame();
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							// Continue with game play
							continueWithGame();
						}

						@Override
						public void onAdShowedFullScreenContent() {
							// Prevent cached mInterstitial from being shown twice
							gm.mInterstitial = null;
						}

						// Reached on both dismissal and failure to show, so play continues whether
						// or not the ad appears.
						public void continueWithGame() {
							// Interstitial no longer showing
							gm.showingFullScreenAd = false;
                            // Load new interstitial in background if needed
                            gm.loadFullScreenAd();
							//
							// Show next player card if multiple players
							if (game.getNumPlayers() != 1){
								showNextPlayerCard(3, new MyDoneListener() {
									@Override
									public void done() {
									}

									@Override
									public void done(boolean working) {
										
									}
								});
							} else {
								// update Game UI
								updateGameUI();
								// Enable game list loading
								enableGameLoading();
								// interface enabled
								uiEnabled(true);
							}
							//
							// clear any score/rank badge
							tileBoard.scoreBadge.hide();
							tileBoard.rankBadge.hide();
							tileBoard.lastScoreBadge.show(tileBoard, tileBoard.getLastPointsTile(), game.lastPointsRecieved);
							// Turn off hint and rank for save
							game.hintUsed = false;
							game.rankUsed = false;
							// Save the game
							saveLocalGame();
							// compute all possible moves for the current player
							storeAllPossibleMoves();
							// refresh list
							gm.refreshGames();
						}
					});
				}
				// reveal dictionary so player can see the words placed on the board
				showDictionaryNotification();
			}
		});
	}

	public void updateOnlineGame() {
		if (game == null) return;

		rm.updateGame(game, new RestMonkeyListener() {
			@Override
			public void updateGameComplete(Boolean updated) {
				if (updated == true) {
					// Update scores after animating points gained
					final int cScore = scoreArea.getTurn();
					firePoints(tileBoard.score, new MyDoneListener() {
						@Override
						public void done() {
							// Update scores
							if (game.getPlayer(0) != null) {
								scoreArea.setScore(0, game.getPlayer(0).score);
							}
							if (game.getPlayer(1) != null) {
								scoreArea.setScore(1, game.getPlayer(1).score);
							}
							if (game.getPlayer(2) != null) {
								scoreArea.setScore(2, game.getPlayer(2).score);
							}
							if (game.getPlayer(3) != null) {
								scoreArea.setScore(3, game.getPlayer(3).score);
							}
							
							// Run pulse on score capsule
							scoreArea.animateScoreCapsule(cScore, null);	
							// Play sound
							gm.playSound("uiPositive");
						}
						
						@Override
						public void done(boolean working) {
							
						}
					});

					// Current player's tiles drawn into the tray
					tileTray.drawTilesFromPlayer(game.getCurrentPlayer(), new MyDrawTilesListener() {
						@Override
						public void done() {
                            // Update pass turn count
                            if(game.lastPlayerAction.equalsIgnoreCase("pass")){
                                game.passTurnCount++;
                            }else{
                                game.passTurnCount = 0;
                            }

							// move to the next move
							game.moveID++;
							
							// reset rank token cached use
							game.rankUsed =  false;

							// computer challenge games advance to the next player here
							if (game.computerChallenge == true){
								game.nextPlayer();
								if (game.getCurrentPlayer().computerPlayer == false) {
									game.onlineYourTurn = true;
								} else {
									game.onlineYourTurn = false;
								}
							} else {
								game.currentPlayer = 0;
								game.onlineYourTurn = false;
							}
							
							// show summary of the move
							showSummaryMessage(1.5f, new MyDoneListener() {
								@Override
								public void done() {
									// show an interstitial, then request the computer move
									gm.showFullScreenAdForGame(game, 2, new FullScreenContentCallback() {
										@Override
										public void onAdFailedToShowFullScreenContent(AdError adError) {
											// A failed ad still requests the computer move, so the
											// game is not blocked.
											super.onAdFailedToShowFullScreenContent(adError);
											// do not block the game
											playComputerChallengeMove();
											gm.loadFullScreenAd();
										}
										
										@Override
										public void onAdShowedFullScreenContent() {
											super.onAdShowedFullScreenContent();
										}

										@Override
										public void onAdDismissedFullScreenContent() {
											super.onAdDismissedFullScreenContent();
											// Player has completed their turn. Request a computer's move
											playComputerChallengeMove();
											//
											gm.showingFullScreenAd = false;
											// Load new interstitial in background if needed
											gm.loadFullScreenAd();
										}
									});
								}
								
								@Override
								public void done(boolean working) {
								}
							});

							// clear any score/rank badge
							tileBoard.scoreBadge.hide();
							tileBoard.rankBadge.hide();
							tileBoard.lastScoreBadge.show(tileBoard, tileBoard.getLastPointsTile(), game.lastPointsRecieved);							
							
							// Update game UI
							updateGameUI();
														
							// The completion event and rate prompt fire only when the game has
							// finished.
							if (game.gameFinished == true) {
								// Log a "level_end" analytics event for an online game played to completion
								Bundle matchOnline = new Bundle();
								matchOnline.putString(FirebaseAnalytics.Param.LEVEL_NAME, "online");
					            gm.mFirebaseAnalytics.logEvent(
					                    FirebaseAnalytics.Event.LEVEL_END, matchOnline);
					            // App Rate
								AppRater.showRateDialog(gm.activity);
							}

							// Enable game list loading
							enableGameLoading();
							// interface enabled
							uiEnabled(true);
							// refresh list
							gm.refreshGames();
                            // reveal dictionary so player can check the word they just played
                            showDictionaryNotification();
                            // compute all possible moves for the current player
                            storeAllPossibleMoves();
						}
					});

				} else {
					// game not updated something went wrong
					gm.banner("CENTER", LanguageManager.getSingleton().getLocalizedString(R.string.error), LanguageManager.getSingleton().getLocalizedString(R.string.move_submit_error), true, false, 0, 4, 0, null);
					// After a failed submit, the board is re-fetched from the server after 4
					// seconds.
					reloadGameBoard(4);
				}
			}// end updateGame result
		});

	}// end updateOnlineGame()

	/**
	 * Matches the current player's name against the capsule labels, ignoring case. The first match
	 * wins, so duplicate names resolve to the lower index; no match returns 0.
	 */
	public int getCurrentScoreCapsuleNumber(){
        TextView scoreName1 = (TextView) findViewById(R.id.scoreName1);
        TextView scoreName2 = (TextView) findViewById(R.id.scoreName2);
        TextView scoreName3 = (TextView) findViewById(R.id.scoreName3);
        TextView scoreName4 = (TextView) findViewById(R.id.scoreName4);
		
		Player currentPlayer = game.getCurrentPlayer();
		if (currentPlayer.name.equalsIgnoreCase(scoreName1.getText().toString())){
			// first player
			return 0;
		} else if (currentPlayer.name.equalsIgnoreCase(scoreName2.getText().toString())){
			// second player
			return 1;
		} else if (currentPlayer.name.equalsIgnoreCase(scoreName3.getText().toString())){
			// third player
			return 2;
		} else if (currentPlayer.name.equalsIgnoreCase(scoreName4.getText().toString())){
			// fourth player
			return 3;
		}
		
		// first player
		return 0;
	}

	/**
	 * Dead tiles are cleared before validation, so they never reach the saved game. An invalid
	 * game is not saved and is reloaded instead.
	 */
	public void saveLocalGame() {
		if (game == null) return;

		// Clear any dead tiles
		clearDeadTiles();

		boolean gameValid = game.validateGame();
		if (gameValid == true) {
			gm.saveLocalGame(game);
		} else {
			gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.error), LanguageManager.getSingleton().getLocalizedString(R.string.game_problem_error), false, false, 0, 10, 0, null);
			reloadGameBoard(4);
		}
	}

	public void notesAction() {
		if (game == null) return;

		final NotesFragment notesView = new NotesFragment();

		rm.getNote(game.gameID, new RestMonkeyListener() {
			@Override
			public void getNoteComplete(boolean success, String notes) {
				// The note is shown whether or not the fetch succeeded.
				notesView.note = notes;
				notesView.gameID = game.gameID;
				// show notes fragment
				gm.activity.pushDialogFragment(notesView, "global");
			}
		});
	}

	public void hintAction() {
		if (game != null) {
			
			// Hints only for local games
			if (game.online == true){
				gm.banner("CENTER", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.hints_local_only), false, false, 0, 3, 0, null);
				return;
			}	
			
			// Hints only allowed for games with a single human player
			if (((game.numComputerPlayers() > 0) && (game.numHumanPlayers() == 1)) || ((game.numComputerPlayers() == 0) && (game.numHumanPlayers() == 1))  ) {
				// show hint if tokens remain or a hint was already paid for
				int tokens = gm.getTokens();
				// A hint already paid for this turn can be shown again without tokens. The
				// out-of-tokens banner appears whenever tokens are 0 or below, even if the hint is
				// shown.
				if (tokens > 0 || game.hintUsed) {
					showPlayerHint();
				}
				
				// notify on no tokens
				if (tokens <= 0){
					gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.out_of_tokens), false, true, 0, 0, 1, null);
				}				
			} else {
				// not allowed do notification
				gm.banner("CENTER", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.hints_computer_only), false, false, 0, 4, 0, null);
			}
			
		}
	}

	/**
	 * Recalls placed tiles first, so the tray holds the full rack before moves are searched.
	 */
	public void showPlayerHint() {
		if (game == null) return;
		// disable game loading
		disableGameLoading();
		// disable UI
		uiEnabled(false);

		// Recall currently played tiles
		recallTiles();

		// if no tray tiles then no need to hint
		if (tileTray.getAllTrayTiles().size() == 0) return;

		// set the tiles for the current player from their tray
		if (game.getCurrentPlayer().computerPlayer == false) {
			allPossibleMoves = null;
			game.getCurrentPlayer().setTilesFromTray(tileTray);
			// determine if valid moves have been pre computed
			boolean existingMovesValid = isAllPossibleMovesValid();
			if (existingMovesValid) {
				// valid moves exist - hint from this list, none means pass
				if (allPossibleMoves.size() > 0) {
					// use the last move in the list
					GameMove move = allPossibleMoves.get(allPossibleMoves.size() - 1);
					// place the move on the board
					placeMoveOnBoard(move);
				} else {
					// Pass
					placeMoveOnBoard(null);
				}
			} else {
				// compute for the current player and place result on the tileBoard
				scoreMonkey = new ScoreMonkey();
				// Tells the search how many tiles remain in the bucket.
				scoreMonkey.tilesLeft = game.tileBucket.getTileCount();
				scoreMonkey.initWithTileBoardAndPlayerTray(tileBoard, game.getCurrentPlayer(), game.language);
				// request the search
				scoreMonkey.findAllPlaysWithBlock(new ScoreMonkeyListener() {
					@Override
					public void findAllPlaysComplete(ArrayList<GameMove> moves) {
						super.findAllPlaysComplete(moves);
						//
						GameMove move = null;
						// An empty result leaves move null, which placeMoveOnBoard treats as a
						// pass.
						if (moves.size() > 0) {
							// use the last move in the list
							move = moves.get(moves.size() - 1);
						}
						// place or pass on board
						placeMoveOnBoard(move);
					}
				});
			}
		}
	}

}
