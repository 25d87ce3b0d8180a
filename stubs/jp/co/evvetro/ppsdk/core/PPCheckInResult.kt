// Stand-in for the push/geo SDK's check-in result (missing): where the device was found, null when
// no location could be had.
package jp.co.evvetro.ppsdk.core

import java.util.Date

data class PPCheckInResult(
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracy: Float? = null,
    val checkInTime: Date? = null,
)
