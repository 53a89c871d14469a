// Stand-in for Google Play Billing's BillingClientStateListener (the library needs the Play Store app).
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}
