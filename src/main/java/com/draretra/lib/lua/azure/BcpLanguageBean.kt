/*
 * Holds one parsed language entry, keyed by its integer langCode, and @Keep preserves its fields
 * for Gson.
 */
package com.draretra.lib.lua.azure

import androidx.annotation.Keep

@Keep
data class BcpLanguageBean(
    val langCode: Int,
    val langShortName: String?,
    val langFullName: String?,
    val localFullName: String?,
    val countryShortName: String?,
    val countryFullName: String?,
    val bcp_47: String?,
) {

    var firstChar: String? = null
}
