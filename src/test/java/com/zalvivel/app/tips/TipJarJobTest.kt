/*
 * Drives the tip jar through the app's Compose UI. PlayStoreStandIn.completeNextPurchase sets how
 * the next purchase ends. Without it, a tip ends unpaid, as the medium tip shows. ownedTips asks a
 * BillingClient which in-app purchases are still owned: a paid tip that was consumed leaves 0, and
 * a pending tip stays owned.
 */
package com.zalvivel.app.tips

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.zalvivel.app.AppTest
import com.zalvivel.app.TestApp
import com.zalvivel.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TipJarJobTest : AppTest() {
    @Before
    fun setUp() {
        // Signs a member in before launch(), so the app opens on home.
        TestApp.member("Ana", "ana@example.com")
        launch()
    }

    /**
     * Returns -1 if the callback has not run. The value is read right after the call, so this
     * depends on queryPurchasesAsync answering before it returns, as it does here.
     */
    private fun ownedTips(): Int {
        var owned = -1
        BillingClient.newBuilder(TestApp.context).setListener { _, _ -> }.build().queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        ) { _, found -> owned = found.size }
        return owned
    }

    @Test
    fun tipJarOffersTipsThatEndUnpaidUnlessPaid() {
        rule.waitForText("SEND\nSOS")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Leave a tip"))
        rule.onNodeWithText("Leave a tip").performClick()
        // Waiting for the small tip's price shows that the offers were loaded.
        rule.waitForText("Small tip: $0.99")
        rule.onNodeWithText("Medium tip: $2.99").performClick()
        // No purchase outcome was set, so this tip ends unpaid and shows the "not charged" notice.
        rule.waitForText("No tip was made. You weren't charged.")

        // Only the next purchase, the large tip, completes as paid.
        PlayStoreStandIn.completeNextPurchase(Purchase.PurchaseState.PURCHASED)
        rule.onNodeWithText("Large tip: $4.99").performClick()
        rule.waitForText("Thank you for your tip! ♥")
        // Consumption finishes after the thanks is shown, so the test polls until no tip is owned.
        rule.waitUntil { ownedTips() == 0 }

        rule.onNodeWithText("Back").performClick()
        rule.waitForText("SEND\nSOS")
        // A pending tip from earlier is kept, not consumed, when the app comes back.
        PlayStoreStandIn.completeNextPurchase(Purchase.PurchaseState.PENDING)
        // Starts a small tip straight from the activity instead of through the screen, while on
        // home.
        scenario!!.onActivity { TipJarBilling.tip(it, "tip_small") }
        // Going back to CREATED and then to RESUMED runs the app's resume path, which checks
        // purchases again.
        scenario!!.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        // The pending tip is still owned, so the resume check did not consume it.
        assertEquals(1, ownedTips())
    }
}
