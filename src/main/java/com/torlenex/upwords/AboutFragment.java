/*
 * Builds the About help screen from about_fragment: it inflates the layout without a parent,
 * stretches its root to fill the container, wires the back arrow to the activity's goBack, and
 * fills the title, the about text and a version line. All three texts come from LanguageManager's
 * localized strings and get fixed sizes through gm.forceTextSize, so the layout's own text sizes
 * are overridden.
 */
package com.torlenex.upwords;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Help screen about the game and this version of the app, pushed from HelpFragment's "About"
 * row.
 */
public class AboutFragment extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so rl is sized to fill in code, as HelpFragment does.
        View v = inflater.inflate(R.layout.about_fragment, null);
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView backbutton = (ImageView) v.findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap on the arrow returns to the screen below, the help list, through the
                // activity's shared back handling.
                gm.activity.goBack(v);
            }
        });

        LanguageManager lm = LanguageManager.getSingleton();

        TextView title = (TextView) v.findViewById(R.id.navTitle);
        title.setText(lm.getLocalizedString(R.string.about_upwords));
        // Title 22, body 16 and version 14 are dp while the "overrideFontSize" option is on, sp
        // otherwise.
        gm.forceTextSize(title, 22);

        TextView text = (TextView) v.findViewById(R.id.aboutText);
        text.setText(lm.getLocalizedString(R.string.about_text));
        gm.forceTextSize(text, 16);

        // The app's version as the build declares it (BuildConfig: 3.62, code 407).
        String version = BuildConfig.VERSION_NAME;
        // VERSION_CODE is an int; joining it to an empty string gives the text handed to the
        // format.
        String versionCode = "" + BuildConfig.VERSION_CODE;
        TextView versionText = (TextView) v.findViewById(R.id.versionText);
        // The name goes to the first argument of version_format and the code to the second, so a
        // translated format must keep that order.
        versionText.setText(String.format(lm.getLocalizedString(R.string.version_format), version, versionCode));
        gm.forceTextSize(versionText, 14);

        return v;
    }
}
