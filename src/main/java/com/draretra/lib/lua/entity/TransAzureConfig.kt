package com.draretra.lib.lua.entity

/**
 * Azure speech credentials: a subscription key or an authorization token, and the region.
 */
class TransAzureConfig {
    var key: String? = null
    var token: String? = null
    var region: String? = null
}
