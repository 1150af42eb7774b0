/*
 * Shows a step-by-step replay of a game in a full-screen dialog, driven by a seek bar and
 * prev/next buttons. The caller must assign game before the dialog is created, because onCreate
 * reads its players and replay script at once. onCreate expands the replay script into
 * processedReplayScript, and seekBarAction then redraws board, trays, scores, tiles left and
 * action text for whichever entry the seek bar selects. onStart sizes the board and trays for the
 * current screen and attaches, once, a layout listener that redoes the sizing whenever the screen
 * dimensions change.
 */
package com.torlenex.upwords;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class RewindDialog extends Dialog {
  /**
   * Must be non-null before onCreate runs; processRewindScript rewrites its replayScript entries
   * in place.
   */
  public Game game = null;
  private TileBoard tileBoard;
  private TileTray yourTray;
  private TileTray theirTray;
  private ScoreArea scoreArea;
  private TextView name1;
  private TextView score1;
  private TextView name2;
  private TextView score2;
  private TextView tilesLeft;
  private TextView playActionText;
  private SeekBar seekBar;
  /**
   * Sentinel that no seek bar index matches, so the first seekBarAction call always draws.
   */
  private int lastProgress = -10;
  /**
   * Each recorded step after the first becomes two entries here, so n recorded steps give 2n-1
   * seek positions.
   */
  private ArrayList<HashMap<String, String>> processedReplayScript = new ArrayList<>();
  private Bundle savedInstanceState;
  /**
   * Screen size the layout was last computed for; the initial zeros force the first sizing pass.
   */
  private int lastSizedForW = 0;
  private int lastSizedForH = 0;
  /**
   * Stops a repeated onStart, which runs each time the dialog is shown, from adding a second
   * layout listener.
   */
  private boolean sizingListenerAttached = false;
  private GlobalMonkey gm = GlobalMonkey.getSingleton();

  public RewindDialog(final Context context) {
    super(context);
  }

  public RewindDialog(final Context context, final int themeResId) {
    super(context, themeResId);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.savedInstanceState = savedInstanceState;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.rewind_dialog);
    Button closeButton = findViewById(R.id.closeButton);
    closeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        RewindDialog.this.dismiss();
      }
    });
    Button prevButton = findViewById(R.id.prevButton);
    prevButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // SeekBar clamps progress to its range, so pressing at either end does nothing; the change
        // reaches seekBarAction through onProgressChanged.
        seekBar.setProgress(seekBar.getProgress() - 1);
      }
    });

    Button nextButton = findViewById(R.id.nextButton);
    nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        seekBar.setProgress(seekBar.getProgress() + 1);
      }
    });

    tileBoard = findViewById(R.id.tileBoard);
    yourTray = findViewById(R.id.tileTray);
    theirTray = findViewById(R.id.tileTrayOpponent);
    scoreArea = findViewById(R.id.ScoreArea);
    tilesLeft = findViewById(R.id.tilesLeft);
    name1 = findViewById(R.id.scoreName1);
    score1 = findViewById(R.id.scoreValue1);
    name2 = findViewById(R.id.scoreName2);
    score2 = findViewById(R.id.scoreValue2);
    seekBar = findViewById(R.id.seekBar);
    playActionText = findViewById(R.id.playActionText);

    // Throws NullPointerException if game was never assigned, and needs at least two players.
    scoreArea.setName(0, game.players.get(0).name);
    scoreArea.setName(1, game.players.get(1).name);

    processRewindScript();

    playActionText.setText("");

    seekBar.setMin(0);
    // With 3 recorded steps there are 5 entries, so the range is 0 to 4.
    seekBar.setMax(processedReplayScript.size() - 1);
    seekBar.setProgress(processedReplayScript.size() - 1);
    // The listener is attached only afterwards, so the initial draw is triggered explicitly; with
    // two or more recorded steps the last entry is a showPoints False copy, so the opening view
    // has no score badge.
    seekBarAction(processedReplayScript.size() - 1);

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // fromUser is ignored, so programmatic changes from the prev and next buttons redraw too.
        seekBarAction(progress);
      }

      @Override
      public void onStartTrackingTouch(final SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(final SeekBar seekBar) {
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    Window window = getWindow();
    // Without a window nothing is sized and the rotation listener is not attached either.
    if (window == null) {
      return;
    }
    // fill the screen; sizing is recomputed when the screen dimensions change
    getContext().getResources().getDisplayMetrics();
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    window.setGravity(Gravity.CENTER);
    applySizingForOrientation();
    // re-apply on rotation by watching the scrim for layout changes
    attachRotationListener();
  }

  // portrait: board at 95% of the usable width, trays sized by ratio.
  // landscape: board at 98% of the usable width, trays given a fixed height
  // derived from the available vertical space.
  private void applySizingForOrientation() {
    DisplayMetrics m = getContext().getResources().getDisplayMetrics();
    // Called from onStart and on every scrim layout change, so comparing with the stored size
    // keeps repeat passes, including those caused by the setLayoutParams calls below, from redoing
    // the work.
    if (m.widthPixels == lastSizedForW && m.heightPixels == lastSizedForH)
      return;
    // Recorded before the missing-board return below, so that screen size is not retried later.
    lastSizedForW = m.widthPixels;
    lastSizedForH = m.heightPixels;
    boolean portraitLayout = gm.isPortrait();
    int padLeft = gm.tabletPadding;
    // the padding is applied on the left of the scrim only
    View rewindScrim = findViewById(R.id.rewindScrim);
    if (rewindScrim != null) {
      rewindScrim.setPadding(padLeft, 0, 0, 0);
      // Tapping the scrim dismisses the dialog; the listener is set again on each sizing pass.
      rewindScrim.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          RewindDialog.this.dismiss();
        }
      });
    }
    View rewindBoard = findViewById(R.id.rewindBoard);
    if (rewindBoard == null)
      return;
    int usableW = m.widthPixels - padLeft;
    int usableH = m.heightPixels;
    // height reserved for the rest of the dialog (270dp)
    int chromeH = (int) (270 * m.density);
    int layoutW;
    int layoutH;
    if (portraitLayout) {
      // For example, 1080 px wide with no padding gives 1026 px, and 2000 px tall gives 1800 px.
      layoutW = (int) (usableW * 0.950f);
      layoutH = (int) (usableH * 0.90f);
      // portrait: 7-wide tile bays (height derived from their width via ratio)
      setTraySizing(R.id.tileTray, true, 0);
      setTraySizing(R.id.tileTrayOpponent, true, 0);
    } else {
      // total vertical height the board + trays must share in landscape
      int budget = (int) (usableH * 0.90f);
      layoutH = budget;
      // tray height scales with the budget, with a 24dp minimum
      int side = Math.max((int) (24 * m.density), (budget - chromeH) / 11);
      setTraySizing(R.id.tileTray, false, side);
      setTraySizing(R.id.tileTrayOpponent, false, side);
      layoutW = (int) (usableW * 0.98f);
    }
    ViewGroup.LayoutParams lp = rewindBoard.getLayoutParams();
    lp.width = layoutW;
    lp.height = layoutH;
    rewindBoard.setLayoutParams(lp);
  }

  // set a tray bay's orientation mode: portrait = 7 wide via ratio, landscape = fixed height.
  private void setTraySizing(final int trayId, final boolean portraitMode, final int landscapeSide) {
    View tray = findViewById(trayId);
    if (tray == null)
      return;
    ViewGroup.LayoutParams lp = tray.getLayoutParams();
    // Dimension ratios and match-constraint height apply only under ConstraintLayout, so a tray
    // with any other parent is left untouched.
    if (!(lp instanceof ConstraintLayout.LayoutParams))
      return;
    ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
    if (portraitMode) {
      // H makes the height follow the width at 7 to 1.28, so a 700 px wide tray gets 128 px.
      clp.dimensionRatio = "H,7:1.28";
      clp.height = 0; // ratio owns height
    } else {
      // Clearing the ratio lets the explicit height stand instead of being derived from the width.
      clp.dimensionRatio = null;
      clp.height = landscapeSide; // explicit height
    }
    tray.setLayoutParams(clp);
  }

  private void attachRotationListener() {
    if (sizingListenerAttached)
      return;
    View scrim = findViewById(R.id.rewindScrim);
    if (scrim == null)
      return;
    sizingListenerAttached = true;
    // fires on every layout change; only re-sizes when the screen dimensions
    // actually changed (see the guard in applySizingForOrientation).
    scrim.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(final View v, final int left, final int top, final int right,
          final int bottom, final int oldLeft, final int oldTop, final int oldRight,
          final int oldBottom) {
        applySizingForOrientation();
      }
    });
  }

  private void processRewindScript() {
    // With no recorded steps the list stays empty, and seekBarAction then blanks the views and
    // hides the seek bar.
    if (game.replayScript.size() == 0)
      return;
    processedReplayScript.add(game.replayScript.get(0));
    for (int i = 1; i < game.replayScript.size(); i++) {
      // Entry i-1 was already rewritten by the previous iteration, so a tray read from it includes
      // any dashes written there.
      HashMap<String, String> lastHash = game.replayScript.get(i - 1);
      HashMap<String, String> currHash = game.replayScript.get(i);
      // Copied before currHash changes, so this second entry keeps the recorded trays and turn and
      // is marked to show no points.
      HashMap<String, String> extraHash = new HashMap<>(currHash);
      // Only False, in any case, marks the opponent's turn; a step without yourTurn throws
      // NullPointerException.
      boolean theirTurn = (game.replayScript.get(i).get("yourTurn").equalsIgnoreCase("False"));
      // Also loads this step's board into the visible tileBoard as a side effect.
      List<String> playedTiles = getPlayedBoardTiles(game.replayScript.get(i).get("board"));

      // get the tile tray to deplete
      String oldTrayString = lastHash.get("yourTray");

      if (theirTurn)
        oldTrayString = lastHash.get("theirTray");
      List<String> oldTray = Arrays.asList(oldTrayString.split("\\s+"));
      List<String> newTray = new ArrayList<>();
      for (String tile : oldTray) {
        // Each played letter consumes one matching slot: tray A A B with A played gives - A B, and
        // A B C D E F G with C and E played gives A B - D - F G.
        if (playedTiles.contains(tile)) {
          newTray.add("-");
          playedTiles.remove(tile);
        } else {
          newTray.add(tile);
        }
      }
      if (!theirTurn) {
        // Only the mover's tray is replaced, and the turn flag is rewritten in a fixed case.
        currHash.put("yourTurn", "True");
        currHash.put("yourTray", String.join(" ", newTray));
      } else {
        currHash.put("yourTurn", "False");
        currHash.put("theirTray", String.join(" ", newTray));
      }
      // The entry with the depleted tray and score badge comes first, then the unchanged copy, so
      // stepping forward goes from the play with its points to the same board without them.
      currHash.put("showPoints", "True");
      extraHash.put("showPoints", "False");
      processedReplayScript.add(currHash);
      processedReplayScript.add(extraHash);
    }
  }

  private List<String> getPlayedBoardTiles(String strTileBoard) {
    List<String> playedTiles = new ArrayList<>();
    // Overwrites the displayed board, which stays that way until seekBarAction imports the board
    // of the chosen entry.
    tileBoard.importTileBoardString(strTileBoard);
    // make a list of just tiles that were just played.
    for (Tile t : tileBoard.getAllTopTiles()) {
      // Letters come from top tiles only, and duplicates are kept, one per tile placed.
      if (t.justPlayed)
        playedTiles.add(t.letter);
    }
    return playedTiles;
  }

  @SuppressLint("SetTextI18n")
  private void seekBarAction(int progress) {
    // Checked before the lastProgress guard, so an empty script always clears the board and trays,
    // recomputes anchor spots for the empty board and hides the seek bar.
    if (processedReplayScript.size() == 0) {
      tileBoard.erase();
      yourTray.erase();
      theirTray.erase();
      tileBoard.setValidAnchorSpots();
      seekBar.setVisibility(View.GONE);
      return;
    }
    seekBar.setVisibility(View.VISIBLE);
    if (progress == lastProgress)
      return;
    lastProgress = progress;
    // Integer.parseInt throws NumberFormatException if the value is missing or not a number.
    int lastPts = Integer.parseInt(processedReplayScript.get(progress).get("lastPointsRecieved"));
    if (lastPts == 0)
      tileBoard.scoreBadge.hide();
    score1.setText(processedReplayScript.get(progress).get("yourScore"));
    score2.setText(processedReplayScript.get(progress).get("theirScore"));
    // Only True, in any case, highlights the first name slot; any other value highlights the
    // second.
    boolean yourTurn = processedReplayScript.get(progress).get("yourTurn").equalsIgnoreCase("True");
    if (yourTurn)
      scoreArea.setTurn(0);
    else
      scoreArea.setTurn(1);

    if (processedReplayScript.get(progress).get("lastAction").equalsIgnoreCase("swap")) {
      playActionText.setText("Swapped a Tile");
      tileBoard.scoreBadge.hide();
    } else if (processedReplayScript.get(progress).get("lastAction").equalsIgnoreCase("pass")) {
      playActionText.setText(LanguageManager.getSingleton().getLocalizedString(R.string.passed_turn_simple));
      tileBoard.scoreBadge.hide();
    } else
      playActionText.setText("");

    tileBoard.score = lastPts;
    tileBoard.importTileBoardString(processedReplayScript.get(progress).get("board"));
    tileBoard.setValidAnchorSpots();
    yourTray.importTileTrayString(processedReplayScript.get(progress).get("yourTray"));
    theirTray.importTileTrayString(processedReplayScript.get(progress).get("theirTray"));
    // Tiles left is the count of whitespace-separated tokens in the bucket string.
    String[] tilesArray = processedReplayScript.get(progress).get("bucket").split("\\s+");
    tilesLeft
        .setText(String.format(LanguageManager.getSingleton().getLocalizedString(R.string.tiles_left_format), tilesArray.length));
    HashMap<String, String> step = processedReplayScript.get(progress);
    String action = step.get("lastAction");
    // The badge shows only when the step scored, is not a showPoints False copy and was neither a
    // swap nor a pass; entries without a showPoints key, such as the first, count as showing
    // points.
    if (lastPts != 0 && !"False".equalsIgnoreCase(step.get("showPoints")) && !action.equalsIgnoreCase("swap")
        && !action.equalsIgnoreCase("pass"))
      tileBoard.scoreBadge.show(tileBoard, tileBoard.getLastPointsTile(), lastPts);
    else
      tileBoard.scoreBadge.hide();
  }

}
