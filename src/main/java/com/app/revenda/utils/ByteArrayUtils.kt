/*
 * Compresses and decompresses byte arrays with GZIP, and encodes bytes as uppercase hexadecimal.
 * IOException from the streams propagates to the caller.
 */
package com.app.revenda.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@Throws(IOException::class)
fun ByteArray.compress(): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream(this.size)

    val gzip = GZIPOutputStream(byteArrayOutputStream)
    gzip.write(this)
    // Closing finishes the deflater and writes the GZIP trailer. Reading the buffer before this
    // would give a truncated stream.
    gzip.close()

    val compressed = byteArrayOutputStream.toByteArray()
    byteArrayOutputStream.close()
    return compressed
}

@Throws(IOException::class)
fun ByteArray.decompress(): ByteArray {
    val bis = ByteArrayInputStream(this)
    val gis = GZIPInputStream(bis, 1)

    var output: ByteArray = byteArrayOf()
    var currentByte: ByteArray

    do {
        currentByte = ByteArray(1)
        // Reads one byte per pass and appends it by copying the whole array, until read returns -1
        // at end of stream.
        val lenght = gis.read(currentByte)
        if (lenght != -1) output += currentByte
    } while (lenght != -1)

    gis.close()
    bis.close()
    return output
}

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

/**
 * Convert a ByteArray to a hexadecimal string.
 */
fun ByteArray.toHex() : String {
    val result = StringBuffer()

    forEach {
        val octet = it.toInt()
        // toInt sign-extends the byte. Masking with 0xF0 and shifting keeps the high nibble within
        // 0..15. For example, byte -1 (0xFF) gives indexes 15 and 15, producing "FF".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append(HEX_CHARS[firstIndex])
        result.append(HEX_CHARS[secondIndex])
    }

    return result.toString()
}
