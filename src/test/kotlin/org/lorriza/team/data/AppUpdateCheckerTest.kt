/*
 * Checks update detection against the stub portal. The PER_CLASS lifecycle lets one PortalStub
 * serve every test in the class. It also lets the non-static @AfterAll method stop that stub.
 */
package org.lorriza.team.data

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.lorriza.team.AppBuildInfo
import org.lorriza.team.PortalStub

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AppUpdateCheckerTest {
    private val portal = PortalStub()

    @AfterAll
    fun stop() = portal.close()

    @Test
    fun `a newer version on the portal is offered, the same one is not`() = runBlocking {
        // Asking with one below the app's own code makes the portal's version, expected to equal
        // VERSION_CODE, count as newer. Its MSI link must point at the stub.
        val offered = AppUpdateChecker.checkForPortalUpdate(AppBuildInfo.VERSION_CODE - 1)
        assertEquals(AppBuildInfo.VERSION_CODE, offered?.versionCode)
        assertEquals(true, offered?.msiUrl?.startsWith(portal.baseUrl))
        // An equal code yields null, so only a strictly newer version is offered.
        assertNull(AppUpdateChecker.checkForPortalUpdate(AppBuildInfo.VERSION_CODE))
    }

    @Test
    fun `malformed or incomplete metadata gives no update`() = runBlocking {
        // Non-JSON, a versionCode of 0 and a blank versionName each parse to null.
        assertNull(AppUpdateChecker.parseVersionJson("<html>down</html>"))
        assertNull(AppUpdateChecker.parseVersionJson("""{"versionCode": 0, "versionName": "1.0.0"}"""))
        assertNull(AppUpdateChecker.parseVersionJson("""{"versionCode": 60, "versionName": " "}"""))
        // A second argument overrides the metadata URL; a missing file on the stub gives null
        // rather than throwing.
        assertNull(AppUpdateChecker.checkForPortalUpdate(1, portal.baseUrl + "no-such-file.json"))
    }
}
