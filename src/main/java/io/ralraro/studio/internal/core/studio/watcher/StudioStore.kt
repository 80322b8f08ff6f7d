/*
 * Keeps only the newest SourceEvent per source id in a concurrent map, so readers such as
 * latestEvent polls see the last dispatch and never a history.
 */
package io.ralraro.studio.internal.core.studio.watcher

import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory

enum class SourceEventType { DATA }

data class SourceEvent(val origin: String, val type: SourceEventType, val path: String)

// Records the latest event of each source and logs it.
class StudioStore {
    private val log = LoggerFactory.getLogger(StudioStore::class.java)
    private val latest = ConcurrentHashMap<String, SourceEvent>()

    /**
     * Null until the first dispatch for that source id.
     */
    fun latestEvent(sourceId: String): SourceEvent? = latest[sourceId]

    suspend fun dispatch(sourceId: String, event: SourceEvent) {
        // A later event for the same id replaces the earlier one.
        latest[sourceId] = event
        log.info("Source $sourceId: ${event.type} from ${event.origin} for ${event.path}")
    }
}
