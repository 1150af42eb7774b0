/*
 * A small stand-in for the SlidingMenu library's SlidingActivity (jfeinstein10,
 * com.jeremyfeinstein.slidingmenu.lib.app), which no registry here serves. Written from MainActivity's calls.
 * It extends androidx.activity.ComponentActivity (the library's extends android.app.Activity) because MainActivity
 * calls registerForActivityResult and hands itself to RevenueCat's PaywallActivityLauncher, and a ComposeView
 * needs the lifecycle owners that ComponentActivity.setContentView puts on the window.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends ComponentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        // the id names the SlidingMenu as a container (MainActivity adds "global" fragments to it)
        mSlidingMenu.setId(View.generateViewId());
    }

    /** The layout becomes the content of the SlidingMenu, which is the window's content view. */
    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setContentView(view, params);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mSlidingMenu.setContent(view, params);
        if (mSlidingMenu.getParent() == null) {
            // ComponentActivity's setContentView sets the ViewTree lifecycle / saved-state / back owners
            super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** The left menu. */
    public void setBehindContentView(int layoutResID) {
        // The library throws IllegalStateException after onCreate if this was not called there;
        // this stub works without a left menu and accepts one at any time, and unlike the library
        // it has no showContent.
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }
}
