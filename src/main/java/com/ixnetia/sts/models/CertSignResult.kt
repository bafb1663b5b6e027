package com.ixnetia.sts.models

/** Result of a signature: the signed data, the signing certificate and a token. */
class CertSignResult : CommonResult {
    var signData: String = ""
    var signCert: String = ""
    var token: String = ""

    constructor() : super()
    constructor(resultCode: Int, resultMsg: String) : super(resultCode, resultMsg)
}
