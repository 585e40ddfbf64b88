package com.syvovio.smartcard.Util

import android.graphics.Bitmap
import android.hardware.Camera
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.IOException

class CommonUtil {
    companion object {
        val isCameraCanUse: Boolean
            get() {
                // Opens the default camera and releases it at once. Any exception from open, such
                // as the camera being busy or permission denied, gives false, as does a device with
                // no back-facing camera, where open returns null.
                var canUse = true
                var mCamera: Camera? = null
                try {
                    mCamera = Camera.open()
                    canUse = mCamera != null
                } catch (e: Exception) {
                    canUse = false
                }

                if (canUse && mCamera != null) {
                    mCamera.release()
                }
                return canUse
            }

        /**
         * A null bitmap or an IOException gives null. Otherwise it returns a JPEG at quality 100
         * as a data URI. Base64.DEFAULT inserts line breaks into the encoded text.
         */
        fun bitmapToBase64(bitmap: Bitmap?): String? {

            var result: String? = null
            var baos: ByteArrayOutputStream? = null
            try {
                if (bitmap != null) {
                    baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)

                    baos.flush()
                    baos.close()

                    val bitmapBytes = baos.toByteArray()
                    result = "data:image/jpg;base64," + Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    if (baos != null) {
                        baos.flush()
                        baos.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            return result
        }
    }
}
