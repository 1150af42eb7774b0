/*
 * Dialog callback: showing hook optional, hidden hook required by subclasses.
 */
package com.torlenex.upwords;

abstract class DicitonaryListener {
    public void onDialogShowing() {
    }

    public abstract void onDialogHidden();
}
