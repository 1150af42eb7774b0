package com.torlenex.upwords;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import nl.dionsegijn.konfetti.xml.KonfettiView;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.animation.Animator;
import android.animation.FloatEvaluator;
import java.util.ArrayList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import androidx.core.content.ContextCompat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.core.models.Size;
import nl.dionsegijn.konfetti.xml.image.ImageUtil;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import androidx.core.content.res.ResourcesCompat;
import java.util.Collections;
import android.os.Bundle;
import android.text.TextUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import android.animation.ArgbEvaluator;
import android.content.res.ColorStateList;

/**
 * Drags are driven through onTouchEvent and act only while activeTile is set; the onTouch method
 * required by View.OnTouchListener returns false and does nothing.
 */
public class GameBoard extends RelativeLayout implements View.OnTouchListener {

    //////////////////////////
    /// Interface 

    public TileBoard tileBoard;
    public TileTray tileTray;
    public Button playButton;
    public Button removeAdsButton;
    public Button recallButton;
    public ProgressBar computerProgress;
    public MyDialogFragment computerThinking;
    public KonfettiView viewKonfetti;
    public TextView coinsLeft;
    public ConstraintLayout popupNotification;
    public CardView popupCard;
    public ConstraintLayout actionBar;
    /**
     * Subtracted from the top margin whenever a tile is added to this layout at a measured
     * position, so that margins computed relative to this view are corrected by it.
     */
    public int myYOffset= 0;
    public ScoreArea scoreArea;

    public Button menuButton;
    public Button chatButton;

    public Button actionBarDictButton;
    public Button actionBarSwapButton;
    public Button actionBarHintButton;
    public Button actionBarBestPlayButton;
    public Button actionBarRankButton;

    public ConstraintLayout hamburgerMenu;
    public ImageButton hamburgerButton;
    /**
     * Swap flow state: 0 is normal play, 1 means swapTileStart is waiting for the player to touch
     * a tile, and 2 means a tile has been picked up and swapTileEnd is asking for confirmation.
     * playMove, submitMove and the MOVE and UP drag handling all do nothing unless it is 0.
     */
    public int swapMode= 0;
    /**
     * The swap dialog currently on screen; onTouchEvent hides it when the player picks a tile
     * while swapMode is 1, and swapTileEnd replaces it with the confirmation dialog.
     */
    public MyDialogFragment swapBanner= null;
    /**
     * Cleared by disableGameLoading while a move, hint or computer turn is being processed.
     * loadGame returns at once while it is false, and saveOnlineTileTray writes nothing, so the
     * tray of a game mid-move is never saved.
     */
    public boolean readyToLoadGame= true;

    //////////////////////////
    /// Game State 

    public Game game= null;
    public boolean gettingMoves= false; // Getting moves async?
    public java.util.List<com.torlenex.upwords.GameMove> allPossibleMoves= null; // All possible moves
    /**
     * Together with allPossibleGameID and allPossibleMoveTray this forms the key of the cached
     * move list; the tray part is the tile string after gm.sortString, so it is compared in sorted
     * form rather than in tray order.
     */
    public int allPossibleMoveID= -1; // allMoves is all possible moves for this game/move/letters?
    public String allPossibleGameID= ""; // allMoves is all possible moves for this game/move/letters?
    public String allPossibleMoveTray= ""; // allMoves is all possible moves for this game/move/letters?
    /**
     * The tile being dragged. onTouchEvent returns false while it is null, and clears it on
     * ACTION_UP or as soon as a tile is picked for swapping.
     */
    public Tile activeTile= null;
    /**
     * Full open height of the action bar, read once in initView during the first layout;
     * setActionBarOpen animates between 0 and this value.
     */
    public int actionBarHeight=0;

    //////////////////////////
    /// Animation 

        public View actionButton= null;
    public ObjectAnimator chatButtonAnim= null;
    public ObjectAnimator chatButtonAnimx= null;
    public ObjectAnimator chatButtonAnimy= null;
    /**
     * Running flash animation on the chat button; normalizeChatButton ends and cancels it before
     * flashChatButton builds a new one, so only one set runs at a time.
     */
    public AnimatorSet chatSet= null;

    //////////////////////////
    /// Application 

    public GlobalMonkey gm= GlobalMonkey.getSingleton();
    public RestMonkey rm= RestMonkey.getSingleton();
    /**
     * Built fresh in showPlayerHint for each search it starts, initialised with the board, the
     * current player and the bucket count.
     */
    public ScoreMonkey scoreMonkey= null;

    //////////////////////////
    /// Business Logic support 

    private float mAspect;
    /**
     * Runs work on the UI thread. Background move searches hand their results back through it, and
     * many actions are posted or delayed through it so they run after the current touch or layout
     * work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused hit-test rectangle during a drag, set to the tray's or the board's bounds in screen
     * coordinates before each contains check, so no Rect is allocated per touch event.
     */
    private final Rect boardRect = new Rect();
    /**
     * Screen positions of the board and tray, taken on ACTION_DOWN and reused for every MOVE and
     * UP of that drag instead of querying the location on each event.
     */
    private final int[] cachedBoardLoc = new int[2];
    private final int[] cachedTrayLoc = new int[2];
    /**
     * True while the coach's asynchronous evaluation is pending; maybeShowBestPlayCoach returns
     * early while it is set so only one evaluation runs.
     */
    private boolean bestPlayCoachEvaluating = false;
    /**
     * The coach bubble while it is showing; its dismiss listener clears this reference so a later
     * bubble can be shown.
     */
    private PopupWindow bestPlayCoachPopup = null;
    /**
     * The result last shown in the best-play dialog, kept so reopenBestPlayAfterDictionary can
     * show the same recap again.
     */
    private BestPlayReveal.Result lastBestPlayResult = null;

    //////////////////////////
    /// class constants 

    private static final String kBestPlayCoachShownKey = "bestPlayCoachShown";
    private static final AccelerateInterpolator    ACCELERATE_INTERPOLATOR         = new AccelerateInterpolator ();
    private static final AccelerateDecelerateInterpolator ACCELERATE_DECELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    private static final OvershootInterpolator     OVERSHOOT_INTERPOLATOR          = new OvershootInterpolator  ();
    /**
     * One thread shared by all instances, so move searches run one after another: a search queued
     * behind another waits for it to finish before it starts.
     */
    private static final ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
    
