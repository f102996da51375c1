package com.fendator.capacitor.plugin.Tabs

/**
 * Matches the URLs a tab loads against the regular expression given as the open call's pattern.
 * A URL matches when the pattern is found anywhere in it; with no pattern nothing matches.
 */
class UrlMatcher {

    private var regex: Regex? = null

    fun setPattern(pattern: String?) {
        // An invalid pattern throws PatternSyntaxException here, not later in matches.
        regex = pattern?.let { Regex(it) }
    }

    fun matches(url: String): Boolean {
        return regex?.containsMatchIn(url) ?: false
    }
}
