/*
 * Hosts a bundled web page in a bridge WebView and carries out native requests that the page sends
 * as JSON through the "submitFromWeb" handler: QR scanning, photo capture, album picking, version
 * lookup, push subscription, opening URLs and exiting. Requests that open another activity keep
 * the page's callback in mCallBackFunction, and onActivityResult answers through it once the
 * result comes back. Native events go the other way through sendDataToWeb, which calls the page's
 * "functionInJs" handler. These events are the back key and push messages from a locally
 * registered MsgReceiver. Camera access goes through EasyPermissions, and a dialog is shown only
 * when the permission has been permanently denied.
 */
package com.syvovio.smartcard

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView

import com.syvovio.smartcard.Util.CommonUtil
import com.syvovio.smartcard.Util.Cts
import com.syvovio.smartcard.Util.OnWebToNativeListener
import com.syvovio.smartcard.pushmessage.MsgReceiver
import com.syvovio.smartcard.pushmessage.MyHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.google.zxing.activity.CaptureActivity

import java.io.File

import org.json.JSONException
import org.json.JSONObject

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements EasyPermissions.PermissionCallbacks so that the permission results forwarded in
 * onRequestPermissionsResult arrive in onPermissionsGranted and onPermissionsDenied.
 */
class MainActivity : BasicActivity(), EasyPermissions.PermissionCallbacks {
    /**
     * Holds the web callback from the latest scan, camera or album request, and each request
     * overwrites it. It must be assigned before onActivityResult reads it, because reading an
     * unassigned lateinit throws.
     */
    private lateinit var mCallBackFunction: CallBackFunction
    private lateinit var splashImg: ImageView
    /**
     * Set by goCamera to the file the camera writes into; onActivityResult reads the photo back
     * from here, not from the returned intent.
     */
    private lateinit var uri: Uri
    private lateinit var webSettings: WebSettings
    private lateinit var webview: BridgeWebView
    private val permissions = arrayOf("android.permission.CAMERA")
    /**
     * The same single CAMERA permission as a list, in the form somePermissionPermanentlyDenied
     * takes.
     */
    private var permissionList: List<String> = permissions.toList()
    /**
     * Kept so that onDestroy can unregister the same receiver instance that registerMsgReceiver
     * registered.
     */
    private var msgReceiver: MsgReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initData()
    }

    /**
     * Settings are applied before loadUrl so that the first page load already has JavaScript and
     * file access; the bridge handler and receiver are registered right after the load call.
     */
    private fun initData() {
        webview = findViewById(R.id.webview)
        splashImg = findViewById(R.id.splash)
        splashImg.visibility = View.GONE
        webview.visibility = View.VISIBLE
        // 初始化web配置
        initWebViewSetting()
        // 初始化web的另外一些方法
        initWebView()
        // 加载web页面
        webview.loadUrl("file:///android_asset/dist/index.html")

        // 注册web调用native的方法
        registerHandlerFromWeb()
        // 注册通知server接收消息方法
        registerMsgReceiver()
    }

    /**
     * 回调方法
     * @param requestCode 请求码
     * @param permissions 请求权限列表
     * @param grantResults
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the raw result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and re-runs the @AfterPermissionGranted method whose code matches
        // requestCode.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        Log.v("MainActivity", "onRequestPermissionsResult")
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * Picks the hint text by request code; the location code leaves it empty. Without a permanent
     * denial nothing is shown, so the page simply never gets an answer. For example, if QR
     * scanning is denied with "don't ask again", the dialog shows the QR message.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        var message = ""
        if (requestCode == Cts.CAMERA_PERMISSION_REQUEST_CODE) {
            message = "在设置-应用-中开启相机权限，以确保正常使用拍照功能"
        } else if (requestCode == Cts.QR_PERMISSION_REQUEST_CODE) {
            message = "在设置-应用-中开启相机权限，以确保正常使用二维码扫描功能"
        } else if (requestCode == Cts.LOCATION_PERMISSION_REQUEST_CODE) {

        }

        if (EasyPermissions.somePermissionPermanentlyDenied(this, permissionList)) {
            showDialog("权限提示", message)
        }
    }

    /**
     * 调用相机扫描二维码并处理二维码数据
     */
    @AfterPermissionGranted(Cts.QR_PERMISSION_REQUEST_CODE)
    private fun scanQrCode() {
        // Thanks to the annotation, EasyPermissions calls this method again after the QR request
        // code is granted, and it then passes this check and opens CaptureActivity.
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            val intent = Intent(this, CaptureActivity::class.java)
            startActivityForResult(intent, Cts.SCAN_REQUEST_CODE)
        } else {
            EasyPermissions.requestPermissions(this, "需要获取您的相机使用权限", Cts.QR_PERMISSION_REQUEST_CODE, *permissions)
        }
    }

    /**
     * 调用相机拍照并返回图片信息
     */
    @AfterPermissionGranted(Cts.CAMERA_PERMISSION_REQUEST_CODE)
    private fun callCamera() {
        // Follows the same re-entry pattern as scanQrCode, using the camera request code.
        if (EasyPermissions.hasPermissions(this, *permissions)) {
            goCamera()
        } else {
            EasyPermissions.requestPermissions(this, "需要获取您的相机使用权限", Cts.CAMERA_PERMISSION_REQUEST_CODE, *permissions)
        }
    }


    private fun goCamera() {
        // Uses one fixed file in the external cache, so each capture overwrites the last one.
        val outputImage = File(externalCacheDir, "temp.jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.syvovio.smartcard.fileprovider", outputImage)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(outputImage)
        }
        // EXTRA_OUTPUT makes the camera write the full image to uri instead of returning a
        // thumbnail in the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, Cts.CALL_CAMERA_REQUEST_CODE)
    }

    /**
     * 打开手机相册
     */
    private fun goPhotoAlbum() {
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.type = "image/*"
        startActivityForResult(intent, Cts.CALL_ALBUM_REQUEST_CODE)
    }


    /**
     * web登录后订阅EMQ消息
     */
    private fun subscribeEMQ(account: String) {
        // Resubscribes only when the account differs from the stored one, and an absent key reads
        // as "". For example, stored "a" and login "b" sends what=0 with "b" and then stores "b";
        // logging in again as "b" does nothing.
        val myPreferences = getSharedPreferences(Cts.DB_NAME, MODE_PRIVATE)

        // 获取数据库中存入的account和传过来的account是否相同，若相同则不需要处理，不相同则需要重新订阅EMQ
        if (myPreferences.getString("account", "") != account) {
            // 订阅EMQ的handler
            val mHandler = MyHandler()
            val msg = mHandler.obtainMessage()
            msg.what = 0
            msg.obj = account
            // Each call builds a new MyHandler; the subscribe message carries what 0 and the
            // account as obj.
            mHandler.sendMessage(msg)

            // 将订阅成功的account保存到数据库
            val editor = myPreferences.edit()
            editor.putString("account", account)
            // commit writes synchronously, and the account is stored straight after the message is
            // queued, whatever the handler then does with it.
            editor.commit()
        }
    }


    /**
     * 取消订阅EMQ通知
     */
    fun unSubscribeEMQ() {
        // Clearing the stored account to "" means the next login with any non-empty account passes
        // the check in subscribeEMQ and subscribes again.
        val sharedPreferences = applicationContext.getSharedPreferences(Cts.DB_NAME, MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("account", "")
        editor.commit()

        // 取消订阅EMQ的handler
        MyHandler().sendEmptyMessage(3)
    }

    /**
     * 初始化webveiw的其他配置
     */
    private fun initWebView() {
        WebView.setWebContentsDebuggingEnabled(true)

        webview.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Grants every origin that asks, and retain=false keeps the grant from being
                // remembered.
                callback!!.invoke(origin, true, false)
                super.onGeolocationPermissionsShowPrompt(origin, callback)
            }
        }
    }

    /**
     * 初始化webview设置
     */
    private fun initWebViewSetting() {
        webSettings = webview.settings
        webSettings.domStorageEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.blockNetworkImage = false
        webSettings.databaseEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.allowFileAccess = true
        webSettings.setAppCacheEnabled(false)
        webSettings.allowUniversalAccessFromFileURLs = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setGeolocationEnabled(false)
    }

    /**
     * 处理web端调用过来的方法
     */
    private fun registerHandlerFromWeb() {
        // Parses data as {"action": ..., "data": ...} and branches on action. Scan, camera and
        // album store function and answer later in onActivityResult, version answers at once, and
        // the other actions never call function back.
        webview.registerHandler("submitFromWeb") { data, function ->
            Log.i("MainActivity LH", "handler = submitFromWeb, data from web: = " + data)
            try {
                val jsonObject = JSONObject(data.toString())
                val action = jsonObject.optString("action")
                if (action == Cts.SCAN_QRCODE) {
                    // 保存回调
                    mCallBackFunction = function
                    scanQrCode()
                } else if (action == Cts.LOGIN) {
                    // 获取account
                    val data = jsonObject.optJSONObject("data")
                    // For login the account sits in a nested object, e.g. {"action": LOGIN,
                    // "data": {"account": "x"}}.
                    val account = data.optString("account")

                    // 订阅EMQ消息
                    subscribeEMQ(account)
                } else if (action == Cts.LOGIN_OUT) {
                    // 取消EMQ消息订阅
                    unSubscribeEMQ()
                } else if (action == Cts.OPEN_CAMERA) {
                    // 保存回调
                    mCallBackFunction = function
                    // 调用相机
                    callCamera()
                } else if (action == Cts.OPEN_ALBUM) {
                    // 保存回调
                    mCallBackFunction = function
                    // 打开相册
                    goPhotoAlbum()
                } else if (action == Cts.GET_CURRENT_VERSION) {
                    getCurrentVersion(function)
                } else if (action == Cts.EXIT) {
                    // Ends the whole process immediately, so onDestroy and the receiver
                    // unregistration do not run.
                    System.exit(0)
                } else if (action == Cts.OPEN_URL_BROWSER) {
                    // Here data is a plain URL string, not a nested object.
                    val url = jsonObject.optString("data")
                    openUrlInBrowser(url)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * First tries any app that handles ACTION_VIEW for the URL. If none is found, it retries with
     * the stock browser's explicit class name, and if that also fails it only prints the stack
     * trace.
     */
    private fun openUrlInBrowser(url: String) {
        val intent = Intent()
        intent.data = Uri.parse(url)
        intent.action = Intent.ACTION_VIEW

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity")
            try {
                startActivity(intent)
            } catch (e2: ActivityNotFoundException) {
                e2.printStackTrace()
            }
        }

    }

    /**
     * 获取当前版本号、版本名称
     * @param function
     */
    private fun getCurrentVersion(function: CallBackFunction) {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionCode = packageInfo.versionCode
            val versionName = packageInfo.versionName

            val jsonObject = JSONObject()
            jsonObject.put("versionName", versionName)
            jsonObject.put("versionCode", versionCode)
            // The reply nests the version as a JSON string, not an object, e.g. {"action":
            // GET_CURRENT_VERSION, "data": "{\"versionName\":\"1.2\",\"versionCode\":3}"}.
            function.onCallBack(generateParam(Cts.GET_CURRENT_VERSION, jsonObject.toString()).toString())
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    /**
     * 给web传递数据
     * @param param
     */
    private fun sendDataToWeb(param: String, listener: OnWebToNativeListener?) {
        // The call is asynchronous; the page's reply string is passed to listener, and a null
        // listener drops it.
        webview.callHandler("functionInJs", param, object : CallBackFunction {
            override fun onCallBack(response: String) {
                Log.i("MainActivity LH", "reponse data from js $response")
                // 处理web返回的数据
                listener?.onCallBack(response)
            }
        })
    }

    /**
     * 重写返回键的功能
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is always consumed and this returns true at once; the activity closes
        // later, and only if the page replies with the exact string "true".
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // 给前端传递backkey action
            val jsonObject = JSONObject()
            try {
                jsonObject.put("action", Cts.GOBACK)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val data = jsonObject.toString()
            sendDataToWeb(data, object : OnWebToNativeListener {
                override fun onCallBack(result: Any) {
                    if (result == "true") {
                        // 关闭Activity
                        finish()
                    }
                }
            })
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 封装json
     * @param action
     * @param data
     */
    private fun generateParam(action: String, data: String?): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("action", action)

            // A null or empty data leaves the key out, so generateParam(MANUAL_INPUT_DEVICE, "")
            // gives just {"action": MANUAL_INPUT_DEVICE}.
            if (data != null && data.isNotEmpty()) {
                jsonObject.put("data", data)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject
    }

    /**
     * dialog提示
     */
    private fun showDialog(title: String, message: String) {
        // The negative button opens this app's system settings page, and the positive one only
        // dismisses. With both cancel options turned off, the user must press one of the two
        // buttons.
        val dialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(title)
                .setNegativeButton("确定") { di, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivityForResult(intent, Cts.REQUEST_PERMISSION_SETTING)
                    di.dismiss()
                }
                .setPositiveButton("取消") { di, _ ->
                    di.dismiss()
                }
                .show()
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled scan, photo or pick leaves the stored callback
        // unanswered.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Cts.SCAN_REQUEST_CODE) {
                Log.v("MainActivity LH", "SCAN_REQUEST_CODE")
                val bundle = data?.extras
                if (bundle != null) {
                    // CaptureActivity can return a manual-input action instead of a scan result;
                    // the page is then told to switch to manual input and gets no data.
                    if (bundle.getString("action") != null && bundle.getString("action") == Cts.MANUAL_INPUT_DEVICE) {
                        mCallBackFunction.onCallBack(generateParam(Cts.MANUAL_INPUT_DEVICE, "").toString())
                    } else {
                        // A normal scan passes the decoded text under "qr_scan_result"; a null
                        // bundle sends nothing.
                        val scanResult = bundle.getString("qr_scan_result")
                        Log.v("MainActivity LH QR", scanResult)
                        mCallBackFunction.onCallBack(generateParam(Cts.SCAN_QRCODE, scanResult).toString())
                    }
                }
            } else if (requestCode == Cts.CALL_ALBUM_REQUEST_CODE) {
                val uri = data!!.data
                if (uri != null) {
                    // use closes the stream after decoding, even if decoding throws.
                    var bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    val path = uri.path
                    bitmap = processPic(bitmap, path)
                    // The picture goes back as a Base64 string in the data field.
                    mCallBackFunction.onCallBack(generateParam(Cts.OPEN_ALBUM, CommonUtil.bitmapToBase64(bitmap)).toString())
                }
            } else if (requestCode == Cts.CALL_CAMERA_REQUEST_CODE) {
                // Reads the file through the uri that goCamera stored, because with EXTRA_OUTPUT
                // the result intent does not carry the image.
                val input = contentResolver.openInputStream(uri)
                var bitmap = BitmapFactory.decodeStream(input, null, null)
                input.close()
                val path = uri.path
                // 处理图片
                bitmap = processPic(bitmap, path)
                mCallBackFunction.onCallBack(generateParam(Cts.OPEN_CAMERA, CommonUtil.bitmapToBase64(bitmap)).toString())

            }
        }
    }

    /**
     * 注册消息接收receiver
     */
    private fun registerMsgReceiver() {
        val mReceiver = object : MsgReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                super.onReceive(context, intent)
                // Only the message-arrived action is turned into a page event; any other action
                // just runs the superclass handling.
                if (intent.action == "io.evnetra.sdk.ACTION_MESSAGE_ARRIVED") {
                    val param = JSONObject()
                    try {
                        // 封装传给H5的JSON字符串数据
                        param.put("action", Cts.RECEIVE_ALARM_MSG)
                        val alarm = JSONObject()
                        // Reads message, a MsgReceiver member, after super.onReceive has run, and
                        // sends its four fields as the alarm object under "data".
                        alarm.put("alarmType", message.alarmType)
                        alarm.put("nodeId", message.nodeId)
                        alarm.put("content", message.content)
                        alarm.put("id", message.id)
                        param.put("data", alarm)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // 调用H5里面的方法,把接收到的EMQ消息传给H5处理
                    val data = param.toString()
                    // The page's reply to an alarm message is received but has no effect.
                    sendDataToWeb(data, object : OnWebToNativeListener {
                        override fun onCallBack(result: Any) {
                            if (result == "true") {

                            }
                        }
                    })
                }
            }
        }
        // 注册消息接收receiver
        val filter = IntentFilter()
        filter.addAction("io.evnetra.sdk.ACTION_MESSAGE_ARRIVED")
        // Registered through LocalBroadcastManager, so only broadcasts sent within this process
        // through the same manager reach it.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(mReceiver, filter)
        msgReceiver = mReceiver
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so the receiver does not outlive the activity and
        // call into a destroyed WebView.
        msgReceiver?.let { LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(it) }
        super.onDestroy()
    }

}
