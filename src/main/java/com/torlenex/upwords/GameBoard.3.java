package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// This file shows part of the GameBoard class: loading and clearing a game, storing and
// checking possible moves, playing, passing, swapping tiles and showing popup notices.
// Members used here and declared in other parts of the class:
//   public void clearDeadTiles()
//   public void hamburgerAction()
//   public void recallTiles()
//   public void submitMove()
//   public void findComputerTurn()
//   public void flashChatButton()
//   public void normalizeChatButton()
//   public void uiEnabled(boolean enabled)
//   public void updateGameUI()
//   public void showNextPlayerCard(int playerIndex, MyDoneListener listener)
//   public void showSummaryMessage(float delay, MyDoneListener listener)
//   public void enableGameLoading()
//   public void disableGameLoading()
//   public void hideScreenShot()
//   public void showScreenShot()
public class GameBoard extends RelativeLayout implements View.OnTouchListener
{
    // MARK: - Public Ivars -
    public TileBoard tileBoard;
    public ScoreArea scoreArea;
    public Button playButton;
    public TileTray tileTray;
    public ConstraintLayout hamburgerMenu;
    public CardView popupCard;
    public ConstraintLayout popupNotification;
    
    /**
     * 0 means no swap in progress, swapTileStart sets 1, and swapTileEnd acts only when it is 2.
     */
    public int swapMode = 0;
    public MyDialogFragment swapBanner = null;
    public boolean readyToLoadGame = true;
    public Game game = null;
    
    public boolean gettingMoves = false;
    /**
     * Cached result of the last move search, or null while none is ready. It is only valid for the
     * game ID, move ID and tray string stored in the three fields below.
     */
    public List<GameMove> allPossibleMoves = null;
    public int allPossibleMoveID = -1;
    public String allPossibleGameID = "";
    public String allPossibleMoveTray = "";
    
    // MARK: - Singletons -
    public GlobalMonkey gm = GlobalMonkey.getSingleton();
    public RestMonkey rm = RestMonkey.getSingleton();
    
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
    private static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator();
    /**
     * One background thread shared by every GameBoard, so move searches run one at a time in the
     * order they are queued.
     */
    private static final ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
    
    // MARK: - Public Methods -
    public void clearGameBoard() {
        game = null;
        
        // reset the tile tray and the tile board
        tileTray.erase();
        tileBoard.erase();
        // clear out the dead tiles
        clearDeadTiles();
        gm.activity.chatFragment.eraseAll();
        
        swapMode = 0;
        
        tileBoard.score = 0;
        tileBoard.lastScore = 0;
        tileBoard.lastScoreBadge.hide();
        if (tileBoard.scoreBadge != null) tileBoard.scoreBadge.hide();
        tileBoard.rankBadge.hide();
        tileBoard.resetZoom(true);
        
        uiEnabled(true);
        updateGameUI();
    }
    
