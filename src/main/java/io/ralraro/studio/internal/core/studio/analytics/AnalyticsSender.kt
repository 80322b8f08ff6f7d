/*
 * Reports usage counts to an insights server. Each sendEvent call turns an event into a usage
 * record with a count of one and posts it as JSON to an organisation-scoped URL on a background IO
 * coroutine, so the caller does not wait. The organisation id and server URL are read from license
 * data once, when the sender is constructed. Every send builds and closes its own HTTP client, and
 * failures are printed and swallowed rather than rethrown.
 */
package io.ralraro.studio.internal.core.studio.analytics

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.apache.Apache
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ralraro.studio.internal.core.studio.dto.UsageDto
import io.ralraro.studio.internal.core.studio.dto.UsageRecord
import io.ralraro.studio.internal.core.studio.license.LicenseProvider
import io.ralraro.studio.internal.user.UserContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class AnalyticsSender {
    /**
     * Coroutines launched here are not tied to the caller, so sendEvent returns before the request
     * finishes.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * A null organisation id throws IllegalStateException during construction, so no sender can
     * exist without one.
     */
    val organisationId: String =
        LicenseProvider.licenseData().organisationId
            ?: throw IllegalStateException("Organisation ID is not available in license data")
    /**
     * For example, server base S and organisation 42 give S/api/orgs/42/consume.
     */
    val consumeUrl: String = "${LicenseProvider.licenseData().insightsServerURL}/api/orgs/$organisationId/consume"

    /**
     * This applies to all JSON the client reads and writes: unknown keys are ignored and loosely
     * formatted input is accepted.
     */
    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }

    private fun configureContentNegotiation(config: ContentNegotiationConfig) {
        config.json(Json { configureJson(this) })
    }

    /**
     * This chains into configureContentNegotiation and then configureJson, which lets setBody
     * serialize a UsageDto as JSON.
     */
    private fun installContentNegotiation(config: HttpClientConfig<*>) {
        config.install(ContentNegotiation) {
            configureContentNegotiation(this)
        }
    }

    fun sendEvent(event: AnalyticsEvent, source: String) {
        scope.launch {
            try {
                // For example, user id "local-user" with source " cli " leaves ["cli"]. If both
                // are blank, the list is empty and is still sent.
                val userId: String = UserContext.currentUserId()
                // Blank ids and the local placeholder user are not reported
                val sources = listOf(userId, source.trim()).filter { it.isNotBlank() && it != "local-user" }

                // The when is exhaustive over the sealed AnalyticsEvent, so a new event type must
                // get a usage record here before it compiles.
                val eventDto: UsageDto =
                    when (event) {
                        is MockServedEvent -> {
                            UsageDto(
                                source = sources,
                                usage = listOf(UsageRecord("mock_requests_served", 1)),
                            )
                        }

                        is TestExecutedEvent -> {
                            UsageDto(
                                source = sources,
                                usage = listOf(UsageRecord("tests_run", 1)),
                            )
                        }
                    }

                // A fresh client is created for each event, and use closes it after the request
                // even when it throws.
                HttpClient(Apache) {
                    installContentNegotiation(this)
                }.use { client ->
                    val response: HttpResponse =
                        client.post(consumeUrl) {
                            contentType(ContentType.Application.Json)
                            setBody(eventDto)
                        }

                    // Any status, including error codes, reaches this line, because only
                    // exceptions go to the catch.
                    println("Analytics event sent successfully. Status: ${response.status}")
                }
            } catch (e: Exception) {
                // The event is dropped with no retry, and the message goes only to standard
                // output.
                println("Failed to send analytics event: ${e.message}")
            }
        }
    }
}
