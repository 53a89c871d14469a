package com.zalvivel.app.tips

/** How a build asks for support: a Cash App link, or the Play tip jar. */
enum class SupportOption {
    TIP_JAR,
    CASH_APP,
    ;

    companion object {
        /** The sample placeholder link; it is nobody's real account. */
        private const val SAMPLE_LINK = "https://cash.app/\$SampleUser"

        /** The Cash App option only for a real link, so users are never sent to a stranger's page. */
        fun forBuild(link: String): SupportOption =
            if (link.isBlank() || link.trim() == SAMPLE_LINK) TIP_JAR else CASH_APP
    }
}
