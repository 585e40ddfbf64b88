/*
 * Robolectric tests of the actions MainActivity's web page can request. Each test drives the page
 * through Page, which calls the native submitFromWeb handler and reads the javascript: URLs that
 * native code loads in reply. A fresh activity is built for every test. Each test follows one
 * action from the page's request, through the activity or permission request it starts, to the
 * reply the page finally gets.
 */
package com.syvovio.smartcard

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.Camera
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.zxing.BarcodeFormat
import com.google.zxing.activity.CaptureActivity
import com.google.zxing.qrcode.QRCodeWriter
import com.syvovio.smartcard.Util.Cts
import com.syvovio.smartcard.Util.OnListener
import com.syvovio.smartcard.Util.OnWebToNativeListener
import com.syvovio.ssc.wisdompartybuilding.utils.JSInterface
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup runs create, start and resume, so the page is already loaded when a test body starts.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val page = Page(activity.findViewById(R.id.webview))

    init {
        // FileProvider keeps the paths of its first use in a static cache; each test has new folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun startShowsThePage() {
        assertTrue(app is SmartCardApplication)
        assertEquals("file:///android_asset/dist/index.html", shadowOf(page.webview).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
        // Checks that the page really exists in assets, not only that its URL was loaded.
        assertTrue(activity.assets.open("dist/index.html").use { it.readBytes() }.isNotEmpty())
    }

    @Test
    fun openCameraRepliesWithTheCentreOfThePhotoAs500x500Jpeg() {
        // Granted first so openCamera goes straight to the capture intent instead of asking for
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        page.submit("""{"action":"openCamera"}""")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val uri = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Dropping the last two path segments leaves the FileProvider authority, whatever path
        // name and file name were chosen.
        assertEquals("content://com.syvovio.smartcard.fileprovider", uri.toString().substringBeforeLast('/').substringBeforeLast('/'))
        // Plays the camera app by writing a 1000x1500 photo to temp.jpg in the external cache, the
        // file the test expects the capture URI to name.
        File(activity.externalCacheDir, "temp.jpg").outputStream().use { picture(1000, 1500).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        // picture(1000, 1500) has a 1000x1000 green square starting at top 250, so a reply cropped
        // to that centre and scaled to 500x500 is green at all four corners.
        assertCentreReplied("openCamera")
    }

    @Test
    fun openAlbumRepliesWithTheCentreOfThePickedImage() {
        val file = File(activity.externalCacheDir, "album.jpg")
        // A landscape 1500x1000 photo puts the square at left 250, so the centre crop must skip
        // the red bands at both sides.
        file.outputStream().use { picture(1500, 1000).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        page.submit("""{"action":"openAlbum"}""")
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, request.action)
        assertEquals("image/*", request.type)
        // The picked image comes back as a content URI from the same FileProvider.
        val uri = FileProvider.getUriForFile(app, "com.syvovio.smartcard.fileprovider", file)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        assertCentreReplied("openAlbum")
    }

    @Test
    fun getCurrentVersionRepliesWithTheManifestVersion() {
        page.submit("""{"action":"getCurrentVersion"}""")
        val reply = reply()
        assertEquals("getCurrentVersion", reply.getString("action"))
        // data holds the version as a JSON string nested inside the reply, which is why it is
        // parsed a second time.
        val version = JSONObject(reply.getString("data"))
        assertEquals("1.0", version.getString("versionName"))
        assertEquals(1, version.getInt("versionCode"))
    }

    @Test
    fun openUrlBrowserViewsTheUrl() {
        page.submit("""{"action":"openUrlBrowser","data":"https://example.com/a"}""")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)
    }

    @Test
    fun backKeyAsksThePageAndFinishesOnlyOnTrue() {
        // onKeyDown returns true at once, and the page decides later whether to leave.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // The call's arguments are handler name, JSON data and callback id, in that order.
        var call = page.lastCall("_handle")!!
        assertEquals("functionInJs", call.getString(0))
        assertEquals("goBack", JSONObject(call.getString(1)).getString("action"))
        // Answering false keeps the activity open, while the second press below answers true and
        // must finish it.
        page.answer(call.getString(2), "false")
        assertFalse(activity.isFinishing)

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        call = page.lastCall("_handle")!!
        page.answer(call.getString(2), "true")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraPermissionDeniedForGoodLeadsToTheAppSettings() {
        // A denial reported straight to the activity must bring up the dialog that leads to the
        // app settings.
        activity.onRequestPermissionsResult(Cts.CAMERA_PERMISSION_REQUEST_CODE, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("在设置-应用-中开启相机权限，以确保正常使用拍照功能",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the main looper's posted work so that anything the click queued has happened before
        // the check.
        Page.idle()
        val intent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.intent.action)
        assertEquals("package:com.syvovio.smartcard", intent.intent.dataString)
        // The settings screen is started for a result under REQUEST_PERMISSION_SETTING.
        assertEquals(Cts.REQUEST_PERMISSION_SETTING, intent.requestCode)
    }

    @Test
    fun aPageMessageThatIsNotJsonIsIgnored() {
        page.submit("not json")
        // Nothing started means the text that is not JSON was dropped without running any action.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun scanQRCodeRepliesWithTheDecodedTextOrManualInput() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        page.submit("""{"action":"scanQRCode"}""")
        var request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, request.component!!.className)
        // The scanner is built from the very intent MainActivity started, so it sees the same
        // extras.
        var scanner = Robolectric.buildActivity(CaptureActivity::class.java, request).setup()
        // camera is a private field of CaptureActivity, read by reflection so that a frame can be
        // fed to it.
        val camera = CaptureActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }
            .get(scanner.get()) as Camera
        val size = camera.parameters.previewSize
        // The frame is sized to the preview size the scanner chose, so it is read as one whole
        // frame.
        shadowOf(camera).invokePreviewCallback(qrFrame("DEV-0001", size.width, size.height))
        assertTrue(scanner.get().isFinishing)
        scanner.pause()
        // Pausing the scanner must release the camera.
        assertTrue(shadowOf(camera).isReleased)
        // Hands the scanner's result back to MainActivity as the system would.
        shadowOf(activity).receiveResult(request, shadowOf(scanner.get()).resultCode, shadowOf(scanner.get()).resultIntent)
        assertEquals(JSONObject().put("action", "scanQRCode").put("data", "DEV-0001").toString(), reply().toString())

        page.submit("""{"action":"scanQRCode"}""")
        request = shadowOf(activity).nextStartedActivityForResult.intent
        scanner = Robolectric.buildActivity(CaptureActivity::class.java, request).setup()
        // The manual-input button is the second child of the scanner's root layout.
        val layout = scanner.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val manual = layout.getChildAt(1) as Button
        assertEquals("手动输入", manual.text)
        manual.performClick()
        shadowOf(activity).receiveResult(request, shadowOf(scanner.get()).resultCode, shadowOf(scanner.get()).resultIntent)
        // Manual input replies with its own action and no data.
        assertEquals("""{"action":"manualInputDevice"}""", reply().toString())
    }

    @Test
    fun scanQRCodeAsksForTheCameraThenScans() {
        page.submit("""{"action":"scanQRCode"}""")
        assertEquals(Cts.QR_PERMISSION_REQUEST_CODE, shadowOf(activity).lastRequestedPermission.requestCode)
        // Robolectric records the permission request as a started activity, and nothing else may
        // be started after it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Granting the permission and then reporting the result must resume the scan.
        activity.onRequestPermissionsResult(Cts.QR_PERMISSION_REQUEST_CODE, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(CaptureActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun jsBridgeServesSubmitFromWebAndSendsDataToTheWeb() {
        // A bare BridgeWebView, separate from the activity's, tests JsBridge on its own.
        val web = Page(BridgeWebView(app))
        JsBridge.get().setWebView(web.webview)
        var received: String? = null
        JsBridge.get().registerHandlerFromWeb(object : OnListener {
            override fun onCallBack(data: String, mCallBackFunction: CallBackFunction) {
                received = data
                mCallBackFunction.onCallBack("!")
            }

            override fun onCallBack(result: Any) {}
        })
        web.submit("hello")
        assertEquals("hello", received)
        // The page's reply to the js_1 call is read from the _reply call's second argument.
        assertEquals("submitFromWeb exe, response data 中文 from Java!", web.lastCall("_reply")!!.getString(1))

        var answer: Any? = null
        // sendDataToWeb calls the page's functionInJs and waits for an answer on its callback id.
        JsBridge.get().sendDataToWeb("""{"action":"x"}""", object : OnWebToNativeListener {
            override fun onCallBack(result: Any) {
                answer = result
            }
        })
        val call = web.lastCall("_handle")!!
        assertEquals("functionInJs", call.getString(0))
        // The answer the page returns must reach the listener unchanged.
        web.answer(call.getString(2), "done")
        assertEquals("done", answer)
    }

    @Test
    fun jsInterfaceHandsPageCallsToTheHandlerAndCallsThePage() {
        val webView = WebView(app)
        var message: Message? = null
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // msg is recycled after handleMessage returns, so a copy is kept.
                message = Message.obtain(msg)
            }
        }
        JSInterface(webView, handler, app).invokeMethod("""{"action":"login"}""")
        // The page's call goes through the handler, so the main looper has to run before the
        // message is checked.
        Page.idle()
        assertEquals(Cts.WEB_TO_NATIVE, message!!.what)
        assertEquals("""{"action":"login"}""", message!!.obj)
        JSInterface(webView, handler, app).onNativeToWeb(JSONObject().put("a", "b"))
        // The JSON reaches onNativeToWeb as one quoted string, with its own quotes escaped.
        assertEquals("""javascript:onNativeToWeb("{\"a\":\"b\"}")""", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun exifRotationIsReadAndApplied() {
        val file = File(activity.externalCacheDir, "exif.jpg")
        file.outputStream().use { picture(20, 10).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The orientation tag is set to 6, which must come back as 90 degrees.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        assertEquals(90, activity.getBitmapDegree(file.path))
        // A file that does not exist reads as 0 degrees rather than failing.
        assertEquals(0, activity.getBitmapDegree(File(activity.externalCacheDir, "none.jpg").path))
        val rotated = activity.rotateBitmapByDegree(picture(20, 10), 90)
        // A quarter turn swaps width and height, so 20x10 becomes 10x20.
        assertEquals(10, rotated.width)
        assertEquals(20, rotated.height)
    }

    /** Red, with a green square in the centre on the shorter side. */
    private fun picture(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.RED)
        val side = minOf(width, height)
        // For 1500x1000 the side is 1000, left is 250 and top is 0, so the square is centred along
        // the longer side.
        val left = (width - side) / 2f
        val top = (height - side) / 2f
        canvas.drawRect(left, top, left + side, top + side, Paint().apply { color = Color.GREEN })
        return bitmap
    }

    /**
     * The second argument of the last _reply call is the JSON reply the page got.
     */
    private fun reply() = JSONObject(page.lastCall("_reply")!!.getString(1))

    private fun assertCentreReplied(action: String) {
        val reply = reply()
        assertEquals(action, reply.getString("action"))
        val data = reply.getString("data")
        assertTrue(data.startsWith("data:image/jpg;base64,"))
        // Only the text after the data URL's comma is Base64.
        val bytes = Base64.decode(data.substringAfter(','), Base64.DEFAULT)
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(500, image.width)
        assertEquals(500, image.height)
        // Each point is 5 px inside a corner, where red from the source's bands would show if the
        // crop were not centred.
        for (point in listOf(5 to 5, 494 to 494, 5 to 494, 494 to 5)) {
            val pixel = image.getPixel(point.first, point.second)
            // JPEG shifts colours slightly, so thresholds are used rather than exact green.
            assertTrue("green at $point", Color.green(pixel) > 200 && Color.red(pixel) < 60)
        }
    }

    /** A camera preview frame (NV21) of a QR code. */
    private fun qrFrame(text: String, width: Int, height: Int): ByteArray {
        val side = minOf(width, height)
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        // Width times height luminance bytes plus half as many chroma bytes, as the NV21 layout
        // needs, with every byte starting at 0x80.
        val frame = ByteArray(width * height * 3 / 2) { 0x80.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            // Only the luminance plane is drawn, black for set modules in the top-left square and
            // white elsewhere. For example, a 640x480 preview gets a 480x480 code.
            frame[y * width + x] = if (x < side && y < side && matrix.get(x, y)) 0 else 0xff.toByte()
        }
        return frame
    }
}
