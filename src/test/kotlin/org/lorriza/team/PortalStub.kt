/*
 * Launches the Python stub portal as a child process and waits until its port accepts connections.
 * It then points the app's global config and storage singletons at it. All of this happens in the
 * constructor, so creating the object is enough to use it. close stops the process and waits for
 * it to exit. Every instance overwrites the same globals, so the most recently created one wins.
 */
package org.lorriza.team

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.lorriza.team.data.AppConfig
import org.lorriza.team.data.DesktopDatabaseHelper
import org.lorriza.team.data.DesktopTeamPreferences
import org.lorriza.team.data.TeamDatabaseHelper
import org.lorriza.team.data.TeamPreferences

/**
 * Starts the portal stand-in (stubs/portal.py) on a free local port with fresh state and points
 * the app's settings at it, the way main() does. Close it after the test class.
 */
class PortalStub(key: String = "") : AutoCloseable {
    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed at once so the script
     * can bind that number.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val baseUrl = "http://127.0.0.1:$port/"
    private val process: Process

    init {
        val args = mutableListOf("python3", "stubs/portal.py", "--port", port.toString())
        // The key reaches the script only when non-empty, but AppConfig.teamApiKey below is set to
        // it either way.
        if (key.isNotEmpty()) args += listOf("--key", key)
        process = ProcessBuilder(args).directory(File(".")).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Polls every 50 ms for up to 10 seconds; check fails early if the process has already
        // exited.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // A connection that opens is the readiness signal; the probe socket is closed
            // immediately.
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break
            check(process.isAlive && System.currentTimeMillis() < deadline) { "portal stand-in did not start" }
            Thread.sleep(50)
        }
        AppConfig.baseUrl = baseUrl
        AppConfig.updateMetadataUrl = baseUrl + "version.json"
        AppConfig.teamApiKey = key
        // Code under test reaches storage through these shared instances, so they must point at
        // the desktop implementations before any test runs.
        TeamDatabaseHelper.instance = DesktopDatabaseHelper.getInstance()
        TeamPreferences.instance = DesktopTeamPreferences.getInstance()
    }

    override fun close() {
        // waitFor blocks until the process is gone, so the next stub does not start while this one
        // still runs.
        process.destroy()
        process.waitFor()
    }
}
