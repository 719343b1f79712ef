/*
 * Concrete ILogger that overrides nothing, so each call uses the default forwarding.
 */
package com.draretra.lib.lua.log

class DefaultLogger: ILogger {
}
