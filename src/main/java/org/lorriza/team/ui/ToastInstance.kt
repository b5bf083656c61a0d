/*
 * Single-method contract for a displayable message; Toast.makeText returns an anonymous
 * implementation of it.
 */
package org.lorriza.team.ui

interface ToastInstance {
    fun show()
}
