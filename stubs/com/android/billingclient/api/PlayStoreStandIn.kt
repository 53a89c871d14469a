// Stand-in for the Play Store app and the developer's Play Console setup behind Google Play
// Billing: the tip catalogue and the account's owned purchases. No payment is possible here; a
// test's own completeNextPurchase call is the only way a purchase goes through.
package com.android.billingclient.api

object PlayStoreStandIn {

    /** In-app products set up in the Play Console: product id -> price text. */
    internal val catalogue = mapOf("tip_small" to "$0.99", "tip_medium" to "$2.99", "tip_large" to "$4.99")

    /** Purchases the account owns until they are consumed. */
    internal val owned = mutableListOf<Purchase>()

    private var next: Pair<Int, Int>? = null
    private var tokens = 0

    /** Test-only: the next purchase flow ends with a purchase in [state] (Purchase.PurchaseState). */
    fun completeNextPurchase(state: Int, quantity: Int = 1) {
        next = state to quantity
    }

    /** Test-only: no owned purchases and no arranged payment. */
    fun reset() {
        owned.clear()
        next = null
    }

    /** The purchase the flow for [products] ends with, or null when it ends unpaid. */
    internal fun pay(products: List<String>): Purchase? {
        val (state, quantity) = next ?: return null
        next = null
        return Purchase("token-${++tokens}", products, state, quantity).also { owned += it }
    }
}
