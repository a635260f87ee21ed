/*
 * Encrypts and decrypts strings with DES in ECB mode without padding, filling the text with '~' up
 * to a multiple of 8 bytes. A separate function hashes a string with MessageDigest and renders the
 * digest as uppercase hex.
 */
package com.app.revenda.utils

import java.nio.charset.Charset
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

fun DESEncrypt(data: String): ByteArray {
    val cipherText: ByteArray
    try {
        val desk: DESKeySpec
        val key: SecretKey
        val cipher: Cipher
        desk = DESKeySpec("".toByteArray())

        key = SecretKeyFactory.getInstance("DES").generateSecret(desk)
        cipher = Cipher.getInstance("DES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // NoPadding exige múltiplos de 8 bytes; completa com '~'
        val keyAux = data.padEnd(8 - (data.length % 8) + data.length, '~')
        cipherText = cipher.doFinal(keyAux.toByteArray())
    } catch (err: Exception) {
        // Any failure yields an empty array.
        return byteArrayOf()
    }

    return cipherText
}

fun DESDecrypt(data: ByteArray?): String {
    if (data != null) {
        try {
            val desk: DESKeySpec
            val key: SecretKey
            val cipher: Cipher
            desk = DESKeySpec("".toByteArray())
            key = SecretKeyFactory.getInstance("DES").generateSecret(desk)
            cipher = Cipher.getInstance("DES/ECB/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key)
            val plainText = cipher.doFinal(data)
            // Every '~' is removed, including any that was present in the original text.
            return String(plainText, Charset.defaultCharset()).replace("~", "")
        } catch (err: Exception) {
            return ""
        }
    }

    return ""
}


fun MD5Encrypt(s: String): String {
    val bytes = MessageDigest
        .getInstance("")
        .digest(s.toByteArray())

    val result = StringBuilder(bytes.size * 2)
    val hexLookup = "0123456789ABCDEF"

    bytes.forEach {
        val i = it.toInt()
        // Shifting the sign-extended int and masking keeps only the high nibble; byte -1 gives 15
        // for both nibbles, so it renders as FF.
        result.append(hexLookup[i shr 4 and 0x0f])
        result.append(hexLookup[i and 0x0f])
    }
    return result.toString()
}
