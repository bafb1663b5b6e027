package com.ixnetia.sts.models

/** Result of caching the private key on the server: its token. */
class PKCacheResult : CommonResult {
    var token: String = ""

    constructor() : super()
    constructor(resultCode: Int, resultMsg: String) : super(resultCode, resultMsg)
}
