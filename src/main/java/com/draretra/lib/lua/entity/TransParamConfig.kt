/*
 * Groups the local parameters, Lua targets and engine config string; each defaults to null.
 */
package com.draretra.lib.lua.entity

data class TransParamConfig(
    val local_param: TransLocalParam? = null,
    val lua: TransTargetTranslate? = null,
    val engineConfig: String? = null
)
