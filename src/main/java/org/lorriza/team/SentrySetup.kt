/*
 * Sets up Sentry error reporting at most once per process, using the options passed in from main.
 */
package org.lorriza.team

import io.sentry.kotlin.multiplatform.Sentry

object SentrySetup {
    @Volatile
    private var initialized = false

    fun initialize(dsn: String, environment: String, release: String, isDebug: Boolean = false) {
        // A blank DSN returns before the flag is set, so a later call with a real DSN can still
        // initialize.
        if (initialized || dsn.isBlank()) return
        initialized = true
        Sentry.init { options ->
            options.dsn = dsn
            options.environment = environment
            options.release = release
            options.sendDefaultPii = false
            // For example, debug samples 100% of traces, while production samples 10%.
            options.tracesSampleRate = if (isDebug) 1.0 else 0.1
            options.logs.enabled = true
            options.sessionReplay.sessionSampleRate = 0.1
            // Session replay records 10% of sessions but every session with an error.
            options.sessionReplay.onErrorSampleRate = 1.0
        }
    }
}
