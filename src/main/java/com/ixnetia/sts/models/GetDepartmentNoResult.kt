package com.ixnetia.sts.models

/** The departments a certificate can be applied under. */
class GetDepartmentNoResult : CommonResult {
    var departmentList: MutableList<StsDepartment> = ArrayList()

    constructor() : super()
    constructor(resultCode: Int, resultMsg: String) : super(resultCode, resultMsg)
}
