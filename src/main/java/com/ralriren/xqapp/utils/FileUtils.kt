package com.ralriren.xqapp.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

object FileUtils {
    /** The gallery uri of the image saved last. */
    var shareUri: Uri? = null

    /**
     * Saves the bitmap as a PNG in the gallery's Pictures and returns its uri as text, or null
     * when the gallery refuses it; isToast tells the user it was saved.
     */
    fun saveImageToGallery2(context: Context, bitmap: Bitmap, isToast: Boolean): String? {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "xq_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // The gallery knows this column from Android 10 on, and refuses the row before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shareUri = uri
        if (isToast) "保存成功".showToast()
        return uri.toString()
    }
}
