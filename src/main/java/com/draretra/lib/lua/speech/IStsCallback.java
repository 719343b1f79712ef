package com.draretra.lib.lua.speech;

import org.json.JSONObject;

/**
 * Supplies a speech task's credentials: a JSON object with "token" and "region".
 */
public interface IStsCallback {
    JSONObject onStsGot();
}
