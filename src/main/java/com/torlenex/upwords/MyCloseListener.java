/*
 * Abstract callback with a single method, onDialogHidden, for subclasses to implement.
 */
package com.torlenex.upwords;

abstract class MyCloseListener {
    public abstract void onDialogHidden();
}
