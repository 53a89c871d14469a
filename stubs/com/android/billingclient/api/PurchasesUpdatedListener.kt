// Stand-in for Google Play Billing's PurchasesUpdatedListener (the library needs the Play Store app).
package com.android.billingclient.api

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}
