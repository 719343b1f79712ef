package com.draretra.lib.lua.log

/**
 * Log lines of the engine's core: the engine's one log, utils.Logger.
 */
typealias LogUtils = com.draretra.lib.lua.utils.Logger
