/*
 * Serializable pair of a spec file path and its new text.
 */
package io.ralraro.studio.internal.core.studio.dto.spec

import kotlinx.serialization.Serializable

@Serializable
data class UpdatedSpecification(val path: String, val content: String)
