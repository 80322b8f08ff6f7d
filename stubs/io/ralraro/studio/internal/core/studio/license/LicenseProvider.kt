/*
 * Stand-in for the licence service, which is not rebuilt: it always refuses, so there is never an
 * organisation id and no AnalyticsSender can be built.
 */
package io.ralraro.studio.internal.core.studio.license

data class LicenseData(val organisationId: String?, val insightsServerURL: String)

object LicenseProvider {
    fun licenseData(): LicenseData = LicenseData(organisationId = null, insightsServerURL = "http://localhost")
}
