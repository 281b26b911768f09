/*
 * Kinds of notify event recorded: a notification posted, or tapped.
 */
package com.radiusnetworks.flybuy.sdk.notify.model

@Suppress("EnumEntryName")
enum class NotifyEventType {
    notification_triggered,
    notification_clicked,
}
