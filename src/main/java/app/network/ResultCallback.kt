package app.network

/**
 * Receives, for one posted request, either the raw response text or an error message.
 */
interface ResultCallback {

    fun onSuccess(resp: String)

    fun onError(msg: String)

}
