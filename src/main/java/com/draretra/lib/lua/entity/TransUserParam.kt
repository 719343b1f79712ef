/*
 * Describes the calling user and client; os defaults to "android", and the other fields are
 * nullable.
 */
package com.draretra.lib.lua.entity

data class TransUserParam(
    val user_id: Int? = null,
    val user_token: String? = null,
    val os: String = "android",
    val version: String? = null,
    val brand: String? = null,
    val channel: String? = null
)
