/*
 * Completion callback, given either with no argument or with a passed flag.
 */
package com.torlenex.upwords;

abstract class MyDoneListener
{
    public abstract void done();
    public abstract void done(boolean passed);
}
