/*
 * Declares the start, toast and finish hooks shared by the callback interfaces that extend it.
 */
package app.callback

interface BaseCallback {
    /**
     * 请求开始，msg 为加载提示
     */
    fun onRequestStart(msg: String)

    /**
     * 显示提示信息
     */
    fun showToast(msg: String)

    /**
     * 完成
     */
    fun onFinish()

}
