/*
 * Builds the FAQ help screen from faq_fragment. It inflates the layout, sizes its root to fill the
 * container and sends the back arrow to the activity's goBack. It then fills the title and the
 * question-and-answer text from localized strings at fixed sizes through gm.forceTextSize.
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
 * Help screen with the frequently asked questions, pushed from HelpFragment's "FAQ" row.
 */
public class FAQFragment extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so rl is sized to fill in code, as HelpFragment does.
        View v = inflater.inflate(R.layout.faq_fragment, null);
        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView backbutton = (ImageView) v.findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the arrow leaves through the activity's shared back handling, the same
                // path as the About screen.
                gm.activity.goBack(v);
            }
        });

        TextView title = (TextView) v.findViewById(R.id.navTitle);
        title.setText(LanguageManager.getSingleton().getLocalizedString(R.string.faq));
        gm.forceTextSize(title, 22);

        TextView text = (TextView) v.findViewById(R.id.faqText);
        text.setText(LanguageManager.getSingleton().getLocalizedString(R.string.faq_text));
        // The whole FAQ is one localized string in one TextView, so scrolling depends on the
        // layout around faqText.
        gm.forceTextSize(text, 16);

        return v;
    }
}
