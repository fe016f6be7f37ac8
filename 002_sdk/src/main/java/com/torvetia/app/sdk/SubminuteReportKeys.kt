package com.torvetia.app.sdk

/**
 * This class contains codes that are used while doing the subminute event reporting.
 */
class SubminuteReportKeys {
    /**
     * Companion object to group related constants
     */
    companion object {
        /**
         * Text placed before log messages from the subminute event reporting handler.
         */
        private const val LOG_PREFIX = "AppDtvrSubminuteEventReportingHandler :: "

        /**
         * Short codes for the subminute event types; they are private, so only this class can use
         * them.
         */
        private const val CODE_AM: String = "AM"
        private const val CODE_ST: String = "ST"
        private const val CODE_PL: String = "PL"
        private const val CODE_TSV: String = "TSV"
        private const val CODE_VC: String = "VC"
        private const val CODE_PU: String = "PU"
        private const val CODE_RE: String = "RE"
        private const val CODE_MU: String = "MU"
        private const val CODE_FW: String = "FW"
        private const val CODE_RW: String = "RW"
        private const val CODE_FL: String = "FL"
        private const val CODE_BT: String = "BT"
        private const val CODE_PFL: String = "PFL"
    }
}
