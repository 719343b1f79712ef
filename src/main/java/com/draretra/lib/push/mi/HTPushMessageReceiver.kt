/*
 * Receives Xiaomi push SDK callbacks for one receiver instance. The three message callbacks record
 * the content and store one addressing field, picking the first non-empty of topic, alias and user
 * account. Only onNotificationMessageArrived also forwards the message extras to PushManager.
 * onCommandResult stores the arguments of successful commands in fields. onReceiveRegisterResult
 * is the path here that reports a registration token, or a failure, to PushManager as a PushResult
 * tagged MiPush.TYPE.
 */
package com.draretra.lib.push.mi

import android.content.Context
import android.text.TextUtils

import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class HTPushMessageReceiver : PushMessageReceiver() {

    /**
     * Each of these fields holds the last value that a callback wrote on this receiver instance.
     */
    private var mRegId: String? = null
    private var mMessage: String? = null
    private var mTopic: String? = null
    private var mAlias: String? = null
    private var mUserAccount: String? = null
    private var mStartTime: String? = null
    private var mEndTime: String? = null
    private var mReason: String? = null
    private var mCommand: String? = null
    private val mResultCode = -1L

    companion object {
        const val TAG = "HTPushMessageReceiver"
    }

    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage) {
        mMessage = message.content
        // Only the first non-empty field is stored. For example, a message with both a topic and
        // an alias updates mTopic and leaves mAlias as it was.
        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage) {
        mMessage = message.content
        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage) {
        mMessage = message.content
        if (!TextUtils.isEmpty(message.topic)) {
            mTopic = message.topic
        } else if (!TextUtils.isEmpty(message.alias)) {
            mAlias = message.alias
        } else if (!TextUtils.isEmpty(message.userAccount)) {
            mUserAccount = message.userAccount
        }

        // This is the only callback that forwards the message's extra map. Pass-through and
        // clicked messages are only recorded in fields.
        PushManager.instance.notifyOnlineMessage(message.extra)
    }

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage) {
        val command = message.command
        val arguments = message.commandArguments
        // A missing or short argument list yields null. With one argument, cmdArg1 is that
        // argument and cmdArg2 is null.
        val cmdArg1 = if (arguments != null && arguments.size > 0) {
            arguments[0]
        } else {
            null
        }
        val cmdArg2 = if (arguments != null && arguments.size > 1) {
            arguments[1]
        } else {
            null
        }

        when {
            "register" == command -> {
                // Each branch stores its arguments only when resultCode is 0. A failed command
                // leaves the fields unchanged, and an unmatched command does nothing.
                if (message.resultCode == 0L) {
                    mRegId = cmdArg1
                }
            }
            "set-alias" == command -> {
                if (message.resultCode == 0L) {
                    mAlias = cmdArg1
                }
            }
            "unset-alias" == command -> {
                if (message.resultCode == 0L) {
                    mAlias = cmdArg1
                }
            }
            "subscribe-topic" == command -> {
                if (message.resultCode == 0L) {
                    mTopic = cmdArg1
                }
            }
            "unsubscibe-topic" == command -> {
                if (message.resultCode == 0L) {
                    mTopic = cmdArg1
                }
            }
            "accept-time" == command -> {
                // accept-time uses two arguments: the first is stored as the start time and the
                // second as the end time.
                if (message.resultCode == 0L) {
                    mStartTime = cmdArg1
                    mEndTime = cmdArg2
                }
            }
        }
    }

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage) {
        val command = message.command
        val arguments = message.commandArguments
        val cmdArg1 = if (arguments != null && arguments.size > 0) {
            arguments[0]
        } else {
            null
        }
        val cmdArg2 = if (arguments != null && arguments.size > 1) {
            arguments[1]
        } else {
            null
        }

        // Only the register command is handled here; any other command is ignored.
        if ("register" == command) {
            if (message.resultCode == 0L) {
                mRegId = cmdArg1
                // A success code with an empty registration id is still reported as a failure,
                // with code 0 and the SDK's reason.
                if (!TextUtils.isEmpty(mRegId)) {
                    LogUtils.i(TAG, "onReceiveRegisterResult succ token:$mRegId")
                    // No code is passed, so PushResult uses its default code for success.
                    PushManager.instance.onTokenResult(
                        PushResult(token = mRegId, type = MiPush.TYPE)
                    )
                } else {
                    val reason = "code:${message.resultCode},message:${message.reason}"
                    LogUtils.w(TAG, "onReceiveRegisterResult failure reason:$reason")
                    PushManager.instance.onTokenResult(
                        PushResult(
                            code = message.resultCode.toInt(),
                            reason = message.reason,
                            type = MiPush.TYPE
                        )
                    )
                }
            } else {
                val reason = "code:${message.resultCode},message:${message.reason}"
                LogUtils.w(TAG, "onReceiveRegisterResult failure reason:$reason")
                PushManager.instance.onTokenResult(
                    PushResult(
                        code = message.resultCode.toInt(),
                        reason = message.reason,
                        type = MiPush.TYPE
                    )
                )
            }
        }
    }
}
