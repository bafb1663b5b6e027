package com.ixnetia.sts.models

/**
 * The server's settings for this user and app (getConfigInfo): black/white list, a notice to show,
 * the verification levels for applying (auci personal, aeci company, avci VH), whether a PIN is
 * set (spi), whether signing, decryption and login ask for it (vps, vpd, vpl), the private-key
 * cache settings (kii, kiu, kit, ksit), the real-name check types (at) and face instead of PIN (sfi).
 */
class PreprocessedResult : CommonResult {
    var black = ""
    var white = ""
    var popup = ""
    var popupMsg = ""
    var auci = ""
    var aeci = ""
    var avci = ""
    var spi = ""
    var vps = ""
    var vpd = ""
    var vpl = ""
    var kii = ""
    var kiu = ""
    var kit = ""
    var ksit = ""
    var at = ""
    var sfi = ""

    constructor() : super()
    constructor(resultCode: Int, resultMsg: String) : super(resultCode, resultMsg)
    constructor(
        resultCode: Int, resultMsg: String, black: String, white: String, popup: String, popupMsg: String,
        auci: String, aeci: String, avci: String, spi: String, vps: String, vpd: String, vpl: String,
        kii: String, kiu: String, kit: String, ksit: String, at: String, sfi: String
    ) : super(resultCode, resultMsg) {
        this.black = black; this.white = white; this.popup = popup; this.popupMsg = popupMsg
        this.auci = auci; this.aeci = aeci; this.avci = avci; this.spi = spi
        this.vps = vps; this.vpd = vpd; this.vpl = vpl
        this.kii = kii; this.kiu = kiu; this.kit = kit; this.ksit = ksit; this.at = at; this.sfi = sfi
    }
}
