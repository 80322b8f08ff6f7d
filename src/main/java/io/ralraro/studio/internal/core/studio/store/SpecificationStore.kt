package io.ralraro.studio.internal.core.studio.store

import java.io.File

class SpecificationStore {
    // The specifications folder itself, or the sub-path resolved under it when one is set.
    fun resolve(dir: File, specsPath: String?): File = if (specsPath.isNullOrBlank()) dir else dir.resolve(specsPath)
}
