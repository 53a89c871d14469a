/*
 * Defines an exception type that only passes its message to the standard Exception base.
 */
package com.zalvivel.app.data

class RateLimitedException(message: String) : Exception(message)
