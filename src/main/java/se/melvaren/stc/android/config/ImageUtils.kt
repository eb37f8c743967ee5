/*
 * Reads an image file and decodes it to an ARGB_8888 bitmap. It then re-encodes the bitmap at
 * quality 100, as PNG or JPEG by extension, and returns the bytes as Base64 text.
 */
package se.melvaren.stc.android.config

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Returns null when the file is missing or its suffix is not accepted, and an empty string when
 * decoding fails.
 */
@Throws(IOException::class)
fun convertImageToBase64(absolutePath: String): String? {
    val imgFile = File(absolutePath)
    return if (imgFile.exists()) {
        val name = imgFile.name
        // The match is case-sensitive, so only these six spellings pass. For example, photo.Jpg
        // returns null.
        if (name.endsWith(".jpg") ||
            name.endsWith(".JPG") ||
            name.endsWith(".JPEG") ||
            name.endsWith(".jpeg") ||
            name.endsWith(".png") ||
            name.endsWith(".PNG")
        ) {
            val opts = BitmapFactory.Options()
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888
            val bm = FileInputStream(imgFile).use { BitmapFactory.decodeStream(it, null, opts) }
                ?: return ""
            val baos = ByteArrayOutputStream()
            // Only png or PNG stays PNG. Every jpg or jpeg spelling is written as JPEG.
            if (imgFile.extension == "png" || imgFile.extension == "PNG") {
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos)
            } else {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            }
            val b = baos.toByteArray()
            // DEFAULT wraps the output with line breaks.
            val imageEncoded = Base64.encodeToString(b, Base64.DEFAULT)
            baos.close()
            // Frees the bitmap's pixels, so bm must not be used after this.
            bm.recycle()
            imageEncoded
        } else {
            null
        }
    } else {
        null
    }
}
