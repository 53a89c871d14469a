package com.zalvivel.app.ui.screens

/**
 * Maps a LazyListScope item index to the user-supplied key.
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
