// Stand-in for the paper of the POS printers under Robolectric: what a stand-in printer device printed. Each image
// is kept and written as a PNG file under target/printed/<device>/; texts are kept as they came.
package stubs.printer

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import java.util.Collections

class Paper(private val device: String) {
    val images: MutableList<Bitmap> = Collections.synchronizedList(mutableListOf())
    val texts: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val files: MutableList<File> = Collections.synchronizedList(mutableListOf())

    fun print(image: Bitmap) {
        val copy = image.copy(Bitmap.Config.ARGB_8888, false)
        images.add(copy)
        val file = File("target/printed/$device/${System.currentTimeMillis()}-${images.size}.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { copy.compress(Bitmap.CompressFormat.PNG, 100, it) }
        files.add(file)
    }

    fun print(text: String) {
        texts.add(text)
    }
}
