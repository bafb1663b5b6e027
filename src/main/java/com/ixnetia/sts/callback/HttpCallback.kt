package com.ixnetia.sts.callback

/**
 * HttpClient.post answers through this: the reply body on HTTP 200, otherwise the failure text.
 * Both calls arrive on the main thread.
 */
interface HttpCallback {
    fun onSuccess(json: String)

    fun onFailure(msg: String)
}
