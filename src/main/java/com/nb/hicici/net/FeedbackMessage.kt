/*
 * One feedback thread message; isStaff checks whether sender equals "staff".
 */
package com.nb.hicici.net

data class FeedbackMessage(
    val id: String,
    val sender: String,
    val content: String,
    val createdAt: String,
) {
    val isStaff: Boolean get() = sender == "staff"
}
