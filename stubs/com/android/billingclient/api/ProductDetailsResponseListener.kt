// Stand-in for Google Play Billing's ProductDetailsResponseListener (the library needs the Play Store app).
package com.android.billingclient.api

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsResult: QueryProductDetailsResult)
}
