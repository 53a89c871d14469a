/*
 * Unit tests for the tip rules. TipLedger.onPurchase takes each purchase update and returns a
 * TipStep: whether to consume it, and the message to show. It remembers tokens across calls, and
 * onConsumed reports back how a consume went. TipJar builds offers, messages and the home line
 * from billing codes and product lists. SupportOption.forBuild picks between the tip jar and a
 * payment link.
 */
package com.zalvivel.app.tips

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase.PurchaseState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TipRulesTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty ledger.
     */
    private val ledger = TipLedger()

    /**
     * The trailing 1 matches the argument of TipJar.pending(1) and TipJar.thanks(1) in the
     * expected results below.
     */
    private fun tip(state: Int, token: String = "t1", products: List<String> = listOf("tip_small")) =
        TipPurchase(token, products, state, 1)

    @Test
    fun pendingIsNeverConsumedAndToldOnce() {
        // The first pending update is not consumed and gets the pending notice.
        assertEquals(TipStep(false, TipJar.pending(1)), ledger.onPurchase(tip(PurchaseState.PENDING), fresh = true))
        // The same token pending again is silent, so the notice is shown only once.
        assertEquals(TipStep(false, null), ledger.onPurchase(tip(PurchaseState.PENDING), fresh = true))
        // Once paid, the same token gets its own thanks and is consumed.
        assertEquals(TipStep(true, TipJar.thanks(1)), ledger.onPurchase(tip(PurchaseState.PURCHASED), fresh = true))
    }

    @Test
    fun tokenSeenTwiceIsConsumedOnce() {
        // A paid token is marked for consuming the first time it is seen.
        assertTrue(ledger.onPurchase(tip(PurchaseState.PURCHASED), fresh = true).consume)
        // The same token seen again before onConsumed is not consumed a second time.
        assertEquals(TipStep(false, null), ledger.onPurchase(tip(PurchaseState.PURCHASED), fresh = true))
        ledger.onConsumed("t1", BillingResponseCode.OK)
        // After a successful consume, even a later check never consumes the token again.
        assertFalse(ledger.onPurchase(tip(PurchaseState.PURCHASED), fresh = false).consume)
    }

    @Test
    fun failedConsumeMayBeRetried() {
        ledger.onPurchase(tip(PurchaseState.PURCHASED), fresh = false)
        // A failed consume lets go of the token.
        ledger.onConsumed("t1", BillingResponseCode.SERVICE_TIMEOUT)
        // So the next check consumes it again.
        assertTrue(ledger.onPurchase(tip(PurchaseState.PURCHASED), fresh = false).consume)
    }

    @Test
    fun laterCheckIsSilentAndLeavesTheThanksForTheFlow() {
        // A check with fresh = false stays silent.
        assertNull(ledger.onPurchase(tip(PurchaseState.PURCHASED), fresh = false).message)
        // The silent check does not use up the thanks: the purchase flow's fresh update still gets
        // it.
        assertEquals(TipJar.thanks(1), ledger.onPurchase(tip(PurchaseState.PURCHASED), fresh = true).message)
    }

    @Test
    fun nonTipProductsAreIgnored() {
        val other = tip(PurchaseState.PURCHASED, products = listOf("tip_small", "premium"))
        // A purchase is ignored as a whole if any of its products is not a tip.
        assertEquals(TipStep(false, null), ledger.onPurchase(other, fresh = true))
    }

    @Test
    fun offersKeepOnlyPricedTipsInOrder() {
        val offers = TipJar.offers(
            listOf(
                TipJar.Product("tip_large", "$4.99"),
                TipJar.Product("premium", "$9.99"),
                TipJar.Product("tip_medium", null),
                TipJar.Product("tip_small", "$0.99"),
            ),
        )
        // tip_small comes before tip_large although the input lists them the other way round.
        // premium is dropped as not a tip, and tip_medium because it has no price.
        assertEquals(listOf("tip_small" to "$0.99", "tip_large" to "$4.99"), offers.map { it.id to it.price })
    }

    @Test
    fun failureCodesGetNoticesAndOnlyAlreadyOwnedNeedsCleanup() {
        // OK needs no notice.
        assertNull(TipJar.messageFor(BillingResponseCode.OK))
        val unpaid = TipJar.messageFor(BillingResponseCode.USER_CANCELED)!!
        assertTrue(unpaid.contains("weren't charged"))
        // Only ITEM_ALREADY_OWNED asks for owned tips to be cleaned up.
        assertTrue(TipJar.needsCleanup(BillingResponseCode.ITEM_ALREADY_OWNED))
        assertFalse(TipJar.needsCleanup(BillingResponseCode.USER_CANCELED))
        // Home shows how a tip went, not why the tip jar failed.
        assertEquals(TipJar.pending(2), TipJar.homeLine(TipJar.pending(2)))
        // A failure notice is not carried to home.
        assertNull(TipJar.homeLine(unpaid))
    }

    @Test
    fun sampleOrBlankLinkUsesTheTipJar() {
        // The \$ keeps Kotlin from reading $SampleUser as a template. A sample or blank link falls
        // back to the tip jar.
        assertEquals(SupportOption.TIP_JAR, SupportOption.forBuild("https://cash.app/\$SampleUser"))
        assertEquals(SupportOption.TIP_JAR, SupportOption.forBuild(" "))
        assertEquals(SupportOption.CASH_APP, SupportOption.forBuild("https://cash.app/\$RealPerson"))
    }
}
