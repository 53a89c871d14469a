// Stand-in for Google Play Billing's QueryProductDetailsParams (the library needs the Play Store app).
package com.android.billingclient.api

/**
 * This stub keeps no input checks; the numbered lines below note only where it differs from Play
 * Billing.
 */
class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String): Builder = apply { id = productId }
            fun setProductType(productType: String): Builder = apply { type = productType }
            /**
             * An unset id or type gives an empty string here, where Play Billing throws.
             */
            fun build() = Product(id, type)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = emptyList<Product>()
        fun setProductList(productList: List<Product>): Builder = apply { list = productList }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
