package com.zalvivel.app.tips

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase

/**
 * Decides, per purchase update, whether a tip token should be consumed and which
 * message, if any, to show.
 *
 * A token that is already being consumed, or was already consumed, is never handed
 * out for consumption again. PENDING tokens are never consumed. Each token/state pair
 * produces a message at most once for the life of this ledger.
 */
class TipLedger {

    private val consuming = HashSet<String>()
    private val consumed = HashSet<String>()
    private val told = HashSet<String>()

    /** @param fresh false when this purchase should produce no message. */
    @Synchronized
    fun onPurchase(p: TipPurchase, fresh: Boolean): TipStep {
        // Empty tokens and non-tip products get neither a consume nor a message.
        if (p.token.isEmpty() || !TipJar.isTip(p.products)) return TipStep(false, null)

        return when (p.state) {
            Purchase.PurchaseState.PURCHASED -> {
                // Checked and marked under the lock, so only one of two concurrent updates for a
                // token gets consume = true.
                val mayConsume = p.token !in consuming && p.token !in consumed
                if (mayConsume) consuming.add(p.token)
                // The key includes the state, so a token's pending message and its later thanks
                // each show once. When fresh is false, nothing is recorded, so a later fresh
                // update still gets its message.
                val once = fresh && told.add(p.token + ":" + p.state)
                TipStep(consume = mayConsume, message = if (once) TipJar.thanks(p.quantity) else null)
            }
            Purchase.PurchaseState.PENDING -> TipStep(
                consume = false,
                message = if (fresh && told.add(p.token + ":" + p.state)) TipJar.pending(p.quantity) else null,
            )
            else -> TipStep(false, null)
        }
    }

    /**
     * Clears the in-flight marker either way, or the token is wedged for good.
     *
     * OK and ITEM_NOT_OWNED both mark the token as consumed, so it is not offered for
     * consumption again.
     */
    @Synchronized
    fun onConsumed(token: String, code: Int) {
        // Removed for every result code; any code other than OK or ITEM_NOT_OWNED leaves the token
        // eligible for another consume.
        consuming.remove(token)
        if (code == BillingClient.BillingResponseCode.OK ||
            code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED
        ) consumed.add(token)
    }
}
