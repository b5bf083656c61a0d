/*
 * Starts the desktop app. It reads settings from environment variables, falling back to JVM system
 * properties, initializes Sentry with a release tag built from AppBuildInfo, and fills AppConfig
 * with the API key and URL overrides. It then installs the desktop database and preferences
 * implementations into their shared singletons and opens the Compose window. All of this setup
 * runs before `application {}`, so MainApp already sees the configuration and singletons when it
 * first composes.
 */
package org.lorriza.team

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import java.awt.Dimension
import org.lorriza.team.data.AppConfig
import org.lorriza.team.data.DesktopDatabaseHelper
import org.lorriza.team.data.DesktopTeamPreferences
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamPreferences
import org.lorriza.team.ui.LocalContext
import org.lorriza.team.ui.MainApp
import org.lorriza.team.ui.theme.LorriZaTheme

fun main() {
    // When neither source is set, the DSN is empty and SentrySetup.initialize returns without
    // starting Sentry.
    val sentryDsn = System.getenv("SENTRY_DSN") ?: System.getProperty("SENTRY_DSN") ?: ""
    // Any value other than "production" switches on debug mode, which SentrySetup turns into
    // sampling every trace instead of 10%.
    val sentryEnv = System.getenv("SENTRY_ENVIRONMENT") ?: System.getProperty("SENTRY_ENVIRONMENT") ?: "production"
    SentrySetup.initialize(
        dsn = sentryDsn,
        environment = sentryEnv,
        release = "org.lorriza.team-desktop@${AppBuildInfo.VERSION_NAME}+${AppBuildInfo.VERSION_CODE}",
        isDebug = sentryEnv != "production"
    )

    // Team API key – set via TEAM_API_KEY environment variable or system property
    AppConfig.teamApiKey = System.getenv("TEAM_API_KEY") ?: System.getProperty("TEAM_API_KEY") ?: ""
    // Team portal and update metadata – TEAM_API_URL and TEAM_UPDATE_URL override the defaults
    AppConfig.baseUrl = System.getenv("TEAM_API_URL") ?: System.getProperty("TEAM_API_URL") ?: AppConfig.baseUrl
    // For each URL, an unset variable and property leave the default AppConfig already holds.
    AppConfig.updateMetadataUrl = System.getenv("TEAM_UPDATE_URL") ?: System.getProperty("TEAM_UPDATE_URL") ?: AppConfig.updateMetadataUrl

    TeamDatabaseHelper.instance = DesktopDatabaseHelper.getInstance()
    TeamPreferences.instance = DesktopTeamPreferences.getInstance()

    application {
        val windowState = rememberWindowState(width = 1280.dp, height = 800.dp)
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "SprachCafé Polnisch – Kasse & Team v${AppBuildInfo.VERSION_NAME}"
        ) {
            // The window opens at 1280x800 dp, and this stops the user from shrinking it below
            // 1024x700 pixels.
            window.minimumSize = Dimension(1024, 700)
            // LocalContext is provided as null on desktop, so composables reading it get no
            // context object.
            CompositionLocalProvider(LocalContext provides null) {
                LorriZaTheme {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        MainApp()
                    }
                }
            }
        }
    }
}
