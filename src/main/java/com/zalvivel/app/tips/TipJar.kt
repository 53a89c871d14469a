package com.zalvivel.app.tips

import com.android.billingclient.api.BillingClient.BillingResponseCode

/** The tip products, their offers and the words shown for billing outcomes. */
object TipJar {

    /** One tip on sale; price is the store's formatted price, hint an optional line under it. */
    data class Offer(val id: String, val label: String, val price: String, val hint: String?)

    /** A product as the store answered it; formattedPrice is null without a one-time offer. */
    data class Product(val productId: String, val formattedPrice: String?)

    /** Labels and hints by product id, in the order the offers are shown. */
    private val tips = linkedMapOf(
        "tip_small" to ("Small tip" to null),
        "tip_medium" to ("Medium tip" to "Helps keep SOS Beacon free and ad-free."),
        "tip_large" to ("Large tip" to "A big thank-you from the developer."),
    )

    /** The in-app products set up in the Play Console for tips. */
    val PRODUCT_IDS: List<String> = tips.keys.toList()

    private const val THANKS = "Thank you for "
    private const val PENDING = "Payment pending for "

    /** The offers for the tip products the store priced, in [PRODUCT_IDS] order. */
    fun offers(products: List<Product>): List<Offer> {
        val priced = products.associate { it.productId to it.formattedPrice }
        return tips.mapNotNull { (id, words) ->
            priced[id]?.let { Offer(id, words.first, it, words.second) }
        }
    }

    /** The notice for a failed billing step; null when there is nothing to say. */
    fun messageFor(responseCode: Int): String? = when (responseCode) {
        BillingResponseCode.OK -> null
        BillingResponseCode.USER_CANCELED -> "No tip was made. You weren't charged."
        BillingResponseCode.SERVICE_TIMEOUT,
        BillingResponseCode.SERVICE_DISCONNECTED,
        BillingResponseCode.SERVICE_UNAVAILABLE,
        BillingResponseCode.NETWORK_ERROR,
        -> "Couldn't reach Google Play. Check your connection and try again."
        BillingResponseCode.BILLING_UNAVAILABLE,
        BillingResponseCode.FEATURE_NOT_SUPPORTED,
        -> "Google Play billing isn't available on this device."
        BillingResponseCode.ITEM_UNAVAILABLE -> "That tip isn't available right now."
        BillingResponseCode.ITEM_ALREADY_OWNED -> "An earlier tip is still being finished. Try again in a moment."
        else -> "The tip didn't go through. You weren't charged."
    }

    /** True when an owned tip blocks a new one, so owned purchases must be settled first. */
    fun needsCleanup(responseCode: Int): Boolean = responseCode == BillingResponseCode.ITEM_ALREADY_OWNED

    /** True only when every product of a purchase is a tip. */
    fun isTip(products: List<String>): Boolean = products.isNotEmpty() && products.all { it in tips }

    fun thanks(quantity: Int): String =
        THANKS + (if (quantity > 1) "your $quantity tips!" else "your tip!") + " ♥"

    fun pending(quantity: Int): String =
        PENDING + (if (quantity > 1) "your $quantity tips" else "your tip") +
            ". It goes through once Google Play confirms the payment."

    /** The line for the home card: only thanks and pending notices; failures stay in the tip jar. */
    fun homeLine(notice: String?): String? =
        notice?.takeIf { it.startsWith(THANKS) || it.startsWith(PENDING) }
}
