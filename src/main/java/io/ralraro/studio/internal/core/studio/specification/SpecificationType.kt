package io.ralraro.studio.internal.core.studio.specification

import io.ralraro.stub.API
import java.io.File

enum class SpecificationType(private val label: String) {
    OPENAPI("OpenAPI"),
    ASYNCAPI("AsyncAPI");

    fun label(): String = label
}

object SpecificationTypeDetector {
    // Spec files that are listed hold an openapi or an asyncapi key, so a file without openapi is AsyncAPI.
    fun detect(file: File): SpecificationType =
        if (API.isOpenAPI(file.path)) SpecificationType.OPENAPI else SpecificationType.ASYNCAPI
}
