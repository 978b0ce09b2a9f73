/*
 * Uploads one file as a multipart form to NetRoute.UPLOAD and reports the url it gets back. The
 * coroutine runs in the owner's lifecycleScope, so it is cancelled when the owner is destroyed,
 * and both callbacks run there. Only the request itself runs on the IO dispatcher.
 */
package com.ralriren.xqapp.helper

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.Utils
import com.ralriren.xqapp.net.Api
import com.ralriren.xqapp.net.NetRoute
import com.ralriren.xqapp.sp.UserSp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

object UploadHelper {
    /**
     * Uploads a file for userId (a user, or a group's jid); isAvatar makes it that avatar.
     * onSuccess gets the file's url; a missing file or a refused upload calls onFailed.
     */
    fun uploadFile2(
        owner: LifecycleOwner, userId: String, mediaType: Int, filePath: String?, isAvatar: Boolean,
        onFailed: () -> Unit, onSuccess: (String) -> Unit
    ) {
        owner.lifecycleScope.launch {
            val file = filePath?.let { File(it) }
            // A null path, a missing file or a directory skips the request, so result stays null
            // and onFailed is called.
            val result = if (file == null || !file.isFile) null else withContext(Dispatchers.IO) {
                // Built here rather than by Api.form because the file needs a multipart part, so
                // access_token is added by hand as well.
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("access_token", UserSp.getInstance(Utils.getApp()).getAccessToken(""))
                    .addFormDataPart("userId", userId)
                    .addFormDataPart("type", mediaType.toString())
                    .addFormDataPart("isAvatar", isAvatar.toString())
                    .addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
                    .build()
                Api.call<Map<String, String>>(NetRoute.UPLOAD, body, Map::class.java)
            }
            // Success needs both a resultCode of 1 and a url in data. If either is missing,
            // onFailed is called. Network errors already arrive from Api.call as a failed result.
            val url = result?.data?.get("url")
            if (result?.success == true && url != null) onSuccess(url) else onFailed()
        }
    }
}
