/*
 * Models a stored notification campaign as a plain record of its targeting, start and end days,
 * repeatability, optional frequency, content and two flags.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.domain

import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent

/**
 * Only enabled is a var, so it can be switched on an existing instance while active stays fixed;
 * targetingId and frequency may be null.
 */
public class Campaign(
    public val campaignId: Int,
    public val targetingId: Int?,
    public val targetingType: NotifyCampaignTargetingType,
    public val startDay: String,
    public val endDay: String,
    public val repeatability: NotifyRepeatability,
    public val frequency: Int?,
    public val content: CampaignContent,
    public val active: Boolean,
    public var enabled: Boolean
)
