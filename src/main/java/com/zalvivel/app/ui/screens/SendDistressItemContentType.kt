/*
 * Turns a per-item content-type function into the index-based form that lazy lists take.
 */
package com.zalvivel.app.ui.screens

class SendDistressItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items; otherwise the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
