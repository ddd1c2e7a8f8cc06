/*
 * Immutable value for one notification; its business image URL may be null.
 */
package com.torsavan.yga

data class AndroidNotification(
    val id: Int,
    val title: String,
    val body: String,
    val createdAt: String,
    val isRead: Boolean,
    val businessImageUrl: String?
)
