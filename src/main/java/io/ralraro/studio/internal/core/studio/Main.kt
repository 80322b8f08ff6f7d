/*
 * Starts the studio server. Settings are system properties: studio.port (default 8080),
 * studio.specs.dir (default "."), studio.specs.path (optional sub-folder, read by studioConfig) and
 * studio.import.maxSize (default "5MB"). The specifications folder is watched while the server runs.
 */
package io.ralraro.studio.internal.core.studio

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.context.studioConfig
import io.ralraro.studio.internal.core.studio.routes.registerSpecificationRoutes
import io.ralraro.studio.internal.core.studio.store.SpecificationStore
import io.ralraro.studio.internal.core.studio.watcher.FileWatcher
import io.ralraro.studio.internal.core.studio.watcher.StudioStore
import java.io.File

/**
 * The watcher is started before the server and blocks nothing; start(wait = true) then holds the
 * main thread until the server stops.
 */
fun main() {
    // A non-numeric studio.port throws NumberFormatException before anything starts.
    val port = System.getProperty("studio.port", "8080").toInt()
    // canonicalFile turns the default "." into the absolute, normalised working directory that the
    // routes receive.
    val specsDir = File(System.getProperty("studio.specs.dir", ".")).canonicalFile
    // Passed on as text; the routes' parseMaxSize reads "5MB" as 5 × 1024 × 1024 = 5242880 bytes.
    val maxSizeText = System.getProperty("studio.import.maxSize", "5MB")

    val watcher = FileWatcher(StudioStore(), "specifications")
    // Watches the specs folder itself, or studio.specs.path resolved under it when that property
    // is set and not blank; events go to the StudioStore under source id "specifications".
    watcher.watchDirectory(SpecificationStore().resolve(specsDir, studioConfig().specsPath))

    embeddedServer(Netty, port = port) {
        studioModule(specsDir, maxSizeText)
        // Closes the watcher once the application stops.
        monitor.subscribe(ApplicationStopped) { watcher.close() }
    }.start(wait = true)
}

/**
 * Kept apart from main so tests can install it with a temporary folder and their own size limit.
 */
fun Application.studioModule(specsDir: File, maxSizeText: String?) {
    install(ContentNegotiation) { json() }
    install(StatusPages) {
        // A ContractException becomes a 400 whose body is its message, or empty text when the
        // message is null.
        exception<ContractException> { call, e -> call.respond(HttpStatusCode.BadRequest, e.message.orEmpty()) }
    }
    routing { registerSpecificationRoutes(specsDir, SpecificationStore(), maxSizeText) }
}
