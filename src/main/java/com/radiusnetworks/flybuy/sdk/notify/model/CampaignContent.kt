package com.radiusnetworks.flybuy.sdk.notify.model

/** A campaign's notification, and what a tap on it opens and hands to the app. */
class CampaignContent(
    val title: String,
    val body: String,
    val deepLink: String? = null,
    val extras: Map<String, String>? = null,
)
