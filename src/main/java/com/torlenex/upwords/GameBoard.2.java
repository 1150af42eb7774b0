package com.torlenex.upwords;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

public class GameBoard extends RelativeLayout implements View.OnTouchListener {

    public TileBoard        tileBoard       = null;
    public TileTray         tileTray        = null;
    public ScoreArea        scoreArea       = null;
    public TextView	        coinsLeft       = null;
    public ConstraintLayout hamburgerMenu   = null;
    public Button           chatButton      = null;
    public Button		    menuButton      = null;
    public ProgressBar      computerProgress= null;
    public Button	        playButton      = null;
    public ImageButton      hamburgerButton = null;
    public Button	        recallButton    = null;
    public Button	        removeAdsButton = null;
    /**
     * 0 means no swap is in progress. Play and the swap group only act while it is 0.
     */
    public int              swapMode        = 0;
    public Game		        game            = null;
    public int              actionBarHeight = 0;
    public ConstraintLayout actionBar       = null;
    public ConstraintLayout popupNotification = null;
    public CardView         popupCard       = null;
    public View             actionButton    = null;
    public Button 		    actionBarSwapButton = null;
    public Button 		    actionBarDictButton = null;
    public Button 		    actionBarRankButton = null;
    public Button 		    actionBarHintButton = null;
    public Button 		    actionBarBestPlayButton = null;

    public GlobalMonkey     gm              = GlobalMonkey.getSingleton();
    public RestMonkey       rm              = RestMonkey.getSingleton();

