package app.callback

interface SelectCallback : BaseCallback {

    fun onSelect(id: Int)

    fun onRemove(id: Int)

}
