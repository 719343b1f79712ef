package com.draretra.lib.lua.entity

/**
 * Target type of the pronunciation assessment JSON; no field of it is read.
 */
class AssessmentResult
