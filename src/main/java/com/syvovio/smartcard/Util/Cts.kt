/*
 * Holds app-wide constants: the preferences file name, connection and topic prefixes, activity and
 * permission request codes, and string keys such as goBack and login. Request codes 1–3 and
 * 162–165 are all distinct, so result callbacks can tell the requests apart.
 */
package com.syvovio.smartcard.Util

object Cts {
    val WEB_TO_NATIVE = 101

    val ACTION_MESSAGE_RECEIVED = "plugintest_msg_reveived"
    val TOPIC ="nbiot/wristband/push_sos_message/dev_"
    val Server = "tcp://203.0.113.10:1883"
    val clientId = "nbiot_"
    val DB_NAME = "nbiot"
    val SCAN_REQUEST_CODE = 1
    val CALL_CAMERA_REQUEST_CODE = 2
    val CALL_ALBUM_REQUEST_CODE = 3
    const val CAMERA_PERMISSION_REQUEST_CODE = 162
    val LOCATION_PERMISSION_REQUEST_CODE = 163
    const val QR_PERMISSION_REQUEST_CODE = 164
    val REQUEST_PERMISSION_SETTING = 165
    val GOBACK = "goBack"
    val MANUAL_INPUT_DEVICE = "manualInputDevice"
    val LOGIN = "login"
    val LOGIN_OUT = "loginOut"
    val SCAN_QRCODE = "scanQRCode"
    val OPEN_CAMERA = "openCamera"
    val OPEN_ALBUM = "openAlbum"
    val EXIT = "exit"
    val GET_CURRENT_VERSION = "getCurrentVersion"
    val OPEN_URL_BROWSER = "openUrlBrowser"
    val RECEIVE_ALARM_MSG = "receiveAlarmMsg"
}
