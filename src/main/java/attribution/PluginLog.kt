package attribution

import android.util.Log

/** The plugin's own log, on while debug mode is set. */
object PluginLog {
    private var debugMode = false

    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    fun log(message: String) {
        if (debugMode) Log.d("AttributionPlugin", message)
    }
}
