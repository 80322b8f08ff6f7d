/*
 * Stand-in for the maker's stub API, which is not served: tells OpenAPI files apart.
 */
package io.ralraro.stub

import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import java.io.File

object API {
    fun isOpenAPI(path: String): Boolean =
        runCatching { (readValue(File(path)) as? JSONObjectValue)?.jsonObject?.containsKey("openapi") == true }
            .getOrDefault(false)
}
