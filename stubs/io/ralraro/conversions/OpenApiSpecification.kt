/*
 * Stand-in for the maker's OpenAPI conversion, which is not served: parsing is handed on to
 * swagger-parser, and a spec it reports problems with throws ContractException with its messages.
 */
package io.ralraro.conversions

import io.ralraro.core.Feature
import io.ralraro.core.pattern.ContractException
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.parser.OpenAPIV3Parser
import java.io.File

class OpenApiSpecification(private val openAPI: OpenAPI) {
    fun toFeature(): Feature = Feature(openAPI)

    companion object {
        fun fromYAML(content: String, path: String): OpenApiSpecification {
            val result = OpenAPIV3Parser().readContents(content)
            val messages = result.messages.orEmpty()
            if (result.openAPI == null || messages.isNotEmpty()) {
                throw ContractException("Invalid OpenAPI specification $path: ${messages.joinToString("; ")}")
            }
            return OpenApiSpecification(result.openAPI)
        }

        fun fromFile(path: String): OpenApiSpecification = fromYAML(File(path).readText(), path)
    }
}
