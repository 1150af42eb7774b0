package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One single-threaded executor shared by every GameBoard, so computer move searches run one at a
 * time, in the order they were submitted.
 */
public class GameBoard extends RelativeLayout implements View.OnTouchListener {
	private static final ExecutorService bgExecutor = Executors.newSingleThreadExecutor();

	public ScoreArea scoreArea;
	public TileBoard tileBoard;
	public TileTray tileTray;

	public Button playButton;
	public Button actionBarRankButton;
	public Button actionBarHintButton;
	public Button actionBarSwapButton;
	public Button actionBarDictButton;
	public Button actionBarBestPlayButton;
	public Button recallButton;
	public Button menuButton;
	public ImageButton hamburgerButton;
	public Button chatButton;
	public TextView coinsLeft;

	public Game game=null;
	public List<GameMove> allPossibleMoves=null;

	public GlobalMonkey gm=GlobalMonkey.getSingleton();

    public ProgressBar computerProgress;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Places a suggested move on the board, then re-enables the UI. A null move only re-enables
	 * the UI and shows the "no valid move" banner. Does nothing when no game is loaded.
	 */
	public void placeMoveOnBoard(GameMove bestMove) {
		if (game==null) return;
		if (bestMove!=null) {
			placeGameMoveTilesOnBoard(bestMove, new GameMoveListener() {
				@Override
				public void done() {
					enableGameLoading();
					uiEnabled(true);
					updateGameUI();

					// spend a token
					if ( !game.hintUsed ) {
						gm.useTokens(1);
						game.hintUsed=true;
						gm.saveLocalGame(game);
					}

					// Shows score and rank badges only when the placed tiles gave the board a
					// points tile.
					if (tileBoard.currentPointsTile!=null) {
						tileBoard.scoreRound(true);
						tileBoard.scoreBadge.show(tileBoard,tileBoard.currentPointsTile,tileBoard.score);
						tileBoard.rankBadge.show(tileBoard,tileBoard.currentPointsTile,false);
					}
				}
			});
		}
		else {
			enableGameLoading();
			uiEnabled(true);
			updateGameUI();

			gm.banner("CENTER", LanguageManager.getSingleton().getLocalizedString(R.string.alert),
					LanguageManager.getSingleton().getLocalizedString(R.string.no_valid_move),false,false,0,5,0,null);
		}
	}

	/**
	 * Picks a move by skill from allPossibleMoves, which must be non-null. For example, 10 moves
	 * at skill 0.75 gives ceil(7.5) - 1 = 7. Skill 0 gives -1, which is clamped to 0, and skill
	 * above 1 is clamped to the last index. An empty list returns null, which callers treat as a
	 * pass.
	 */
	public GameMove findBestPlay(float skill) {
		// Calculate best move (based on index of skill * number of moves available)
		int count = allPossibleMoves.size();
		if (count == 0) {
			return null;
		}
		int index = (int) (Math.ceil(count * skill) - 1);
		if (index >= count) {
			index = count - 1;
		}
		if (index < 0) {
			index = 0;
		}
		GameMove bestMove = allPossibleMoves.get(index);
		return bestMove;
	}

	/**
	 * Runs the current computer player's turn in one of three ways. It uses the precomputed move
	 * list when it is ready, polls every 2 s while that list is still being fetched, and otherwise
	 * searches in the background. Every path ends in playComputerTurn. With no game loaded it only
	 * re-enables the UI.
	 */
	public void findComputerTurn() {
		if (game==null) {
			enableGameLoading();
			uiEnabled(true);
			return;
		}

		if (isAllPossibleMovesValid()) {
			GameMove bestMove = findBestPlay(game.getCurrentPlayer().computerSkill());
			if (bestMove==null) {
				game.lastPlayerAction="pass";
				playComputerTurn();
			} else {
				// play the move
				game.lastPlayerAction = "";

				bestMove.placeTilesOnBoard(tileBoard, new GameMoveListener() {
					@Override
					public void done() {
						playComputerTurn();
					}
				});
			}

		}
		else if (isAllPossibleMovesFetching()) {
			mainHandler.postDelayed(new Runnable() {
				@Override public void run() {
					findComputerTurn();
				}
			}, 2000);
		} else {
			// The search runs off the main thread. Its result is applied on the main thread,
			// because tile placement touches views.
			bgExecutor.execute(() -> {
				// run in background
				final GameMove bestMove = SimpleAIEngine.findBestMove(tileBoard,
						game.getCurrentPlayer(),
						game.tileBucket.getTileCount(),
						game.getCurrentPlayer().computerSkill(),
						game.language);

				// Back on UI thread
				mainHandler.post(() -> {
					// The game may have been closed while the search ran, so nothing is applied in
					// that case.
					if (game == null) return;

					if (bestMove == null) {
						game.lastPlayerAction = "pass";
						playComputerTurn();
					} else {
						game.lastPlayerAction = "";
						bestMove.placeTilesOnBoard(tileBoard, new GameMoveListener() {
							@Override
							public void done() {
								playComputerTurn();
							}
						});
					}
				});
			});
		}
	}

