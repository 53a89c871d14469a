package com.zalvivel.app.tips

/** The purchase data the tip ledger works on. */
data class TipPurchase(val token: String, val products: List<String>, val state: Int, val quantity: Int)
