/*
 * Collects small stateless helpers: hex MD5 digests of strings, byte arrays, the app's signing
 * certificate and a device-info string, plus a 16-digit random numeric string, a
 * network-connectivity check, a long toast and joining map values in key order. The device
 * identifier is built from Build fields and passed to NativeLoader with a file path under the
 * app's files directory. The returned string, or the raw build string when it is null, is then
 * MD5-hashed. Every MD5 path ends in the private byte-array overload, which returns an empty
 * string when MD5 is unavailable.
 */
package com.ixnetia.sts.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.text.TextUtils
import android.widget.Toast
import com.ixnetia.sts.jni.NativeLoader
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Collections

object StsBaseUtil {
    /**
     * 获取app签名摘要md5
     * @param context 上下文
     * @return md5
     */
    fun getAppMd5(context: Context): String {
        // Stays empty if the package lookup fails, so callers get an empty string rather than an
        // exception.
        var signatureData = ""
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNATURES
            )
            val signatures = packageInfo.signatures
            // Only the first signature is hashed, and any further signing certificates are
            // ignored.
            val signatureBytes = signatures[0].toByteArray()
            signatureData = getMd5Str(signatureBytes)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return signatureData
    }

    /**
     * getDeviceIdentification 获取设备唯一标识信息
     *
     * @param context context
     * @return 设备唯一标识信息
     */
    @SuppressLint("HardwareIds")
    fun getDeviceIdentification(context: Context): String {
        return getDeviceID(context)
    }

    /**
     * 构造设备唯一标识
     *
     * @param context 上下文
     * @return android设备唯一标识
     */
    @SuppressLint("HardwareIds")
    private fun getDeviceID(context: Context): String {
        // The fields are joined without separators: brand, manufacturer, product, model, release,
        // then the SDK level as digits.
        val deviceInfo: String = Build.BRAND + Build.MANUFACTURER + Build.PRODUCT + Build.MODEL +
                Build.VERSION.RELEASE + Build.VERSION.SDK_INT
        StsLogUtil.logI(" ")
        StsLogUtil.logI("设备标识信息")
        // The second argument is the path of a file named DeviceId inside the app's private files
        // directory.
        var idSo: String? = NativeLoader.getDeviceIdentification(deviceInfo,
                context.filesDir.toString() + File.separator + "DeviceId")
        // A null native result falls back to the raw build string, so an id is still produced,
        // though not one the native side supplied.
        if (idSo == null) {
            idSo = deviceInfo
        }
        StsLogUtil.logI("deviceInfo = $deviceInfo")
        StsLogUtil.logI("idSo = $idSo")
        val diMD5 = getMd5Str(idSo)
        StsLogUtil.logI("diMD5 = $diMD5")
        return diMD5
    }

    /**
     * 获取字符串的md5
     *
     * @param str 字符串
     * @return 字符串md5
     */
    fun getMd5Str(str: String): String {
        try {
            // Both branches encode as UTF-8, and the KITKAT check only chooses between the
            // constant and a charset lookup by name.
            return getMd5Str(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) str.toByteArray(
                StandardCharsets.UTF_8) else str.toByteArray(charset("UTF-8")))
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 获取字节数组的md5
     *
     * @param bytes 字节数组
     * @return 字节数组md5
     */
    private fun getMd5Str(bytes: ByteArray): String {
        try {
            val digest = MessageDigest.getInstance("MD5").digest(bytes)
            val stringBuilder = StringBuilder()
            for (b in digest) {
                // Masking maps the signed byte to 0..255, so -1 becomes 255, which gives "ff"
                // rather than a sign-extended value.
                val st = b.toInt() and 0xff
                val temp = Integer.toHexString(st)
                // Single hex digits are zero-padded so each byte yields two characters, giving a
                // 32-character lowercase string.
                if (temp.length == 1) {
                    stringBuilder.append("0").append(temp)
                } else {
                    stringBuilder.append(temp)
                }
            }
            return stringBuilder.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 获取16位随机数
     *
     * @return 随机数
     */
    fun getRandomNumber(): String {
        val sb = StringBuilder()
        val random = SecureRandom()
        // Sixteen digits from 0 to 9 are drawn independently, and leading zeros can occur, so the
        // result is kept as a string.
        for (i in 0..15) {
            sb.append(random.nextInt(10))
        }
        return sb.toString()
    }

    /**
     * 检测手机是否连接网络.
     *
     * @param context 传入的上下文信息.
     * @return true 有网络;false 没网络.
     */
    fun isNetworkConnected(context: Context): Boolean {
        var isConnected = false
        val conn = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (null != conn) {
            // API 23 added activeNetwork, and older releases fall back to the NetworkInfo
            // connected flag.
            if (Build.VERSION.SDK_INT >= 23) {
                val actNw: Network? = conn.activeNetwork
                val networkCapabilities = conn.getNetworkCapabilities(actNw)
                if (networkCapabilities != null) {
                    // Only the INTERNET capability is checked, not whether the network has been
                    // validated.
                    isConnected = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            } else {
                val net = conn.activeNetworkInfo
                if (null != net) {
                    isConnected = net.isConnected
                }
            }
        }
        return isConnected
    }

    /**
     * 弹出Toast提示信息
     *
     * @param context
     * @param msg     提示消息
     */
    fun showToast(context: Context?, msg: String?) {
        // Null or empty messages show nothing.
        if (TextUtils.isEmpty(msg)) {
            return
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * 排序map集合，并拼接值
     *
     * @param paramMap 参数
     * @return 按键排序后拼接的值
     */
    fun sortList(paramMap: Map<String, String>): String {
        val keyList: MutableList<String> = ArrayList(paramMap.keys)
        // Keys sort in natural String order, which is case-sensitive, so "B" comes before "a".
        Collections.sort(keyList)
        val res = StringBuilder()
        for (key in keyList) {
            // Only values are appended, with no separators, so {"b":"2","a":"1"} yields "12".
            res.append(paramMap[key])
        }
        return res.toString()
    }
}
