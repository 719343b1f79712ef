package com.draretra.lib.push.core

/**
 * The vendor ROM checks of the push plugins; one class with the Flutter plugin's RomUtils.
 */
typealias RomUtil = pushutil.RomUtils
