// Stand-in for Google Play Billing's ConsumeResponseListener (the library needs the Play Store app).
package com.android.billingclient.api

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
