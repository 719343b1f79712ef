/*
 * Runs two translation engine host lines by calling the library directly and returns the text to
 * print, or null for any other host.
 */
package com.draretra.lib.lua;

import com.draretra.lib.lua.core.TranslationApi;

import org.json.JSONObject;

import host.Host;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The translation engine's host lines: library calls of the engine (no Flutter method reaches them).
 * {"host":"obtainLanguage","text"[,"scene"]}: TranslationApi.obtainLanguage; {"host":"engineInfo"}: version,
 * delimiter and the last audio file.
 */
public class TranslationHostLines {

    public static String step(Host host, JSONObject line) throws Exception {
        switch (line.getString("host")) {
            case "obtainLanguage":
                String text = line.getString("text");
                String scene = line.optString("scene", "Unknown");
                // obtainLanguage is a suspend function, so it runs inside runBlocking, which holds
                // this thread until the language comes back. The scene defaults to "Unknown".
                Object lang = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, continuation) -> TranslationApi.INSTANCE.obtainLanguage(text, scene, continuation));
                return "-- obtainLanguage " + Host.json(text) + " -> " + Host.json(lang);
            case "engineInfo":
                // Reads the script version, the delimiter and the cache path of the last audio
                // file from the TranslateControl singleton, each rendered by Host.json.
                return "-- engine version " + Host.json(TranslateControl.INSTANCE.getLuaVersion())
                        + ", delimiter " + Host.json(TranslateControl.INSTANCE.obtainDelimiter())
                        + ", last audio file " + Host.json(TranslateControl.INSTANCE.obtainLuaCacheAbsolutePath());
            default:
                return null;
        }
    }
}
