/*
 * Builds small APKs in memory, optionally with an APK Signing Block spliced in before the central
 * directory, and points the activity's sourceDir at them. It then checks what getChannel on
 * hdmj/channel answers. The block's channel pair comes first, trimmed. The zip comment is used
 * when the block lacks that pair or is absent. On a later call, the cached first answer is
 * returned.
 */
package com.hdmj.app

import cache.ChannelCache
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class GetChannelTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val channelId = -2012129793
    private val signatureId = 0x7109871a

    @Before
    fun resetCache() {
        // ChannelCache lives for the whole process, so each case must start from null.
        ChannelCache.channel = null
    }

    /** Installs a small APK with [comment] as its zip comment and, unless [pairs] is null, a signing block holding them. */
    private fun installApk(comment: String, pairs: Map<Int, String>?) {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use {
                it.setComment(comment)
                it.putNextEntry(ZipEntry("classes.dex"))
                it.write(1)
            }
        }.toByteArray()
        var apk = zip
        if (pairs != null) {
            val values = pairs.mapValues { it.value.toByteArray() }
            // Each pair takes 8 length bytes, 4 ID bytes and its value, plus the 24-byte footer.
            // The leading size field is not counted, so a lone pair with a 4-byte value gives 16 +
            // 24 = 40 and a 48-byte buffer.
            val size = values.values.sumOf { 12 + it.size } + 24L
            val block = ByteBuffer.allocate(size.toInt() + 8).order(ByteOrder.LITTLE_ENDIAN).putLong(size)
            values.forEach { (id, value) -> block.putLong(value.size + 4L).putInt(id).put(value) }
            block.putLong(size).put("APK Sig Block 42".toByteArray())
            val eocd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN)
            // Offset 16 of the record. The record is found by assuming an ASCII comment, so its
            // length equals its byte count.
            val offsetAt = zip.size - 22 - comment.length + 16
            val centralDirOffset = eocd.getInt(offsetAt)
            // The central directory moves forward by the inserted block's length.
            eocd.putInt(offsetAt, centralDirOffset + block.capacity())
            apk = zip.copyOfRange(0, centralDirOffset) + block.array() + zip.copyOfRange(centralDirOffset, zip.size)
        }
        val file = File(activity.cacheDir, "base.apk")
        file.writeBytes(apk)
        activity.applicationInfo.sourceDir = file.path
    }

    private fun getChannel() = activity.send("hdmj/channel", "getChannel").value

    @Test
    fun channelFromTheSigningBlock() {
        installApk("comment", mapOf(signatureId to "signature", channelId to "vivo  "))
        assertEquals("vivo", getChannel())
    }

    @Test
    fun zipCommentWhenTheSigningBlockHoldsNoChannel() {
        installApk("huawei", mapOf(signatureId to "signature"))
        assertEquals("huawei", getChannel())
    }

    @Test
    fun zipCommentWithoutASigningBlock() {
        installApk("xiaomi", null)
        assertEquals("xiaomi", getChannel())
    }

    @Test
    fun secondCallIsAnsweredFromTheCache() {
        installApk("", mapOf(channelId to "first"))
        assertEquals("first", getChannel())
        // The new file is not read again.
        installApk("", mapOf(channelId to "second"))
        assertEquals("first", getChannel())
    }
}
