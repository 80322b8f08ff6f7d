/*
 * Checks that FileWatcher reports edits to a StudioStore under source id "specs" as a DATA event
 * with origin "WATCHER" and the file's canonical path, across watching a directory or a file,
 * unwatching, and watching again. Each test edits the same spec.yaml in its own temporary folder
 * and closes the watcher through use.
 */
package io.ralraro.studio.internal.core.studio.watcher

import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class FileWatcherTest {
    private val store = StudioStore()
    private val file = createTempDirectory("watched").toFile().resolve("spec.yaml").apply { writeText("openapi: 3.0.3") }

    /**
     * Appends to the file, then polls the store every 50 ms for up to 3 seconds; null means no
     * event arrived in that time.
     */
    private fun eventAfterEdit(): SourceEvent? = runBlocking {
        file.appendText("\n# edited")
        withTimeoutOrNull(3000) {
            while (store.latestEvent("specs") == null) delay(50)
            store.latestEvent("specs")
        }
    }

    @Test
    fun `an edited watched file reaches the store`() {
        FileWatcher(store, "specs").use { watcher ->
            watcher.watchDirectory(file.parentFile)
            assertEquals(SourceEvent("WATCHER", SourceEventType.DATA, file.canonicalPath), eventAfterEdit())
        }
    }

    @Test
    fun `no event after unwatch`() {
        FileWatcher(store, "specs").use { watcher ->
            watcher.watchFiles(listOf(file))
            watcher.unwatch(file)
            assertNull(eventAfterEdit())
        }
    }

    @Test
    fun `unwatching a directory keeps a file still watched in it`() {
        // The file is watched on its own and through its folder, so dropping the folder watch must
        // still leave the file watch reporting.
        FileWatcher(store, "specs").use { watcher ->
            watcher.watchFiles(listOf(file))
            watcher.watchDirectory(file.parentFile)
            watcher.unwatch(file.parentFile)
            assertEquals(SourceEvent("WATCHER", SourceEventType.DATA, file.canonicalPath), eventAfterEdit())
        }
    }

    @Test
    fun `a directory edited while unwatched can be watched again`() {
        FileWatcher(store, "specs").use { watcher ->
            watcher.watchDirectory(file.parentFile)
            watcher.unwatch(file.parentFile)
            // The edit while unwatched, with a half-second pause, must not stop the later watch
            // from reporting the next edit.
            runBlocking { file.appendText("\n# unwatched"); delay(500) }
            watcher.watchDirectory(file.parentFile)
            assertEquals(SourceEvent("WATCHER", SourceEventType.DATA, file.canonicalPath), eventAfterEdit())
        }
    }
}
