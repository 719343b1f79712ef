package com.draretra.lib.lua.bridge.module;

import java.util.Map;

/**
 * Receives the table a script passes to htmodule_report. The map is raw so that implementations
 * may take it as Map<*, *> or as a mutable map.
 */
public interface LuaReportHttpListener {
    @SuppressWarnings("rawtypes")
    void onExecute(Map result);
}
