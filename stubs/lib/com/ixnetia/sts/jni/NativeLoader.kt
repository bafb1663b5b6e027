// Stand-in for the SDK's native library (JNI, not in this project): the two members the SDK
// calls, doing plain work in Kotlin.
package com.ixnetia.sts.jni

import java.io.File
import java.io.IOException
import java.util.UUID

object NativeLoader {
    /**
     * A stable identifier for the device, made from deviceInfo the first time and kept in the
     * file at path, so later calls give the same one.
     */
    fun getDeviceIdentification(deviceInfo: String, path: String): String? {
        val file = File(path)
        if (file.isFile) return file.readText()
        val id = UUID.nameUUIDFromBytes(deviceInfo.toByteArray()).toString()
        try {
            file.writeText(id)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return id
    }

    /** The key code the PIN keyboards put on the key of a digit: the digit's character code. */
    fun encodeKeyValue(digit: Int): Int = '0'.code + digit
}
