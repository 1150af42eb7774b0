/*
 * Drives the in-game score strip for up to four player slots, numbered 0 to 3, each made of a
 * capsule, a name label, a score label and a turn indicator found by id among this layout's
 * children. Setting a name or score looks up and caches the label on first use, forces its text
 * size to 16 and makes that slot's capsule visible, so a slot stays hidden until a game writes to
 * it. The current turn is kept only as which indicator is visible, and getTurn reads it back from
 * there. erase resets and hides every slot, and animateScoreCapsule pulses one capsule and reports
 * completion through a callback.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ScoreArea extends LinearLayout {
    /**
     * Cached label for the remaining tile count; it is taken from the activity rather than from
     * this layout, and is fetched on the first setTilesLeft call.
     */
    public TextView tilesLeft = null;
    /**
     * Score and name labels per slot stay null until the first setScore or setName for that slot
     * caches them, so setNameSize only resizes names that have already been written.
     */
    public TextView scoreValue1 = null, scoreName1 = null;
    public TextView scoreValue2 = null, scoreName2 = null;
    public TextView scoreValue3 = null, scoreName3 = null;
    public TextView scoreValue4 = null, scoreName4 = null;
    /**
     * Shared singleton supplying the activity, text sizing and sound playback used below.
     */
    public GlobalMonkey gm = GlobalMonkey.getSingleton(); 

    public ScoreArea(Context context) {
        super(context);
        initView();
    }

    public ScoreArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ScoreArea(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    // initView()
    public void initView() {
    }

    // showScoreArea()
    public void showScoreArea(int areaNumber) {
        // Slots 0 to 3 map to capsules 1 to 4; any other number leaves the capsule null and the
        // call does nothing.
        ConstraintLayout scoreCapsule = null;
        if (areaNumber == 0)
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule1);
        else if (areaNumber == 1)
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule2);
        else if (areaNumber == 2)
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule3);
        else if (areaNumber == 3)
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule4);
        if (scoreCapsule != null)
            scoreCapsule.setVisibility(VISIBLE);
    }
    
    // hideScoreArea()
    public void hideScoreArea(int areaNumber) {
        // Same slot mapping as showScoreArea.
        ConstraintLayout scoreCapsule = null;
        if (areaNumber == 0)
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule1);
        else if (areaNumber == 1)
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule2);
        else if (areaNumber == 2)
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule3);
        else if (areaNumber == 3)
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule4);
        // INVISIBLE rather than GONE, so a hidden slot still keeps its space in the layout.
        if (scoreCapsule != null)
            scoreCapsule.setVisibility(INVISIBLE);
    }
    
    // setTilesLeft()
    public void setTilesLeft(int left) {
        // The label is fetched once from the activity and cached; if the activity has none yet,
        // the call returns without effect and tries again on the next call.
        if (tilesLeft == null) {
            tilesLeft = gm.activity.tilesLeft;
        }
        if (tilesLeft == null)
            return;
        // The localized format string receives the count as its only argument.
        tilesLeft.setText(String.format(LanguageManager.getSingleton().getLocalizedString(R.string.tiles_left_format), left));
    }

    // setScore()
    public void setScore(int playerZeroBased, int score) {
        // Slot 0 is the first player; numbers outside 0 to 3 are ignored.
        if (playerZeroBased == 0) {
            if (scoreValue1 == null) {
                // The first call for a slot caches the label and forces its text size to 16 once;
                // later calls only set the text.
                scoreValue1 = (TextView)findViewById(R.id.scoreValue1);
                gm.forceTextSize((TextView)findViewById(R.id.scoreValue1), 16);
            }
            if (scoreValue1 != null) {
                scoreValue1.setText(score+"");
                // Writing a score also reveals the slot's capsule, so any slot given a score
                // becomes visible.
                showScoreArea(0);
            }
        }
        else if (playerZeroBased == 1) {
            if (scoreValue2 == null) {
                scoreValue2 = (TextView)findViewById(R.id.scoreValue2);
                gm.forceTextSize((TextView)findViewById(R.id.scoreValue2), 16);
            }
            if (scoreValue2 != null) {
                scoreValue2.setText(score+"");
                showScoreArea(1);
            }
        }
        else if (playerZeroBased == 2) {
            if (scoreValue3 == null) {
                scoreValue3 = (TextView)findViewById(R.id.scoreValue3);
                gm.forceTextSize((TextView)findViewById(R.id.scoreValue3), 16);
            }
            if (scoreValue3 != null) {
                scoreValue3.setText(score+"");
                showScoreArea(2);
            }
        }
        else if (playerZeroBased == 3) {
            if (scoreValue4 == null) {
                scoreValue4 = (TextView)findViewById(R.id.scoreValue4);
                gm.forceTextSize((TextView)findViewById(R.id.scoreValue4), 16);
            }
            if (scoreValue4 != null) {
                scoreValue4.setText(score+"");
                showScoreArea(3);
            }
        }
    }

    // setName()
    public void setName(int playerZeroBased, String name) {
        // Mirrors setScore for the name label: cache and size it on first use, then set the text
        // and reveal the capsule.
        if (playerZeroBased == 0) {
            if (scoreName1 == null) {
                scoreName1 = (TextView)findViewById(R.id.scoreName1);
                gm.forceTextSize((TextView)findViewById(R.id.scoreName1), 16); 
            }
            if (scoreName1 != null) {
                scoreName1.setText(name);
                showScoreArea(0);
            }
        }
        else if (playerZeroBased == 1) {
            if (scoreName2 == null) {
                scoreName2 = (TextView)findViewById(R.id.scoreName2);
                gm.forceTextSize((TextView)findViewById(R.id.scoreName2), 16);
            }
            if (scoreName2 != null) {
                scoreName2.setText(name);
                showScoreArea(1);
            }
        }
        else if (playerZeroBased == 2) {
            if (scoreName3 == null) {
                scoreName3 = (TextView)findViewById(R.id.scoreName3);
                gm.forceTextSize((TextView)findViewById(R.id.scoreName3), 16);
            }
            if (scoreName3 != null) {
                scoreName3.setText(name);
                showScoreArea(2);
            }
        }
        else if (playerZeroBased == 3) {
            if (scoreName4 == null) {
                scoreName4 = (TextView)findViewById(R.id.scoreName4);
                gm.forceTextSize((TextView)findViewById(R.id.scoreName4), 16);
            }
            if (scoreName4 != null) {
                scoreName4.setText(name);
                showScoreArea(3);
            }
        }
    }

    // setTurn()
    public void setTurn(int turn) {
        // Indicators are looked up on every call rather than cached, and any one that is not found
        // is skipped.
        ImageView turnIndicator1 = (ImageView)findViewById(R.id.turnIndicator1);
        ImageView turnIndicator2 = (ImageView)findViewById(R.id.turnIndicator2);
        ImageView turnIndicator3 = (ImageView)findViewById(R.id.turnIndicator3);
        ImageView turnIndicator4 = (ImageView)findViewById(R.id.turnIndicator4);
        // Turns 0 to 3 show exactly one indicator and hide the rest; any other value leaves all
        // indicators as they were.
        if (turn == 0) {
            if (turnIndicator1 != null)
                turnIndicator1.setVisibility(VISIBLE);
            if (turnIndicator2 != null)
                turnIndicator2.setVisibility(INVISIBLE);
            if (turnIndicator3 != null)
                turnIndicator3.setVisibility(INVISIBLE);
            if (turnIndicator4 != null)
                turnIndicator4.setVisibility(INVISIBLE);
        } else if (turn == 1) {
            if (turnIndicator1 != null)
                turnIndicator1.setVisibility(INVISIBLE);
            if (turnIndicator2 != null) 
                turnIndicator2.setVisibility(VISIBLE);
            if (turnIndicator3 != null)
                turnIndicator3.setVisibility(INVISIBLE);
            if (turnIndicator4 != null)
                turnIndicator4.setVisibility(INVISIBLE);
        } else if (turn == 2) {
            if (turnIndicator1 != null)
                turnIndicator1.setVisibility(INVISIBLE);
            if (turnIndicator2 != null)
                turnIndicator2.setVisibility(INVISIBLE);
            if (turnIndicator3 != null)
                turnIndicator3.setVisibility(VISIBLE);
            if (turnIndicator4 != null)
                turnIndicator4.setVisibility(INVISIBLE);
        } else if (turn == 3) {
            if (turnIndicator1 != null)
                turnIndicator1.setVisibility(INVISIBLE);
            if (turnIndicator2 != null)
                turnIndicator2.setVisibility(INVISIBLE);
            if (turnIndicator3 != null)
                turnIndicator3.setVisibility(INVISIBLE);
            if (turnIndicator4 != null)
                turnIndicator4.setVisibility(VISIBLE);
        }
    }

    // getTurn()
    public int getTurn() {
        // Indicators are checked in slot order, so the first visible one wins; if none is visible
        // or none exist, the result falls back to 0, the same as the first player's turn.
        int retval = 0;
        ImageView turnIndicator1 = (ImageView)findViewById(R.id.turnIndicator1);
        ImageView turnIndicator2 = (ImageView)findViewById(R.id.turnIndicator2);
        ImageView turnIndicator3 = (ImageView)findViewById(R.id.turnIndicator3);
        ImageView turnIndicator4 = (ImageView)findViewById(R.id.turnIndicator4);
        if (turnIndicator1 != null && turnIndicator1.getVisibility() == VISIBLE)
            retval = 0;
        else if (turnIndicator2 != null && turnIndicator2.getVisibility() == VISIBLE)
            retval = 1;
        else if (turnIndicator3 != null && turnIndicator3.getVisibility() == VISIBLE)
            retval = 2;
        else if (turnIndicator4 != null && turnIndicator4.getVisibility() == VISIBLE)
            retval = 3;
        return retval;
    }
    
    // erase()
    public void erase() {
        // Resets the turn to the first player so getTurn reads 0 afterwards.
        setTurn(0);
        setName(0, "Player1"); setScore(0, 0);
        setName(1, "Player2"); setScore(1, 0);
        setName(2, "Player3"); setScore(2, 0);
        setName(3, "Player4"); setScore(3, 0);
        setTilesLeft(0);
        // Hiding has to come last, because each setName and setScore above reveals its capsule;
        // the end state is default names, zero scores and no visible slot.
        hideScoreArea(0); hideScoreArea(1); hideScoreArea(2); hideScoreArea(3);
    }
    
    public void setNameSize(int numPlayers) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display display = gm.activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(outMetrics);
        // Names share 60 percent of the display width evenly, and numPlayers must be positive
        // since it divides that width; for example, 1080 pixels gives 648, so four players get 162
        // each.
        int maxwidth = (int)Math.round(outMetrics.widthPixels * 0.60);
        
        // now set them all
        if (scoreName1 != null)
            scoreName1.setMaxWidth(maxwidth / numPlayers);
        if (scoreName2 != null)
            scoreName2.setMaxWidth(maxwidth / numPlayers);
        if (scoreName3 != null)
            scoreName3.setMaxWidth(maxwidth / numPlayers);
        if (scoreName4 != null)
            scoreName4.setMaxWidth(maxwidth / numPlayers);
    }
    
    // -----------------------------------------------------------------------
    //                              animateScoreCapsule
    // -----------------------------------------------------------------------
    public void animateScoreCapsule(int playerZeroBased, final MyDoneListener listener) {
        // Each TypedArray is recycled right after its single color is taken, with 0 as the
        // fallback when the theme does not define the attribute.
        int[] attrs = new int[] { R.attr.scoreLabelPointsBackgroundColor };
        TypedArray ta = gm.activity.getTheme().obtainStyledAttributes(attrs);
        int scorePointColor = ta.getColor(0, 0);
        ta.recycle();
        attrs = new int[] { R.attr.buttonGlowColor };
        ta = gm.activity.getTheme().obtainStyledAttributes(attrs);
        int brightColor = ta.getColor(0, 0);
        ta.recycle();
        
        ImageView turnIndicator = null;
        ConstraintLayout scoreCapsule = null;
        TextView scoreValue = null;
        // Capsule, indicator and score label are picked by the same 0 to 3 slot mapping as the
        // other methods.
        if (playerZeroBased == 0) {
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule1);
            turnIndicator = (ImageView)findViewById(R.id.turnIndicator1);
            scoreValue = (TextView)findViewById(R.id.scoreValue1);
        } else if (playerZeroBased == 1) {
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule2);
            turnIndicator = (ImageView)findViewById(R.id.turnIndicator2);
            scoreValue = (TextView)findViewById(R.id.scoreValue2);
        } else if (playerZeroBased == 2) {
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule3);
            turnIndicator = (ImageView)findViewById(R.id.turnIndicator3);
            scoreValue = (TextView)findViewById(R.id.scoreValue3);
        } else if (playerZeroBased == 3) {
            scoreCapsule = (ConstraintLayout)findViewById(R.id.scoreCapsule4);
            turnIndicator = (ImageView)findViewById(R.id.turnIndicator4);
            scoreValue = (TextView)findViewById(R.id.scoreValue4);
        }

        // A final copy is needed because the anonymous listener below captures it.
        final ImageView finalIndicator = turnIndicator;
        // scale it up and back to original
        ObjectAnimator anim = ObjectAnimator.ofFloat(scoreCapsule,"scaleX", 1.0f, 1.20f, 1.0f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(scoreCapsule,"scaleY", 1.0f, 1.20f, 1.0f);
        anim.setDuration(400);
        anim.setEvaluator(new FloatEvaluator());
        anim2.setDuration(400);
        anim2.setEvaluator(new FloatEvaluator());
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(anim, anim2);

        // get the flashing on the score area
        AnimationDrawable frameAnimation = (AnimationDrawable)scoreValue.getBackground();
        // The score label's background must be an AnimationDrawable; stopping before starting
        // restarts the flash from its first frame even if it was still running.
        frameAnimation.stop();
        frameAnimation.start();
        
        // hide the turn indicator while the capsule animates
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The indicator is made transparent instead of changing its visibility, so the
                // turn that getTurn reads from visibility stays the same during the pulse.
                finalIndicator.setAlpha(0.0f); // hide it first
                gm.playSound("scoreSound");
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                finalIndicator.setAlpha(1.0f); // show it after the animation completes
                if (listener != null)
                    listener.done();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                // Alpha is restored on cancel as well as on end, so an interrupted pulse does not
                // leave the indicator transparent; the listener argument may be null.
                finalIndicator.setAlpha(1.0f); // show it after the animation cancels
                if (listener != null)
                    listener.done();
            }
            @Override
            public void onAnimationRepeat(Animator animation) {    
            }
        });
        // Starts the pulse; the scale animation and the flash begun above run at the same time.
        animSetXY.start();
    }
    
}