    public void loadGame(Game newGame) {
        // Clearing the cache key makes isAllPossibleMovesValid false, so the next
        // storeAllPossibleMoves starts a fresh search for the loaded game.
        gettingMoves = false;
        allPossibleGameID = "";
        allPossibleMoveTray = "";
        
        // A rejected load leaves the current board untouched. The caller has to call loadGame
        // again later.
        if (newGame == null || tileBoard == null || tileTray == null || !readyToLoadGame) return;
        // wait while tiles are still animating
        if (gm != null && gm.animTiles.size() > 0) return;
        
        showScreenShot();
        
        // stop the hamburger menu
        if (gm.activity != null) gm.activity.closeMenus();
        
        // close any visible card
        tileBoard.rankPopup.hide();
        
        // MARK: - making computer play their move takes a little while. Make sure we have loaded the trie.
        if ((newGame.numComputerPlayers() > 0) && !gm.wordList.trieReady) {
            gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.preparing_computer_opponent), false, true, 0.0F, 6.0F, 0, null);
            if (!gm.wordList.startedBuilding) gm.wordList.buildTrieInBackground(true);
            return;
        }
        
        // This must run before tileTray.erase and before game is replaced, because it saves the
        // tray of the game that is still loaded.
        saveOnlineTileTray();
        // This is re-enabled in the draw listener below unless a computer move takes over.
        disableGameLoading();
        
        // hide the score badge if there is one
        if ((tileBoard.scoreBadge != null)) tileBoard.scoreBadge.hide();
        
        // clear out the dead tiles
        clearDeadTiles();
        
        // erase the tile tray and the badges
        tileTray.erase();
        tileBoard.lastScoreBadge.hide();
        tileBoard.rankBadge.hide();
        
        // now set the new game
        game = newGame;
        
        // clear the chat log; the chat field is kept only when re-loading the same game
        gm.activity.chatFragment.eraseChatLog();
        // The typed chat text survives only a reload of the same game. When myGameID is still
        // null, nothing is erased.
        if (gm.activity.chatFragment.myGameID != null && !gm.activity.chatFragment.myGameID.equalsIgnoreCase(game.gameID)) gm.activity.chatFragment.eraseChatField();
        gm.activity.chatFragment.myGameID = game.gameID;
        
        swapMode = 0;
        
        tileBoard.importTileBoardString(game.tileBoard);
        // load the scoreArea
        if (game.getPlayer(0) != null) {
            scoreArea.setScore(0, game.getPlayer(0).score);
            scoreArea.setName(0, game.getPlayer(0).name);
        }
        if (game.getPlayer(1) != null) {
            scoreArea.setScore(1, game.getPlayer(1).score);
            scoreArea.setName(1, game.getPlayer(1).name);
        }
        if (game.getPlayer(2) != null) {
            scoreArea.setScore(2, game.getPlayer(2).score);
            scoreArea.setName(2, game.getPlayer(2).name);
        }
        if (game.getPlayer(3) != null) {
            scoreArea.setScore(3, game.getPlayer(3).score);
            scoreArea.setName(3, game.getPlayer(3).name);
        }
        
        // From the second move on there is a previous play, so its points are shown on the
        // last-points badge.
        if (game.moveID > 1) tileBoard.lastScoreBadge.show(tileBoard, tileBoard.mLastPointsTile, game.lastPointsRecieved);
        
        
        // MARK: - OFFLINE GAMES -
        // local games with more than one player
        if (!game.online && game.getNumPlayers() != 1) {
            // DETERMINE IF USER CAN CONTINUE -> checking all possible moves on a background thread
            storeAllPossibleMoves();
            
            // show whose turn it is
            if (game.getNumPlayers() > 1) {
                uiEnabled(false);
                showNextPlayerCard(1, new MyDoneListener() {
                    @Override
                    public void done(boolean arg0) { }
                    
                    @Override
                    public void done() { }
                });
            }
            
        } else {
            // draw the current player's tiles, then let a computer opponent move if it is its turn
            tileTray.drawTilesFromPlayer(game.getCurrentPlayer(), new MyDrawTilesListener() {
                @Override
                public void done() {
                    // When a computer challenge move starts, it owns the UI. Loading stays
                    // disabled and no move search is queued here.
                    if (!playComputerChallengeMove()) {
                        storeAllPossibleMoves();
                        enableGameLoading();
                    }
                    
                    showDictionaryNotification();
                }
            });
            
            if (game.getNumPlayers() > 1) showSummaryMessage(0.0F, null);
        }
        
        // update the scoreArea
        updateGameUI();
        
        tileBoard.resetZoom(false);
        
        // invalidate the TileTray and TileBoard
        tileTray.invalidate();
        tileBoard.invalidate();
        
        // MARK: chatFragment -> Detect & Handle a pending chat log
        if (game.online) {
            if (game.chatWaiting) flashChatButton();
            else normalizeChatButton();
        }
        
        hideScreenShot();
        
        // MARK: - Display a free trial message
        if ((((game.moveID == 1) && !game.online) || ((game.moveID < 3) && game.online)) && game.trialUpgrade && !gm.rc.hasFullUpgrade()) {
            gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.free_trial_title), LanguageManager.getSingleton().getLocalizedString(R.string.free_trial_message), true, false, 0.0F, 0.0F, 1, new MyDialogListener() {
                @Override
                public void ok(String username) {}
                @Override
                public void onDialogHidden() {}
                @Override
                public void cancel(String username) {}
            }).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.ok), LanguageManager.getSingleton().getLocalizedString(R.string.cancel));
        }
    }
    
    public boolean isAllPossibleMovesValid() {
        // Cached moves count only if they were found for this game, this move and this exact tray,
        // and no search is running. The tray is compared through gm.sortString, the same way the
        // key is stored.
        return ((game != null) && (allPossibleMoves != null) && allPossibleGameID.equals(game.gameID) && (allPossibleMoveID == game.moveID) && !gettingMoves && allPossibleMoveTray.equals(gm.sortString(game.getCurrentPlayer().exportTileString())));
    }
    
    // returns true when actively fetching the possible moves
    public boolean isAllPossibleMovesFetching() {
        // This assumes game is not null. The key matches, but the result has not arrived yet.
        return (gettingMoves && (allPossibleMoves == null) && allPossibleGameID.equals(game.gameID) && (allPossibleMoveID == game.moveID) && allPossibleMoveTray.equals(gm.sortString(game.getCurrentPlayer().exportTileString())));
    }
    
    public void storeAllPossibleMoves() {
        if (game == null) {
            gettingMoves = false;
            return;
        }
        
        // if we are currently getting the moves, or if we already have the possible moves (of this situation), then we leave
        if ((gettingMoves) || isAllPossibleMovesValid())  return;
        
        // Find all moves in the background...
        Runnable mRunnable = new Runnable() {
            @Override
            public void run()
            {
                // The key is captured from the state at the moment the search starts. The
                // comparison below decides whether the result still applies.
                gettingMoves = true;
                allPossibleMoves = null;
                allPossibleMoveID = game.moveID;
                allPossibleGameID = game.gameID;
                allPossibleMoveTray = gm.sortString(game.getCurrentPlayer().exportTileString());
                
                List<GameMove> tempAllPossibleMoves = SimpleAIEngine.findAllMoves(tileBoard, game.getCurrentPlayer(), game.tileBucket.getTileCount(), game.language);
                
                // This is cleared before the staleness check so the retry call below is not
                // rejected by its own guard.
                gettingMoves = false;
                
                // The board was cleared during the search, so the result is dropped.
                if (game == null) return;
                
                // only use the moves we found if the requested game and move is still the current game / still the correct move
                if (allPossibleGameID.equals(game.gameID) && (allPossibleMoveID == game.moveID) && allPossibleMoveTray.equals(gm.sortString(game.getCurrentPlayer().exportTileString()))) {
                    // This stores a copy, so later changes to the engine's list do not reach the
                    // cache.
                    allPossibleMoves = new ArrayList<>(tempAllPossibleMoves);
                    return;
                }
                
                // otherwise, try again
                storeAllPossibleMoves();
            }
        };
        // start a background thread to do this
        bgExecutor.execute(mRunnable);
    }
    
    public void saveOnlineTileTray() {
        // The tray is saved only for online games, and only when tileBoard.getTrayTiles() is
        // empty.
        if (game != null && game.online && readyToLoadGame && tileBoard.getTrayTiles().size() == 0) {
            // save the online tile tray
            gm.saveOnlineTray(game.gameID, tileTray.exportTileString());
        }
    }
    
    public boolean isComputerChallangeMoveTurn() {
        // This assumes game is not null. It is true for an online game with computer players that
        // is waiting on someone other than the user and is not over.
        return (game.online && game.numComputerPlayers() > 0 && !game.onlineYourTurn && !game.isGameOver());
    }
    
    public boolean playComputerChallengeMove() {
        if (isComputerChallangeMoveTurn()) {
            // make sure we are on a computer player
            if (!game.getCurrentPlayer().computerPlayer) game.nextPlayer();
            // now play the move
            if (game.getCurrentPlayer().computerPlayer) {
                storeAllPossibleMoves();
                
                disableGameLoading();
                uiEnabled(false);
                
                // find the computer move
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findComputerTurn();
                    }
                }, 0L);
            }
            
            // True tells loadGame not to start its own move search or re-enable loading.
            return true;
        }
        return false;
    }
    
    public void playMove() {
        updateGameUI();
        
        if ((game == null) || (swapMode != 0)) return;
        // The play button also serves as "next game" and "games". Its localized caption decides
        // which action runs.
        if (playButton.getText().toString().equalsIgnoreCase(LanguageManager.getSingleton().getLocalizedString(R.string.next_game))) { gm.loadNextGame(); return; }
        if (playButton.getText().toString().equalsIgnoreCase(LanguageManager.getSingleton().getLocalizedString(R.string.games))) {
            gm.activity.toggleMenu(null);
            if (rm.isLocallyConfirmed()) gm.activity.popToOnlineGamesFragment();
            else gm.activity.popToOnlineGamesFragment();
            
            return;
        }
        
        // also simply return if the game is over
        if (game.gameFinished) {
            gm.banner("CENTER", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.game_completed), false, false, 0.0F, 3.0F, 0, null);
            return;
        }
        
        // score the round
        tileBoard.scoreRound(game.trialUpgrade);
        game.lastPlayerAction = "";
        
        // A false status means the placement is invalid. Its title and message are shown instead.
        if (tileBoard.status) {
            if (game.online && !game.onlineYourTurn) {
                gm.playSound("notAWord");
                gm.banner("CENTER", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.not_your_turn), false, false, 0.0F, 3.0F, 0, null);
                return;
            }
            
            // Placed words submit a move, with an optional confirmation dialog.
            if (tileBoard.words.size() > 0) {
                if (gm.allowPlayConfirmationDialog()) {
                    gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.submit_play_title), LanguageManager.getSingleton().getLocalizedString(R.string.submit_game_move), true, false, 0.0F, 0.0F, 2, new MyDialogListener() {
                        @Override
                        public void ok(String username) {
                            game.lastPlayerAction = "";
                            submitMove();
                        }
                        @Override
                        public void onDialogHidden() {}
                        @Override public void cancel(String username) {}
                    });
                } else {
                    submitMove();
                }
            } else {
                // also, determine if it is a true pass/resign or simply an end game move
                if (game.getNumPlayers() > 1) {
                    gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.pass_turn_title), LanguageManager.getSingleton().getLocalizedString(R.string.pass_turn_message), true, false, 0.0F, 0.0F, 2, new MyDialogListener() {
                        @Override
                        public void ok(String username) {
                            game.lastPlayerAction = "pass";
                            submitMove();
                        }
                        @Override
                        public void onDialogHidden() {}
                        @Override public void cancel(String username) {}
                    }).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.pass_button), LanguageManager.getSingleton().getLocalizedString(R.string.cancel));
                } else {
                    gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.end_game_title), LanguageManager.getSingleton().getLocalizedString(R.string.end_game_message), true, false, 0.0F, 0.0F, 2, new MyDialogListener() {
                        @Override
                        public void ok(String username) {
                            game.getCurrentPlayer().resigned = true;
                            game.gameFinished = true;
                            submitMove();
                        }
                        @Override
                        public void onDialogHidden() {}
                        @Override
                        public void cancel(String username) {}
                    }).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.end_game_button), LanguageManager.getSingleton().getLocalizedString(R.string.cancel));
                }
            }
        } else {
            gm.playSound("notAWord");
            gm.banner("CENTER", tileBoard.title, tileBoard.message, false, false, 0.0F, 5.0F, 0, null);
        }
        
        // Reached on every path that gets past scoring, except the not-your-turn return.
        tileBoard.resetZoom(true);
    }
    
    public void swapTileStart() {
        if (game == null) return;
        if (game.gameFinished) {
            gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.game_completed), false, true, 0.0F, 3.0F, 0, null);
            return;
        }
        // An empty bucket has nothing to swap with.
        if (game.tileBucket.getTileCount() == 0) {
            gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.no_tiles_left), false, true, 0.0F, 3.0F, 0, null);
            return;
        }
        
        tileBoard.cancelGlowWords();
        
        // While swapMode is not 0, playMove returns at once.
        swapMode = 1;
        
        // The sliding menu stays locked during the swap. The dialog handlers re-enable it only in
        // portrait.
        gm.activity.getSlidingMenu().setSlidingEnabled(false);
        
        swapBanner = gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.swap_tile_title), LanguageManager.getSingleton().getLocalizedString(R.string.swap_tile_message), false, true, 0.0F, 0.0F, 1, new MyDialogListener() {
            @Override
            public void ok(String username) {
                swapMode = 0;
                
                if (gm.isPortrait()) gm.activity.getSlidingMenu().setSlidingEnabled(true);
            }
            @Override
            public void onDialogHidden() {}
            @Override
            public void cancel(String username) {}
        });
        // Both buttons read "no thanks". Either one leaves swap mode through ok.
        swapBanner.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.no_thanks), LanguageManager.getSingleton().getLocalizedString(R.string.no_thanks));
        
        // Placed tiles go back to the tray so the tile to swap can be picked from there.
        recallTiles();
    }
    
    public void swapTileEnd(final Tile tile) {
        if (game == null) return;
        
        // This runs before the swapMode check, so the board is rescored on every call.
        tileBoard.scoreRound(false);
        
        if (swapMode == 2) {
            // Inside the listener, this would mean the listener, so the board is captured here for
            // removeView.
            final GameBoard This = this;
            swapBanner = gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.alert), String.format(LanguageManager.getSingleton().getLocalizedString(R.string.swap_tile_confirm), tile.letter.toUpperCase()), true, true, 0.0F, 0.0F, 2, new MyDialogListener() {
                @Override
                public void ok(String username) {
                    swapMode = 0;
                    
                    if (gm.isPortrait()) gm.activity.getSlidingMenu().setSlidingEnabled(true);
                    
                    // we are swapping
                    game.lastPlayerAction = "swap";
                    
                    game.lastPointsRecieved = 0;
                    tileBoard.score = 0;
                    
                    tileBoard.status = true;
                    
                    // set the tile tray as the player's tiles (as if they entered this situation via playing a move)
                    game.getCurrentPlayer().setTilesFromTray(tileTray);
                    
                    // swap the tile
                    game.tileBucket.swapTile(tile);
                    
                    // draw tiles for the current player
                    game.drawTilesForCurrentPlayer();
                    
                    // remove the tile from the game board
                    This.removeView(tile);
                    
                    // draw the player's tiles (which includes the swapped tile)
                    tileTray.drawTilesFromPlayer(game.getCurrentPlayer(), new MyDrawTilesListener() {
                        @Override
                        public void done() { submitMove(); }
                    });
                }
                
                @Override
                public void cancel(String username) {
                    swapMode = 0;
                    
                    if (gm.isPortrait()) gm.activity.getSlidingMenu().setSlidingEnabled(true);
                    
                    // put the tile back where it came from (looks like a recallTiles())
                    tile.lastParent.addTile(tile, tile.row, tile.col);
                }
                @Override public void onDialogHidden() {}
            });
        }
    }
    
    public void closeHamburgerMenu() {
        // A nonzero alpha means the menu is showing. hamburgerAction toggles it closed.
        if (hamburgerMenu.getAlpha() > 0.0f) {
            hamburgerAction();
        }
    }
    
    public void showPopupNotification(String title, String description, String subDescription, String iconRes) {
        TextView titleTextView = gm.activity.findViewById(R.id.popupTitle);
        titleTextView.setText(title);
        TextView descriptionTextView = gm.activity.findViewById(R.id.popupDescription);
        descriptionTextView.setText(description);
        TextView subDescriptionTextView = gm.activity.findViewById(R.id.popupSubDescription);
        subDescriptionTextView.setText(subDescription);
        ImageView iconImageView = gm.activity.findViewById(R.id.popupIcon);
        Button cancelButton = gm.activity.findViewById(R.id.popupCancel);
        
        Context context = iconImageView.getContext();
        // getIdentifier returns 0 when no drawable by that name exists.
        int id = context.getResources().getIdentifier(iconRes, "drawable", context.getPackageName());
        iconImageView.setImageResource(id);
        
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The card slides out to the right by its own width while the overlay
                        // fades.
                        float width = popupCard.getMeasuredWidth();
                        AnimatorSet animSet = new AnimatorSet();
                        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(popupNotification, "alpha", 1f, 0f);
                        ObjectAnimator slideIn = ObjectAnimator.ofFloat(popupCard, "translationX", 0f, width);
                        fadeOut.setDuration(150);
                        fadeOut.setEvaluator(new FloatEvaluator());
                        fadeOut.setInterpolator(ACCELERATE_INTERPOLATOR);
                        slideIn.setDuration(150);
                        slideIn.setEvaluator(new FloatEvaluator());
                        slideIn.setInterpolator(OVERSHOOT_INTERPOLATOR);
                        animSet.playTogether(fadeOut, slideIn);
                        animSet.start();
                        // The listener is added after start. It still receives onAnimationEnd,
                        // which hides the overlay once the fade finishes.
                        animSet.addListener(new Animator.AnimatorListener() {
                            @Override public void onAnimationStart(Animator ani) { }
                            @Override public void onAnimationRepeat(Animator ani) { }
                            @Override public void onAnimationCancel(Animator ani) { }
                            @Override
                            public void onAnimationEnd(Animator anim) {
                                popupNotification.setVisibility(GONE);
                            }
                        });
                    }
                });
            }
        });
        
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The overlay is made visible first, so the fade-in from alpha 0 is seen. The card
                // starts one card-width to the right and slides to 0.
                popupNotification.setVisibility(VISIBLE);
                float width = popupCard.getMeasuredWidth();
                AnimatorSet animSet = new AnimatorSet();
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(popupNotification, "alpha", 0f, 1f);
                ObjectAnimator slideIn = ObjectAnimator.ofFloat(popupCard, "translationX", width, 0f);
                fadeIn.setDuration(250);
                fadeIn.setEvaluator(new FloatEvaluator());
                fadeIn.setInterpolator(ACCELERATE_INTERPOLATOR);
                slideIn.setDuration(250);
                slideIn.setEvaluator(new FloatEvaluator());
                slideIn.setInterpolator(OVERSHOOT_INTERPOLATOR);
                animSet.playTogether(fadeIn, slideIn);
                animSet.start();
                animSet.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator ani) { }
                    @Override public void onAnimationEnd(Animator ani) { }
                    @Override public void onAnimationCancel(Animator ani) { }
                    @Override public void onAnimationRepeat(Animator ani) { }
                });
            }
        });
    }
    
    public void showDictionaryNotification() {
        // The notice appears once. The stored value moves from its default 21 to 20, and then the
        // check fails. It also needs at least one tile on the board.
        if ((tileBoard.getBoardTiles().size() != 0) && (gm.upwordsPrefs.getInt("dictionaryTrialPeriod", 21) == 21)) {
            gm.upwordsPrefsEditor.putInt("dictionaryTrialPeriod", 20);
            gm.upwordsPrefsEditor.apply();
            
            showPopupNotification(
                    LanguageManager.getSingleton().getLocalizedString(R.string.try_dictionary_free),
                    LanguageManager.getSingleton().getLocalizedString(R.string.long_press_tile),
                    LanguageManager.getSingleton().getLocalizedString(R.string.dictionary_paid_upgrade),
                    "dictionary"
            );
        }
    }
}
