/*
 * A content-type function that returns null for every item, whatever it is given.
 */
package com.zalvivel.app.ui.screens

object SendDistressNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