    /**
     * Child views are not looked up here but after the first global layout, when they are inflated
     * and measured, so initView can read measured sizes such as the action bar's height. The
     * listener removes itself first, so this path calls initView only once.
     */
    public GameBoard(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        mAspect= 1.0f;
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        initView();
                    }
                });
    }

    /**
     * Execute a Runnable, but guarantee it runs JUST BEFORE the next draw pass.
     */
    public static void runJustBeforeBeingDrawn(final View view, final Runnable runnable) {
        final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed before running so the runnable runs exactly once; returning true lets
                // that frame draw.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                runnable.run();
                return true;
            }
        };
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    //*****************************************************************************************************
    public void initActionBar() {
        // Default is open
        setActionBarOpen(true, false);
    }

    /**
     * A height of 0 counts as closed, so the toggle opens; any other height, including one part
     * way through an animation, counts as open and closes.
     */
    public void toggleActionBar(){
        if(actionBar.getHeight() == 0)
            setActionBarOpen(true, true);
        else
            setActionBarOpen(false, true);
    }

    /**
     * Saves the requested state first, then resizes only when the current height differs from the
     * target, so a repeated call with the same state only rewrites the preference. With animate
     * the height is stepped through the layout params over 300 ms; without it the final height is
     * set at once.
     */
    public void setActionBarOpen(Boolean b, Boolean animate){
        gm.upwordsPrefsEditor.putBoolean("actionBarOpenState", b);
        gm.upwordsPrefsEditor.apply();
        if((b && actionBar.getHeight() != actionBarHeight) || (!b  && actionBar.getHeight() != 0)){
            ValueAnimator slideAnimator= null;
            if(animate) {
                actionBar.getLayoutParams();

                if (b) {
                    slideAnimator = ValueAnimator.ofInt(0, actionBarHeight);
                } else {
                    // Closing starts from the measured height rather than actionBarHeight, so a
                    // bar stopped part way open shrinks from where it is.
                    slideAnimator = ValueAnimator.ofInt(actionBar.getMeasuredHeight(), 0);
                }
                slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        //Update Height
                        int value = (Integer) animation.getAnimatedValue();
                        // Each frame writes the animated height into the layout params and
                        // reassigns them, which makes the bar lay out again at that height.
                        ViewGroup.LayoutParams layoutParams = actionBar.getLayoutParams();
                        layoutParams.height = value;
                        actionBar.setLayoutParams(layoutParams);
                    }
                });
                slideAnimator.setDuration(300);
                slideAnimator.start();
            }else{
                ViewGroup.LayoutParams layoutParams = actionBar.getLayoutParams();
                layoutParams.height = (b)?actionBarHeight:0;
                actionBar.setLayoutParams(layoutParams);
            }
        }
    }






    /**
     * Each view lookup is guarded by a null check, so a repeated call does not rebind listeners on
     * views already found. The work after the lookups (erasing the score area, hiding the
     * hamburger menu and popup, and attaching the menu row listeners) runs on every call. The menu
     * rows and popup live in the activity's layout, so they are found through gm.activity rather
     * than this view.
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
                gm.forceTextSize((TextView) findViewById(R.id.tilesLeft), 18);

                // Shows the token count once at start; updateGameUI refreshes the same text on
                // every UI update.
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
        	hamburgerMenu = gm.activity.findViewById(R.id.hamburgerMenu);
    	}

        if (popupNotification == null) {
            popupNotification = gm.activity.findViewById(R.id.popupNotification);
        }

        if (popupCard == null) {
            popupCard = gm.activity.findViewById(R.id.popupCard);
        }
    	 
    	// Board and tray reach back into this view through these references, so they must be set
    	// before either handles input.
    	tileBoard.gameBoard = this;
    	tileTray.gameBoard = this;
    	
    	scoreArea.erase();

        if (actionBar == null) {
            actionBar = findViewById(R.id.myActionBar);
            if (actionBar != null) {

                // The bar's background is the theme's baseColor passed through gm.manipulateColor
                // with factor 1.1; the TypedArray is recycled straight after the single read.
                int[] attrs = new int[] { R.attr.baseColor };
                TypedArray ta = gm.activity.getTheme().obtainStyledAttributes(attrs);
                int baseColor = ta.getColor(0, 0);
                ta.recycle();
                actionBar.setBackgroundColor(gm.manipulateColor(baseColor, 1.1f));


                // Read while the bar still has its layout height during the first layout; every
                // later open animates back to this value.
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
                // The toggle keeps its click listener but is hidden; initActionBar below opens the
                // bar without animation.
                actionButton.setVisibility(INVISIBLE);

                actionBarDictButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dictionary needs a loaded game with an ID; history is passed only
                        // when at least one move exists, otherwise null.
                        if (game == null || game.gameID == null) {
                            return;
                        }
                        if (game.gameHistory.size() > 0)
                            gm.displayDictionaryFragment(game.gameID, game.gameHistory, game.language);
                        else
                            gm.displayDictionaryFragment(game.gameID, null, game.language);
                    }
                });
                // The hint runs 500 ms after the tap through the main handler, not during the
                // click itself.
                actionBarHintButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
                        // The rank badge needs the tile holding the current play's points; with no
                        // tiles placed an alert banner explains that instead.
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

                        // Any open rank card is closed first; while a swap is in progress the
                        // button does nothing else.
                        if (tileBoard.rankPopup != null) {
                            tileBoard.rankPopup.hide();
                        }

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
                        // Opens the menu only from the fully transparent state; closing goes
                        // through closeHamburgerMenu or hamburgerAction directly.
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
                        // With no game loaded the button opens the side menu instead of acting on
                        // tiles.
                        if (game == null) {
                            gm.activity.toggleMenu(null);
                            return;
                        }
                        if (tileBoard.rankPopup != null) {
                            tileBoard.rankPopup.hide();
                        }
                        // The button's current label decides which action it performs
                        if (recallButton.getText().equals(LanguageManager.getSingleton().getLocalizedString(R.string.rewind))) {
                            // The labels are set by updateGameUI: Recall while placed tiles are on
                            // the board, Shuffle when none are, Rewind for a finished online game.
                            // A label matching none of the three does nothing.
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

        // Touching the logo shows the last-move summary again; returning false leaves the touch
        // unconsumed.
        ImageView logo2016 = findViewById(R.id.logo2016);
        logo2016.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showSummaryMessage(0, null);
                return false;
            }
        });

        // The menu starts hidden: transparent, pushed down by its own measured height and GONE,
        // which is the closed state hamburgerAction animates from.
        hamburgerMenu.setAlpha(0);
        hamburgerMenu.setTranslationY(hamburgerMenu.getMeasuredHeight());
        hamburgerMenu.setVisibility(GONE);

        // The popup starts the same way: transparent, its card shifted right by its own width, and
        // GONE; showPopupNotification slides it in from there.
        popupNotification.setAlpha(0);
        popupCard.setTranslationX(popupCard.getMeasuredWidth());
        popupNotification.setVisibility(GONE);


        // The menu rows below act on ACTION_DOWN, tint themselves grey while pressed and clear the
        // tint on ACTION_UP; returning true consumes the gesture so the UP is delivered to the
        // same listener.
        final ConstraintLayout upworthyGroup = gm.activity.findViewById(R.id.upworthyGroup);
        upworthyGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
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
                        // Best play runs 500 ms after the press, through the main handler.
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
                    // Without a game or a game ID the row stays tinted and the touch is not
                    // consumed.
                    if (game == null) return false;
                    if (game.gameID == null) return false;

                    // The history fragment gets the game ID and the players' names; the second
                    // name is set only when a second player exists.
                    HistoryFragment hf = new HistoryFragment();
                    hf.gameID = game.gameID;
                    hf.yourName = game.getPlayer(0).name;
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


        // Unlike the action-bar dictionary button, this row passes the game history even when it
        // is empty.
        final ConstraintLayout DictGroup = gm.activity.findViewById(R.id.dictGroup);
        DictGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DictGroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    if (game == null) return false;
                    if (game.gameID == null) return false;

                    gm.displayDictionaryFragment(game.gameID, game.gameHistory, game.language);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    DictGroup.setBackgroundColor(0x00000000);
                }
            	return true;
        	}
        });
        // A swap starts only from normal mode, so pressing the row again during a swap does
        // nothing.
        final ConstraintLayout swapGroup = gm.activity.findViewById(R.id.swapGroup);
        swapGroup.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    swapGroup.setBackgroundColor(Color.rgb(70, 70, 70));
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
                    // Without a game the touch is not consumed and the row is not tinted.
                    if (game == null) return false;

                    resigngroup.setBackgroundColor(Color.rgb(70, 70, 70));
                    // Delete by default, hide a finished game, resign after the fifth move. These are
                    // the English action names rm.editGame compares with.
                    String editMode = "Delete";
                    if (game.gameFinished)
                        editMode = "Hide";
                    else if (game.moveID > 5)
                        editMode = "Resign";
                    // This is computed exactly like editMode, in the player's language. It is only
                    // used in the confirmation text, so the wording and the action stay in step.
                    String msgKey = LanguageManager.getSingleton().getLocalizedString(R.string.delete);
                    if (game.gameFinished)
                        msgKey = LanguageManager.getSingleton().getLocalizedString(R.string.hide);
                    else if (game.moveID > 5)
                        msgKey = LanguageManager.getSingleton().getLocalizedString(R.string.resign);

                    // Confirmation is offered only when a second player with a name exists;
                    // otherwise the touch only tints the row.
                    if (game.getPlayer(1) != null && game.getPlayer(1).name != null) {
                        final String finalEditMode = editMode;
                        gm.banner("center",
                                LanguageManager.getSingleton().getLocalizedString(R.string.alert),
                                String.format(LanguageManager.getSingleton().getLocalizedString(R.string.game_with_player), msgKey, game.getPlayer(1).name),
                                true, false, 0f, 0f, 2,
                                new MyDialogListener() {
                                 @Override
                                 public void ok(String t) {
                                     // a local game is kept only on this device
                                     if (!game.online) {
                                         // A local game is deleted from the device, the board
                                         // cleared and the list refreshed. An online game sends
                                         // the English edit mode to the server and refreshes the
                                         // list whether or not the edit succeeded; an error
                                         // message is shown on the left.
                                         gm.deleteLocalGame(game.gameID);
                                         clearGameBoard();
                                         gm.refreshGames();
                                         return;
                                     }
                                     rm.editGame(finalEditMode, game.gameID, new RestMonkeyListener() {
                                         @Override
                                         public void editGameComplete(boolean success) {
                                             gm.refreshGames();
                                         }

                                         @Override
                                         public void foundError(String errorMessage) {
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
                    // Opens the challenge leaderboard for this game's ID; updateGameUI shows this
                    // row only for online computer challenges.
                    gm.viewChallengeLeaderboardWithChallengeID(game.gameID);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    leaderboardGroup.setBackgroundColor(0x00000000);
                }
                return true;
            }
        });

        // Blocks the opponent in seat 1 after a typed confirmation; updateGameUI shows this row
        // only for online games that are not computer challenges.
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
                            if (t.trim().equals("block")) {
                                // The typed text is trimmed and compared with "block"
                                // case-sensitively. On success the board is cleared, the game list
                                // refreshed and the side menu shown; a failed request changes
                                // nothing.
                                rm.addIgnoredPlayer(game.getPlayer(1).name, new RestMonkeyListener() {
                                    @Override
                                    public void ignoredPlayerComplete(boolean success) {
                                        super.ignoredPlayerComplete(success);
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
                    // The button titles are set on the dialog returned by entryBanner, after it
                    // has been created.
                    mdf.okButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.yes);
                    mdf.cancelButtonTitle = LanguageManager.getSingleton().getLocalizedString(R.string.no);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    blockGroup.setBackgroundColor(0x00000000);
                }
                return true;
            }
        });

    	// Brings every label and visibility in line with the current game, or with no game at all.
    	updateGameUI();
    }
   
    /**
     * Debug logging under the upwordsLog tag, with the runtime class name in front of the text.
     */
    protected void print(String txt) {
    	String className = this.getClass().getSimpleName();
    	txt = className + ": " + txt;
    	Log.d("upwordsLog", txt);
    }
    
    /**
     * Tiles become direct children of this layout while dragged or animated; any still attached
     * here are removed. The loop runs from the last child down, so a removal never shifts the
     * index of a child still to be visited.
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

    // MARK: - Public Ivars -
    
    
    
    // MARK: - Singletons -
    
    
    // MARK: - Public Methods -
    public void clearGameBoard() {
        // Drops the game, then resets tray, board, loose tiles, chat, swap mode, scores, badges
        // and zoom and re-enables the UI; updateGameUI then takes its no-game path.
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
    
    /**
     * The cache key is blanked first, so a search still running for the previous game finds a
     * non-matching key and its result is dropped. Loading is then refused while a move is in
     * progress, while tiles animate, or while a game with computer players waits for the word
     * trie, which is started in the background and announced with a banner; in those cases nothing
     * else is loaded.
     */
    public void loadGame(Game newGame) {
        gettingMoves = false;
        allPossibleGameID = "";
        allPossibleMoveTray = "";
        
        // The key is cleared and gettingMoves reset even when the load is refused here.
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
        
        // The outgoing online game's tray must be saved before disableGameLoading, because
        // saveOnlineTileTray writes only while loading is allowed. Loading is re-enabled after the
        // new tray is drawn, or after the next turn starts for local multiplayer games.
        saveOnlineTileTray();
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
        if (gm.activity.chatFragment.myGameID != null && !gm.activity.chatFragment.myGameID.equalsIgnoreCase(game.gameID)) gm.activity.chatFragment.eraseChatField();
        gm.activity.chatFragment.myGameID = game.gameID;
        
        swapMode = 0;
        
        // The board is rebuilt from the game's saved board string before scores and badges are
        // filled in.
        tileBoard.importTileBoardString(game.tileBoard);
        // load the scoreArea
        if (game.getPlayer(0) != null) {
            // Up to four player slots are filled; a slot with no player keeps its old name and
            // score, and updateGameUI hides it.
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
        
        // From the second move on, the last-score badge is shown on the board's last points tile
        // with the points the previous move earned.
        if (game.moveID > 1) tileBoard.lastScoreBadge.show(tileBoard, tileBoard.mLastPointsTile, game.lastPointsRecieved);
        
        
        // MARK: - OFFLINE GAMES -
        // local games with more than one player
        if (!game.online && game.getNumPlayers() != 1) {
            // DETERMINE IF USER CAN CONTINUE -> checking all possible moves on a background thread
            storeAllPossibleMoves();
            
            // show whose turn it is
            if (game.getNumPlayers() > 1) {
                // Local games with more than one player do not draw tiles here. The UI is disabled
                // and the next-player card decides whether to clear the tray and hand over, and
                // startNextLocalPlayersTurn fills the tray later.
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
                    // playComputerChallengeMove returns true when it has taken over the turn; only
                    // otherwise are the human's moves searched and loading re-enabled, since the
                    // computer path re-enables loading after its own move.
                    if (!playComputerChallengeMove()) {
                        storeAllPossibleMoves();
                        enableGameLoading();
                    }
                    
                    showDictionaryNotification();
                }
            });
            
            // Games with more than one player show the last-move summary with no minimum delay.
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
            // The free trial notice appears only near the start of a trial game without the full
            // upgrade: on move 1 of a local game, or before move 3 of an online one.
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
    
    /**
     * The cached list is usable only when a finished search exists for this exact game, move
     * number and sorted tray. Example: a list stored for moveID 4 is refused once the move is
     * submitted and moveID becomes 5, and a list stored for one game is refused after another game
     * is loaded, because the game IDs differ.
     */
    public boolean isAllPossibleMovesValid() {
        return ((game != null) && (allPossibleMoves != null) && allPossibleGameID.equals(game.gameID) && (allPossibleMoveID == game.moveID) && !gettingMoves && allPossibleMoveTray.equals(gm.sortString(game.getCurrentPlayer().exportTileString())));
    }
    
    // returns true when actively fetching the possible moves
    public boolean isAllPossibleMovesFetching() {
        // True only while a search for the current key is still running and has not produced a
        // list; findComputerTurn polls while this holds. A game must be loaded, since game is read
        // without a check.
        return (gettingMoves && (allPossibleMoves == null) && allPossibleGameID.equals(game.gameID) && (allPossibleMoveID == game.moveID) && allPossibleMoveTray.equals(gm.sortString(game.getCurrentPlayer().exportTileString())));
    }
    
    /**
     * Starts at most one search at a time. The key and the search inputs (player, bucket count,
     * language) are captured on the UI thread before the job is queued, so the job works from
     * fixed values even if the game moves on while it runs.
     */
    public void storeAllPossibleMoves() {
        if (game == null) {
            gettingMoves = false;
            return;
        }
        
        // if we are currently getting the moves, or if we already have the possible moves (of this situation), then we leave
        if ((gettingMoves) || isAllPossibleMovesValid())  return;
        
        // Clearing the list makes isAllPossibleMovesValid false and isAllPossibleMovesFetching
        // true until the result arrives.
        gettingMoves = true;
        allPossibleMoves = null;
        allPossibleMoveID = game.moveID;
        allPossibleGameID = game.gameID;
        allPossibleMoveTray = gm.sortString(game.getCurrentPlayer().exportTileString());
        final int keyMoveID = allPossibleMoveID;
        final String keyGameID = allPossibleGameID;
        final String keyTray = allPossibleMoveTray;
        final Player searchPlayer = game.getCurrentPlayer();
        final int searchTileCount = game.tileBucket.getTileCount();
        final String searchLanguage = game.language;
        
        // Find all moves in the background...
        Runnable mRunnable = new Runnable() {
            @Override
            public void run()
            {
                // Runs on the executor thread; this is the long-running part of the search.
                List<GameMove> tempAllPossibleMoves = SimpleAIEngine.findAllMoves(tileBoard, searchPlayer, searchTileCount, searchLanguage);
                
                // The result goes back to the UI thread, where the key fields are read and
                // written.
                mainHandler.post(() -> {
                    // A newer search has replaced this key, so this result is dropped.
                    if (!keyGameID.equals(allPossibleGameID) || (keyMoveID != allPossibleMoveID) || !keyTray.equals(allPossibleMoveTray)) return;
                    
                    // loadGame can clear gettingMoves and the key while a job runs and let a newer
                    // search start; only a job whose key still matches reaches this line and
                    // clears the flag.
                    gettingMoves = false;
                    
                    // If the game was cleared meanwhile the flag is already reset, so the next
                    // call starts a fresh search.
                    if (game == null) return;
                    
                    // only use the moves we found if the requested game and move is still the current game / still the correct move
                    if (allPossibleGameID.equals(game.gameID) && (allPossibleMoveID == game.moveID) && allPossibleMoveTray.equals(gm.sortString(game.getCurrentPlayer().exportTileString()))) {
                        // The key still matches the live game, move and sorted tray, so a copy of
                        // the result becomes the cached list.
                        allPossibleMoves = new ArrayList<>(tempAllPossibleMoves);
                        return;
                    }
                    
                    // otherwise, try again
                    storeAllPossibleMoves();
                });
            }
        };
        // start a background thread to do this
        bgExecutor.execute(mRunnable);
    }
    
    /**
     * Only an online game's tray is saved, and only while loading is allowed and no placed tiles
     * are on the board; with tiles placed, the exported tray would lack them, so nothing is
     * written then.
     */
    public void saveOnlineTileTray() {
        if (game != null && game.online && readyToLoadGame && tileBoard.getTrayTiles().size() == 0) {
            // save the online tile tray
            gm.saveOnlineTray(game.gameID, tileTray.exportTileString());
        }
    }
    
    /**
     * True for an online game with a computer player that is not the player's turn and not over; a
     * game must be loaded.
     */
    public boolean isComputerChallangeMoveTurn() {
        return (game.online && game.numComputerPlayers() > 0 && !game.onlineYourTurn && !game.isGameOver());
    }
    
    /**
     * Returns true whenever it is the computer's turn, even if the single nextPlayer step does not
     * land on a computer; in that case nothing is scheduled.
     */
    public boolean playComputerChallengeMove() {
        if (isComputerChallangeMoveTurn()) {
            // make sure we are on a computer player
            if (!game.getCurrentPlayer().computerPlayer) game.nextPlayer();
            // now play the move
            if (game.getCurrentPlayer().computerPlayer) {
                // A search starts now and findComputerTurn, posted to run after the current UI
                // work, uses its result, polls until it completes, or searches on its own.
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
            
            return true;
        }
        return false;
    }
    
    /**
     * Dispatches on the play button's label first: Next Game loads the next game and Games opens
     * the games list instead of playing. Otherwise the placed tiles are scored and, when valid,
     * submitted as a play, offered as a pass, or in a one-player game offered as ending the game.
     */
    public void playMove() {
        updateGameUI();
        
        if ((game == null) || (swapMode != 0)) return;
        // Labels are compared case-insensitively with the localized strings updateGameUI sets, so
        // changing those labels changes what this button does.
        if (playButton.getText().toString().equalsIgnoreCase(LanguageManager.getSingleton().getLocalizedString(R.string.next_game))) { gm.loadNextGame(); return; }
        if (playButton.getText().toString().equalsIgnoreCase(LanguageManager.getSingleton().getLocalizedString(R.string.games))) {
            gm.activity.toggleMenu(null);
            if (rm.isLocallyConfirmed()) gm.activity.popToOnlineGamesFragment();
            else gm.activity.popToOnlineGamesFragment();
            
            return;
        }
        
        // also simply return if the game is over
        if (game.gameFinished) {
            // A finished game is not scored; a banner says it is complete.
            gm.banner("CENTER", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.game_completed), false, false, 0.0F, 3.0F, 0, null);
            return;
        }
        
        // score the round
        tileBoard.scoreRound(game.trialUpgrade);
        // Cleared before each submission; the pass dialog sets it to "pass", the play paths leave
        // it empty.
        game.lastPlayerAction = "";
        
        // scoreRound has just set tileBoard.status, words, title and message, which decide the
        // branch here. An invalid round plays the error sound and shows the title and message it
        // produced.
        if (tileBoard.status) {
            // Online moves are accepted only on the player's own turn.
            if (game.online && !game.onlineYourTurn) {
                gm.playSound("notAWord");
                gm.banner("CENTER", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.not_your_turn), false, false, 0.0F, 3.0F, 0, null);
                return;
            }
            
            // A valid round with words is a play. A valid round without words is treated as a
            // pass, or with a single player as ending the game.
            if (tileBoard.words.size() > 0) {
                // A confirmation dialog is shown only when gm allows it; otherwise the move is
                // submitted directly.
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
                            // Ending a solo game marks the player resigned and the game finished
                            // before submitting, so updateLocalGame takes its game-over path.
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
            // Invalid placement: the banner shows the title and message scoreRound produced.
            gm.playSound("notAWord");
            gm.banner("CENTER", tileBoard.title, tileBoard.message, false, false, 0.0F, 5.0F, 0, null);
        }
        
        // Zoom resets for every outcome, including when a dialog has just been opened.
        tileBoard.resetZoom(true);
    }
    
    /**
     * Refused for a finished game and an empty bucket. Otherwise it enters swap mode 1, locks the
     * sliding menu, shows a prompt asking the player to touch a tile, and recalls any placed tiles
     * to the tray.
     */
    public void swapTileStart() {
        if (game == null) return;
        if (game.gameFinished) {
            gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.game_completed), false, true, 0.0F, 3.0F, 0, null);
            return;
        }
        if (game.tileBucket.getTileCount() == 0) {
            gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.no_tiles_left), false, true, 0.0F, 3.0F, 0, null);
            return;
        }
        
        tileBoard.cancelGlowWords();
        
        // Set before the prompt so onTouchEvent treats the next touch on a tile as picking it for
        // the swap.
        swapMode = 1;
        
        // The sliding menu stays locked until the swap ends; each exit path re-enables it only in
        // portrait.
        gm.activity.getSlidingMenu().setSlidingEnabled(false);
        
        swapBanner = gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.swap_tile_title), LanguageManager.getSingleton().getLocalizedString(R.string.swap_tile_message), false, true, 0.0F, 0.0F, 1, new MyDialogListener() {
            @Override
            public void ok(String username) {
                // Dismissing the prompt leaves swap mode and unlocks the sliding menu in portrait.
                swapMode = 0;
                
                if (gm.isPortrait()) gm.activity.getSlidingMenu().setSlidingEnabled(true);
            }
            @Override
            public void onDialogHidden() {}
            @Override
            public void cancel(String username) {}
        });
        swapBanner.configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.no_thanks), LanguageManager.getSingleton().getLocalizedString(R.string.no_thanks));
        
        // Runs after swapMode is set, so the placed tiles return to the tray before the player
        // picks one.
        recallTiles();
    }
    
    /**
     * Called from onTouchEvent with the picked tile, already detached into this layout, once
     * swapMode is 2. Confirming returns the tile to the bucket, refills the player's tiles,
     * redraws the tray and submits the turn as a swap worth zero points.
     */
    public void swapTileEnd(final Tile tile) {
        if (game == null) return;
        
        tileBoard.scoreRound(false);
        
        if (swapMode == 2) {
            final GameBoard This = this;
            swapBanner = gm.banner("center", LanguageManager.getSingleton().getLocalizedString(R.string.alert), String.format(LanguageManager.getSingleton().getLocalizedString(R.string.swap_tile_confirm), tile.letter.toUpperCase()), true, true, 0.0F, 0.0F, 2, new MyDialogListener() {
                @Override
                public void ok(String username) {
                    // swapMode must be 0 again before submitMove runs, because submitMove returns
                    // early in any other mode.
                    swapMode = 0;
                    
                    if (gm.isPortrait()) gm.activity.getSlidingMenu().setSlidingEnabled(true);
                    
                    // we are swapping
                    game.lastPlayerAction = "swap";
                    
                    game.lastPointsRecieved = 0;
                    tileBoard.score = 0;
                    
                    // A swap counts as a valid zero-point turn.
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
                        // submitMove skips its own tile draw when lastPlayerAction is "swap", so
                        // the tiles drawn here are kept.
                        @Override
                        public void done() { submitMove(); }
                    });
                }
                
                @Override
                public void cancel(String username) {
                    // Cancelling leaves swap mode, unlocks the sliding menu in portrait, and
                    // returns the tile to its last parent at its old row and column.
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
        // Any alpha above zero counts as open, and hamburgerAction then animates the menu closed.
        if (hamburgerMenu.getAlpha() > 0.0f) {
            hamburgerAction();
        }
    }
    
    /**
     * Fills the activity's popup views and resolves iconRes as a drawable name at run time; an
     * unknown name resolves to id 0. The popup fades in over 250 ms while the card slides in from
     * its own width to 0, and its cancel button reverses this in 150 ms and sets the popup GONE at
     * the end.
     */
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
        int id = context.getResources().getIdentifier(iconRes, "drawable", context.getPackageName());
        iconImageView.setImageResource(id);
        
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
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
                        // The listener is added just after start; the end event arrives on a later
                        // frame, so it is still delivered.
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
    
    /**
     * One-time promotion: the stored trial value defaults to 21 when absent, and the first call
     * with tiles on the board sets it to 20 and shows the popup, so later calls skip it.
     */
    public void showDictionaryNotification() {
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





    /**
     * With no game this opens the side menu instead. Otherwise it toggles by alpha: from alpha 0
     * the menu fades in while sliding from its height to 0, from any visible alpha it fades out
     * while sliding back down, and after 250 ms it is set GONE if transparent.
     */
    public void hamburgerAction() {

        if (game == null) {
            gm.activity.toggleMenu(null);
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                float startHeight = hamburgerMenu.getMeasuredHeight();
                float alphaStart = 0.0f;
                float endHeight = 0.0f;
                float alphaEnd = 1.0f;


                if (hamburgerMenu.getAlpha() > 0.0f) {
                    alphaStart = 1.0f;
                    alphaEnd = 0.0f;
                    endHeight = hamburgerMenu.getMeasuredHeight();
                    startHeight = 0.0f;
                }

                // Made visible for either direction so the closing animation is drawn too.
                hamburgerMenu.setVisibility(VISIBLE);
                AnimatorSet hamburgerAnimation = new AnimatorSet();

                ValueAnimator fadeAnim = ObjectAnimator.ofFloat(hamburgerMenu, "alpha", alphaStart, alphaEnd);
                ValueAnimator heightAnim = ObjectAnimator.ofFloat(hamburgerMenu, "translationY", startHeight, endHeight);

                fadeAnim.setDuration(250);
                fadeAnim.setEvaluator(new FloatEvaluator());
                fadeAnim.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);

                heightAnim.setDuration(250);
                heightAnim.setEvaluator(new FloatEvaluator());
                heightAnim.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);

                hamburgerAnimation.playTogether(fadeAnim, heightAnim);
                hamburgerAnimation.start();
                hamburgerAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (hamburgerMenu.getAlpha() <= 0.0f)
                            hamburgerMenu.setVisibility(GONE);
                        else hamburgerMenu.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

            }
        });
    }

    /**
     * Loose tiles on this layout go back first, then tiles placed on the board; both methods post
     * to the main handler, so they run in that order.
     */
    public void recallAction() {
        recallLimboTiles();
        recallTiles();
    }

    /**
     * delay is in seconds and converted to milliseconds, so 0.5 waits 500 ms. Without a replay
     * script an alert is shown and no dialog is built.
     */
    public void showRewindDialogAfterDelay(float delay) {
        if (game == null) return;

        if (null == game.replayScript || game.replayScript.size() == 0) {
            gm.banner("center",
                    LanguageManager.getSingleton().getLocalizedString(R.string.alert),
                    LanguageManager.getSingleton().getLocalizedString(R.string.rewind_not_available),
                    false, false, 0.0f, 2.0f, 0, null);
            return;
        }

        RewindDialog rewindDialog = new RewindDialog(gm.activity);

        // A transparent inset background so only the dialog's own layout is drawn.
        ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable noBackground = new InsetDrawable(transparent, 0);
        rewindDialog.getWindow().setBackgroundDrawable(noBackground);

        rewindDialog.game = game;

        // The dialog is built now, holding the current game, and shown after the delay.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewindDialog.show();
            }
        }, (long) (1000 * delay));
    }

    /**
     * Starts confetti on the activity's KonfettiView; each call begins a new party on the same
     * view.
     */
    public void showConfetti() {

        viewKonfetti = gm.activity.findViewById(R.id.viewKonfetti);

        // The emitter runs for 5 seconds at 100 pieces per second.
        EmitterConfig emitterConfig = new Emitter(5, TimeUnit.SECONDS).perSecond(100);
        Drawable getDrawable = ContextCompat.getDrawable(gm.activity, R.drawable.blue_grad_v4);
        Shape.DrawableShape drawableShape = ImageUtil.loadDrawable(getDrawable, true, true);

        // Pieces start anywhere along the top edge, from relative x 0 to 1 at y 0, live 3000 ms
        // and fade out; shapes are small rectangles and the gradient drawable.
        viewKonfetti.start(
                new PartyFactory(emitterConfig)
                        .colors(Arrays.asList(Color.rgb(220, 165, 165), Color.rgb(146, 173, 173), Color.rgb(216, 246, 200),
                                Color.rgb(202, 54, 45), Color.rgb(254, 241, 81), Color.rgb(156, 252, 247),
                                Color.rgb(240, 157, 61), Color.rgb(200, 252, 100), Color.rgb(162, 90, 90)))
                        .angle(270)
                        .spread(90)
                        .setSpeedBetween(1f, 3f)
                        .fadeOutEnabled(true)
                        .timeToLive(3000)
                        .shapes(new Shape.Rectangle(0.2f), drawableShape)
                        .sizes(new Size(12, 5f, 0.2f), new Size(8, 5f, 0.2f), new Size(14, 5f, 0.2f))
                        .position(new Position.Relative(0.0, 0.0).between(new Position.Relative(1.0, 0.0)))
                        .build()
        );
    }

    /**
     * Animates a found move from the tray onto the board: tile i goes to spot i, each detached
     * from its tray cell, re-added to this layout at its on-screen position and flown there over
     * 400 ms, staggered 100 ms per tile, so the fourth tile starts at 300 ms. When the last tile
     * in gm.animTiles lands, it becomes the current points tile and the listener is called.
     */
    public void placeGameMoveTilesOnBoard(GameMove move, GameMoveListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Tile> trayTiles = move.allTiles();
                final ArrayList<ScoreMonkeySpot> boardTiles = move.allSpots();

                // An empty move completes at once.
                if (trayTiles.size() == 0)
                    if (listener != null) {
                        listener.done();
                        return;
                    }

                // More tiles than spots cannot be placed, so the listener is called without moving
                // anything.
                if (trayTiles.size() > boardTiles.size()) {
                    if (listener != null) listener.done();
                    return;
                }

                for (int tilesIndex = 0; tilesIndex < trayTiles.size(); tilesIndex++) {
                    Tile tile = trayTiles.get(tilesIndex);
                    ScoreMonkeySpot spot = boardTiles.get(tilesIndex);

                    // Missing tiles and tiles not drawn from the tray are skipped.
                    if (null == tile) continue;
                    if (!tile.trayMember) continue;
                    if (boardTiles.size() <= 0) continue;

                    // Registered before any animation starts, so no landing sees an empty set
                    // while tiles of this move are still to fly.
                    gm.animTiles.add(tile);

                    float startX = gm.getRelativeLeft(tile, GameBoard.this);
                    float startY = gm.getRelativeTop(tile, GameBoard.this);
                    long startDelay = (long) tilesIndex * 100;

                    int size = Math.round(tileBoard.mTileSize);

                    final TileView parentView = tile.lastParent;
                    // When removeParent reports a cell, the tile is also removed from its old cell
                    // view before being added here.
                    if (tile.removeParent()) {
                        if (parentView != null) parentView.mBaseArray[tile.row][tile.col].removeView(tile);
                        tile.lastParent = null;
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tile.mTileSize, tile.mTileSize);
                    params.leftMargin = (int) startX;
                    // The margins put the tile exactly where it was on screen, corrected by
                    // myYOffset.
                    params.topMargin = (int) startY - GameBoard.this.myYOffset;
                    GameBoard.this.addView(tile, params);

                    int startRow = tile.row;
                    int startCol = tile.col;

                    // The old tray cell and the cell below it are redrawn now that the tile has
                    // left.
                    tileTray.redrawStack(startRow, startCol);
                    tileTray.redrawStack(startRow + 1, startCol);

                    // Row and column now name the board target; the landing handler reads them to
                    // add the tile there.
                    tile.row = spot.row;
                    tile.col = spot.col;
                    tile.shadowLevel = 0;
                    tile.stackHeight = 0;
                    tile.showMaxHeightIndicator = false;

                    // A hardware layer is used for the flight and released when the tile lands.
                    tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    tile.buildLayer();

                    float endX = gm.getRelativeLeft(tileBoard.mBaseArray[spot.row][spot.col], GameBoard.this);
                    float endY = gm.getRelativeTop(tileBoard.mBaseArray[spot.row][spot.col], GameBoard.this);

                    AnimatorSet tileAnimation = new AnimatorSet();
                    ValueAnimator fadeAnim = ObjectAnimator.ofFloat(tile, "x", startX, endX);
                    fadeAnim.setDuration(400); // 400
                    fadeAnim.setStartDelay(startDelay);
                    fadeAnim.setEvaluator(new FloatEvaluator());

                    ValueAnimator heightAnim = ObjectAnimator.ofFloat(tile, "y", startY, endY);
                    heightAnim.setDuration(400); // 400
                    heightAnim.setStartDelay(startDelay);
                    heightAnim.setEvaluator(new FloatEvaluator());

                    tileAnimation.playTogether(fadeAnim, heightAnim);
                    tileAnimation.start();

                    // The loop index is captured for the landing handler, which reads the tile
                    // from the list by it.
                    int index = tilesIndex;

                    tileAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            tileBoard.addTile(trayTiles.get(index), trayTiles.get(index).row, trayTiles.get(index).col);
                            gm.animTiles.remove(trayTiles.get(index));

                            if (gm.animTiles.size() == 0) {
                                tileBoard.currentPointsTile = trayTiles.get(index);
                                if (listener != null) listener.done();
                            }

                            gm.playSound("click2");
                            updateGameUI();
                            trayTiles.get(index).setLayerType(View.LAYER_TYPE_NONE, null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                }

                // If every tile was skipped nothing is in flight, so the listener completes here.
                if (gm.animTiles.size() == 0)
                    if (listener != null) listener.done();
            }
        });
    }

    // TILE ANIMATIONS //

    public void clearTilesWithAnim(int time, MyDrawTilesListener listener) {
        // Throws every tray tile off the tray: each moves to this layout, then falls two tile
        // heights while fading out and turning by a random angle from -120 to 120 degrees over 500
        // ms. time is in seconds and tile i starts at time*1000 + 1000 + i*100 ms, so with time 1
        // the third tile starts at 2200 ms. When the last animating tile finishes, the tray is
        // erased and the listener called.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                float rotation;
                int startDelay = time * 1000;

                // With an empty tray the listener is called here, and since there are no tiles to
                // animate nothing follows.
                if (tileTray.getAllTrayTiles().size() == 0)
                    if (listener != null) listener.done();

                final ArrayList<Tile> tiles = tileTray.getAllTrayTiles();

                int index = 0;
                for (Tile tile : tiles) {
                    gm.animTiles.add(tile);
                    rotation = gm.randomInt(-120, 120);
                    long delay = (startDelay + 1000) + (index * 100);

                    tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    if (tile.isAttachedToWindow()) tile.buildLayer();

                    float startX = gm.getRelativeLeft(tile, GameBoard.this);
                    float startY = gm.getRelativeTop(tile, GameBoard.this);
                    int size = Math.round(tileTray.mTileSize);

                    final TileView parentView = tile.lastParent;
                    if (tile.removeParent())
                        parentView.mBaseArray[tile.row][tile.col].removeView(tile);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);

                    params.leftMargin = (int) startX;
                    params.topMargin = (int) startY - GameBoard.this.myYOffset;
                    GameBoard.this.addView(tile, params);

                    AnimatorSet tileAnimation = new AnimatorSet();

                    ValueAnimator fadeAnim = ObjectAnimator.ofFloat(tile, "alpha", 1.0f, 0.0f);
                    fadeAnim.setInterpolator(ACCELERATE_INTERPOLATOR);
                    fadeAnim.setDuration(500);
                    fadeAnim.setStartDelay(delay);
                    fadeAnim.setEvaluator(new FloatEvaluator());

                    ValueAnimator heightAnim = ObjectAnimator.ofFloat(tile, "y", startY, startY + (size * 2));
                    heightAnim.setInterpolator(ACCELERATE_INTERPOLATOR);
                    heightAnim.setDuration(500);
                    heightAnim.setStartDelay(delay);
                    heightAnim.setEvaluator(new FloatEvaluator());

                    ValueAnimator rotateAnim = ObjectAnimator.ofFloat(tile, "rotation", 0, rotation);
                    rotateAnim.setInterpolator(ACCELERATE_INTERPOLATOR);
                    rotateAnim.setDuration(500);
                    rotateAnim.setStartDelay(delay);
                    rotateAnim.setEvaluator(new FloatEvaluator());

                    tileAnimation.play(rotateAnim);
                    tileAnimation.play(heightAnim);
                    tileAnimation.play(fadeAnim);

                    int i = index;
                    tileAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                            // clear the shadow below the tile once its animation begins
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // AnimatorSet reports its start when start() is called, before
                                    // the child start delays run, so the shadow under the tile is
                                    // cleared after the same delay and coincides with the fall.
                                    Tile tile = tiles.get(i);
                                    tileTray.mBaseArray[tile.row + 1][tile.col].mShadLev = 0;
                                    tileTray.mBaseArray[tile.row + 1][tile.col].invalidate();
                                }
                            }, delay);

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                            gm.animTiles.remove(tiles.get(i));

                            if (gm.animTiles.size() == 0) {
                                // The tray is erased only once no tile is left in gm.animTiles,
                                // which also counts tiles from other running animations.
                                tileTray.erase();
                                if (listener != null) listener.done();
                            }

                            tiles.get(i).setLayerType(View.LAYER_TYPE_NONE, null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });

                    tileAnimation.start();
                    index++;
                }
            }
        });
    }

    public void recallTiles() {
        // Returns every tile placed on the board to free tray slots. Glow, badges and the current
        // points tile are cleared and zoom is reset first; when the board was zoomed the move
        // waits 100 ms so positions are read after the reset. If the tray has fewer free slots
        // than there are tiles, nothing moves.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tileBoard.cancelGlowWords();
                tileBoard.scoreBadge.hide();
                tileBoard.rankBadge.hide();
                tileBoard.currentPointsTile = null;
                // Read before resetZoom changes scaleFactor.
                boolean zoomed = tileBoard.scaleFactor > 1.0f;
                tileBoard.resetZoom(true);

                long delay = zoomed ? 100 : 0;

                mainHandler.postDelayed(() -> {
                    final ArrayList<Tile> trayTiles = tileBoard.getTrayTiles();
                    final ArrayList<Integer> emptySpots = tileTray.findAllFreeSpots();

                    if (trayTiles.size() > emptySpots.size()) return;

                    int size = Math.round(tileBoard.mTileSize);

                    float[] xPositions = new float[trayTiles.size()];
                    float[] yPositions = new float[trayTiles.size()];

                    for (int i = 0; i < trayTiles.size(); i++) {
                        xPositions[i] = gm.getRelativeLeft(trayTiles.get(i), GameBoard.this);
                        yPositions[i] = gm.getRelativeTop(trayTiles.get(i), GameBoard.this);
                    }

                    for (int i = 0; i < trayTiles.size(); i++) {
                        Tile tile = trayTiles.get(i);

                        final TileView parentView = tile.lastParent;
                        if (tile.removeParent())
                            parentView.mBaseArray[tile.row][tile.col].removeView(tile);

                        tileBoard.redrawStack(tile.row, tile.col);
                        tileBoard.redrawStack(tile.row + 1, tile.col);
                    }

                    // By now every tile is off the board but not yet in the tray, so the labels
                    // switch from Recall to the no-placed-tiles labels at once.
                    updateGameUI();

                    for (int i = 0; i < trayTiles.size(); i++) {
                        Tile tile = trayTiles.get(i);
                        Integer emptySpot = emptySpots.get(i);

                        if (emptySpots.size() > 0) {
                            float startX = xPositions[i];
                            float startY = yPositions[i];
                            long startDelay = i * 100;

                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                            params.leftMargin = (int) startX;
                            params.topMargin = (int) startY - GameBoard.this.myYOffset;
                            GameBoard.this.addView(tile, params);

                            // Tray slots are addressed by row 0 and the free column.
                            tile.row = 0;
                            tile.col = emptySpot;
                            tile.shadowLevel = 0;
                            tile.stackHeight = 0;
                            tile.showMaxHeightIndicator = false;

                            tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            tile.buildLayer();

                            float endX = gm.getRelativeLeft(tileTray.mBaseArray[0][emptySpot], GameBoard.this);
                            float endY = gm.getRelativeTop(tileTray.mBaseArray[0][emptySpot], GameBoard.this);

                            AnimatorSet tileAnimation = new AnimatorSet();
                            ValueAnimator fadeAnim = ObjectAnimator.ofFloat(tile, "x", startX, endX);
                            fadeAnim.setDuration(100);
                            fadeAnim.setStartDelay(startDelay);
                            fadeAnim.setEvaluator(new FloatEvaluator());

                            ValueAnimator heightAnim = ObjectAnimator.ofFloat(tile, "y", startY, endY);
                            heightAnim.setDuration(100);
                            heightAnim.setStartDelay(startDelay);
                            heightAnim.setEvaluator(new FloatEvaluator());

                            tileAnimation.playTogether(fadeAnim, heightAnim);
                            tileAnimation.start();

                            tileAnimation.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    tileTray.addTile(tile, 0, tile.col);
                                    tile.setLayerType(View.LAYER_TYPE_NONE, null);

                                    gm.playSound("click2");
                                    updateGameUI();
                                    // Every landing attempts to save the online tray;
                                    // saveOnlineTileTray writes only once no placed tiles remain
                                    // on the board.
                                    saveOnlineTileTray();
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                        }
                    }
                }, delay);
            }
        });
    }

    public void recallLimboTiles() {
        // Returns loose tiles left as direct children of this layout (from getLimboTiles) to free
        // tray slots without waiting for zoom: positions are read tile by tile, tile i starts at
        // i*100 + 100 ms, and zoom resets after the animations have started.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tileBoard.cancelGlowWords();
                tileBoard.currentPointsTile = null;

                final ArrayList<Tile> trayTiles = getLimboTiles();
                final ArrayList<Integer> emptySpots = tileTray.findAllFreeSpots();

                if (trayTiles.size() > emptySpots.size()) return;

                for (int i = 0; i < trayTiles.size(); i++) {
                    Tile tile = trayTiles.get(i);
                    Integer emptySpot = emptySpots.get(i);
                    if (emptySpots.size() > 0) {

                        float startX = gm.getRelativeLeft(tile, GameBoard.this);
                        float startY = gm.getRelativeTop(tile, GameBoard.this);
                        long startDelay = i * 100 + 100;

                        int size = Math.round(tileBoard.mTileSize);

                        final TileView parentView = tile.lastParent;
                        if (tile.removeParent())
                            parentView.mBaseArray[tile.row][tile.col].removeView(tile);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
                        params.leftMargin = (int) startX;
                        params.topMargin = (int) startY - GameBoard.this.myYOffset;
                        GameBoard.this.addView(tile, params);

                        int startRow = tile.row;
                        int startCol = tile.col;

                        tileBoard.redrawStack(startRow, startCol);
                        tileBoard.redrawStack(startRow + 1, startCol);

                        tile.row = 0;
                        tile.col = emptySpot;
                        tile.shadowLevel = 0;
                        tile.stackHeight = 0;
                        tile.showMaxHeightIndicator = false;

                        tile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                        tile.buildLayer();

                        float endX = gm.getRelativeLeft(tileTray.mBaseArray[0][emptySpot], GameBoard.this);
                        float endY = gm.getRelativeTop(tileTray.mBaseArray[0][emptySpot], GameBoard.this);

                        AnimatorSet tileAnimation = new AnimatorSet();
                        ValueAnimator fadeAnim = ObjectAnimator.ofFloat(tile, "x", startX, endX);
                        fadeAnim.setDuration(100);
                        fadeAnim.setStartDelay(startDelay);
                        fadeAnim.setEvaluator(new FloatEvaluator());

                        ValueAnimator heightAnim = ObjectAnimator.ofFloat(tile, "y", startY, endY);
                        heightAnim.setDuration(100);
                        heightAnim.setStartDelay(startDelay);
                        heightAnim.setEvaluator(new FloatEvaluator());

                        tileAnimation.playTogether(fadeAnim, heightAnim);
                        tileAnimation.start();

                        tileAnimation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                tileTray.addTile(tile, 0, tile.col);
                                tile.setLayerType(View.LAYER_TYPE_NONE, null);

                                gm.playSound("click2");
                                updateGameUI();
                                saveOnlineTileTray();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                    }
                }

                tileBoard.scoreBadge.hide();
                tileBoard.rankBadge.hide();
                tileBoard.resetZoom(true);
            }
        });
    }

	////////////////////////////////////////////////////////////////////////////////////////////////////
   	//the "Y" offset of this GameBoard within the content area
    
	////////////////////////////////////////////////////////////////////////////////////////////////////
  	
    
    
    
	
	


	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// shuffles the tray tiles into new columns without animation
	
	public void shuffleTiles_orig()
	{
		// Places the tray tiles in shuffled order into columns 0 to 6 without animation, so the
		// i-th shuffled tile goes to column i.
		int i = 0;
		
		ArrayList<Tile> tiles = tileTray.getAllTrayTiles();
		
		int[] columns = {0,1,2,3,4,5,6};
		
		int thisRow = 0;
		int thisCol = 0;
		
		if (tiles.size() > 0)
		{
			Collections.shuffle(tiles);
			
			// move every tile into this layer first
			for (Tile tile: tiles)
			{
				// Every tile is detached and parked in this layout before any is re-added, so no
				// tile is added to a column another tile still holds.
				tile.removeParent();			
				addView(tile);
			}
	
			// then put each tile back into the tray at its new column
			i = 0;
	
			for (Tile tile: tiles)
			{
				thisRow = 0;
				thisCol = columns[i];
				
				tile.row = 0;
				tile.col = thisCol;
				
				tileTray.addTile(tiles.get(i), thisRow, thisCol);
				
				i++;
			}
		}
		
		// An online tray is saved in its new order.
		saveOnlineTileTray();
		
		return ;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// shuffles the tray tiles into new columns and animates them there
	
	public void shuffleTiles()
	{
		// Sends copy i of the shuffled tiles to column i of row 0, animating over 200 ms with a
		// start delay of i*20 + 100 ms; a tile already at its new column in row 0 stays put.
		// Example: with four tiles, the one shuffled to index 2 starts at 140 ms and lands in
		// column 2. When the last moving tile lands, the UI and the online tray are refreshed.
		int i = 0;
		
		ArrayList<Tile> tiles = tileTray.getAllTrayTiles();
		
		int[] columns = {0,1,2,3,4,5,6};
		
		int trayRow = 0;
		int trayCol = 0;
		
		if (tiles.size() == 0)
			return;
			
		// Shuffles a copy, leaving the list from getAllTrayTiles in its order.
		ArrayList<Tile> copy = new ArrayList<Tile>(tiles);
    	
		Collections.shuffle(copy);
		
		RelativeLayout.LayoutParams params = null; 
		
		int destinationCol = 0;
		
		float startX = 0;
		float startY = 0;
		
		float endX = 0;
		float endY = 0;
		
		long delay = -1;
		
		TileBase targetBase = null;
		TileBase sourceBase = null;
		
		// { Create, launch and monitor the animsets
		
		for (i = 0; i < copy.size(); i++)
		{
			final Tile aTile = copy.get(i);
			
			destinationCol = columns[i];
			
			trayRow = aTile.row;
			trayCol = aTile.col;
			
			// Skipped tiles never join gm.animTiles, so if no tile moves there is no landing
			// handler and no final refresh.
			if ((trayRow == 0) && (trayCol == destinationCol))
			{
				// skip this tile since it would not move
				continue;
			}
			
			sourceBase = tileTray.mBaseArray[trayRow][trayCol];
			targetBase = tileTray.mBaseArray[0][destinationCol];
			
			// Start and end positions are read before the tile is detached from its cell.
			startX = gm.getRelativeLeft(aTile, this);
			startY = gm.getRelativeTop(aTile, this);
			
			endX = gm.getRelativeLeft(targetBase, this);
			endY = gm.getRelativeTop(targetBase, this);
			
			// pull the tile from it's current parent and move it to this
			if (aTile.removeParent())
			{
				tileTray.mBaseArray[aTile.row][aTile.col].removeView(aTile);			
				// lastParent stays the tray while the tile flies inside this layout.
				aTile.lastParent = tileTray;			
			}
			
			params = new RelativeLayout.LayoutParams(aTile.mTileSize, aTile.mTileSize);
			
			params.leftMargin = (int)startX;
			params.topMargin = (int)startY - myYOffset;			
	
			addView(aTile, params);			
			
			// update this to the new tray coordinates
			aTile.row = trayRow = 0;
			// Row and column are set to the destination now; the landing handler adds the tile
			// there.
			aTile.col = trayCol = destinationCol;
		
			gm.animTiles.add(aTile);
					
			aTile.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			aTile.buildLayer();
			
			AnimatorSet animationSet = new AnimatorSet();
            ValueAnimator xTransAnimator = ObjectAnimator.ofFloat(aTile, "x", new float[] {startX, endX});
   				
            xTransAnimator.setDuration(200);
            
            delay = (i * 20) + 100;
            
            xTransAnimator.setStartDelay(delay);
            xTransAnimator.setEvaluator(new FloatEvaluator());
            
            ValueAnimator yRotationAnimator = ObjectAnimator.ofFloat(aTile, "y", new float[] {startY, endY});
   				
            yRotationAnimator.setDuration(200);
            
            yRotationAnimator.setStartDelay(delay);
            yRotationAnimator.setEvaluator(new FloatEvaluator());
            
            animationSet.playTogether(xTransAnimator, yRotationAnimator);

			animationSet.start();
		   	
			animationSet.addListener(new Animator.AnimatorListener() 
			{
			    
				@Override
			    public void onAnimationEnd(Animator animator)
			    {
					tileTray.addTile(aTile, 0, aTile.col);					
					
					gm.animTiles.remove(aTile);
					
					aTile.setLayerType(View.LAYER_TYPE_NONE, null);
					
					gm.playSound("click2");
					
					// The UI refresh and tray save run once, when the last tile in flight lands.
					if (gm.animTiles.size() == 0)
					{
						updateGameUI();
						saveOnlineTileTray();
					}
			    }

			   	@Override
			    public void onAnimationStart(Animator animator) {}

			   	@Override
			   	public void onAnimationCancel(Animator animator) {}

			   	@Override
			   	public void onAnimationRepeat(Animator animator) {}
			});
		}
		
		// }
		
		return ;
	}	

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void firePoints(int pointsAwarded, final MyDoneListener listener)
	{
		// Flies a bubble with the points from the last points tile: up two tile heights while
		// fading in over 500 ms, then after 50 ms to the current player's score value over 250 ms
		// while fading out, after which it is removed and the listener called. Zero points calls
		// the listener at once; with no last points tile it returns without animating.
		if (pointsAwarded == 0)
		{
			// listener must not be null on this path.
			listener.done();
			return;
		}
				
		Tile tile = tileBoard.getLastPointsTile();
		
		if (tile == null)
			return;
		
		int[] attrs = new int[] { R.attr.cellHeaderTextColor };
		// The text colour is the cellHeaderTextColor of AppBaseTheme, white when unset.
		TypedArray ta = getContext().obtainStyledAttributes(R.style.AppBaseTheme, attrs);
		
		final TextView tv = new TextView(gm.activity);
		
		tv.setBackgroundResource(R.drawable.bubble_shape);

		tv.setText(String.valueOf(pointsAwarded));		
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
		
		Typeface thisTypeface = ResourcesCompat.getFont(gm.activity, R.font.bulo_rounded_bold_italic);
		tv.setTypeface(thisTypeface);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		tv.setPadding(40, 15, 40, 15);
		tv.setTextColor(ta.getColor(0, Color.WHITE));	
		
		tv.setLayoutParams(params);	
		tv.setAlpha(1f);
		
		addView(tv);
		
		ta.recycle();

		// The bubble starts a quarter tile up and left of the tile and rises two tile heights.
		// Example: a 100 px tile at (400, 800) starts at (375, 775) and rises to y 575.
		int startX = gm.getRelativeLeft(tile, this) - (tile.mTileSize / 4);
		int startY = gm.getRelativeTop(tile, this) - (tile.mTileSize / 4);
		
		int midY = startY - (tile.mTileSize * 2);
		
		int endX = gm.getRelativeLeft(scoreArea.scoreValue1, this) - (scoreArea.scoreValue1.getWidth() / 4);
		int endY = gm.getRelativeTop(scoreArea.scoreValue1, this) - (scoreArea.scoreValue1.getHeight() / 4);
		
		// The target defaults to the first score value and is replaced when the current player's
		// capsule index is 1, 2 or 3.
		if (getCurrentScoreCapsuleNumber() == 1)
		{
			endX = gm.getRelativeLeft(scoreArea.scoreValue2, this) - (scoreArea.scoreValue2.getWidth() / 4);
			endY = gm.getRelativeTop(scoreArea.scoreValue2, this) - (scoreArea.scoreValue2.getHeight() / 4);
		}
		
		if (getCurrentScoreCapsuleNumber() == 2)
		{
			endX = gm.getRelativeLeft(scoreArea.scoreValue3, this) - (scoreArea.scoreValue3.getWidth() / 4);
			endY = gm.getRelativeTop(scoreArea.scoreValue3, this) - (scoreArea.scoreValue3.getHeight() / 4);
		}
		
		if (getCurrentScoreCapsuleNumber() == 3)
		{
			endX = gm.getRelativeLeft(scoreArea.scoreValue4, this) - (scoreArea.scoreValue4.getWidth() / 4);
			endY = gm.getRelativeTop(scoreArea.scoreValue4, this) - (scoreArea.scoreValue4.getHeight() / 4);
		}
		
		// Translation is set to the start so the first frame is already in place.
		tv.setTranslationX(startX);
		tv.setTranslationY(startY);
		
		AnimatorSet animationSetUp = new AnimatorSet();
        // x animates from startX to startX, holding the column while y rises.
        ValueAnimator xTransAnimatorUp = ObjectAnimator.ofFloat(tv, "x", new float[] {startX, startX});
   				
        xTransAnimatorUp.setDuration(500);
        
        xTransAnimatorUp.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        xTransAnimatorUp.setEvaluator(new FloatEvaluator());
        
        ValueAnimator yTransAnimatorUp = ObjectAnimator.ofFloat(tv, "y", new float[] {startY, midY});
   				
        yTransAnimatorUp.setDuration(500);
        yTransAnimatorUp.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        
        yTransAnimatorUp.setEvaluator(new FloatEvaluator());
        
        ValueAnimator alphaAnimator = ObjectAnimator.ofFloat(tv, "alpha", 0f, 1f);   				
        alphaAnimator.setDuration(500);
        
        alphaAnimator.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        alphaAnimator.setEvaluator(new FloatEvaluator());
        
        ///////////////////////////////////////////////////////////////////////////////////////////
        //round 2
        
		AnimatorSet animationSetDown = new AnimatorSet();
        ValueAnimator xTransAnimatorDown = ObjectAnimator.ofFloat(tv, "x", new float[] {startX, endX});
   				
        xTransAnimatorDown.setDuration(250);
        xTransAnimatorDown.setStartDelay(50);
        
        xTransAnimatorDown.setInterpolator(ACCELERATE_INTERPOLATOR);
        xTransAnimatorDown.setEvaluator(new FloatEvaluator());
        
        ValueAnimator yTransAnimatorDown = ObjectAnimator.ofFloat(tv, "y", new float[] {midY, endY});
   				
        yTransAnimatorDown.setDuration(250);
        yTransAnimatorDown.setStartDelay(50);
        
        yTransAnimatorDown.setInterpolator(ACCELERATE_INTERPOLATOR);
        yTransAnimatorDown.setEvaluator(new FloatEvaluator());
        
        ValueAnimator alphaAnimator2 = ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f);   				
        alphaAnimator2.setDuration(250);
        alphaAnimator2.setStartDelay(50);
        
        alphaAnimator2.setInterpolator(ACCELERATE_INTERPOLATOR);
        alphaAnimator2.setEvaluator(new FloatEvaluator());
        
        //////////////////////////////////////////////////////////////////////
        
        animationSetUp.playTogether(xTransAnimatorUp, yTransAnimatorUp, alphaAnimator);
        animationSetDown.playTogether(xTransAnimatorDown, yTransAnimatorDown, alphaAnimator2);
        
		final AnimatorSet animationSet = new AnimatorSet();
		
		// Up then down in sequence, about 500 + 50 + 250 = 800 ms in all before the end listener
		// runs.
		animationSet.playSequentially(animationSetUp, animationSetDown);
		
		animationSet.start();
		
		animationSet.addListener(new Animator.AnimatorListener()
		{
		    
			@Override
		    public void onAnimationEnd(Animator animator)
		    {
		        // The bubble is removed before the listener runs.
		        removeView(tv);
		        
		        if (listener != null)
		        	listener.done();
		    }

		   	@Override
		    public void onAnimationStart(Animator animator) {}

		   	@Override
		   	public void onAnimationCancel(Animator animator) {}

		   	@Override
		   	public void onAnimationRepeat(Animator animator) {}
		});
		
		return ;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// reports whether no possible move scores more than the board's current score
	
	public void isBestPlay(final MyDoneListener listener)
	{
		// Answers only through done(boolean). Without a valid cached list, or with an empty one,
		// the answer is false; otherwise it is true when no cached move scores more than
		// tileBoard.score. Example: a board score of 24 against a best cached move of 24 gives
		// true, a cached 25 gives false.
		if (isAllPossibleMovesValid())
		{
			int i = 0;
			
			boolean bestPlay = true;
			
			if (allPossibleMoves.size() > 0)
			{
				for (i = allPossibleMoves.size() - 1; i >= 0; i--)
				{
					GameMove thisMove = allPossibleMoves.get(i);
					
					if (thisMove.score > tileBoard.score)
					{
						bestPlay = false;
						break;
					}
				}
				
				listener.done(bestPlay);			
				
				return ;
			}
			else
			{
				listener.done(false);
				return ;
			}
		}
		else
		{
			listener.done(false);
		
			return ;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// fires a message in the gameboard
	
	public void fireMessage(String msg, final MyDoneListener listener)
	{
		// The same two-stage bubble as firePoints, centred horizontally and starting twice the
		// tray height above the bottom: it rises 600 px while fading in, holds 1.5 s, then rises
		// another 600 px while fading out, is removed and calls the listener.
		int[] attrs = new int[] { R.attr.cellHeaderTextColor };
		TypedArray ta = getContext().obtainStyledAttributes(R.style.AppBaseTheme, attrs);
		
		//create a textview

		final TextView tv = new TextView(gm.activity);
		
		tv.setBackgroundResource(R.drawable.bubble_shape);

		tv.setText(msg);		
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
		
		Typeface thisTypeface = ResourcesCompat.getFont(gm.activity, R.font.bulo_rounded_bold_italic);
		tv.setTypeface(thisTypeface);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		tv.setPadding(40, 15, 40, 15);
		tv.setTextColor(ta.getColor(0, Color.WHITE));	
		
		tv.setLayoutParams(params);	
		tv.setAlpha(1f);
		
		addView(tv);
		
		ta.recycle();
		
		// measure the darn thing
		
		Paint textPaint = tv.getPaint();
		Rect bounds = new Rect();
		
		// The width is measured from the text bounds plus the horizontal padding, since the new
		// view has not been laid out yet; msg must not be null.
		textPaint.getTextBounds(msg, 0, msg.length(), bounds);
		
		int msgH = bounds.height();
		int msgW = bounds.width();
		
		// add the padding
		msgW += tv.getPaddingLeft() + tv.getPaddingRight();
		
		///// { calculate the start and end
		
		int startX = (getWidth() / 2) - (msgW / 2);
		// Example: a height of 2000 and a tray height of 150 start the bubble at y 1700, peak at
		// 1100 and end at 500.
		int startY = getHeight() - (tileTray.getHeight() * 2);
		
		int midY = startY - 600;
		int endY = startY - 1200;
		
		int endX = startX;
		
		tv.setTranslationX(startX);
		tv.setTranslationY(startY);
		
		//animate up then down - round 1
		
		AnimatorSet animationSetUp = new AnimatorSet();
        ValueAnimator xTransAnimatorUp = ObjectAnimator.ofFloat(tv, "x", new float[] {startX, startX});
   				
        xTransAnimatorUp.setDuration(500);
        
        xTransAnimatorUp.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        xTransAnimatorUp.setEvaluator(new FloatEvaluator());
        
        ValueAnimator yTransAnimatorUp = ObjectAnimator.ofFloat(tv, "y", new float[] {startY, midY});
   				
        yTransAnimatorUp.setDuration(500);
        yTransAnimatorUp.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        
        yTransAnimatorUp.setEvaluator(new FloatEvaluator());
        
        ValueAnimator alphaAnimator = ObjectAnimator.ofFloat(tv, "alpha", 0f, 1f);   				
        alphaAnimator.setDuration(500);
        
        alphaAnimator.setInterpolator(ACCELERATE_DECELERATE_INTERPOLATOR);
        alphaAnimator.setEvaluator(new FloatEvaluator());
        
        ///////////////////////////////////////////////////////////////////////////////////////////
        //round 2
        
		AnimatorSet animationSetDown = new AnimatorSet();
        ValueAnimator xTransAnimatorDown = ObjectAnimator.ofFloat(tv, "x", new float[] {startX, endX});
   				
        xTransAnimatorDown.setDuration(250);
        xTransAnimatorDown.setStartDelay(1500);
        
        xTransAnimatorDown.setInterpolator(ACCELERATE_INTERPOLATOR);
        xTransAnimatorDown.setEvaluator(new FloatEvaluator());
        
        ValueAnimator yTransAnimatorDown = ObjectAnimator.ofFloat(tv, "y", new float[] {midY, endY});
   				
        yTransAnimatorDown.setDuration(250);
        yTransAnimatorDown.setStartDelay(1500);
        
        yTransAnimatorDown.setInterpolator(ACCELERATE_INTERPOLATOR);
        yTransAnimatorDown.setEvaluator(new FloatEvaluator());
        
        ValueAnimator alphaAnimator2 = ObjectAnimator.ofFloat(tv, "alpha", 1f, 0f);   				
        alphaAnimator2.setDuration(250);
        alphaAnimator2.setStartDelay(1500);
        
        alphaAnimator2.setInterpolator(ACCELERATE_INTERPOLATOR);
        alphaAnimator2.setEvaluator(new FloatEvaluator());
        
        //////////////////////////////////////////////////////////////////////
        
        animationSetUp.playTogether(xTransAnimatorUp, yTransAnimatorUp, alphaAnimator);
        animationSetDown.playTogether(xTransAnimatorDown, yTransAnimatorDown, alphaAnimator2);
        
		final AnimatorSet animationSet = new AnimatorSet();
		
		animationSet.playSequentially(animationSetUp, animationSetDown);
		
		animationSet.start();
		
		animationSet.addListener(new Animator.AnimatorListener()
		{
		    
			@Override
		    public void onAnimationEnd(Animator animator)
		    {
		        removeView(tv);
		        
		        if (listener != null)
		        	listener.done();
		    }

		   	@Override
		    public void onAnimationStart(Animator animator) {}

		   	@Override
		   	public void onAnimationCancel(Animator animator) {}

		   	@Override
		   	public void onAnimationRepeat(Animator animator) {}
		});
		
		return ;
	}

	/**
	 * Attempt to show the coach bubble if conditions are met:
	 * - A game and a tray exist
	 * - No evaluation is running and no bubble is showing
	 * - Best-play button is visible
	 * - User has not seen it before
	 * - The evaluation of the last play ends in a reveal
	 */
	private void maybeShowBestPlayCoach()
	{
		if (game == null || tileTray == null) return;
		if (bestPlayCoachEvaluating || bestPlayCoachPopup != null) return;
		if (actionBarBestPlayButton == null) return;
		if (actionBarBestPlayButton.getVisibility() != View.VISIBLE) return;

		// Already shown?
		SharedPreferences prefs = gm.upwordsPrefs;
		if (prefs.getBoolean("bestPlayCoachShown", false)) return;

		// Set before the asynchronous evaluation so calls from updateGameUI meanwhile return
		// early; the callback clears it on every result.
		bestPlayCoachEvaluating = true;

		// Collect current tray tiles
		ArrayList<Tile> trayTiles = new ArrayList<Tile>();
		ArrayList<Tile> all = tileTray.getAllTrayTiles();
		// Null entries in the tray are dropped.
		for (Tile t : all) if (t != null) trayTiles.add(t);

		// Collect current bucket letters
		ArrayList<String> bucketLetters = new ArrayList<String>();
		// At most the first eight bucket tiles are sent, lower-cased, skipping empty letters.
		int max = Math.min(game.tileBucket.tiles.size(), 8);
		for (int i = 0; i < max; i++)
		{
			Tile t = game.tileBucket.tiles.get(i);
			if (t != null && t.letter != null && !t.letter.isEmpty())
				bucketLetters.add(t.letter.toLowerCase());
		}

		int lastPoints = game.lastPointsRecieved;

		BestPlayReveal.evaluateForGame(gm.activity, game, tileBoard, trayTiles, bucketLetters, lastPoints,
			new BestPlayReveal.Callback()
			{
				@Override
				public void onResult(BestPlayReveal.Result result)
				{
					bestPlayCoachEvaluating = false;
					if (result == null) return;
					if (result.outcome != BestPlayReveal.Outcome.Reveal)
					{
						return;
					}

					// Ensure the button is still visible
					if (actionBarBestPlayButton == null || actionBarBestPlayButton.getVisibility() != View.VISIBLE)
						return;

					// The shown flag is read again in case a bubble was shown while the evaluation
					// ran.
					SharedPreferences p = gm.upwordsPrefs;
					if (p.getBoolean("bestPlayCoachShown", false))
						return;

					// Attempt to show bubble; only persist when presented
					boolean shown = showBestPlayCoachBubble();
					if (shown)
					{
						gm.upwordsPrefsEditor.putBoolean("bestPlayCoachShown", true);
						gm.upwordsPrefsEditor.apply();
					}
				}
			});
	}

	/**
	 * Returns false without a popup unless the button is attached to a window. Builds a
	 * non-focusable bubble from coach_bubble, centred 2 dp below the button; a tap on the bubble
	 * or a 10 s timeout dismisses it, and the dismiss listener clears bestPlayCoachPopup only when
	 * it still refers to this popup.
	 */
	private boolean showBestPlayCoachBubble()
	{
		if (actionBarBestPlayButton == null || actionBarBestPlayButton.getWindowToken() == null)
			return false;
		Context ctx = gm.activity;
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View popupView = inflater.inflate(R.layout.coach_bubble, null);
		TextView text = popupView.findViewById(R.id.coachText);
		text.setText(LanguageManager.getSingleton().getLocalizedString(R.string.best_play_coach_hint));

			// Not focusable, so the game keeps receiving input while the bubble shows.
			PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// Use transparent background; drawable holds the visual styling
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Do not close when tapping outside the popup; only close on tap of the bubble or timeout
		popup.setOutsideTouchable(false);
		popup.setFocusable(false);
		popup.setTouchable(true);
		popup.setElevation(8f);
		bestPlayCoachPopup = popup;

		popupView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (popup.isShowing()) popup.dismiss();
			}
		});
		popup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				if (bestPlayCoachPopup == popup) bestPlayCoachPopup = null;
			}
		});

		int xOff = 0;
		// 2 dp converted to pixels by the display density; at density 3.0 this is 6 px.
		int yOff = (int)(ctx.getResources().getDisplayMetrics().density * 2);
			popup.showAsDropDown(actionBarBestPlayButton, xOff, yOff, Gravity.CENTER_HORIZONTAL);

		// Auto-dismiss after 10s
		popupView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (popup.isShowing()) popup.dismiss();
			}
		}, 10000);
		return true;
	}

	/**
	 * Also drops the reference, so the coach check can show a bubble again if the shown flag is
	 * still unset.
	 */
	private void dismissBestPlayCoachBubble()
	{
		if (bestPlayCoachPopup != null)
		{
			if (bestPlayCoachPopup.isShowing()) bestPlayCoachPopup.dismiss();
			bestPlayCoachPopup = null;
		}
	}

	/**
	 * Evaluates the last move with BestPlayReveal behind a thinking banner and reacts to the
	 * outcome: nothing to review, already the best play (which marks the reveal as done so the
	 * dialog charges nothing), still playable, or a reveal. A reveal needs a token unless this
	 * move's best play was already revealed; with no tokens a store offer is shown instead.
	 */
	public void bestPlayAction()
	{
		dismissBestPlayCoachBubble();

		gm.playSound("acceptMove");

		if (game == null)
			return;

		final LanguageManager lm = LanguageManager.getSingleton();
		final String title = lm.getLocalizedString(R.string.best_play_title);

		// Build tray list and bucket letters (same as maybeShowBestPlayCoach)
		ArrayList<Tile> trayTiles = new ArrayList<Tile>();
		ArrayList<Tile> all = tileTray.getAllTrayTiles();
		for (Tile t : all) if (t != null) trayTiles.add(t);

		ArrayList<String> bucketLetters = new ArrayList<String>();
		int max = Math.min(game.tileBucket.tiles.size(), 8);
		for (int i = 0; i < max; i++)
		{
			Tile t = game.tileBucket.tiles.get(i);
			if (t != null && t.letter != null && !t.letter.isEmpty())
				bucketLetters.add(t.letter.toLowerCase());
		}

		int lastPoints = game.lastPointsRecieved;

		final MyDialogFragment thinking = gm.banner("center", title, "", true, false, 0.4f, 0.0f, 0, null);
		BestPlayReveal.evaluateForGame(gm.activity, game, tileBoard, trayTiles, bucketLetters, lastPoints,
			new BestPlayReveal.Callback()
			{
				@Override
				public void onResult(final BestPlayReveal.Result result)
				{
					thinking.hide();

					// result is read directly; evaluateForGame must hand over a non-null result
					// here.
					switch (result.outcome)
					{
						case NoSnapshot:
							gm.banner("center", title, lm.getLocalizedString(R.string.best_play_nothing_to_review), false, true, 0.0f, 3.0f, 1, null);
							break;
						case AlreadyFoundBest:
							// Mark revealed
							game.lastBestPlayRevealed = true;
							gm.banner("center", title, lm.getLocalizedString(R.string.best_play_you_found_it), false, true, 0.0f, 0.0f, 1, null);
							break;
						case StillPlayable:
							gm.banner("center", title, lm.getLocalizedString(R.string.best_play_still_playable), false, true, 0.0f, 0.0f, 1, null);
							break;
						case Reveal:
							// Tokens gating
							if (!game.lastBestPlayRevealed && gm.getTokens() <= 0)
							{
								showBestPlayOutOfTokensOffer();
							}
							else
							{
								presentBestPlayDialog(result);
							}
							break;
					}
				}
			});
	}

	/**
	 * Yes opens the store fragment when token packages and the fragment exist; otherwise a
	 * left-side alert says the store is not loaded.
	 */
	private void showBestPlayOutOfTokensOffer()
	{
		final LanguageManager lm = LanguageManager.getSingleton();

		// Out of tokens: offer to open the store
		MyDialogFragment dialog = gm.banner("center", lm.getLocalizedString(R.string.info), lm.getLocalizedString(R.string.out_of_tokens_message), false, true, 0.0f, 0.0f, 2, new MyDialogListener()
		{
			@Override
			public void ok(String payload)
			{
				if (gm.rc.tokenPackages != null && gm.activity.storeFragment != null)
				{
					gm.activity.pushDialogFragment(gm.activity.storeFragment, "global");
				}
				else
				{
					MyDialogFragment oops = gm.banner("left", lm.getLocalizedString(R.string.alert), lm.getLocalizedString(R.string.storefront_not_loaded), R.drawable.info_icon, false, true, 0.0f, 0.0f, 1, null);
					oops.hideSpinner = true;
				}
			}

			@Override
			public void cancel(String payload) { /* no-op */ }

			@Override
			public void onDialogHidden() { /* no-op */ }
		});

		dialog.okButtonTitle = lm.getLocalizedString(R.string.yes);
		dialog.cancelButtonTitle = lm.getLocalizedString(R.string.no_thanks);
	}



	

	/** All valid moves for the current player (see {@link #storeAllPossibleMoves()}). */

	/** Main-thread handler for delayed board reloads. */
	/** Last best-play result, kept so the recap can be re-opened. */

	/**
	 * Re-opens the Best Play recap with the cached result.
	 * No-op if there is no game or no cached result.
	 */
	public void reopenBestPlayAfterDictionary() {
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
	 * Caches the result for reopenBestPlayAfterDictionary and fills the dialog from the board and
	 * tray snapshots submitMove stored for the last move. Scores are filled only with at least two
	 * players, the pre-move score being the current score minus the last points. Example: 150
	 * after a 30-point move gives a pre-move score of 120.
	 */
	private void presentBestPlayDialog(BestPlayReveal.Result result, boolean autoPlaceOnShow) {
		lastBestPlayResult = result;
		BestPlayDialog dlg = new BestPlayDialog(gm.activity);
		// Transparent + inset background so the card's drop shadow reads against the screen.
		ColorDrawable bg = new ColorDrawable(android.graphics.Color.TRANSPARENT);
		dlg.getWindow().setBackgroundDrawable(new InsetDrawable(bg, 0));
		dlg.game = game;
		dlg.snapshotBoard = game.lastMoveBoardString == null ? "" : game.lastMoveBoardString;
		dlg.snapshotTray = game.lastPreDrawTray == null ? "" : game.lastPreDrawTray;
		dlg.bestMove = result.bestMove;
		dlg.bestScore = result.bestScore;
		dlg.bestWord = result.bestWord != null ? result.bestWord : "";

		if (game.players != null && game.players.size() >= 2) {
			dlg.yourPreScore = game.getPlayer(0).score - game.lastPointsRecieved;
			dlg.theirPreScore = game.getPlayer(1).score;
			dlg.yourActualScore = game.lastPointsRecieved;
			dlg.yourName = game.getPlayer(0).name;
			dlg.theirName = game.getPlayer(1).name;
		}

		// Charges at most once per move, since submitMove resets the revealed flag: it returns if
		// already revealed or out of tokens, else spends one token, marks the reveal and records
		// it on the server for online games or saves the local game.
		dlg.chargeBlock = new Runnable() {
			@Override
			public void run() {
				if (game.lastBestPlayRevealed) return;
				if (gm.getTokens() <= 0) return;
				gm.useTokens(1);
				game.lastBestPlayRevealed = true;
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
		// A swap reaches here only after swapTileEnd has set swapMode back to 0.
		if (swapMode != 0) return;

		// Play a nice sound
		gm.playSound("acceptMove");
		// Track for app rating prompt
		AppRater.addSignificantEvent(gm.activity);

		// Get the tiles being played...
		ArrayList<Tile> playTiles = new ArrayList<Tile>();
		// The tiles played this turn are the top board tiles still flagged as tray members.
		ArrayList<Tile> boardTiles = tileBoard.getAllTopTiles();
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
			// The pre-draw tray is the letters still in the tray plus the played letters, joined
			// with spaces; the board snapshot is game.tileBoard as it was before this move, since
			// the game's board string is only updated further down.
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
			game.lastMoveBoardString = game.tileBoard == null ? "" : game.tileBoard;
		} else {
			// Passes and swaps store empty snapshots.
			game.lastPreDrawTray = "";
			game.lastMoveBoardString = "";
		}

		// Checked before the tray is refilled, while the cached move key still matches. The
		// best-play check reports through done(boolean); the no-argument done is left empty.
		final boolean[] bestPlayFound = new boolean[1];
		// isBestPlay answers synchronously, so the array already holds the answer when it is read
		// further down.
		isBestPlay(new MyDoneListener() {
			@Override
			public void done() {
			}

			@Override
			public void done(boolean best) {
				bestPlayFound[0] = best;
			}
		});

		// Current player's tiles set from their just placed tiles
		if (game.lastPlayerAction != "swap") {
			// Only a human player's tiles are rebuilt from the tray; for a computer,
			// playComputerTurn has already emptied the played entries.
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
					words += w + " ";
				}
			}
		}
		//
		game.lastWordsPlayed = words.trim(); // trim() removes the trailing space
		game.lastWordsPlayedExtra = tileBoard.lastWordsPlayed;
		// lastPointsRecieved is what firePoints, the summaries and the last-score badge read
		// afterwards.
		game.lastPointsRecieved = tileBoard.score;
		// add to player's score
		game.getCurrentPlayer().score += tileBoard.score;

		// Seven tiles played this turn set the bonus flag, which the online summary reads, and add
		// a disco ball and a message.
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
		if (!game.getCurrentPlayer().computerPlayer && bestPlayFound[0]) {
			// Uses the best-play answer captured before the tray was refilled.
			tileBoard.discoBall();
			fireMessage(LanguageManager.getSingleton().getLocalizedString(R.string.highest_scoring_play), null);
		}

		// Online games go to the server; local games are validated first and, if invalid, reloaded
		// from storage after 4 s.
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
				reloadGameBoard(4);
			}
		}
	}

	/**
	 * Reloads the current game after secs seconds: online games are fetched again by ID, local
	 * games are read from device storage and passed to loadGame. Nothing happens if the game was
	 * cleared in the meantime.
	 */
	public void reloadGameBoard(int secs){
            if (game == null) return;

            tileBoard.resetZoom(false);

            // queue the runnable on the main thread in 'secs' seconds
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (game == null) return;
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
	 * The UI and game loading are disabled, then two things start side by side: the points bubble,
	 * which refreshes the score labels when it lands, and the tray refill. After the refill the
	 * pass count and moveID advance, and the game either ends with final scoring or passes to the
	 * next player behind an interstitial ad.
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
					// Consecutive passes are counted; any other action resets the count to zero.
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
						// Each tile left costs 5 points; example: 3 tiles left take 15 off that
						// player's score.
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
					// The per-turn hint and rank flags are cleared before saving, so the next
					// turn's hint costs a token again.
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

						// Play continues the same way whether the ad is dismissed or fails to
						// show.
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

						public void continueWithGame() {
							// Interstitial no longer showing
							gm.showingFullScreenAd = false;
                            // Load new interstitial in background if needed
                            gm.loadFullScreenAd();
							//
							// Show next player card if multiple players
							if (game.getNumPlayers() != 1){
								// With several players the next-player card hands over and
								// re-enables the UI when the next turn starts; a single player
								// continues at once.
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
							// The last-score badge now shows on the last points tile with the
							// points just recorded.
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

	/**
	 * Sends the updated game to the server first, and changes the local turn only once it
	 * confirms. The turn then advances, a 1.5 s summary shows, and when it closes an ad is
	 * offered; whether it shows or not, playComputerChallengeMove runs, which acts only in a
	 * computer challenge on the computer's turn. On failure an error banner shows and the game is
	 * fetched again after 4 s.
	 */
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
								// Computer challenges advance the turn locally, and onlineYourTurn
								// follows whether the new current player is human; other online
								// games reset currentPlayer to 0 and wait for the opponent.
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
														
							// A finished online game logs a level_end analytics event and offers
							// the rating dialog.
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
					reloadGameBoard(4);
				}
			}// end updateGame result
		});

	}// end updateOnlineGame()

	/**
	 * Finds the current player's capsule by comparing the name case-insensitively with the four
	 * name labels, falling back to 0 when none match; with duplicate names the first match wins.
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
	 * Loose tiles are removed before validation; an invalid game is not saved, and is reloaded
	 * after 4 s instead.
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

	/**
	 * Fetches the note for the current game and pushes the notes fragment once the answer arrives,
	 * without checking success.
	 */
	public void notesAction() {
		if (game == null) return;

		final NotesFragment notesView = new NotesFragment();

		rm.getNote(game.gameID, new RestMonkeyListener() {
			@Override
			public void getNoteComplete(boolean success, String notes) {
				// The note is passed on as received.
				notesView.note = notes;
				notesView.gameID = game.gameID;
				// show notes fragment
				gm.activity.pushDialogFragment(notesView, "global");
			}
		});
	}

	/**
	 * Hints run only in local games, and the player-count condition reduces to exactly one human,
	 * with or without computer opponents. A hint is shown when tokens remain or this turn's hint
	 * is already paid for; with zero tokens the out-of-tokens alert is shown as well.
	 */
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
				// hintUsed marks a hint already paid for this turn, so it can be shown again
				// without tokens.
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
	 * Disables loading and the UI, recalls placed tiles, then places the last move of a candidate
	 * list on the board through placeMoveOnBoard. With no tray tiles the UI is re-enabled and
	 * nothing is placed; on a computer's turn no hint is searched.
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
		if (tileTray.getAllTrayTiles().size() == 0) {
			enableGameLoading();
			uiEnabled(true);
			return;
		}

		// set the tiles for the current player from their tray
		if (game.getCurrentPlayer().computerPlayer == false) {
			// The cached list is cleared and the player's tiles reset from the tray before the
			// validity check.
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
				// The search sees the current board, the player's tiles and the bucket count; its
				// result arrives through findAllPlaysComplete, where the last move in the list is
				// placed or a pass is reported.
				scoreMonkey.tilesLeft = game.tileBucket.getTileCount();
				scoreMonkey.initWithTileBoardAndPlayerTray(tileBoard, game.getCurrentPlayer(), game.language);
				// request the search
				scoreMonkey.findAllPlaysWithBlock(new ScoreMonkeyListener() {
					@Override
					public void findAllPlaysComplete(ArrayList<GameMove> moves) {
						super.findAllPlaysComplete(moves);
						//
						GameMove move = null;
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









	/**
	 * null means no valid move: the UI is re-enabled and an alert shown. Otherwise the tiles are
	 * animated in, and when they land the UI is re-enabled, one token is spent the first time a
	 * hint is placed this turn (saving the local game), and score and rank badges show on the last
	 * landed tile.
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
	 * Picks from allPossibleMoves by skill, a fraction of the list length; the list must not be
	 * null.
	 */
	public GameMove findBestPlay(float skill) {
		// Calculate best move (based on index of skill * number of moves available)
		int count = allPossibleMoves.size();
		if (count == 0) {
			return null;
		}
		// Example: 20 moves and skill 0.5 give ceil(10) - 1 = 9; skill 1.0 gives 19, the last
		// move; skill 0 gives -1, clamped to 0.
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
	 * Uses the cached list when its key matches, polls every 2 s while the matching search is
	 * still running, and otherwise searches directly on the executor with the player's skill. A
	 * null move becomes a pass; otherwise the move's tiles are placed and playComputerTurn submits
	 * the turn.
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

				// When the move's tiles have been placed, playComputerTurn scores and submits
				// them.
				bestMove.placeTilesOnBoard(tileBoard, new GameMoveListener() {
					@Override
					public void done() {
						playComputerTurn();
					}
				});
			}

		}
		else if (isAllPossibleMovesFetching()) {
			// Polls every 2 s until the background search finishes or its key stops matching.
			mainHandler.postDelayed(new Runnable() {
				@Override public void run() {
					findComputerTurn();
				}
			}, 2000);
		} else {
			// The search runs on the executor thread; its result is applied on the UI thread only
			// while a game is still loaded.
			bgExecutor.execute(() -> {
				// run in background
				final GameMove bestMove = SimpleAIEngine.findBestMove(tileBoard,
						game.getCurrentPlayer(),
						game.tileBucket.getTileCount(),
						game.getCurrentPlayer().computerSkill(),
						game.language);

				// Back on UI thread
				mainHandler.post(() -> {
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
	 * Scores the placed tiles, empties their entries in the computer's tile list so they are not
	 * drawn into the tray again, re-enables loading and submits the move.
	 */
	public void playComputerTurn() {
		if (game==null) return;
		// continue on the main thread
		updateGameUI();
		// Scored with true passed, as for hints.
		tileBoard.scoreRound(true);

		// set the tiles used in tileTray to empty, so they aren't redrawn
		for (int i=0;i<game.getCurrentPlayer().tileTray.size();i++) {
			Tile tile=game.getCurrentPlayer().tileTray.get(i);
			if (tileBoard.getTrayTiles().contains(tile))
				game.getCurrentPlayer().tileTray.set(i,null);
		}

		enableGameLoading();
		// Loading is re-enabled first; the follow-up submitMove starts disables it again while
		// processing.
		submitMove();
	}

	/**
	 * Fades the progress bar in from transparent over 200 ms.
	 */
	public void showComputerProgress() {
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

    /**
     * Fades the progress bar out over 200 ms and makes it INVISIBLE at the end.
     */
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


	/**
	 * Loops the chat button's tint between the theme's buttonColor and buttonGlowColor and pulses
	 * its scale to 1.05 every second, both reversing forever until normalizeChatButton stops them;
	 * the later setDuration of 500 ms is the one in effect for the colour.
	 */
	public void flashChatButton() {
		// animate the chatButton
		normalizeChatButton();

		chatSet = new AnimatorSet();

		int[] colors = new int[2];
		int[] res={R.attr.buttonColor, R.attr.buttonGlowColor};
		TypedArray ta = gm.activity.getTheme()
				.obtainStyledAttributes(res);

		colors[0] = ta.getColor(0, 0);
		colors[1] = ta.getColor(1, 0);
		ta.recycle();

		// ofInt with ArgbEvaluator interpolates the two colours channel by channel instead of as
		// plain integers.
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

		// Scale goes 1 to 1.05 and back to 1 within each cycle.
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
	 * Listeners are removed first so ending the set notifies nothing; scale and tint are then
	 * reset directly, the tint to null.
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
	 * Enables or disables the board, tray and the main and action-bar buttons together; initView
	 * must have found all of these views first.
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
	 * Recomputes the visible state from game: tokens, flag, which action-bar and menu items show,
	 * player cards, turn marker, tiles left and the two button labels. Labels are set in layers,
	 * later rules overriding earlier ones: Play/Recall or Pass/Shuffle by whether tiles are
	 * placed, Rewind for a finished online game, Quit in one-player games with nothing placed,
	 * Game Over for a finished local game, then Next Game or Games for online games waiting on the
	 * opponent.
	 */
	public void updateGameUI() {
		if (coinsLeft!=null)
			coinsLeft.setText(""+gm.getTokens());
		gm.checkRemoveAdsButton();

		// With no game only the chat button and the sliding menu mode are reset.
		if (game==null) {
			if (chatButton!=null)
				chatButton.setVisibility(INVISIBLE);
			// sliding menu mode 0: left menu only
			gm.activity.getSlidingMenu().setMode(0);
			return;
		}

		if (tileBoard==null) return;

		// The flag is a drawable named after the game's language code and shows only when it
		// differs from the app's language.
		ImageView flag=(ImageView) gm.activity.findViewById(R.id.flagImage);
		Context context = flag.getContext();
		int id = context.getResources().getIdentifier(game.language, "drawable", context.getPackageName());
		flag.setImageResource(id);

		if (game.language.equalsIgnoreCase(LanguageManager.getSingleton().currentLanguage()))
			flag.setVisibility(INVISIBLE);
		else
			flag.setVisibility(VISIBLE);

		// The hint button shows only for local games with exactly one human.
		if (game.online)
			actionBarHintButton.setVisibility(View.GONE);
		else {
			boolean single = game.numHumanPlayers() == 1;
			if (single)
				actionBarHintButton.setVisibility(View.VISIBLE);
			else
				actionBarHintButton.setVisibility(View.GONE);
		}
		
		if ( game.online && !game.isGameOver() && !game.onlineYourTurn && !game.computerChallenge) {
			// waiting on the opponent in an online game
			actionBarBestPlayButton.setVisibility(View.VISIBLE);
			actionBarRankButton.setVisibility(View.GONE);
			actionBarSwapButton.setVisibility(View.GONE);
			// Runs the one-time coach check whenever the button is shown; its own guards stop it
			// repeating on later updates.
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

        // Anchor spots are recomputed on every refresh.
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

		// Online games mark turn 0 for you and 1 for the opponent; local games use currentPlayer
		// directly.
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

		// Online games that are not computer challenges, with nothing placed and not your turn or
		// already finished, turn Play into a navigation button; playMove matches these labels.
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
		// The plural suffix is an English "s" added whenever the count is not 1, passed into the
		// localized format.
		String plural = ( gm.getTokens() == 1 ) ? "" : "s";
		tokenTitle.setText(String.format(tokenStringFormat,gm.getTokens(),plural));

		// Online games show notes and either the leaderboard (computer challenge) or block; local
		// games show hints. For online games the resign row follows the same rule as the resign
		// handler: Delete, Hide once finished, Resign after move 5.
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
	 * Between local turns. A finished game shows the summary, calls doneListener at once and
	 * refills the tray. With several humans and a human to move, the tray is cleared with
	 * animation and a hand-over dialog waits for the player to start. Otherwise the summary runs
	 * and the next turn starts, clearing the tray first unless it is one human against computers.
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

		// getBannerText(true) builds the hand-over wording.
		String[] message=getBannerText(true);
		final String title=message[0];
		final String message1=message[1];
		final String finalCardButtonTitle=game.getCurrentPlayer().computerPlayer?" Start Computer's Turn ":" Start Next Turn ";

		// More than one human means a hand-over is needed; one human with computers is not.
		boolean isLocalMultiPlayer=(game.numHumanPlayers()==1)?false:true;
		boolean isHumanTurn=game.isCurrentPlayerHuman();
		boolean shouldShowMessage=!game.gameFinished && isHumanTurn && isLocalMultiPlayer;
		if (shouldShowMessage) {
			// The tray is emptied before the dialog, so it stays empty while the hand-over dialog
			// shows.
			clearTilesWithAnim(delay, new MyDrawTilesListener() {
				@Override
				public void done() {
					MyDialogFragment dialog = gm.banner("center", title, message1, true, true, 0, 0, 1, new MyDialogListener() {
						@Override public void ok(String text) {
							// OK starts the turn; doneListener is called when the dialog hides,
							// not on OK.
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
	 * A human turn rebuilds the player's tile list, draws into the tray only when it is empty,
	 * then re-enables loading and the UI. A computer turn disables both and posts
	 * findComputerTurn.
	 */
	public void startNextLocalPlayersTurn() {
		if (game.isCurrentPlayerHuman()) {
			// re-populate the tiles
			game.getCurrentPlayer().rebuildTileTray();

			// A non-empty tray is kept as it is and only the UI is re-enabled.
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

			// Posted with no delay, so findComputerTurn runs after the current UI work.
			mainHandler.postDelayed(new Runnable() {
				@Override public void run() {
					findComputerTurn();
				}
			}, 0);
		}
	}









	
	/**
	 * Returns the banner title and message. A finished game lists each player's score, marking
	 * resignations, and names the top non-resigned scorer as winner, or announces a tie; a solo
	 * game has only the game-over title. A running game describes the last action in online or
	 * local terms, and duplicateMessage selects the hand-over wording used by showNextPlayerCard.
	 */
	public String[] getBannerText(boolean duplicateMessage) {
		String[] rv = new String[2];
		String bannerString = "";
		String msgString = "";

		//game over banner string
		if (game.gameFinished) {

			bannerString = LanguageManager.getSingleton().getLocalizedString(R.string.game_over_title);
			// tie starts true and is cleared by any score differing from player 0's or by any
			// resignation. Example: scores 210, 210, 198 give no tie; 180 and 180 with no
			// resignation give a tie.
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
			// topScore starts far below any score, so the first non-resigned player always becomes
			// the first top candidate.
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
				
				// When it is your turn now, the other player made the last move; otherwise you
				// did.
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
					
					// One pass uses the singular text; more passes use the counted form.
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
				
				// The bonus text is appended after the pass and swap rules, so it shows after them
				// as well.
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
					// In local multiplayer the previous player made the last move.
					otherName = toTitleCase(game.getPreviousPlayer().name);
					otherPossessive = LanguageManager.getSingleton().getLocalizedString(R.string.their);
				}
								
				bannerString = otherName + " " + LanguageManager.getSingleton().getLocalizedString(R.string.played);
							
				// The hand-over form titles the banner with the next player's name and opens the
				// message with who begins on move 1 or who played last.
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

				// Words and points are appended; the pass and swap rules below may replace this
				// text.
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

				// Local games read the seven-tile count from the board rather than from the game
				// flag.
				if (tileBoard.getNumJustPlayedTiles() == 7) {
					msgString += LanguageManager.getSingleton().getLocalizedString(R.string.bonus_points_seven_tiles);
				}

				// On move 1 the message says only who begins, replacing everything built above.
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
	 * With no game the listener runs at once. A finished game shows a result banner, with Rematch
	 * or View Leaderboard buttons online and confetti when the title equals the player's nick
	 * followed by " wins!". A running game shows the last-move banner unless it is move 1 or gm
	 * disallows summaries, and calls the listener when the banner hides.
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
						// The active online game count is checked against the limit before a
						// rematch is sent to the next player; at the limit a notice shows and the
						// listener is called.
						int offlineLimit = gm.getOnlineGameLimit();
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
				
				if (bannerString.equalsIgnoreCase(rm.nick+" wins!")) {
					showConfetti();
				}
			}
		}
		else {

			// No summary on move 1; the listener runs at once.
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
	 * Uppercases only the first character and leaves the rest unchanged; line must have at least
	 * one character.
	 */
	public String toTitleCase(String line) {
		String captital = line.substring(0, 1).toUpperCase();
		String rest = line.substring(1);
		line = captital+rest;
		return line;
	}

	
	
	/**
	 * Sums getLeft up the parent chain until the parent is the root view. Example: a view at left
	 * 10 inside a parent at left 40 whose parent is the root gives 50.
	 */
	public int getRelativeLeft(View myView) {

		if (myView.getParent() == myView.getRootView()) {
			return myView.getLeft();
		} else {
			return myView.getLeft() + getRelativeLeft((View) myView.getParent());
		}

	}

	/**
	 * Same as getRelativeLeft for the vertical offset, summing getTop up to the root view.
	 */
	private int getRelativeTop(View myView) {

		if (myView.getParent() == myView.getRootView()) {
			return myView.getTop();
		} else {
			return myView.getTop() + getRelativeTop((View) myView.getParent());
		}

	}

	
	/**
	 * Direct children whose class is exactly Tile; subclasses do not match, unlike the instanceof
	 * check in clearDeadTiles.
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

	
	/**
	 * Handles the drag of activeTile. DOWN in swap mode 1 picks the tile for swapping; otherwise
	 * DOWN lifts the tile into this layout at 1.5 times the board tile size, centred on the
	 * finger. MOVE follows the finger and frees the tray slot under it; UP drops onto the board or
	 * tray cell under the raw point, falls back to the tile's old cell, scores when it lands on
	 * the board, or snaps back.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Raw coordinates are screen-based like the cached locations; local x and y position the
		// tile inside this layout.
		int rawX = (int) event.getRawX();
		int rawY = (int) event.getRawY();
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();

		Tile activeTile = this.activeTile;
		// Without a tile being dragged the event is not handled.
		if (activeTile == null) {
			return false;
		}

		TileView lastParent = activeTile.lastParent;
		//a dragged tile is drawn at 1.5x the board tile size
		int dragTileSize = (int) Math.round(tileBoard.mTileSize * 1.5);
		// zoomOffset stays at 0, 0, so the zoom centres on the raw touch point.
		int[] zoomOffset = new int[2];

		// Masking strips the pointer index bits from the action.
		int actionMask = event.getAction() & MotionEvent.ACTION_MASK;

		switch (actionMask) {

		case MotionEvent.ACTION_DOWN: {

			if (swapMode == 1) {
				//tile picked up for swapping
				swapMode = 2;
				if (swapBanner != null) {
					swapBanner.hide();
				}
				if (activeTile.removeParent()) {
					lastParent.mBaseArray[activeTile.row][activeTile.col].removeView(activeTile);
				}
				// Example: a 60 px board tile gives a 90 px drag tile; a touch at (300, 500) puts
				// its corner at (255, 455) before myYOffset.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dragTileSize, dragTileSize);
				params.leftMargin = touchX - dragTileSize / 2;
				params.topMargin = touchY - dragTileSize / 2 - myYOffset;
				addView(activeTile, params);
				activeTile.mTileSize = dragTileSize;
				activeTile.shadowLevel = 0;
				activeTile.covered = false;
				activeTile.stackHeight = 0;
				activeTile.showMaxHeightIndicator = false;
				// activeTile is cleared before swapTileEnd, so the rest of this gesture is
				// ignored.
				this.activeTile = null;
				swapTileEnd(activeTile);
				return true;
			}
			// While a swap waits for confirmation (mode 2), touches are consumed and ignored.
			if (swapMode != 0) {
				return true;
			}

			tileBoard.cancelGlowWords();
			// The sliding menu is locked during the drag; UP unlocks it only when the board is
			// unzoomed and in portrait.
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
			// Raised above its siblings while dragged; reset to 0 on UP.
			activeTile.setTranslationZ(20.0f);

			// The old cell and the one below it are redrawn once the tile has left.
			lastParent.redrawStack(activeTile.row, activeTile.col);
			lastParent.redrawStack(activeTile.row + 1, activeTile.col);

			// Lifting a tile off the board invalidates the current score, so the badges are
			// hidden.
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

			// Tray bounds in screen coordinates, tested against the raw screen point.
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

			// The board is tested before the tray, so the board wins where the two overlap.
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
				// The addTile calls short-circuit: the target cell first, then the old cell. If
				// both refuse, or no cell lies under the finger, the tile snaps back.
				if (gm.allowAutoZoom()) {
					activeTile.lastParent.zoomBoard(rawX - zoomOffset[0], rawY - zoomOffset[1]);
				}

				//scoring hook
				if (activeTile.lastParent == tileBoard) {
					// Scored with the trial flag; a positive score shows score and rank badges on
					// the dropped tile, which becomes the current points tile.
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

			activeTile.setTranslationZ(0.0f);
			updateGameUI();
			gm.playSound("click2");
			// The drag is over; events are ignored until another tile is set as active.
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
