// Stand-in for Google Play Billing's BillingClient. The library is served, but it works only
// through the Play Store app, which no machine here has; this client answers from PlayStoreStandIn.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_TIMEOUT = -3
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams): Builder = this
        fun enableAutoServiceReconnection(): Builder = this
        fun build(): BillingClient =
            BillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    var isReady = false
        private set

    /** The store is always reachable here. */
    fun startConnection(listener: BillingClientStateListener) {
        // Unlike the real client, which binds to the Play Store and reports asynchronously, this
        // stub reports OK at once and never calls onBillingServiceDisconnected.
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /** Answers the asked-for in-app products that the catalogue has. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = params.productList
            .filter { it.productType == ProductType.INAPP }
            .mapNotNull { p ->
                PlayStoreStandIn.catalogue[p.productId]?.let {
                    ProductDetails(p.productId, ProductDetails.OneTimePurchaseOfferDetails(it))
                }
            }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = if (params.productType == ProductType.INAPP) PlayStoreStandIn.owned.toMutableList() else mutableListOf()
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned)
    }

    /** The flow opens; it ends unpaid unless a test arranged the next purchase. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The real flow shows Play's purchase screen and reports later; here
        // PurchasesUpdatedListener gets the result before this method returns.
        val bought = PlayStoreStandIn.pay(params.productDetailsParamsList.map { it.productDetails.productId })
        if (bought == null) {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        } else {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(bought))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val removed = PlayStoreStandIn.owned.removeAll { it.purchaseToken == params.purchaseToken }
        val code = if (removed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        listener.onConsumeResponse(BillingResult(code), params.purchaseToken)
    }

    companion object {
        fun newBuilder(context: Context): Builder = Builder()
    }
}
