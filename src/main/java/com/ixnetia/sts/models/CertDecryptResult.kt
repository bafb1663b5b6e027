/*
 * Adds decryptData to CommonResult; it stays empty unless the three-argument constructor or its
 * setter fills it.
 */
package com.ixnetia.sts.models

/** Result of a decryption: the plain data. */
class CertDecryptResult : CommonResult {
    var decryptData: String = ""

    constructor() : super()
    constructor(resultCode: Int, resultMsg: String) : super(resultCode, resultMsg)
    constructor(resultCode: Int, resultMsg: String, decryptData: String) : super(resultCode, resultMsg) {
        this.decryptData = decryptData
    }
}
