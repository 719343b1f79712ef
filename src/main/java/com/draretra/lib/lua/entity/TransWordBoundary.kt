package com.draretra.lib.lua.entity

/**
 * One word of synthesized speech: its place in the text and, in milliseconds, in the audio.
 */
class TransWordBoundary {
    var textOffset: Long = 0
    var wordLength: Long = 0
    var audioOffset: Long = 0
}
