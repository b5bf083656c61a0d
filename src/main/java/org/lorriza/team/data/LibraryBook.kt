/*
 * A library book keyed by ISBN, with its shelf place and current loan.
 */
package org.lorriza.team.data

data class LibraryBook(
    val isbn: String,
    val title: String,
    val author: String,
    val category: String? = null,
    val shelfLocation: String? = null,
    val isLent: Boolean = false,
    val lentTo: String? = null,
    val dueDate: String? = null
)
