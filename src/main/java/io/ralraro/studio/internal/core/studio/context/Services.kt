/*
 * The studio's shared services: the last listed specification files, the last loaded OpenAPI
 * feature and the operations of a spec. studioConfig reads the optional specifications sub-path
 * from the studio.specs.path system property.
 */
package io.ralraro.studio.internal.core.studio.context

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Feature
import java.io.File

class SpecificationFiles {
    @Volatile
    var files: List<File> = emptyList()
        private set

    fun update(files: List<File>) {
        this.files = files
    }
}

class OpenApiFeatures {
    @Volatile
    var feature: Feature? = null
        private set

    fun load(file: File) {
        feature = OpenApiSpecification.fromFile(file.path).toFeature()
    }
}

class Endpoints {
    // For example, a spec with get on /pets gives ["GET /pets"].
    fun endpointsOf(file: File): List<String> =
        OpenApiSpecification.fromFile(file.path).toFeature().openAPI.paths.orEmpty()
            .flatMap { (path, item) -> item.readOperationsMap().keys.map { "$it $path" } }
}

class Services {
    val specifications = SpecificationFiles()
    val openApi = OpenApiFeatures()
    val endpoints = Endpoints()
}

class StudioConfig(val specsPath: String?)

private val services = Services()

fun services(): Services = services

fun studioConfig(): StudioConfig = StudioConfig(System.getProperty("studio.specs.path"))
