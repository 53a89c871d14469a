/*
 * Runs the tip jar's Play Billing work as one app-wide singleton that publishes offers and a user
 * notice as state flows. open connects through ready, loads product details into the cached
 * details map and then checks owned purchases. tip starts the purchase sheet from that map, so
 * open must have loaded offers first. Results arrive in onPurchasesUpdated, and purchases from
 * that callback and from checkPurchases both pass through handle, where TipLedger returns a step
 * saying whether to show a message and whether to consume. Network steps run in scope under
 * timeouts, and failures become empty results or error codes rather than being thrown.
 */
package com.zalvivel.app.tips

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Play Billing for the tip jar: offers, purchases and consumption. */
object TipJarBilling : PurchasesUpdatedListener {

    /**
     * A SupervisorJob keeps one failed launch from cancelling the rest of the scope. Coroutines
     * launched here run on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val ledger = TipLedger()

    /** Serialises connection attempts so overlapping callers never open two. */
    private val connecting = Mutex()

    /**
     * Built once by client(context) and then reused. tip and onPurchasesUpdated read it directly,
     * so it is null until the first open or finishEarlierTips.
     */
    private var client: BillingClient? = null
    /**
     * Product details keyed by product id, replaced after each connected load. tip can only buy
     * ids present here.
     */
    private var details: Map<String, ProductDetails> = emptyMap()

    /** The running check for earlier tips, so repeated calls don't start another. */
    private var checking: Job? = null

    /**
     * Loading is the initial and reloading state. open publishes Ready only with a non-empty list,
     * and Unavailable for an empty list, a timeout or an error.
     */
    sealed interface Offers {
        object Loading : Offers
        data class Ready(val offers: List<TipJar.Offer>) : Offers
        object Unavailable : Offers
    }

    private val _offers = MutableStateFlow<Offers>(Offers.Loading)
    val offers: StateFlow<Offers> = _offers

    /**
     * Text for the user, or null when there is nothing to show. Failures, ledger steps and tip set
     * it; close and a fresh open clear it.
     */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    /**
     * Uses the application context so the singleton holds no Activity. Once the client is built,
     * later contexts are ignored.
     */
    private fun client(context: Context): BillingClient =
        client ?: BillingClient.newBuilder(context.applicationContext)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
            .also { client = it }

