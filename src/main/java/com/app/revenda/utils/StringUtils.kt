/*
 * Splits text into fixed-size chunks and turns uppercase hex strings into bytes using a private
 * digit table.
 */
package com.app.revenda.utils

object StringUtils {

    /**
     * The last chunk holds the remainder: "abcde" with 2 gives "ab", "cd", "e"; empty text gives
     * an empty list.
     */
    fun split(text: String, length: Int) : List<String>{
        val chunks = mutableListOf<String>()
        var offset = 0
        while (offset < text.length){
            val end = (offset + length).coerceAtMost(text.length)
            chunks.add(text.substring(offset, end))
            offset = end
        }
        return chunks
    }
}

/**
 * Expects an even length and uppercase digits only; each pair becomes one byte, high nibble first:
 * "1F" gives 1*16+15 = 31.
 */
fun String.hexStringToByteArray(): ByteArray {

    val result = ByteArray(length / 2)

    for (i in 0 until length step 2) {
        val firstIndex = HEX_CHARS.indexOf(this[i]);
        val secondIndex = HEX_CHARS.indexOf(this[i + 1]);

        val octet = firstIndex.shl(4).or(secondIndex)
        result[i.shr(1)] = octet.toByte()
    }

    return result
}

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
