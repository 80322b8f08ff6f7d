/*
 * Watches single files and whole directories through a Java NIO WatchService and reports each
 * change as a DATA SourceEvent to the StudioStore under one source id. The registration methods
 * add canonical targets to a shared set and register each directory with the service at most once,
 * keyed by path. A loop launched at construction takes signalled keys, maps each back to its
 * directory, keeps modify events that fall under a watched target and dispatches them. close
 * cancels the scope and closes the service, which ends that loop.
 */
package io.ralraro.studio.internal.core.studio.watcher

import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.util.covers
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Watches files and directories for modifications and notifies the store
 * that the source changed.
 *
 * Design:
 *   • Uses Java NIO WatchService to watch the directory containing the specified file(s)
 *   • Emits a DATA event into the associated StudioStore source.
 *   • Runs in the given coroutine scope (cancelled via `close()`).
 */
class FileWatcher(
    private val store: StudioStore,
    private val sourceId: String,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : AutoCloseable {
    // Java NIO watch service
    private val watchService: WatchService = FileSystems.getDefault().newWatchService()

    // Canonical files and directories currently being watched
    private val watchedFiles = ConcurrentHashMap.newKeySet<File>()

    // Directory paths that have been registered with the watch service
    private val watchKeys = ConcurrentHashMap<Path, WatchKey>()

    /**
     * The loop starts as soon as the watcher is built, before any watch call, and runs on the
     * given scope.
     */
    init {
        // Start listening for file system events
        scope.launch {
            processEvents()
        }
    }

    fun watchFiles(files: List<File>) {
        files.forEach { file ->
            require(file.isFile) { "File must be a file, not a directory: ${file.canonicalPath}" }
            require(file.exists()) { "File does not exist: ${file.canonicalPath}" }

            val resolvedFile = file.canonicalFile
            // add returns false for a target already watched, so repeating a call does nothing;
            // files sharing a directory share one registration because the key map is checked by
            // directory path.
            if (watchedFiles.add(resolvedFile)) {
                val dir = resolvedFile.parentFile.toPath()
                if (watchKeys[dir] == null) {
                    // Only ENTRY_MODIFY is registered, so creating or deleting entries produces no
                    // events here.
                    val key = dir.register(
                        watchService,
                        StandardWatchEventKinds.ENTRY_MODIFY
                    )
                    watchKeys.putIfAbsent(dir, key)
                }
            }
        }
    }

    /**
     * Starts watching a directory for modifications.
     */
    fun watchDirectory(file: File) {
        require(file.isDirectory) { "Directory must be a directory, not a file: ${file.canonicalPath}" }
        require(file.exists()) { "Directory does not exist: ${file.canonicalPath}" }
        val resolvedDirectory = file.canonicalFile

        if (watchedFiles.add(resolvedDirectory)) {
            val dir = resolvedDirectory.toPath()
            if (watchKeys[dir] == null) {
                val key = dir.register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_MODIFY
                )
                watchKeys.putIfAbsent(dir, key)
            }
        }
    }

    /**
     * Stops watching a file or directory.
     */
    fun unwatch(file: File) {
        watchedFiles.remove(file.canonicalFile)
        // For a plain file only its set entry goes; the parent directory stays registered, and its
        // later events are filtered against the remaining watched set. A directory's key is
        // cancelled, so a later watch registers afresh, unless a target still watched lies in it.
        val dir = file.canonicalFile.toPath()
        if (file.isDirectory && watchedFiles.none { it.parentFile?.toPath() == dir }) watchKeys.remove(dir)?.cancel()
    }

    /* ----------------------------------------------------------------
     *  Internals
     * ---------------------------------------------------------------- */

    /**
     * Continuously polls the watch service and emits DATA events.
     * Runs inside the coroutine scope.
     */
    private suspend fun processEvents() {
        try {
            while (true) {
                val key = try {
                    // take blocks until some key is signalled; closing the service makes it throw
                    // ClosedWatchServiceException, which ends the loop quietly.
                    withContext(Dispatchers.IO) { watchService.take() }
                } catch (e: ClosedWatchServiceException) {
                    return // watch service closed – exit loop
                }

                // Keys that are no longer in the map are skipped.
                val dir = findDirectory(key) ?: continue
                // Events are drained by pollEvents before the key is reset, since a key is only
                // queued again after reset.
                modifiedFiles(key, dir).forEach { notifyChanged(it) }

                // Reset key – if false the directory no longer accessible
                if (!key.reset()) {
                    watchKeys.remove(dir)
                }
            }
        } catch (e: Exception) {
            // Any other failure, including the cancellation caused by close, ends the loop and is
            // only logged at debug level.
            logger.debug(e)
        }
    }

    /**
     * Linear reverse lookup: scans every registered directory for the one whose key matches.
     */
    private fun findDirectory(key: WatchKey): Path? =
        watchKeys.keys.firstOrNull { watchKeys[it] == key }

    /**
     * An event's context is a path relative to the watched directory, so a change to spec.yaml in
     * /api resolves to the canonical /api/spec.yaml.
     */
    private fun modifiedFiles(key: WatchKey, dir: Path): List<File> =
        key.pollEvents()
            .filter { it.kind() == StandardWatchEventKinds.ENTRY_MODIFY }
            .map { dir.resolve(it.context() as Path).toFile().canonicalFile }
            .filter { modifiedFile ->
                watchedFiles.any { watchedFile -> watchedFile.covers(modifiedFile) }
            }

    private suspend fun notifyChanged(file: File) {
        // Notify the store that this source changed
        store.dispatch(sourceId, SourceEvent("WATCHER", SourceEventType.DATA, file.canonicalPath))
    }

    /* ----------------------------------------------------------------
     *  AutoCloseable
     * ---------------------------------------------------------------- */
    override fun close() {
        // Cancelling the scope also cancels any other work in a scope passed in by the caller.
        scope.cancel()
        watchService.close()
    }
}
