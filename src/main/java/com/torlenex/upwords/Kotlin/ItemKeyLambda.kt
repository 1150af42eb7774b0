/*
 * Turns a per-item key function into a key lookup by index over the given list.
 */
package com.torlenex.upwords.Kotlin

class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
