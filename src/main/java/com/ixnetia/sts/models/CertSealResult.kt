package com.ixnetia.sts.models

/** Result of a seal request: the token the server hands back. */
class CertSealResult : CommonResult {
    var token: String = ""

    constructor() : super()
    constructor(resultCode: Int, resultMsg: String) : super(resultCode, resultMsg)
}
