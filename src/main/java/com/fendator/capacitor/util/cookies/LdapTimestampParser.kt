package com.fendator.capacitor.util.cookies

object LdapTimestampParser {
    // The WebView's cookie database counts microseconds since 1601-01-01
    private const val MICROSECONDS_PER_SECOND = 1000000
    /**
     * Seconds between 1601-01-01 and 1970-01-01, e.g. 11644473600000000 microseconds maps to 0.
     */
    private const val UNIX_TIMESTAMP_OFFSET_SECONDS = 11644473600L
    /**
     * Throws NumberFormatException on non-numeric input; sub-second microseconds are truncated.
     */
    fun getUnixTimestamp(ldapTimestamp: String) : Long {
        return (ldapTimestamp.toLong() / MICROSECONDS_PER_SECOND) - UNIX_TIMESTAMP_OFFSET_SECONDS
    }
}
