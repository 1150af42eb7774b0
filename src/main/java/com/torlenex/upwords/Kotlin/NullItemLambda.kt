/*
 * Supplies one shared function that ignores its argument and returns null for every input.
 */
package com.torlenex.upwords.Kotlin

object NullItemLambda : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? = null
}
