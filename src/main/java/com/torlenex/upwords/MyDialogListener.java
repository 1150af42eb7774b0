/*
 * Callbacks a dialog makes on OK, cancel, shown and hidden; showing defaults to nothing.
 */
package com.torlenex.upwords;

import org.json.JSONException;

abstract class MyDialogListener
{
    public abstract void ok(String alpha) throws JSONException;
    public abstract void cancel(String alpha);
    public abstract void onDialogHidden();
    public void onDialogShowing(){}
}
