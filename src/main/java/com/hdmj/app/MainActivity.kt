/*
 * Binds three Flutter channels to ActivityMethodHandler instances when the engine is configured.
 * It also offers a name picker for saving into a folder without overwriting.
 */
package com.hdmj.app

import channel.ActivityMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The list index becomes handlerId, so reordering the names changes which channel each
        // handler serves.
        listOf("hdmj/app", "hdmj/channel", "hdmj/download").forEachIndexed { handlerId, name ->
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name)
                .setMethodCallHandler(ActivityMethodHandler(this, handlerId))
        }
    }

    companion object {
        /** The file [displayName] in [dir], or where that exists the first free "name (n).ext", so nothing is overwritten. */
        fun resolveTargetFile(dir: File, displayName: String): File {
            val name = displayName.substringBeforeLast('.')
            // Text from the last dot on, so "a.tar.gz" becomes "a.tar (1).gz" and a name without a
            // dot gets no extension.
            val extension = displayName.substring(name.length)
            var target = File(dir, displayName)
            var n = 1
            while (target.exists()) {
                target = File(dir, "$name (${n++})$extension")
            }
            return target
        }
    }
}
