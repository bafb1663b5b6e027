/*
 * Extends the base hooks with a version result carried as an UpdateInfo, or an error code with a
 * message.
 */
package app.callback

import com.ixnetia.ecs.personal.beans.UpdateInfo

interface UpdateCallback : BaseCallback {

    /**
     * 获取版本号
     */
    fun onUpdate(code: Int, info: UpdateInfo)

    /**
     * 版本号查询错误
     */
    fun onUpdateError(code: Int, msg: String)

}