	/**
	 * Finishes a computer turn on the main thread. It scores the placed tiles, then submits the
	 * move.
	 */
	public void playComputerTurn() {
		if (game==null) return;
		// continue on the main thread
		updateGameUI();
		tileBoard.scoreRound(true);

		// set the tiles used in tileTray to empty, so they aren't redrawn
		for (int i=0;i<game.getCurrentPlayer().tileTray.size();i++) {
			Tile tile=game.getCurrentPlayer().tileTray.get(i);
			if (tileBoard.getTrayTiles().contains(tile))
				game.getCurrentPlayer().tileTray.set(i,null);
		}

		enableGameLoading();
		submitMove();
	}

	public void showComputerProgress() {
        // Alpha is zeroed before the view is made visible, so it fades in instead of flashing at
        // full opacity.
        computerProgress.setAlpha(0);
        computerProgress.setVisibility(View.VISIBLE);
        AnimatorSet set=new AnimatorSet();
        ValueAnimator alphaAnim=ObjectAnimator.ofFloat(computerProgress, "alpha", 0, 1);
        alphaAnim.setDuration(200);
        alphaAnim.setEvaluator(new FloatEvaluator());
        set.play(alphaAnim);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });
    }

    public void hideComputerProgress() {
        AnimatorSet set=new AnimatorSet();
        ValueAnimator alphaAnim=ObjectAnimator.ofFloat(computerProgress, "alpha", 1, 0);
        alphaAnim.setDuration(200);
        alphaAnim.setEvaluator(new FloatEvaluator());
        set.play(alphaAnim);
        set.start();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE is set only after the fade ends, so the fade-out is visible. The view
                // keeps its layout space.
                computerProgress.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }

        });
    }

    public ObjectAnimator chatButtonAnimx=null;
	public ObjectAnimator chatButtonAnimy=null;
	public AnimatorSet chatSet=null;

	/**
	 * Pulses the chat button's scale and tint forever until normalizeChatButton is called.
	 */
	public void flashChatButton() {
		// animate the chatButton
		normalizeChatButton();

		chatSet = new AnimatorSet();

		int[] colors = new int[2];
		int[] res={R.attr.buttonColor, R.attr.buttonGlowColor};
		TypedArray ta = gm.activity.getTheme()
				.obtainStyledAttributes(res);

		// A theme missing either attribute yields color 0 for that end of the pulse.
		colors[0] = ta.getColor(0, 0);
		colors[1] = ta.getColor(1, 0);
		ta.recycle();

		ValueAnimator ofColor = ValueAnimator.ofInt(colors);
		ofColor.setDuration(2000);
		ofColor.setEvaluator(new ArgbEvaluator());
		ofColor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				int value = (int) animator.getAnimatedValue();
				chatButton.setBackgroundTintList(ColorStateList.valueOf(value));
			}
		});

		// Scale goes 1 to 1.05 to 1. With REVERSE the button ends each cycle at its normal size.
		chatButtonAnimx = ObjectAnimator.ofFloat(chatButton, "scaleX", 1,1.05f,1);
		chatButtonAnimy = ObjectAnimator.ofFloat(chatButton, "scaleY", 1,1.05f,1);

		ofColor.setDuration(500);
		ofColor.setEvaluator(new ArgbEvaluator());
		ofColor.setRepeatMode(ValueAnimator.REVERSE);
		ofColor.setRepeatCount(ValueAnimator.INFINITE);

		chatButtonAnimx.setDuration(1000);
		chatButtonAnimx.setEvaluator(new FloatEvaluator());
		chatButtonAnimx.setRepeatMode(ValueAnimator.REVERSE);
		chatButtonAnimx.setRepeatCount(ValueAnimator.INFINITE);

		chatButtonAnimy.setDuration(1000);
		chatButtonAnimy.setEvaluator(new FloatEvaluator());
		chatButtonAnimy.setRepeatMode(ValueAnimator.REVERSE);
		chatButtonAnimy.setRepeatCount(ValueAnimator.INFINITE);

		chatSet.playTogether(chatButtonAnimx,chatButtonAnimy,ofColor);
		chatSet.start();
	}

	/**
	 * Stops the pulse and restores the default scale and theme tint. chatButton must be non-null
	 * here.
	 */
	public void normalizeChatButton() {
		if (chatSet!=null) {
			// stop chat animations
			chatSet.removeAllListeners();
			chatSet.end();
			chatSet.cancel();
		}
		chatButton.setScaleX(1);
		chatButton.setScaleY(1);
		chatButton.setBackgroundTintList(null);
	}

	/**
	 * Turns every player input on or off together. It is turned off for the whole of a computer
	 * turn.
	 */
	public void uiEnabled(boolean state) {
		tileBoard.setEnabled(state);
		tileTray.setEnabled(state);
		playButton.setEnabled(state);
		recallButton.setEnabled(state);
		hamburgerButton.setEnabled(state);
		chatButton.setEnabled(state);
		menuButton.setEnabled(state);

		actionBarHintButton.setEnabled(state);
		actionBarRankButton.setEnabled(state);
		actionBarDictButton.setEnabled(state);
		actionBarSwapButton.setEnabled(state);

		actionBarBestPlayButton.setEnabled(state);
	}

	/**
	 * Refreshes all game-dependent views. Many of the button texts set below are overwritten by
	 * later blocks, so the last matching block decides the label.
	 */
	public void updateGameUI() {
		if (coinsLeft!=null)
			coinsLeft.setText(""+gm.getTokens());

		if (game==null) {
			if (chatButton!=null)
				chatButton.setVisibility(INVISIBLE);
			// sliding menu mode 0: left menu only
			gm.activity.getSlidingMenu().setMode(0);
			return;
		}

		if (tileBoard==null) return;

		ImageView flag=(ImageView) gm.activity.findViewById(R.id.flagImage);
		Context context = flag.getContext();
		// The flag drawable must be named exactly like the game's language code.
		int id = context.getResources().getIdentifier(game.language, "drawable", context.getPackageName());
		flag.setImageResource(id);

		// The flag is shown only when the game's language differs from the app's current language.
		if (game.language.equalsIgnoreCase(LanguageManager.getSingleton().currentLanguage()))
			flag.setVisibility(INVISIBLE);
		else
			flag.setVisibility(VISIBLE);

		// Hints are offered only in local games with exactly one human player.
		if (game.online)
			actionBarHintButton.setVisibility(View.GONE);
		else {
			boolean single = game.numHumanPlayers() == 1;
			if (single)
				actionBarHintButton.setVisibility(View.VISIBLE);
			else
				actionBarHintButton.setVisibility(View.GONE);
		}
		
		// The best-play button replaces rank and swap only while waiting on an online opponent's
		// move.
		if ( game.online && !game.isGameOver() && !game.onlineYourTurn && !game.computerChallenge) {
			// waiting on the opponent in an online game
			actionBarBestPlayButton.setVisibility(View.VISIBLE);
			actionBarRankButton.setVisibility(View.GONE);
			actionBarSwapButton.setVisibility(View.GONE);
			maybeShowBestPlayCoach();
		} else {
			actionBarBestPlayButton.setVisibility(View.GONE);
			actionBarRankButton.setVisibility(View.VISIBLE);
			actionBarSwapButton.setVisibility(View.VISIBLE);
		}


		final ConstraintLayout bestPlayGroup=gm.activity.findViewById(R.id.bestPlayGroup);
		if (bestPlayGroup!=null) {
			// only show in online or local single player games, never in computer challenges
			boolean show=!game.computerChallenge && ((game.online) || (game.numHumanPlayers() == 1));
			bestPlayGroup.setVisibility(show?VISIBLE:GONE);
		}

        tileBoard.setValidAnchorSpots();

		// refresh the player cards
		Player p=game.getPlayer(0);
		if (p!=null) scoreArea.showScoreArea(0);
		else scoreArea.hideScoreArea(0);
		
		p=game.getPlayer(1);
		if (p!=null) scoreArea.showScoreArea(1);
		else scoreArea.hideScoreArea(1);
		
		p=game.getPlayer(2);
		if (p!=null) scoreArea.showScoreArea(2);
		else scoreArea.hideScoreArea(2);
		
		p=game.getPlayer(3);
		if (p!=null) scoreArea.showScoreArea(3);
		else scoreArea.hideScoreArea(3);

		// In online games slot 0 is the local user and slot 1 the opponent.
		if (game.online) {
			if (game.onlineYourTurn)
				scoreArea.setTurn(0);
			else
				scoreArea.setTurn(1);
		}
		else {
			scoreArea.setTurn(game.currentPlayer);
		}

		scoreArea.setTilesLeft(game.tileBucket.getTileCount());
        scoreArea.setNameSize(game.getNumPlayers());

		if (tileBoard.getTrayTiles().size() == 0) {
			playButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.pass));
			recallButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.shuffle));
		} else {
			if (tileBoard.getTrayTiles().size() > 0) {
				playButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.play));
				recallButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.recall));
			} else {
				playButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.pass));
				recallButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.recall));
			}
		}

		if (game.gameFinished && game.online) {
			// at end of online game show rewind
			recallButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.rewind));
		}

		if (game.getNumPlayers() == 1) {
			if (tileBoard.getTrayTiles().size() == 0) {
				playButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.quit));
			} else {
				if (tileBoard.getTrayTiles().size() > 0) {
					playButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.play));
					recallButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.recall));
				} else {
					playButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.quit));
					recallButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.shuffle));
				}
			}
		}

		if (game.gameFinished && !game.online) {
			playButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.game_over));
		}

		// For finished online games or the opponent's turn, with an empty tray, the play button
		// moves on to the next game or the game list.
		if ( game.online && !game.computerChallenge && tileBoard.getTrayTiles().size() == 0 && (!game.onlineYourTurn || game.gameFinished) ) {
			if (gm.isNextGameAvailable() )
				playButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.next_game));
			else
				playButton.setText(LanguageManager.getSingleton().getLocalizedString(R.string.games));
		}

		if (chatButton!=null) {
			if (game.online && !game.computerChallenge) {
				chatButton.setVisibility(VISIBLE);
				// sliding menu mode 2: left and right menus
				gm.activity.getSlidingMenu().setMode(2);
			}
			else {
				chatButton.setVisibility(INVISIBLE);
				gm.activity.getSlidingMenu().setMode(0);
			}
		}

		// hide/show some buttons depending on whether game is in progress...
		final ConstraintLayout histGroup=gm.activity.findViewById(R.id.histGroup);
		final ConstraintLayout hintGroup=gm.activity.findViewById(R.id.hintGroup);
		final ConstraintLayout leaderBoardGroup=gm.activity.findViewById(R.id.leaderBoardGroup);
        final ConstraintLayout notesGroup=gm.activity.findViewById(R.id.notesGroup);
		final ConstraintLayout tokenGroup=gm.activity.findViewById(R.id.tokenGroup);
		final ConstraintLayout blockGroup=gm.activity.findViewById(R.id.blockGroup);

		final TextView resignTitle=gm.activity.findViewById(R.id.resignTitle);
		final TextView resignDescription=gm.activity.findViewById(R.id.resignDescription);

		final TextView tokenTitle=gm.activity.findViewById(R.id.tokenTitle);

		String tokenStringFormat=LanguageManager.getSingleton().getLocalizedString(R.string.tokens_left_format);
		String plural = ( gm.getTokens() == 1 ) ? "" : "s";
		tokenTitle.setText(String.format(tokenStringFormat,gm.getTokens(),plural));

		if (game.online) {
			hintGroup.setVisibility(View.GONE);
			notesGroup.setVisibility(View.VISIBLE);
			leaderBoardGroup.setVisibility(View.GONE);
			blockGroup.setVisibility(View.GONE);

			resignTitle.setText(LanguageManager.getSingleton().getLocalizedString(R.string.delete));
			resignDescription.setText(LanguageManager.getSingleton().getLocalizedString(R.string.delete_game_no_penalty));

			if (game.gameFinished) {
				resignTitle.setText(LanguageManager.getSingleton().getLocalizedString(R.string.hide));
				resignDescription.setText(LanguageManager.getSingleton().getLocalizedString(R.string.hide_game));
			}
			else {
				// An online game past move 5 offers resign, which counts as a loss. Before that it
				// offers deletion without penalty.
				if (game.moveID>5) {
					resignTitle.setText(LanguageManager.getSingleton().getLocalizedString(R.string.resign));
					resignDescription.setText(LanguageManager.getSingleton().getLocalizedString(R.string.end_game_for_loss));
				}
			}

			if (game.computerChallenge)
				leaderBoardGroup.setVisibility(View.VISIBLE);
			else
				blockGroup.setVisibility(View.VISIBLE);
		}
		else {
			hintGroup.setVisibility(View.VISIBLE);
			notesGroup.setVisibility(View.GONE);
			blockGroup.setVisibility(View.GONE);
			leaderBoardGroup.setVisibility(View.GONE);

			resignTitle.setText(LanguageManager.getSingleton().getLocalizedString(R.string.delete));
			resignDescription.setText(LanguageManager.getSingleton().getLocalizedString(R.string.delete_this_game));
		}
	}

	/**
	 * Moves play to the next player. In local games with several humans, it clears the tiles and
	 * shows a hand-off card before the next human's turn. A finished game shows the summary
	 * instead. doneListener is called once, when the card is hidden or the turn has started. For a
	 * finished game it is called before the tray has been redrawn.
	 */
	public void showNextPlayerCard(final int delay, final MyDoneListener doneListener) {
		if (game.gameFinished) {
			// place summary card
			showSummaryMessage(1, null);

			if (doneListener!=null) {
				doneListener.done();
			}

			tileTray.drawTilesFromPlayer(game.getCurrentPlayer(), new MyDrawTilesListener() {
				@Override
				public void done() {
					enableGameLoading();
					uiEnabled(true);
					updateGameUI();

					showDictionaryNotification();
				}
			});
			return;
		}

		String[] message=getBannerText(true);
		final String title=message[0];
		final String message1=message[1];
		final String finalCardButtonTitle=game.getCurrentPlayer().computerPlayer?" Start Computer's Turn ":" Start Next Turn ";

		// A count of zero humans also counts as multiplayer here.
		boolean isLocalMultiPlayer=(game.numHumanPlayers()==1)?false:true;
		boolean isHumanTurn=game.isCurrentPlayerHuman();
		boolean shouldShowMessage=!game.gameFinished && isHumanTurn && isLocalMultiPlayer;
		if (shouldShowMessage) {
			clearTilesWithAnim(delay, new MyDrawTilesListener() {
				@Override
				public void done() {
					MyDialogFragment dialog = gm.banner("center", title, message1, true, true, 0, 0, 1, new MyDialogListener() {
						@Override public void ok(String text) {
							// The next turn starts only when the card is confirmed. Cancel leaves
							// the turn unstarted.
							startNextLocalPlayersTurn();
						}
						@Override public void cancel(String text) { }
						@Override public void onDialogHidden() {
							if (doneListener!=null) doneListener.done();
						}
						@Override public void onDialogShowing() {
							updateGameUI();
						}
					});
					dialog.configButtonTitles(finalCardButtonTitle,finalCardButtonTitle);
				}
			});
		}
		else {
			// automatically clear board and advance to next turn
			showSummaryMessage(1, new MyDoneListener() {
				@Override public void done(boolean userHitCancel) { }
				@Override public  void done() {
					// With one human against the computer the board is not cleared, since no other
					// human needs it hidden.
					if (game.numComputerPlayers()>0 && game.numHumanPlayers()==1) {
						// single human against the computer: no board clearing
						updateGameUI();
						startNextLocalPlayersTurn();
						if (doneListener!=null) {
							doneListener.done();
						}
					}
					else {
						clearTilesWithAnim(0, new MyDrawTilesListener() {
							@Override
							public void done() {
								updateGameUI();
								startNextLocalPlayersTurn();
								if (doneListener!=null) {
									doneListener.done();
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * A human turn rebuilds the tray and draws tiles if it is empty, then enables the UI. A
	 * computer turn disables the UI first.
	 */
	public void startNextLocalPlayersTurn() {
		if (game.isCurrentPlayerHuman()) {
			// re-populate the tiles
			game.getCurrentPlayer().rebuildTileTray();

			if (tileTray.getAllTrayTiles().size()==0)
				// draw the tiles first, then enable the UI just like below
				tileTray.drawTilesFromPlayer(game.getCurrentPlayer(), new MyDrawTilesListener() {
					@Override
					public void done() {
						enableGameLoading();
						uiEnabled(true);
						updateGameUI();

						showDictionaryNotification();
					}
				});
			else {
				enableGameLoading();
				uiEnabled(true);
				updateGameUI();

				showDictionaryNotification();
			}
		}
		else {
			// computer turn
			disableGameLoading();
			uiEnabled(false);

			// Posted rather than called directly, so the current UI work finishes before the
			// computer turn begins.
			mainHandler.postDelayed(new Runnable() {
				@Override public void run() {
					findComputerTurn();
				}
			}, 0);
		}
	}



}
