/*
 * Extends the base hooks with coded, possibly null map data and a failure keyed by request code.
 */
package app.callback

import java.util.HashMap

interface ProgressCallback : BaseCallback {

    fun onData(code: Int, data: HashMap<String, String>?)

    fun onDataFailure(requestCode: Int)

}
