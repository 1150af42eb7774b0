/*
 * Shows a scrollable list of game entries in which each entry is a HashMap of strings, and its
 * "cellType" value picks one of six row layouts. getItemViewType turns the cell type into a layout
 * constant and onCreateViewHolder inflates the matching layout. onBindViewHolder hands each row to
 * ViewHolder.bind, which reads the map at the holder's adapter position and fills in text, flags,
 * avatars, progress, win or loss labels and click handlers. All holders share the adapter's
 * selectedItem field, so at most one row's statistics panel is open: bind reads the field to set
 * each row, and the holder's click handler changes it and copies it to the games fragment.
 * convertDateString turns timestamps into "ago" text, and getLocalizedGameAction labels the
 * overflow-menu actions.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

//************************************************************************************************
//*                              GameAdapter
//************************************************************************************************
public class GameAdapter extends RecyclerView.Adapter<GameAdapter.ViewHolder> {

    /**
     * The layout constants are only compared with each other, so any distinct ints work.
     * RecyclerView recycles a view only between rows that report the same type.
     */
    private static final int LAYOUT_BLANK = 0;
    private static final int LAYOUT_CREATEGAME = 3;
    private static final int LAYOUT_LABEL = 1;
    private static final int LAYOUT_LOCALGAME = 4;
    private static final int LAYOUT_ONLINEGAME = 5;
    private static final int LAYOUT_WELCOME = 2;
    /**
     * The sentinel for "no row expanded". It equals the initial selectedItem, and because no
     * adapter position is negative, no row matches it.
     */
    private static final int UNSELECTED = -1;
    /**
     * Kept so a holder's click handler can find the holder of the previously expanded row, and so
     * an expanding row can scroll itself into view.
     */
    private RecyclerView recyclerView;
    /**
     * The adapter position of the one expanded row, or UNSELECTED. ViewHolder is an inner class,
     * so every holder reads and writes this single field.
     */
    private int selectedItem = -1;
    private int expansionHeight = 200;
    //** singletons
    private RestMonkey rm = RestMonkey.getSingleton();
    /**
     * Both fields hold the instances returned by getSingleton, so every holder and every callback
     * below works against the same objects.
     */
    private GlobalMonkey gm = GlobalMonkey.getSingleton();

    private final Context context;

    //** cell data for the list
    public ArrayList values;

    /**
     * The list is stored as given, not copied. The selected argument restores an expanded row,
     * such as the value that onClick saves to the games fragment.
     */
    public GameAdapter(RecyclerView recyclerView, Context context, ArrayList gameData, int selected) {
        this.recyclerView = recyclerView;
        this.context = context;
        this.values = gameData;
        this.selectedItem = selected;
    }

    @Override
    public int getItemViewType(int position) {
        // Each element must be a HashMap with a String under "cellType". A missing key gives null,
        // and the equalsIgnoreCase call on it would throw.
        String cellType = (String) ((HashMap) values.get(position)).get("cellType");
        // Matching ignores case, so "WelcomeCell" and "welcomecell" both pick the welcome layout.
        if (cellType.equalsIgnoreCase("welcomeCell")) {
            return LAYOUT_WELCOME;
        } else if (cellType.equalsIgnoreCase("blankCell")) {
            return LAYOUT_BLANK;
        } else if (cellType.equalsIgnoreCase("createGameCell")) {
            return LAYOUT_CREATEGAME;
        } else if (cellType.equalsIgnoreCase("labelCell")) {
            return LAYOUT_LABEL;
        } else if (cellType.equalsIgnoreCase("localGameCell")) {
            return LAYOUT_LOCALGAME;
        } else {
            // Any other value, including the "gameCell" type that bind handles, falls through to
            // the online-game layout.
            return LAYOUT_ONLINEGAME; // Layout for default
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates with attachToRoot false, because RecyclerView attaches the row
        // itself.
        if (viewType == LAYOUT_WELCOME) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.welcome_cell_constraints, parent, false);
            return new GameAdapter.ViewHolder(headerView);
        } else if (viewType == LAYOUT_BLANK) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.blank_cell, parent, false);
            return new GameAdapter.ViewHolder(headerView);
        } else if (viewType == LAYOUT_CREATEGAME) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_game_cell, parent, false);
            return new GameAdapter.ViewHolder(headerView);
        } else if (viewType == LAYOUT_LABEL) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.label_cell, parent, false);
            return new GameAdapter.ViewHolder(headerView);
        } else if (viewType == LAYOUT_LOCALGAME) {
            // Local and online games inflate the same layout. Only their view type differs, so
            // bind decides which parts of that layout are shown.
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_cell_constraint, parent, false);
            return new GameAdapter.ViewHolder(headerView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_cell_constraint, parent, false);
            return new GameAdapter.ViewHolder(itemView);
        }
    }

    /**
     * No position is passed on: bind reads the holder's adapter position itself and reapplies all
     * state, because the view may have shown a different row before.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //** initialize view for position
        holder.bind();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        if (values != null) {
            return values.size();
        } else {
            return 0;
        }
    }

    //************************************************************************************************
    //*                              ViewHolder
    //************************************************************************************************
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
        /**
         * This stays null for layouts without an expandable_layout view. The expand button is
         * looked up only when that view exists.
         */
        private ExpandableLayout expandableLayout;
        private ImageView expandButton;

        //************************************************************************************************
        //*                              ViewHolder construct
        //************************************************************************************************
        public ViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null when the inflated layout has no view with this id, which
            // decides whether this row can expand.
            expandableLayout = itemView.findViewById(R.id.expandable_layout);
            if (expandableLayout != null) {
                // Rows start with an overshoot animation. onClick switches the interpolator back
                // and forth later.
                expandableLayout.setInterpolator(new OvershootInterpolator());
                expandableLayout.setOnExpansionUpdateListener(this);
                // The rankInfo view works as the expand toggle. The holder is its click listener,
                // so taps go to onClick below, not to the row's own click handler.
                expandButton = itemView.findViewById(R.id.rankInfo);
                expandButton.setOnClickListener(this);
            }
        }

        //************************************************************************************************
        //*                              ViewHolder bind
        //************************************************************************************************
        public void bind() {
            boolean isSelected = false;
            // The position is used directly as an index into values, so the list and the adapter's
            // positions must stay in step when rows are added or removed.
            int item = getAdapterPosition();
            // Only the single row whose position equals the shared selectedItem is marked
            // selected. All others are reset to collapsed at the end of bind.
            if (item == selectedItem) {
                isSelected = true;
            }
            // This is an unchecked cast. Every value read below is treated as a String, and
            // numbers and flags are parsed from text.
            final HashMap<String, String> gameObj = (HashMap<String, String>) values.get(item);
            if (gameObj != null) {
                //** get cell identifier
                String cellType = gameObj.get("cellType");

                // Each cell type sets only the views its layout contains. The branches are
                // compared in the same case-insensitive way as getItemViewType.
                if (cellType.equalsIgnoreCase("welcomeCell")) {
                    //** initialize layout
                    final ImageView imageView = itemView.findViewById(R.id.icon_welcome);
                    TextView name = itemView.findViewById(R.id.name);
                    TextView description = itemView.findViewById(R.id.description);
                    TextView rank = itemView.findViewById(R.id.containerRankValue);
                    TextView highestPlay = itemView.findViewById(R.id.containerHighestPlayValue);
                    TextView highestScore = itemView.findViewById(R.id.containerHighestScoreValue);
                    // Text sizes are fixed per branch: 18 for the name, 16 for the description.
                    gm.forceTextSize(name, 18.0f);
                    gm.forceTextSize(description, 16.0f);
                    // The signed-in branch shows rank statistics and the statistics toggle. The
                    // other branch hides the toggle and shows a sign-in prompt.
                    if (rm.isLocallyConfirmed()) {
                        // expandButton is used here without a null check, so the welcome layout
                        // needs both expandable_layout and rankInfo.
                        expandButton.setVisibility(View.VISIBLE);
                        //** welcome header
                        name.setText(String.format(LanguageManager.getSingleton().getLocalizedString(R.string.welcome_user),  rm.nick));
                        description.setText(LanguageManager.getSingleton().getLocalizedString(R.string.view_profile));
                        //** scores and ranks
                        int yourRank = 1500;
                        try {
                            // A missing or non-numeric "yourRank" makes parseInt throw. The empty
                            // catch keeps the default of 1500.
                            yourRank = Integer.parseInt(gameObj.get("yourRank"));
                        } catch(Exception ex) {}
                        // The last rank defaults to the current rank, so when it is missing or
                        // cannot be parsed, the change shown is zero.
                        int yourLastRank = yourRank;
                        try {
                            yourLastRank = Integer.parseInt(gameObj.get("yourLastRank"));
                        } catch(Exception ex) {}
                        // Example: a rank of 1520 and a last rank of 1500 give 20, shown as "1520
                        // (+20)". A last rank of 1540 gives -20, shown as "1520 (-20)", where the
                        // minus sign comes from the number itself.
                        int changeInRank = yourRank - yourLastRank;
                        String rankValue = gameObj.get("rank");
                        if (yourRank >= yourLastRank) {
                            rank.setText(yourRank + " (+" + changeInRank + ")");
                        } else {
                            rank.setText(yourRank + " (" + changeInRank + ")");
                        }
                        highestScore.setText(gameObj.get("yourHighestScore"));
                        highestPlay.setText(gameObj.get("yourHighestMove"));

                        //** get revised avatar when available
                        rm.fetchImageURL(gameObj.get("yourProfileImage"), 100, new RestMonkeyListener() {
                            @Override
                            public void fetchImageURLComplete(String url) {
                                // The avatar is replaced only when the callback delivers a URL.
                                // With null, the image view keeps whatever it last showed.
                                if (url != null) {
                                    gm.loadAvatar(imageView, url, false);
                                }
                            }
                        });
                    } else {
                        // INVISIBLE keeps the toggle's space in the layout, so the header text
                        // does not shift between the signed-in and signed-out states.
                        expandButton.setVisibility(View.INVISIBLE);
                        //** connect to online
                        name.setText(LanguageManager.getSingleton().getLocalizedString(R.string.better_with_friends));
                        description.setText(LanguageManager.getSingleton().getLocalizedString(R.string.tap_to_sign_in));
                        // When signed out, a generic avatar is set right away, with no image
                        // fetch.
                        imageView.setImageResource(R.drawable.genavatar_icon);
                    }
                    // set onclick listener
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Press feedback: the row shrinks to 97 percent, and a Handler on the
                            // current thread's looper restores full size after 200 ms. The
                            // fragment callback runs straight away, without waiting for the
                            // restore.
                            v.setScaleX(0.97f);
                            v.setScaleY(0.97f);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    v.setScaleX(1f);
                                    v.setScaleY(1f);
                                }
                            }, 200);
                            //** have a cell click for each type
                            gm.getGamesFragment().welcomeClick();
                        }
                    });
                } else if (cellType.equalsIgnoreCase("createGameCell")) {
                    //** initialize layout
                    final ImageView gameImage = itemView.findViewById(R.id.icon);
                    //** set image
                    gameImage.setImageResource(R.drawable.new_game_icon);
                    // The create-game row sets only its icon and name size. Its text comes from
                    // the layout.
                    TextView name = itemView.findViewById(R.id.name);
                    gm.forceTextSize(name, 20.0f);
                    // set onclick listener
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            v.setScaleX(0.97f);
                            v.setScaleY(0.97f);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    v.setScaleX(1f);
                                    v.setScaleY(1f);
                                }
                            }, 200);

                            //** have a cell click for each type
                            gm.getGamesFragment().createGameClick();
                        }
                    });
                } else if (cellType.equalsIgnoreCase("labelCell")) {
                    //** initialize layout
                    final TextView name = itemView.findViewById(R.id.name);

                    //** title
                    name.setText(gameObj.get("title"));

                } else if (cellType.equalsIgnoreCase("localGameCell")) {
                    //** initialize layout
                    final TextView name = itemView.findViewById(R.id.name);
                    // This branch and the gameCell branch share one layout. Each bind sets the
                    // visibility of every optional view again, because a recycled view may still
                    // hold another row's state.
                    final TextView winLoss = itemView.findViewById(R.id.winloss);
                    TextView aiBot = itemView.findViewById(R.id.aibot);
                    final TextView challenge = itemView.findViewById(R.id.challenge);
                    final TextView date = itemView.findViewById(R.id.date);
                    final ProgressBar progressBar = itemView.findViewById(R.id.progressBar);
                    ImageButton overflow = itemView.findViewById(R.id.overflow);
                    ImageView chat = itemView.findViewById(R.id.chat);
                    ImageView flag = itemView.findViewById(R.id.flag);
                    // The flag is hidden first, so a row with no "language" value does not show a
                    // flag left over from another row.
                    flag.setVisibility(View.INVISIBLE);

                    if (gameObj.get("language") != null) {
                        // The flag appears only when the game's language differs from the app's
                        // current language, and the comparison ignores case.
                        if (gameObj.get("language").equalsIgnoreCase(LanguageManager.getSingleton().currentLanguage())) {
                            flag.setVisibility(View.INVISIBLE);
                        } else {
                            flag.setVisibility(View.VISIBLE);
                            // Only "en" and "es" have flag images. Any other differing language
                            // shows the flag view with whatever image it already held.
                            if (gameObj.get("language").equalsIgnoreCase("en")) {
                                flag.setImageResource(R.drawable.en);
                            }
                            if (gameObj.get("language").equalsIgnoreCase("es")) {
                                flag.setImageResource(R.drawable.es);
                            }
                        }
                    }

                    gm.forceTextSize(name, 18.0f);
                    gm.forceTextSize(date, 16.0f);

                    // The progress bar starts visible. A finished bot game, the global setting or
                    // the game-over check below may hide it again.
                    progressBar.setVisibility(View.VISIBLE);
                    challenge.setVisibility(View.INVISIBLE);
                    //** hide stuff not in use
                    chat.setVisibility(View.INVISIBLE);
                    winLoss.setVisibility(View.INVISIBLE);
                    // GONE removes the statistics toggle, so local games do not expand. This line
                    // needs game_cell_constraint to contain expandable_layout.
                    expandButton.setVisibility(View.GONE);
                    // Boolean.valueOf returns true only for "true" in any letter case. A null or
                    // any other text means a pass-and-play game.
                    final boolean botMatch = Boolean.valueOf(gameObj.get("botMatch"));
                    if (botMatch) {
                        aiBot.setVisibility(View.VISIBLE);
                        //** bot name
                        name.setText(gameObj.get("nick"));

                        //** check if game is over and finished
                        if (gameObj.get("gameFinished").equalsIgnoreCase("True")) {
                            // player0 is treated as this device's side and player1 as the
                            // opponent. Both scores must parse, or bind throws.
                            int myScore = Integer.parseInt(gameObj.get("player0_score"));
                            int theirScore = Integer.parseInt(gameObj.get("player1_score"));
                            // A resignation decides the result before the scores do: if player1
                            // resigned the row shows a win, and if player0 resigned it shows a
                            // loss. Otherwise the scores decide: 310 against 295 is a win, 295
                            // against 310 is a loss, and equal scores are a tie.
                            winLoss.setText(gameObj.get("player1_resigned").equalsIgnoreCase("True") ? LanguageManager.getSingleton().getLocalizedString(R.string.win) : gameObj.get("player0_resigned").equalsIgnoreCase("True") ? LanguageManager.getSingleton().getLocalizedString(R.string.loss) : myScore > theirScore ? LanguageManager.getSingleton().getLocalizedString(R.string.win) : myScore < theirScore ? LanguageManager.getSingleton().getLocalizedString(R.string.loss) : myScore == theirScore ? LanguageManager.getSingleton().getLocalizedString(R.string.tie) : "");
                            winLoss.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        // A pass-and-play game has no bot tag, and its name is a fixed localized
                        // label, not a nick.
                        aiBot.setVisibility(View.GONE);
                        //** pass and play name
                        name.setText(LanguageManager.getSingleton().getLocalizedString(R.string.pass_play));
                    }

                    //** update date
                    date.setText(convertDateString(gameObj.get("date"), false));

                    //**************** Score Bar ****************
                    if (gm.tryParseInt(gameObj.get("tilesPlayed")) != null) {
                        // The progress is set only when tryParseInt accepts the text. For example,
                        // "42" gives 42, while null or "abc" gives 0.
                        progressBar.setProgress(Integer.parseInt(gameObj.get("tilesPlayed")));
                    } else {
                        progressBar.setProgress(0);
                    }

                    //************ set avatar image
                    final ImageView imageView = itemView.findViewById(R.id.icon);
                    // The image is requested at size 100. The callback picks one of three sources:
                    // the URL when one comes back, an image drawn from the bot's nick when there
                    // is no URL in a bot match, or the pass-and-play icon.
                    rm.fetchImageURL(gameObj.get("image"), 100, new RestMonkeyListener() {
                        @Override
                        public void fetchImageURLComplete(String url) {
                            if (url != null) {
                                //** custom bot
                                gm.loadBot(imageView, url, gameObj.get("nick"));
                            } else if (botMatch) {
                                //** bot image from its name
                                gm.loadBot(imageView, gameObj.get("nick"), gameObj.get("nick"));
                            } else {
                                //** pass and play
                                imageView.setImageResource(R.drawable.passplay_icon);
                                // The pass-and-play icon also gets the default avatar background
                                // shape, which the loadBot paths do not set here.
                                imageView.setBackgroundResource(R.drawable.default_avatar_shape);
                            }
                        }
                    });

                    // A global setting can hide the tiles-played meter on every row.
                    if (!gm.showGameProgressBar()) {
                        progressBar.setVisibility(View.GONE);
                    }

                    //** hide the tiles left meter when game is over
                    if (gameObj.get("gameFinished").equalsIgnoreCase("True")) {
                        // A finished game hides the meter in both bot and pass-and-play games.
                        // This check requires the "gameFinished" key to be present.
                        progressBar.setVisibility(View.GONE);
                    }

                    //*********************************** overflow onclick **************************************
                    overflow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Any exception thrown while building the menu is printed, and the tap
                            // then does nothing more.
                            try {

                                //** show overflow menu
                                MyMenuFragment menuFragment = gm.menu("left", LanguageManager.getSingleton().getLocalizedString(R.string.options), null, 0, 1, new MyMenuListener() {
                                    @Override
                                    public void button1(String text) {
                                        //** button delete
                                        final String editButton = (String) gameObj.get("editButton");

                                        // Deletion goes through a confirmation banner. Only ok
                                        // deletes the game by its gameID and then refreshes the
                                        // list, while cancel and dismissal leave the game in
                                        // place.
                                        gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.alert), LanguageManager.getSingleton().getLocalizedString(R.string.delete_game_question), true, false, 0, 0, 2, new MyDialogListener() {
                                            @Override
                                            public void ok(String message) {
                                                gm.deleteLocalGame((String) gameObj.get("gameID"));
                                                gm.refreshGames();
                                            }

                                            @Override
                                            public void cancel(String alertID) {
                                                //** do nothing
                                            }

                                            @Override
                                            public void onDialogHidden() {

                                            }
                                        });

                                    }

                                    @Override
                                    public void button2(String text) {
                                    }

                                    @Override
                                    public void button3(String text) {
                                    }

                                    @Override
                                    public void onDialogHidden() {

                                    }
                                });
                                // Mode 0 offers two buttons. The titles set here put Delete Game
                                // on button1, which runs the confirmation above, and Cancel on
                                // button2, whose handler is empty.
                                menuFragment.myMode = 0;
                                menuFragment.button1Title = LanguageManager.getSingleton().getLocalizedString(R.string.delete_game);
                                menuFragment.button2Title = LanguageManager.getSingleton().getLocalizedString(R.string.cancel);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    // set onclick listener
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The same press feedback as the other rows, after which the games
                            // fragment receives the whole map for this game.
                            v.setScaleX(0.97f);
                            v.setScaleY(0.97f);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    v.setScaleX(1f);
                                    v.setScaleY(1f);
                                }
                            }, 200);

                            //** have a cell click for each type
                            gm.getGamesFragment().gameCellClick(gameObj);
                        }
                    });

                } else if (cellType.equalsIgnoreCase("gameCell")) {
                    //** initialize layout
                    final TextView name = itemView.findViewById(R.id.name);
                    // Online rows read more fields than local rows: challenge state, chat,
                    // acceptance, resignations and per-opponent statistics. Most of these keys
                    // must be present, because equalsIgnoreCase is called on them directly.
                    final TextView aiBot = itemView.findViewById(R.id.aibot);
                    final TextView winLoss = itemView.findViewById(R.id.winloss);
                    final TextView challenge = itemView.findViewById(R.id.challenge);
                    final TextView date = itemView.findViewById(R.id.date);
                    final TextView highestPlay = itemView.findViewById(R.id.containerHighestPlayValue);
                    final TextView highestScore = itemView.findViewById(R.id.containerHighestScoreValue);
                    final TextView rank = itemView.findViewById(R.id.containerRankValue);
                    final ImageView flag = itemView.findViewById(R.id.flag);

                    // The text sizes match the local-game branch, because both use the same
                    // layout.
                    gm.forceTextSize(name, 18.0f);
                    gm.forceTextSize(date, 16.0f);

                    final ProgressBar progressBar = itemView.findViewById(R.id.progressBar);
                    ImageButton overflow = itemView.findViewById(R.id.overflow);
                    // The flag is reset before the language check, for the same reason as in the
                    // local-game branch.
                    flag.setVisibility(View.INVISIBLE);

                    //** opponent name
                    name.setText(gameObj.get("nick"));

                    if (gameObj.get("language") != null) {
                        if (gameObj.get("language").equalsIgnoreCase(LanguageManager.getSingleton().currentLanguage())) {
                            flag.setVisibility(View.INVISIBLE);
                        } else {
                            // As in the local-game branch, only "en" and "es" set an image. Other
                            // differing languages show the flag with whatever image it already
                            // held.
                            flag.setVisibility(View.VISIBLE);
                            if (gameObj.get("language").equalsIgnoreCase("en")) {
                                flag.setImageResource(R.drawable.en);
                            }
                            if (gameObj.get("language").equalsIgnoreCase("es")) {
                                flag.setImageResource(R.drawable.es);
                            }
                        }
                    }

                    final boolean botMatch = Boolean.valueOf(gameObj.get("botMatch"));
                    // A computer challenge shows the bot tag and counts down to the challenge's
                    // end date through the expiry path of convertDateString. Other games show
                    // elapsed time since "date".
                    if (gameObj.get("computerChallenge").equalsIgnoreCase("True")) {
                        aiBot.setVisibility(View.VISIBLE);
                        //** update date
                        date.setText(convertDateString(gameObj.get("computerChallengeEndDate"), true));
                    } else {
                        // GONE removes the bot tag's space for ordinary online games.
                        aiBot.setVisibility(View.GONE);
                        //** update date
                        date.setText(convertDateString(gameObj.get("date"), false));
                    }

                    //********************************** overflow onclick ************************************
                    overflow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Failures while building the menu are printed and swallowed, as in
                            // the local-game overflow.
                            try {
                                //** show overflow menu
                                MyMenuFragment menuFragment = gm.menu("left", LanguageManager.getSingleton().getLocalizedString(R.string.options), null, 0, 1, new MyMenuListener() {
                                    @Override
                                    public void button1(String text) {
                                        // What button1 does depends on the mode set below. In a
                                        // challenge it opens the leaderboard for this gameID. In
                                        // any other game it asks to confirm the server action
                                        // named by "editButton".
                                        if (gameObj.get("computerChallenge").equalsIgnoreCase("True")) {
                                            //** show leaderboard
                                            gm.viewChallengeLeaderboardWithChallengeID(gameObj.get("gameID"));
                                        } else {
                                            //** button edit
                                            final String editButton = (String) gameObj.get("editButton");
                                            // The prompt fills game_with_user with the raw action
                                            // text and the opponent's nick. On ok, editGame sends
                                            // that same raw value, for example "Resign", together
                                            // with the gameID.
                                            gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.alert), String.format(LanguageManager.getSingleton().getLocalizedString(R.string.game_with_user), editButton, gameObj.get("nick")), true, false, 0, 0, 2, new MyDialogListener() {
                                                @Override
                                                public void ok(String message) {
                                                    rm.editGame(editButton, gameObj.get("gameID"), new RestMonkeyListener() {
                                                        @Override
                                                        public void editGameComplete(boolean success) {
                                                            // The list is refreshed whatever the success flag
                                                            // says, so the rows show the server's current state.
                                                            gm.refreshGames();
                                                        }

                                                        @Override
                                                        public void foundError(String error) {
                                                            // A null error is ignored. Any other error is shown
                                                            // through displayError on the left side.
                                                            if (error != null) {
                                                                rm.displayError(error, "left");
                                                            }
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void cancel(String alertID) {

                                                }

                                                @Override
                                                public void onDialogHidden() {

                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void button2(String text) {
                                        //** button edit for challenges
                                        if (gameObj.get("computerChallenge").equalsIgnoreCase("True")) {
                                            final String editButton = (String) gameObj.get("editButton");
                                            // This is the same confirmation and editGame call as
                                            // the non-challenge path of button1, reached from the
                                            // second button because the leaderboard takes the
                                            // first.
                                            gm.banner("left", LanguageManager.getSingleton().getLocalizedString(R.string.alert), String.format(LanguageManager.getSingleton().getLocalizedString(R.string.game_with_user), editButton, gameObj.get("nick")), true, false, 0, 0, 2, new MyDialogListener() {
                                                @Override
                                                public void ok(String message) {
                                                    rm.editGame(editButton, gameObj.get("gameID"), new RestMonkeyListener() {
                                                        @Override
                                                        public void editGameComplete(boolean success) {
                                                            gm.refreshGames();
                                                        }

                                                        @Override
                                                        public void foundError(String error) {
                                                            if (error != null) {
                                                                rm.displayError(error, "left");
                                                            }
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void cancel(String alertID) {

                                                }

                                                @Override
                                                public void onDialogHidden() {

                                                }
                                            });
                                        }
                                    }

                                    // The third button exists only in challenge mode, and
                                    // cancelling needs no action.
                                    @Override
                                    public void button3(String text) {
                                        //** button cancel
                                    }

                                    @Override
                                    public void onDialogHidden() {

                                    }
                                });
                                // The button order must match the handlers above. Mode 1 is
                                // leaderboard, action, cancel, and mode 0 is action, cancel.
                                if (gameObj.get("computerChallenge").equalsIgnoreCase("True")) {
                                    menuFragment.myMode = 1;
                                    menuFragment.button1Title = LanguageManager.getSingleton().getLocalizedString(R.string.show_leaderboard);
                                    // This label comes from getLocalizedGameAction, so a known
                                    // action such as "Hide" shows its localized text while an
                                    // unknown one gets " Game" appended.
                                    menuFragment.button2Title = getLocalizedGameAction((String) gameObj.get("editButton"));
                                    menuFragment.button3Title = LanguageManager.getSingleton().getLocalizedString(R.string.cancel);
                                } else {
                                    menuFragment.myMode = 0;
                                    menuFragment.button1Title = getLocalizedGameAction((String) gameObj.get("editButton"));
                                    menuFragment.button2Title = LanguageManager.getSingleton().getLocalizedString(R.string.cancel);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    //**************** Score Bar ****************
                    progressBar.setVisibility(View.VISIBLE);
                    // Unlike the local-game branch, there is no fallback here: "tilesPlayed" must
                    // hold an integer, or parseInt throws during bind.
                    progressBar.setProgress(Integer.parseInt(gameObj.get("tilesPlayed")));

                    //*************** chat bubble *****************
                    ImageView chat = itemView.findViewById(R.id.chat);
                    // The chat bubble is hidden only for "False" in any letter case. Any other
                    // text, "True" included, shows it.
                    if (gameObj.get("chat").equalsIgnoreCase("False")) {
                        chat.setVisibility(View.INVISIBLE);
                    } else {
                        chat.setVisibility(View.VISIBLE);
                    }

                    //**************** win loss ***************
                    if (gameObj.get("gameFinished").equalsIgnoreCase("False")) {
                        winLoss.setVisibility(View.INVISIBLE);
                    } else {
                        //** get scores
                        int myScore = Integer.parseInt(gameObj.get("score0"));
                        // score0 is this player's score and score1 the opponent's. Both must
                        // parse, but they are read only once the game is finished.
                        int theirScore = Integer.parseInt(gameObj.get("score1"));

                        // The same order as the local-game result: theyResigned means a win, then
                        // youResigned means a loss, and otherwise the scores decide. For example,
                        // 250 against 250 shows a tie.
                        winLoss.setText(gameObj.get("theyResigned").equalsIgnoreCase("True") ? LanguageManager.getSingleton().getLocalizedString(R.string.win) : gameObj.get("youResigned").equalsIgnoreCase("True") ? LanguageManager.getSingleton().getLocalizedString(R.string.loss) : myScore > theirScore ? LanguageManager.getSingleton().getLocalizedString(R.string.win) : myScore < theirScore ? LanguageManager.getSingleton().getLocalizedString(R.string.loss) : myScore == theirScore ? LanguageManager.getSingleton().getLocalizedString(R.string.tie) : "");
                        winLoss.setVisibility(View.VISIBLE);
                        // The meter of a finished game gives way to the win or loss label.
                        progressBar.setVisibility(View.GONE);
                    }

                    //************ check if accepted ********
                    if (gameObj.get("recipientAccepted").equalsIgnoreCase("False")) {
                        //** hide progress bar
                        progressBar.setVisibility(View.GONE);
                    }

                    //************ check if challenge ********
                    if (gameObj.get("computerChallenge").equalsIgnoreCase("True")) {
                        //** show trophy
                        challenge.setVisibility(View.VISIBLE);
                        //** hide statistics arrow
                        expandButton.setVisibility(View.GONE);
                    } else {
                        // Only non-challenge games get the statistics toggle, so only they can
                        // expand to show rank, highest play and highest score.
                        challenge.setVisibility(View.INVISIBLE);
                        //** show statistics arrow
                        expandButton.setVisibility(View.VISIBLE);
                    }

                    //************ set avatar image
                    final ImageView imageView = itemView.findViewById(R.id.icon);
                    // Opponent avatars fall back to the generic icon when no URL comes back, so a
                    // recycled row does not keep another player's picture.
                    rm.fetchImageURL(gameObj.get("image"), 100, new RestMonkeyListener() {
                        @Override
                        public void fetchImageURLComplete(String url) {
                            if (url != null) {
                                gm.loadAvatar(imageView, url, false);
                            } else {
                                imageView.setImageResource(R.drawable.genavatar_icon);
                            }
                        }
                    });

                    // Applied after the finished and acceptance checks, this global setting can
                    // only hide the meter further.
                    if (!gm.showGameProgressBar()) {
                        progressBar.setVisibility(View.GONE);
                    }


                    //** try to get previous data for this user
                    if (gameObj.get("highestScore") != null) {
                        // Each statistic is written only when its key is present. When a key is
                        // absent, the TextView is left as it was.
                        highestScore.setText(gameObj.get("highestScore"));
                    }
                    if (gameObj.get("highestMove") != null) {
                        highestPlay.setText(gameObj.get("highestMove"));
                    }

                    if (gameObj.get("rank") != null) {
                        rank.setText(gameObj.get("rank"));
                    }
                    // set onclick listener
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            v.setScaleX(0.97f);
                            v.setScaleY(0.97f);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    v.setScaleX(1f);
                                    v.setScaleY(1f);
                                }
                            }, 200);

                            //** have a cell click for each type
                            gm.getGamesFragment().gameCellClick(gameObj);
                        }
                    });
                }

                //** check if the selectedItem corresponds to my position
                if (expandButton != null) {
                    // Once the branches are done, the toggle state and expansion are synced to
                    // selectedItem without animation, so rows that scroll into view appear
                    // directly in their right state.
                    expandButton.setSelected(isSelected);
                    expandableLayout.setExpanded(isSelected, false);
                }
            }

        }

        @Override
        public void onClick(View v) {
            // The previously expanded row is found through the RecyclerView. When that row is off
            // screen, the lookup returns null, and its collapsed state is applied at its next bind
            // instead.
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(selectedItem);
            if (holder != null) {
                ImageView invisibleButton = holder.expandButton;
                if (invisibleButton != null) {
                    invisibleButton.setSelected(false);
                    // The old row collapses with animation. When the tapped row is itself the open
                    // one, this collapses it, and the check below then only clears the selection.
                    holder.expandableLayout.collapse();
                }
            }

            //set interpolator
            expandableLayout.setInterpolator(new OvershootInterpolator());
            int item = getBindingAdapterPosition();
            // Example: with row 3 open, tapping row 3 closes it and clears selectedItem to -1.
            // Tapping row 5 instead closes row 3, opens row 5 and sets selectedItem to 5.
            if (item == selectedItem) {
                selectedItem = UNSELECTED;
            } else {
                expandButton.setSelected(true);
                expandableLayout.expand();
                selectedItem = item;
                // After expanding, the row switches to a decelerating interpolator, so a later
                // collapse triggered from another row's tap does not overshoot.
                expandableLayout.setInterpolator(new DecelerateInterpolator());
            }

            //** save for restoring when leaving and returning to activity
            gm.getGamesFragment().selectedItem = selectedItem;

        }

        @Override
        public void onExpansionUpdate(float expansionFraction, int state) {
            // Only the expanding state triggers scrolling. It keeps the opening panel in view
            // while it grows.
            if (state == ExpandableLayout.State.EXPANDING) {
                int pos = getBindingAdapterPosition();
                // NO_POSITION means the holder is no longer bound to a row, for example during
                // removal, so there is nothing to scroll to.
                if (pos != RecyclerView.NO_POSITION) recyclerView.smoothScrollToPosition(pos);
            }
        }
    }

    //************************************************************************************************
    //*                              GameAdapter convertDateString
    //************************************************************************************************
    public String convertDateString(String dateString, boolean useExpires) {
        //** check if this is a challenge
        if (useExpires) {
            // The challenge path hands the end date and the localized "ends in" text to
            // convertChallengeDateString and returns its result unchanged.
            return gm.convertChallengeDateString(dateString, LanguageManager.getSingleton().getLocalizedString(R.string.ends_in));
        } else {
            //** convert float string to long date
            long timestamp = Long.parseLong(dateString.replace(".0", "")) * 1000;
            //** convert to joda
            DateTime now = DateTime.now();
            // The stored value is in seconds, possibly with a trailing ".0". For example, "90.0"
            // becomes 90 and then 90000 ms. Every ".0" in the string is removed, and text that
            // still is not a whole number makes parseLong throw.
            DateTime then = new DateTime(timestamp);
            //** calculate difference
            Period period = new Period(then, now, PeriodType.dayTime());
            //** localized date strings
            String daysString = LanguageManager.getSingleton().getLocalizedString(R.string.days);
            // The dayTime period type has no weeks or months, so all elapsed days land in getDays.
            // Exactly 1 picks the singular word for days, hours and minutes.
            if (period.getDays() == 1) {
                daysString = LanguageManager.getSingleton().getLocalizedString(R.string.day);
            }
            String hoursString = LanguageManager.getSingleton().getLocalizedString(R.string.hrs);
            if (period.getHours() == 1) {
                hoursString = LanguageManager.getSingleton().getLocalizedString(R.string.hr);
            }
            String minuteString = LanguageManager.getSingleton().getLocalizedString(R.string.mins);
            if (period.getMinutes() == 1) {
                minuteString = LanguageManager.getSingleton().getLocalizedString(R.string.min);
            }

            // Only the largest units are shown. For example, 9 days 5 hours gives "9 days ago", 2
            // days 3 hours gives "2 days 3 hrs ago", 4 hours 1 minute gives "4 hrs 1 min ago", and
            // under one minute gives the "just now" text. A timestamp in the future has negative
            // fields and also ends at "just now".
            String startsText = LanguageManager.getSingleton().getLocalizedString(R.string.ago);

            //** show biggest measurement
            if (period.getDays() > 6) {
                //** show days
                return period.getDays() + " " + daysString + " " + startsText;
            } else if (period.getDays() > 0) {
                //** show days and hours
                return period.getDays() + " " + daysString + " " +  period.getHours() + " " + hoursString + " " + startsText;
            } else if (period.getHours() > 0) {
                //** show hours and minutes
                return period.getHours() + " " + hoursString + " " + period.getMinutes() + " " + minuteString + " " + startsText;
            } else if (period.getMinutes() > 0) {
                //** show minutes only
                return period.getMinutes() + " " + minuteString + " " + startsText;
            } else {
                //** just now
                return LanguageManager.getSingleton().getLocalizedString(R.string.just_now);
            }
        }
    }

    /**
     * Turns the raw "editButton" value into a menu label. Null gives an empty title.
     */
    private String getLocalizedGameAction(String str) {
        if (str == null) {
            return "";
        }

        // The switch on a String matches case-sensitively, so "Resign", "Hide" and "Delete" are
        // localized, while any other value such as "resign" or "Forfeit" is shown with " Game"
        // appended, unlocalized.
        switch (str) {
            case "Resign":
                return LanguageManager.getSingleton().getLocalizedString(R.string.resign_game);
            case "Hide":
                return LanguageManager.getSingleton().getLocalizedString(R.string.hide_game);
            case "Delete":
                return LanguageManager.getSingleton().getLocalizedString(R.string.delete_game);
            default:
                return str + " Game";
        }
    }
}
