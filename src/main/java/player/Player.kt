/*
 * Holds player state and turns playback updates into listener calls. updatePlaybackInfo replaces
 * the current info, and only when a discontinuity is flagged does it report the reason and
 * position. PlaylistTimeline merges its children's period positions, and a later child wins on a
 * shared uid: {a=0} then {a=5, b=2} gives {a=5, b=2}.
 */
package player

import analytics.AnalyticsCollector
import media.MediaTimeline
import source.MediaPeriodId

/** The player state that RunnableTask kind 4 updates; [listener] hears of position discontinuities. */
class PlayerImpl(
    var playbackInfo: PlaybackInfo,
    val mediaSourceHolders: List<MediaSourceHolder>,
    val analyticsCollector: AnalyticsCollector,
    private val listener: PlayerListener,
) {
    var pendingOperationAcks = 0
    var pendingDiscontinuityReason = 0
    var pendingDiscontinuity = false
    var maskingWindowIndex = -1
    var maskingWindowPositionMs = 0L
    /**
     * A scratch Period; each getPeriodByUid call on it overwrites its position.
     */
    val period = MediaTimeline.Period()

    /** Stores [info] and reports a position discontinuity if there is one; the other arguments are unused. */
    fun updatePlaybackInfo(
        info: PlaybackInfo,
        timelineChangeReason: Int,
        positionDiscontinuity: Boolean,
        discontinuityReason: Int,
        discontinuityPositionUs: Long,
        mediaItemTransitionReason: Int,
        repeatCurrentItem: Boolean
    ) {
        playbackInfo = info
        if (positionDiscontinuity) listener.onPositionDiscontinuity(discontinuityReason, discontinuityPositionUs)
    }
}

fun interface PlayerListener {
    fun onPositionDiscontinuity(reason: Int, positionUs: Long)
}

class PlaybackInfo(val timeline: MediaTimeline, val periodId: MediaPeriodId, val startPositionUs: Long, val positionUs: Long)

class MediaSourceHolder(var timeline: MediaTimeline)

/** A timeline made of child [timelines], one per media source holder. */
class PlaylistTimeline(val timelines: Array<MediaTimeline>) :
    MediaTimeline(timelines.fold(emptyMap()) { m, t -> m + t.periodPositionsUs })
