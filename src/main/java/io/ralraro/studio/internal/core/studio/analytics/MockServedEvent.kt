/*
 * Wraps a mock event, which AnalyticsSender reports as one mock request served.
 */
package io.ralraro.studio.internal.core.studio.analytics

import io.ralraro.stub.listener.MockEvent

data class MockServedEvent(
    val mockEvent: MockEvent,
) : AnalyticsEvent
