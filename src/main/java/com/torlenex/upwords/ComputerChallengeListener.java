/*
 * Callbacks from the challenge dialog; showing is optional, hiding required.
 */
package com.torlenex.upwords;

abstract class ComputerChallengeListener {

    public void onDialogShowing() {}

    public abstract void onDialogHidden();
}
