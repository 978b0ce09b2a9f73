/*
 * Opens the picture selector's camera or its one-picture album, and both paths end in the same
 * listener. When isCrop is set, the listener writes each picked item's cutPath as a centre-square
 * JPEG in the cache dir before it passes the list to onResult. A cancel goes straight to onCancel.
 * GlideEngine lets the album load its thumbnails and pause or resume loading through Glide.
 */
package com.ralriren.xqapp.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import java.io.File
import java.io.FileOutputStream

/**
 * Takes one picture with the camera or from the album through the picture selector. With isCrop
 * the picture is also cut to its centre square, whose file is the result's cutPath.
 */
object PictureHelper {

    /**
     * The camera path sets no image engine. requireContext throws if the fragment is not attached
     * when this is called.
     */
    fun openCamera(fragment: Fragment, isCrop: Boolean, onResult: (List<LocalMedia>) -> Unit, onCancel: () -> Unit) =
        PictureSelector.create(fragment).openCamera(SelectMimeType.ofImage())
            .forResult(listener(fragment.requireContext(), isCrop, onResult, onCancel))

    fun openThumb(fragment: Fragment, isCrop: Boolean, onResult: (List<LocalMedia>) -> Unit, onCancel: () -> Unit) =
        PictureSelector.create(fragment).openGallery(SelectMimeType.ofImage())
            .setImageEngine(GlideEngine).setMaxSelectNum(1)
            .forResult(listener(fragment.requireContext(), isCrop, onResult, onCancel))

    private fun listener(context: Context, isCrop: Boolean, onResult: (List<LocalMedia>) -> Unit, onCancel: () -> Unit) =
        object : OnResultCallbackListener<LocalMedia> {
            override fun onResult(result: ArrayList<LocalMedia>) {
                // Cropping runs on the thread that delivers the result. A path that can't be
                // decoded leaves cutPath null.
                if (isCrop) result.forEach { it.cutPath = cropSquare(context, it.realPath) }
                onResult(result)
            }

            override fun onCancel() = onCancel()
        }

    private fun cropSquare(context: Context, path: String?): String? {
        val bitmap = BitmapFactory.decodeFile(path ?: return null) ?: return null
        // Example: a 4000×3000 photo gives side 3000 and offsets (500, 0), so the middle 3000×3000
        // is kept.
        val side = minOf(bitmap.width, bitmap.height)
        val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        // The file goes in the app's cache dir and takes its name from the current millisecond.
        val file = File(context.cacheDir, "crop_${System.currentTimeMillis()}.jpg")
        // use closes the stream even if compress throws. The quality is 90 of 100.
        FileOutputStream(file).use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.path
    }

    private object GlideEngine : ImageEngine {
        override fun loadImage(context: Context, url: String?, imageView: ImageView) {
            Glide.with(context).load(url).into(imageView)
        }

        override fun loadImage(context: Context, imageView: ImageView, url: String?, maxWidth: Int, maxHeight: Int) {
            Glide.with(context).load(url).override(maxWidth, maxHeight).into(imageView)
        }

        /**
         * Album covers and grid cells load the same way as a full image.
         */
        override fun loadAlbumCover(context: Context, url: String?, imageView: ImageView) = loadImage(context, url, imageView)

        override fun loadGridImage(context: Context, url: String?, imageView: ImageView) = loadImage(context, url, imageView)

        override fun pauseRequests(context: Context) {
            Glide.with(context).pauseRequests()
        }

        override fun resumeRequests(context: Context) {
            Glide.with(context).resumeRequests()
        }
    }
}
