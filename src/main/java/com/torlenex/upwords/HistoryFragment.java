/*
 * Shows a game's move history as a modal dialog that slides up over a fading backdrop and removes
 * itself once it slides away. On start it hides both layers, clears the list, then loads moves
 * from the locally stored game matching gameID, or from the server when there is none. Either path
 * ends in buildListView, which turns the moves into label, word and spacer rows for
 * UpwordsListArrayAdapter. The slide distance is the dialog height captured by a layout listener.
 * Tapping the close button or the backdrop runs hide(), whose animation end removes the fragment,
 * while tapping a row offers to challenge thierName to a new game.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class HistoryFragment extends MyFragment {

    /**
     * Orders maps by their "nick" value using String.compareTo, which is case-sensitive; a first
     * argument without "nick" throws NullPointerException.
     */
    public static Comparator<HashMap<String,String>> NAME = new Comparator<HashMap<String,String>>() {
        public int compare(HashMap<String,String> h0, HashMap<String,String> h1) {
            return h0.get("nick").compareTo(h1.get("nick"));
        }
    };

    public RestMonkey rm = RestMonkey.getSingleton();
    public GlobalMonkey gm = GlobalMonkey.getSingleton();
    public String gameID = null;
    /**
     * Set by the first hide() that finds a view and never cleared here, so later calls do nothing
     * and the exit animation starts only once per instance.
     */
    private boolean hideStarted = false;
    /**
     * Holds the running exit animation; animFinish clears it once the fragment has been removed.
     */
    private AnimatorSet hideSet = null;
    /**
     * Duration in milliseconds of every show and hide animator.
     */
    public int speed = 300;
    /**
     * Vertical slide distance in pixels; it is 100 until the layout listener replaces it with the
     * measured dialog height.
     */
    public int size = 100;
    public int sizeW = 100;
    /**
     * Names used in the per-run score labels; thierName is also the player a row tap offers to
     * challenge.
     */
    public String yourName = "";
    public String thierName = "";
    public boolean centerPadding = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.history_fragment, null);

        FrameLayout rl = (FrameLayout) view.findViewById(R.id.rl);

        final RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
        // Runs on every layout pass of the tree, not only the first, so size and padding follow
        // rotations and resizes. The padding is the root's width minus its height, split across
        // both sides: on a 1280x800 landscape tablet that is 480, giving 240 left and right. In
        // every other case the horizontal padding is reset to 0.
        dialog.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        size = dialog.getHeight();
                        int width = view.getWidth();
                        int height = view.getHeight();
                        int padding = width - height;

                        // Center the dialog horizontally on landscape tablets
                        if (gm.isTablet() && !gm.isPortrait())
                            dialog.setPadding(padding/2, dialog.getPaddingTop(), padding/2, dialog.getPaddingBottom());
                        else
                            dialog.setPadding(0, dialog.getPaddingTop(), 0, dialog.getPaddingBottom());

                    }
                });

        Button closeButton = (Button) view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        RelativeLayout modalBackground = (RelativeLayout) view.findViewById(R.id.modalBackground);
        // Returning true consumes every touch on the backdrop, so nothing beneath it receives
        // touches; each event of a gesture calls hide(), and hideStarted reduces that to a single
        // animation.
        modalBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hide();
                return true;
            }
        });

        ListView historyList = (ListView) view.findViewById(R.id.historyList);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Reads the tapped row's map from the adapter's values list at the position the
                // list reports.
                UpwordsListArrayAdapter adapter = (UpwordsListArrayAdapter) parent.getAdapter();
                final HashMap <String, String> obj = (HashMap<String, String>) adapter.values.get(position);

                // Asks for confirmation with Yes/No buttons relabelled in the current language;
                // only ok sends a game request, to thierName in the current language, and cancel
                // or dismissal does nothing further.
                gm.banner("left", "Send Challenge?", "Challenge " + thierName + " to a game?", true, true, 0, 0, 2, new MyDialogListener() {
                    @Override
                    public void ok(String message) {
                        RestMonkey rm = RestMonkey.getSingleton();
                        rm.sendGameTo(thierName, "nick", "left", LanguageManager.getSingleton().currentLanguage(), new RestMonkeyListener() {
                            @Override
                            public void sendGameComplete(String json) {
                                super.sendGameComplete(json);
                            }

                            @Override
                            public void foundError(String msg) {
                                super.foundError(msg);
                            }
                        });
                    }

                    @Override
                    public void cancel(String message) {

                    }

                    @Override
                    public void onDialogHidden() {

                    }
                }).configButtonTitles(LanguageManager.getSingleton().getLocalizedString(R.string.yes), LanguageManager.getSingleton().getLocalizedString(R.string.no));

            }
        });

        return view;
    }

    /**
     * Sizes the dialog inside its FrameLayout from the dialog's current size: 5% of its width as
     * left and right margins, 10% of its height as top margin, and the banner ad height plus 10
     * pixels as bottom margin. For a 1000x1600 dialog with no ad size known, this gives 50, 160,
     * 50 and 10. It does nothing before the view exists.
     */
    public void updateSizeInfo() {
        View view = getView();
        if (view != null) {
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.dialog);
            int adHeight = (gm.adSize != null ? gm.adSize.getHeightInPixels(getContext()) : 0);
            FrameLayout.LayoutParams lparms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lparms.setMargins((int) Math.round(layout.getWidth() * 0.05), (int) Math.round( layout.getHeight() * 0.1), (int) Math.round(layout.getWidth() * 0.05), adHeight + 10);
            layout.setLayoutParams(lparms);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds from null, which produces an empty adapter and so clears the list.
     */
    public void erase() {
        buildListView(null);
    }

    /**
     * A local game with this ID supplies its stored history directly; otherwise the server is
     * asked and the list is built in the callback. Server errors are shown globally only when a
     * message is present.
     */
    public void getHisotry() {
        print("Getting History");
        Game localgame = gm.getlocalGame(gameID);
        if (localgame != null) {
            buildListView(localgame.gameHistory);
        }
        else
            rm.getHistory(gameID, new RestMonkeyListener() {
                @Override
                public void foundError(String er) {
                    if (er != null)
                        RestMonkey.getSingleton().displayError(er, "global");
                }

                @Override
                public void getHistoryComplete(ArrayList game) {
                    super.getHistoryComplete(game);

                    print("Hisotry is " + game);
                    buildListView(game);
                }
            });
    }

    /**
     * Turns raw moves into display rows. Each move map needs "you" (compared case-insensitively
     * with "True"), "word" and a numeric "score". Pass and swap moves have their score parsed too,
     * so a non-numeric score throws NumberFormatException. A null list gives an empty list, and an
     * empty one gives an alert plus an empty list.
     */
    public void buildListView(ArrayList<HashMap<String, String>> game) {
        View view = getView();
        if (view == null) return;

        ArrayList<HashMap<String, String>> values = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> blankCell = new HashMap<String, String>();
        if (game != null) {
            if (game.size() != 0) {
                // Collections.reverse works in place, so the caller's list, including a local
                // game's stored history, is reordered as well.
                Collections.reverse(game);

                String lastwho = game.get(0).get("you");
                ArrayList<String> subTotal = new ArrayList<String>();

                int count = 0;

                // Sum up the score of each consecutive run of moves by the same player
                for (HashMap<String, String> cell : game) {
                    // Example: moves (True,5), (True,3), (False,4) add up to 8 for the first run.
                    // At the False move the finished run is labelled with yourName, because the
                    // new move is not "True", and counting restarts at 4.
                    if (lastwho.equalsIgnoreCase(cell.get("you"))) {
                        count += Integer.parseInt(cell.get("score"));
                    } else {
                        if (!cell.get("you").equalsIgnoreCase("True"))
                            subTotal.add(yourName + " " +  count + "pts");
                        else
                            subTotal.add(thierName + " " +  count + "pts");

                        count = Integer.parseInt(cell.get("score"));
                        lastwho = cell.get("you");
                    }
                }

                // The last run has no later change of player to close it, so it is labelled here
                // from the final move. In the example, the False move gives thierName 4pts, which
                // leaves subTotal as [yourName 8pts, thierName 4pts].
                if (game.get(game.size() -1).get("you").equalsIgnoreCase("True")) {
                    subTotal.add(yourName + " " +  count + "pts");
                } else {
                    subTotal.add(thierName + " " +  count + "pts");
                }


                blankCell.put("cellType", "blankCell");
                values.add(blankCell);

                // The empty start makes the first move open a run. This loop splits runs with the
                // same case-insensitive comparison as the summing loop, so counter stays within
                // subTotal and each label lands just before its run's moves.
                lastwho = "";

                int counter = 0;
                int word = 1;

                for (HashMap<String, String> cell : game) {
                    if (!lastwho.equalsIgnoreCase(cell.get("you"))) {
                        lastwho = cell.get("you");

                        HashMap<String, String> total = new HashMap<String, String>();
                        total.put("cellType", "labelCell");
                        total.put("title", subTotal.get(counter));

                        values.add(total);
                        counter++;
                    }

                    HashMap<String, String> move = new HashMap<String, String>();
                    move.put("cellType", "wordCell");

                    // Moves whose word contains the *pass or *swap marker show a fixed caption and
                    // no score; all others show the word in upper case with its score.
                    if (cell.get("word").contains("*pass")) {
                        move.put("word", "Passed Turn");
                        move.put("score", "");
                    } else if (cell.get("word").contains("*swap")) {
                        move.put("word", "Swapped Tile");
                        move.put("score", "");
                    } else {
                        move.put("word", cell.get("word").toUpperCase());
                        move.put("score", cell.get("score"));
                    }

                    values.add(move);
                    word += Integer.parseInt(cell.get("score"));

                }

                // Six blank rows pad the end of the list after the last move.
                for (int i = 0; i < 6; i++) {
                    HashMap<String, String> total = new HashMap<String, String>();
                    total.put("cellType", "blankCell");
                    values.add(total);
                }
            } else {
                gm.banner("global", "Alert",
                        "No word history available for this game", false, true, 0, 3, 0, null);
            }
        }

        // A new adapter replaces any earlier rows, which is how erase() clears the list.
        ListView historyList = (ListView) view.findViewById(R.id.historyList);
        historyList.setAdapter( new UpwordsListArrayAdapter(getView().getContext(), values) );
    }

    /**
     * Fades the backdrop from fully transparent to opaque over speed milliseconds.
     */
    public void showModalBackground() {
        View view = getView();
        if (view != null) {
            RelativeLayout modalBackground = (RelativeLayout) view.findViewById(R.id.modalBackground);

            AnimatorSet showSet = new AnimatorSet();
            ValueAnimator anim1 = ObjectAnimator.ofFloat(modalBackground, "alpha", new float[]{0, 1});
            anim1.setDuration(speed);
            anim1.setEvaluator(new FloatEvaluator());

            showSet.playTogether(anim1);
            showSet.start();
        }
    }

    /**
     * Slides the dialog up from size pixels below its resting place while fading it in, both over
     * speed milliseconds.
     */
    public void show() {
        View view = getView();
        if (view != null) {
            RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);

            AnimatorSet showSet = new AnimatorSet();
            ValueAnimator transY1 = ObjectAnimator.ofFloat(dialog, "translationY", new float[]{size, 0});
            transY1.setDuration(speed);
            transY1.setEvaluator(new FloatEvaluator());

            ValueAnimator anim1 = ObjectAnimator.ofFloat(dialog, "alpha", new float[]{0, 1});
            anim1.setDuration(speed);
            anim1.setEvaluator(new FloatEvaluator());

            showSet.playTogether(transY1, anim1);
            showSet.start();
            showSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {}
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
    }

    /**
     * Without a view, the fragment is popped directly through the activity. With one, the exit
     * starts from the dialog's and backdrop's current translation and alpha, so hiding partway
     * through show() continues from where it is instead of jumping.
     */
    public void hide() {

        View view = getView();
        if (view == null) {
            gm.activity.popDialogFragment(this);
        }

        if (view != null && !hideStarted) {
            hideStarted = true;

            final RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
            RelativeLayout modalBackground = (RelativeLayout) view.findViewById(R.id.modalBackground);

            final HistoryFragment me = this;


            this.hideSet = new AnimatorSet();
            ValueAnimator transY1 = ObjectAnimator.ofFloat(dialog, "translationY", new float[]{dialog.getTranslationY(), size});
            transY1.setDuration(speed);
            transY1.setEvaluator(new FloatEvaluator());

            ValueAnimator anim1 = ObjectAnimator.ofFloat(dialog, "alpha", new float[]{dialog.getAlpha(), 0});
            anim1.setDuration(speed);
            anim1.setEvaluator(new FloatEvaluator());

            ObjectAnimator anim2 = ObjectAnimator.ofFloat(modalBackground, "alpha", new float[]{modalBackground.getAlpha(), 0});
            anim1.setDuration(speed);
            anim1.setEvaluator(new FloatEvaluator());

            this.hideSet.playTogether(transY1, anim1, anim2);

            dialog.setOnTouchListener(null);

            this.hideSet.start();
            this.hideSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                // Removal waits for the animation to end, so the slide-out stays visible before
                // the fragment goes.
                @Override
                public void onAnimationEnd(Animator animation) {
                    me.animFinish();
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
    }


    /**
     * Removes this fragment with commitAllowingStateLoss, which lets the commit go through even
     * after the activity's state is saved. When already detached it returns early and leaves
     * hideSet set.
     */
    public void animFinish() {
        Activity activity = getActivity();
        if (activity == null) return;
        FragmentManager fm = activity.getFragmentManager();
        if (fm != null)
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        this.hideSet = null;
    }

    /**
     * Both layers start fully transparent so the fade-ins that follow begin from invisible. The
     * list is cleared before loading so a previous game's rows are not shown while history
     * arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        View view = getView();
        RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
        RelativeLayout modalBackground = (RelativeLayout) view.findViewById(R.id.modalBackground);

        dialog.setAlpha(0);
        modalBackground.setAlpha(0);

        erase();
        getHisotry();
        showModalBackground();
        show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
