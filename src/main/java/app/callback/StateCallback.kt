/*
 * Extends the base hooks with done and cancel signals that take no arguments.
 */
package app.callback

interface StateCallback : BaseCallback {

    fun onDone()

    fun onCancel()

}
