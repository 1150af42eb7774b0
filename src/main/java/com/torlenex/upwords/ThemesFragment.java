/*
 * Builds the appearance settings screen: two segmented controls choose tile shape and tile font,
 * and a radio group picks one of six color themes. onCreateView inflates the layout, restores each
 * control from saved preferences or the current theme, and tints the radio backgrounds.
 * onViewCreated attaches the theme listener only afterwards, so the button checked during setup
 * does not fire it. Shape and font choices are written to upwordsPrefs and the board and tray are
 * refreshed at once. Choosing a different theme saves it, saves an offline game in progress, and
 * restarts the app.
 */
package com.torlenex.upwords;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public class ThemesFragment extends MyFragment {

    /**
     * Integer theme codes passed to gm.setTheme; the radio listener maps each button id to one of
     * these, falling back to THEME_Default when no other id matches.
     */
    public static final int THEME_Default = 0;
    public static final int THEME_Scarlet = 1;
    public static final int THEME_Classic = 2;
    public static final int THEME_Nautical = 3;
    public static final int THEME_Coffee = 4;
    public static final int THEME_Spin = 5;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Because the view is inflated with no parent, layout params from the XML root are not
        // applied, which is why the RelativeLayout below is given match_parent sizes in code.
        View v =  inflater.inflate(R.layout.themes_fragment, null);
        RelativeLayout rootLayout = (RelativeLayout)v.findViewById(R.id.rl);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView backButton = (ImageView)v.findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gm.activity.goBack(v);
            }
        });

        // The font may come back null, so both segmented controls apply it only behind a null
        // check.
        Typeface textTypeface = ResourcesCompat.getFont(getActivity(), R.font.bulo_rounded_bold);
        LanguageManager mLocal = LanguageManager.getSingleton();
        IOSSegmentedControl style = (IOSSegmentedControl) v.findViewById(R.id.tileShapeSegmented);
        // The segment order fixes the index stored under "tileShape": rounded 0, beveled 1, spin
        // 2, classic 3, the values TileBase.onDraw branches on.
        style.setSegments(mLocal.getLocalizedString(R.string.rounded),
                mLocal.getLocalizedString(R.string.beveled),
                mLocal.getLocalizedString(R.string.spin),
                mLocal.getLocalizedString(R.string.classic));
        if (textTypeface != null) style.setTextTypeface(textTypeface);
        // Falls back to index 0 when nothing has been saved yet; the listener is attached only
        // after this index is set.
        final int idx = gm.upwordsPrefs.getInt("tileShape", 0);
        style.setSelectedIndex(idx, false);
        style.setOnSegmentSelectedListener(new IOSSegmentedControl.OnSegmentSelectedListener() {
            @Override
            public void onSegmentSelected(int index) {
                // apply updates the in-memory preferences at once and writes to disk later, so the
                // board and tray refresh calls that follow can already read the new value.
                gm.upwordsPrefsEditor.putInt("tileShape", index);
                gm.upwordsPrefsEditor.apply();
                gm.activity.gameBoard.tileBoard.setTileShape();
                gm.activity.gameBoard.tileTray.setTileShape();
            }
        });

        IOSSegmentedControl font = (IOSSegmentedControl) v.findViewById(R.id.tileFontSegmented);
        font.setSegments(mLocal.getLocalizedString(R.string.rounded),
                mLocal.getLocalizedString(R.string.classic));
        if (textTypeface != null) font.setTextTypeface(textTypeface);
        final int idx2 = gm.upwordsPrefs.getInt("tileFont", 0);
        font.setSelectedIndex(idx2, false);
        font.setOnSegmentSelectedListener(new IOSSegmentedControl.OnSegmentSelectedListener() {
            @Override
            public void onSegmentSelected(int index) {
                // A font change goes through the same setTileShape refresh on both board and tray
                // as a shape change.
                gm.upwordsPrefsEditor.putInt("tileFont", index);
                gm.upwordsPrefsEditor.apply();
                gm.activity.gameBoard.tileBoard.setTileShape();
                gm.activity.gameBoard.tileTray.setTileShape();
            }
        });

        RadioGroup opts = (RadioGroup)v.findViewById(R.id.themeRadio);
        // The current theme code is turned into a style resource and compared by style id; any
        // style not matched below checks the default button.
        int rad = gm.getThemeResource(gm.getCurrentTheme());
        if(rad == R.style.Theme_MyApp_Scarlet) {
            RadioButton opt = (RadioButton)v.findViewById(R.id.scarletThemeRadio);
            opt.setChecked(true);
        }
        else if(rad == R.style.Theme_MyApp_Spin) {
            RadioButton opt = (RadioButton)v.findViewById(R.id.spinThemeRadio);
            opt.setChecked(true);
        }
        else if(rad == R.style.Theme_MyApp_Nautical) {
            RadioButton opt = (RadioButton)v.findViewById(R.id.nauticalThemeRadio);
            opt.setChecked(true);
        }
        else if(rad == R.style.Theme_MyApp_Coffee) {
            RadioButton opt = (RadioButton)v.findViewById(R.id.coffeeThemeRadio);
            opt.setChecked(true);
        }
        else if(rad == R.style.Theme_MyApp_Classic) {
            RadioButton opt = (RadioButton)v.findViewById(R.id.classicThemeRadio);
            opt.setChecked(true);
        }
        else {
            RadioButton opt = (RadioButton)v.findViewById(R.id.defaultThemeRadio);
            opt.setChecked(true);
        }

        // Every theme button gets its own tinted state-list background so checked and unchecked
        // states use theme colors.
        adjustColors((RadioButton)v.findViewById(R.id.defaultThemeRadio));
        adjustColors((RadioButton)v.findViewById(R.id.scarletThemeRadio));
        adjustColors((RadioButton)v.findViewById(R.id.nauticalThemeRadio));
        adjustColors((RadioButton)v.findViewById(R.id.coffeeThemeRadio));
        adjustColors((RadioButton)v.findViewById(R.id.classicThemeRadio));
        adjustColors((RadioButton)v.findViewById(R.id.spinThemeRadio));

        gm.forceRadioSize((RadioButton)v.findViewById(R.id.defaultThemeRadio), 18.0f);
        gm.forceRadioSize((RadioButton)v.findViewById(R.id.scarletThemeRadio), 18.0f);
        gm.forceRadioSize((RadioButton)v.findViewById(R.id.nauticalThemeRadio), 18.0f);
        gm.forceRadioSize((RadioButton)v.findViewById(R.id.coffeeThemeRadio), 18.0f);
        gm.forceRadioSize((RadioButton)v.findViewById(R.id.classicThemeRadio), 18.0f);
        gm.forceRadioSize((RadioButton)v.findViewById(R.id.spinThemeRadio), 18.0f);

        return v;
    }

    /**
     * Reads two colors from AppBaseTheme, with black as the fallback, and multiplies them into the
     * checked and unchecked selector drawables. mutate gives each drawable its own state, so the
     * color filter does not spread to other users of the same resource. The checked entry is added
     * first because a StateListDrawable uses the first entry that matches, and the empty state set
     * matches everything.
     */
    public void adjustColors(RadioButton opt) {

        int[] attrs = { R.attr.localGameUIColor,
                R.attr.cellBackgroundColor
        };
        TypedArray a = gm.activity.obtainStyledAttributes(R.style.AppBaseTheme, attrs);

        int uiColor = a.getColor(0, Color.BLACK);
        int cellColor = a.getColor(1, Color.BLACK);
        // The TypedArray is recycled right after both colors are read; it must not be used after
        // this.
        a.recycle();

        Drawable btnCheckedDrawable  = ContextCompat.getDrawable(getActivity(), R.drawable.rbtn_selector_checked);
        btnCheckedDrawable .mutate().setColorFilter(uiColor, PorterDuff.Mode.MULTIPLY);

        Drawable btnUncheckedDrawable  = ContextCompat.getDrawable(getActivity(), R.drawable.rbtn_selector_notchecked);
        btnUncheckedDrawable .mutate().setColorFilter(cellColor, PorterDuff.Mode.MULTIPLY);

        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_checked}, btnCheckedDrawable);
        stateList.addState(new int[] {}, btnUncheckedDrawable);
        opt.setBackground(stateList);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is attached here, after onCreateView has checked the current theme's
        // button, so that initial check never triggers a restart.
        initOptions();
    }

    public void initOptions() {

        RadioGroup opts = (RadioGroup)getView().findViewById(R.id.themeRadio);
        opts.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup rb, int checkedId)
            {

                int theme = gm.getCurrentTheme();
                int rad = (gm.getCurrentTheme());
                // Also covers defaultThemeRadio, which has no branch of its own.
                int newTheme = THEME_Default;
                if(checkedId == R.id.scarletThemeRadio) {
                    newTheme = THEME_Scarlet;
                }
                else if(checkedId == R.id.nauticalThemeRadio) {
                    newTheme = THEME_Nautical;
                }
                else if(checkedId == R.id.coffeeThemeRadio) {
                    newTheme = THEME_Coffee;
                }
                else if(checkedId == R.id.classicThemeRadio) {
                    newTheme = THEME_Classic;
                }
                else if(checkedId == R.id.spinThemeRadio) {
                    newTheme = THEME_Spin;
                }

                // Reselecting the current theme does nothing. Example: with theme 0 active,
                // tapping coffee gives newTheme 4, which differs, so the theme is stored and the
                // restart is scheduled.
                if(newTheme != theme) {
                    gm.setTheme(newTheme);
                    Game g = null;
                    if(gm.activity.gameBoard != null) {
                        g = gm.activity.gameBoard.game;
                    }
                    // Only a local game with an ID is saved before the restart; online games and a
                    // missing board are skipped.
                    if(g != null && g.gameID != null && !g.online) gm.saveLocalGame(g);
                    gm.upwordsPrefsEditor.putBoolean("themeReopenThemes", true);
                    gm.upwordsPrefsEditor.apply();
                    // The no-argument Handler posts to the current thread's looper, so the restart
                    // runs 200 ms later on the UI thread rather than inside the listener.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            gm.restartApp();
                        }
                    }, 200);
                }
            }
        });
    }

}
