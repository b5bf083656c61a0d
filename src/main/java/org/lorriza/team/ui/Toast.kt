/*
 * makeText captures the text in an anonymous ToastInstance, and nothing is printed to standard
 * output until show() is called on it.
 */
package org.lorriza.team.ui

/**
 * Common Toast dispatcher stub.
 */
object Toast {
    val LENGTH_SHORT = 0
    val LENGTH_LONG = 1

    fun makeText(context: Any?, text: CharSequence, duration: Int): ToastInstance {
        return object : ToastInstance {
            override fun show() {
                println("[SprachCafé Desktop Notification] $text")
            }
        }
    }
}
