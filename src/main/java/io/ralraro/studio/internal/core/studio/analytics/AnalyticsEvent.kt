/*
 * Sealed root of analytics events, so AnalyticsSender's when can cover every case.
 */
package io.ralraro.studio.internal.core.studio.analytics

sealed interface AnalyticsEvent
