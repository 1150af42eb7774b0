/*
 * Builds the options screen. onCreateView inflates the layout and wires the back button.
 * onViewCreated then runs initOptions, which sets each switch from a boolean in gm.upwordsPrefs
 * and attaches a listener. Each listener writes the new value back through gm.upwordsPrefsEditor,
 * and several also refresh the game board or the online games list at once. The font-size switch
 * is the exception: it saves only after the user agrees to restart the activity, and it uses the
 * cancelHit field to undo a cancelled toggle without reopening its dialog.
 */
package com.torlenex.upwords;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.torlenex.upwords.Kotlin.ComposeHelpersKt;

public class OptionsFragment extends MyFragment {

    /**
     * Set just before the font-size switch is flipped back after a cancelled restart. The listener
     * fired by that flip sees it, clears it and returns, so the dialog does not open a second
     * time.
     */
    boolean cancelHit=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the layout for this fragment */
        View v = inflater.inflate(R.layout.options_fragment,null);

        // The layout is inflated with a null parent, so the root's XML layout params are not
        // applied; the root is set to fill its parent here instead.
        RelativeLayout rl = (RelativeLayout)v.findViewById(R.id.rl);
        rl.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView b = (ImageView) v.findViewById(R.id.backbutton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gm.activity.goBack(v);
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only when gm reports animations disabled is this fragment passed to
        // gm.alertWordRemoveAnimations; with animations on, nothing extra happens.
        if(!gm.animationsEnabled()) {
                gm.alertWordRemoveAnimations(this);
        }

        // This must run here and not in onCreateView, because initOptions gets its views through
        // getView(), which stays null until onCreateView has returned.
        initOptions();
    }

