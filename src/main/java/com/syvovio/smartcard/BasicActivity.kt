/*
 * Turns a picture into a square display bitmap. processPic crops the centre square and scales it
 * to 500 pixels a side, then rotates it by the angle the image file's EXIF orientation asks for.
 * Subclasses also get a short toast helper.
 */
package com.syvovio.smartcard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.widget.Toast

import java.io.IOException

open class BasicActivity : Activity() {

    fun showToast(src: String) {
        Toast.makeText(this, src, Toast.LENGTH_SHORT).show()
    }

    /***
     * 图片旋转
     *
     * @param bm
     * 图片
     * @param orientationDegree
     * 旋转角度
     * @return
     */
    fun rotateBitmapByDegree(bm: Bitmap, orientationDegree: Int): Bitmap {
        val m = Matrix()
        m.setRotate(orientationDegree.toFloat())
        var bitmap: Bitmap? = null
        try {
            // Any failure here, out-of-memory included, is swallowed, and the input is then
            // returned unrotated.
            bitmap = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, m, true)
        } catch (e: Throwable) {
        }
        if (bitmap == null) {
            bitmap = bm
        }
        // The input is recycled only when a new bitmap came back, so callers must drop their
        // reference to bm; if createBitmap returns the same object, it stays usable.
        if (bm != bitmap) {
            bm.recycle()
        }
        return bitmap
    }

    /**
     * 读取图片的旋转需要的角度
     *
     * @param path
     * 图片绝对路径
     * @return 图片旋转角度
     */
    fun getBitmapDegree(path: String): Int {
        // Only the three pure rotations map to an angle; flipped or transverse orientations, a
        // missing tag and an unreadable file all give 0.
        var degree = 0
        try {
            val exifInterface = ExifInterface(path)
            val orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return degree
    }

    /***
     *
     * @param bitmap
     * 传入的位图
     * @param screenHeight
     * 目标高
     * @param screenWidth
     * 目标宽
     * @return
     */
    fun zoomBitmap(bitmap: Bitmap, screenWidth: Int, screenHeight: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        val newBM: Bitmap
        // Crops the centred square of the shorter side and scales it to the target. For example,
        // 400x600 gives scale 500/400=1.25 and rows 100..500, for 500x500 out; 800x600 takes the
        // else branch with scale 500/600 and columns 100..700. A square input also takes the else
        // branch.
        if (height > width) {
            val matrix = Matrix()
            val scale = screenWidth.toFloat() / width
            matrix.postScale(scale, scale)// 缩放
            newBM = Bitmap.createBitmap(
                bitmap, 0, ((height - width) / 2), width,
                width, matrix, true
            )
        } else {
            val matrix = Matrix()
            val scale = screenHeight.toFloat() / height
            matrix.postScale(scale, scale)// 缩放
            newBM = Bitmap.createBitmap(
                bitmap, (width - height) / 2, 0, height,
                height, matrix, true
            )
        }
        return newBM
    }

    /***
     * 图片处理（按比例缩小图像，减少加载时的内存消耗，避免出现OOM， 再对其进行偏转）
     *
     * @param bitmap
     * 图片
     * @param path
     * 图片绝对路径
     * @return
     */
    fun processPic(bitmap: Bitmap, path: String): Bitmap {
        return rotateBitmapByDegree(zoomBitmap(bitmap, 500, 500), getBitmapDegree(path))

    }
}
