package seeking

interface PositionMapper {
    fun timeToPosition(timeUs: Long): Long
}
