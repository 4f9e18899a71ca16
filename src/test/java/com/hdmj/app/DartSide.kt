/*
 * Plays the Dart caller: send creates a Reply, passes it as the handler's result, and returns it
 * once the handler comes back.
 */
package com.hdmj.app

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** What a call on one of MainActivity's channels got back. */
class Reply : MethodChannel.Result {
    /**
     * Fields keep their defaults if the handler answers only after send returns, or never.
     */
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
    }

    /**
     * errorDetails is dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun notImplemented() {
        notImplemented = true
    }
}

/** Does the Dart side's part: sends [method] with [arguments] on [channel] of this activity's engine. */
fun MainActivity.send(channel: String, method: String, arguments: Map<String, Any?> = emptyMap()) =
    Reply().also { flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it) }
