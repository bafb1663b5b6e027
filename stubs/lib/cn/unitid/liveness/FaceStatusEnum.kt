// Stand-in for the face-liveness SDK's status enum (cn.unitid.liveness, outside code that can't be
// had here): the statuses that the app's and the SDK's liveness screens compare against.
package cn.unitid.liveness

enum class FaceStatusEnum {
    OK,
    Error_DetectTimeout,
    Error_LivenessTimeout,
    Error_Timeout,
}
