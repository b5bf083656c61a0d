/*
 * Desktop helpers: the flag is fixed true, and URLs open in the system browser through AWT.
 */
package org.lorriza.team.util

val isDesktopPlatform: Boolean = true

fun openExternalUrl(context: Any?, url: String) {
        // Errors such as a malformed URL are swallowed, and the context argument is not used.
        runCatching {
                if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                        java.awt.Desktop.getDesktop().browse(java.net.URI(url))
                }
        }
}
