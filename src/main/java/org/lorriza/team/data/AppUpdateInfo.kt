/*
 * Release metadata built by parseVersionJson: version, tag and download URLs.
 */
package org.lorriza.team.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val tag: String,
    val apkUrl: String,
    val msiUrl: String
)
