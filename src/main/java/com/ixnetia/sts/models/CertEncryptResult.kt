/*
 * Adds encryptData to CommonResult; it stays empty unless the three-argument constructor or its
 * setter fills it.
 */
package com.ixnetia.sts.models

/** Result of an encryption: the encrypted data. */
class CertEncryptResult : CommonResult {
    var encryptData: String = ""

    constructor() : super()
    constructor(resultCode: Int, resultMsg: String) : super(resultCode, resultMsg)
    constructor(resultCode: Int, resultMsg: String, encryptData: String) : super(resultCode, resultMsg) {
        this.encryptData = encryptData
    }
}
