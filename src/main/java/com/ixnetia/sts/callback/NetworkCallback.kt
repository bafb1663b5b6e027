/*
 * Receives a request's outcome as a result code and message.
 */
package com.ixnetia.sts.callback

interface NetworkCallback {
    fun onNetworkSuccess(resultCode: Int, resultMsg: String)

    fun onNetworkFailure(resultCode: Int, resultMsg: String)
}
