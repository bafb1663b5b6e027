package com.ixnetia.sts.callback

interface NetworkCallback {
    fun onNetworkSuccess(bizType: Int, jsonResult: String)

    fun onNetworkFailure(bizType: Int, errorMsg: String)
}
