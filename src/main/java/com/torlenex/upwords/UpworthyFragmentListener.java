/*
 * Dialog callback base: subclasses must implement onDialogHidden, while onDialogShowing is an
 * optional no-op.
 */
package com.torlenex.upwords;

abstract class UpworthyFragmentListener {
    abstract public void onDialogHidden();
    public void onDialogShowing() {}
}
