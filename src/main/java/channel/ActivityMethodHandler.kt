/*
 * Handles Flutter method-channel calls on the Android side, and the handlerId fixed at
 * construction selects which group of methods this instance answers. Group 0 swaps the enabled
 * launcher entry, decrypts AES bytes, shares text, checks for a hardware HEVC decoder, opens or
 * installs files through FileProvider or content URIs, and reports the memory class. Group 1 reads
 * a channel string from the installed APK, first from an ID-value entry in the signing block and
 * then from the zip comment, and caches it in ChannelCache. Any other id copies a local file into
 * the public Downloads collection and replies with a small status map.
 */
package channel

import android.app.ActivityManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import cache.ChannelCache
import channelreader.ApkChannelReader
import com.hdmj.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import signing.SignatureBlockNotFoundException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * MainActivity 的原生 MethodChannel 处理器；[handlerId] 决定本实例处理哪一组方法：
 * 0 为应用图标/文件/解密等调用，1 为渠道读取，其余为保存到公共下载目录。
 */
class ActivityMethodHandler(val activity: MainActivity, val handlerId: Int) : MethodChannel.MethodCallHandler {
    /**
     * Dispatch first picks the group by handlerId, then the method name, so a method name is
     * answered only by the group that lists it; every other name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (handlerId) {
            0 -> {
                when (call.method) {

                    "changeIcon" -> {

                        // A missing or empty name skips every component change, but the call still
                        // replies success(null) further down, so the caller cannot tell a no-op
                        // from a swap.
                        val iconResName = call.argument<String>("name")
                        if (!iconResName.isNullOrEmpty()) {
                            val pm = activity.packageManager
                            val mainIntent = Intent(Intent.ACTION_MAIN).apply {
                                addCategory(Intent.CATEGORY_LAUNCHER)
                                `package` = activity.packageName
                            }
                            // With flags 0 the query returns only enabled launcher activities of
                            // this package, so the first entry is taken as the entry currently
                            // shown; if several are enabled, the one chosen depends on resolution
                            // order.
                            val resolveList = pm.queryIntentActivities(mainIntent, 0)
                            if (resolveList.isNotEmpty()) {
                                val existInfo = resolveList.first()
                                // Example: "ks" maps to "KuaiActivity"; any unlisted code,
                                // including "tk", falls back to "MainActivity".
                                val newActivityShortName = when (iconResName) {
                                    "xg" -> "XiguaActivity"
                                    "ks" -> "KuaiActivity"
                                    "tx" -> "TxActivity"
                                    "as" -> "SaActivity"
                                    "red" -> "RedActivity"
                                    else -> "MainActivity" // default
                                }
                                // The match is by suffix, so asking again for the entry already
                                // enabled changes nothing.
                                if (!existInfo.activityInfo.name.endsWith(newActivityShortName)) {
                                    // The prefix keeps everything up to and including the last
                                    // dot, e.g. "a.b.MainActivity" gives "a.b.", so the target
                                    // becomes "a.b.KuaiActivity" and must exist as a component in
                                    // that package.
                                    val pkgPrefix = existInfo.activityInfo.name.substring(0, existInfo.activityInfo.name.lastIndexOf(".") + 1)
                                    // The new entry is enabled before the old one is disabled, so
                                    // at least one launcher entry stays enabled between the two
                                    // calls; DONT_KILL_APP keeps the running process alive.
                                    pm.setComponentEnabledSetting(
                                        ComponentName(activity, pkgPrefix + newActivityShortName),
                                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                        PackageManager.DONT_KILL_APP
                                    )
                                    pm.setComponentEnabledSetting(
                                        ComponentName(activity, existInfo.activityInfo.name),
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                        PackageManager.DONT_KILL_APP
                                    )
                                }
                            }
                        }

                        result.success(null)
                    }

                    "decryptAesEcb" -> {
                        val bytes = call.argument<ByteArray>("bytes")
                        val key = call.argument<String>("key")
                        if (bytes != null && key != null) {
                            try {
                                // The UTF-8 bytes of the key are used directly as the AES key, so
                                // it must encode to 16, 24 or 32 bytes; any other length makes
                                // init throw, which is reported as DECRYPT_ERROR.
                                val keySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
                                // ECB uses no IV, and the ciphertext must be a whole number of
                                // 16-byte blocks; a wrong key or bad padding makes doFinal throw,
                                // which is also reported as DECRYPT_ERROR with the exception
                                // message.
                                val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
                                cipher.init(Cipher.DECRYPT_MODE, keySpec)
                                result.success(cipher.doFinal(bytes))
                            } catch (e: Exception) {
                                result.error("DECRYPT_ERROR", e.message, null)
                            }
                        } else {
                            // Missing arguments are reported as a separate error code rather than
                            // going through the cipher.
                            result.error("INVALID_ARGS", "bytes and key required", null)
                        }
                    }

                    "shareText" -> {
                        try {
                            val shareIntent = Intent(Intent.ACTION_SEND)
                            shareIntent.setType("text/plain")
                            // Missing text or title become empty extras instead of being left out.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, call.argument<String>("text") ?: "")
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, call.argument<String>("title") ?: "")
                            activity.startActivity(Intent.createChooser(shareIntent, "分享内容"))
                            // True only means the chooser was started, not that anything was
                            // shared; any failure to start replies false rather than an error.
                            result.success(true)
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    }

                    "supportsHevc" -> {
                        // ALL_CODECS also lists codecs that the regular list leaves out, so every
                        // decoder on the device is checked.
                        val decoders = MediaCodecList(MediaCodecList.ALL_CODECS)
                        // Only report HEVC support if a hardware HEVC decoder is available.
                        val supported = decoders.codecInfos.any {
                            !it.isEncoder &&
                                it.isHardwareAccelerated &&
                                it.supportedTypes.any { t -> t.equals("video/hevc", ignoreCase = true) }
                        }
                        result.success(supported)
                    }

                    "openFile" -> {
                        val path = call.argument<String>("path")
                        val mimeType = call.argument<String>("mimeType")
                        val opened = if (path != null && !path.isBlank()) {
                            val uri: Uri
                            val type: String?
                            if (path.startsWith("content://")) {
                                uri = Uri.parse(path)
                                type = activity.contentResolver.getType(uri)
                            } else {
                                val file = File(path)
                                // A missing path or a directory replies false and returns from
                                // onMethodCall at once, so the reply at the end of this branch is
                                // not sent a second time.
                                if (!file.exists() || !file.isFile) {
                                    result.success(false)
                                    return
                                }
                                // The authority is the package name plus ".fileprovider"; the file
                                // must lie under a path configured for that provider, or
                                // getUriForFile throws.
                                uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
                                // Example: "Report.PDF" gives "pdf" and "application/pdf"; a file
                                // without an extension leaves the type null, so the caller's
                                // mimeType is tried next.
                                val extension = file.extension.lowercase(Locale.ROOT)
                                type = if (!extension.isBlank()) {
                                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                                } else {
                                    null
                                }
                            }
                            // 优先使用系统识别的类型，其次是调用方传入的类型
                            val resolvedType = type ?: mimeType?.takeIf { !it.isBlank() } ?: "*/*"
                            // The read grant lets the receiving app read the FileProvider or
                            // content URI, and NEW_TASK allows the view to start as its own task.
                            val viewIntent = Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, resolvedType)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Any launch failure, such as no app handling the type, becomes false
                            // instead of an error reply.
                            try {
                                activity.startActivity(viewIntent)
                                true
                            } catch (e: Exception) {
                                false
                            }
                        } else {
                            false
                        }
                        result.success(opened)
                    }

                    "getProcessMemoryClass" -> {
                        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                        // memoryClass is the approximate per-app heap limit in megabytes.
                        result.success(activityManager.memoryClass)
                    }

                    "getCurrentIcon" -> {
                        val pm = activity.packageManager
                        val mainIntent = Intent(Intent.ACTION_MAIN).apply {
                            addCategory(Intent.CATEGORY_LAUNCHER)
                            `package` = activity.packageName
                        }
                        val resolveList = pm.queryIntentActivities(mainIntent, 0)
                        val icon = if (resolveList.isNotEmpty()) {
                            val info = resolveList.first()
                            // Reverse of the changeIcon table: MainActivity reports "tk", which
                            // changeIcon maps back to MainActivity, so the two round-trip.
                            // DpgjActivity and any unmatched suffix report "ds", and an empty
                            // query reports "tk".
                            when {
                                info.activityInfo.name.endsWith("MainActivity") -> "tk"
                                info.activityInfo.name.endsWith("KuaiActivity") -> "ks"
                                info.activityInfo.name.endsWith("XiguaActivity") -> "xg"
                                info.activityInfo.name.endsWith("SaActivity") -> "as"
                                info.activityInfo.name.endsWith("TxActivity") -> "tx"
                                info.activityInfo.name.endsWith("RedActivity") -> "red"
                                info.activityInfo.name.endsWith("DpgjActivity") -> "ds"
                                else -> "ds" // default
                            }
                        } else "tk" // fallback
                        result.success(icon)
                    }

                    "installApk" -> {
                        val path = call.argument<String>("path")
                        // The labelled run block lets each guard give up on the install and still
                        // reach the reply below, so the caller always gets null and cannot tell
                        // whether the installer was launched.
                        run install@{
                            if (path.isNullOrEmpty()) return@install
                            // A string that is not an existing file is treated as a URI; below
                            // Android Q that case is abandoned with no install.
                            if (!File(path).exists()) {
                                // 非本地文件时，仅在能以 content Uri 打开时继续
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@install
                                // Opening a descriptor only checks that the URI can be read;
                                // FileNotFoundException becomes null, which ends the install.
                                val descriptor = try {
                                    activity.contentResolver.openAssetFileDescriptor(Uri.parse(path), "r")
                                } catch (e: FileNotFoundException) {
                                    null
                                } ?: return@install
                                // The descriptor served only as a probe, so an error while closing
                                // it is ignored.
                                try {
                                    descriptor.close()
                                } catch (e: IOException) {
                                }
                            }
                            // File existence is checked again here: an existing file goes through
                            // FileProvider, and anything else is the raw string parsed as a URI.
                            val apkUri = if (File(path).exists()) FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(path)) else Uri.parse(path)
                            val installIntent = Intent(Intent.ACTION_VIEW)
                            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                            // Assigning flags replaces any earlier ones, and NEW_TASK is added on
                            // the next line, so the intent carries exactly these two flags.
                            installIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            activity.startActivity(installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }

            1 -> {
                when (call.method) {
                    "getChannel" -> {
                        // Only the first call reads the APK; any non-null result, even an empty
                        // string, is cached, so a failed read is not retried on later calls.
                        if (ChannelCache.channel == null) {
                            var channel: String?
                            // 尝试从 APK signing block 中读取渠道码
                            val sourceDir: String? = try {
                                activity.applicationInfo?.sourceDir
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                null
                            }
                            val apk = File(sourceDir)
                            println("try to read channel info from apk : ${apk.absolutePath}")
                            // When the path is not a regular file, channel becomes "", which is
                            // non-null, so the zip-comment fallback is skipped.
                            if (apk.exists() && apk.isFile) {
                                val VALUE_ID = -2012129793
                                var signingBlock: ByteBuffer? = null
                                var idValueMap: Map<Int, ByteBuffer?>? = null
                                // Either caught exception leaves idValueMap null, so the lookup
                                // yields null and the zip-comment fallback runs.
                                try {
                                    signingBlock = ApkChannelReader.readSigningBlock(apk)
                                    idValueMap = ApkChannelReader.findIdValueMap(signingBlock)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                } catch (e: SignatureBlockNotFoundException) {
                                    println("APK : ${apk.absolutePath} not have apk signature block")
                                }
                                println("getByteBufferValueById , destApk ${apk.absolutePath} IdValueMap = $idValueMap")
                                val byteBuffer = idValueMap?.get(VALUE_ID)
                                println("getByteValueById , id = $VALUE_ID , value = $byteBuffer")
                                val bytes: ByteArray? = if (byteBuffer != null) {
                                    // Copies only the live region of the backing array: with
                                    // arrayOffset 0, position 8 and limit 20, the copy is 12 bytes
                                    // from index 8 to 19. The buffer must be array-backed.
                                    Arrays.copyOfRange(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.arrayOffset() + byteBuffer.limit())
                                } else {
                                    null
                                }
                                channel = try {
                                    if (bytes != null && bytes.size > 0) {
                                        // trim strips every leading and trailing char at or below
                                        // space, including control chars, e.g. "  abc\n" becomes
                                        // "abc". Input made only of such chars becomes "", which
                                        // is non-null and so skips the fallback.
                                        String(bytes, Charset.forName("UTF-8")).trim { it <= ' ' }
                                    } else {
                                        null
                                    }
                                } catch (e: UnsupportedEncodingException) {
                                    e.printStackTrace()
                                    ""
                                }
                            } else {
                                channel = ""
                            }

                            Log.i("ChannelReaderUtil", "getChannelByV2 , channel = $channel")

                            // Only a null result, meaning no entry or an empty entry, falls back
                            // to the zip comment.
                            if (channel == null) {
                                // 作为回退读取 zip comment
                                var fallbackSourceDir: String? = null
                                try {
                                    val applicationInfo = activity.applicationInfo
                                    if (applicationInfo != null) {
                                        fallbackSourceDir = applicationInfo.sourceDir
                                    }
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                }
                                val fallbackApk = File(fallbackSourceDir)
                                // Any exception from the zip-comment read is stored as "", so the
                                // failed read is cached.
                                try {
                                    channel = ApkChannelReader.readZipCommentChannel(fallbackApk)
                                } catch (e: Exception) {
                                    println("APK : ${fallbackApk.absolutePath} not have channel info from Zip Comment")
                                    channel = ""
                                }
                                Log.i("ChannelReaderUtil", "getChannelByV1 , channel = $channel")
                            }
                            ChannelCache.channel = channel
                        }

                        // A null cache, possible only if the fallback itself returned null, is
                        // sent as "" so the Dart side always gets a string.
                        result.success(ChannelCache.channel ?: "")
                    }


                    else -> result.notImplemented()
                }
            }

            else -> {
                when (call.method) {

                    "saveToPublicDownloads" -> {
                        val sourcePath = call.argument<String>("sourcePath")
                        val fileName = call.argument<String>("fileName")
                        var mimeType = call.argument<String>("mimeType")
                        // Blank or missing sourcePath or fileName reply with ok false and an error
                        // message; a missing source file replies with ok false and a null path but
                        // no error key.
                        if (sourcePath != null && !sourcePath.isBlank() && fileName != null && !fileName.isBlank()) {
                            var savedPath: String? = null
                            val sourceFile = File(sourcePath)
                            if (sourceFile.exists() && sourceFile.isFile) {
                                val displayName = if (fileName.isBlank()) {
                                    "download_${System.currentTimeMillis()}"
                                } else {
                                    fileName
                                }
                                // On Android Q and later the file is added through MediaStore
                                // under Downloads; older versions write straight into the public
                                // Downloads directory.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    val resolver = activity.applicationContext.contentResolver
                                    val values = ContentValues()
                                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                                    // IS_PENDING 1 keeps the new item hidden from other apps while
                                    // it is written; it is reset to 0 only after the copy
                                    // succeeds.
                                    values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                                    if (mimeType == null || mimeType.isBlank()) {
                                        // 未指定类型时按扩展名推断
                                        val dotIndex = displayName.lastIndexOf('.')
                                        mimeType = if (dotIndex >= 0 && dotIndex < displayName.length - 1) {
                                            val extension = displayName.substring(dotIndex + 1).lowercase(Locale.ROOT)
                                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                                        } else {
                                            null
                                        }
                                    }
                                    if (mimeType != null && !mimeType.isBlank()) {
                                        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                                    }
                                    // A null URI from insert leaves savedPath null, so the reply
                                    // reports ok false.
                                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                                    if (uri != null) {
                                        try {
                                            // A null stream is turned into an exception so it
                                            // takes the same cleanup path as a failed copy.
                                            val output = resolver.openOutputStream(uri)
                                                ?: throw IOException("openOutputStream returned null")
                                            output.use { out ->
                                                FileInputStream(sourceFile).use { input -> input.copyTo(out) }
                                            }
                                            values.clear()
                                            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                            resolver.update(uri, values, null, null)
                                            // On this path the reported path is the content URI
                                            // string, not a file-system path.
                                            savedPath = uri.toString()
                                        } catch (e: Exception) {
                                            // Deleting the row on failure keeps a half-written
                                            // pending entry from staying in Downloads.
                                            resolver.delete(uri, null, null)
                                            Log.e("MainActivity", "saveToPublicDownloadsByMediaStore failed", e)
                                        }
                                    }
                                } else {
                                    try {
                                        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                        // If the directory neither exists nor can be created,
                                        // nothing is copied and savedPath stays null.
                                        if (downloadsDir.exists() || downloadsDir.mkdirs()) {
                                            val targetFile = MainActivity.resolveTargetFile(downloadsDir, displayName)
                                            FileInputStream(sourceFile).use { input ->
                                                FileOutputStream(targetFile).use { output -> input.copyTo(output) }
                                            }
                                            // On older versions the reported path is the absolute
                                            // path of the file that resolveTargetFile returned.
                                            savedPath = targetFile.absolutePath
                                        }
                                    } catch (e: Exception) {
                                        Log.e("MainActivity", "saveToPublicDownloadsLegacy failed", e)
                                    }
                                }
                            }
                            // ok is true exactly when a path was recorded; a failed save keeps the
                            // "path" key with a null value.
                            result.success(hashMapOf("ok" to (savedPath != null), "path" to savedPath))
                        } else {
                            result.success(hashMapOf("ok" to false, "error" to "invalid arguments"))
                        }
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }
}
