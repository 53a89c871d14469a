/*
 * Defines another exception type whose only state is the message handed to Exception.
 */
package com.zalvivel.app.data

class ReportException(message: String) : Exception(message)
