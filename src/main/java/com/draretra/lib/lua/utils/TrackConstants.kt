package com.draretra.lib.lua.utils

/**
 * Each nested class exposes its segments as companion members, so callers read them without an
 * instance, e.g. ServiceProviderUsageServiceName.SMS.
 */
object TrackConstants {

    /**
     * Service Provider Usage - Service Name segments.
     */
    class ServiceProviderUsageServiceName {
        /**
         * These are mutable vars, so reassigning one changes the segment for every later reader.
         * Some values contain spaces that the member names replace with underscores.
         */
        companion object {
            /** 短信 */
            var SMS = "SMS"

            /** 翻译 */
            var translate = "Translate"

            /** 语音转文字 */
            var STT = "STT"

            /** 文字转语音 */
            var TTS = "TTS"

            /** 音频通话 */
            var Audio_Call = "Audio Call"

            /** 视频通话 */
            var Video_Call = "Video Call"

            /** 本地录制 */
            var Local_Recording = "Local Recording"

            /** 音频云录制 */
            var Audio_Cloud_Recording = "Audio Cloud Recording"

            /** 录像 */
            var Recording = "Recording"

            /** 直播 */
            var Live_Streaming = "Live Streaming"

            /** 视频云录制 */
            var Video_Cloud_Recording = "Video Cloud Recording"

            /** 邮件 */
            var SES = "SES"

            /** 手机号验证 */
            var PhoneVerify = "PhoneVerify"

            /** 内容审核 */
            var Moderation = "Moderation"

            /** 图像检测 */
            var Detection = "Detection"

            /** 地图 */
            var Maps = "Maps"

            /** OCR 检测 */
            var OCR = "OCR"

            /**
             * 白板
             */
            var Whiteboard = "Whiteboard"
        }
    }


    /**
     * Service Provider Usage - Service Charge Type segments.
     */
    class ServiceProviderUsageServiceChargeType {
        /**
         * Mutable like the service names, so any reassignment applies to all later reads.
         */
        companion object {
            /** 按次*/
            var Times = "Times"

            /** 按时长 */
            var duration = "Duration"

            /** 按字符 */
            var characters = "Characters"
        }
    }

}
