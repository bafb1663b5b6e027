/*
 * Extends the base hooks with a nullable text message and a retry signal.
 */
package app.callback

interface TextCallback : BaseCallback {

    fun onMessage(msg: String?)

    fun onRetry()

}
