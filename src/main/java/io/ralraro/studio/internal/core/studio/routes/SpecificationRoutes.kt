/*
 * Registers the studio's HTTP routes for listing, loading, reading, saving, compatibility-checking
 * and importing specification files. Each route resolves its directory through the store and the
 * studio config on every request. Routes that take a path pass it through validateSpecFile or a
 * containment check before using it, and failures are thrown as ContractException. Import hands
 * per-part work to ImportPartHandler, with a byte limit parsed from the configured size text.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.readValue
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.core.testBackwardCompatibility
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.API
import io.ralraro.studio.internal.core.studio.context.services
import io.ralraro.studio.internal.core.studio.context.studioConfig
import io.ralraro.studio.internal.core.studio.dto.ImportResponse
import io.ralraro.studio.internal.core.studio.dto.Specification
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import io.ralraro.studio.internal.core.studio.store.SpecificationStore
import io.ralraro.studio.internal.core.studio.specification.SpecificationType
import io.ralraro.studio.internal.core.studio.specification.SpecificationTypeDetector
import java.io.File

fun Route.registerSpecificationRoutes(specsDir: File, store: SpecificationStore, maxSizeText: String?){
    get("/specifications") {
        // Listing is non-recursive, and the result also refreshes the specifications service
        // before the response is built.
        val files = listSpecFiles(store.resolve(specsDir, studioConfig().specsPath))
        services().specifications.update(files)
        val specs = files.map{ Specification(it.canonicalPath, it.name, SpecificationTypeDetector.detect(it).label()) }
        call.respond(specs)
    }

    post("/specifications/load") {
        val spec = call.receive<Specification>()
        val file = validateSpecFile(File(spec.path)).unwrapOrContractException()
        // Specs that pass validation but are not OpenAPI are not loaded, yet the route still
        // answers 200 OK.
        if(SpecificationTypeDetector.detect(file) == SpecificationType.OPENAPI) {
            services().openApi.load(file)
        }
        call.respond(HttpStatusCode.OK)
    }

    get("/specifications/endpoints") {
        // This route reads the query parameter named specification, while the content route reads
        // specPath.
        val specPath = call.parameters["specification"] ?: throw ContractException("Specification is missing")
        val file = validateSpecFile(File(specPath)).unwrapOrContractException()
        if(SpecificationTypeDetector.detect(file) != SpecificationType.OPENAPI) {
            throw ContractException("Only OpenAPI specifications are supported")
        }
        val endpoints = services().endpoints.endpointsOf(file)
        call.respond(endpoints)
    }

    get("/specifications/content") {
        val specPath = call.parameters["specPath"] ?: throw ContractException("Specification is missing")
        val file = validateSpecFile(File(specPath)).unwrapOrContractException()
        if(SpecificationTypeDetector.detect(file) != SpecificationType.OPENAPI) {
            throw ContractException("Only OpenAPI specifications are supported")
        }
        val specContent = file.readText()
        call.respond(specContent)
    }

    post("/specifications/save") {
        val spec = call.receive<UpdatedSpecification>()
        val targetFile = File(spec.path)
        // The canonical containment check keeps writes inside the resolved specifications
        // directory, even for paths with .. segments.
        if (!isInsideDirectory(targetFile, store.resolve(specsDir, studioConfig().specsPath))) {
            throw ContractException("Specification must be inside the specifications directory")
        }
        if(API.isOpenAPI(spec.path).not()) {
            throw ContractException("AsyncAPI specifications are not supported yet")
        }
        // Parsing and converting the content first means malformed YAML throws before the existing
        // file is overwritten.
        OpenApiSpecification.fromYAML(spec.content, spec.path).toFeature()
        targetFile.writeText(spec.content)
        call.respond(HttpStatusCode.OK)
    }

    post("/specifications/test-backward-compatibility") {
        val spec = call.receive<UpdatedSpecification>()
        // spec.path is the stored original and the temp file holds the edited content, so the
        // check compares old against new; the finally block removes the temp file even when a
        // check throws.
        val tempFile = File.createTempFile("spec", ".yaml").also { it.writeText(spec.content) }
        try {
            if(API.isOpenAPI(spec.path).not()) {
                throw ContractException("File contents are not a valid OpenAPI specification")
            }
            if(API.isOpenAPI(tempFile.path).not()) {
                throw ContractException("Edited contents are not a valid OpenAPI specification")
            }
            val compatFeature = OpenApiSpecification.fromFile(spec.path).toFeature()
            val testResults = testBackwardCompatibility(compatFeature, OpenApiSpecification.fromFile(tempFile.path).toFeature()).results
            // distinct drops repeated report strings, so identical failures appear once in the 400
            // response body.
            val failures = testResults.filterIsInstance<Result.Failure>().map { it.reportString() }.distinct()
            if(failures.isNotEmpty()) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(failures)
            }else {
                call.respond(HttpStatusCode.OK)
            }
        } finally {
            tempFile.delete()
        }
    }

    post("/specifications/import") {
        val multipart = call.receive<MultiPartData>()
        val skipped = mutableListOf<String>()
        val imported = mutableListOf<String>()
        // Shadows the specsDir parameter with the directory resolved for this request.
        val specsDir = store.resolve(specsDir, studioConfig().specsPath)
        val maxSizeBytes = parseMaxSize(maxSizeText)
        val handler = ImportPartHandler(specsDir, maxSizeBytes, skipped, maxSizeText, imported)

        // Parts are handled one after another, and the response is sent only after every part has
        // been processed.
        multipart.forEachPart(handler::handlePart)
        call.respond(ImportResponse(imported, skipped))
    }
}

fun listSpecFiles(directory: File, includeSubDirectories: Boolean = false): List<File> {
    // walk also yields the directory itself and its subdirectories, and listFiles returns null for
    // a non-directory, which becomes an empty list; the filter below drops anything that is not a
    // valid spec file.
    val specFiles = if (includeSubDirectories) { directory.walk().toList() } else directory.listFiles()?.toList().orEmpty()
    logger.debug("Found ${specFiles.size} files in ${directory.canonicalPath}")
    return specFiles.filter { file -> validateSpecFile(file) is HasValue }
}

// Accepts only existing files with an OpenAPI extension whose top-level object has an openapi or asyncapi key.
fun validateSpecFile(file: File): ReturnValue<File> {
    if (!file.exists()) return HasFailure("File does not exist")

    val isPossibleSpecFile = file.isFile && OPENAPI_FILE_EXTENSIONS.contains(file.extension)
    if (!isPossibleSpecFile) return HasFailure("Not a file or does not have an OpenAPI extension")

    // Read or parse errors, and the ClassCastException for top-level arrays or scalars, are all
    // caught and returned as HasException rather than thrown.
    return runCatching {
        val value = readValue(file)
        if (value !is JSONObjectValue) {
            throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}")
        }
        val jsonValue = value.jsonObject
        val hasOpenApi = "openapi" in jsonValue
        val hasAsyncApi = "asyncapi" in jsonValue
        if(hasOpenApi || hasAsyncApi) HasValue(file) else HasFailure("Does not have an openapi or asyncapi key")
    }.getOrElse { HasException(it) }
}

// Parses sizes such as "512", "10KB" or "5MB" into a number of bytes.
private fun parseSizeBytes(text: String?): Long? {
    if (text == null) return null
    val upper = text.uppercase()

    return when {
        // Example: "5 mb" becomes "5 MB", is stripped to "5" and yields 5,242,880; text that does
        // not parse yields null, which the import handler treats as no limit.
        upper.endsWith("MB") -> upper.stripSizeUnit().toLongOrNull()?.times(1_048_576L) // 1 MB = 1,048,576 bytes
        upper.endsWith("KB") -> upper.stripSizeUnit().toLongOrNull()?.times(1_024L) // 1 KB = 1024 bytes
        else -> upper.trim().toLongOrNull()
    }
}

private fun String.stripSizeUnit(): String {
    // Trims before dropping the two-letter unit, then trims again, so "10 KB" becomes "10 " and
    // then "10".
    return trim().dropLast(2).trim()
}

fun parseMaxSize(value: String?): Long? {
    return parseSizeBytes(value)
}

private fun isInsideDirectory(file: File, directory: File): Boolean {
    return file.canonicalFile.toPath().startsWith(directory.canonicalFile.toPath())
}
