/*
 * Runs a scripted, animated tutorial inside a bottom sheet: initView builds the board, tray and
 * buttons, loadHelpScript reads a raw text resource into command lines, and next() carries out
 * those commands in order until it reaches a break, an end or a command that starts a tile
 * animation. The Next buttons and each animation's completion callback all call next(), so
 * helpIndex and tilesAnimating are the shared state that lets the script pause and resume where it
 * stopped. setDialog must supply the dialog before the close button or an end command is used.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Both the close button and the end command call dialog.dismiss(), so the host has to call
 * setDialog before either can happen.
 */
public class LiveHelp extends FrameLayout implements GlobalMonkey.DismissableBottomSheetContent {
    private GlobalMonkey gm = GlobalMonkey.getSingleton();
    private TileBoard tileBoard;
    private TileTray tileTray;
    private GameBoard gameBoard;
    private TextView helpTextView;
    private Button nextButton;
    private Button nextButton2;
    private Button closeButton;
    private TextView navTitle;

    public BottomSheetDialog dialog;
    /**
     * Index into helpScript of the next line to run; next() leaves it one past the last line it
     * used, whether that line was a break or a command that started an animation.
     */
    private Integer helpIndex = 0;
    public HashMap<String, String> infoMap;
    private Game game;

    /**
     * Set while a tray draw or a tile placement animation runs; next() returns at once while it is
     * true, so Next clicks are dropped until the animation's own callback clears it and calls
     * next() again.
     */
    private boolean tilesAnimating = false;

    /**
     * One entry per script line, split on "::": element 0 is the command name and element 1, when
     * present, is its argument.
     */
    private ArrayList<String[]> helpScript = new ArrayList<>();

    public LiveHelp(@NonNull Context context) {
        super(context);
    }

    @Override
    public void initView(HashMap<String, String> infoMap) {
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.livehelp, this, true);
        // The theme index comes from the "theme" preference, or 0 when it is unset.
        gm.setTheme(gm.upwordsPrefs.getInt("theme", 0));

        this.tileBoard = findViewById(R.id.tileBoard);
        this.tileTray = findViewById(R.id.tileTray);
        this.gameBoard = findViewById(R.id.gameBoard);
        this.helpTextView = findViewById(R.id.helpText);
        this.navTitle = findViewById(R.id.navTitle);
        this.nextButton = findViewById(R.id.nextButton);
        this.nextButton2 = findViewById(R.id.nextButton2);
        this.closeButton = findViewById(R.id.closeButton);
        gm.forceTextSize(navTitle, 26);
        gm.forceTextSize(helpTextView, 18);
        gm.forceButtonSize(nextButton, 20);
        gm.forceButtonSize(nextButton2, 20);
        gm.forceButtonSize(closeButton, 20);


        tileBoard.gameBoard = gameBoard;
        tileTray.gameBoard = gameBoard;
        // Disabled so the user cannot move tiles; only the script changes the board and the tray
        // here.
        tileBoard.setEnabled(false);
        tileTray.setEnabled(false);

