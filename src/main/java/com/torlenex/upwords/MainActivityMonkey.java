/*
 * Declares an empty class with no fields or methods.
 */
package com.torlenex.upwords;

public class MainActivityMonkey {}
