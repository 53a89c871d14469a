// Stand-in for Google Play Billing's BillingResult (the library needs the Play Store app).
package com.android.billingclient.api

class BillingResult(val responseCode: Int)
