/*
 * Holds one translation outcome as mutable, nullable fields that callers fill in piece by piece,
 * covering text, audio bytes, word boundaries and an assessment, while append builds up the result
 * text across calls.
 */
package com.draretra.lib.lua.entity

import java.io.File

class TranslateResponse {
    var url: String? = null
    var file: File? = null
    var type: Int? = null
    var fileMD5: String? = null
    var engine: String? = null
    var srcLanguage: String? = null
    var targetLang: String? = null
    var result: String? = null
    var partEnd = false
    var resultId: String? = null
    var transLimit: String? = null
    var srcTransLit: String? = null
    var errorMessage: String? = null
    var supportTranslit = true
    /**
     * Insertion-ordered map, so iteration returns the boundaries in the order they were put.
     */
    var wordBoundary: LinkedHashMap<Long, TransWordBoundary>? = null
    var isCached = false
    var code = 0
    var audioType: String? = null
    var audioData: ByteArray? = null
    var luaResult: String? = null
    var assessment: AssessmentResult? = null
    var assessmentTime = 0.0
    var assessmentStr: String? = null
    override fun toString(): String {
        // audioData is printed element by element via contentToString rather than as an array
        // reference.
        return "TranslateResponse(url=$url, file=$file, type=$type, fileMD5=$fileMD5, engine=$engine, srcLanguage=$srcLanguage, targetLang=$targetLang, result=$result, partEnd=$partEnd, resultId=$resultId, transLimit=$transLimit, srcTransLit=$srcTransLit, errorMessage=$errorMessage, wordBoundary=$wordBoundary, isCached=$isCached, code=$code, audioType=$audioType, audioData=${audioData?.contentToString()}, luaResult=$luaResult, assessmentResult=$assessment)"
    }

    /**
     * Concatenates chunks onto result, starting it on the first call: with result null,
     * append("Hel") then append("lo") leaves "Hello".
     */
    fun append(text: String) {
        if (this.result == null){
            this.result = text
        } else {
            this.result += text
        }
    }
}
