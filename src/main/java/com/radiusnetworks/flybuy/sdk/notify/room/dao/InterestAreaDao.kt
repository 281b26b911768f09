/*
 * Room DAO for interest areas; it declares no queries.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao

@Dao
internal interface InterestAreaDao
