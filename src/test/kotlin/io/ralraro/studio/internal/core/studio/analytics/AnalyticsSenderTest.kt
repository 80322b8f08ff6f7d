/*
 * Expects building an AnalyticsSender to throw IllegalStateException with the licence message,
 * since the licence data here carries a null organisation id.
 */
package io.ralraro.studio.internal.core.studio.analytics

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AnalyticsSenderTest {
    @Test
    fun `the sender is refused without an organisation in the licence data`() {
        val error = assertFailsWith<IllegalStateException> { AnalyticsSender() }
        assertEquals("Organisation ID is not available in license data", error.message)
    }
}
