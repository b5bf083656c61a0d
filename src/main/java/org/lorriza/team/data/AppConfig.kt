/*
 * Shared mutable settings for the API key and server URLs.
 */
package org.lorriza.team.data

object AppConfig {
    /**
     * Reads the environment variable first, then the system property, and is otherwise empty.
     */
    var teamApiKey: String = System.getenv("TEAM_API_KEY")
        ?: System.getProperty("TEAM_API_KEY")
        ?: ""

    var baseUrl: String = "https://app.example/api/"

    var updateMetadataUrl: String = "https://app.example/downloads/version.json"
}
