package sync

interface CriticalSection<T> {
    fun runDatabaseTask(): T
}
