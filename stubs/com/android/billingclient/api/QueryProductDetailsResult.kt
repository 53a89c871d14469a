// Stand-in for Google Play Billing's QueryProductDetailsResult (the library needs the Play Store app).
package com.android.billingclient.api

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)
