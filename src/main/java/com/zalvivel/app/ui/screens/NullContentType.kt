package com.zalvivel.app.ui.screens

/**
 * Default content type for LazyColumn items: always null.
 */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so all items share one reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
