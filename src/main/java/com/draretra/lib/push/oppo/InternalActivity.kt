/*
 * An Activity that, when created, logs each extra of its launching intent as key=value and does
 * nothing else; a missing intent or missing extras logs nothing.
 */
package com.draretra.lib.push.oppo

import android.app.Activity
import android.os.Bundle

import com.draretra.lib.push.core.LogUtils

class InternalActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.extras?.let { bundle ->
            for (key in bundle.keySet())
                LogUtils.i("OppoInternalActivity","get data:$key=${bundle.get(key)}")
        }
    }
}
