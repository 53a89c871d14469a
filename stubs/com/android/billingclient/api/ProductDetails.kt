// Stand-in for Google Play Billing's ProductDetails (the library needs the Play Store app).
package com.android.billingclient.api

class ProductDetails(val productId: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)
}