    /**
     * This is bound to the main looper, so every postDelayed action here runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every lookup is guarded by a null check, so calling this again keeps existing references and
     * does not re-attach those click listeners. The erase, menu and popup reset, group touch
     * listeners and updateGameUI run on every call. tileBoard, tileTray, scoreArea, hamburgerMenu,
     * popupNotification, popupCard, logo2016 and most groups must exist, since they are used
     * without a null check.
     */
    public void initView() {

    	if (tileBoard == null) {
    		tileBoard = findViewById(R.id.tileBoard);
    	}
    	if (tileTray == null) {
    		tileTray = findViewById(R.id.tileTray);
    	}
    	
    	if (scoreArea == null) {
    		scoreArea = findViewById(R.id.ScoreArea);
    	}

        if (coinsLeft == null) {
            coinsLeft = findViewById(R.id.coinsLeft);
            if (coinsLeft != null) {
                gm.forceTextSize(coinsLeft, 18);
                // tilesLeft is only resized here, on the first call that finds coinsLeft.
                gm.forceTextSize((TextView) findViewById(R.id.tilesLeft), 18);

                // The token count is shown as plain text and read once, when the view is first
                // found.
                coinsLeft.setText("" + gm.getTokens());

                coinsLeft.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gm.activity.popToStoreFragment();
                    }
                });
                ImageView coinImage = findViewById(R.id.coinsLeftImage);
                coinImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gm.activity.popToStoreFragment();
                    }
                });
            }
        }
    	
        if (hamburgerMenu == null) {
        	// This is looked up through the activity because the menu lives outside this layout,
        	// and this view's findViewById only searches its own children.
        	hamburgerMenu = gm.activity.findViewById(R.id.hamburgerMenu);
    	}

        if (popupNotification == null) {
            popupNotification = gm.activity.findViewById(R.id.popupNotification);
        }

        if (popupCard == null) {
            popupCard = gm.activity.findViewById(R.id.popupCard);
        }
    	 
    	// Back-references are set on every call, so the board and tray always point at this
    	// instance.
    	tileBoard.gameBoard = this;
    	tileTray.gameBoard = this;
    	
    	scoreArea.erase();

        if (actionBar == null) {
            actionBar = findViewById(R.id.myActionBar);
            if (actionBar != null) {

                int[] attrs = new int[] { R.attr.baseColor };
                TypedArray ta = gm.activity.getTheme().obtainStyledAttributes(attrs);
                // If the theme lacks baseColor this yields 0, which is fully transparent. The
                // TypedArray must be recycled after reading.
                int baseColor = ta.getColor(0, 0);
                ta.recycle();
                actionBar.setBackgroundColor(gm.manipulateColor(baseColor, 1.1f));


                // This is 0 if the bar has not been laid out yet.
                actionBarHeight = actionBar.getHeight();
                actionButton = findViewById(R.id.actionButton);

                actionBarSwapButton = findViewById(R.id.swapActionButton);
                actionBarDictButton = findViewById(R.id.dictActionButton);
                actionBarRankButton = findViewById(R.id.rankActionButton);
                actionBarHintButton = findViewById(R.id.hintActionButton);
                actionBarBestPlayButton = findViewById(R.id.bestPlayActionButton);

                gm.forceButtonSize(actionBarSwapButton, 16);
                gm.forceButtonSize(actionBarDictButton, 16);
                gm.forceButtonSize(actionBarRankButton, 16);
                gm.forceButtonSize(actionBarHintButton, 16);
                gm.forceButtonSize(actionBarBestPlayButton, 16);

                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleActionBar();
                    }
                });
                // The toggle button starts hidden, and toggleActionBar is its only click action.
                actionButton.setVisibility(INVISIBLE);

                actionBarDictButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (game == null || game.gameID == null) {
                            return;
                        }
                        // An empty history is passed as null rather than as an empty list.
                        if (game.gameHistory.size() > 0)
                            gm.displayDictionaryFragment(game.gameID, game.gameHistory, game.language);
                        else
                            gm.displayDictionaryFragment(game.gameID, null, game.language);
                    }
                });
                actionBarHintButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The hint runs 500 ms after the press, on the main thread.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hintAction();
                            }
                        }, 500);
                    }
                });
                actionBarRankButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A rank can only be shown once a scoring tile has been played. Otherwise
                        // an alert banner explains why nothing is shown.
                        if (tileBoard.currentPointsTile != null) {
                            tileBoard.rankBadge.show(tileBoard, tileBoard.currentPointsTile, true);
                        } else {
                            gm.banner("center",
                                    LanguageManager.getSingleton().getLocalizedString(R.string.alert),
                                    LanguageManager.getSingleton().getLocalizedString(R.string.no_tiles_played_alert),
                                    false, true, 0f, 6f, 0, null);
                        }
                    }
                });
                actionBarSwapButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        swapTileStart();
                    }
                });
                actionBarBestPlayButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bestPlayAction();
                    }
                });
                initActionBar();
            }
        }

    	if (computerProgress == null) {
        	computerProgress = findViewById(R.id.computerProgress);
    	}
    	if (chatButton == null) {
    		chatButton = findViewById(R.id.buttonChat);
            gm.forceButtonSize(chatButton, 16);
    	}
    	if (menuButton == null) {
    		menuButton = findViewById(R.id.buttonMenu);
            gm.forceButtonSize(menuButton, 16);
        }
        if (playButton == null) {
            playButton = findViewById(R.id.buttonPlay);
            if (playButton != null) {
                gm.forceButtonSize(playButton, 18);
                playButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The rank popup is dismissed before any play, whether or not the play
                        // goes ahead.
                        if (tileBoard.rankPopup != null) {
                            tileBoard.rankPopup.hide();
                        }

                        // A nonzero swapMode means a swap is in progress, and during a swap Play
                        // does nothing.
                        if (swapMode == 0) {
                            playMove();
                        }
                    }
                });
            }
        }
        if (hamburgerButton == null) {
            hamburgerButton = findViewById(R.id.buttonHamburger);
            if (hamburgerButton != null) {
                hamburgerButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tileBoard.rankPopup != null) {
                            tileBoard.rankPopup.hide();
                        }
                        // The menu only opens when fully transparent, so a press while it is shown
                        // or still fading in is ignored.
                        if (hamburgerMenu.getAlpha() <= 0)
                            hamburgerAction();
                    }
                });
            }
        }
        if (recallButton == null) {
            recallButton = findViewById(R.id.buttonRecall);
            if (recallButton != null) {
                gm.forceButtonSize(recallButton, 18);
                recallButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no game loaded, this button toggles the menu instead.
                        if (game == null) {
                            gm.activity.toggleMenu(null);
                            return;
                        }
                        if (tileBoard.rankPopup != null) {
                            tileBoard.rankPopup.hide();
                        }
                        // The button's current label decides which action it performs
                        if (recallButton.getText().equals(LanguageManager.getSingleton().getLocalizedString(R.string.rewind))) {
                            showRewindDialogAfterDelay(0.5f);
                        } else if (recallButton.getText().equals(LanguageManager.getSingleton().getLocalizedString(R.string.recall))) {
                            recallAction();
                        } else if (recallButton.getText().equals(LanguageManager.getSingleton().getLocalizedString(R.string.shuffle))) {
                            shuffleTiles();
                        }
                    }
                });

            }
    	}
        if (removeAdsButton == null) {
            removeAdsButton = findViewById(R.id.removeAdsButton);
            if (removeAdsButton != null) {
                removeAdsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gm.displayPayWallFragment(null, null);
                    }
                });
            }
        }

        ImageView logo2016 = findViewById(R.id.logo2016);
        logo2016.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showSummaryMessage(0, null);
                // Returning false leaves the event unconsumed.
                return false;
            }
        });

        // Menu and popup start hidden: transparent, pushed off by their measured size, and GONE.
        // The measured size is 0 if they have not been measured yet.
        hamburgerMenu.setAlpha(0);
        hamburgerMenu.setTranslationY(hamburgerMenu.getMeasuredHeight());
        hamburgerMenu.setVisibility(GONE);

        popupNotification.setAlpha(0);
        popupCard.setTranslationX(popupCard.getMeasuredWidth());
        popupNotification.setVisibility(GONE);


        final ConstraintLayout upworthyGroup = gm.activity.findViewById(R.id.upworthyGroup);
        upworthyGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                // These groups share a pattern. ACTION_DOWN turns the background gray and triggers
                // the action, and ACTION_UP clears it. Returning true consumes the down event, so
                // the up event arrives here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    upworthyGroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    if (tileBoard.currentPointsTile != null)
                        tileBoard.rankBadge.show(tileBoard, tileBoard.currentPointsTile, true);
                    else {
                        gm.banner("center",
                                LanguageManager.getSingleton().getLocalizedString(R.string.alert),
                                LanguageManager.getSingleton().getLocalizedString(R.string.no_tiles_played_alert),
                                false, true, 0f, 6f, 0, null);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    upworthyGroup.setBackgroundColor(0x00000000);
                }
                return true;
            }
        });

        final ConstraintLayout bestPlayGroup = gm.activity.findViewById(R.id.bestPlayGroup);
        if (bestPlayGroup != null) {
            bestPlayGroup.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        bestPlayGroup.setBackgroundColor(Color.rgb(70, 70, 70));
                        // The best-play action fires 500 ms after the press, not on release.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bestPlayAction();
                            }
                        }, 500);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        bestPlayGroup.setBackgroundColor(0x00000000);
                    }
                    return true;
                }
            });
        }

        final ConstraintLayout tokenGroup = gm.activity.findViewById(R.id.tokenGroup);
        tokenGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tokenGroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gm.activity.popToStoreFragment();
                        }
                    }, 500);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tokenGroup.setBackgroundColor(0x00000000);
                }
                return true;
            }
        });

        final ConstraintLayout notesGroup = gm.activity.findViewById(R.id.notesGroup);
        notesGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    notesGroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notesAction();
                        }
                    }, 500);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    notesGroup.setBackgroundColor(0x00000000);
                }
                return true;
            }
        });
        final ConstraintLayout hintGroup = gm.activity.findViewById(R.id.hintGroup);
        hintGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hintGroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hintAction();
                        }
                    }, 500);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hintGroup.setBackgroundColor(0x00000000);
                }
                return true;
            }
        });
        final ConstraintLayout historyGroup = gm.activity.findViewById(R.id.histGroup);
        historyGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    historyGroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    // With no game or game ID, the down event is not consumed and no history is
                    // opened.
                    if (game == null) return false;
                    if (game.gameID == null) return false;

                    HistoryFragment hf = new HistoryFragment();
                    hf.gameID = game.gameID;
                    // The opponent name is only set when player 1 exists.
                    if (game.getPlayer(1) != null)
                        hf.thierName = game.getPlayer(1).name;
                    gm.activity.pushDialogFragment(hf, "global");
                 }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    historyGroup.setBackgroundColor(0x00000000);
                }
            	return true;
        	}
        });


        final ConstraintLayout DictGroup = gm.activity.findViewById(R.id.dictGroup);
        DictGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DictGroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    if (game == null) return false;
                    if (game.gameID == null) return false;

                    // Unlike the action bar's dictionary button, this passes gameHistory even when
                    // it is empty.
                    gm.displayDictionaryFragment(game.gameID, game.gameHistory, game.language);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DictGroup.setBackgroundColor(0x00000000);
                }
            	return true;
        	}
        });
        final ConstraintLayout swapGroup = gm.activity.findViewById(R.id.swapGroup);
        swapGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    swapGroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    // Starting a swap is ignored while one is already running.
                    if (swapMode == 0)
                        swapTileStart();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    swapGroup.setBackgroundColor(0x00000000);
                }
            	return true;
        	}
        });
        final ConstraintLayout resigngroup = gm.activity.findViewById(R.id.resignGroup);
        resigngroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // With no game, the down event is not consumed and nothing is highlighted.
                    if (game == null) return false;

                    resigngroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    // Delete by default, hide a finished game, resign after the fifth move
                    String editMode = LanguageManager.getSingleton().getLocalizedString(R.string.delete);
                    if (game.gameFinished)
                        editMode = LanguageManager.getSingleton().getLocalizedString(R.string.hide);
                    else if (game.moveID > 5)
                        editMode = LanguageManager.getSingleton().getLocalizedString(R.string.resign);
                    // This is computed exactly like editMode. It is only used in the confirmation
                    // text, so the wording and the action stay in step.
                    String msgKey = LanguageManager.getSingleton().getLocalizedString(R.string.delete);
                    if (game.gameFinished)
                        msgKey = LanguageManager.getSingleton().getLocalizedString(R.string.hide);
                    else if (game.moveID > 5)
                        msgKey = LanguageManager.getSingleton().getLocalizedString(R.string.resign);

                    // Without a named opponent, no confirmation is shown and the press does
                    // nothing beyond the highlight.
                    if (game.getPlayer(1) != null && game.getPlayer(1).name != null) {
                        // An anonymous listener can only capture an effectively final local, so
                        // the mode is copied here.
                        final String finalEditMode = editMode;
                        gm.banner("center",
                                LanguageManager.getSingleton().getLocalizedString(R.string.alert),
                                String.format(LanguageManager.getSingleton().getLocalizedString(R.string.game_with_player), msgKey, game.getPlayer(1).name),
                                true, false, 0f, 0f, 2,
                                new MyDialogListener() {
                                 @Override
                                 public void ok(String t) {
                                     rm.editGame(finalEditMode, game.gameID, new RestMonkeyListener() {
                                         @Override
                                         public void editGameComplete(boolean success) {
                                             // The game list is refreshed whether or not the edit
                                             // succeeded.
                                             gm.refreshGames();
                                         }

                                         @Override
                                         public void foundError(String errorMessage) {
                                             // A failure with a null message is silent.
                                             if (errorMessage != null)
                                                 rm.displayError(errorMessage, "left");
                                         }
                                     });
                                 }

                                 @Override
                                 public void cancel(String t) {
                                 }
                                 @Override
                                 public void onDialogHidden() { }
                             }
                        );
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    resigngroup.setBackgroundColor(0x00000000);
                }
                return true;
            }
        });

        final ConstraintLayout leaderboardGroup = gm.activity.findViewById(R.id.leaderBoardGroup);
        leaderboardGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    leaderboardGroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    // Opens the challenge leaderboard for the current game's ID.
                    gm.viewChallengeLeaderboardWithChallengeID(game.gameID);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    leaderboardGroup.setBackgroundColor(0x00000000);
                }
                return true;
            }
        });

        final ConstraintLayout blockGroup = gm.activity.findViewById(R.id.blockGroup);
        blockGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    blockGroup.setBackgroundColor(Color.rgb(70, 70, 70));

                    // The player has to type "block" to confirm
                    MyDialogFragment mdf = gm.entryBanner("center",
                            LanguageManager.getSingleton().getLocalizedString(R.string.block_player),
                            String.format(LanguageManager.getSingleton().getLocalizedString(R.string.block_player_message), game.getPlayer(1).name), 15, false, new MyDialogListener() {
                        @Override
                        public void ok(String t) {
                            // The match is exact and case-sensitive after trimming, and the word
                            // is not localized. " block " passes, but "Block" shows the not-typed
                            // alert instead.
                            if (t.trim().equals("block")) {
                                rm.addIgnoredPlayer(game.getPlayer(1).name, new RestMonkeyListener() {
                                    @Override
                                    public void ignoredPlayerComplete(boolean success) {
                                        super.ignoredPlayerComplete(success);
                                        // Only on a successful block are the board cleared, the
                                        // game list refreshed and the sliding menu shown.
                                        if (success) {
                                            gm.activity.gameBoard.clearGameBoard();
                                            gm.refreshGames();
                                            gm.activity.getSlidingMenu().showMenu();
                                        }
                                    }
                                });
                            } else {
                                gm.banner("center",
                                        LanguageManager.getSingleton().getLocalizedString(R.string.alert),
                                        LanguageManager.getSingleton().getLocalizedString(R.string.block_not_typed),
                                        false, false, 0f, 0f, 1, null);
                            }
                        }

                        @Override
                        public void cancel(String t) { }
                        @Override
                        public void onDialogHidden() { }
                    });
                    // Button titles are set on the returned dialog after entryBanner has been
                    // called.
                    mdf.okButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.yes);
                    mdf.cancelButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.no);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    blockGroup.setBackgroundColor(0x00000000);
                }
                return true;
            }
        });

    	// This runs last, after every view reference above has been resolved.
    	updateGameUI();
    }
   
    protected void print(String txt) {
    	String className = this.getClass().getSimpleName();
    	// getClass() gives the runtime class, so a subclass logs under its own name. All messages
    	// use the upwordsLog tag.
    	txt = className + ": " + txt;
    	Log.d("upwordsLog", txt);
    }
    
    /**
     * Walks the children backwards because removeView shifts later children down one index. With
     * children [Label, Tile, Tile], a forward loop would remove index 1 and then skip the second
     * Tile. Only direct Tile children of this layout are removed, not tiles held inside tileBoard
     * or tileTray.
     */
    public void clearDeadTiles() {
        View view;
        for (int i = getChildCount()-1; i >= 0; i--) {
            view = getChildAt(i);
            if (view instanceof Tile) {
                removeView(view);
            }
        }
    }
}
