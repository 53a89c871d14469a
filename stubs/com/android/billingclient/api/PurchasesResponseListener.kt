// Stand-in for Google Play Billing's PurchasesResponseListener (the library needs the Play Store app).
package com.android.billingclient.api

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}
