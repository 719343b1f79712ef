package com.draretra.lib.lua.entity

/**
 * Local parameters of a translation config; no field of it is read.
 */
class TransLocalParam
