/*
 * Notification list state; defaults start loading, with zero unread, no items and no error.
 */
package com.torsavan.yga

data class AndroidNotificationState(
    val isLoading: Boolean = true,
    val unreadCount: Int = 0,
    val notifications: List<AndroidNotification> = emptyList(),
    val error: String? = null
)
