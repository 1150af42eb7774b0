/*
 * Single no-argument callback, done(), signalling that an operation finished.
 */
package com.torlenex.upwords;

abstract class MyDrawTilesListener
{
    public abstract void done();
}
