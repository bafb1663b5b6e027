/*
 * Extends the base hooks with success and failure reports, each keyed by a request code.
 */
package app.callback

interface SelectCallback : BaseCallback {

    fun onRequestSuccess(requestCode: Int)

    fun onRequestFailure(requestCode: Int)

}
