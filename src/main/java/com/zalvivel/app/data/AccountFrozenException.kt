/*
 * Defines a plain Exception subclass whose only data is its message.
 */
package com.zalvivel.app.data

class AccountFrozenException(message: String) : Exception(message)
