/*
 * Byte codes for the supported push channels, one distinct value per channel from 0 to 6.
 */
package com.draretra.lib.push

object PushConstants {
    const val PUSH_TYPE_FCM: Byte = 0
    const val PUSH_TYPE_XG: Byte = 1
    const val PUSH_TYPE_GT: Byte = 2
    const val PUSH_TYPE_VIVO: Byte = 3
    const val PUSH_TYPE_OPPO: Byte = 4
    const val PUSH_TYPE_XIAOMI: Byte = 5
    const val PUSH_TYPE_HUAWEI: Byte = 6
}
