/*
 * Two-value enum telling adult accounts apart from minor accounts, nothing more.
 */
package com.zalvivel.app.data

enum class AccountType {
    ADULT,
    MINOR,
}
