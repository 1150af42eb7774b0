/*
 * Plays a scripted, animated tutorial as a full Activity: onCreate builds the views and reads the
 * raw help script, and next() steps through its commands. It pauses at break lines and while tiles
 * animate, then resumes when a Next button is pressed or an animation callback fires. helpIndex
 * and tilesAnimating carry the position and the pause state between these calls, and both an end
 * command and the close button finish the Activity.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * No dialog is involved here; the close button and the end command both call finish().
 */
public class LiveHelpActivity extends Activity {
    private GlobalMonkey gm = GlobalMonkey.getSingleton();
    private TileBoard tileBoard;
    private TileTray tileTray;
    private GameBoard gameBoard;
    private TextView helpTextView;
    private Button nextButton;
    private Button nextButton2;
    private Button closeButton;
    private Game game;

    /**
     * Position of the next script line to run; after each next() call it is one past the break or
     * animating line where that call stopped.
     */
    private Integer helpIndex = 0;

    /**
     * While this is true, next() ignores calls, so button presses cannot run ahead of a tray draw
     * or a tile placement that is still moving.
     */
    private boolean tilesAnimating = false;

    /**
     * Each element is one script line split on "::", with the command at index 0 and its optional
     * argument at index 1.
     */
    private ArrayList<String[]> helpScript = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme index, read from the "theme" preference with 0 as the default, is applied
        // before super.onCreate and before the layout is inflated.
        gm.setTheme(gm.upwordsPrefs.getInt("theme", 0));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.livehelp);

        this.tileBoard = findViewById(R.id.tileBoard);
        this.tileTray = findViewById(R.id.tileTray);
        this.gameBoard = findViewById(R.id.gameBoard);
        this.helpTextView = findViewById(R.id.helpText);
        this.nextButton = findViewById(R.id.nextButton);
        this.nextButton2 = findViewById(R.id.nextButton2);
        this.closeButton = findViewById(R.id.closeButton);

        tileBoard.gameBoard = gameBoard;
        tileTray.gameBoard = gameBoard;
        tileBoard.setEnabled(false);
        // Board and tray take no user input; the script alone places tiles.
        tileTray.setEnabled(false);

                // set listeners
        nextButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        // set listeners
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The script has to be loaded before the first next() call, which runs it up to its first
        // break.
        this.initData();
        loadHelpScript();
        next();
    }

    private void loadHelpScript() {
        InputStream help = getResources().openRawResource(R.raw.help_script);
        BufferedReader reader = new BufferedReader(new InputStreamReader(help));

        try {
            String str = reader.readLine();
            while (str != null) {
                // Lines that contain '#' at any position, and blank lines, never reach helpScript.
                if (! (str.contains("#") || str.equals(""))) {
                    // Trailing empty fields are dropped by split, so a command with an empty
                    // argument arrives as a single element.
                    String[] maps = str.split("::");
                    this.helpScript.add(maps);
                }
                str = reader.readLine();
            }

        } catch (IOException e) {
            // An I/O error becomes an unchecked exception thrown out of onCreate.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs lines until a break, an end or an animation start. For example, with placeTrayTiles at
     * index 5 and break at index 6, a call from index 5 starts the tile flights and leaves
     * helpIndex at 6. The last landing calls next(), which stops at the break and leaves helpIndex
     * at 7.
     */
    private void next() {
        // if animating, ignore clicks completely.
        if(tilesAnimating) return;

        String[] instr = helpScript.get(helpIndex);
        while( !instr[0].equalsIgnoreCase("break") && !tilesAnimating) {
            if (instr[0].equalsIgnoreCase("setHelpText")) {
                if(instr.length == 2) {
                    // The script writes line breaks as backslash-n, and they are turned into real
                    // newlines here; an argument-less setHelpText blanks the text instead.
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
                // Integer.parseInt reads the player count from the argument; the game language is
                // always "en".
                game.initGameWithNumPlayers(Integer.parseInt(instr[1]), "en");
                game.players.get(0).importTileString("");
            }
            if (instr[0].equalsIgnoreCase("loadBucket")) {
                game.tileBucket.importTileString(instr[1]);
            }
            if (instr[0].equalsIgnoreCase("drawPlayerTiles")) {
                game.drawTilesForAllPlayers();
            }
            if (instr[0].equalsIgnoreCase("drawTileTray")) {
                // The flag stops the loop here, and done() clears it before calling next(), which
                // then continues with the following line.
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

                ArrayList<Tile> tiles = tileTray.getAllTrayTiles();
                HashMap<Integer, String> placeMap = new HashMap();
                // Tokens are space-separated; each one is read as a row digit at character 0, a
                // column digit at character 1 and a letter at character 4.
                String[] tilePlaceString = instr[1].split(" ");
                for(String tps : tilePlaceString) {
                    String tps_letter = String.valueOf(tps.charAt(4));
                    for(int i=0; i < tiles.size(); i++) {
                        Tile tt = tiles.get(i);
                        // A tray tile that an earlier token already claimed is skipped, so
                        // repeated letters map to separate tiles.
                        if(tt.letter.equalsIgnoreCase(tps_letter) && !placeMap.keySet().contains(i)) {
                            placeMap.put(i, tps);
                            break;
                        }
                    }
                }

                // animate these tiles to the board
                long delay = 0;
                // Starts at the token count, and the finishing block runs when it falls to zero.
                final int[] tilesLeft = {tilePlaceString.length };
                Set<Integer> keys = placeMap.keySet();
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
                    // The tile is moved from its tray slot into gameBoard at the same spot, so the
                    // animation works in gameBoard's coordinates.
                    tt.removeParent();
                    gameBoard.addView(tt, lp);

                    float animateToX = gm.getRelativeLeft(tileBoard.getBaseAt(row, column), gameBoard);
                    float animateToY = gm.getRelativeTop(tileBoard.getBaseAt(row, column), gameBoard);

                    // ok, we have the position of the base tile. Let's animate
                    AnimatorSet animSet = new AnimatorSet();
                    // Each tile flies for 500 ms, and every later tile starts 100 ms after the one
                    // before it, so four tiles start at 0, 100, 200 and 300 ms.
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
                            // On landing, the tile is moved from gameBoard into tileBoard at its
                            // row and column.
                            tt.removeParent();
                            tileBoard.addTile(tt, row, column);
                            tilesLeft[0]--;
                            // After the final landing, the flag is cleared first, so that the
                            // next() call at the end of this block is not ignored.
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
                // The board is rebuilt from the argument string, then tray membership is cleared
                // and anchor spots are recomputed.
                tileBoard.importTileBoardString(instr[1]);
                tileBoard.removeAllTrayMemberStatus();
                tileBoard.setValidAnchorSpots();
            }
            if (instr[0].equalsIgnoreCase("end")) {
                finish();
                return;
            }
            if (instr[0].equalsIgnoreCase("discoBall")) {
                tileBoard.discoBall();
            }
            // Only lines that did not start an animation move the index forward inside the loop.
            if(!tilesAnimating) {
                helpIndex++;
                // The script has to contain a break or an end before its last line, or this get
                // goes past the end of the list.
                instr = helpScript.get(helpIndex);
            }
        }
        // Moves past the line that stopped the loop, so the next click does not repeat it.
        helpIndex++;
    }

    private void initData() {
    }
}