    /** True only once the client is genuinely connected. */
    private suspend fun ready(c: BillingClient): Boolean = connecting.withLock {
        if (c.isReady) return@withLock true
        // This runs under the lock, so a second caller waits and then finds isReady already true
        // instead of starting another connection.
        suspendCancellableCoroutine { cont ->
            c.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The isActive check drops a late callback, such as a disconnect after setup
                    // or a result after a timeout cancelled the wait, because resuming twice
                    // throws.
                    if (cont.isActive) cont.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                }
                override fun onBillingServiceDisconnected() {
                    // A dropped connection counts as not ready.
                    if (cont.isActive) cont.resume(false)
                }
            })
        }
    }

    /** Settle any tip from an earlier visit. Safe to call repeatedly. */
    fun finishEarlierTips(context: Context) {
        val c = client(context)
        if (checking?.isActive == true) return
        // Exceptions and the 10-second timeout are absorbed, so a stalled check only ends this job
        // and lets the next call start a new one.
        checking = scope.launch { runCatching { withTimeoutOrNull(10_000) { checkPurchases(c) } } }
    }

    /** Connects and loads the offers that are on sale. */
    fun open(context: Context, freshVisit: Boolean) {
        val c = client(context)
        if (freshVisit) _notice.value = null
        _offers.value = Offers.Loading

        scope.launch {
            // A timeout yields null and an exception a failure. Both become an empty list, so the
            // screen shows Unavailable instead of staying in Loading.
            val offers = runCatching { withTimeoutOrNull(10_000) { loadOffers(c) } }.getOrNull() ?: emptyList()
            _offers.value = if (offers.isEmpty()) Offers.Unavailable else Offers.Ready(offers)
            // Runs after the offers are published, so a slow purchase check never delays the list.
            runCatching { withTimeoutOrNull(10_000) { checkPurchases(c) } }
        }
    }

    fun close() {
        _notice.value = null
    }

    private suspend fun loadOffers(c: BillingClient): List<TipJar.Offer> {
        // When not connected, this returns no offers and leaves the earlier details map unchanged.
        if (!ready(c)) return emptyList()

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                TipJar.PRODUCT_IDS.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                },
            )
            .build()

        val loaded = productDetails(c, params)
        // For example, if three ids are requested and Play returns two, only those two are
        // buyable, and tip on the third shows the unavailable notice.
        details = loaded.associateBy { it.productId }

        return TipJar.offers(
            loaded.map {
                // The price is null when Play gives no one-time offer for the product.
                TipJar.Product(it.productId, it.oneTimePurchaseOfferDetails?.formattedPrice)
            },
        )
    }

    /** Handles every in-app purchase Play still lists as owned. */
    private suspend fun checkPurchases(c: BillingClient) {
        if (!ready(c)) return

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        purchases(c, params).forEach { handle(c, it, fresh = false) }
    }

    fun tip(activity: Activity, productId: String) {
        // Reads the cached client rather than building one, because buyable details exist only
        // after open has loaded them.
        val c = client
        val offered = details[productId]
        if (c == null || offered == null) {
            _notice.value = "Tips aren't available right now."
            return
        }
        _notice.value = null

        val param = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(offered)
            .build()
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(param))
            .build()

        val code = runCatching { c.launchBillingFlow(activity, params).responseCode }
            // A flow that cannot start at all counts as a generic error.
            .getOrElse { BillingClient.BillingResponseCode.ERROR }

        // OK only means the sheet opened; the outcome of the purchase arrives later in
        // onPurchasesUpdated.
        if (code != BillingClient.BillingResponseCode.OK) {
            onFailed(c, code)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // Without a client, no purchase can be handled, so the update is dropped.
        val c = client ?: return
        // Any non-OK code, including a user cancel, goes to onFailed. A null purchase list is
        // treated as empty.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onFailed(c, result.responseCode)
            return
        }
        (purchases ?: emptyList()).forEach { handle(c, it, fresh = true) }
    }

    private fun onFailed(c: BillingClient, code: Int) {
        // When messageFor returns null, the current notice stays as it is.
        TipJar.messageFor(code)?.let { _notice.value = it }
        // Re-check owned purchases when the failure code calls for it.
        if (TipJar.needsCleanup(code)) {
            scope.launch { runCatching { withTimeoutOrNull(10_000) { checkPurchases(c) } } }
        }
    }

    private fun handle(c: BillingClient, purchase: Purchase, fresh: Boolean) {
        // fresh is true for purchases just made and false for ones found by checkPurchases; the
        // ledger gets it together with the purchase's state and quantity.
        val step = ledger.onPurchase(
            TipPurchase(
                purchase.purchaseToken,
                purchase.products,
                purchase.purchaseState,
                purchase.quantity,
            ),
            fresh,
        )
        step.message?.let { _notice.value = it }
        if (!step.consume) return

        scope.launch {
            val code = runCatching {
                // A consume slower than 30 seconds yields null, which becomes SERVICE_TIMEOUT. A
                // thrown exception becomes ERROR, so onConsumed always receives a code.
                withTimeoutOrNull(30_000) {
                    val params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    consume(c, params)
                } ?: BillingClient.BillingResponseCode.SERVICE_TIMEOUT
            }.getOrDefault(BillingClient.BillingResponseCode.ERROR)

            ledger.onConsumed(purchase.purchaseToken, code)
        }
    }

    /**
     * A non-OK response or a null list both resume with an empty list, which open turns into
     * Unavailable.
     */
    private suspend fun productDetails(c: BillingClient, params: QueryProductDetailsParams):
        List<ProductDetails> = suspendCancellableCoroutine { cont ->
            c.queryProductDetailsAsync(params) { result: BillingResult, found: QueryProductDetailsResult ->
                val loaded = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    found.productDetailsList
                } else null
                if (cont.isActive) cont.resume(loaded ?: emptyList())
            }
        }

    /**
     * As with product details, a failed query gives an empty list, so no purchase is handled.
     */
    private suspend fun purchases(c: BillingClient, params: QueryPurchasesParams): List<Purchase> =
        suspendCancellableCoroutine { cont ->
            c.queryPurchasesAsync(params) { result: BillingResult, found: MutableList<Purchase> ->
                val loaded = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    found
                } else null
                if (cont.isActive) cont.resume(loaded ?: emptyList())
            }
        }

    /**
     * Returns the raw response code for the ledger. The token the callback reports back is
     * ignored.
     */
    private suspend fun consume(c: BillingClient, params: ConsumeParams): Int =
        suspendCancellableCoroutine { cont ->
            c.consumeAsync(params) { result: BillingResult, _ ->
                if (cont.isActive) cont.resume(result.responseCode)
            }
        }
}
