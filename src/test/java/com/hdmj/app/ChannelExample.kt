/*
 * Parses -Dcalls into an ordered list of targets with argument maps and sends each through the
 * send extension. It prints a line per reply plus the next intent Robolectric recorded as started.
 * It asserts nothing, so it only reports what the handlers did.
 */
package com.hdmj.app

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The README's start, not in the default test run: does the Dart side's part. Launches MainActivity under Robolectric,
 * sends the calls in -Dcalls ("channel:method name=value ...", a value @FILE sent as that file's bytes) in order, and
 * prints each reply and the intent the call started. -Dapk=FILE stands for the installed APK.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    private fun describe(intent: Intent): String {
        val extras = intent.extras?.let { extras -> extras.keySet().associateWith { extras.get(it) } }.orEmpty()
        // A wrapped intent, as in a chooser, is described recursively in brackets and removed from
        // the printed extras.
        val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { " [${describe(it)}]" }.orEmpty()
        return "${intent.action} type=${intent.type} data=${intent.data} extras=${extras - Intent.EXTRA_INTENT}$inner"
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        System.getProperty("apk")?.let { activity.applicationInfo.sourceDir = File(it).absolutePath }
        val calls = mutableListOf<Pair<String, MutableMap<String, Any?>>>()
        for (word in System.getProperty("calls", "").split(' ').filter { it.isNotBlank() }) {
            // A word without '=' opens a new call, and name=value words fill the latest call. A
            // name=value word before any call therefore makes last() throw.
            if ('=' !in word) {
                calls += word to mutableMapOf()
            } else {
                // limit = 2 lets a value itself contain '='.
                val (name, value) = word.split('=', limit = 2)
                calls.last().second[name] = if (value.startsWith("@")) File(value.drop(1)).readBytes() else value
            }
        }
        for ((target, arguments) in calls) {
            // Splits at the last colon: "hdmj/channel:getChannel" gives channel "hdmj/channel" and
            // method "getChannel".
            val reply = activity.send(target.substringBeforeLast(':'), target.substringAfterLast(':'), arguments)
            val shown = when {
                reply.notImplemented -> "not implemented"
                reply.errorCode != null -> "error ${reply.errorCode}: ${reply.errorMessage}"
                else -> (reply.value as? ByteArray)?.toString(Charsets.UTF_8) ?: reply.value.toString()
            }
            println("$target -> $shown")
            // nextStartedActivity removes the intent it returns, so a second start by one call
            // shows under the next call.
            shadowOf(activity).nextStartedActivity?.let { println("  started ${describe(it)}") }
        }
    }
}
