/*
 * Outcome of one plugin token request, where only code 0 counts as success.
 */
package com.draretra.lib.push

import androidx.annotation.Keep

@Keep
class PushResult(
    var code: Int = 0,
    var reason: String? = null,
    val type: Int = 0,
    var token: String? = null
) {
    val isSuccess: Boolean
        get() = code == 0
}
