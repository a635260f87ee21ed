package com.app.revenda.utils

object StringUtils {

    /**
     * Fixed-size pieces; the last may be shorter. "abcdefg" with 3 gives "abc", "def", "g". Empty
     * text gives an empty list.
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
