// Stand-in for the face-liveness SDK's action enum (cn.unitid.liveness, outside code that can't be
// had here): the liveness actions the screens ask for.
package cn.unitid.liveness

enum class LivenessTypeEnum {
    Eye,
    Mouth,
    HeadUp,
    HeadDown,
    HeadLeft,
    HeadRight,
    HeadLeftOrRight,
}
