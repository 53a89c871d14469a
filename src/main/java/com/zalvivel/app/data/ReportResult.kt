package com.zalvivel.app.data

/**
 * What filing a report resolved to. Only [AlreadyReported] means nothing new happened;
 * [Sent] and [Queued] both mean the report took, the latter just hasn't been delivered yet.
 */
sealed class ReportResult {
    /** Posted to the network. */
    object Sent : ReportResult()

    /** Saved offline, to be delivered later. */
    object Queued : ReportResult()

    /** This account already reported this alert. */
    object AlreadyReported : ReportResult()
}
