package com.fendator.capacitor.util.cookies

object LdapTimestampParser {
    // LDAP timestamps count 100-nanosecond intervals since 1601-01-01
    private const val WINDOWS_TICKS_PER_SECOND = 10000000
    /**
     * Seconds between 1601-01-01 and 1970-01-01, e.g. 116444736000000000 ticks maps to 0.
     */
    private const val UNIX_TIMESTAMP_OFFSET_SECONDS = 11644473600L
    /**
     * Throws NumberFormatException on non-numeric input; sub-second ticks are truncated.
     */
    fun getUnixTimestamp(ldapTimestamp: String) : Long {
        return (ldapTimestamp.toLong() / WINDOWS_TICKS_PER_SECOND) - UNIX_TIMESTAMP_OFFSET_SECONDS
    }
}
