// Stand-in for the face-liveness SDK's settings (cn.unitid.liveness, outside code that can't be had
// here): the values the liveness screens set. The stand-in uses cropFaceValue (the side of the best
// image); the actions and quality thresholds are only kept, as there is no camera to check.
package cn.unitid.liveness

class FaceConfig {
    var livenessTypeList: List<LivenessTypeEnum> = listOf(LivenessTypeEnum.Eye)
    var isLivenessRandom = false
    var blurnessValue = 0.5f
    var brightnessValue = 40f
    var cropFaceValue = 400
    var headPitchValue = 10
    var headRollValue = 10
    var headYawValue = 10
    var minFaceSize = 200
    var notFaceValue = 0.6f
    var occlusionValue = 0.5f
    var isCheckFaceQuality = true
    var faceDecodeNumberOfThreads = 1
}
