/*
 * Frames a payload as a packet of a 2-byte start marker, a 1-byte flag, a 2-byte length, the
 * payload and a 4-byte CRC32, all big-endian, and parses such a packet back. toByteArray
 * compresses payloads over 100 bytes and sets flag 1. assign reads the fields, checks the CRC
 * through calculateCrc and decompresses the payload afterwards. The CRC therefore covers the
 * compressed bytes.
 */
package com.app.revenda.utils

import java.io.IOException
import java.nio.ByteBuffer
import java.util.zip.CRC32

class DataPack(var startByte: Short = 0x4a43, var size: Int = 0, var data: ByteArray = byteArrayOf()) {
    var flags: Byte = 0
    /**
     * 2 marker bytes plus 1 flag byte plus 2 length bytes.
     */
    val headerSize = 5;

    @Throws(IOException::class)
    fun assign(buffer: ByteBuffer): Boolean {
        if (buffer.short != startByte) {
            return false
        }

        flags = buffer.get()
        // Read as unsigned, so the length ranges from 0 to 65535.
        size = buffer.short.toUShort().toInt()

        if (size + headerSize > buffer.limit()) {
            return false
        }

        // Runs size times from the buffer's current position. It appends to data, so data must
        // start empty for the CRC to match.
        for (i in headerSize..(size + headerSize - 1)) {
            data += buffer.get()
        }

        // CRC32 values fit in 32 bits, so comparing them as unsigned ints is exact.
        val crc = buffer.int.toUInt()
        if (calculateCrc().toUInt() == crc) {
            if (flags.toInt() == 1) {
                data = data.decompress()
            }
            return true
        }

        return false
    }

    /**
     * Rebuilds the header from the current fields, so it must run after flags, size and data hold
     * the packet's values.
     */
    fun calculateCrc(): Long {
        val crc = CRC32()
        var dt = ByteBuffer
            .allocate(Short.SIZE_BYTES)
            .putShort(startByte)
            .array()

        dt += ByteBuffer
            .allocate(Byte.SIZE_BYTES)
            .put(flags)
            .array()

        dt += ByteBuffer
            .allocate(Short.SIZE_BYTES)
            .putShort(size.toShort())
            .array()

        dt += data
        crc.update(dt)
        return crc.value
    }

    @Throws(IOException::class)
    fun toByteArray(): ByteArray {
        size = data.size
        val crc = CRC32()

        var dt = data
        // For example, 150 bytes of data get flag 1 and size set to the compressed length; 100
        // bytes are sent as they are.
        if (data.size > 100) {
            flags = 1.toByte()
            dt = data.compress()
            size = dt.size
        }

        var b = ByteBuffer
            .allocate(Short.SIZE_BYTES)
            .putShort(startByte)
            .array()

        b += ByteBuffer
            .allocate(Byte.SIZE_BYTES)
            .put(flags)
            .array()

        b += ByteBuffer
            .allocate(Short.SIZE_BYTES)
            .putShort(size.toShort())
            .array()

        b += dt
        crc.update(b)
        b += ByteBuffer
            .allocate(Int.SIZE_BYTES)
            .putInt(crc.value.toInt())
            .array()

        return b;
    }
}
