/*
 * Wraps a test execution result, which AnalyticsSender reports as one test run.
 */
package io.ralraro.studio.internal.core.studio.analytics

import io.ralraro.test.reports.TestExecutionResult

data class TestExecutedEvent(
    val testResult: TestExecutionResult,
) : AnalyticsEvent
