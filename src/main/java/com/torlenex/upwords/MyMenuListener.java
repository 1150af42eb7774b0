/*
 * Receives button taps with their text, and the menu's shown and hidden events.
 */
package com.torlenex.upwords;

abstract class MyMenuListener {

    public abstract void button1(String title);
    public abstract void button2(String title);
    public abstract void button3(String text);

    public void onDialogShowing() {}
    public abstract void onDialogHidden();
}