        // set listeners
        nextButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        // set listeners
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // loadHelpScript has to run before next(), because next() indexes into helpScript; this
        // first call plays the script up to its first break.
        this.initData();
        loadHelpScript();
        next();
    }

    private void loadHelpScript() {
        // InputStreamReader is built without a charset, so the file is decoded with the platform
        // default charset.
        InputStream help = getResources().openRawResource(R.raw.help_script);
        BufferedReader reader = new BufferedReader(new InputStreamReader(help));

        try {
            String str = reader.readLine();
            while (str != null) {
                // A line with '#' anywhere is skipped, not only a line that starts with it, so
                // help text cannot contain '#'; empty lines are skipped too.
                if (! (str.contains("#") || str.equals(""))) {
                    // String.split drops trailing empty strings, so "setHelpText::" gives a single
                    // element, and next() then clears the help text.
                    String[] maps = str.split("::");
                    this.helpScript.add(maps);
                }
                str = reader.readLine();
            }

        } catch (IOException e) {
            // Wraps the I/O failure in an unchecked exception, so it propagates out of initView.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs script lines from helpIndex on. For example, with the lines setHelpText, drawTileTray,
     * setHelpText, break: the first call shows the first text, starts the tray draw and leaves
     * helpIndex at 2. The draw callback then calls next(), which shows the second text, stops at
     * break and leaves helpIndex at 4 for the next click.
     */
    private void next() {
        // if animating, ignore clicks completely.
        if(tilesAnimating) return;

        String[] instr = helpScript.get(helpIndex);
        // instr[0] is compared case-insensitively with each command name below; a name that
        // matches none of them does nothing, and the line is passed over.
        while( !instr[0].equalsIgnoreCase("break") && !tilesAnimating) {
            if (instr[0].equalsIgnoreCase("setHelpText")) {
                if(instr.length == 2) {
                    // Turns the two characters backslash and n in the script into a real line
                    // break; instr[1] is rewritten in place, so a second run has nothing left to
                    // replace.
                    instr[1] = instr[1].replace("\\n", "\n");
                    helpTextView.setText(instr[1]);
                } else {
                    helpTextView.setText("");
                }
            }
            if (instr[0].equalsIgnoreCase("clearAll")) {
                tileBoard.erase();
                tileTray.erase();
                tileBoard.setValidAnchorSpots();
            }
            if (instr[0].equalsIgnoreCase("createGameWithPlayers")) {
                game = new Game(gm.activity);
                // The argument is parsed as a decimal player count, and a non-number throws
                // NumberFormatException; the language is fixed to "en".
                game.initGameWithNumPlayers(Integer.parseInt(instr[1]), "en");
                game.players.get(0).importTileString("");
            }
            if (instr[0].equalsIgnoreCase("loadBucket")) {
                // The lines loadBucket, drawPlayerTiles, drawTileTray and placeTrayTiles all use
                // game, so an earlier createGameWithPlayers line has to set it.
                game.tileBucket.importTileString(instr[1]);
            }
            if (instr[0].equalsIgnoreCase("drawPlayerTiles")) {
                game.drawTilesForAllPlayers();
            }
            if (instr[0].equalsIgnoreCase("drawTileTray")) {
                // Setting the flag before the call ends the loop after this line; the done
                // callback clears it and resumes the script at the following line.
                tilesAnimating = true;
                tileTray.drawTilesFromPlayer(game.getCurrentPlayer(), new MyDrawTilesListener() {
                    @Override
                    public void done() {
                        tilesAnimating = false;
                        next();
                    }
                });
            }
            if (instr[0].equalsIgnoreCase("placeTrayTiles")) {
                tilesAnimating = true;

                // Each space-separated token is one placement: character 0 is the row digit,
                // character 1 the column digit and character 4 the letter. For a token whose
                // characters 0, 1 and 4 are '3', '7' and 'E', a tray tile E goes to row 3, column
                // 7. Rows and columns are single digits.
                ArrayList<Tile> tiles = tileTray.getAllTrayTiles();
                HashMap<Integer, String> placeMap = new HashMap();
                String[] tilePlaceString = instr[1].split(" ");
                for(String tps : tilePlaceString) {
                    String tps_letter = String.valueOf(tps.charAt(4));
                    for(int i=0; i < tiles.size(); i++) {
                        Tile tt = tiles.get(i);
                        // Each token claims the first tray tile with its letter, ignoring case,
                        // that no earlier token has taken, so two E tokens take two different E
                        // tiles.
                        if(tt.letter.equalsIgnoreCase(tps_letter) && !placeMap.keySet().contains(i)) {
                            placeMap.put(i, tps);
                            break;
                        }
                    }
                }

                // animate these tiles to the board
                long delay = 0;
                // This counts tokens, not matched tiles, and the finishing step below runs only
                // after that many animations have ended; it is an array so the listener can
                // decrement it.
                final int[] tilesLeft = {tilePlaceString.length };
                Set<Integer> keys = placeMap.keySet();
                // Tiles start in the HashMap's key iteration order, which decides which tile is
                // delayed least.
                for(Integer ii : keys) {
                    String mmap = placeMap.get(ii);
                    Tile tt = tiles.get(ii);
                    int row = Integer.parseInt(String.valueOf(mmap.charAt(0)));
                    int column = Integer.parseInt(String.valueOf(mmap.charAt(1)));
                    String letter = String.valueOf(mmap.charAt(4));

                    float curX = gm.getRelativeLeft(tt.getBaseTile(), gameBoard);
                    float curY = gm.getRelativeTop(tt.getBaseTile(), gameBoard);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(tt.mTileSize, tt.mTileSize);
                    lp.leftMargin = (int)curX;
                    lp.topMargin = (int)curY;
                    // The tile is moved into gameBoard at the offset it already has, so its start
                    // and end positions are both measured relative to the same parent.
                    tt.removeParent();
                    gameBoard.addView(tt, lp);

                    float animateToX = gm.getRelativeLeft(tileBoard.getBaseAt(row, column), gameBoard);
                    float animateToY = gm.getRelativeTop(tileBoard.getBaseAt(row, column), gameBoard);

                    // ok, we have the position of the base tile. Let's animate
                    AnimatorSet animSet = new AnimatorSet();
                    // Each tile moves for 500 ms, and the start delay grows by 100 ms per tile:
                    // three tiles start at 0, 100 and 200 ms, and the last one lands at 700 ms.
                    ValueAnimator animX = ObjectAnimator.ofFloat(tt, "x", curX, animateToX);
                    animX.setDuration(500L);
                    animX.setStartDelay(delay);
                    animX.setEvaluator(new FloatEvaluator());
                    ValueAnimator animY = ObjectAnimator.ofFloat(tt, "y", curY, animateToY);
                    animY.setDuration(500L);
                    animY.setStartDelay(delay);
                    animY.setEvaluator(new FloatEvaluator());
                    animSet.playTogether(animX, animY);
                    animSet.start();
                    animSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(@NonNull Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(@NonNull Animator animation) {
                            // On landing, the tile leaves gameBoard and joins tileBoard at its
                            // target cell.
                            tt.removeParent();
                            tileBoard.addTile(tt, row, column);
                            tilesLeft[0]--;
                            // The last tile to land clears the flag before calling next(), because
                            // next() would otherwise return at once. Before that it syncs the
                            // current player's tiles from the tray, draws replacements and
                            // refreshes the board state.
                            if(tilesLeft[0] == 0) {
                                gm.print("Ended tile anim!");
                                tilesAnimating = false;
                                game.getCurrentPlayer().setTilesFromTray(tileTray);
                                game.drawTilesForAllPlayers();
                                tileBoard.setValidAnchorSpots();
                                tileBoard.removeAllTrayMemberStatus();
                                next();
                            }
                        }

                        @Override
                        public void onAnimationCancel(@NonNull Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(@NonNull Animator animation) {

                        }
                    });
                    delay += 100;
                }
            }
            if (instr[0].equalsIgnoreCase("importBoardTiles")) {
                // Replaces the board contents from the argument string, then clears tray
                // membership and recomputes anchor spots, as after a placement.
                tileBoard.importTileBoardString(instr[1]);
                tileBoard.removeAllTrayMemberStatus();
                tileBoard.setValidAnchorSpots();
            }
            if (instr[0].equalsIgnoreCase("end")) {
                dialog.dismiss();
                // Returns without advancing helpIndex.
                return;
            }
            if (instr[0].equalsIgnoreCase("discoBall")) {
                tileBoard.discoBall();
            }
            // The index advances only when this line did not start an animation; otherwise it
            // stays on the animating line for the increment after the loop.
            if(!tilesAnimating) {
                helpIndex++;
                // get throws IndexOutOfBoundsException past the last line, so the script has to
                // reach a break or an end first.
                instr = helpScript.get(helpIndex);
            }
        }
        // Steps past the break line or the animating line, so the next call starts at the line
        // after it.
        helpIndex++;
    }

    private void initData() {
    }

    @Override
    public void setDialog(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Each time this view is detached, the paywall fragment is shown with null and "global",
        // unless gm.rc.hasFullUpgrade() returns true.
        if(!gm.rc.hasFullUpgrade()) gm.displayPayWallFragment(null, "global");
    }

}
