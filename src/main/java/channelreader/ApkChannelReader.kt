/*
 * Finds the zip End of Central Directory record near the end of the file and takes the central
 * directory offset from it. It then reads the APK Signing Block stored just before that offset,
 * checking its magic and that its two size fields agree. findIdValueMap splits such a block into
 * its ID-value pairs. readZipCommentChannel reuses the same record lookup to read the comment
 * instead. Every public method opens and closes the file itself, so no state is kept between
 * calls.
 */
package channelreader

import signing.SignatureBlockNotFoundException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads an APK's APK Signing Block (APK Signature Scheme v2 layout) and its zip comment. */
object ApkChannelReader {
    private const val EOCD_SIGNATURE = 0x06054b50
    /**
     * Fixed part of the record, before the variable-length comment.
     */
    private const val EOCD_SIZE = 22
    /**
     * The block's trailing 8-byte size copy plus the 16-byte magic.
     */
    private const val BLOCK_FOOTER_SIZE = 24
    private const val BLOCK_MAGIC = "APK Sig Block 42"

    /** The End of Central Directory record, with the zip comment after it, found by scanning back over the comment. */
    private fun findEocd(file: RandomAccessFile): ByteBuffer {
        // A comment holds at most 0xFFFF bytes, so the record lies in this tail.
        val tailSize = minOf(file.length(), EOCD_SIZE + 0xFFFFL).toInt()
        if (tailSize < EOCD_SIZE) throw IOException("Too short to be a zip file")
        val tail = ByteBuffer.allocate(tailSize).order(ByteOrder.LITTLE_ENDIAN)
        file.seek(file.length() - tailSize)
        file.readFully(tail.array())
        // Accepts only a signature whose comment length reaches exactly the end of the file. For
        // example, a 100-byte file with a 5-byte comment matches at start 73, since 100 - 22 - 73
        // = 5.
        for (start in tailSize - EOCD_SIZE downTo 0) {
            val commentLength = tail.getShort(start + 20).toInt() and 0xFFFF
            if (tail.getInt(start) == EOCD_SIGNATURE && commentLength == tailSize - EOCD_SIZE - start) {
                tail.position(start)
                // slice() resets the byte order to big-endian, so the order is set again.
                return tail.slice().order(ByteOrder.LITTLE_ENDIAN)
            }
        }
        throw IOException("No End of Central Directory record")
    }

    /** The APK Signing Block that ends right before the central directory, from its leading size field to its magic. */
    fun readSigningBlock(apk: File): ByteBuffer = RandomAccessFile(apk, "r").use { file ->
        val centralDirOffset = findEocd(file).getInt(16).toLong() and 0xFFFFFFFFL
        val footer = ByteBuffer.allocate(BLOCK_FOOTER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        // Too small an offset leaves the footer zeroed, so the magic check below fails.
        if (centralDirOffset >= BLOCK_FOOTER_SIZE) {
            file.seek(centralDirOffset - BLOCK_FOOTER_SIZE)
            file.readFully(footer.array())
        }
        if (String(footer.array(), 8, 16, Charsets.US_ASCII) != BLOCK_MAGIC) {
            throw SignatureBlockNotFoundException("No APK Signing Block in ${apk.path}")
        }
        // The size excludes this leading 8-byte field, hence the extra 8 in the start offset.
        val size = footer.getLong(0)
        if (size < BLOCK_FOOTER_SIZE || size > centralDirOffset - 8) throw IOException("Bad APK Signing Block size $size")
        val block = ByteBuffer.allocate((size + 8).toInt()).order(ByteOrder.LITTLE_ENDIAN)
        file.seek(centralDirOffset - size - 8)
        file.readFully(block.array())
        if (block.getLong(0) != size) throw IOException("APK Signing Block sizes differ")
        block
    }

    /** The block's ID-value pairs, each a uint64 length, a uint32 ID and length - 4 bytes of value. */
    fun findIdValueMap(signingBlock: ByteBuffer): Map<Int, ByteBuffer> {
        // A duplicate keeps the caller's position and limit. The view skips the leading size and
        // stops before the footer.
        val pairs = signingBlock.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        pairs.limit(signingBlock.limit() - BLOCK_FOOTER_SIZE)
        pairs.position(signingBlock.position() + 8)
        val idValueMap = LinkedHashMap<Int, ByteBuffer>()
        while (pairs.remaining() >= 12) {
            val length = pairs.getLong()
            // The length covers the 4-byte ID plus the value.
            if (length < 4 || length > pairs.remaining()) throw IOException("Bad ID-value pair length $length")
            val id = pairs.getInt()
            val value = ByteArray((length - 4).toInt())
            pairs.get(value)
            idValueMap[id] = ByteBuffer.wrap(value)
        }
        return idValueMap
    }

    /** The zip comment as UTF-8 text, trimmed; null where there is none. */
    fun readZipCommentChannel(apk: File): String? = RandomAccessFile(apk, "r").use { file ->
        val eocd = findEocd(file)
        val comment = ByteArray(eocd.remaining() - EOCD_SIZE)
        eocd.position(EOCD_SIZE)
        eocd.get(comment)
        String(comment, Charsets.UTF_8).trim().ifEmpty { null }
    }
}
