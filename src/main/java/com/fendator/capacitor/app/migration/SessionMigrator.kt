/*
 * Migrates an extractor's session, or injects cookies and then signals completion.
 */
package com.fendator.capacitor.app.migration

interface SessionMigrator {
    fun performMigration(sessionExtractor: SessionExtractor)
    /**
     * onComplete runs once migration finishes.
     */
    fun migrateCookies(
        cookies: Array<CapacitorCookie>,
        onComplete: () -> Unit
    )
}
