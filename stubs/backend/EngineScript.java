// Stands in for the translation engine script that the backend serves (plain Lua 5.2, as LuaJ runs it).
package backend;

/** The engine script; it reaches the backend through the htmodule_* functions the app registers. */
class EngineScript {

    static final String SCRIPT = """
            local VERSION = "1.0.0-local"
            local TIMEOUT = 60

            local function log(msg)
              if htmodule_log then htmodule_log("engine " .. VERSION .. ": " .. msg) end
            end

            local function lua_engine(key)
              local config = htmodule_config() or {}
              local names = config.lua or {}
              return names[key] or "google"
            end

            local function query(params)
              local parts = {}
              for _, kv in ipairs(params) do
                local value = htmodule_urlencoder("encode", tostring(kv[2] or ""))
                parts[#parts + 1] = kv[1] .. "=" .. (value or "")
              end
              return table.concat(parts, "&")
            end

            -- POSTs text to a backend service; its answer is a Lua table constructor.
            local function call(method, path, engine, params, body, scene)
              local q = query(params)
              local url = htmodule_endpoint() .. "/" .. path .. "?" .. q
              local headers = {["Content-Type"] = "text/plain; charset=utf-8", ["X-Request-Id"] = htmodule_uuid()}
              local resp = htmodule_http(url, "POST", body or "", headers, TIMEOUT)
              local reply
              if resp and resp.code == 200 and type(resp.body) == "string" then
                local chunk = load(resp.body, path, "t", {})
                if chunk then
                  local ok, value = pcall(chunk)
                  if ok and type(value) == "table" then reply = value end
                end
              end
              if not reply then
                reply = {code = 1600, message = "backend unreachable: http " .. tostring(resp and resp.code) .. " " .. tostring(resp and resp.body or "")}
              end
              log(method .. " -> code " .. tostring(reply.code))
              if htmodule_report then
                htmodule_report({result = reply.result or reply.lang or reply.url or "", lua_method = method,
                  code = tostring(reply.code), http_code = tostring(resp and resp.code), err_msg = reply.message or "",
                  http_body = resp and resp.body or "", params = q, err_engine = engine, scene = scene or "",
                  http_url = url})
              end
              return reply
            end

            function do_translate(text, src, dst)
              local engine = lua_engine("translate")
              local r = call("do_translate", "translate", engine, {{"from", src}, {"to", dst}}, text)
              if r.code ~= 0 then return {code = r.code, message = r.message} end
              return {code = 0, result = r.result, src_lang = r.src_lang, dst_lang = r.dst_lang, engine = engine,
                translit = r.translit}
            end

            function do_transliterate(text, lang)
              local engine = lua_engine("transliterate")
              local r = call("do_transliterate", "transliterate", engine, {{"lang", lang}}, text)
              if r.code ~= 0 then return {code = r.code, message = r.message} end
              return {code = 0, result = r.result, src_lang = r.src_lang, dst_lang = r.dst_lang, engine = engine}
            end

            function do_detect_lang(text, opts)
              local scene = type(opts) == "table" and opts.scene or ""
              local r = call("do_detect_lang", "detect", lua_engine("detect_lang"), {}, text, scene)
              if r.code ~= 0 then return {code = r.code, message = r.message} end
              return {code = 0, lang = r.lang}
            end

            -- The engine "bing" answers with a URL to fetch; the others with the audio itself.
            function do_text_to_speech(text, lang, opts)
              opts = type(opts) == "table" and opts or {}
              local engine = lua_engine("text_to_speech")
              local mode = engine == "bing" and "http" or "binary"
              local r = call("do_text_to_speech", "tts", engine,
                {{"lang", lang}, {"voice", opts.voice}, {"rate", opts.rate}, {"mode", mode}}, text)
              if r.code ~= 0 then return {code = r.code, message = r.message} end
              if mode == "http" then
                return {code = 0, engine = engine, result = {type = "http", url = r.url, method = "GET", header = r.header}}
              end
              return {code = 0, engine = engine, result = {type = "binary", audio = r.audio}}
            end

            function do_speech_to_text(audio, lang)
              local engine = lua_engine("speech_to_text")
              local r = call("do_speech_to_text", "stt", engine, {{"lang", lang}}, audio)
              if r.code ~= 0 then return {code = r.code, message = r.message} end
              return {code = 0, result = r.result, src_lang = r.src_lang, engine = engine}
            end

            function get_version()
              return VERSION
            end

            function get_delimiter()
              return "[.!?。！？]"
            end

            function google_iso6391_to_azure_bcp47_mapping()
              return {en = "en-US", es = "es-ES", fr = "fr-FR", de = "de-DE", it = "it-IT", pt = "pt-BR",
                ja = "ja-JP", ko = "ko-KR", ru = "ru-RU", ["zh-CN"] = "zh-CN", ["zh-TW"] = "zh-TW"}
            end

            -- Names LuaCrashFixTester calls.
            function testMethod(name, i) return tostring(name) .. ":" .. tostring(i) end
            function testComplexArgs(data) return data end
            function quickTest(arg) return arg end
            function memTest(arg) return string.rep(tostring(arg), 100) end
            function stressTest(arg) return arg end
            function longRunningMethod()
              local sum = 0
              for i = 1, 1000000 do sum = sum + i end
              return sum
            end

            log("loaded")
            """;
}
