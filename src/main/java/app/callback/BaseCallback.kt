package app.callback

interface BaseCallback {
    /**
     * 服务报错
     */
    fun onError(msg: String)

    /**
     * 显示提示信息
     */
    fun showToast(msg: String)

    /**
     * 完成
     */
    fun onFinish()

}
