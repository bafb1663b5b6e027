package com.ixnetia.sts.models

/** What a scanned QR code asks for: the URL to post to and the fields sent with it. */
class StsScanInfo {
    var qcid = ""
    var type = ""
    var flag = ""
    var pn = ""
    var url = ""
    var ut = ""
}
