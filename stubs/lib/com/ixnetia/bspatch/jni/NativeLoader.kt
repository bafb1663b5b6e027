// Stand-in for the native bspatch library (com.ixnetia.bspatch.jni, a JNI .so that isn't here): the
// same call applies a bsdiff patch to the old APK, written by the served jbsdiff package.
// It answers 0 when the new file is written; on a bad patch it answers 1 and leaves no new file,
// which the caller checks.
package com.ixnetia.bspatch.jni

import io.sigpipe.jbsdiff.Patch
import java.io.File

object NativeLoader {

    @JvmStatic
    fun bspatch(oldPath: String, newPath: String, patchPath: String): Int {
        val newFile = File(newPath)
        return try {
            newFile.outputStream().use { Patch.patch(File(oldPath).readBytes(), File(patchPath).readBytes(), it) }
            0
        } catch (e: Exception) {
            newFile.delete()
            1
        }
    }
}
