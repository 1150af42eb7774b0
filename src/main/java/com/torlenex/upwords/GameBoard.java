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
    public int swapMode= 0;
    public MyDialogFragment swapBanner= null;
    public boolean readyToLoadGame= true;

    //////////////////////////
    /// Game State 

    public Game game= null;
    public boolean gettingMoves= false; // Getting moves async?
    public java.util.List<com.torlenex.upwords.GameMove> allPossibleMoves= null; // All possible moves
    public int allPossibleMoveID= -1; // allMoves is all possible moves for this game/move/letters?
    public String allPossibleGameID= ""; // allMoves is all possible moves for this game/move/letters?
    public String allPossibleMoveTray= ""; // allMoves is all possible moves for this game/move/letters?
    public Tile activeTile= null;
    public int actionBarHeight=0;

    //////////////////////////
    /// Animation 

        public View actionButton= null;
    public ObjectAnimator chatButtonAnim= null;
    public ObjectAnimator chatButtonAnimx= null;
    public ObjectAnimator chatButtonAnimy= null;
    public AnimatorSet chatSet= null;

    //////////////////////////
    /// Application 

    public GlobalMonkey gm= GlobalMonkey.getSingleton();
    public RestMonkey rm= RestMonkey.getSingleton();
    public ScoreMonkey scoreMonkey= null;

    //////////////////////////
    /// Business Logic support 

    private float mAspect;
    /**
     * Runnables posted here run on the UI thread, which is required before touching views after
     * work on bgExecutor.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Rect boardRect = new Rect();
    private final int[] cachedBoardLoc = new int[2];
    private final int[] cachedTrayLoc = new int[2];
    private boolean bestPlayCoachEvaluating = false;
    private PopupWindow bestPlayCoachPopup = null;
    private BestPlayReveal.Result lastBestPlayResult = null;

    //////////////////////////
    /// class constants 

    private static final String kBestPlayCoachShownKey = "bestPlayCoachShown";
    private static final AccelerateInterpolator    ACCELERATE_INTERPOLATOR         = new AccelerateInterpolator ();
    private static final AccelerateDecelerateInterpolator ACCELERATE_DECELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();
    private static final OvershootInterpolator     OVERSHOOT_INTERPOLATOR          = new OvershootInterpolator  ();
    /**
     * One static thread is shared by every GameBoard, so background tasks run one at a time, in
     * the order they were submitted.
     */
    private static final ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
    
    public GameBoard(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        mAspect= 1.0f;
        // The listener removes itself before calling initView, so initView runs only once, after
        // the first layout pass, when child sizes are known.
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
                // Removing the listener first makes the runnable run on one pre-draw pass only;
                // returning true lets that draw go ahead.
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

    public void toggleActionBar(){
        // Only a height of exactly 0 counts as closed, so a bar caught part way through an
        // animation is closed.
        if(actionBar.getHeight() == 0)
            setActionBarOpen(true, true);
        else
            setActionBarOpen(false, true);
    }

    /**
     * Both parameters are boxed, so passing null throws when they are unboxed.
     */
    public void setActionBarOpen(Boolean b, Boolean animate){
        gm.upwordsPrefsEditor.putBoolean("actionBarOpenState", b);
        gm.upwordsPrefsEditor.apply();
        // Nothing is animated or resized when the bar already has the target height:
        // actionBarHeight when opening, 0 when closing. The preference is still saved either way.
        if((b && actionBar.getHeight() != actionBarHeight) || (!b  && actionBar.getHeight() != 0)){
            ValueAnimator slideAnimator= null;
            if(animate) {
                actionBar.getLayoutParams();

                if (b) {
                    // Opening always slides up from 0 to actionBarHeight. If actionBarHeight is
                    // still 0, the bar stays collapsed.
                    slideAnimator = ValueAnimator.ofInt(0, actionBarHeight);
                } else {
                    // Closing starts from the measured height rather than actionBarHeight, so the
                    // slide begins at whatever height the bar has now.
                    slideAnimator = ValueAnimator.ofInt(actionBar.getMeasuredHeight(), 0);
                }
                slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        //Update Height
                        int value = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = actionBar.getLayoutParams();
                        layoutParams.height = value;
                        // The height is reassigned through setLayoutParams on every frame so that
                        // the bar is laid out again at each animated value.
                        actionBar.setLayoutParams(layoutParams);
                    }
                });
                slideAnimator.setDuration(300);
                slideAnimator.start();
            }else{
                ViewGroup.LayoutParams layoutParams = actionBar.getLayoutParams();
                // The same target heights as the animated path are applied in one step.
                layoutParams.height = (b)?actionBarHeight:0;
                actionBar.setLayoutParams(layoutParams);
            }
        }
    }

}
