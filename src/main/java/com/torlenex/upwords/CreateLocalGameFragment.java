/*
 * Sets up a one- or two-player local game in which each player is either a human with a nickname
 * or a computer at one of four levels. Each radio group and nickname field saves its choice
 * straight to preferences through gm.upwordsPrefsEditor, and buildUI reads those same keys back to
 * check buttons, fill nick fields and show or hide layouts. Preferences therefore carry every
 * choice between the listeners, buildUI and startGame. onViewCreated attaches the listeners and
 * then calls buildUI, and the player-count and player-type listeners call it again after every
 * change. startGame reads the keys once more to build, name, save and load a Game, then leaves the
 * screen.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CreateLocalGameFragment extends MyFragment {

    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, and rl is then given match-parent width and
        // height in code.
        View rootView = inflater.inflate(R.layout.create_local_game_fragment, null);
        RelativeLayout rl = rootView.findViewById(R.id.rl);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView backbutton = rootView.findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gm.activity.goBack(v);
            }
        });

        final Button startLocalGameButton = rootView.findViewById(R.id.StartButton);
        startLocalGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGame();
            }
        });

        // Each of these 14 radio buttons, covering the player-count, player-type and
        // computer-level choices, gets the themed checked and unchecked background from
        // adjustColors.
        RadioButton newnumPlayerRadioButton = rootView.findViewById(R.id.radioOne);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioTwo);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioComputer);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioComputerTwo);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioHuman);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioHumanTwo);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioAsh);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioAsh2);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioEve);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioEve2);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioElliot);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioElliot2);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioHal);
        adjustColors(newnumPlayerRadioButton);
        newnumPlayerRadioButton = rootView.findViewById(R.id.radioHal2);
        adjustColors(newnumPlayerRadioButton);

        return rootView;
    }

    /**
     * Builds a two-state background for one radio button: the checked image is tinted with
     * localGameUIColor and the unchecked one with cellBackgroundColor. Both colours are read from
     * the AppBaseTheme style on every call, falling back to black when an attribute has no value.
     * The TypedArray is recycled as soon as the two ints have been read.
     */
    public void adjustColors(RadioButton rb) {
        int[] colorArray = new int[]{R.attr.localGameUIColor, R.attr.cellBackgroundColor};
        TypedArray typedArray = gm.activity.obtainStyledAttributes(R.style.AppBaseTheme, colorArray);
        int localGameUIColor = typedArray.getColor(0, Color.BLACK);
        int cellBackgroundColor = typedArray.getColor(1, Color.BLACK);
        typedArray.recycle();

        // Checked Mode (localGameUIColor)
        Drawable drawableChecked = ContextCompat.getDrawable(getActivity(), R.drawable.rbtn_selector_checked);
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource; MULTIPLY scales each pixel of the image by the
        // colour.
        drawableChecked.mutate().setColorFilter(localGameUIColor, PorterDuff.Mode.MULTIPLY);

        // Not Checked Mode (cellBackgroundColor)
        Drawable drawableunChecked = ContextCompat.getDrawable(getActivity(), R.drawable.rbtn_selector_notchecked);
        drawableunChecked.mutate().setColorFilter(cellBackgroundColor, PorterDuff.Mode.MULTIPLY);

        StateListDrawable selectedDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, and the empty set matches
        // every state, so the checked entry must be added before it.
        selectedDrawable.addState(new int[]{android.R.attr.state_checked}, drawableChecked);
        selectedDrawable.addState(new int[]{}, drawableunChecked);
        rb.setBackground(selectedDrawable);
    }

    /**
     * Listeners are attached before buildUI runs, so the setChecked and setText calls in buildUI
     * reach them. Because those calls only restore values that are already saved, the listeners
     * write the same values back and a nested buildUI finds the buttons already checked.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Number of Players
        RadioGroup numPlayerRadioGroup = view.findViewWithTag("numPlayerRadioGroup");
        // Stores 0 when radioOne is checked and 1 for any other id, meaning one or two players.
        // buildUI uses the stored value as the index of the button to check, so the group's first
        // child must be radioOne.
        numPlayerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioOne) {
                    gm.upwordsPrefsEditor.putInt("numLocalPlayers", 0);
                } else {
                    gm.upwordsPrefsEditor.putInt("numLocalPlayers", 1);
                }
                gm.upwordsPrefsEditor.apply();
                buildUI();
            }
        });

        // Player 1 Type
        RadioGroup personTypePlayer1RadioGroup = view.findViewById(R.id.playerTypeGroup1);
        // Same scheme as the player count: radioHuman stores 0 (human) and any other id stores 1
        // (computer). buildUI then re-checks child 0 or 1 and swaps the nickname and computer
        // layouts.
        personTypePlayer1RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioHuman) {
                    gm.upwordsPrefsEditor.putInt("player1Type", 0);
                } else {
                    gm.upwordsPrefsEditor.putInt("player1Type", 1);
                }
                gm.upwordsPrefsEditor.apply();
                buildUI();
            }
        });

        // Player 1 Nick
        EditText nickEditText1 = view.findViewById(R.id.playerOneNick);
        // A final copy of the reference lets the anonymous watcher below call setText and
        // setSelection on the same field.
        final EditText player1Nick = nickEditText1;
        nickEditText1.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            // Each edit strips spaces, keeps at most 10 characters and saves the result under
            // player1Nick. Every setText here re-enters this method with the new text, and the
            // nested pass changes nothing once the text is clean, so every pass saves the same
            // nick. Example: "Ann Lee Smith Jones" becomes "AnnLeeSmithJones" (16 characters) and
            // then "AnnLeeSmit".
            public void afterTextChanged(Editable s) {
                // The pattern matches only the space character, so tabs and other whitespace stay
                // in the nick.
                String newNick = s.toString().replaceAll(" ", "");       // Remove spaces
                if (!s.toString().equals(newNick)) {
                    player1Nick.setText(newNick);
                    player1Nick.setSelection(newNick.length());
                }
                if (newNick.length() > 10) {
                    newNick = newNick.substring(0, 10);
                    player1Nick.setText(newNick);
                    player1Nick.setSelection(newNick.length());
                }
                gm.upwordsPrefsEditor.putString("player1Nick", newNick);
                gm.upwordsPrefsEditor.apply();
            }
        });

        // Player 1 Computer level
        RadioGroup personCompPlayer1RadioGroup = view.findViewById(R.id.computerLevelGroup1);
        // Maps the four level buttons to 0–3 with separate ifs. An id matching none of them, such
        // as -1 when the group is cleared, puts nothing, but apply() still runs. The stored level
        // is both the child index that buildUI checks and the index into the computer-name array
        // in startGame.
        personCompPlayer1RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioAsh) {
                    gm.upwordsPrefsEditor.putInt("player1CompLevel", 0);
                }
                if (checkedId == R.id.radioEve) {
                    gm.upwordsPrefsEditor.putInt("player1CompLevel", 1);
                }
                if (checkedId == R.id.radioElliot) {
                    gm.upwordsPrefsEditor.putInt("player1CompLevel", 2);
                }
                if (checkedId == R.id.radioHal) {
                    gm.upwordsPrefsEditor.putInt("player1CompLevel", 3);
                }
                gm.upwordsPrefsEditor.apply();
            }
        });

        // Player 2 Type
        RadioGroup personTypePlayer2RadioGroup = view.findViewById(R.id.playerTypeGroup2);
        // Mirrors player 1, except that buildUI and startGame default player2Type to 1, so with no
        // saved value player 2 starts as a computer.
        personTypePlayer2RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioHumanTwo) {
                    gm.upwordsPrefsEditor.putInt("player2Type", 0);
                } else {
                    gm.upwordsPrefsEditor.putInt("player2Type", 1);
                }
                gm.upwordsPrefsEditor.apply();
                buildUI();
            }
        });

        // Player 2 Nick
        EditText nickEditText2 = view.findViewById(R.id.playerTwoNick);
        final EditText player2Nick = nickEditText2;
        nickEditText2.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            // Same cleaning and re-entry as the player-1 watcher, saving to player2Nick instead.
            public void afterTextChanged(Editable s) {
                String newNick = s.toString().replaceAll(" ", "");       // Remove spaces
                if (!s.toString().equals(newNick)) {
                    player2Nick.setText(newNick);
                    player2Nick.setSelection(newNick.length());
                }
                if (newNick.length() > 10) {
                    newNick = newNick.substring(0, 10);
                    player2Nick.setText(newNick);
                    player2Nick.setSelection(newNick.length());
                }
                gm.upwordsPrefsEditor.putString("player2Nick", newNick);
                gm.upwordsPrefsEditor.apply();
            }
        });

        // Player 2 Computer level
        RadioGroup personCompPlayer2RadioGroup = view.findViewById(R.id.computerLevelGroup2);
        // Same 0–3 mapping as player 1, using the group-2 buttons and the key player2CompLevel.
        personCompPlayer2RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioAsh2) {
                    gm.upwordsPrefsEditor.putInt("player2CompLevel", 0);
                }
                if (checkedId == R.id.radioEve2) {
                    gm.upwordsPrefsEditor.putInt("player2CompLevel", 1);
                }
                if (checkedId == R.id.radioElliot2) {
                    gm.upwordsPrefsEditor.putInt("player2CompLevel", 2);
                }
                if (checkedId == R.id.radioHal2) {
                    gm.upwordsPrefsEditor.putInt("player2CompLevel", 3);
                }
                gm.upwordsPrefsEditor.apply();
            }
        });

        buildUI();
    }


    /**
     * Builds and starts a local game from the saved choices unless the active-game limit is
     * reached, in which case only gm.showActiveGameLimit is called. With nothing saved, the
     * defaults give two players: player 1 is a human named Player1 and player 2 is a computer,
     * both at level 1, which names a computer "Eve".
     */
    public void startGame() {

        final int maxGames = gm.getLocalGameLimit();
        // Because the test is >=, reaching the limit exactly already blocks a new game; for
        // example, a limit of 5 with 5 active games shows the message.
        if (gm.getActiveLocalGames() >= maxGames) {

            String message2 = "Game limit reached!";
            gm.showActiveGameLimit(maxGames, message2);

        } else {
            // The stored value is 0 or 1, so numPlayers becomes 1 or 2, matching the two-entry
            // nick, type and level lists indexed in the loop below.
            int numPlayers = gm.upwordsPrefs.getInt("numLocalPlayers", 1);
            numPlayers++;   // as zero based.

            // A computer player's name is this array indexed by its saved level, so the order must
            // match the 0–3 values that the level listeners store.
            String[] compNames = {"Ash", "Eve", "Elliot", "Hal"};
            List<String> compNamesList = new ArrayList<String>(Arrays.asList(compNames));

            String[] nicks = {gm.upwordsPrefs.getString("player1Nick", "Player1"), gm.upwordsPrefs.getString("player2Nick", "Player2")};
            List<String> nicksList = new ArrayList<String>(Arrays.asList(nicks));
            Integer[] types = {gm.upwordsPrefs.getInt("player1Type", 0), gm.upwordsPrefs.getInt("player2Type", 1)};
            List<Integer> typesList = new ArrayList<Integer>(Arrays.asList(types));
            Integer[] levels = {gm.upwordsPrefs.getInt("player1CompLevel", 1), gm.upwordsPrefs.getInt("player2CompLevel", 1)};
            List<Integer> levelsList = new ArrayList<Integer>(Arrays.asList(levels));

            Game localGame = new Game(gm.activity);
            // The game is sized here, before the loop sets each player's name, type and level by
            // index.
            localGame.initGameWithNumPlayers(numPlayers, LanguageManager.getSingleton().currentLanguage());
            localGame.online = false;

            List<String> guestList = new ArrayList<String>();
            List<String> playersSorted = new ArrayList<String>();
            int numHumans = 0;
            for (int i = 0; i < numPlayers; i++) {
                String playerName;

                if (typesList.get(i) == 0) {            // 0=Human, 1=Computer
                    playerName = nicksList.get(i);
                    ++numHumans;
                } else {
                    // Computers are named by level; for example, level 3 gives "Hal".
                    playerName = compNamesList.get(levelsList.get(i));
                }

                // Only a human can have an empty name here, and it becomes "Player" + i + "1":
                // "Player01" for the first player and "Player11" for the second.
                if (playerName.equals("")) {
                    playerName = "Player" + i + "1";
                }

                int counter = 1;
                // Repeats until the name is not yet taken. A trailing digit '0'–'8' is raised by
                // one ("Player1" becomes "Player2"); otherwise counter is appended, so a human
                // nicked "Eve" playing computer Eve makes the second player "Eve1". A trailing '9'
                // becomes ':' (the next character code), which a later round treats as a
                // non-digit.
                while (guestList.contains(playerName)) {
                    // append a unique character to distinguish the names
                    char lastDigit = playerName.charAt(playerName.length() - 1);
                    if (lastDigit >= 48 && lastDigit <= 57) {
                        lastDigit++;
                        playerName = playerName.substring(0, playerName.length() - 1) + lastDigit;
                    } else {
                        playerName = playerName + counter;
                        counter++;
                    }
                }
                guestList.add(playerName);
                localGame.getPlayer(i).name = playerName;
                // computerLevel is set from the saved level for humans too, while computerPlayer
                // is false for them.
                localGame.getPlayer(i).computerPlayer = (typesList.get(i) != 0);
                localGame.getPlayer(i).computerLevel = levelsList.get(i);

                // The analytics list gets "Human" in place of each human's nick, while computers
                // keep their final, possibly suffixed, name.
                if (typesList.get(i) == 0) {
                    playersSorted.add("Human");
                } else {
                    playersSorted.add(playerName);
                }
            }
            // Alphabetize the names, ignoring case
            Collections.sort(playersSorted, String.CASE_INSENSITIVE_ORDER);
            // Example: a human playing computer Hal sorts to [Hal, Human], which is passed with
            // "-" to gm.join for the players value.
            String players = gm.join(playersSorted, "-");

            // The human check runs only after the game is built; with no humans and test mode off,
            // the banner is shown and the game is dropped without being saved or loaded.
            if (numHumans == 0 && !gm.testMode) {
                gm.banner("left", "Alert", "Games must include at least 1 Human player.", false, true, 0, 3, 0, null);
            } else {
                gm.saveLocalGame(localGame);

                gm.activity.gameBoard.loadGame(localGame);
                // The local-games list is refreshed only when gm.getLocalGamesFragment() returns a
                // fragment.
                if (gm.getLocalGamesFragment() != null) {
                    gm.getLocalGamesFragment().refreshGames();
                }

                // Logs a level_start event with level_name "local", the player count as a string
                // and the sorted player list.
                Bundle bundle = new Bundle();
                bundle.putString("level_name", "local");
                bundle.putString("num", numPlayers + "");
                bundle.putString("players", players);
                gm.mFirebaseAnalytics.logEvent("level_start", bundle);

                // Handler() binds to the calling thread's looper, here the UI thread of the click,
                // so goBack(null) runs there 200 ms after the game is saved and loaded.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gm.activity.goBack(null);
                    }
                }, 200);
            }

        }
    }

    /**
     * Brings every control in line with the saved preferences. Each stored value is used as the
     * child index of the radio button to check, the nick fields get the saved nicks, and each
     * player's nickname or computer layout is shown according to type. Layouts are animated only
     * when their visibility actually changes, so repeated calls from the listeners replay no
     * animation for parts already in place. getView() is used directly, so the fragment's view
     * must already exist.
     */
    public void buildUI() {

        final View createLocalGameView = getView();
        final Animation fadeinAnim = AnimationUtils.loadAnimation(getView().getContext(), R.anim.fadein);
        final Animation fadeoutAnim = AnimationUtils.loadAnimation(getView().getContext(), R.anim.fadeout);

        // Number of players
        RadioGroup newnumPlayerRadioGroup = createLocalGameView.findViewWithTag("numPlayerRadioGroup");
        // numLocalPlayers 0 or 1 picks child 0 or 1 directly; the default 1 checks the second
        // button, matching the listener's two-player value.
        RadioButton newnumPlayerRadioButton = (RadioButton) newnumPlayerRadioGroup.getChildAt(gm.upwordsPrefs.getInt("numLocalPlayers", 1));
        newnumPlayerRadioButton.setChecked(true);

        // Player 1 Type
        RadioGroup personTypePlayer1RadioGroup = (RadioGroup) createLocalGameView.findViewById(R.id.playerTypeGroup1);
        RadioButton personRadioButton = (RadioButton) personTypePlayer1RadioGroup.getChildAt(gm.upwordsPrefs.getInt("player1Type", 0));
        personRadioButton.setChecked(true);

        // Player 1 Nick
        EditText player1Nick = (EditText) createLocalGameView.findViewById(R.id.playerOneNick);
        // setText fires the nick watcher, which cleans the text and saves it back under the same
        // key.
        player1Nick.setText(gm.upwordsPrefs.getString("player1Nick", "Player1"));

        // Player 1 Computer level
        RadioGroup personCompPlayer1RadioGroup = (RadioGroup) createLocalGameView.findViewById(R.id.computerLevelGroup1);
        // Level 0–3 is the child index, so the level group's children must be in the same order as
        // compNames in startGame.
        RadioButton personCompRadioButton = (RadioButton) personCompPlayer1RadioGroup.getChildAt(gm.upwordsPrefs.getInt("player1CompLevel", 1));
        personCompRadioButton.setChecked(true);

        // fade in or out human or computer view based on whether player is a human or computer
        final LinearLayout player1NicknameLayout = (LinearLayout) createLocalGameView.findViewById(R.id.NicknameLayout1);
        LinearLayout player1ComputerLayout = (LinearLayout) createLocalGameView.findViewById(R.id.ComputerLayout1);

        // Each fade-in starts before its view is made visible, and each fade-out starts before its
        // view is set GONE. Each one runs only when the current visibility differs from the
        // target, so a layout that is already right is left alone.
        if (gm.upwordsPrefs.getInt("player1Type", 0) == 0) {    // 0 is Human, 1 is Computer
            // Human
            if (player1NicknameLayout.getVisibility() == View.GONE) {
                player1NicknameLayout.startAnimation(fadeinAnim);
                player1NicknameLayout.setVisibility(View.VISIBLE);
            }
            if (player1ComputerLayout.getVisibility() == View.VISIBLE) {
                player1ComputerLayout.startAnimation(fadeoutAnim);
                player1ComputerLayout.setVisibility(View.GONE);
            }
        } else {
            // Computer
            if (player1NicknameLayout.getVisibility() == View.VISIBLE) {
                player1NicknameLayout.startAnimation(fadeoutAnim);
                player1NicknameLayout.setVisibility(View.GONE);
            }
            if (player1ComputerLayout.getVisibility() == View.GONE) {
                player1ComputerLayout.startAnimation(fadeinAnim);
                player1ComputerLayout.setVisibility(View.VISIBLE);
            }
        }

        // Player 2 Type
        RadioGroup personTypePlayer2RadioGroup = (RadioGroup) createLocalGameView.findViewById(R.id.playerTypeGroup2);
        personRadioButton = (RadioButton) personTypePlayer2RadioGroup.getChildAt(gm.upwordsPrefs.getInt("player2Type", 1));
        personRadioButton.setChecked(true);

        // Player 2 Nick
        EditText player2Nick = (EditText) createLocalGameView.findViewById(R.id.playerTwoNick);
        player2Nick.setText(gm.upwordsPrefs.getString("player2Nick", "Player2"));

        // Player 2 Computer level
        RadioGroup personCompPlayer2RadioGroup = (RadioGroup) createLocalGameView.findViewById(R.id.computerLevelGroup2);
        personCompRadioButton = (RadioButton) personCompPlayer2RadioGroup.getChildAt(gm.upwordsPrefs.getInt("player2CompLevel", 1));
        personCompRadioButton.setChecked(true);

        // fade in or out human or computer view based on whether player is a human or computer
        final LinearLayout player2NicknameLayout = (LinearLayout) createLocalGameView.findViewById(R.id.NicknameLayout2);
        LinearLayout player2ComputerLayout = (LinearLayout) createLocalGameView.findViewById(R.id.ComputerLayout2);

        // Same fade rules as player 1; the default type 1 shows the computer layout for an unsaved
        // player 2.
        if (gm.upwordsPrefs.getInt("player2Type", 1) == 0) {    // 0 is Human, 1 is Computer
            // Human
            if (player2ComputerLayout.getVisibility() == View.VISIBLE) {
                player2ComputerLayout.startAnimation(fadeoutAnim);
                player2ComputerLayout.setVisibility(View.GONE);
            }
            if (player2NicknameLayout.getVisibility() == View.GONE) {
                player2NicknameLayout.startAnimation(fadeinAnim);
                player2NicknameLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Computer
            if (player2NicknameLayout.getVisibility() == View.VISIBLE) {
                player2NicknameLayout.startAnimation(fadeoutAnim);
                player2NicknameLayout.setVisibility(View.GONE);
            }
            if (player2ComputerLayout.getVisibility() == View.GONE) {
                player2ComputerLayout.startAnimation(fadeinAnim);
                player2ComputerLayout.setVisibility(View.VISIBLE);
            }
        }

        final LinearLayout player2block = (LinearLayout) createLocalGameView.findViewById(R.id.PlayerTwoLayout);
        // With one player (stored 0), the whole player-2 block fades out over 250 ms and is set
        // GONE only when the animation ends. With two players, a hidden block is shown at alpha 0
        // and faded to 1 over 250 ms.
        if (gm.upwordsPrefs.getInt("numLocalPlayers", 1) == 0) {
            if (player2block.getVisibility() == View.VISIBLE) {
                // fade out the player2 block, then hide it
                player2block.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        player2block.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            // show player2 block and fade it in
            if (player2block.getVisibility() != View.VISIBLE) {
                // Alpha is set to 0 before the view becomes visible, so it does not appear at full
                // opacity before the fade starts.
                player2block.setAlpha(0.0f);
                player2block.setVisibility(View.VISIBLE);
                player2block.animate().alpha(1.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        player2block.setAlpha(1.0f);
                    }
                });
            }
        }
    }


}
