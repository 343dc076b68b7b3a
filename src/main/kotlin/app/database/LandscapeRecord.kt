package app.database

/** A row of the landscapeRecord table; flags are 1 or 0. */
data class LandscapeRecord(
    val id: String,
    val isNew: Long,
    val isNotified: Long,
    val likeStatus: Long,
    val isRedownloadPending: Long,
    val timestamp: Long?,
    val orientationInfoPortrait: String?,
    val orientationInfoLandscape: String?,
    val filesExpirationGmt: Long,
    val trialDaysCounter: Long,
    val isTrialDayNotificationPending: Long,
    val trialTimestamp: Long,
    val serverLandscapeInfo: String?
)
