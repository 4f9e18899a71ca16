// Stand-in for Flutter's engine (no registry here serves it): calls pass as objects, with no codec in between.
package io.flutter.plugin.common

/** Joins the Dart side to the handlers that [MethodChannel]s set, by channel name. */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's call: sends [call] on [channel] and hands the reply to [reply]; no handler means not implemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        // Runs the handler inside send, whereas Flutter delivers replies to Dart asynchronously.
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}
