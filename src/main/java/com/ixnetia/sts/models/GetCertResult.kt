package com.ixnetia.sts.models

/** A certificate held on this device: its details. */
class GetCertResult : CommonResult {
    var stsCertInfo: StsCertInfo? = null

    constructor() : super()
    constructor(resultCode: Int, resultMsg: String) : super(resultCode, resultMsg)
}
