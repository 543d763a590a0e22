package source

/** Identifies a period; [adGroupIndex] is -1 unless it is an ad. */
data class MediaPeriodId(val periodUid: Any, val adGroupIndex: Int) {
    fun isAd() = adGroupIndex != -1
}
