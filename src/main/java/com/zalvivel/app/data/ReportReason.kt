package com.zalvivel.app.data

/**
 * Content-safety "report" reasons, each with a stable code and a user-facing label.
 */
enum class ReportReason(val code: String, val label: String) {
    PRANK("prank", "Prank or fake alert"),
    ABUSIVE("abusive", "Abusive or offensive"),
    SPAM("spam", "Spam"),
    OTHER("other", "Other");

    companion object {
        /**
         * A null code, or one matching no entry, gives null rather than OTHER.
         */
        fun fromCode(code: String?): ReportReason? = entries.firstOrNull { it.code == code }
    }
}
