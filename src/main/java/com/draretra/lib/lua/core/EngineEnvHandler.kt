/*
 * Supplies the endpoint that ApiInterceptor matches URLs against and the public key it encrypts
 * with.
 */
package com.draretra.lib.lua.core

interface EngineEnvHandler {

    fun obtainEndPoint(): String

    fun obtainPublicKey(): String
}
