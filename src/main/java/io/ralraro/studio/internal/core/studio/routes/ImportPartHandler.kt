/*
 * Writes each uploaded multipart file that has an accepted extension into the target directory. It
 * records every outcome in two lists owned by the caller, which reads them after all parts are
 * handled. The path and size checks come after the extension check, and each part is disposed once
 * it has been handled.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.http.content.PartData
import io.ktor.http.content.streamProvider
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import java.io.File

internal class ImportPartHandler(
    private val targetDirectory: File,
    private val maxSize: Long?,
    private val skipped: MutableList<String>,
    private val maxSizeText: String?,
    private val imported: MutableList<String>
) {
    suspend fun handlePart(part: PartData) {
        if (part is PartData.FileItem) {
            val fileName = part.originalFileName ?: "<unnamed>"
            val extension = File(fileName).extension
            if (extension in OPENAPI_FILE_EXTENSIONS) {
                val targetFile = targetDirectory.resolve(fileName)
                val payloadBytes = part.streamProvider().readBytes()
                // Runs before writing, so a name like ../x.yaml that resolves outside the
                // directory is refused; when maxSize is null, no size limit applies.
                if (!isInsideTargetDirectory(targetFile)) skipped += "Skipped $fileName (invalid file name)"
                else if (maxSize != null && payloadBytes.size > maxSize) skipped += "Skipped $fileName (exceeded ${maxSizeText})"
                else {
                    targetFile.writeBytes(payloadBytes)
                    imported += targetFile.path
                }
            } else {
                skipped += "Skipped $fileName (invalid extension)"
            }
            part.dispose()
        } else {
            val name = part.name ?: part::class.simpleName
            skipped += "Skipped $name not a file"
            part.dispose()
        }
    }

    private fun isInsideTargetDirectory(file: File): Boolean {
        // Canonical paths remove .. segments and follow symlinks, and Path.startsWith compares
        // whole elements, so /specs-old is not inside /specs.
        return file.canonicalFile.toPath().startsWith(targetDirectory.canonicalFile.toPath())
    }
}
