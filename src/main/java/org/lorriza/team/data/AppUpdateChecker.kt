/*
 * Fetches JSON update metadata over HTTP on the IO dispatcher, parses it into an AppUpdateInfo and
 * returns it only when its versionCode exceeds the running build's. checkForPortalUpdate drives
 * this through parseVersionJson and then isUpdateAvailable. Any thrown exception, non-2xx response
 * or invalid payload yields null rather than an exception.
 */
package org.lorriza.team.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.lorriza.team.AppBuildInfo

object AppUpdateChecker {

    private const val DEFAULT_APK_URL = "https://portal.example/downloads/app-release.apk"
    private const val DEFAULT_MSI_URL = "https://portal.example/downloads/desktop-setup.msi"

    fun parseVersionJson(rawJson: String): AppUpdateInfo? = runCatching {
        val json = JSONObject(rawJson)
        val versionCode = json.optInt("versionCode", -1)
        val versionName = json.optString("versionName", "").trim()
        // A missing or non-positive versionCode, or a blank versionName, gives null; malformed
        // JSON throws inside runCatching and also ends as null.
        if (versionCode <= 0 || versionName.isBlank()) return null

        // Absent or blank fields fall back: tag becomes "v" plus versionName (versionName 2.4
        // gives v2.4), and each URL uses its default.
        val tag = json.optString("tag", "v$versionName").trim().ifBlank { "v$versionName" }
        val apkUrl = json.optString("apkUrl", "").trim().ifBlank { DEFAULT_APK_URL }
        val msiUrl = json.optString("msiUrl", "").trim().ifBlank { DEFAULT_MSI_URL }

        AppUpdateInfo(
            versionCode = versionCode,
            versionName = versionName,
            tag = tag,
            apkUrl = apkUrl,
            msiUrl = msiUrl
        )
    }.getOrNull()

    fun isUpdateAvailable(currentVersionCode: Int, remote: AppUpdateInfo): Boolean {
        // The comparison is strict, so remote 12 against current 12 reports no update.
        return remote.versionCode > currentVersionCode
    }

    suspend fun checkForPortalUpdate(
        currentVersionCode: Int = AppBuildInfo.VERSION_CODE,
        metadataUrl: String = AppConfig.updateMetadataUrl
    ): AppUpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL(metadataUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 3000
            conn.readTimeout = 4000
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.setRequestProperty("Accept", "application/json")
            try {
                if (conn.responseCode !in 200..299) return@runCatching null
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val remote = parseVersionJson(body) ?: return@runCatching null
                if (!isUpdateAvailable(currentVersionCode, remote)) return@runCatching null
                remote
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }
}
