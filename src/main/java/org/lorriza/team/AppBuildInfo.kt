package org.lorriza.team

/**
 * Version of the desktop app.
 */
object AppBuildInfo {
    /** Numeric build version. */
    const val VERSION_CODE = 55
    /** Human-readable version string. */
    const val VERSION_NAME = "1.0.55"
}
