/*
 * Runs a scripted, non-interactive tutorial on a small Upwords board. onCreateView inflates the
 * layout, wires the buttons, loads a script of "::"-separated commands from a raw resource and
 * schedules the first step. next() runs commands from helpIndex until it reaches a "break" line or
 * starts a tile animation. That animation's callback clears the shared tilesAnimating flag and
 * calls next() again, so helpIndex and the flag together track progress through the script.
 * onStart fades the dialog in through show(), while hide() slides it out and animFinish then
 * removes the fragment.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class LiveHelpFragment extends MyFragment {

    private Button             nextButton;
    private Button             nextButton2;
    private Button             closeButton;

    private Game               game;
    private TileBoard          tileBoard;
    private GameBoard          gameBoard;
    private TileTray           tileTray;
    private TextView           helpTextView;

    /**
     * Holds the running hide animation; animFinish sets it back to null once the fragment is
     * removed.
     */
    private AnimatorSet        hideSet             = null;
    /**
     * Duration in milliseconds of both the show and the hide animation.
     */
    public int                 speed               = 300;
    /**
     * Distance in pixels that the dialog slides when shown or hidden. It starts at 100 and is
     * replaced by the dialog's measured height on each layout pass, so show and hide move the
     * dialog by its full height.
     */
    public int                 size                = 100;

    /**
     * Index into helpScript of the next command to run. After next() returns, it points just past
     * the "break" line or the animating command where it stopped.
     */
    private Integer            helpIndex           = 0;
    /**
     * True while a tray draw or tile placement animation is running; next() does nothing while it
     * is set, and the animation callback clears it before resuming the script.
     */
    private boolean            tilesAnimating      = false;

    /**
     * Each entry is one script line split on "::": element 0 is the command name and later
     * elements are its arguments.
     */
    private ArrayList<String[]> helpScript          = new ArrayList<String[]>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View           view     = inflater.inflate(R.layout.livehelp, null);
        final RelativeLayout dialog   = (RelativeLayout) view.findViewById(R.id.dialog);

        ViewTreeObserver vto = view.getViewTreeObserver();

        // The listener is never removed, so size and the side padding are recomputed on every
        // layout pass, including after rotation.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                size = dialog.getHeight();
                if (gm.isTablet() && !gm.isPortrait()) {             // we're in landscape mode on a tablet - center the dialog
                    // Example: a landscape tablet view 1280 wide and 800 high gives (1280 - 800) /
                    // 2 = 240 px on each side, which leaves a centred area 800 wide.
                    int padding = (view.getWidth() - view.getHeight()) / 2;
                    dialog.setPadding(padding, dialog.getPaddingTop(), padding, dialog.getPaddingBottom());
                } else {
                    dialog.setPadding(0, dialog.getPaddingTop(), 0, dialog.getPaddingBottom());
                }
            }
        });

        // Applies the saved "theme" preference (default 0) before the board views are looked up.
        gm.setTheme(gm.upwordsPrefs.getInt("theme", 0));

        super.onCreate(savedInstanceState);
        initData();

        tileBoard      = (TileBoard)    view.findViewById(R.id.tileBoard);
        tileTray       = (TileTray)     view.findViewById(R.id.tileTray);
        gameBoard      = (GameBoard)    view.findViewById(R.id.gameBoard);
        helpTextView   = (TextView)     view.findViewById(R.id.helpText);
        nextButton     = (Button)       view.findViewById(R.id.nextButton);
        nextButton2    = (Button)       view.findViewById(R.id.nextButton2);
        closeButton    = (Button)       view.findViewById(R.id.closeButton);

        // Board and tray share one gameBoard view, which next() also uses as the common parent
        // while tiles move between them.
        tileBoard.gameBoard = gameBoard;
        tileTray.gameBoard  = gameBoard;
        // Both are disabled so that only the script changes the board.
        tileBoard.setEnabled(false);
        tileTray.setEnabled(false);

        // Both next buttons advance the same script.
        nextButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                next();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                next();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hide();
            }
        });

        // The script must be loaded before the delayed first next() runs, because next() indexes
        // helpScript directly.
        loadHelpScript();
        // The first step runs 200 ms after the view is returned rather than immediately.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                next();
            }
        }, 200);

        return view;
    }

    /**
     * Uses the Spanish script when the language manager reports Spanish and the default script
     * otherwise. Every kept line is split on "::", so "setHelpText::Hello" becomes ["setHelpText",
     * "Hello"]. A read failure is rethrown as an unchecked RuntimeException.
     */
    private void loadHelpScript() {

        InputStream       inputStream       = getResources().openRawResource(R.raw.help_script);

        if (LanguageManager.getSingleton().isSpanish())      // we're in Espanol - use Spanish script
            inputStream = getResources().openRawResource(R.raw.help_script_es);

        BufferedReader    reader            = new BufferedReader(new InputStreamReader(inputStream));
        String            line              = null;

        try {

            line = reader.readLine();
            while (line != null) {
                // A line containing "#" anywhere is dropped, so the text of a script line cannot
                // include that character.
                if (!line.contains("#")) {
                    if (!line.equals("")) {                     // skip blank lines
                        String fields[] = line.split("::");     // split by the field separator "::"
                        helpScript.add(fields);
                    }
                }
                line = reader.readLine();
            }

        } catch(IOException ex){
            throw new RuntimeException(ex);
        }

    }

    private void initData() {

    }

    /**
     * Command names are matched case-insensitively, and an unrecognised name is skipped. Commands
     * run one after another until "break", "end" or a command that starts an animation. The script
     * must finish with "break" or "end", because the loop reads helpScript.get without checking
     * the list size.
     */
    private void next() {
        String command[];

        // Ignores button taps while tiles are still moving, so a step cannot start twice.
        if (tilesAnimating) return;

        command = (String[]) helpScript.get(helpIndex);

        while (!command[0].equalsIgnoreCase("break") && !tilesAnimating) {

            if (command[0].equalsIgnoreCase("setHelpText")) {
                // A setHelpText with no argument clears the text. Each two-character sequence \n
                // in the script becomes a real line break.
                if (command.length == 2) {              // there's text to display to the user
                    command[1] = command[1].replace("\\n", "\n");           // allow for new lines in the script files.
                    helpTextView.setText(command[1]);
                } else {
                    helpTextView.setText("");
                }
            }

            if (command[0].equalsIgnoreCase("clearAll")) {
                tileBoard.erase();
                tileTray.erase();
                tileBoard.setValidAnchorSpots();
            }

            // The argument gives the number of players. Player 1's tray is then emptied, so the
            // tiles that player holds come only from the scripted bucket and draws.
            if (command[0].equalsIgnoreCase("createGameWithPlayers")) {
                game = new Game(gm.activity);
                game.initGameWithNumPlayers(Integer.parseInt(command[1]), LanguageManager.getSingleton().currentLanguage());
                game.players.get(0).importTileString("");           // clear p1's tile tray
            }

            if (command[0].equalsIgnoreCase("loadBucket")) {
                game.tileBucket.importTileString(command[1]);
            }

            if (command[0].equalsIgnoreCase("drawPlayerTiles")) {
                game.drawTilesForAllPlayers();
            }

            if (command[0].equalsIgnoreCase("drawTileTray")) {
                // Setting the flag ends the while loop with helpIndex still on this command. The
                // increment after the loop then moves past it, so when done() clears the flag and
                // calls next(), the script resumes at the following command.
                tilesAnimating = true;
                tileTray.drawTilesFromPlayer(game.getCurrentPlayer(), new MyDrawTilesListener() {
                    public void done() {
                        tilesAnimating = false;
                        next();
                    }
                });
            }

            // The argument holds space-separated placements. Each placement claims the first tray
            // tile with a matching letter (case-insensitive) that no earlier placement has taken.
            // For example, two "E" placements with tray [E, X, E] map to tray indices 0 and 2.
            if (command[0].equalsIgnoreCase("placeTrayTiles")) {
                // each placement: row digit at 0, column digit at 1, letter at 4

                tilesAnimating = true;

                ArrayList<Tile> allTrayTiles = tileTray.getAllTrayTiles();
                HashMap<Integer, String> trayTilesToPlace = new HashMap<Integer, String>(); // key is the INDEX of the tile in the tile tray. value is the placement command.
                String bits[] = command[1].split(" ");

                for (String tilePlacementCommand : bits) {
                    String letterWeAreSearchingFor = String.valueOf(tilePlacementCommand.charAt(4));
                    for (int t=0; t<allTrayTiles.size(); t++) {
                        if (allTrayTiles.get(t).letter.equalsIgnoreCase(letterWeAreSearchingFor)) {
                            if (!trayTilesToPlace.keySet().contains(t)) {
                                trayTilesToPlace.put(t, tilePlacementCommand);
                                break;                                              // break the for loop
                            }
                        }
                    }
                }

                // A one-element array, so the anonymous listener can decrement it; it starts at
                // the number of placements.
                final int tilesLeft[] = { bits.length };
                // Start delays are staggered by 100 ms per tile, so three tiles begin moving at 0,
                // 100 and 200 ms.
                long tileAnimDelay = 0;

                for (Integer trayIndex : trayTilesToPlace.keySet()) {
                    String tilePlacementCommand = trayTilesToPlace.get(trayIndex);
                    final Tile tile             = allTrayTiles.get(trayIndex);
                    int        row              = Integer.parseInt(String.valueOf(tilePlacementCommand.charAt(0)));
                    int        col              = Integer.parseInt(String.valueOf(tilePlacementCommand.charAt(1)));
                    String.valueOf(tilePlacementCommand.charAt(4));

                    final float trayTileLeft    = gm.getRelativeLeft(tile.getBaseTile(), gameBoard);
                    final float trayTileTop     = gm.getRelativeTop (tile.getBaseTile(), gameBoard);

                    // The tile is moved from the tray into gameBoard at the same on-screen
                    // position, measured relative to gameBoard, so it can animate across both
                    // views.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tile.mTileSize, tile.mTileSize);
                    params.leftMargin = (int) trayTileLeft;
                    params.topMargin  = (int) trayTileTop;
                    tile.removeParent();
                    gameBoard.addView(tile, params);

                    final float boardTileLeft  = gm.getRelativeLeft(tileBoard.getBaseAt(row, col), gameBoard);
                    final float boardTileTop   = gm.getRelativeTop (tileBoard.getBaseAt(row, col), gameBoard);

                    // Final copies that the end listener can capture.
                    final int   row2 = row;
                    final int   col2 = col;

                    AnimatorSet set = new AnimatorSet();

                    ValueAnimator a1 = ObjectAnimator.ofFloat(tile, "x", trayTileLeft, boardTileLeft);
                    a1.setDuration(500);
                    a1.setStartDelay(tileAnimDelay);
                    a1.setEvaluator(new FloatEvaluator());

                    ValueAnimator a2 = ObjectAnimator.ofFloat(tile, "y", trayTileTop, boardTileTop);
                    a2.setDuration(500);
                    a2.setStartDelay(tileAnimDelay);
                    a2.setEvaluator(new FloatEvaluator());

                    set.playTogether(a1, a2);
                    set.start();

                    set.addListener(new Animator.AnimatorListener() {
                        public void onAnimationStart(Animator animator) { }
                        public void onAnimationCancel(Animator animator) { }
                        public void onAnimationRepeat(Animator animator) { }
                        // When a tile lands, it is reparented into its board cell.
                        public void onAnimationEnd(Animator animator) {
                            tile.removeParent();
                            tileBoard.addTile(tile, row2, col2);

                            tilesLeft[0] = tilesLeft[0] - 1;
                            // Only the last tile to land finishes the step. It copies the tray
                            // into the current player's tiles, refills every player, recomputes
                            // anchor spots, clears tray membership and then resumes the script.
                            if (tilesLeft[0] == 0) {
                                gm.print("Ended tile anim!");
                                tilesAnimating = false;

                                game.getCurrentPlayer().setTilesFromTray(tileTray);
                                game.drawTilesForAllPlayers();

                                tileBoard.setValidAnchorSpots();
                                tileBoard.removeAllTrayMemberStatus();

                                next();
                            }
                        }
                    });

                    tileAnimDelay += 100;

                }

            }

            if (command[0].equalsIgnoreCase("importBoardTiles")) {
                // Replaces the board contents with the tiles described by the argument string.
                tileBoard.importTileBoardString(command[1]);
                tileBoard.removeAllTrayMemberStatus();
                tileBoard.setValidAnchorSpots();
            }

            if (command[0].equalsIgnoreCase("end")) {
                // Returns without advancing helpIndex, because the dialog is closing.
                hide();
                return;
            }

            if (command[0].equalsIgnoreCase("discoBall")) {
                tileBoard.discoBall();
            }

            // helpIndex advances here only when no animation started; otherwise the animation
            // callback resumes the script.
            if (!tilesAnimating) {
                helpIndex++;
                command = (String[]) helpScript.get(helpIndex);
            }
        }

        // Steps past the "break" line, or past the command that started an animation.
        helpIndex++;

    }

    /**
     * Slides the dialog up from size pixels below its resting place while fading it in, both over
     * speed milliseconds. It does nothing if the view is gone.
     */
    public void show() {
        View view  = getView();
        if (view != null) {

            RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);

            AnimatorSet set = new AnimatorSet();
            ValueAnimator a1 = ObjectAnimator.ofFloat(dialog, "translationY", size, 0f);
            a1.setDuration(speed);
            a1.setEvaluator(new FloatEvaluator());

            ValueAnimator a2 = ObjectAnimator.ofFloat(dialog, "alpha", 0f, 1f);
            a2.setDuration(speed);
            a2.setEvaluator(new FloatEvaluator());

            set.playTogether(a1, a2);
            set.start();

            set.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animator) { }
                public void onAnimationCancel(Animator animator) { }
                public void onAnimationRepeat(Animator animator) { }
                public void onAnimationEnd(Animator animator) {
                }
            });

        }
    }

    /**
     * Without a view, the fragment is popped through the activity. Otherwise the dialog slides
     * down by size and fades out, and animFinish runs at the end. In either case, a user without
     * the full upgrade gets the "global" pay wall 500 ms later.
     */
    public void hide() {
        final LiveHelpFragment me = this;

        View view = getView();

        if (view == null) {
            gm.activity.popDialogFragment(this);
        }

        if (view != null) {

            RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);

            hideSet = new AnimatorSet();
            // Both animators start from the current translation and alpha, so a hide that
            // interrupts show() continues from wherever the dialog is.
            ValueAnimator a1 = ObjectAnimator.ofFloat(dialog, "translationY", dialog.getTranslationY(), size);
            a1.setDuration(speed);
            a1.setEvaluator(new FloatEvaluator());

            ValueAnimator a2 = ObjectAnimator.ofFloat(dialog, "alpha", dialog.getAlpha(), 0f);
            a2.setDuration(speed);
            a2.setEvaluator(new FloatEvaluator());

            hideSet.playTogether(a1, a2);

            dialog.setOnTouchListener(null);

            hideSet.start();

            hideSet.addListener(new Animator.AnimatorListener() {
                public void onAnimationStart(Animator animator) { }
                public void onAnimationCancel(Animator animator) { }
                public void onAnimationRepeat(Animator animator) { }
                public void onAnimationEnd(Animator animator) {
                    me.animFinish();
                }
            });
        }

        if (!gm.rc.hasFullUpgrade()) {          // no full upgrade - show the pay wall
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    gm.displayPayWallFragment(null, "global");
                }
            }, 500);
        }

    }

    /**
     * Returns early if the fragment is already detached. commitAllowingStateLoss lets the removal
     * go through even after the activity has saved its state.
     */
    public void animFinish() {

        Activity activity = getActivity();
        if (activity == null) return;

        FragmentManager fm = activity.getFragmentManager();
        if (fm != null) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        }
        hideSet = null;

    }

    public void onStart() {
        super.onStart();

        View view = this.getView();
        RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
        // The dialog starts fully transparent so that show() can fade it in without first showing
        // it at full opacity.
        dialog.setAlpha(0);

        show();
    }

}
