/*
 * Extends the base hooks with a coded success that carries a string map, plus a bare status code.
 */
package app.callback

interface DataCallback : BaseCallback {

    fun onSuccess(code: Int, params: Map<String, String>)

    fun onStatus(code: Int)

}
