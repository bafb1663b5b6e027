package com.ixnetia.sts.models

/** Result carrying a QR code's content. */
class GetQRCodeResult : CommonResult {
    var qrCode: String = ""

    constructor() : super()
    constructor(resultCode: Int, resultMsg: String) : super(resultCode, resultMsg)
}
