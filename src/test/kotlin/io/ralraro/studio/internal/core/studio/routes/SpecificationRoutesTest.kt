/*
 * Runs studioModule in Ktor's testApplication over a temporary folder holding pets.yaml, with a
 * 1KB import limit, and checks each /specifications route by status and exact body text. Files
 * written inside a test shape what the routes see, such as a notes.txt that has an openapi key but
 * the wrong extension. validateSpecFile and parseMaxSize are also called directly, outside any
 * server.
 */
package io.ralraro.studio.internal.core.studio.routes

import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.studio.internal.core.studio.studioModule
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * trimIndent leaves get and post at four spaces under /pets, so cutting at "    post:" drops only
 * the POST operation; the endpoints test expects both GET and POST.
 */
private val PETS = """
    openapi: 3.0.3
    info: {title: Pets, version: "1"}
    paths:
      /pets:
        get: {responses: {"200": {description: ok}}}
        post: {responses: {"201": {description: created}}}
""".trimIndent()

class SpecificationRoutesTest {
    // canonicalFile makes the path strings here match the paths the routes put in their bodies.
    private val dir = createTempDirectory("specs").toFile().canonicalFile
    private val pets = dir.resolve("pets.yaml").apply { writeText(PETS) }

    private fun routes(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        // "1KB" means 1024 bytes, as parseMaxSize reads it, so the 2000-byte import part is over
        // the limit.
        application { studioModule(dir, "1KB") }
        block()
    }

    // Without content the body is {"path","name":"spec","type":"OpenAPI"}, the shape used for
    // load; with content it is {"path","content"}, used for save and test-backward-compatibility.
    private suspend fun ApplicationTestBuilder.post(route: String, path: String, content: String? = null) =
        client.post("/specifications/$route") {
            contentType(ContentType.Application.Json)
            setBody(Json.encodeToString(buildJsonObject {
                put("path", path)
                if (content == null) put("name", "spec").also { put("type", "OpenAPI") } else put("content", content)
            }))
        }

    @Test
    fun `lists the spec files of the folder`() = routes {
        // notes.txt holds an openapi key yet is left out of the list, so listing goes by extension
        // as well as content.
        dir.resolve("notes.txt").writeText("openapi: 3.0.3")
        assertEquals("""[{"path":"${pets.path}","name":"pets.yaml","type":"OpenAPI"}]""", client.get("/specifications").bodyAsText())
    }

    @Test
    fun `loads a spec and refuses a bad one with the message`() = routes {
        assertEquals(HttpStatusCode.OK, post("load", pets.path).status)
        // A spec with no info block is expected to fail parsing; the ContractException becomes a
        // 400 whose body carries the parser message.
        val broken = dir.resolve("broken.yaml").apply { writeText("openapi: 3.0.3") }
        val response = post("load", broken.path)
        assertEquals(HttpStatusCode.BadRequest, response.status)
        assertContains(response.bodyAsText(), "attribute info is missing")
    }

    @Test
    fun `lists the endpoints and the content of a spec`() = routes {
        // Endpoints come back as "METHOD path" in the spec's order, GET before POST; content
        // returns the file text unchanged.
        assertEquals("""["GET /pets","POST /pets"]""", client.get("/specifications/endpoints?specification=${pets.path}").bodyAsText())
        assertEquals(PETS, client.get("/specifications/content?specPath=${pets.path}").bodyAsText())
    }

    @Test
    fun `saves valid OpenAPI inside the folder only`() = routes {
        val edited = PETS.replace("Pets", "Pets v2")
        assertEquals(HttpStatusCode.OK, post("save", pets.path, edited).status)
        assertEquals(edited, pets.readText())
        // "../outside.yaml" names a file in the folder's parent, so save must refuse it with this
        // exact message.
        val outside = post("save", dir.resolve("../outside.yaml").path, edited)
        assertEquals("Specification must be inside the specifications directory", outside.bodyAsText())
        // Invalid OpenAPI is refused with 400, and the next line checks the file still holds the
        // earlier edit.
        assertEquals(HttpStatusCode.BadRequest, post("save", pets.path, "openapi: 3.0.3").status)
        assertEquals(edited, pets.readText())
    }

    @Test
    fun `reports breaking changes against the file`() = routes {
        // Unchanged content yields no failures and 200.
        assertEquals(HttpStatusCode.OK, post("test-backward-compatibility", pets.path, PETS).status)
        // Cutting at "    post:" removes POST /pets, which comes back as the single failure
        // message with a 400.
        val response = post("test-backward-compatibility", pets.path, PETS.substringBefore("    post:"))
        assertEquals(HttpStatusCode.BadRequest, response.status)
        assertEquals("""["POST /pets was removed"]""", response.bodyAsText())
    }

    @Test
    fun `imports spec files and skips bad names, extensions and sizes`() = routes {
        // Four parts, each failing at most one rule: new.yaml is fine, big.yaml is 2000 bytes over
        // 1024, notes.txt has the wrong extension and ../escape.yaml has a path in its name; skip
        // messages keep the part order.
        val response = client.submitFormWithBinaryData("/specifications/import", formData {
            for ((name, bytes) in listOf("new.yaml" to PETS.toByteArray(), "big.yaml" to ByteArray(2000),
                "notes.txt" to PETS.toByteArray(), "../escape.yaml" to PETS.toByteArray())) {
                append("file", bytes, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$name\"") })
            }
        })
        assertEquals(
            """{"imported":["${dir.resolve("new.yaml").path}"],"skipped":["Skipped big.yaml (exceeded 1KB)",""" +
                """"Skipped notes.txt (invalid extension)","Skipped ../escape.yaml (invalid file name)"]}""",
            response.bodyAsText()
        )
        assertEquals(PETS, dir.resolve("new.yaml").readText())
        // The refused name must leave nothing written in the parent folder.
        assertEquals(false, dir.resolve("../escape.yaml").exists())
    }

    @Test
    fun `validateSpecFile accepts only spec files`() {
        // The failures are checked in turn: a missing file, a .txt extension, YAML with neither
        // openapi nor asyncapi key, and a plain scalar, which comes back as HasException; an
        // asyncapi file is accepted.
        assertEquals("File does not exist", (validateSpecFile(dir.resolve("none.yaml")) as HasFailure).message)
        val text = dir.resolve("notes.txt").apply { writeText("openapi: 3.0.3") }
        assertEquals("Not a file or does not have an OpenAPI extension", (validateSpecFile(text) as HasFailure).message)
        val other = dir.resolve("other.yaml").apply { writeText("swagger: '2.0'") }
        assertEquals("Does not have an openapi or asyncapi key", (validateSpecFile(other) as HasFailure).message)
        assertIs<HasException>(validateSpecFile(dir.resolve("scalar.yaml").apply { writeText("just text") }))
        assertIs<HasValue<*>>(validateSpecFile(dir.resolve("events.yaml").apply { writeText("asyncapi: 2.6.0") }))
    }

    @Test
    fun `parseMaxSize reads bytes, KB and MB`() {
        // A bare number is bytes, 10KB is 10 × 1024 = 10240, 5MB is 5 × 1024 × 1024 = 5242880, and
        // null gives null.
        assertEquals(listOf(512L, 10_240L, 5_242_880L, null), listOf("512", "10KB", "5MB", null).map(::parseMaxSize))
    }
}
