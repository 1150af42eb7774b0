/*
 * Shows a modal dictionary panel over the game: a row of word buttons built from a game's played
 * words, and a web view that loads the definition of whichever word is tapped. Words come either
 * preset in words or fetched by gameID through getHisotry, and buildWordButtons turns them into
 * buttons and loads the newest entry at once. onStart fades in the background and slides the
 * dialog up by size pixels, a height the layout listener keeps current. hide runs the reverse
 * animation, animFinish removes the fragment, and onDestroy fires onClose at most once. The web
 * view client retries a page that failed with a connection error once per URL after a short delay.
 */
package com.torlenex.upwords;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DictionaryFragment extends MyFragment {
    /**
     * Distance in pixels the dialog slides on show and hide; the layout listener replaces this
     * default with the dialog's measured height.
     */
    public int size = 100;
    public int sizeW = 100;
    /**
     * Duration in milliseconds of every show and hide animation.
     */
    public int speed = 300;
    /**
     * Set by the first hide that has a view, so later calls, such as repeated taps on the
     * background or close button, don't start a second exit animation.
     */
    private boolean hideStarted = false;
    private AnimatorSet hideSet = null;

    public String gameID = null;
    public WebView webView = null;
    public LinearLayout buttonLayout = null;
    /**
     * Each element is read by buildWordButtons as a map holding a "word" entry.
     */
    public ArrayList words = null;
    public String currentWord = null;
    /**
     * Compared case-insensitively against "es" to pick the Spanish dictionary site; any other
     * value uses the English one.
     */
    public String language = "en";
    /**
     * URLs already retried once after a connection error; a URL stays here for the fragment's
     * life, so it is never retried a second time.
     */
    private final HashSet<String> retriedUrls = new HashSet<String>();
    /**
     * Run at most once, from onDestroy through fireOnClose, and cleared before it runs.
     */
    public Runnable onClose = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dictionary_fragment,null);
        Button closeButton = view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        Button infoButton = view.findViewById(R.id.infoButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = LanguageManager.getSingleton().getLocalizedString(R.string.dictionary_info_message);
                // Shows a localized info banner with its spinner turned off, since nothing is
                // loading.
                MyDialogFragment dialog = gm.banner("global", LanguageManager.getSingleton().getLocalizedString(R.string.info), message, true, true, 0, 0, 1, null);
                dialog.hideSpinner = true;
            }
        });

        RelativeLayout modalBackground = (RelativeLayout) view.findViewById(R.id.modalBackground);
        // Any touch on the dimmed background, of any action, closes the panel; returning true
        // consumes the event.
        modalBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hide();
                return true;
            }
        });

        RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
        // Consuming every touch on the dialog keeps taps inside it from reaching the modal
        // background handler, which would close the panel; hide removes this listener before
        // animating out.
        dialog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);

        ViewTreeObserver vto = dialog.getViewTreeObserver();
        final RelativeLayout dialog2 = (RelativeLayout) view.findViewById(R.id.dialog);
        // The listener is never removed, so it runs on every layout pass and size follows the
        // dialog's latest height before each slide animation.
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        size = dialog2.getHeight();
                        // On landscape tablets, pad the dialog sideways to keep it roughly square.
                        int paddingDiff2 = view.getWidth() - view.getHeight();
                        // For example a 1920x1200 landscape root gives a difference of 720, so 360
                        // pixels go on each side; in every other case the sideways padding is
                        // reset to zero.
                        if (gm.isTablet() && !gm.isPortrait()) {
                            dialog2.setPadding(paddingDiff2 / 2, dialog2.getPaddingTop(),paddingDiff2 / 2,dialog2.getPaddingBottom());
                        } else {
                            dialog2.setPadding(0, dialog2.getPaddingTop(),0,dialog2.getPaddingBottom());
                        }
                    }
                }
        );

        webView = (WebView) view.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                if (errorCode != WebViewClient.ERROR_HOST_LOOKUP
                        && errorCode != WebViewClient.ERROR_CONNECT
                        && errorCode != WebViewClient.ERROR_TIMEOUT
                        && errorCode != WebViewClient.ERROR_IO) {
                    // Only connection-level errors are retried.
                    return;
                }
                if (failingUrl == null) return;

                // Only retry once per unique URL; then give up and show the error
                // page as usual so transient failures can't loop indefinitely.
                if (!retriedUrls.add(failingUrl)) return;

                // The reload waits 700 ms and reads the webView field at that time, so it is
                // skipped if the field is null by then.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            webView.loadUrl(failingUrl);
                        }
                    }
                }, 700);
            }
        });
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the dictionary pages, and wide viewport is
        // off so pages lay out to the view's own width.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setDomStorageEnabled(true);
        // Use a fixed Chrome user agent instead of the WebView default.
        webSettings.setUserAgentString("Mozilla/5.0 AppleWebKit/535.19 Chrome/56.0.0 Mobile Safari/535.19");

        buttonLayout = (LinearLayout) view.findViewById(R.id.buttonLayout);
        buttonLayout.setHorizontalScrollBarEnabled(true);
        TextView title = (TextView) view.findViewById(R.id.dict_title);
        title.setText(LanguageManager.getSingleton().getLocalizedString(R.string.dictionary));
        if (!gm.rc.hasDictionary()) {
            title.setText(LanguageManager.getSingleton().getLocalizedString(R.string.dictionary_trial));
        }
        // Preset words take priority; otherwise a gameID starts a server fetch that builds the
        // buttons when it returns, and with neither the button row stays empty and no page loads.
        if (words != null) {
            buildWordButtons(words);
        } else if (gameID != null) {
            getHisotry();
        }
    }

    public void getHisotry() {
        print("Getting History");
        rm.getHistory(gameID, new RestMonkeyListener() {
            @Override
            public void foundError(String s) {
                // Errors go to the global error display; a null message is ignored.
                if (s != null) RestMonkey.getSingleton().displayError(s, "global");
            }

            @Override
            public void getHistoryComplete(ArrayList w) {
                super.getHistoryComplete(w);
                // The response can arrive after the fragment has been detached, when there is no
                // context to create buttons with, so the result is dropped.
                if (getContext() == null) return;

                words = w;
                buildWordButtons(words);
            }
        });
    }

    /**
     * Normalizes the word and points the web view at its dictionary page, recording the normalized
     * form in currentWord.
     */
    public void loadCurrentWord(String word) {
        if (word == null) return;
        if (webView == null) return;

        // Keep only letters so the word is clean for the dictionary URL.
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (Character.isLetter(c)) cleaned.append(c);
        }
        // For example "Don't!" becomes "dont"; accented letters pass Character.isLetter and are
        // kept. A word with no letters returns early and leaves currentWord and the page
        // unchanged.
        String lower = cleaned.toString().toLowerCase();
        if (lower.isEmpty()) return;

        currentWord = lower;

        String url;
        // Uri.encode escapes spaces and non-ASCII letters so the word is valid as a URL path
        // segment.
        if (language.equalsIgnoreCase("es")) {
            url = "https://dle.rae.es/" + Uri.encode(lower) + "?m=form";
        } else {
            url = "https://www.merriam-webster.com/dictionary/" + Uri.encode(lower);
        }

        // Failed loads are retried by the onReceivedError handler.
        webView.loadUrl(url);
    }

    /**
     * Adds one button per space-separated piece of each entry's "word", walking the list from last
     * to first so the newest entry's buttons come first in the row. Existing buttons are kept, so
     * a second call appends a second set.
     */
    public void buildWordButtons(ArrayList<HashMap<String,String>> words) {
        for (int i = words.size()-1; i >= 0; i--) {
            String wordString = words.get(i).get("word");
            String[] pieces = wordString.split(" ");
            for (String piece : pieces) {
                piece = piece.trim();
                final String wordPiece = piece;
                Button b = new Button(getContext());

                Typeface f = ResourcesCompat.getFont(gm.activity, R.font.bulo_rounded_bold_italic);
                b.setTypeface(f);

                b.setTextSize(20);
                b.setText(wordPiece);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = 10;
                params.setMargins(margin,margin,margin,margin);
                b.setLayoutParams(params);

                final int[] textSizeAttr = new int[] { R.attr.buttonTextColor };
                // Text color comes from the app theme's buttonTextColor attribute, with opaque
                // white as the fallback when it is unset.
                TypedArray a = getContext().obtainStyledAttributes(R.style.AppBaseTheme, textSizeAttr);
                int textColor = a.getColor(0,0xFFFFFFFF);
                b.setTextColor(textColor);
                b.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.game_button));

                // Every piece of the last entry is loaded in turn and each load replaces the one
                // before, so the page ends on that entry's final piece. For example entries "cat"
                // and "up on" give buttons up, on, cat and leave "on" loading.
                if (i == words.size()-1) {
                    loadCurrentWord(wordPiece);
                }

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadCurrentWord(wordPiece);
                    }
                });
                buttonLayout.addView(b);
            }
        }
    }
    /**
     * Sets the dialog's frame margins from its current size: left and right are 5% of its width,
     * top 5% of its height, bottom the ad banner height plus 10 pixels. A 1000x800 dialog with a
     * 150-pixel banner gets 50, 40, 50 and 160. Before layout the width and height are zero,
     * leaving only the bottom margin.
     */
    public void updateSizeInfo() {
        print("updateSizeInfo..");
        View view = getView();
        if (view != null) {
            RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);


            int bannerHeight = 0;
            if (gm.adSize != null) {
                bannerHeight = (int) gm.adSize.getHeightInPixels(getContext());
            }

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
            int left = (int) Math.round(dialog.getWidth() * 0.05);
            int right = (int) Math.round(dialog.getHeight() * 0.05);
            int yTop = (int) Math.round(dialog.getWidth() * 0.05);
            int yBottom = bannerHeight + 10;
            params2.setMargins(left, right, yTop, yBottom);
            dialog.setLayoutParams(params2);
        }
    }
    /**
     * Fades the modal background from transparent to opaque over speed milliseconds.
     */
    public void showModalBackground() {
        View view = getView();
        if (view != null) {
            RelativeLayout modalBG = (RelativeLayout) view.findViewById(R.id.modalBackground);
            AnimatorSet set = new AnimatorSet();
            ValueAnimator move = ObjectAnimator.ofFloat(modalBG, "alpha", 0f, 1f);
            move.setDuration(speed);
            move.setEvaluator(new FloatEvaluator());

            set.playTogether(move);
            set.start();
        }
    }
    /**
     * Disables the sliding menu while the panel is open, then slides the dialog up from size
     * pixels below its resting place while fading it in.
     */
    public void show() {
        gm.activity.getSlidingMenu().setSlidingEnabled(false);
        View view = getView();
        if (view != null) {
            RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);

            AnimatorSet set = new AnimatorSet();
            ValueAnimator move = ObjectAnimator.ofFloat(dialog, "translationY", size, 0);
            move.setDuration(speed);
            move.setEvaluator(new FloatEvaluator());
            ValueAnimator move3 = ObjectAnimator.ofFloat(dialog, "alpha", 0, 1);
            move3.setDuration(speed);
            move3.setEvaluator(new FloatEvaluator());

            set.playTogether(move, move3);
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
    }

    public void hide() {
        // The sliding menu is turned back on only in portrait; in landscape it stays as show left
        // it.
        if (gm.isPortrait()) gm.activity.getSlidingMenu().setSlidingEnabled(true);
        View view = getView();
        // With no view there is nothing to animate, so the fragment is popped right away through
        // the activity.
        if (view == null) {
            gm.activity.popDialogFragment(this);
        }
        if (view != null && !hideStarted) {
            hideStarted = true;
            RelativeLayout dialog = (RelativeLayout) view.findViewById(R.id.dialog);
            final RelativeLayout modalBG = (RelativeLayout) view.findViewById(R.id.modalBackground);
            hideSet = new AnimatorSet();
            // Each animation starts from the dialog's and background's current translation and
            // alpha rather than fixed values, so the exit begins from wherever they are.
            ValueAnimator move = ObjectAnimator.ofFloat(dialog, "translationY", dialog.getTranslationY(), size);
            move.setDuration(speed);
            move.setEvaluator(new FloatEvaluator());
            ValueAnimator move2 = ObjectAnimator.ofFloat(dialog, "alpha", dialog.getAlpha(), 0);
            move2.setDuration(speed);
            move2.setEvaluator(new FloatEvaluator());
            ValueAnimator move3 = ObjectAnimator.ofFloat(modalBG, "alpha", modalBG.getAlpha(), 0f);
            move3.setDuration(speed);
            move3.setEvaluator(new FloatEvaluator());
            hideSet.playTogether(move, move2, move3);
            dialog.setOnTouchListener(null);
            hideSet.start();

            final DictionaryFragment me = this;

            // Once all three animations end, animFinish removes the fragment, which in turn leads
            // to onDestroy and the onClose callback.
            hideSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    me.animFinish();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }
    /**
     * commitAllowingStateLoss lets the removal go through even after the activity's state has been
     * saved, where a plain commit would throw. With no activity the method returns without
     * removing anything.
     */
    public void animFinish() {
        Activity a = getActivity();
        if (a == null) return;
        FragmentManager frm = a.getFragmentManager();
        if (frm != null) frm.beginTransaction().remove(this).commitAllowingStateLoss();
        hideSet = null;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Start fully transparent, then animate in.
        RelativeLayout dialog = (RelativeLayout) getView().findViewById(R.id.dialog);
        RelativeLayout modalBG = (RelativeLayout) getView().findViewById(R.id.modalBackground);

        dialog.setAlpha(0);
        modalBG.setAlpha(0);

        // onStart runs on every start of the fragment, so returning to it replays the fade and
        // slide; getView is assumed non-null here.
        showModalBackground();
        show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fireOnClose();
    }

    private boolean onCloseFired = false;

    /**
     * The flag makes this a one-shot, and onClose is cleared before it runs so the fragment no
     * longer holds the runnable.
     */
    private void fireOnClose() {
        if (onCloseFired) return;
        onCloseFired = true;
        Runnable r = onClose;
        onClose = null;
        if (r != null) r.run();
    }
}
