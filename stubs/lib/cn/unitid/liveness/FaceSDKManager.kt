// Stand-in for the face-liveness SDK's entry point (cn.unitid.liveness, outside code that can't be
// had here): one manager that is initialised with the licence and holds the FaceConfig that
// FaceLivenessActivity runs with. The licence is not checked: no licence server or file is here.
package cn.unitid.liveness

import android.content.Context

class FaceSDKManager private constructor() {

    var faceConfig = FaceConfig()

    fun initialize(context: Context, licenseId: String?, licenseFileName: String?) {
    }

    companion object {
        private val instance = FaceSDKManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
