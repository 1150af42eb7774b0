/*
 * Dialog callback base: onDialogShowing does nothing unless overridden; subclasses must implement
 * onDialogHidden.
 */
package com.torlenex.upwords;

abstract class UserInfoListener {
    public void onDialogShowing() {}
    abstract public void onDialogHidden();
}
