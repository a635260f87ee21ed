/*
 * Extracts a zip archive that sits in a directory into that same directory, recreating its
 * folders. unpackZip streams the entries one by one and returns false as soon as an IOException
 * occurs, otherwise true; files written before a failure stay on disk.
 */
package com.app.revenda.utils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class ZipFileHelper{
    fun unpackZip(path: String, zipname: String): Boolean {
        val BUFFER_SIZE = 1024
        var ze: ZipEntry? = null
        try {
            var count: Int
            val fis = FileInputStream(path + "/" + zipname)
            val zis = ZipInputStream(BufferedInputStream(fis))
            val buffer = ByteArray(BUFFER_SIZE)

            // The lambda stores the next entry in ze and yields it, so the loop ends when
            // nextEntry returns null at the end of the archive.
            while ({ze = zis.nextEntry; ze}() != null) {
                val fileName = ze?.name!!
                // skip entries that would land outside the target directory
                if (!File(path, fileName).canonicalPath.startsWith(File(path).canonicalPath + File.separator)) {
                    // For example, with path /data/a an entry named ../b resolves to /data/b,
                    // which lacks the /data/a/ prefix and is skipped.
                    continue
                }
                if (ze?.isDirectory!!) {
                    File(path + "/" + fileName).mkdirs()
                    continue
                }
                // Parent folders are created here because a file entry can come without a separate
                // directory entry before it.
                File(path + "/" + fileName).parentFile?.mkdirs()
                val fout = FileOutputStream(path + "/" + fileName)
                // Copies in 1024-byte chunks until read returns -1 at the end of the current
                // entry.
                count = zis.read(buffer)
                while(count != -1){
                    fout.write(buffer, 0, count)
                    count = zis.read(buffer)
                }

                fout.close()
                zis.closeEntry()
            }

            zis.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }
}
