/*
 * A CommonResult carrying the certificate strings enCert and signCert and their StsCertInfo. It
 * also holds one applicant holder: user, company or VH. Each of the three six-argument
 * constructors goes through the private one and then sets one holder, leaving the other two null.
 */
package com.ixnetia.sts.models

/** Result of a certificate application: the certificates issued and whom they were issued to. */
class ApplyCertResult : CommonResult {
    var enCert = ""
    var signCert = ""
    var stsCertInfo: StsCertInfo? = null
    var stsUserInfo: StsUserInfo? = null
    var stsCompanyInfo: StsCompanyInfo? = null
    var stsVHInfo: StsVHInfo? = null

    constructor() : super()
    constructor(resultCode: Int, resultMsg: String) : super(resultCode, resultMsg)
    private constructor(resultCode: Int, resultMsg: String, enCert: String, signCert: String, stsCertInfo: StsCertInfo?) :
            super(resultCode, resultMsg) {
        this.enCert = enCert
        this.signCert = signCert
        this.stsCertInfo = stsCertInfo
    }

    /**
     * These three overloads differ only in the type of their last parameter. A bare null there
     * matches all three and does not compile, so pass a typed value.
     */
    constructor(resultCode: Int, resultMsg: String, enCert: String, signCert: String, stsCertInfo: StsCertInfo?, stsUserInfo: StsUserInfo?) :
            this(resultCode, resultMsg, enCert, signCert, stsCertInfo) {
        this.stsUserInfo = stsUserInfo
    }

    constructor(resultCode: Int, resultMsg: String, enCert: String, signCert: String, stsCertInfo: StsCertInfo?, stsCompanyInfo: StsCompanyInfo?) :
            this(resultCode, resultMsg, enCert, signCert, stsCertInfo) {
        this.stsCompanyInfo = stsCompanyInfo
    }

    constructor(resultCode: Int, resultMsg: String, enCert: String, signCert: String, stsCertInfo: StsCertInfo?, stsVHInfo: StsVHInfo?) :
            this(resultCode, resultMsg, enCert, signCert, stsCertInfo) {
        this.stsVHInfo = stsVHInfo
    }
}
