/*
 * Holds one service-usage record and turns it into a JSONObject whose keys are the @SerializedName
 * names, such as service_provider for serviceProvider.
 */
package com.draretra.lib.lua.utils

import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

import org.json.JSONException
import org.json.JSONObject

data class TrackBuilder(
    @SerializedName("service_provider")
    val serviceProvider: String,
    @SerializedName("service_engine")
    val serviceEngine: String?,
    @SerializedName("service_name")
    val serviceName: String,
    @SerializedName("service_charge_type")
    val serviceChargeType: String?,
    @SerializedName("service_scenario")
    val serviceScenario: String?,
    @SerializedName("service_duration")
    val serviceDuration: Int? = 0,
    @SerializedName("service_characters")
    val serviceCharacters: Int? = 0,
    @SerializedName("is_succeed")
    val isSucceed: Boolean?,
    @SerializedName("error_code")
    val errorCode: Int? = 0
) {

    @Throws(JSONException::class)
    fun toJSON(): JSONObject {
        val gson = GsonBuilder().create()
        // Gson writes the record to a string and JSONObject parses it back. Gson skips null
        // properties by default, so null fields are left out rather than written as null.
        return JSONObject(gson.toJson(this))
    }
}
