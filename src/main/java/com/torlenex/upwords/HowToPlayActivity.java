/*
 * Shows a ten-page how-to-play tutorial in which each page pairs a rules paragraph with an image.
 * Tapping the next button, the image or the text advances one page. Moving past the last page, or
 * pressing back, closes the activity. Texts and images sit in two parallel lists indexed by
 * current.
 */
package com.torlenex.upwords;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class HowToPlayActivity extends Activity {

    private GlobalMonkey gm = GlobalMonkey.getSingleton();
    private ArrayList<String> text = null;
    private ArrayList<Integer> images = null;
    /**
     * Index of the page on screen. It starts at 0, which next() never sets, so the first page is
     * whatever the views show when the layout loads.
     */
    private int current = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applies the stored theme index, 0 when none is saved, before the superclass onCreate and
        // the content view are set up.
        gm.setTheme(gm.upwordsPrefs.getInt("theme", 0));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.how_to_play_fragment);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
        rl.setBackgroundColor(Color.RED);


        Button backbutton = (Button) findViewById(R.id.backbutton);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button skipButton = (Button) findViewById(R.id.nextButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        ImageView helpImage = (ImageView) findViewById(R.id.helpImage);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        TextView helpText = (TextView) findViewById(R.id.helpText);
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        initData();
    }

    /**
     * Both lists must stay the same length and in the same order, because next() indexes them with
     * one counter and closes the activity at 10.
     */
    private void initData() {
        text = new ArrayList<String>();
        text.add("UPWORDS is the tile-based game with a twist: you can place letters on top of existing letters to create new words.");
        text.add("Play begins on one of four center tiles. Points are equal to the number of tiles in the word. Points are doubled for words where every letter is just one tile high.\n\nbed: 3 points x 2");
        text.add("New words must touch or cover at least one existing tile. Each word is scored by the number of tiles that make it up, including any tiles they cover.\n\nmile: 5 points\nbid: 4 points");
        text.add("Make sure your new tiles make valid words in all directions. In this example, you get double points for \"de\" and straight points for \"mire\" and \"reg\".\n\nmire: 6 points\nreg: 4 points\nde: 2 points x 2");
        text.add("The higher you stack, the higher you score. Each stack can only reach 5 tiles high.\n\nmobs: 9 points\nbod: 5 points\nbeg: 5 points");
        text.add("Play all 7 tiles in your tray for a 20 point bonus!");
        text.add("Play ends when one player plays all of their tiles or when both players pass at least 3 times in a row.\n\nYou can pass your turn by playing without placing any tiles.");
        text.add("At the end of the game, you lose 5 points for each tile left in your tray.");
        text.add("Resign, Delete, or Hide games in the Online Match browser by tapping and holding a game cell.");
        text.add("Don't worry if you forget the rules, because UPWORDS will guide you as you play along!");

        images = new ArrayList<Integer>();
        images.add(R.drawable.help0);
        images.add(R.drawable.help1);
        images.add(R.drawable.help2);
        images.add(R.drawable.help3);
        images.add(R.drawable.help4);
        images.add(R.drawable.help5);
        images.add(R.drawable.help6);
        images.add(R.drawable.help7);
        images.add(R.drawable.help8);
        images.add(R.drawable.help9);
    }

    /**
     * Advancing from page 9 makes current 10, which closes the activity instead of indexing past
     * the ten entries; pages 1 to 9 get their image and text set here.
     */
    private void next() {
        current++;
        if (current == 10) {
            finish();
        } else {
            ImageView helpImage = (ImageView) findViewById(R.id.helpImage);
            helpImage.setImageResource(images.get(current));

            TextView helpText = (TextView) findViewById(R.id.helpText);
            helpText.setText(text.get(current));
        }
    }
}
