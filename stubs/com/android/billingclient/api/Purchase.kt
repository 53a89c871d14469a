// Stand-in for Google Play Billing's Purchase (the library needs the Play Store app).
package com.android.billingclient.api

class Purchase(val purchaseToken: String, val products: List<String>, val purchaseState: Int, val quantity: Int) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
