package com.ixnetia.sts.apply

import android.app.Activity
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsPKCacheUtil

/**
 * 含 PK 门控的分发基类。
 *
 * 在 AuthFlow 基础上增加 PK 缓存初始化逻辑。
 */
abstract class PkDialogFlow : AuthFlow() {

    /**
     * 触发 PK 门控流程。
     *
     * 流程：
     *   1. 若 pkCacheDialogHint == true → 直接以 tokenTime="-1", tokenAttach=false 继续
     *   2. 否则由 StsPKCacheUtil 取得 tokenTime、tokenAttach 后 → proceedWithToken(tokenTime, tokenAttach)
     *
     * @param activity 当前 Activity
     * @param kit 传给 StsPKCacheUtil 的 kit 标识
     */
    fun startPkFlow(activity: Activity, kit: String) {
        if (StsCacheUtil.getPKCacheDialogHintFlag(activity)) {
            proceedWithToken(activity, "-1", false)
        } else {
            StsPKCacheUtil.init(activity, kit) { tokenTime, tokenAttach ->
                proceedWithToken(activity, tokenTime, tokenAttach)
            }
        }
    }

    /**
     * 携带 tokenTime 发起最终业务请求。
     */
    abstract fun proceedWithToken(activity: Activity, tokenTime: String, tokenAttach: Boolean)
}