    public void initOptions() {
        View v=getView();
        Button b = (Button)v.findViewById(R.id.themeButton);
        // Every button and switch on this screen gets the same 18f size through gm.
        gm.forceButtonSize(b,18f);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemesFragment fragment = new ThemesFragment();
                gm.activity.pushFragment(fragment, true, "ThemesFragment");
            }
        });

        b = (Button)v.findViewById(R.id.languageButton);
        gm.forceButtonSize(b,18f);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComposeHelpersKt.showLanguageBottomSheet(gm.activity);
            }
        });

        // override font size
        final SwitchCompat fontSizeSwitch = (SwitchCompat)v.findViewById(R.id.fontSizeSwitch);
        // The checked state is set before the listener is attached, so loading the saved value
        // never opens the restart dialog. The second getBoolean argument is used when the key was
        // never saved, here true.
        fontSizeSwitch.setChecked(gm.upwordsPrefs.getBoolean("overrideFontSize",true));
        gm.forceSwitchSize(fontSizeSwitch, 18f);
        fontSizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Trace of a cancel: the user turns the switch on and the dialog opens. They press
                // Cancel, and 300 ms later cancelHit becomes true and the switch is set back to
                // off. That fires this listener with false, which resets cancelHit and returns, so
                // the preference keeps its old value.
                if(cancelHit) {
                    cancelHit=false;
                    return;
                }

                // The preference is not written at this point; while the dialog is open the switch
                // shows the new state, but only ok stores it.
                gm.banner("left", "Alert", "UPWORDS must restart to enable this font option.", true, false, 0, 0, 2, new MyDialogListener() {
                    @Override
                    public void ok(String v) {
                        // isChecked is the value captured from the toggle that opened this dialog.
                        gm.upwordsPrefsEditor.putBoolean("overrideFontSize", isChecked);
                        gm.upwordsPrefsEditor.apply();

                        // The activity is finished and relaunched with its own intent, flagged
                        // NEW_TASK and CLEAR_TASK, so it comes back in a fresh task rather than on
                        // top of the old one.
                        gm.activity.finish();
                        Intent intent=gm.activity.getIntent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        gm.activity.startActivity(intent);
                    }

                    @Override
                    public void cancel(String v) {
                        // A Handler built without a looper binds to the calling thread's looper,
                        // here the UI thread that ran cancel, so the delayed flip-back runs on
                        // that thread.
                        Handler h=new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cancelHit=true;
                                // Setting the opposite state is a real state change, so the
                                // listener fires again; cancelHit, set on the line above, makes
                                // that call a no-op.
                                fontSizeSwitch.setChecked(!isChecked);
                            }

                        },300);
                    }

                    @Override
                    public void onDialogHidden() {

                    }
                }).configButtonTitles("Restart?","Cancel");
            }
        });

        // play sounds
        final SwitchCompat soundSwitch = (SwitchCompat)v.findViewById(R.id.soundSwitch);
        // The sound switch only stores its value. So do the zoom, game progress, word glow, last
        // move, play confirmation and both notification switches. None of them refreshes anything
        // from here.
        soundSwitch.setChecked(gm.upwordsPrefs.getBoolean("playSounds",true));
        gm.forceSwitchSize(soundSwitch,18f);
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("playSounds",isChecked);
                gm.upwordsPrefsEditor.apply();
            }
        });

        // auto zoom
        final SwitchCompat zoomSwitch = (SwitchCompat)v.findViewById(R.id.zoomSwitch);
        zoomSwitch.setChecked(gm.upwordsPrefs.getBoolean("autoZoom",true));
        gm.forceSwitchSize(zoomSwitch,18f);
        zoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("autoZoom",isChecked);
                gm.upwordsPrefsEditor.apply();
            }
        });

        // show game progress
        final SwitchCompat gameProgressSwitch = (SwitchCompat)v.findViewById(R.id.gameProgressSwitch);
        gameProgressSwitch.setChecked(gm.upwordsPrefs.getBoolean("showGameProgress",true));
        gm.forceSwitchSize(gameProgressSwitch,18f);
        gameProgressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("showGameProgress",isChecked);
                gm.upwordsPrefsEditor.apply();
            }
        });

        // reverse game order
        final SwitchCompat reverseSwitch = (SwitchCompat)v.findViewById(R.id.reverseSwitch);
        // reverseGameOrder is the only option on this screen that defaults to false when never
        // saved.
        reverseSwitch.setChecked(gm.upwordsPrefs.getBoolean("reverseGameOrder",false));
        gm.forceSwitchSize(reverseSwitch,18f);
        reverseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("reverseGameOrder",isChecked);
                gm.upwordsPrefsEditor.apply();
                // The online games list is rebuilt at once so the new order shows. It is reached
                // without a null check, so gm.activity.onlineGamesFragment must exist when this
                // switch is toggled.
                gm.activity.onlineGamesFragment.rebuildListView();
            }
        });

        // highlight base word
        SwitchCompat baseHighlightSwitch = (SwitchCompat)v.findViewById(R.id.baseHighlightSwitch);
        baseHighlightSwitch.setChecked(gm.upwordsPrefs.getBoolean("baseHighlight",true));
        gm.forceSwitchSize(baseHighlightSwitch,18f);
        baseHighlightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("baseHighlight",isChecked);
                gm.upwordsPrefsEditor.apply();
                // Anchor spots are recomputed straight away so the highlight change shows on the
                // current board.
                gm.activity.gameBoard.tileBoard.setValidAnchorSpots();
            }
        });

        // show rank badge
        SwitchCompat rankBadgeSwitch = (SwitchCompat)v.findViewById(R.id.showRankBadgeSwitch);
        rankBadgeSwitch.setChecked(gm.upwordsPrefs.getBoolean("showRankBadge",true));
        gm.forceSwitchSize(rankBadgeSwitch,18f);
        rankBadgeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("showRankBadge",isChecked);
                gm.upwordsPrefsEditor.apply();
                // When on, the badge is shown on the tile board at its currentPointsTile. When
                // off, both the badge and its popup are hidden, so no popup stays open without its
                // badge.
                if(isChecked)
                    gm.activity.gameBoard.tileBoard.rankBadge.show(gm.activity.gameBoard.tileBoard,gm.activity.gameBoard.tileBoard.currentPointsTile,false);
                else {
                    gm.activity.gameBoard.tileBoard.rankBadge.hide();
                    gm.activity.gameBoard.tileBoard.rankPopup.hide();
                }
            }
        });

        // show remove ads button
        SwitchCompat removeAdsSwitch = (SwitchCompat) v.findViewById(R.id.showRemoveAdsSwitch);
        removeAdsSwitch.setChecked(gm.upwordsPrefs.getBoolean("showRemoveAdsButton",true));
        gm.forceSwitchSize(removeAdsSwitch,18f);
        removeAdsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("showRemoveAdsButton",isChecked);
                gm.upwordsPrefsEditor.apply();
                // The game UI is updated at once so the button's visibility follows the new value.
                gm.activity.gameBoard.updateGameUI();
            }
        });

        // show word glow
        SwitchCompat wordGlowSwitch = (SwitchCompat)v.findViewById(R.id.wordGlowSwitch);
        wordGlowSwitch.setChecked(gm.upwordsPrefs.getBoolean("wordGlow",true));
        gm.forceSwitchSize(wordGlowSwitch,18f);
        wordGlowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("wordGlow",isChecked);
                gm.upwordsPrefsEditor.apply();
            }
        });

        LinearLayout wordGlowLayout = (LinearLayout) v.findViewById(R.id.wordGlowLayout);
        // The whole word glow row is visible only when gm.rc.hasWordGlow() is true; its switch is
        // wired either way.
        if(gm.rc.hasWordGlow())
            wordGlowLayout.setVisibility(View.VISIBLE);
        else
            wordGlowLayout.setVisibility(View.GONE);

        // last move summary
        SwitchCompat lastMoveSwitch = (SwitchCompat)v.findViewById(R.id.lastMoveSwitch);
        lastMoveSwitch.setChecked(gm.upwordsPrefs.getBoolean("lastMoveSummary",true));
        gm.forceSwitchSize(lastMoveSwitch,18f);
        lastMoveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("lastMoveSummary",isChecked);
                gm.upwordsPrefsEditor.apply();
            }
        });

        // show play confirmation dialog
        SwitchCompat playConfSwitch = (SwitchCompat)v.findViewById(R.id.playConfSwitch);
        playConfSwitch.setChecked(gm.upwordsPrefs.getBoolean("playConfirmationDialog",true));
        gm.forceSwitchSize(playConfSwitch,18f);
        playConfSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("playConfirmationDialog",isChecked);
                gm.upwordsPrefsEditor.apply();
            }
        });

        // show in app notifications
        SwitchCompat notifySwitch = (SwitchCompat)v.findViewById(R.id.notifySwitch);
        notifySwitch.setChecked(gm.upwordsPrefs.getBoolean("inGameNotifications",true));
        gm.forceSwitchSize(notifySwitch,18f);
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("inGameNotifications",isChecked);
                gm.upwordsPrefsEditor.apply();
            }
        });

        // in app notification sound
        SwitchCompat notifySoundSwitch = (SwitchCompat)v.findViewById(R.id.notifySound);
        notifySoundSwitch.setChecked(gm.upwordsPrefs.getBoolean("notificationSounds",true));
        gm.forceSwitchSize(notifySoundSwitch,18f);
        notifySoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gm.upwordsPrefsEditor.putBoolean("notificationSounds",isChecked);
                gm.upwordsPrefsEditor.apply();
            }
        });
    }
}
